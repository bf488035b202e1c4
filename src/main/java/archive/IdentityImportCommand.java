package archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.network.secure.CertificateUtil;
import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Installs a local secure identity.
 *
 */
public final class IdentityImportCommand implements Command
{
    private final IdentityRepository identities;

    public IdentityImportCommand(IdentityRepository identities) {
        this.identities = identities;
    }

    public final void printUsage(PrintStream out) {
        out.println("identity-import: ");
        out.println("\tsynopsis:");
        out.println("\t\tImports a secure identity and adds or replaces it locally.");
        out.println();
        out.println("\targuments:");
        out.println("\t\t-validate [true|false]\n\t\t\t[optional] Check that the current date is within the specified dates of use for the certificate. Defaults to true");
        out.println("\t\t-replacement [true|false]\n\t\t\t[optional] Whether this is a replacement identity. Defaults to false");
        out.println("\t\t<key>\n\t\t\tAbsolute path for the file containing the key. It must be in PKCS#8 format with DER encoding.");
        out.println("\t\t<cert>\n\t\t\tAbsolute path for the file containing the certificate. It must be DER encoded - either binary or base 64 encoded.");
    }

    public final String execute(Shell thisShell, String commandName, String[] args, PrintStream out)
        throws IOException, NoSuchAlgorithmException, CertificateEncodingException
    {
        // Parse arguments
        final CommandParser parser = new CommandParser(commandName, 2, 2
                                                       , Arrays.asList("validate", "replacement")
                                                       );
        final ParsedArgs parsed = parser.parse(args);
        final File          keyF = parsed.getFile(0);
        final File         certF = parsed.getFile(1);
        // Validation defaults to true and replacement defaults to false, matching the usage text.
        final boolean   validate = parsed.getBoolean("validate", true);
        final boolean replacement = parsed.getBoolean("replacement", false);

        // Get the key and certificates
        final XmlDocMaker dm = new XmlDocMaker("root");
        DocWriter w = new DocWriter(dm);

        // The key (as an array of bytes)
        final FileAttachment keyA = new FileAttachment(keyF);
        // The buffer's initial capacity is the key file's length cast to int.
        final ByteBuffer kb = new ByteBuffer((int) keyA.length());
        StreamUtils.copyAll(keyA, kb);
        // The bytes are parsed as an RSA private key, which the usage text says must be PKCS#8
        // with DER encoding.
        final Key key = CertificateUtil.parseRsaPrivateKey(kb.getBytes());

        // The (possibly chained) certificate.
        final FileAttachment certA = new FileAttachment(certF);
        // The certificate file is read as text and parsed as PEM, unless it starts with a DER
        // sequence tag (0x30, read as '0'): then it is binary DER, read again from the start. It
        // may hold a chain of certificates.
        final String pem = ArchiveReader.readAsString(certA);
        certA.seek(0);
        final X509Certificate[] chain = pem.startsWith("0")
            ? CertificateUtil.parseCertificates(certA)
            : CertificateUtil.parsePem(pem);

        // OK, add the certificate as an identity or replace an existing one
        Identity id;
        // The replacement flag chooses replace or add. The validate flag is passed to either call.
        if (replacement) {
            id = this.identities.replaceIdentityByCertificate(key, chain, validate);
        } else {
            id = this.identities.addIdentity(key, chain, validate);
        }

        // Write the info to the console
        CertificateXml.writeSigner(w, id);
        final TreeDumper dump = new TreeDumper(out);
        dump.dump(dm.root());

        return null;
    }
}
