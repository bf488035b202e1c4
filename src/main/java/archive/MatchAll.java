/*
 * Profile construct that accepts every file without looking at what the cursor holds.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * PROFILE OPERAND
 */
public final class MatchAll extends ProfileConstruct {

    public MatchAll (final String filename) {

        super (null);
    }

    @Override
    public final boolean accepts (final FileSystemCompiler compiler,
                                  final FileCursor cursor) {

        return true;
    }
}
