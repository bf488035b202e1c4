/*
 * Profile construct that matches when the cursor's current file is a regular file; directories and
 * missing paths are rejected.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * PROFILE OPERAND
 */
public final class IsFile extends ProfileConstruct {

    public IsFile (final String filename) {

        super (null);
    }

    @Override
    public final boolean accepts (final FileSystemCompiler compiler,
                                  final FileCursor cursor) {

        if (cursor.peek (0).isFile ()) {

            return true;

        } else {

            return false;
        }
    }
}
