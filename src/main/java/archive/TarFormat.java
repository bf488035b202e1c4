/*
 * Describes plain tar by its MIME type. Opening reads nothing here; the input goes, with the
 * caller's option flags, to GzipArchiveReader.
 */
package archive;

import java.io.IOException;

public final class TarFormat
    implements ArchiveFormat
{
    public TarFormat()
    {
        new EntryList();
    }

    private static String[] extensions = {
        "tar"
    };

    private static String[] mimeTypes = {
        "application/x-tar"
    };
    
    public String[] getMimeTypes()
    {
        return mimeTypes;
    }
    
    /**
     * Opens an archive read from the given input.
     */
    public Archive openArchive(ArchiveInput input, MimeType mimeType, int options) throws IOException
    {
        return new GzipArchiveReader(input, options);
    }
}
