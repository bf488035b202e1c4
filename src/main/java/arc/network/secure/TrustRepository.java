/*
 * Keeps trusted X.509 certificates in a KeyStoreRepository and hands out one trust manager built
 * over that same store in the constructor. addTrusts and updateTrusts optionally check validity
 * dates, locate any existing entry through findAlias and the CertificateSubjectMatcher, change the
 * store and save it at once. If the save throws, they undo the in-memory change. listTrusts and
 * createTrust turn alias and certificate pairs into CertEntry records carrying the common name,
 * and lookups throw the nested exceptions for a missing, duplicated or wrong-type entry.
 */
package arc.network.secure;

import archive.CertEntry;
import archive.CertificateSubjectMatcher;
import archive.KeyStoreRepository;
import archive.ObjectMatcher;
import archive.IdentityInfo;
import archive.RepositoryTrustManager;
import archive.TrustManagerSource;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.X509TrustManager;

public final class TrustRepository
	implements TrustManagerSource
{
	public static class ExTrustNotFound
		extends RuntimeException
	{
		public ExTrustNotFound(X509Certificate certificate)
		{
			super("Trust not found for [" + certificate + "]");
		}
		public ExTrustNotFound(String alias)
		{
			super("Trust not found [" + alias + "]");
		}
	}

	public static class ExTrustMultipleFound
		extends RuntimeException
	{
		/**
		 * Aliases of every matching entry, as collected by findAlias.
		 */
		public List<Object> aliases;

		public ExTrustMultipleFound(List<Object> aliases)
		{
			super("Multiple trusts found: [" + aliases + "]");
			this.aliases = aliases;
		}
	}

	public static class ExTrustInvalidType
		extends RuntimeException
	{
		public ExTrustInvalidType(String alias, KeyStore.Entry entry)
		{
			super("Invalid entry for trust [" + alias + "]: found [" + entry.getClass() + "], wanted " + KeyStore.TrustedCertificateEntry.class);
		}
	}

	public static class ExTrustAlreadyExists
		extends RuntimeException
	{
		public ExTrustAlreadyExists(String alias)
		{
			super("Trust already exists for alias [" + alias + "]");
		}
	}

	/**
	 * A CertificateException, so that it can leave checkServerTrusted and reach the caller as the
	 * cause of the failed handshake.
	 */
	public static class ExEmptyTrustStore
		extends java.security.cert.CertificateException
	{
		public ExEmptyTrustStore()
		{
			super("There are no trusted certificates");
		}
	}

	public final KeyStoreRepository keyStore;
	private X509TrustManager trustManager;

	private final ObjectMatcher matcher = new CertificateSubjectMatcher();
	
	public TrustRepository(KeyStoreRepository _keyStore)
	{
		this.keyStore = _keyStore;
		this.trustManager = new RepositoryTrustManager(keyStore);
	}

	@Override
	public final X509TrustManager createTrustManager()
	{
		// Returns the same instance on every call rather than building a new one.
		return trustManager;
	}

	public final Collection listTrusts()
	{
		Enumeration aliases = keyStore.aliases();

		// Aliases without a certificate are skipped; results go into a TreeSet, so order and
		// duplicate handling follow the natural ordering of CertEntry.
		Set trusts = new TreeSet();
		
		while(aliases.hasMoreElements())
		{
			String alias = (String)aliases.nextElement();
			X509Certificate certificate = keyStore.getCertificate(alias);
			if(certificate != null)
			{
				trusts.add(createTrust(alias, certificate));
			}
		}

		return trusts;
	}

	public final Collection addTrusts(X509Certificate[] certificates, boolean assertValid)
	{
		List trusts = new ArrayList();
		// Each certificate is added and saved on its own, so if one fails (invalid, already
		// present, save error) the ones before it stay stored and the rest are not tried.
		for(X509Certificate certificate : certificates)
		{
			trusts.add(addTrust(certificate, assertValid));
		}
		return trusts;
	}

	private IdentityInfo addTrust(X509Certificate certificate, boolean assertValid)
	{
		if(assertValid)
			CertificateUtil.assertValid(certificate);
		
		// Refuses a certificate the matcher already finds in the store; findAlias throws
		// ExTrustMultipleFound instead if more than one entry matches.
		String alias = findAlias(certificate);
		if(alias != null)
			throw new ExTrustAlreadyExists(alias);



		String newAlias = keyStore.nextAlias();
		keyStore.setCertificate(newAlias, certificate);

		try
		{
			keyStore.save();
		}
		catch(RuntimeException e)
		{
			// Removes the unsaved entry so the in-memory store no longer holds it, then rethrows
			// the save failure.
			keyStore.deleteEntry(newAlias);
			throw e;
		}

		return createTrust(newAlias, certificate);
	}

	public final Collection updateTrusts(X509Certificate[] certificates, boolean assertValid)
	{
		List trusts = new ArrayList();
		for(X509Certificate certificate : certificates)
		{
			// Every certificate must match exactly one stored entry; as with adding, earlier
			// updates stay saved when a later one throws.
			String alias = findAlias(certificate);
			if(alias == null)
				throw new ExTrustNotFound(certificate);
			trusts.add(updateTrust(alias, certificate, assertValid));
		}
                return trusts;
	}

	private IdentityInfo updateTrust(String alias, X509Certificate certificate, boolean assertValid)
	{
		if(assertValid)
			CertificateUtil.assertValid(certificate);
                
		// Read before the change so a failed save can restore it; this also throws
		// ExTrustInvalidType if the alias holds a key entry, before anything is modified.
		X509Certificate previous = getCertificate(alias);

		keyStore.setCertificate(alias, certificate);

		try
		{
			keyStore.save();
		}
		catch(RuntimeException e)
		{
			keyStore.setCertificate(alias, previous);
			throw e;
		}

		return createTrust(alias, certificate);
	}

	static public IdentityInfo createTrust(String alias, X509Certificate certificate)
	{
		// Example: subject CN=server,O=Org gives common name "server"; a subject without CN gives
		// null.
		String commonName = CertificateUtil.getCommonName(certificate);
            
		return new CertEntry(alias, commonName, certificate);
	}

	public X509Certificate getCertificate(String alias)
	{
		KeyStore.Entry entry = keyStore.getEntry(alias);
		if(entry == null)
			throw new ExTrustNotFound(alias);

		// Key entries such as PrivateKeyEntry fall through to ExTrustInvalidType; only trusted
		// certificate entries are returned.
		if(entry instanceof KeyStore.TrustedCertificateEntry)
		{
			KeyStore.TrustedCertificateEntry trust = (KeyStore.TrustedCertificateEntry)entry;
			return (X509Certificate)trust.getTrustedCertificate();
		}

		throw new ExTrustInvalidType(alias, entry);
	}

	private String findAlias(X509Certificate certificate)
	{
		String alias = null;

		List<Object> matches = new ArrayList();
		
		// Scans every alias and collects all matches rather than stopping at the first, so
		// duplicates can be reported.
		Enumeration aliases = keyStore.aliases();
		while(aliases.hasMoreElements())
		{
			alias = (String)aliases.nextElement();
			X509Certificate cert = keyStore.getCertificate(alias);
			if(cert != null)
			{
				if(matcher.matches(cert, certificate))
				{
					matches.add(alias);
				}
			}
		}

		// No match gives null, two or more throw with the alias list, exactly one is returned.
		if(matches.isEmpty())
			return null;
		if(matches.size() > 1)
			throw new ExTrustMultipleFound(matches);
		return (String)matches.get(0);
	}
}
