package archive;

import arc.archive.ArchiveRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public final class ArcV3ArchiveFormat
    implements ArchiveFormat
{
    private static String[] extensions = {
        "aar"
    };

    private static String[] mimeTypes = {
        "application/arc-archive-v3"
    };
    
    private EntryList options;
    
    public ArcV3ArchiveFormat()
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
     * Opens an archive read from the given input, or returns null
     * if the input does not start with the expected signature.
     */
    public Archive openArchive(ArchiveInput input, MimeType type, int options) throws IOException
    {
        // read the 8 byte signature followed by the 4 byte version
        DataInputStream src = new DataInputStream(input);
        // Masking with 0xFF stops sign extension: without it byte 0x80 would set every higher bit.
        // The result is big-endian, e.g. bytes 01 02 give 0x0102 = 258.
        long signature = src.readByte() & 0xFFL;

        signature = (signature << 8) | (src.readByte() & 0xFFL);
        signature = (signature << 8) | (src.readByte() & 0xFFL);
        signature = (signature << 8) | (src.readByte() & 0xFFL);
        signature = (signature << 8) | (src.readByte() & 0xFFL);
        signature = (signature << 8) | (src.readByte() & 0xFFL);
        signature = (signature << 8) | (src.readByte() & 0xFFL);
        signature = (signature << 8) | (src.readByte() & 0xFFL);
        
        // Input shorter than 12 bytes ends in EOFException from readByte.
        int version = ((src.readByte() & 0xFF) << 24) | ((src.readByte() & 0xFF) << 16) | ((src.readByte() & 0xFF) << 8) | (src.readByte() & 0xFF);

        if (signature == 132623518077183L)
        {
            // version 3 archive
            if (version == 3)
            {
                // DataInputStream does not buffer, so the reader gets input just past the 12
                // header bytes. Here "options" is the int argument, not the EntryList field.
                return new ArchiveEntryReader(input, true);
            }
            else
            {
                return new ArchiveReader2(input, options, true);
            }
        }
        
        // Signature mismatch. The 12 bytes have already been read from input.
        return null;
    }
}
