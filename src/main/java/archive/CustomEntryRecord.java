/*
 * Wraps a RecordHeader and the stream of its data as an ArchiveEntryInfo. Name, size and directory
 * flag come from the header, and the stream is returned exactly as it was given.
 */
package archive;

import arc.exception.WrappedException;

public class CustomEntryRecord implements ArchiveEntryInfo {
    private RecordHeader entry;
    private ArchiveInput stream;

    public CustomEntryRecord(RecordHeader entry, ArchiveInput stream) {
        super();
        this.entry = entry;
        this.stream = stream;
    }

    public final boolean isDirectory() {
        return this.entry.isDirectory();
    }

    public final String getName() {
        return this.entry.getName();
    }

    public final long getSize() {
        return this.entry.getSize();
    }

    public final ArchiveInput getStream() {
        return this.stream;
    }

    public CustomEntryRecord() {
    }

    /**
     * This method never returns normally. Errors and RuntimeExceptions are rethrown unchanged, and
     * any other Throwable is thrown inside a WrappedException. The RuntimeException return type
     * lets a caller write throw rethrow(e) where a method must end in a throw.
     */
    public static RuntimeException rethrow(Throwable error) {
        if ((error instanceof Error)) {
            throw (Error)error;
        }

        if ((error instanceof RuntimeException)) {
            throw (RuntimeException)error;
        }

        throw new WrappedException(error);
    }
}
