/*
 * Creates the X509TrustManager that SSLContextFactory installs in each new SSL context;
 * implementations may wrap one another.
 */
package archive;

import javax.net.ssl.X509TrustManager;

// ---------------------------------------------------------------------------------/
// INTERFACE: TrustManagerSource
// ---------------------------------------------------------------------------------/
public interface TrustManagerSource
{
	public X509TrustManager createTrustManager();
}
