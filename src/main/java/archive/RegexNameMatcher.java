/*
 * Accepts the current file when its whole name matches the regular expression and, by type, it is
 * a file (1), a directory (2) or, for any other type value, of any kind.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.regex.Pattern;

public final class RegexNameMatcher extends ProfileConstruct
{
    private String regex;
    private int type = 3;
    public boolean ignoreCase;
    
    public RegexNameMatcher(String pattern, int type, String regex)
    {
        super(null);
        
        this.type = type;
        this.regex = regex;
        this.ignoreCase = false;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src)
    {
        File f = src.peek(0);
        String fileName = f.getName();
        Pattern rx;

        // The pattern is compiled on every call, so setting ignoreCase after construction takes
        // effect on the next test, and an invalid regex throws PatternSyntaxException here.
        if (this.ignoreCase)
        {
            rx = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            rx = Pattern.compile(this.regex);
        }
        
        // matches() needs the whole name to fit, so "jpg" rejects "a.jpg" while ".*\.jpg" accepts
        // it.
        if (!rx.matcher(fileName).matches())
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
