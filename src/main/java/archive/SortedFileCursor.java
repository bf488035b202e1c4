package archive;

import java.io.File;
import java.util.Arrays;

/**
 * A cursor over the entries of a directory in name order, so files sharing a base name are
 * adjacent. An unreadable directory gives an empty cursor.
 */
public final class SortedFileCursor implements FileCursor
{
    private final File[] files;
    private int position;

    public SortedFileCursor(File dir)
    {
        File[] list = dir.listFiles();
        this.files = list == null ? new File[0] : list;
        Arrays.sort(this.files);
    }

    public final boolean hasNext()
    {
        return this.position < this.files.length;
    }

    public final File next()
    {
        return this.position < this.files.length ? this.files[this.position++] : null;
    }

    public final File peek(int n)
    {
        return this.position + n < this.files.length ? this.files[this.position + n] : null;
    }

    public static int signum(long value)
    {
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    /**
     * True when the text parses as a long.
     */
    public static boolean isNumeric(String s)
    {
        try
        {
            Long.parseLong(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
