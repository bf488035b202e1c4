/*
 * Trust manager whose client and server checks accept any chain and auth type without inspecting
 * them, while getAcceptedIssuers still reports the wrapped manager's issuers. The delegate is used
 * for nothing else.
 */
package archive;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: LenientTrustManager
// ---------------------------------------------------------------------------------/
final class LenientTrustManager implements X509TrustManager
{

	private final X509TrustManager delegate;

	public LenientTrustManager(final X509TrustManager delegate)
	{
		this.delegate = delegate;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType)
	{
	}

	/**
	 * Returns normally for every input, so a handshake using this manager proceeds whatever
	 * certificate the server presents.
	 */
	@Override
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType)
	{
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		return delegate.getAcceptedIssuers();
	}

}
