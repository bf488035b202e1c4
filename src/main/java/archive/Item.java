/*
 * Holds one archive entry's name, directory flag, size and payload stream, all set in the
 * constructor and returned through the ArchiveEntryInfo getters.
 */
package archive;

public class Item implements ArchiveEntryInfo {
    private String name;
    private boolean directory;
    /**
     * Package-visible, unlike the other fields, so classes in this package can read or replace the
     * payload directly.
     */
    ArchiveInput payload;
    private long size;

    public Item(String name, boolean directory, ArchiveInput payload, long size) {
        this.name = name;
        this.directory = directory;
        this.payload = payload;
        this.size = size;
    }

    /**
     * Returns the directory flag given to the constructor.
     */
    public final boolean isDirectory() {
        return this.directory;
    }

    public final String getName() {
        return this.name;
    }

    public final long getSize() {
        return this.size;
    }

    public final ArchiveInput getStream() {
        return this.payload;
    }

    /**
     * Leaves name and payload null, the flag false and size 0.
     */
    public Item() {
    }
}
