/*
 * Wraps one certificate with its key-store alias and a display name, so it can be listed through
 * IdentityInfo; validity is not stored but asked of CertificateUtil on every call.
 */
package archive;

import arc.network.secure.CertificateUtil;

import java.security.cert.X509Certificate;

/**
 * A trusted certificate held under an alias of the key store. Ordered by alias.
 */
public final class CertEntry implements IdentityInfo, Comparable
{
	private final String alias;
	private final String commonName;
	private final X509Certificate certificate;

	public CertEntry(String alias, String commonName, X509Certificate certificate)
	{
		this.alias = alias;
		this.commonName = commonName;
		this.certificate = certificate;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getDisplayName()
	{
		return commonName;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public boolean isValid()
	{
		return CertificateUtil.isValid(certificate);
	}

	/**
	 * The argument must be an IdentityInfo, or the cast throws ClassCastException; aliases are
	 * compared with a new NaturalOrderComparator on each call.
	 */
	public int compareTo(Object o)
	{
		return new NaturalOrderComparator().compareValues(alias, ((IdentityInfo) o).getAlias());
	}
}
