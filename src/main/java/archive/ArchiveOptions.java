package archive;

import java.util.Vector;

/**
 * What a snapshot scans: the root directories (File; null: every file system root) and the file
 * name extensions to include (String; null: every file).
 */
public final class ArchiveOptions {
    public Vector roots;
    public Vector extensions;
}
