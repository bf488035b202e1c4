/*
 * Directory construct that matches when the cursor's current file, the one at peek(0), is a
 * directory on disk; any other path is rejected.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * DIRECTORY OPERAND
 */
public final class IsDirectory extends DirectoryConstruct {

    public IsDirectory (final String filename) {

        super (null);
    }

    @Override
    public final boolean accepts (final FileSystemCompiler compiler,
                                  final FileCursor cursor) {

        if (cursor.peek (0).isDirectory ()) {

            return true;

        } else {

            return false;
        }
    }
}
