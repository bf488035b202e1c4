package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Accepts a directory that holds an entry called entryName of the required type. A non-directory
 * is always rejected.
 */
public final class ExistsMatcher extends DirectoryConstruct
{
    private int type;
    private String entryName;
    
    public ExistsMatcher(String pattern, int type, String entryName)
    {
        super(null);
        
        this.type = type;
        this.entryName = entryName;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src)
    {
        File f = src.peek(0);
        
        if (f.isDirectory())
        {
            // look for the named entry inside the directory
            File attempt = new File(f, this.entryName);
        
            if (!attempt.exists())
            {
                return false;
            }
        
            // 1 = files only, 2 = directories only, anything else = any type
            switch (this.type)
            {
            case 1:
                return attempt.isFile();
            case 2:
                return attempt.isDirectory();
            default:
                return true;
            }
        }
        
        return false;
    }
}
