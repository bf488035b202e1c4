package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Accepts the current file when its whole name equals name3: exactly, or ignoring case once the
 * public ignoreCase is set.
 */
public final class NameMatcher extends ProfileConstruct
{
    private int type = 3;
    
    private String name3;
    public boolean ignoreCase;
    
    public NameMatcher(String pattern, int type, String name2)
    {
        super(null);
        
        this.type = type;
        this.name3 = name2;
        this.ignoreCase = false;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src)
    {
        File f = src.peek(0);
        String name1 = f.getName();

        if (this.ignoreCase)
        {
            if (!this.name3.equalsIgnoreCase(name1))
            {
                return false;
            }
        }
        else if (!this.name3.equals(name1))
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
