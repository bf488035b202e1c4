/*
 * Accepts the current cursor position only when every matcher in the list accepts it. The matchers
 * are tried in list order, each with the same cursor, and the first rejection ends the test. An
 * empty list accepts.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.IOException;
import java.util.List;

public final class AndMatcher extends ProfileConstruct
{
    private List matchers;
    
    public AndMatcher(String name, List matchers)
    {
        super(null);
        
        this.matchers = matchers;
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src) throws IOException
    {
        for (int n = 0; n < this.matchers.size(); n++)
        {
            ProfileConstruct m = (ProfileConstruct)this.matchers.get(n);
            
            if (!m.accepts(compiler, src))
            {
                // stop at first no
                return false;
            }
        }
        
        return true;
    }
}
