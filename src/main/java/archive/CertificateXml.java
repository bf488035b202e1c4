/*
 * Turns certificate holders into XML through a DocWriter. Each public method picks an element name
 * and passes the collection to list, which writes only the identity fields, or to describe, which
 * adds the certificate details. Both open each element with start and close it themselves.
 * writeSigner instead walks a holder's whole certificate chain and nests one certificate element
 * per link. Every method writes below the writer's innermost open element and leaves the nesting
 * as it found it.
 */
package archive;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HexFormat;

/**
 * Writes trusted certificates and local identities as XML for the trust-* and identity-*
 * commands. The list forms give id, name and validity; the describe forms add the certificate
 * details (for an identity, of every certificate in its chain).
 */
public final class CertificateXml
{
	public static void writeIdentities(DocWriter w, Collection identities)
	{
		list(w, "identity", identities);
	}

	public static void listTrusts(DocWriter w, Collection trusts)
	{
		list(w, "trust", trusts);
	}

	public static void describeTrusts(DocWriter w, Collection trusts)
		throws NoSuchAlgorithmException, CertificateEncodingException
	{
		describe(w, "trust", trusts);
	}

	public static void writeCertificates(DocWriter w, Collection certificates)
		throws NoSuchAlgorithmException, CertificateEncodingException
	{
		describe(w, "certificate", certificates);
	}

	public static void writeSigners(DocWriter w, Collection identities)
		throws NoSuchAlgorithmException, CertificateEncodingException
	{
		// Each item must be an Identity, or the cast throws ClassCastException.
		for(Object identity : identities)
			writeSigner(w, (Identity) identity);
	}

	public static void writeSigner(DocWriter w, Identity identity)
		throws NoSuchAlgorithmException, CertificateEncodingException
	{
		start(w, "identity", identity);
		// Certificates are written in the order getCertificateChain returns them.
		for(X509Certificate certificate : identity.getCertificateChain())
		{
			w.startElement("certificate", null);
			describe(w, certificate);
			w.endElement();
		}
		w.endElement();
	}

	private static void list(DocWriter w, String element, Collection infos)
	{
		for(Object info : infos)
		{
			start(w, element, (IdentityInfo) info);
			w.endElement();
		}
	}

	private static void describe(DocWriter w, String element, Collection infos)
		throws NoSuchAlgorithmException, CertificateEncodingException
	{
		// Items must implement IdentityInfo, so the collection that writeCertificates passes here
		// must hold IdentityInfo objects, not bare X509Certificate.
		for(Object o : infos)
		{
			IdentityInfo info = (IdentityInfo) o;
			start(w, element, info);
			describe(w, info.getCertificate());
			w.endElement();
		}
	}

	/**
	 * Opens the element; the caller closes it.
	 */
	private static void start(DocWriter w, String element, IdentityInfo info)
	{
		// When the alias is null the id attribute is dropped, because DocWriter leaves out
		// attributes whose value is null.
		w.startElement(element, new String[] { "id", info.getAlias() });
		w.writeFullElement("name", null, info.getDisplayName());
		w.writeBooleanElement("valid", info.isValid());
	}

	private static void describe(DocWriter w, X509Certificate certificate)
		throws NoSuchAlgorithmException, CertificateEncodingException
	{
		w.writeFullElement("subject", null, certificate.getSubjectX500Principal().getName());
		w.writeFullElement("issuer", null, certificate.getIssuerX500Principal().getName());
		w.writeFullElement("serial-number", null, certificate.getSerialNumber().toString());
		w.writeDateElement("valid-from", certificate.getNotBefore());
		w.writeDateElement("valid-to", certificate.getNotAfter());
		// The fingerprint is SHA-256 over the certificate's DER encoding, written as upper-case
		// hex pairs split by colons; for example, bytes 0a 1b become 0A:1B.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
		w.writeFullElement("fingerprint", new String[] { "type", "SHA-256" }, HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest));
	}
}
