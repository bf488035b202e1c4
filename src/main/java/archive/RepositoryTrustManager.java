/*
 * Trust manager backed by a KeyStoreRepository: each check first refuses outright when the
 * repository holds no certificate, then delegates to the repository's current trust manager.
 * Fetching that manager on every call means certificates added or removed later are honoured
 * without rebuilding any SSL context.
 */
package archive;

import arc.network.secure.TrustRepository;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: RepositoryTrustManager
// ---------------------------------------------------------------------------------/
public final class RepositoryTrustManager implements X509TrustManager
{

	private final KeyStoreRepository repository;

	public RepositoryTrustManager(final KeyStoreRepository repository)
	{
		this.repository = repository;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		// An empty store throws TrustRepository.ExEmptyTrustStore here instead of reaching the
		// platform manager with no anchors.
		if (!repository.hasCertificates())
		{
			throw new TrustRepository.ExEmptyTrustStore();
		}
		repository.getTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		if (!repository.hasCertificates())
		{
			throw new TrustRepository.ExEmptyTrustStore();
		}
		repository.getTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		// Unlike the two checks, this does not test for an empty store.
		return repository.getTrustManager().getAcceptedIssuers();
	}

}
