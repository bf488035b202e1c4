package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * <pre>
 * Synopsis: Clears the terminal display.
 *
 * Usage:
 *    clear
 *
 * Arguments:
 *    no arguments
 */
public final class ClearCommand implements Command {

    private Console terminal;

    /**
     * Constructor.
     *
     * @param terminal The terminal device.
     */
    public ClearCommand (final Console terminal) {

        this.terminal = terminal;
    }

    public final void printUsage (final PrintStream out) {

        // Prints only a synopsis, since the command takes no arguments.
        out.println ("clear: ");
        out.println ("\tsynopsis:");
        out.println ("\t\tClears the terminal display.");
        out.println ();
    }

    public final String execute (final Shell shell, final String command,
                                 final String[] arguments,
                                 final PrintStream out) {

        // Any arguments are ignored, and null is returned so there is no result value.
        this.terminal.clear ();
        return null;
    }
}
