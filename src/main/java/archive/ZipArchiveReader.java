/*
 * Iterates over a zip stream with ZipInputStream and returns each entry as a ZipEntryRecord. Each
 * record's data stream reads from the same ZipInputStream that nextEntry advances. For mode 2,
 * unseekable input is first wrapped in a BufferedSource. rewind on a seekable source seeks to 0,
 * opens a new ZipInputStream and resets the entry count.
 */
package archive;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipArchiveReader extends Archive {
    /**
     * Input shared by the ZipInputStream and every entry stream handed out.
     */
    private ArchiveInput source;
    private ZipInputStream zipStream;
    private int entryCount;

    public ZipArchiveReader(ArchiveInput input, int mode) throws IOException {
        // Mode 2 needs a seekable source, so unseekable input is buffered.
        if (mode == 2 && (!input.isSeekable())) {
            this.source = new BufferedSource(null, input);
        }
        else {
            this.source = input;
        }

        this.zipStream = new ZipInputStream(this.source);
        this.entryCount = 0;
    }

    @Override
    public final boolean rewind() {
        if (this.source.isSeekable()) {
            this.source.seek(0L);
            // A new ZipInputStream is required, because the old one keeps its own position and
            // inflater state past the seek.
            this.zipStream = new ZipInputStream(this.source);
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
        ZipEntry entry;
        // A first null does not end the iteration. One more entry is requested, and null is
        // returned only if that request is null too.
        if ((entry = this.zipStream.getNextEntry()) == null) {
            if ((entry = this.zipStream.getNextEntry()) == null) {
                return null;
            }
        }

        ++this.entryCount;
        long size;
        // Entries whose size is unknown (-1) get an unbounded WrappedInputStream. The others get
        // EntryBytes bounded by the size.
        if ((size = entry.getSize()) == -1L) {
            return new ZipEntryRecord(entry, new WrappedInputStream(new EntryStream(this.zipStream)));
        }

        return new ZipEntryRecord(entry, new EntryBytes(new EntryStream(this.zipStream), size));
    }
}
