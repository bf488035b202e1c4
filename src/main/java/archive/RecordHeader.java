/*
 * Read-only view of a commons-compress tar entry that exposes its name, size and directory flag.
 */
package archive;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * The header of one tar record.
 */
public final class RecordHeader {
    private TarArchiveEntry entry;

    /**
     * Created within the package, as RecordInputStream.nextRecord does.
     */
    RecordHeader(TarArchiveEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public long getSize() {
        return entry.getSize();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
