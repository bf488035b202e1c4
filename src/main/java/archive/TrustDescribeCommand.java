/*
 * Implements the trust-describe shell command. It collects trusts for the given ids, or every
 * trust in the repository when no id is given. Those trusts are described into an XML document,
 * which is printed as a tree. An id with no certificate in the key store stops the command with
 * ExTrustNotFound before anything is printed.
 */
package archive;

import arc.network.secure.TrustRepository;
import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public final class TrustDescribeCommand implements Command {
    private final TrustRepository repository;

    public TrustDescribeCommand(final TrustRepository repository) {
        this.repository = repository;
    }

    public final void printUsage(final PrintStream out) {
        out.println("trust-describe: ");
        out.println("\tsynopsis:");
        out.println("\t\tDescribes locally installed trusted certificates.");
        out.println();
        out.println("\targuments:");
        out.println(
                "\t\t<id>\n\t\t\t[optional] The id(s) of one or more trusted certificates to be described. All certificates are described if not specified");
    }

    public final String execute(final Shell shell, final String commandName, final String[] unparsedArgs, final PrintStream out)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        final CommandParser parser = new CommandParser(commandName, 0, Integer.MAX_VALUE);
        final ParsedArgs args = parser.parse(unparsedArgs);
        final String[] arguments = args.arguments;
        final XmlDocMaker xdm = new XmlDocMaker("root");
        final DocWriter w = new DocWriter(xdm);
        Collection trusts;
        // A null argument list and an empty one both fall back to every trust in the repository.
        if (arguments == null || arguments.length == 0) {
            trusts = this.repository.listTrusts();
        }
        else {
            trusts = new ArrayList();
            for (final String id : arguments) {
                // Ids are looked up directly in the key store; a repeated id is described once per
                // occurrence, since trusts is a plain list.
                final X509Certificate cert = this.repository.keyStore.getCertificate(id);
                if (cert == null) {
                    throw new TrustRepository.ExTrustNotFound(id);
                }
                trusts.add(TrustRepository.createTrust(id, cert));
            }
        }
        CertificateXml.describeTrusts(w, trusts);
        final TreeDumper dumper = new TreeDumper(out);
        // Only the document root is dumped, and the shell receives null as the result.
        dumper.dump(xdm.root());
        return null;
    }
}
