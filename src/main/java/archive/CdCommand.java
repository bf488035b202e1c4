/*
 * Implements the shell's cd command. It passes the requested path to the shared namespace
 * selector, or the root when no path is given, and returns the namespace the selector then holds.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * Synopsis: Changes current namespace/directory.
 *
 * <pre>
 * Usage:
 *    cd <path>
 *
 * Arguments:
 *    path  [optional] Absolute, or relative path.
 */
public final class CdCommand implements Command {

    private NamespaceSelector namespace;

    /**
     * Constructor.
     *
     * @param namespace Namespace selector.
     */
    public CdCommand (final NamespaceSelector namespace) {

        this.namespace = namespace;
    }

    public final void printUsage (final PrintStream out) {

        out.println ("cd: ");
        out.println ("\tsynopsis:");
        out.println ("\t\tChanges current namespace/directory.");
        out.println ();
        out.println ("\tusage:");
        out.println ("\t\tcd <path>");
        out.println ();
        out.println ("\targuments:");
        out.println ("\t\t-path  [optional] Absolute, or relative path.");
    }

    public final String execute (final Shell shell, final String command,
                                 final String[] arguments,
                                 final PrintStream out)

            throws Exception {

        /* Check inputs. */
        if ((arguments != null) && (arguments.length > 1)) {

            // More than one argument is rejected before the selector is touched, so the current
            // namespace stays as it was.
            throw (new Exception ("Invalid usage: expected 'cd [<path>]'"));
        }

        /* Try to change namespace. */
        if ((arguments == null) || (arguments.length == 0)) {

            // With no argument, cd resets to the root namespace.
            this.namespace.setNamespace ("/");

        } else {

            this.namespace.setNamespace (arguments[0]);
        }
        // Returns the selector's namespace field after the change, which the shell sees as the
        // result.
        return this.namespace.namespace;
    }
}
