package arc.network.secure;

import archive.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

public final class CertificateUtil
{
	public static class ExCertificateProblem
		extends RuntimeException
	{
		public ExCertificateProblem(String message)
		{
			super(message);
		}
		public ExCertificateProblem(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * (?s) lets a block span lines, and the reluctant .+? ends each match at the nearest END
	 * marker, so several certificates in one string match separately.
	 */
	static private final java.util.regex.Pattern certificatePattern =
		java.util.regex.Pattern.compile(
			String.format("(?s)%s.+?%s|%s.+?%s|%s.+?%s",
				"-----BEGIN CERTIFICATE-----",
				"-----END CERTIFICATE-----",
				"-----BEGIN TRUSTED CERTIFICATE-----",
				"-----END TRUSTED CERTIFICATE-----",
				"-----BEGIN X509 CERTIFICATE-----",
				"-----END X509 CERTIFICATE-----"
			)
		);
		
	/**
	 * Checks that the given certificates are valid.
	 * 
	 * @param certificates 
	 * 	The certificates to check.
	 * 
	 * @throws ExCertificateProblem
	 * 	If any of the certificates are not valid.
	 * 	The exception wraps cause exception (see {@link ExCertificateProblem#getCause() })
	 */
	static public void assertValid(X509Certificate... certificates)
	{
		// Stops at the first certificate outside its validity period; the checkValidity exception
		// becomes the cause.
		for (X509Certificate certificate: certificates)
		{
			try
			{
				certificate.checkValidity();
			}
			catch(Exception e)
			{
				throw new ExCertificateProblem("Certificate not valid", e);
			}
		}
	}
	
	/**
	 * Checks whether all of the given certificates are valid.
	 * 
	 * @param certificates 
	 * 	The certificates to check.
	 * 
	 * @return
	 * 	true if all certificates are valid.
	 */
	static public boolean allValid(X509Certificate[] certificates)
	{
		// A null array gives false, but an empty array gives true.
		if (certificates == null)
		{
			return false;
		}
		for (X509Certificate certificate: certificates)
		{
			if (!isValid(certificate))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether the given certificate is valid.
	 * To be more specific - either current date falls into validity period or not
	 * 
	 * @param certificate 
	 * 	The certificate to check.
	 * 
	 * @return
	 * 	true if the given certificate is valid.
	 */
	static public boolean isValid(X509Certificate certificate)
	{
		// Both bounds are inclusive, and the clock is read once, so both checks use the same
		// instant. A null certificate gives false.
		final long time = System.currentTimeMillis();

		return (certificate != null &&
				certificate.getNotBefore().getTime() <= time &&
				certificate.getNotAfter().getTime() >= time);
	}

	/**
	 * Retrieves the common name (CN) of the given certificate.
	 * 
	 * @param certificate 
	 * 	The certificate to check.
	 * 
	 * @return
	 * 	The common name of the certificate.
	 */
	static public String getCommonName(X509Certificate certificate)
	{
		String subjectDN = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);

		String commonName = null;
		// Get common name from certificate subject distinguished name.
		StringTokenizer tokenizer = new StringTokenizer(subjectDN, ",");
		while (tokenizer.hasMoreTokens())
		{
			String rdn = tokenizer.nextToken();
			int index = rdn.indexOf('=');
			if (index != -1)
			{
				String id = rdn.substring(0, index).trim();
				if (id.equalsIgnoreCase("CN"))
				{
					// The value is taken after the first '=' and is not trimmed.
					commonName = rdn.substring(index + 1);
				}
			}
		}
		return commonName;
	}

	/**
	 * Retrieves the common name (CN) from the first of the given certificates.
	 * 
	 * @param certificates 
	 * 	The certificates to check.
	 * 
	 * @return
	 * 	The common name of the first certificate.
	 */
	static public String getFirstCommonName(X509Certificate... certificates)
	{
		// An empty array throws ArrayIndexOutOfBoundsException.
		return getCommonName(certificates[0]);
	}
	
	/**
	 * Null in gives null out; any element that is not an X.509 certificate throws
	 * ClassCastException.
	 */
	static public X509Certificate[] toX509Array(Certificate[] certificates)
	{
		if(certificates == null) return null;
		X509Certificate[] result = new X509Certificate[certificates.length];
		for(int i = 0; i < certificates.length; i++)
			result[i] = (X509Certificate)certificates[i];
		return result;
	}

	static private X509Certificate[] collectionToX509Array(Collection col)
	{
		if(col == null) return null;
		List<X509Certificate> list = new ArrayList<X509Certificate>(col.size());
		for(Object o : col)
		{
			list.add((X509Certificate)o);
		}
		return list.toArray(new X509Certificate[0]);
	}
		
	static public X509Certificate[] parsePem(String pem)
	{
		// Text outside the certificate markers is dropped before parsing. Each block is joined
		// with a newline so that blocks stay apart.
		StringBuffer str = new StringBuffer(pem.length());

		java.util.regex.Matcher m = certificatePattern.matcher(pem);
		while(m.find())
		{
			str.append(m.group());
			str.append("\n");
		}

		String certificates = str.toString();
		// Text with no certificate block is refused, rather than read as no certificates.
		if(certificates.isEmpty())
			throw new ExCertificateProblem("No PEM certificate found");
		
		return parseCertificates(new ByteArrayInputStream(certificates.getBytes()));
	}

	/**
	 * Reads the certificates of the stream, PEM or binary DER.
	 */
	static public X509Certificate[] parseCertificates(InputStream in)
	{
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return collectionToX509Array(factory.generateCertificates(in));
		}
		catch(CertificateException e)
		{
			// Malformed certificate data surfaces here as an unchecked ExCertificateProblem.
			throw new ExCertificateProblem("Could not create certificates", e);
		}
	}

	static public Key parseRsaPrivateKey(byte[] bytes)
	{
		return parsePrivateKey(bytes, "RSA");
	}

	/**
	 * The bytes must be a PKCS#8 DER encoding. Any failure, including an unknown algorithm, is
	 * wrapped.
	 */
	static private Key parsePrivateKey(byte[] bytes, String algorithm)
	{
		try
		{
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
			return keyFactory.generatePrivate(keySpec);
		}
		catch(Exception e)
		{
			throw new ExCertificateProblem("Could not create key", e);
		}
	}

	static public String toPem(X509Certificate certificate) throws CertificateEncodingException
	{
		// The output ends with a newline, so several outputs concatenated can be read back by
		// parsePem.
		byte[] bytes = certificate.getEncoded();

		return 
			"-----BEGIN CERTIFICATE-----\n" +
			Base64Encoder.encode(bytes, true) + "\n" +
			"-----END CERTIFICATE-----\n";
	}
}
