/*
 * Removes secure identities from an IdentityRepository. Each positional argument is taken as an id
 * and passed in turn to removeIdentity. Nothing is printed on success.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

public final class IdentityRemoveCommand implements Command
{
    private final IdentityRepository identities;

    public IdentityRemoveCommand(IdentityRepository identities) {
        this.identities = identities;
    }

    public final void printUsage(PrintStream out) {
        out.println("identity-remove: ");
        out.println("\tsynopsis:");
        out.println("\t\tRemoves a locally installed secure identity.");
        out.println();
        out.println("\targuments:");
        out.println("\t\t<id>\n\t\t\tThe id(s) of one or more secure identities to be removed.");
    }

    public final String execute(Shell thisShell, String commandName, String[] args, PrintStream out) {
        // Parse arguments
        final CommandParser parser = new CommandParser(commandName, 1, Integer.MAX_VALUE );
        // The minimum of 1 is passed to the parser, as printUsage names at least one id; there is
        // no upper limit.
        final ParsedArgs parsed = parser.parse(args);
        final String[] ids = parsed.arguments;

        // Remove the required identities
        for (String id: ids) {
            // Ids are removed in command-line order. If one removal throws, the ids before it have
            // already been removed and the ones after it are not reached.
            this.identities.removeIdentity(id);
        }

        return null;
    }
}
