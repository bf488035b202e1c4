/*
 * Describes the Java archive format: the MIME types it answers to and a compression-level option
 * held in an EntryList. Opening an archive reads nothing here; the input and the caller's option
 * flags go straight to JarArchiveReader.
 */
package archive;

import arc.archive.ArchiveRegistry;

import java.io.IOException;

public final class JarFormat
    implements ArchiveFormat
{
    private static String[] extensions = {
        "jar"
    };

    /**
     * getMimeTypes returns this shared static array itself, so a caller changing an element
     * changes it for every instance.
     */
    private static String[] mimeTypes = {
        "application/java-archive",
        "application/jar",
        "application/x-jar"
    };
    
    private EntryList options;
    
    public String[] getMimeTypes()
    {
        return mimeTypes;
    }

    public JarFormat()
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
        return new JarArchiveReader(input, options);
    }
}
