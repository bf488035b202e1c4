package archive;

import java.security.cert.X509Certificate;

/**
 * Matches certificate objects based on their subject DN not taking into account
 * any other part of the certificate data.
 */

public final class CertificateSubjectMatcher implements ObjectMatcher {
  
  public final boolean matches(Object o1, Object o2) {
    X509Certificate cert1 = (X509Certificate)o1;
    X509Certificate cert2 = (X509Certificate)o2;
    
    // Only the subject DN is compared. Certificates with the same subject but different keys or
    // issuers match, and non-X509 arguments throw ClassCastException.
    return cert1.getSubjectDN().equals(cert2.getSubjectDN());
  }
}
