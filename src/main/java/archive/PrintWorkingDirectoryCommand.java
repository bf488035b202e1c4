/*
 * Implements the shell's pwd command: printUsage writes help text, and execute ignores its
 * arguments, prints the selector's namespace field and returns it.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * Prints the current namespace/directory.
 */
public final class PrintWorkingDirectoryCommand implements Command {

    /**
     * Read at each execute, so later changes to the selector's namespace show up.
     */
    private NamespaceSelector namespace;

    public PrintWorkingDirectoryCommand (final NamespaceSelector namespace) {

        this.namespace = namespace;
    }

    public final void printUsage (final PrintStream out) {

        out.println ("pwd: ");
        out.println ("\tsynopsis:");
        out.println ("\t\tPrints the current namespace/directory.");
        out.println ();
        out.println ("\tusage:");
        out.println ("\t\tpwd");
    }

    public final String execute (final Shell shell, final String command,
                                 final String[] arguments,
                                 final PrintStream out) {

        out.println (this.namespace.namespace);
        return this.namespace.namespace;
    }
}
