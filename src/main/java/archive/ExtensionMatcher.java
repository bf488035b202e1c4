/*
 * Accepts the current file when its name ends with a dot plus the configured extension, compared
 * in lower case on both sides, so "JPG" matches "photo.jpg".
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.List;
import java.util.Vector;

public final class ExtensionMatcher extends ProfileConstruct
{
    private List extensions;
    
    public ExtensionMatcher(String name, String extension)
    {
        super(null);
        
        this.extensions = new Vector(1);
        // The leading dot is stored too, so "gz" matches "a.tar.gz" but not "tgz".
        this.extensions.add("." + extension.toLowerCase());
    }

    @Override
    public final boolean accepts(FileSystemCompiler compiler, FileCursor src)
    {
        File f = src.peek(0);
        String name = f.getName().toLowerCase();

        for (int n = 0; n < this.extensions.size(); n++)
        {
            if (name.endsWith((String)this.extensions.get(n)))
            {
                return true;
            }
        }

        return false;
    }
}
