/*
 * Implements the trust-import shell command. It reads one certificate file, parses the
 * certificates in it, and passes them to the repository's add or update call. The trusts that call
 * returns are then printed as a tree. The validate and replacement options are read here and
 * passed through to the repository.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.network.secure.CertificateUtil;
import arc.network.secure.TrustRepository;
import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

public final class TrustImportCommand implements Command {
    private final TrustRepository repository;

    public TrustImportCommand(final TrustRepository repository) {
        this.repository = repository;
    }

    public final void printUsage(final PrintStream out) {
        out.println("trust-import: ");
        out.println("\tsynopsis:");
        out.println("\t\tImports trusted certificates and adds them locally.");
        out.println();
        out.println("\targuments:");
        out.println(
                "\t\t-validate [true|false]\n\t\t\t[optional] Check that the current date is within the specified dates of use for the certificate. Defaults to true");
        out.println(
                "\t\t-replacement [true|false]\n\t\t\t[optional] Whether this is a replacement identity. Defaults to false");
        out.println(
                "\t\t<cert>\n\t\t\tAbsolute path for the file containing the certificate(s). They must be DER encoded - either binary or base 64 encoded.");
    }

    public final String execute(final Shell shell, final String commandName, final String[] unparsedArgs, final PrintStream out)
            throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        // validate and replacement are the option names given to the parser; the file is taken
        // from positional argument 0.
        final CommandParser parser = new CommandParser(commandName, 1, 1, Arrays.asList("validate", "replacement"));
        final ParsedArgs args = parser.parse(unparsedArgs);
        final File f = args.getFile(0);
        // The defaults apply when an option is absent: validate is true and replacement is false.
        final boolean validate = args.getBoolean("validate", true);
        final boolean replacement = args.getBoolean("replacement", false);
        final XmlDocMaker xdm = new XmlDocMaker("root");
        final DocWriter w = new DocWriter(xdm);
        final FileAttachment attachment = new FileAttachment(f);
        // The file content is read as a string and converted into an array of X509 certificates,
        // from PEM text, or from binary DER when it starts with a DER sequence tag (0x30, read as
        // '0'), read again from the start.
        final String pem = ArchiveReader.readAsString(attachment);
        // readAsString has consumed the attachment, so it is rewound before parseCertificates
        // reads the binary form from the start; the PEM branch uses the string already read.
        attachment.seek(0);
        final X509Certificate[] certs = pem.startsWith("0")
                ? CertificateUtil.parseCertificates(attachment)
                : CertificateUtil.parsePem(pem);
        Collection trusts;
        // With -replacement true updateTrusts is called, otherwise addTrusts; either way the
        // returned trusts, not the parsed certificates, are what gets described.
        if (replacement) {
            trusts = this.repository.updateTrusts(certs, validate);
        }
        else {
            trusts = this.repository.addTrusts(certs, validate);
        }
        CertificateXml.describeTrusts(w, trusts);
        final TreeDumper dumper = new TreeDumper(out);
        dumper.dump(xdm.root());
        return null;
    }
}
