/*
 * Manages private-key identities kept in a KeyStoreRepository: lookup by alias or by certificate
 * chain, listing, adding, replacing and removing. Each change updates the repository, calls save,
 * and on a save failure puts the previous state back so the in-memory store matches what was last
 * saved. Lookups by chain compare only its first certificate against each alias's certificate
 * through the matcher.
 */
package archive;

import arc.network.secure.CertificateUtil;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.X509KeyManager;

// ---------------------------------------------------------------------------------/
// CLASS: IdentityRepository
// ---------------------------------------------------------------------------------/
public class IdentityRepository
{
	public static class ExIdentityNotFound
		extends RuntimeException
	{
		public ExIdentityNotFound(X509Certificate certificate)
		{
			super("Identity not found for [" + certificate + "]");
		}
		public ExIdentityNotFound(String alias)
		{
			super("Identity not found [" + alias + "]");
		}
	}

	public static class ExIdentityMultipleFound
		extends RuntimeException
	{
		public ExIdentityMultipleFound(List<String> aliases)
		{
			super("Multiple identities found: [" + aliases + "]");
		}
	}

	public static class ExIdentityInvalidType
		extends RuntimeException
	{
		public ExIdentityInvalidType(String alias, KeyStore.Entry entry)
		{
			super("Invalid entry for identity [" + alias + "]: found [" + entry.getClass() + "], wanted " + KeyStore.PrivateKeyEntry.class);
		}
	}

	public static class ExIdentityAlreadyExists
		extends RuntimeException
	{
		public ExIdentityAlreadyExists(String alias)
		{
			super("Identity already exists for alias [" + alias + "]");
		}
	}

	final KeyStoreRepository repository;
	final ObjectMatcher matcher;
	X509KeyManager keyManager;

	public X509KeyManager getKeyManager()
	{
		return keyManager;
	}

	public IdentityRepository(final KeyStoreRepository keyStore)
	{
		this.matcher = new CertificateSubjectMatcher();
		this.repository = keyStore;

		// Created once; since the adapter asks the repository for its current key manager on each
		// call, this one object stays valid across changes.
		this.keyManager = new KeyManagerAdapter(repository);
	}

	public Identity getIdentity(final String alias)
	{
		final KeyStore.PrivateKeyEntry pe = getPrivateKeyEntry(alias);
		return toIdentity(alias, pe);
	}

	public Identity findIdentity(final Key key, final X509Certificate[] chain)
	{
		// A null alias means no stored certificate matched chain[0]; several matches throw
		// ExIdentityMultipleFound from the lookup.
		final String alias = findAliasByCertificate(chain);
		if (alias == null)
		{
			return null;
		}
		final KeyStore.PrivateKeyEntry pe = getPrivateKeyEntry(alias);
		return toIdentity(alias, pe);
	}

	public Collection listIdentities()
	{
		// The TreeSet keeps identities in their natural order and drops any two that compare as
		// equal.
		final Set<Identity> keyPairs = new TreeSet<Identity>();

		for (final Enumeration e = repository.aliases(); e.hasMoreElements(); )
		{
			final String alias = (String) e.nextElement();
			final KeyStore.Entry entry = repository.getEntry(alias);
			// Aliases holding only trusted certificates are skipped, so the result lists
			// private-key entries alone.
			if (entry instanceof KeyStore.PrivateKeyEntry)
			{
				final KeyStore.PrivateKeyEntry pe = (KeyStore.PrivateKeyEntry) entry;
				keyPairs.add(
					toIdentity(alias, pe));
			}
		}

		return keyPairs;
	}

	public Identity addIdentity(final Key key, final X509Certificate[] chain, final boolean validate)
	{
		if (validate)
		{
			CertificateUtil.assertValid(chain);
		}

		// The duplicate check comes before an alias is taken, so a rejected duplicate leaves the
		// store unchanged.
		final String existingAlias = findAliasByCertificate(chain);
		if (existingAlias != null)
		{
			throw new ExIdentityAlreadyExists(existingAlias);
		}

		// The alias number is consumed here, so after a failed save the next add gets a higher
		// number.
		final String alias = repository.nextAlias();
		final KeyStore.PrivateKeyEntry pe = toPrivateKeyEntry(key, chain);
		repository.setPrivateKeyEntry(alias, pe);
		try
		{
			repository.save();
		}
		catch (final RuntimeException e)
		{
			// Rolls the in-memory store back to its state before the add, then rethrows the save
			// failure.
			repository.deleteEntry(alias);
			throw e;
		}
		return toIdentity(alias, pe);
	}

	public Identity replaceIdentity(final String alias, final Key key, final X509Certificate[] chain, final boolean validate)
	{
		if (validate)
		{
			CertificateUtil.assertValid(chain);
		}

		// Throws ExIdentityNotFound or ExIdentityInvalidType if the alias is missing or holds no
		// private key; the old entry is kept for rollback.
		final KeyStore.PrivateKeyEntry prev = getPrivateKeyEntry(alias);
		if (prev == null)
		{
			throw new ExIdentityNotFound(alias);
		}

		final KeyStore.PrivateKeyEntry pe = toPrivateKeyEntry(key, chain);
		repository.setPrivateKeyEntry(alias, pe);
		try
		{
			repository.save();
		}
		catch (final RuntimeException e)
		{
			// Restores the previous key and chain under the same alias when the new state could
			// not be saved.
			repository.setPrivateKeyEntry(alias, prev);
			throw e;
		}
		return toIdentity(alias, pe);
	}

	public Identity replaceIdentityByCertificate(final Key key, final X509Certificate[] chain, final boolean validate)
	{
		final Identity identity = findIdentity(key, chain);
		if (identity == null)
		{
			throw new ExIdentityNotFound(chain[0]);
		}
		return replaceIdentity(identity.getAlias(), key, chain, validate);
	}

	public void removeIdentity(final String alias)
	{
		// Read before deleting so a failed save can restore it; an unknown alias throws here
		// before anything is removed.
		final KeyStore.PrivateKeyEntry prev = getPrivateKeyEntry(alias);
		repository.deleteEntry(alias);
		try
		{
			repository.save();
		}
		catch (final RuntimeException e)
		{
			repository.setPrivateKeyEntry(alias, prev);
			throw e;
		}
	}

	/**
	 * Builds the identity view of an entry, taking its display name from
	 * CertificateUtil.getFirstCommonName over the chain.
	 */
	static Identity toIdentity(final String alias, final KeyStore.PrivateKeyEntry pe)
	{
		final PrivateKey key = pe.getPrivateKey();
		final X509Certificate[] chain = CertificateUtil.toX509Array(pe.getCertificateChain());
		final String displayName = CertificateUtil.getFirstCommonName(chain);

		return new SecureIdentity(alias, displayName, key, chain);
	}

	static KeyStore.PrivateKeyEntry toPrivateKeyEntry(final Key key, final X509Certificate[] chain)
	{
		// Only a PrivateKey can be stored; any other Key fails this cast with ClassCastException.
		return new KeyStore.PrivateKeyEntry((PrivateKey) key, chain);
	}

	KeyStore.PrivateKeyEntry getPrivateKeyEntry(final String alias)
	{
		// KeyStore.getEntry gives null for an alias with no entry, which becomes
		// ExIdentityNotFound; a trusted-certificate entry becomes ExIdentityInvalidType.
		final KeyStore.Entry entry = repository.getEntry(alias);
		if (entry == null)
		{
			throw new ExIdentityNotFound(alias);
		}
		if (!(entry instanceof KeyStore.PrivateKeyEntry))
		{
			throw new ExIdentityInvalidType(alias, entry);
		}
		return (KeyStore.PrivateKeyEntry) entry;
	}

	String findAliasByCertificate(final X509Certificate[] chain)
	{
		// An empty chain fails here with ArrayIndexOutOfBoundsException.
		final X509Certificate referenceCertificate = chain[0];
		final List<String> matchingAliases = new ArrayList<String>();
		for (final Enumeration e = repository.aliases(); e.hasMoreElements(); )
		{
			final String alias = (String) e.nextElement();
			final X509Certificate certificate = repository.getCertificate(alias);
			if (certificate != null && matcher.matches(certificate, referenceCertificate))
			{
				matchingAliases.add(alias);
			}
		}

		// Zero matches gives null, one gives its alias, and more than one throws with every
		// matching alias listed.
		if (matchingAliases.isEmpty())
		{
			return null;
		}
		if (matchingAliases.size() > 1)
		{
			throw new ExIdentityMultipleFound(matchingAliases);
		}

		return matchingAliases.get(0);
	}

}
