package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A rule, or part of a rule, of a file-matching profile: it tests the entry at the cursor and, when
 * it is the rule that matched, consumes it.
 */
public abstract class ProfileConstruct
{
    /** The rule name. */
    public String name;

    /** The logical content type of what the rule consumes. */
    public String logicalType;

    /** The encapsulation (content) type. */
    public String contentType;

    /** The archive level, -1 when the consumed files are not packaged as an archive. */
    public int archiveLevel = -1;

    /** Whether a match is consumed (imported); false matches and skips. */
    public boolean fileRule = true;

    /** Whether a group needs this matcher to match; false for an optional one. */
    public boolean enabled = true;

    public ProfileConstruct(String name)
    {
        this.name = name;
    }

    public abstract boolean accepts(FileSystemCompiler compiler, FileCursor cursor) throws IOException;

    /**
     * Takes the entry at the cursor and, when the rule consumes, compiles it under its own path.
     */
    public boolean apply(FileSystemCompiler compiler, FileCursor cursor, ConstructResolver resolver, boolean abortOnError, boolean abortOnLocalError)
        throws FileSystemCompiler.ExTerminated, IOException
    {
        File f = cursor.next();

        if (!this.fileRule)
        {
            return true;
        }

        Vector files = new Vector(1);
        files.add(f);

        return compiler.compileFiles(this, f.getPath(), files, resolver, abortOnError, abortOnLocalError);
    }

    /**
     * Whether apply consumes a run of entries from the cursor rather than the one at its head.
     */
    public boolean hasCount()
    {
        return false;
    }
}
