package archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * An archive read one entry after the other.
 */
public abstract class Archive {

    /**
     * Returns the next entry, or null after the last one.
     */
    public abstract ArchiveEntryInfo nextEntry(boolean retainTransforms) throws IOException;

    /**
     * Goes back to the first entry; false if the input cannot go back.
     */
    public abstract boolean rewind() throws IOException;

    /**
     * The number of entries read since the start.
     */
    public abstract long getEntryCount();

    /**
     * Returns the entry with the given index (from 0), or null past the last one. An entry that
     * was already passed is reached by a rewind.
     */
    @SneakyThrows
    public ArchiveEntryInfo seekEntry(long index) {
        if (index < getEntryCount() && !rewind())
            return null;
        ArchiveEntryInfo entry = null;
        while (getEntryCount() <= index) {
            entry = nextEntry(false);
            if (entry == null)
                return null;
        }
        return entry;
    }

    /**
     * Lists every entry from the first: path, MIME type (as name) and size.
     */
    @SneakyThrows
    public FileRecord[] listEntries(ExecContext xc) {
        if (getEntryCount() > 0 && !rewind())
            return null;
        List records = new ArrayList();
        for (ArchiveEntryInfo e = nextEntry(false); e != null; e = nextEntry(false))
            records.add(new FileRecord(e.getName(), e.getStream().mimeType(), e.getSize()));
        return (FileRecord[]) records.toArray(new FileRecord[records.size()]);
    }
}
