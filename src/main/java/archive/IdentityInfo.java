/*
 * Read-only description of an identity: alias, display name, certificate, validity.
 */
package archive;

import java.security.cert.X509Certificate;

public interface IdentityInfo
{


	String getAlias();

	String getDisplayName();

	X509Certificate getCertificate();

	boolean isValid();
}
