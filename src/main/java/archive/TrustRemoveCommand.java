/*
 * Implements the trust-remove shell command. For each id given it deletes the key store entry and
 * saves the key store at once. If saving throws a RuntimeException, the certificate read before
 * deletion is set back and the exception propagates. Ids handled before the failure stay removed,
 * and later ids are never reached.
 */
package archive;

import arc.network.secure.TrustRepository;
import arc.shell.Shell;

import java.io.PrintStream;
import java.security.cert.X509Certificate;

public final class TrustRemoveCommand implements Command {
    private final TrustRepository repository;

    public TrustRemoveCommand(final TrustRepository repository) {
        this.repository = repository;
    }

    public final void printUsage(final PrintStream out) {
        out.println("trust-remove: ");
        out.println("\tsynopsis:");
        out.println("\t\tRemoves a locally installed trusted certificate.");
        out.println();
        out.println("\targuments:");
        out.println("\t\t<id>\n\t\t\tThe id of the certificate to be removed.");
    }

    public final String execute(final Shell shell, final String commandName, final String[] unparsedArgs, final PrintStream out) {
        final CommandParser parser = new CommandParser(commandName, 1, Integer.MAX_VALUE);
        final ParsedArgs args = parser.parse(unparsedArgs);
        final String[] arguments = args.arguments;
        for (final String id : arguments) {
            // Read before deletion so the entry can be put back if saving fails.
            final X509Certificate cert = this.repository.getCertificate(id);
            this.repository.keyStore.deleteEntry(id);
            try {
                // Saved after each id. The entry set back on failure exists only in memory and is
                // not saved again.
                this.repository.keyStore.save();
            }
            catch (RuntimeException e) {
                // Restore the entry when the key store could not be saved.
                this.repository.keyStore.setCertificate(id, cert);
                throw e;
            }
        }
        return null;
    }
}
