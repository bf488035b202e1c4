/*
 * Lazily builds the shared identity and trust repositories over a single key store repository on
 * first access. Both getters are synchronized, so initialization runs once. The key store type
 * comes from configuration and falls back to the JVM default. KeychainStore gets an in-memory
 * repository; any other type gets a file-backed one with a password source.
 */
package archive;

import arc.network.secure.TrustRepository;

import java.io.File;
import java.security.KeyStore;

public final class SecurityContext
{
	public static synchronized IdentityRepository getIdentityStore ()
	{
		initialize ();
		return identityStore;
	}

	public static synchronized TrustRepository getTrustRepository ()
	{
		initialize ();
		return trustRepository;
	}

	private static void initialize ()
	{
		if (!initialized)
		{
			ConfigLocator configLocator;
			configLocator = new ConfigLocator ();
			KeyStoreFactory factory;
			factory = new KeyStoreFactory (configLocator);
			KeyStoreSpec keyStoreSpec;
			keyStoreSpec = factory.createKeyStoreSpec ();
			String keyStoreType;
			keyStoreType = keyStoreSpec.getType ();
			if (keyStoreType == null) keyStoreType = KeyStore.getDefaultType ();
			KeyStoreRepository repository;
			// The KeychainStore branch reads no file or password from the spec.
			if ("KeychainStore".equals (keyStoreType))
			{
				repository = new MemoryKeyStoreRepository (keyStoreType);
			}
			else
			{
				File keyStoreFile;
				keyStoreFile = keyStoreSpec.getFile ();
				PasswordSource keyStorePasswordSource;
				keyStorePasswordSource = keyStoreSpec.getPasswordSource ();
				repository = new FileKeyStoreRepository
				(
					keyStoreType, keyStoreFile, keyStorePasswordSource
				);
			}
			identityStore = new IdentityRepository (repository);
			trustRepository = new TrustRepository (repository);
			// The flag is set last, so if building the repositories throws, the next call tries
			// again.
			initialized = true;
		}
	}

	private static TrustRepository trustRepository;
	private static boolean initialized;
	private static IdentityRepository identityStore;
}
