/*
 * Shell command cwd, which hands back the namespace held by the shared NamespaceSelector. It
 * prints nothing itself, so ClientSession.runLine prints the result when it is not empty.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * Returns the current namespace/directory as the command result, printing nothing.
 */
public final class CurrentDirectoryCommand implements Command {

    private NamespaceSelector namespace;

    public CurrentDirectoryCommand (final NamespaceSelector namespace) {

        this.namespace = namespace;
    }

    public final void printUsage (final PrintStream out) {

        out.println ("cwd: ");
        out.println ("\tsynopsis:");
        out.println ("\t\tReturns the current namespace/directory.");
        out.println ();
        out.println ("\tusage:");
        out.println ("\t\tcwd");
    }

    public final String execute (final Shell shell, final String command,
                                 final String[] arguments,
                                 final PrintStream out) {

        // The selector's field is read at call time, so a namespace changed after registration is
        // reported; the arguments and out are ignored.
        return this.namespace.namespace;
    }
}
