/*
 * Matches a run of consecutive files from a cursor as one group and compiles the group as a unit.
 * accepts looks ahead with peek and does not move the cursor; apply then consumes the same run
 * with next. Both stop at the first file that no matcher accepts. When groupByBaseName is set,
 * they also stop at the first file whose base name differs from the first file's. Each file is
 * tested alone by wrapping it in a SingleFileSource. accepts also requires enough distinct enabled
 * matchers to have hit a file in the run.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;

public final class BaseNameGroupMatcher extends ProfileConstruct
{
    private List matchers;
    /**
     * Number of enabled matchers, counted once in the constructor; accepts needs this many
     * distinct enabled matchers to have matched.
     */
    private int requiredCount;
    private boolean groupByBaseName;
    
    public BaseNameGroupMatcher(String pattern, List matchers, boolean groupByBaseName)
    {
        super(null);
        
        this.groupByBaseName = true;
        this.matchers = matchers;
        
        int enabledCount = 0;
        
        for (int n = 0; n < matchers.size(); n++)
        {
            ProfileConstruct s = (ProfileConstruct)matchers.get(n);
            
            if (s.enabled)
            {
                enabledCount++;
            }
        }
        
        this.requiredCount = enabledCount;
        
        this.groupByBaseName = groupByBaseName;
    }

    @Override
    public final boolean hasCount()
    {
        return true;
    }    
    
    /**
     * Takes the text before the first dot, or the whole name when there is no dot: "photo.raw.xmp"
     * gives "photo", so photo.jpg and photo.raw.xmp fall in one group.
     */
    private static String baseName(File file)
    {
        String fn = file.getName();
        
        int p = fn.indexOf('.');
        
        if (p == -1)
        {
            return fn;
        }
        
        return fn.substring(0, p);
    }
        
    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src) throws IOException
    {
        // found marks which matchers have hit some file. It stays null until the first hit, so
        // null at the end means no file matched.
        BitSet found = null;
        String groupBaseName = null;
        int count = 0;
        
        for (int n = 0; ; n++)
        {
            // peek(n) only looks ahead, so the cursor is left where it was and apply can consume
            // the same run.
            File f = src.peek(n);
            if (f == null)
            {
                break;
            }
            
            if (this.groupByBaseName)
            {
                String b = baseName(f);
                
                if (groupBaseName == null)
                {
                    groupBaseName = b;
                }
                else if (!groupBaseName.equals(b))
                {
                    // final group done
                    break;
                }
            }
            
            boolean match = false;
            
            // this file is part of a group,
            for (int x = 0; x < this.matchers.size(); x++)
            {
                ProfileConstruct m = (ProfileConstruct)this.matchers.get(x);
                
                if (m.accepts(compiler, new SingleFileSource(f)))
                {
                    if (found == null)
                    {
                        found = new BitSet(this.matchers.size());
                    }
                    
                    // Only a matcher's first hit counts, so two files matched by one matcher add
                    // one to count; a disabled matcher marks found but never adds to count.
                    if (!found.get(x))
                    {
                        found.set(x);
                        
                        if (m.enabled)
                        {
                            count++;
                        }
                    }
                    
                    match = true;
                    
                    break;
                }
            }
            
            if (!match)
            {
                // the first file no matcher accepts ends the group
                break;
            }
        }
        
        // now test those found to make sure they meet the criteria
        if (found==null)
        {
            return false;
        }
        
        // Example: with three enabled matchers, files a.jpg and a.xmp hitting two of them give
        // count 2, and the group is rejected.
        if (count < this.requiredCount)
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public final boolean apply(FileSystemCompiler compiler, FileCursor src, ConstructResolver resolver, boolean abortOnError, boolean abortOnLocalError)
        throws FileSystemCompiler.ExTerminated, IOException
    {
        // Collects the files consumed into the group, in cursor order.
        Vector containing = new Vector(this.matchers.size());
        
        File f;
        String groupBaseName = null;
        
        for (;;)
        {
            f = src.peek(0);
            if (f == null)
            {
                break;
            }
            
            if (this.groupByBaseName)
            {
                String b = baseName(f);
                if (groupBaseName == null)
                {
                    groupBaseName = b;
                }
                else if (!groupBaseName.equals(b))
                {
                    // final group done, we should break out and check what we have
                    break;
                }
            }
            
            boolean match = false;
            
            // this file is part of a group, is it within the context?
            int x;
            for (x = 0; x < this.matchers.size(); x++)
            {
                ProfileConstruct m = (ProfileConstruct)this.matchers.get(x);

                if (m.accepts(compiler, new SingleFileSource(f)))
                {
                    match = true;
                    
                    break;
                }
            }
                        
            // no matcher accepts this file, so the group ends
            if (!match)
            {
                break;
            }
                
            // The cursor advances only after a file is accepted, so the file that ends the group
            // stays at position 0 for whatever reads the cursor next.
            src.next();
            
            containing.add(f);
        }
        
        // With fileRule set, the group is compiled under the first file's parent directory. When
        // grouping by base name, the separator and the shared base name are appended; otherwise
        // the files are only consumed.
        if (this.fileRule)
        {
            return compiler.compileFiles(
                this, 
                this.groupByBaseName ? ((File)containing.get(0)).getParent() + FileSystemCompiler.SEPARATOR + groupBaseName : ((File)containing.get(0)).getParent(),
                containing, resolver, abortOnError, abortOnLocalError);
        }
        
        // success
        return true;
    }
}
