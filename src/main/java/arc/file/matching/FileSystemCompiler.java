package arc.file.matching;

import archive.ArcV3ArchiveWriter;
import archive.ConstructResolver;
import archive.FileCursor;
import archive.OutputSink;
import archive.Profile;
import archive.ProfileConstruct;
import archive.ReferenceInfo;
import archive.SingleFileSource;
import archive.SortedFileCursor;
import archive.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * Walks the files under a root and applies a profile to them: each entry goes to the first rule of
 * the active profile that accepts it; an entry no rule accepts is skipped, or walked when it is a
 * directory. What a consuming rule takes is written to the sink its resolver gives, one asset per
 * rule application, as an archive when the rule asks for one or takes more than one file.
 */
public final class FileSystemCompiler
{
    /**
     * Thrown when processing is stopped before it completes.
     */
    public static class ExTerminated extends Exception
    {
        public ExTerminated(String msg)
        {
            super(msg);
        }
    }

    /** Separator of the paths handed to compileFiles. */
    public static String SEPARATOR = File.separator;

    private final File root;
    private final Profile profile;
    private final Stack profiles = new Stack();
    private long pollInterval;
    private long filesWritten;

    public FileSystemCompiler(File root, Profile profile)
    {
        this.root = root;
        this.profile = profile;
    }

    /**
     * The time in milliseconds a file must stay unmodified before it is consumed.
     */
    public final void setPollInterval(long ms)
    {
        this.pollInterval = ms;
    }

    public final long getFilesWritten()
    {
        return this.filesWritten;
    }

    /**
     * Applies the profile to the root, then to what it holds.
     */
    public final void processRoot(ConstructResolver resolver, boolean abortOnError, boolean abortOnLocalError)
        throws ExTerminated, IOException
    {
        this.profiles.clear();
        this.profiles.push(this.profile);
        this.filesWritten = 0;
        processEntries(new SingleFileSource(this.root), resolver, abortOnError, abortOnLocalError);
    }

    /**
     * Applies the active profile to every entry of the cursor. False when an entry failed and
     * processing went on.
     */
    public final boolean processEntries(FileCursor cursor, ConstructResolver resolver, boolean abortOnError, boolean abortOnLocalError)
        throws ExTerminated, IOException
    {
        boolean ok = true;

        while (cursor.hasNext())
        {
            ProfileConstruct rule = null;
            try
            {
                rule = match(cursor);
            }
            catch (IOException e)
            {
                if (abortOnLocalError)
                {
                    throw e;
                }
                System.err.println("Skipped " + cursor.next() + ": " + e.getMessage());
                ok = false;
                continue;
            }

            if (rule == null)
            {
                File f = cursor.next();
                if (f.isDirectory())
                {
                    ok &= processEntries(new SortedFileCursor(f), resolver, abortOnError, abortOnLocalError);
                }
            }
            else
            {
                // A rule that takes a run of files gets the cursor itself, any other the head entry.
                FileCursor c = rule.hasCount() ? cursor : new SingleFileSource(cursor.next());
                ok &= rule.apply(this, c, resolver, abortOnError, abortOnLocalError);
            }
        }

        return ok;
    }

    private ProfileConstruct match(FileCursor cursor) throws IOException
    {
        Profile p = (Profile)this.profiles.peek();

        for (int n = 0; n < p.rules.size(); n++)
        {
            ProfileConstruct c = (ProfileConstruct)p.rules.get(n);
            if (c.accepts(this, cursor))
            {
                return c;
            }
        }

        return null;
    }

    /**
     * Makes the named child profile, of the active one or of a profile below it, the active one.
     */
    public final void useProfile(String profileName)
    {
        for (int n = this.profiles.size() - 1; n >= 0; n--)
        {
            Profile p = ((Profile)this.profiles.get(n)).findProfile(profileName);
            if (p != null)
            {
                this.profiles.push(p);
                return;
            }
        }

        throw new IllegalArgumentException("No profile named '" + profileName + "'");
    }

    public final void popProfile()
    {
        this.profiles.pop();
    }

    /**
     * Finds the named rule in the active profile or, failing that, in the profiles below it.
     */
    public final ProfileConstruct findConstruct(String ruleName)
    {
        for (int n = this.profiles.size() - 1; n >= 0; n--)
        {
            ProfileConstruct c = ((Profile)this.profiles.get(n)).findConstruct(ruleName);
            if (c != null)
            {
                return c;
            }
        }

        throw new IllegalArgumentException("No construct named '" + ruleName + "'");
    }

    /**
     * Writes the files a rule consumed as one asset named by the path (relative to the root). A
     * lone directory that is not to be archived is walked instead.
     */
    public final boolean compileFiles(ProfileConstruct rule, String assetName, Vector files, ConstructResolver resolver,
                                      boolean abortOnError, boolean abortOnLocalError)
        throws ExTerminated, IOException
    {
        File first = (File)files.get(0);

        if (rule.archiveLevel < 0 && files.size() == 1 && first.isDirectory())
        {
            return processEntries(new SortedFileCursor(first), resolver, abortOnError, abortOnLocalError);
        }

        for (int n = 0; n < files.size(); n++)
        {
            awaitQuiescence((File)files.get(n));
        }

        OutputSink sink = null;
        try
        {
            sink = resolver.resolve(rule, relativePath(assetName), new ReferenceInfo(rule.logicalType, rule.contentType));
            // a null sink writes nothing
            if (sink == null)
            {
                return true;
            }

            OutputStream out = sink.getStream();
            if (rule.archiveLevel >= 0 || files.size() > 1)
            {
                ArcV3ArchiveWriter archive = new ArcV3ArchiveWriter(out, rule.archiveLevel, null, false);
                for (int n = 0; n < files.size(); n++)
                {
                    File f = (File)files.get(n);
                    addEntries(archive, f.isDirectory() ? "" : f.getName(), f);
                }
                archive.finish();
            }
            else
            {
                InputStream in = new FileInputStream(first);
                try
                {
                    StreamUtils.copyAll(in, out);
                }
                finally
                {
                    in.close();
                }
            }
            out.close();
            sink.submit();
            this.filesWritten++;
            return true;
        }
        catch (Throwable t)
        {
            if (sink != null)
            {
                sink.finish();
            }
            if (t instanceof FileNotFoundException ? abortOnLocalError : abortOnError)
            {
                throw FileSystemCompiler.<IOException>rethrow(t);
            }
            System.err.println("Skipped " + assetName + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Adds a file under the given entry name or, for a directory, the files below it, named by
     * their path below the name.
     */
    private static void addEntries(ArcV3ArchiveWriter archive, String name, File f) throws IOException
    {
        if (f.isDirectory())
        {
            SortedFileCursor children = new SortedFileCursor(f);
            while (children.hasNext())
            {
                File child = children.next();
                addEntries(archive, name.length() == 0 ? child.getName() : name + "/" + child.getName(), child);
            }
            return;
        }

        InputStream in = new FileInputStream(f);
        try
        {
            archive.beginEntry(null, name, f.length());
            StreamUtils.copyAll(in, archive.openStream());
            archive.close();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The path below the root; the root itself goes by its name.
     */
    private String relativePath(String path)
    {
        String base = this.root.getPath() + File.separator;

        return path.startsWith(base) ? path.substring(base.length()) : this.root.getName();
    }

    private void awaitQuiescence(File f) throws ExTerminated
    {
        try
        {
            long wait;
            while (this.pollInterval > 0 && (wait = f.lastModified() + this.pollInterval - System.currentTimeMillis()) > 0)
            {
                Thread.sleep(wait);
            }
        }
        catch (InterruptedException e)
        {
            throw new ExTerminated("Interrupted while waiting for " + f + " to be quiescent");
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
