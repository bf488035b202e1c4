/*
 * Trust manager source that wraps each manager from another source in a LenientTrustManager, so
 * its checks accept everything while the issuer list comes from the inner source. Placed inside a
 * CapturingTrustManagerSource, every server chain gets recorded, since the lenient check never
 * throws.
 */
package archive;

import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: LenientTrustManagerSource
// ---------------------------------------------------------------------------------/
public final class LenientTrustManagerSource implements TrustManagerSource
{

	private final TrustManagerSource factory;

	public LenientTrustManagerSource(final TrustManagerSource factory)
	{
		this.factory = factory;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	public final X509TrustManager createTrustManager()
	{
		return new LenientTrustManager(factory.createTrustManager());
	}

}
