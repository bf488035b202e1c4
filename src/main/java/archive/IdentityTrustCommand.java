/*
 * Shell command that installs a local identity's certificate into the current server's trust
 * store. The identity is the one named by the optional argument, or else the only one installed
 * locally. Zero local identities is an error, and several is an error after they are listed. The
 * certificate is PEM-encoded and sent as a text/plain body of a server.certificate.trust.import
 * request, with the validate and replacement flags in the XML arguments. The server's reply is
 * dumped to out.
 */
package archive;

import arc.network.secure.CertificateUtil;
import arc.shell.Shell;
import arc.xml.XmlDocMaker;

import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

public final class IdentityTrustCommand implements Command
{
	public IdentityTrustCommand (IdentityRepository identities, RequestFactory client)
	{
		this.client = client;
		this.identities = identities;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("identity-trust-in-server: ");
		out.println ("	synopsis:");
		out.println ("		Install a local identity into the trust store of the current server.");
		out.println ("		This allows client authenticated connections to be made from this client.");
		out.println ();
		out.println ("	arguments:");
		out.println ("		-validate [true|false]\n			[optional] Check that the current date is within the specified dates of use for the certificate. Defaults to true");
		out.println ("		-replacement [true|false]\n			[optional] Whether this is a replacement identity. Defaults to false");
		out.println ("		<id>\n			The id of the local secure identity to be added to the server trust store.");
	}

	public final String execute (Shell shell, String name, String[] args, PrintStream out)
		throws IOException, CertificateEncodingException
	{
		CommandParser parser;
		ParsedArgs parsedArgs;
		// Allows zero or one positional argument, the identity id, plus the named validate and
		// replacement options.
		parser = new CommandParser
		(
			name, 0, 1, Arrays.asList ("validate", "replacement")
		);
		parsedArgs = parser.parse (args);

		String idOrAlias;
		idOrAlias = parsedArgs.getArgument (0, null);

		boolean validate;
		validate = parsedArgs.getBoolean ("validate", true);

		boolean replacement;
		replacement = parsedArgs.getBoolean ("replacement", false);

		X509Certificate certificate;
		TreeDumper dumper;
		dumper = new TreeDumper (out);

		if (idOrAlias == null)
		{
			Collection identities;
			identities = this.identities.listIdentities ();
			if (identities == null || identities.isEmpty ())
			{
				throw new RuntimeException ("No secure identities installed locally.");
			}
			else
			if (identities.size () > 1)
			{
				// The identities are printed before the error so the user can see which ids to
				// pass.
				printIdentityList (dumper, identities);
				throw new RuntimeException
				(
					"Multiple secure identities installed locally.  " +
					"Install a specific identity using 'identity-trust-in-server <id>'"
				);
			}

			Identity identity;
			// Exactly one identity is left at this point, so the first element from the iterator
			// is that identity.
			identity = (Identity) identities.iterator ().next ();
			certificate = identity.getCertificate ();
		}
		else
		{
			certificate = identities.getIdentity (idOrAlias).getCertificate ();
		}

		XmlElement importedIdentity;
		importedIdentity = importCertificate
		(
			certificate, replacement, validate
		);

		dumper.dump (importedIdentity);

		return null;
	}

	/**
	 * The pooled writer is released in finally, so it goes back to the pool even if PEM encoding
	 * or the request fails. Its text is read inside the try, before that release.
	 */
	private XmlElement importCertificate
	(
		X509Certificate certificate, boolean replacement, boolean validate
	)
		throws IOException, CertificateEncodingException
	{
		StringXmlWriter w;
		w = XmlWriterPool.acquire ();
		try
		{
			w.writeBooleanElement ("validate", validate);
			w.writeBooleanElement ("replacement", replacement);
			String certificatePem;
			certificatePem = CertificateUtil.toPem (certificate);
			ContentBody body;
			body = new ContentBody ("text/plain", certificatePem);
			return client.createWithSource
			(
				null, "server.certificate.trust.import",
				w.getText (), body, null, null
			);
		}
		finally
		{
			XmlWriterPool.release (w);
		}
	}

	private static void printIdentityList
	(
		TreeDumper dumper, Collection identities
	)
	{
		// Any failure while building or printing the list is wrapped by Errors.wrap and rethrown
		// unchecked.
		try
		{
			XmlDocMaker doc;
			doc = new XmlDocMaker ("root");
			DocWriter w;
			w = new DocWriter (doc);
			CertificateXml.writeIdentities (w, identities);
			dumper.dump (doc.root ());
		}
		catch (Throwable t)
		{
			throw Errors.wrap (t);
		}
	}

	private final IdentityRepository identities;
	private final RequestFactory client;
}
