package archive;

import java.io.File;

/**
 * A forward cursor over files. peek(n) looks n entries ahead without moving and gives null past
 * the end.
 */
public interface FileCursor
{
    boolean hasNext();

    File next();

    File peek(int n);
}
