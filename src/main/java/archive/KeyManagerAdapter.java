/*
 * X509KeyManager that forwards every call to the key manager currently cached by a
 * KeyStoreRepository. It fetches that manager anew on each call, and the repository drops its
 * cache whenever an entry is set or deleted, so alias choice and key lookup during a handshake
 * follow the store's current contents even though the adapter is created once and kept in
 * long-lived SSL contexts.
 */
package archive;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

// ---------------------------------------------------------------------------------/
// CLASS: KeyManagerAdapter
// ---------------------------------------------------------------------------------/
final class KeyManagerAdapter implements X509KeyManager
{

	private final KeyStoreRepository repository;

	public KeyManagerAdapter(final KeyStoreRepository repository)
	{
		this.repository = repository;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	public final String[] getClientAliases(final String keyType, final Principal[] issuers)
	{
		// The first call after a change rebuilds the manager through KeyManagerFactory, so that
		// call also pays for building it.
		return repository.getKeyManager().getClientAliases(keyType, issuers);
	}

	@Override
	public final String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket)
	{
		return repository.getKeyManager().chooseClientAlias(keyTypes, issuers, socket);
	}

	@Override
	public final String[] getServerAliases(final String keyType, final Principal[] issuers)
	{
		return repository.getKeyManager().getServerAliases(keyType, issuers);
	}

	@Override
	public final String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket)
	{
		return repository.getKeyManager().chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public final X509Certificate[] getCertificateChain(final String alias)
	{
		return repository.getKeyManager().getCertificateChain(alias);
	}

	@Override
	public final PrivateKey getPrivateKey(final String alias)
	{
		return repository.getKeyManager().getPrivateKey(alias);
	}

}
