/*
 * Profile construct that groups child constructs under a named profile. It matches a file only
 * when every child matches it. It applies by switching the compiler to its labelled profile while
 * the entries are processed.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * PROFILE CONDITIONAL STATEMENT
 */
public final class GroupExpression extends ProfileConstruct {

    /**
     * The nodes given to the constructor, or null until assigned from outside; accepts iterates it
     * directly.
     */
    public List children = null;
    private String label;

    public GroupExpression (final String filename, final List nodes,
                            final String label) {

        super (null);
        this.children = nodes;
        this.label = label;
    }

    @Override
    public final boolean accepts (final FileSystemCompiler compiler,
                                  final FileCursor cursor)

            throws IOException {

        File root = cursor.peek (0);
        // Each child is tested on a source holding only the cursor's current file, and the first
        // refusal ends the loop; an empty list accepts.
        for (int i=0; i < this.children.size (); i++) {

            ProfileConstruct construct = (ProfileConstruct)this.children.get (i);
            if (!construct.accepts (compiler, new SingleFileSource (root))) {

                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean apply (final FileSystemCompiler compiler,
                                final FileCursor cursor,
                                final ConstructResolver resolver,
                                final boolean abortOnError,
                                final boolean abortOnLocalError)

            throws FileSystemCompiler.ExTerminated, IOException {

        // The label names the profile that is pushed while the entries are processed.
        compiler.useProfile (this.label);
        try {

            return compiler.processEntries (cursor, resolver, abortOnError,
                abortOnLocalError);

        } finally {

            // Popped in finally so the compiler's profile stack is restored even when processing
            // throws.
            compiler.popProfile ();
        }
    }
}
