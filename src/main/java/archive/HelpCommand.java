/*
 * Prints shell help from a CommandSet. When the arguments are null it lists every command name the
 * set reports. Otherwise it looks up the first argument, marks any provider that is not a
 * ServerEntry as local, and delegates the text to that provider's printUsage.
 */
package archive;

import arc.shell.Shell;
import lombok.SneakyThrows;

import java.io.PrintStream;
import java.util.Collection;

public final class HelpCommand implements Command
{
    /**
     * Registry used both for the name list and for looking up one command's HelpProvider.
     */
    private CommandSet services;

    public HelpCommand(CommandSet services) {
        this.services = services;
    }

    public final void printUsage(PrintStream out) {
        out.println("help: help");
        out.println("\tsynopsis:");
        out.println("\t\tDisplay list of available services or help on a specified service.");
        out.println();
        out.println("\targuments:");
        out.println("\t\t<service> [optional] If a service is specified, displays help on that service.");
    }

    @SneakyThrows
    public final String execute(Shell thisShell, String commandName, String[] args, PrintStream out) {
        // The list is printed only when args itself is null; an array of any length takes the
        // lookup branch and uses only args[0].
        if (args == null) {
            out.println("available commands:");
            Collection<String> servicenames = services.getCommandNames();
            for (String servicename : servicenames) {
                out.println("\t" + servicename);
            }
            out.println();
            out.println("(use 'help <service>' for help on a specific service)");
        } else {
            final String serviceName = args[0];
            HelpProvider cmd = services.findCommand(serviceName);

            // An unknown name is thrown as a checked Exception through @SneakyThrows rather than
            // printed.
            if ( cmd == null) {
                throw new Exception("no help available for '" + args[0] + "'");
            }

            // Is this a local or remote service
            if ((cmd instanceof ServerEntry) == false) {
                // Printed before the usage text for any provider that is not a ServerEntry.
                out.println("== LOCAL COMMAND ==");
            }

            cmd.printUsage(out);
        }

        // Returns an empty string on success.
        return "";
    }
}
