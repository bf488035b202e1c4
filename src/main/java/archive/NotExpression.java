/*
 * Profile construct that inverts the match result of one inner construct but leaves application to
 * it unchanged.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.IOException;

/**
 * PROFILE BOOLEAN OPERATOR
 */
public final class NotExpression extends ProfileConstruct {

    /**
     * The single operand, fixed at construction.
     */
    private ProfileConstruct inner;

    /**
     * Constructor.
     *
     * @param inner Expression to negate.
     */
    public NotExpression (final ProfileConstruct inner) {

        super (null);
        this.inner = inner;
    }

    @Override
    public final boolean accepts (final FileSystemCompiler compiler,
                                  final FileCursor cursor)

            throws IOException {

        // A file matches exactly when the inner construct rejects it.
        return this.inner.accepts (compiler, cursor) ? false : true;
    }

    @Override
    public final boolean apply (final FileSystemCompiler compiler,
                                final FileCursor cursor,
                                final ConstructResolver resolver,
                                final boolean abortOnError,
                                final boolean abortOnLocalError)

            throws FileSystemCompiler.ExTerminated,
                IOException {

        // Application is not negated: the inner construct applies as usual, and its result is
        // returned as is.
        return this.inner.apply (compiler, cursor, resolver, abortOnError,
            abortOnLocalError);
    }
}
