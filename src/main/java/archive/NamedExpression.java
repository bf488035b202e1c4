/*
 * Profile construct that refers to another construct by name. It forwards both matching and
 * application to that construct, looking it up in the compiler on first use.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.IOException;

/**
 * INVOKE PROFILE
 */
public final class NamedExpression extends ProfileConstruct {

    private String expressionName;
    private ProfileConstruct resolved;

    public NamedExpression (final String filename, final String expression) {

        super (null);
        this.expressionName = expression;
        this.resolved = null;
    }

    /**
     * Synchronized so concurrent callers share one lookup.
     */
    private synchronized ProfileConstruct resolve (
        final FileSystemCompiler compiler) {

        // The lookup result is cached, but a null result is not, so the lookup repeats on the next
        // call.
        if (this.resolved == null) {

            this.resolved = compiler.findConstruct (this.expressionName);
        }

        return this.resolved;
    }

    @Override
    public final boolean accepts (final FileSystemCompiler compiler,
                                  final FileCursor cursor)

            throws IOException {

        // After the first resolution, the cached construct is used whichever compiler is passed
        // in.
        return resolve (compiler).accepts (compiler, cursor);
    }

    @Override
    public final boolean apply (final FileSystemCompiler compiler,
                                final FileCursor cursor,
                                final ConstructResolver resolver,
                                final boolean abortOnError,
                                final boolean abortOnLocalError)

            throws FileSystemCompiler.ExTerminated, IOException {

        return resolve (compiler).apply (compiler, cursor, resolver, abortOnError,
            abortOnLocalError);
    }
}
