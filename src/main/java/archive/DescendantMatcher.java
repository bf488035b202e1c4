/*
 * Accepts a directory when the child matcher accepts at least one of its entries; a non-directory
 * is rejected. The children are walked with a SortedFileCursor, and at each position the matcher
 * receives that cursor itself, so it can peek ahead from there.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;

public final class DescendantMatcher extends DirectoryConstruct
{
    private ProfileConstruct childMatcher;
    
    public DescendantMatcher(String name, ProfileConstruct childMatcher)
    {
        super(null);
        
        this.childMatcher = childMatcher;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor source) throws IOException
    {
        File f = source.peek(0);

        if (f.isDirectory())
        {
            SortedFileCursor children = new SortedFileCursor(f);

            while (children.hasNext())
            {
                if (this.childMatcher.accepts(compiler, children))
                {
                    return true;
                }

                children.next();
            }
        }
            

        return false;
    }
}
