/*
 * A stored identity: adds its certificate chain and private key.
 */
package archive;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface Identity extends IdentityInfo
{

	X509Certificate[] getCertificateChain();
	Key getPrivateKey();


}
