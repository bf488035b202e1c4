/*
 * Installs a server identity's certificate chain into the local trust repository. With no id
 * given, it lists the server's identities and requires exactly one, taking its id attribute. The
 * chain is then fetched from the server as PEM text and parsed. The replacement flag chooses
 * between updating and adding trusts, and validate is passed through. Whatever the repository
 * reports as imported is written as XML and dumped to out.
 */
package archive;

import arc.network.secure.CertificateUtil;
import arc.network.secure.TrustRepository;
import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;

import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class TrustServerCommand implements Command
{
	public TrustServerCommand
	(TrustRepository trustRepository, RequestFactory client)
	{
		this.trustRepository = trustRepository;
		this.client = client;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("trust-server: ");
		out.println ("	synopsis:");
		out.println ("		Install the server certificate into the local trust store.");
		out.println ("		This allows server authenticated connections to be made from this client.");
		out.println ();
		out.println ("	arguments:");
		out.println ("		-validate [true|false]\n			[optional] Check that the current date is within the specified dates of use for the certificate. Defaults to true");
		out.println ("		-replacement [true|false]\n			[optional] Whether this is a replacement identity. Defaults to false");
		out.println ("		<id>\n			The id of the server identity to be added to the local trust store.  If not specified, uses the identity from the current session.");

	}

	public final String execute (Shell shell, String name, String[] args, PrintStream out)
		throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError, 
			NoSuchAlgorithmException, CertificateEncodingException
	{
		CommandParser parser;
		ParsedArgs parsedArgs;
		parser = new CommandParser
		(
			name, 0, 1, Arrays.asList ("validate", "replacement")
		);
		parsedArgs = parser.parse (args);

		String idOrAlias;
		idOrAlias = parsedArgs.getArgument (0, null);

		X509Certificate[] certificates;
		boolean validate;
		validate = parsedArgs.getBoolean ("validate", true);

		boolean replacement;
		replacement = parsedArgs.getBoolean ("replacement", false);

		TreeDumper dumper;
		dumper = new TreeDumper (out);

		// No id given: the server's identity list decides, and it must hold exactly one identity
		// element.
		if (idOrAlias == null)
		{
			XmlElement identityCertificates;
			identityCertificates = client.createWithSource
			(
				null, "server.certificate.identity.list",
				null, null, null, null
			);
			List identities;
			identities = identityCertificates.selectNodes ("identity");
			if (identities == null || identities.isEmpty ())
			{
				throw new RuntimeException ("No secure identities installed in server.");
			}
			else
			if (identities.size () > 1)
			{
				// The whole list is dumped before the error so the user can see the ids to pass.
				dumper.dump (identityCertificates);
				throw new RuntimeException
				(
					"Multiple secure identities installed in server.  " +
					"Install a specific identity using 'trust-server <id>'"
				);
			}

			XmlElement identity;
			identity = (XmlElement) identities.get (0);
			// The id attribute of the single identity element is used as if the user had typed it.
			idOrAlias = identity.findAttribute ("id").getValue ();
			certificates = fetchCertificates (idOrAlias);
		}
		else
		{
			certificates = fetchCertificates (idOrAlias);
		}

		Collection importedCertificates;
		// replacement true calls updateTrusts, and otherwise addTrusts; both receive the fetched
		// array and the validate flag.
		if (replacement)
		{
			importedCertificates = trustRepository.updateTrusts
			(
				certificates, validate
			);
		}
		else
		{
			importedCertificates = trustRepository.addTrusts
			(
				certificates, validate
			);
		}

		XmlDocMaker doc;
		doc = new XmlDocMaker ("root");
		DocWriter w;
		w = new DocWriter (doc);
		// Only the certificates the repository reports as imported are printed, which may differ
		// from those fetched.
		CertificateXml.writeCertificates
		(
			w, importedCertificates
		);
		dumper.dump (doc.root ());

		return null;
	}

	/**
	 * Sends the id in a server.certificate.identity.get request, formats the certificate element's
	 * value as PEM text and parses it into an array of certificates. The pooled writer is released
	 * in finally whether or not the request succeeds.
	 */
	private X509Certificate[] fetchCertificates (String idOrAlias)
		throws XmlDoc.ExInvalidPathSyntax
	{
		StringXmlWriter w;
		w = XmlWriterPool.acquire ();
		try
		{
			w.writeFullElement ("id", null, idOrAlias);
			XmlElement identity;
			XmlElement certificateElement;
			identity = client.createWithSource
			(
				null, "server.certificate.identity.get",
				w.getText (), null, null, null
			);
			certificateElement = identity.selectOrCreate ("certificate", false);
			String certificatePem;
			certificatePem = certificateElement.formatValue (null);
			return CertificateUtil.parsePem (certificatePem);
		}
		finally
		{
			XmlWriterPool.release (w);
		}
	}

	private final TrustRepository trustRepository;
	private final RequestFactory client;
}
