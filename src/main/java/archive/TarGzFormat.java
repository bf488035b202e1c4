/*
 * Describes the gzip-compressed tar format: its extensions, one MIME type and a compression-level
 * option kept in an EntryList. Opening reads nothing here; the input goes to GzipArchiveReader
 * together with the constant true.
 */
package archive;

import arc.archive.ArchiveRegistry;

import java.io.IOException;

public final class TarGzFormat
    implements ArchiveFormat
{
    private static String[] extensions = {
        "tar.gz", "gtar"
    };

    private static String[] mimeTypes = {
        "application/x-gtar"
    };
    
    private EntryList options;

    /**
     * Returns the MIME types that this format understands.
     */
    public String[] getMimeTypes()
    {
        // Returns the shared static array itself, so a change by any caller is seen by every
        // instance.
        return mimeTypes;
    }

    public TarGzFormat()
    {
        this.options = new EntryList();
        
        // add compression level
        HostEntry compLevel = new HostEntry(
            ArchiveRegistry.compressionLevelKey,
            new IntegerType(0, 9, 10),
            "Compression level. 0 is for no compression and 9 is the maximum",
            0,
            1);
        
        this.options.addEntry(compLevel);
    }
    
    /**
     * Opens an archive read from the given input.
     */
    public Archive openArchive(ArchiveInput input, MimeType mimeType, int options) throws IOException
    {
        // The second argument is the literal true; the options and mimeType parameters are not
        // passed on.
        return new GzipArchiveReader(input, true);
    }
}
