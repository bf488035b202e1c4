/*
 * Builds a TLS SSLContext from the identity repository's key manager and a trust manager drawn
 * from a TrustManagerSource. Each call asks the source for a new trust manager, while the key
 * manager is the same adapter object every time.
 */
package archive;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: SSLContextFactory
// ---------------------------------------------------------------------------------/
public final class SSLContextFactory
{

	private final IdentityRepository identities;
	private final TrustManagerSource trustSource;

	public SSLContextFactory(final IdentityRepository identities, final TrustManagerSource trustSource)
	{
		this.identities = identities;
		this.trustSource = trustSource;
	}

	// ---------------------------------------------------------------------------------/
	// PUBLIC METHODS
	// ---------------------------------------------------------------------------------/

	public final SSLContext createSSLContext()
	{
		final KeyManager[] km = new KeyManager[]{identities.getKeyManager()};
		final TrustManager[] tm = new TrustManager[]{trustSource.createTrustManager()};
		try
		{
			final SSLContext context = SSLContext.getInstance("TLS");
			// A null SecureRandom lets SSLContext choose its default source of randomness; any
			// failure is passed to Errors.wrap.
			context.init(km, tm, null);
			return context;
		}
		catch (final Exception e)
		{
			throw Errors.wrap(e);
		}
	}

}
