/*
 * Keystore repository whose store exists only in memory: it starts empty on first use, uses the
 * fixed DefaultPasswordSource for every key, and keeps its contents only as long as this object
 * lives. Entries set through the base class stay in the KeyStore object itself, so there is no
 * file for save to write.
 */
package archive;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;

// ---------------------------------------------------------------------------------/
// CLASS: MemoryKeyStoreRepository
// ---------------------------------------------------------------------------------/
public final class MemoryKeyStoreRepository extends KeyStoreRepository
{

	private final String keyStoreType;
	private final PasswordSource passwordSource;

	private KeyStore keyStore;

	public MemoryKeyStoreRepository(final String keyStoreType)
	{
		this.passwordSource = new DefaultPasswordSource();
		this.keyStoreType = keyStoreType;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	protected final synchronized KeyStore getKeyStore()
	{
		if (keyStore == null)
		{
			keyStore = createKeyStore();
		}
		return keyStore;
	}

	@Override
	protected final PasswordSource getPasswordSource()
	{
		return passwordSource;
	}

	@Override
	public final void save()
	{
		try
		{
			// Calls store with a null stream and null password, so nothing is written out; any
			// exception from the keystore type becomes ExKeyStoreProblem.
			getKeyStore().store(null, null);
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem("Could not save KeyStore", e);
		}
	}

	// ---------------------------------------------------------------------------------/
	// PRIVATE METHODS
	// ---------------------------------------------------------------------------------/

	private KeyStore createKeyStore()
	{
		try
		{
			final KeyStore newKeyStore = KeyStore.getInstance(keyStoreType);
			// Loading from a null stream initialises an empty store of the requested type.
			newKeyStore.load(null, null);
			return newKeyStore;
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem("Could not open KeyStore", e);
		}
	}

}
