package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Accepts the current file when its whole name equals expectedName: exactly, or ignoring case once
 * the public ignoreCase is set.
 */
public final class NameMatcher extends ProfileConstruct
{
    private int type = 3;
    
    private String expectedName;
    public boolean ignoreCase;
    
    public NameMatcher(String pattern, int type, String expectedName)
    {
        super(null);
        
        this.type = type;
        this.expectedName = expectedName;
        this.ignoreCase = false;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src)
    {
        File f = src.peek(0);
        String fileName = f.getName();

        if (this.ignoreCase)
        {
            if (!this.expectedName.equalsIgnoreCase(fileName))
            {
                return false;
            }
        }
        else if (!this.expectedName.equals(fileName))
        {
            return false;
        }

        // 1 = files only, 2 = directories only, anything else = any type
        switch (this.type)
        {
        case 1:
            return f.isFile();
        case 2:
            return f.isDirectory();
        default:
            break;
        }
        
        return true;
    }
}
