/*
 * Describes secure identities held in an IdentityRepository. Positional arguments, if any, name
 * the identities to show; with none, the repository's full list is used. The chosen identities are
 * written as signer elements into an XML document, and TreeDumper then prints that tree to the
 * output stream.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
* Displays the information for local secure identities.
*
*/
public final class IdentityDescribeCommand implements Command
{
    private final IdentityRepository identities;

    public IdentityDescribeCommand(IdentityRepository identities) {
        this.identities = identities;
    }

    public final void printUsage(PrintStream out) {
        out.println("identity-describe: ");
        out.println("\tsynopsis:");
        out.println("\t\tDescribes locally installed secure identities.");
        out.println();
        out.println("\targuments:");
        out.println("\t\t<id>\n\t\t\t[optional] The id(s) of one or more secure identities to be described. All identities are described if not specified");
    }

    public final String execute(Shell thisShell, String commandName, String[] args, PrintStream out)
        throws NoSuchAlgorithmException, CertificateEncodingException
    {
        // Parse arguments
        final CommandParser parser = new CommandParser(commandName, 0, Integer.MAX_VALUE);
        // The parser is built with bounds 0 and Integer.MAX_VALUE, so any number of ids, including
        // none, is passed through.
        final ParsedArgs parsed = parser.parse(args);
        // Only positional arguments are used; each one is treated as an identity id.
        final String[] ids = parsed.arguments;

        // Describe all identities
        final XmlDocMaker dm = new XmlDocMaker("root");
        // DocWriter wraps the XmlDocMaker so CertificateXml can append to the root element that is
        // dumped at the end.
        DocWriter w = new DocWriter(dm);

        // Determine if all or some
        Collection<Identity> identities;
        // A null or empty id array selects every identity; for example "identity-describe" alone
        // describes the whole repository.
        if (ids == null || ids.length == 0) {
            identities = this.identities.listIdentities();
        } else {
            final List<Identity> list = new ArrayList<Identity>();
            // Identities are fetched one at a time and kept in the order the ids were given, so
            // the output follows the command line.
            for (String id: ids) {
                final Identity identity = this.identities.getIdentity(id);
                list.add(identity);
            }
            identities = list;
        }

        // Write the info to the console
        CertificateXml.writeSigners(w, identities);

        // The dump covers everything under the maker's root, which at this point holds only the
        // signer entries.
        final TreeDumper dump = new TreeDumper(out);
        dump.dump(dm.root());

        // Output goes only to the stream; the return value carries nothing.
        return null;
    }
}
