package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Looks for the pattern bytes in the file, starting at offset.
 */
public final class ContentMatcher extends ProfileConstruct
{
    private byte[] patternBytes;
    private long offset; // start position
    private long end; // end position
    
    public ContentMatcher(String name, String pattern, long start, long end)
    {
        // getBytes() encodes with the platform default charset, so the bytes searched for depend
        // on where this runs.
        this(name, pattern.getBytes(), start, end);
    }
    
    public ContentMatcher(String name, byte[] pattern, long start, long end)
    {
        super(name);
        
        this.patternBytes = pattern;
        this.offset = start;
        this.end = end;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src) throws IOException
    {
        File f = src.peek(0);
        // only a file has content to compare; a directory cannot be opened
        if (!f.isFile())
        {
            return false;
        }
            
        // compare with content
        int occur = 0, read;
        byte[] buf = new byte[512];
        // Closed in finally, so the early return on a match closes it too.
        InputStream input = new FileInputStream(f);
            
        try
        {
            if (this.offset > 0)
            {
                // skip to the start offset
                input.skip(this.offset);
            }

            // With end -1 the budget is the pattern length. Otherwise it is end - offset: offset
            // 10, end 100 gives 90. No byte past the budget is scanned.
            long bytes = this.end == -1 ? this.patternBytes.length : this.end - this.offset;
            
            while (bytes > 0 && (read = input.read(buf)) != -1)
            {
                for (int n = 0; n < read && n < bytes; n++)
                {
                    if (this.patternBytes[occur] == buf[n])
                    {
                        occur++;
                        
                        if (occur == this.patternBytes.length)
                        {
                            // found
                            return true;
                        }
                    }
                    else if (occur > 0)
                    {
                        // fall back to the longest matched tail that is also a start of the pattern,
                        // and test this byte again against it
                        int matched = occur;
                        do
                        {
                            occur--;
                        }
                        while (occur > 0 && !Arrays.equals(this.patternBytes, matched - occur, matched, this.patternBytes, 0, occur));
                        n--;
                    }
                }
                
                bytes -= read;
            }
        }
        finally
        {
            input.close();
        }
        
        return false;
    }
}
