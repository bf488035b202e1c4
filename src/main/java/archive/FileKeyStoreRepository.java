/*
 * Keystore repository backed by one file: the KeyStore is loaded on first use, then kept in
 * memory, and save writes the whole store back. The same PasswordSource opens and seals the file,
 * so the password used to load must match the one used at the last save.
 */
package archive;

import arc.network.secure.ExKeyStoreProblem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

// ---------------------------------------------------------------------------------/
// CLASS: FileKeyStoreRepository
// ---------------------------------------------------------------------------------/
public final class FileKeyStoreRepository extends KeyStoreRepository
{
	private final String keyStoreType;
	private final File file;
	private final PasswordSource passwordSource;

	private KeyStore keyStore;

	public FileKeyStoreRepository(final String keyStoreType, final File file, final PasswordSource passwordSource)
	{
		this.keyStoreType = keyStoreType;
		this.file = file;
		this.passwordSource = passwordSource;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	protected final synchronized KeyStore getKeyStore()
	{
		// Loaded once; later changes to the file on disk are not re-read while this object holds
		// the store.
		if (keyStore == null)
		{
			keyStore = loadKeyStore();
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
			final KeyStore ks = getKeyStore();
			// FileOutputStream truncates the file, so the store is rewritten in full;
			// try-with-resources closes the stream even if store fails.
			try (final OutputStream os = openOutputStream())
			{
				ks.store(os, passwordSource.getPassword());
			}
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem("Could not save KeyStore", e);
		}
	}

	// ---------------------------------------------------------------------------------/
	// PRIVATE METHODS
	// ---------------------------------------------------------------------------------/

	private KeyStore loadKeyStore()
	{
		try
		{
			final KeyStore newKeyStore = KeyStore.getInstance(keyStoreType);
			// A missing file is not an error: an empty store is created and the file appears only
			// at the first save.
			if (file.exists())
			{
				try (final InputStream is = openInputStream())
				{
					newKeyStore.load(is, passwordSource.getPassword());
				}
			}
			else
			{
				// Parent directories are made now so the later save can open the file for writing.
				file.getAbsoluteFile().getParentFile().mkdirs();
				newKeyStore.load(null);
			}
			return newKeyStore;
		}
		catch (final Exception e)
		{
			throw new ExKeyStoreProblem("Could not load KeyStore", e);
		}
	}

	private InputStream openInputStream()
	{
		try
		{
			return new FileInputStream(file);
		}
		catch (final FileNotFoundException e)
		{
			throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s", file), e);
		}
	}

	private OutputStream openOutputStream()
	{
		try
		{
			return new FileOutputStream(file);
		}
		catch (final FileNotFoundException e)
		{
			throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s", file), e);
		}
	}

}
