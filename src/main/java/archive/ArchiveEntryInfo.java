/*
 * Describes one archive entry: its name, size, data stream and directory flag.
 */
package archive;

public interface ArchiveEntryInfo {
    String getName();

    long getSize();

    ArchiveInput getStream();

    boolean isDirectory();
}
