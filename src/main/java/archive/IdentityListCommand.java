/*
 * Lists every identity in an IdentityRepository. It writes them into an XML document through
 * CertificateXml.writeIdentities and prints that tree to the output stream with TreeDumper.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.PrintStream;

/**
 * Lists information on the installed secure identities.
 *
 */
public final class IdentityListCommand implements Command
{
    private final IdentityRepository identities;

    public IdentityListCommand(IdentityRepository identities) {
        this.identities = identities;
    }

    public final void printUsage(PrintStream out) {
        out.println("identity-list: ");
        out.println("\tsynopsis:");
        out.println("\t\tLists all locally installed secure identities.");
        out.println();
    }

    public final String execute(Shell thisShell,
                                String commandName,
                                String[] args,
                                PrintStream out) {
        // Passes bounds 0 and 0 for the argument count; printUsage lists no arguments for this
        // command.
        ArchiveReader.checkArguments(commandName, args, 0, 0);

        // List all identities
        final XmlDocMaker dm = new XmlDocMaker("root");
        // The document starts with an empty root, so the dump shows only the identities written
        // below.
        DocWriter w = new DocWriter(dm);

        // List all of the public keys
        CertificateXml.writeIdentities(w, identities.listIdentities());

        // Write the info to the console
        final TreeDumper dump = new TreeDumper(out);
        // Printing happens after the full list has been written into the document.
        dump.dump(dm.root());

        return null;
    }
}
