/*
 * Plain holder for a file's path, name and size.
 */
package archive;

public class FileRecord {
    public String path;
    public String name;
    public long size;

    public FileRecord(String path, String name, long size) {
        super();
        this.path = path;
        this.name = name;
        this.size = size;
    }

    public FileRecord() {
    }
}
