/*
 * Iterates over a JAR stream with JarInputStream and returns each entry as a JarEntryRecord. Each
 * record's data stream reads from the same JarInputStream that nextEntry advances. For mode 2,
 * unseekable input is first wrapped in a BufferedSource. rewind on a seekable source seeks to 0,
 * opens a new JarInputStream and resets the count.
 */
package archive;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class JarArchiveReader extends Archive {
    private ArchiveInput source;
    private JarInputStream jarStream;
    private int entryCount;

    public JarArchiveReader(ArchiveInput input, int mode) throws IOException {
        // Mode 2 needs a seekable source, so unseekable input is buffered.
        if (mode == 2 && (!input.isSeekable())) {
            this.source = new BufferedSource(null, input);
        }
        else {
            this.source = input;
        }

        this.jarStream = new JarInputStream(this.source);
        this.entryCount = 0;
    }

    @Override
    public final boolean rewind() throws IOException {
        if (this.source.isSeekable()) {
            // Seeking alone is not enough, because the old JarInputStream keeps its own position
            // and buffered state. So a new one is built over the source.
            this.source.seek(0L);
            this.jarStream = new JarInputStream(this.source);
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
        JarEntry entry;
        // A first null is not taken as the end. One more entry is requested, and null is returned
        // only if that request also yields null.
        if ((entry = this.jarStream.getNextJarEntry()) == null) {
            if ((entry = this.jarStream.getNextJarEntry()) == null) {
                return null;
            }
        }

        ++this.entryCount;
        long size;
        // ZipEntry.getSize gives -1 when the size is not known in advance. Such entries get a
        // WrappedInputStream, and the others get EntryBytes bounded by the given size.
        if ((size = entry.getSize()) == -1L) {
            return new JarEntryRecord(entry, new WrappedInputStream(new EntryStream(this.jarStream)));
        }

        return new JarEntryRecord(entry, new EntryBytes(new EntryStream(this.jarStream), size));
    }
}
