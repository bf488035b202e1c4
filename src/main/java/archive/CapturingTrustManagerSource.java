/*
 * Trust manager source that wraps each manager from another source with chain capture into one
 * CertificateHolder. Every manager it creates writes to that same holder, so the last server chain
 * accepted by any of them is what the holder shows.
 */
package archive;

import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: CapturingTrustManagerSource
// ---------------------------------------------------------------------------------/
public final class CapturingTrustManagerSource implements TrustManagerSource
{

	private final TrustManagerSource factory;
	private final CertificateHolder holder;

	public CapturingTrustManagerSource(final TrustManagerSource factory, final CertificateHolder holder)
	{
		this.factory = factory;
		this.holder = holder;
	}

	@Override
	public final X509TrustManager createTrustManager()
	{
		return new CapturingTrustManager(factory.createTrustManager(), holder);
	}
}
