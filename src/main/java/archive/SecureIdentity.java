/*
 * Holds a private key with its certificate chain. The first element of the chain serves as the
 * identity's own certificate, and validity is decided by CertificateUtil over the whole chain.
 */
package archive;

import arc.network.secure.CertificateUtil;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key and its certificate chain held under an alias of the key store. Ordered by alias.
 */
public final class SecureIdentity implements Identity, Comparable
{
	private final String alias;
	private final String displayName;
	private final PrivateKey key;
	private final X509Certificate[] chain;

	public SecureIdentity(String alias, String displayName, PrivateKey key, X509Certificate[] chain)
	{
		this.alias = alias;
		this.displayName = displayName;
		this.key = key;
		this.chain = chain;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public X509Certificate getCertificate()
	{
		// An empty chain throws ArrayIndexOutOfBoundsException here.
		return chain[0];
	}

	public boolean isValid()
	{
		return CertificateUtil.allValid(chain);
	}

	public X509Certificate[] getCertificateChain()
	{
		// Returns the stored array itself, so changes a caller makes show through this identity.
		return chain;
	}

	public Key getPrivateKey()
	{
		return key;
	}

	public int compareTo(Object o)
	{
		// The argument must be an IdentityInfo, or the cast throws ClassCastException.
		return new NaturalOrderComparator().compareValues(alias, ((IdentityInfo) o).getAlias());
	}
}
