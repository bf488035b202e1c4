package archive;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads the records of a tar stream. Between two calls of nextRecord it reads the data of the
 * current record.
 */
public final class RecordInputStream extends TarArchiveInputStream {
    public RecordInputStream(InputStream in) {
        super(in);
    }

    /**
     * Skips the rest of the current record and returns the next header, or null at the end.
     */
    public RecordHeader nextRecord() throws IOException {
        TarArchiveEntry entry = getNextEntry();
        return entry == null ? null : new RecordHeader(entry);
    }
}
