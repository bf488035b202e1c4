package archive;

import arc.archive.ArchiveRegistry;

import java.io.IOException;

/**
 * Accepts input without reading a signature.
 */
public final class ArcArchiveFormat
    implements ArchiveFormat
{
    private static String[] extensions = {
        "aar"
    };

    private static String[] mimeTypes = {
        "application/arc-archive"
    };
    
    private EntryList options;
    
    public ArcArchiveFormat()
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
     * Returns the MIME types that this format understands.
     */
    public String[] getMimeTypes()
    {
        return mimeTypes;
    }

    /**
     * Opens an archive read from the given input.
     */
    public Archive openArchive(ArchiveInput input, MimeType mimeType, int options) throws IOException
    {
        // Nothing is read here: ArchiveReader2 gets the input at its current position.
        return new ArchiveReader2(input, options);
    }
}
