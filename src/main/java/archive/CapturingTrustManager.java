/*
 * Wraps another X509TrustManager so that each server chain it accepts is copied into a shared
 * CertificateHolder. Client checks and the accepted-issuer list go straight to the delegate and
 * record nothing.
 */
package archive;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// CLASS: CapturingTrustManager
// ---------------------------------------------------------------------------------/
final class CapturingTrustManager implements X509TrustManager
{

	private final X509TrustManager delegate;
	private final CertificateHolder holder;

	public CapturingTrustManager(final X509TrustManager trustManager, final CertificateHolder holder)
	{
		this.delegate = trustManager;
		this.holder = holder;
	}

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		// The delegate runs first, so a rejected chain throws before capture and the holder keeps
		// the last chain that passed.
		delegate.checkServerTrusted(chain, authType);
		holder.setChain(chain);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers()
	{
		return delegate.getAcceptedIssuers();
	}

}
