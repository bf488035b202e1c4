/*
 * Base for repositories that keep keys and certificates in a KeyStore supplied by a subclass, with
 * the PasswordSource that protects it. It reads and writes entries, hands out numeric aliases for
 * new entries, and builds a key manager and a trust manager from the store on demand. Both
 * managers are cached and dropped together by invalidateCache whenever an entry is set or deleted,
 * so the next request rebuilds them from current contents. Subclasses decide how the store is
 * loaded and what save does.
 */
package archive;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: KeyStoreRepository
// ---------------------------------------------------------------------------------/
public abstract class KeyStoreRepository
{

	/**
	 * Lazily built caches; null means build on the next getKeyManager or getTrustManager call.
	 */
	X509KeyManager keyManager;
	X509TrustManager trustManager;

	/**
	 * Next alias number to hand out; null until nextAlias first scans the store.
	 */
	Long aliasCounter;

	// ---------------------------------------------------------------------------------/
	// PUBLIC METHODS
	// ---------------------------------------------------------------------------------/

	public synchronized X509KeyManager getKeyManager()
	{
		if (keyManager == null)
		{
			keyManager = createKeyManager();
		}
		return keyManager;
	}

	public synchronized X509TrustManager getTrustManager()
	{
		if (trustManager == null)
		{
			trustManager = createTrustManager();
		}
		return trustManager;
	}

	public abstract void save();

	/**
	 * Returns the next unused alias.
	 * The returned string is a numerical value and is typically used for newly imported certificates.
	 *
	 * @return Next unused alias
	 */
	public synchronized String nextAlias()
	{
		if (aliasCounter == null)
		{
			// Example: with aliases "1", "5" and "ca", the scan gives 5, so the first call returns
			// "6" and the next "7"; with no numeric alias the first is "1".
			aliasCounter = maxNumericAlias() + 1;
		}

		final String alias = String.valueOf(aliasCounter);
		// The counter is kept only in memory and only moves forward, including past aliases whose
		// entry was later removed.
		aliasCounter++;
		return alias;
	}

	public synchronized Enumeration aliases()
	{
		try
		{
			return getKeyStore().aliases();
		}
		catch (final KeyStoreException e)
		{
			throw new ExKeyStoreProblem("Could not read from KeyStore", e);
		}
	}

	public boolean hasCertificates()
	{
		final KeyStore ks = getKeyStore();
		try
		{
			for (final Enumeration e = getKeyStore().aliases(); e.hasMoreElements(); )
			{
				final String alias = (String) e.nextElement();
				// KeyStore.getCertificate returns a trusted certificate or the first certificate
				// of a private-key entry, so either kind counts.
				if (ks.getCertificate(alias) != null)
				{
					return true;
				}
			}
			return false;
		}
		catch (final KeyStoreException e)
		{
			throw new ExKeyStoreProblem("Could not read from KeyStore", e);
		}
	}

	public synchronized X509Certificate getCertificate(final String alias)
	{
		try
		{
			// The cast expects X.509; a certificate of another type fails here and is wrapped in
			// ExKeyStoreProblem.
			return (X509Certificate) getKeyStore().getCertificate(alias);
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem(String.format("Could not retrieve certificate for alias %s", alias), e);
		}
	}

	public synchronized void setCertificate(final String alias, final Certificate certificate)
	{
		try
		{
			getKeyStore().setCertificateEntry(alias, certificate);
			invalidateCache();
		}
		catch (final KeyStoreException e)
		{
			throw new ExKeyStoreProblem(String.format("Could not set Certificate entry '%s'", alias), e);
		}
	}

	public synchronized void setPrivateKeyEntry(final String alias, final KeyStore.PrivateKeyEntry privateKeyEntry)
	{
		try
		{
			// Each private key is stored under the PasswordSource's password, the same one
			// createKeyManager uses to open every key.
			getKeyStore().setEntry(alias, privateKeyEntry, getPasswordProtection());
			invalidateCache();
		}
		catch (final KeyStoreException e)
		{
			throw new ExKeyStoreProblem(String.format("Could not set KeyStore entry '%s'", alias), e);
		}
	}

	public synchronized KeyStore.Entry getEntry(final String alias)
	{
		try
		{
			final KeyStore ks = getKeyStore();
			// Trusted-certificate entries have no password and KeyStore.getEntry rejects a
			// protection parameter for them, so null is passed there; an unknown alias yields
			// null.
			final KeyStore.PasswordProtection pp =
					(ks.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) ? null : getPasswordProtection();

			return ks.getEntry(alias, pp);
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem(String.format("Could not retrieve key for alias %s", alias), e);
		}
	}

	public synchronized void deleteEntry(final String alias)
	{
		try
		{
			getKeyStore().deleteEntry(alias);
			invalidateCache();
		}
		catch (final KeyStoreException e)
		{
			throw new ExKeyStoreProblem(alias, e);
		}
	}

	// ---------------------------------------------------------------------------------/
	// ABSTRACT METHODS
	// ---------------------------------------------------------------------------------/

	protected abstract KeyStore getKeyStore();

	protected abstract PasswordSource getPasswordSource();

	// ---------------------------------------------------------------------------------/
	// PRIVATE METHODS
	// ---------------------------------------------------------------------------------/

	synchronized long maxNumericAlias()
	{
		long maxValue = 0;
		for (final Enumeration e = aliases(); e.hasMoreElements(); )
		{
			final String alias = (String) e.nextElement();
			// Only aliases that SortedFileCursor.isNumeric accepts are parsed; all others are
			// ignored.
			if (SortedFileCursor.isNumeric(alias))
			{
				final long aliasValue = Long.parseLong(alias);
				if (aliasValue > maxValue)
				{
					maxValue = aliasValue;
				}
			}
		}

		return maxValue;
	}

	X509KeyManager createKeyManager()
	{
		try
		{
			final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// One password opens every private key, so entries must be protected by that same
			// password.
			factory.init(getKeyStore(), getPasswordSource().getPassword());
			final KeyManager[] managers = factory.getKeyManagers();
			// Only the first manager the factory returns is used, cast to X509KeyManager.
			return (X509KeyManager) managers[0];
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem("Could not create KeyManager", e);
		}
	}

	X509TrustManager createTrustManager()
	{
		try
		{
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialised with the store itself, so the certificates in this repository become the
			// trust anchors.
			factory.init(getKeyStore());
			final TrustManager[] managers = factory.getTrustManagers();
			return (X509TrustManager) managers[0];
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem("Could not create TrustManager", e);
		}
	}

	protected synchronized void invalidateCache()
	{
		trustManager = null;
		keyManager = null;
	}

	KeyStore.PasswordProtection getPasswordProtection()
	{
		return new KeyStore.PasswordProtection(getPasswordSource().getPassword());
	}

}
