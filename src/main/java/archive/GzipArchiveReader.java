/*
 * Reads entries one at a time from a record-based archive stream, which may be gzip-compressed. A
 * constructor picks the source and layers a RecordInputStream on it. nextEntry pulls the next
 * RecordHeader from that reader and pairs it with an entry stream built on the same reader. rewind
 * restarts from byte 0 on seekable sources and resets the entry count.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GzipArchiveReader extends Archive {
    /**
     * Underlying input. It is seeked back to 0 by rewind.
     */
    private ArchiveInput source;
    private RecordInputStream reader;
    /**
     * Only the boolean constructor sets this. The mode constructor leaves it false.
     */
    private boolean gzipped;
    /**
     * Counts the entries returned since construction or since the last successful rewind.
     */
    private int entryCount;

    /**
     * This constructor decompresses with gzip when compressed is true, and unseekable input is not
     * buffered.
     */
    public GzipArchiveReader(ArchiveInput input, boolean compressed) throws IOException {
        super();
        this.gzipped = compressed;
        this.source = input;
        this.reader = new RecordInputStream(this.openStream());
        this.entryCount = 0;
    }

    /**
     * No decompression happens here, so the reader is built directly on the source.
     */
    public GzipArchiveReader(ArchiveInput input, int mode) throws IOException {
        super();
        this.gzipped = false;
        // Mode 2 needs a seekable source, so unseekable input is buffered.
        if (mode == 2 && (!input.isSeekable())) {
            this.source = new BufferedSource(null, input);
        }
        else {
            this.source = input;
        }

        this.reader = new RecordInputStream(this.source);
        this.entryCount = 0;
    }

    private InputStream openStream() throws IOException {
        // Each call wraps the source anew, so after a rewind a fresh gzip decoder starts at byte
        // 0.
        if (this.gzipped) {
            return new GZIPInputStream(this.source);
        }

        return this.source;
    }

    @Override
    public final boolean rewind() throws IOException {
        // An unseekable source cannot rewind. False is returned, and the reader and count are left
        // as they are.
        if (this.source.isSeekable()) {
            this.source.seek(0L);
            this.reader = new RecordInputStream(this.openStream());
            this.entryCount = 0;
            return true;
        }

        return false;
    }

    @Override
    public final long getEntryCount() {
        return this.entryCount;
    }

    @Override
    public final ArchiveEntryInfo nextEntry(boolean flag) throws IOException {
        RecordHeader header;
        // A first null header does not end the archive. One more record is read, and null is
        // returned only when that read is null too.
        if ((header = this.reader.nextRecord()) == null) {
            header = this.reader.nextRecord();
            if (header == null) {
                return null;
            }
        }

        ++this.entryCount;

        long size;
        // A size of -1 gets a WrappedInputStream with no length. Any other size is passed to
        // EntryBytes along with the entry stream.
        if ((size = header.getSize()) == -1L) {
            return new CustomEntryRecord(header, new WrappedInputStream(new EntryStream(this.reader)));
        }

        return new CustomEntryRecord(header, new EntryBytes(new EntryStream(this.reader), size));
    }
}
