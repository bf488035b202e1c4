package archive;

import java.io.IOException;

/**
 * An archive format that ArchiveRegistry opens by MIME type.
 */
public interface ArchiveFormat {
    String[] getMimeTypes();

    Archive openArchive(ArchiveInput in, MimeType type, int mode) throws IOException;
}
