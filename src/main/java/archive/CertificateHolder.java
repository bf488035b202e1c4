/*
 * Mutable holder for the most recently recorded certificate chain, filled by setChain and reset to
 * null by clearChain.
 */
package archive;

import java.security.cert.X509Certificate;

// ---------------------------------------------------------------------------------/
// CLASS: CertificateHolder
// ---------------------------------------------------------------------------------/
public class CertificateHolder
{

	public X509Certificate[] chain;

	public CertificateHolder(final byte unused)
	{
	}

	public CertificateHolder()
	{
		this((byte) 0);
	}

	public synchronized void setChain(final X509Certificate[] chain)
	{
		// A fresh array means later changes to the caller's array do not reach the stored chain; a
		// null argument fails here with NullPointerException.
		this.chain = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++)
		{
			this.chain[i] = chain[i];
		}
	}

	public synchronized void clearChain()
	{
		this.chain = null;
	}

}
