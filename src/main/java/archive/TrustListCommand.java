/*
 * Implements the trust-list shell command: it checks that no arguments were given and prints every
 * trust in the repository as a tree built through CertificateXml.listTrusts.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.network.secure.TrustRepository;
import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.PrintStream;

public final class TrustListCommand implements Command {
    private final TrustRepository repository;

    public TrustListCommand(final TrustRepository repository) {
        this.repository = repository;
    }

    public final void printUsage(final PrintStream out) {
        out.println("trust-list: ");
        out.println("\tsynopsis:");
        out.println("\t\tLists all locally installed trusted certificates.");
        out.println();
    }

    public final String execute(final Shell shell, final String commandName, final String[] unparsedArgs, final PrintStream out) {
        ArchiveReader.checkArguments(commandName, unparsedArgs, 0, 0);
        final XmlDocMaker xdm = new XmlDocMaker("root");
        // Uses listTrusts rather than the describeTrusts call of trust-describe, for the same
        // repository list.
        CertificateXml.listTrusts(new DocWriter(xdm), this.repository.listTrusts());
        final TreeDumper dumper = new TreeDumper(out);
        dumper.dump(xdm.root());
        return null;
    }
}
