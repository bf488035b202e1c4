/*
 * Turns an exception from a server connection attempt into a FailureInfo that holds a message for
 * the user. A WrappedException is unwrapped recursively to its cause. The error is then matched
 * against authentication, host-lookup, connection and SSL failure types in a fixed order, and the
 * first match decides the message. Messages about an unknown host read the proxy or server name
 * from the LoginDialog given at construction. concatArrays is a separate helper that joins two
 * string arrays.
 */
package archive;

import arc.exception.FailureInfo;
import arc.exception.WrappedException;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.secure.TrustRepository;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class FailureTranslator {
    /**
     * Must be set before an UnknownHostException is translated, since it is read without a null
     * check; the no-argument constructor leaves it null.
     */
    public LoginDialog context;

    public FailureInfo toFailureInfo(Throwable error) {
        if((error instanceof WrappedException)) {
            // Translates the cause instead, so nested wrappers are peeled one level per call until
            // a non-wrapper is reached.
            return this.toFailureInfo(error.getCause());
        }

        if((error instanceof ServerClient.ExAuthenticationFailure)) {
            return new FailureInfo("Authentication failure");
        }

        if((error instanceof ServerClient.ExNotAuthorized)) {
            return new FailureInfo("Not authorized: " + error.getMessage());
        }

        if((error instanceof UnknownHostException)) {
            // With a proxy configured, the host that failed to resolve is reported as the proxy
            // rather than the selected server.
            if(this.context.isProxyConfigured()) {
                return new FailureInfo(String.format("Proxy server \'%s\' is unknown"
                        , new Object[]{this.context.getProxyServer()}));
            }

            return new FailureInfo(String.format("Server \'%s\' is unknown", new Object[]{this.context
                    .getSelectedServer()}));
        }

        if((error instanceof ConnectException)) {
            return new FailureInfo("Service unavailable");
        }

        if((error instanceof RemoteServer.ExConnect)) {
            return new FailureInfo("Cannot establish connection to server");
        }

        if((error instanceof RemoteServer.ExSSLConnect)) {
            return new FailureInfo("Cannot establish connection to server using SSL");
        }

        // Anything not matched above and not an SSLException ends up as a fatal FailureInfo that
        // uses the exception's localized message for both texts.
        if(!(error instanceof SSLException)) {
            String localizedMessage = error.getLocalizedMessage();
            return new FailureInfo(localizedMessage, localizedMessage, FailureInfo.Severity.FATAL);
        }

        SSLException sslError = (SSLException)error;
        // SSL errors other than handshake failures all get the same generic fatal message.
        if(!(sslError instanceof SSLHandshakeException)) {
            return new FailureInfo("SSL connection failed", "<html>SSL connection could not be established.<br/>Contact your administrator.</html>"
                    , FailureInfo.Severity.FATAL);
        }

        // Handshake failures are told apart first by cause and then by message: an empty local
        // trust store, a certificate that failed validation, a message containing bad_certificate
        // (client certificate rejected by the server), and otherwise a fatal negotiation failure.
        String message = sslError.getMessage();
        Throwable cause = sslError.getCause();
        return cause instanceof TrustRepository.ExEmptyTrustStore ? new FailureInfo(
                "No local trust certificates installed."
                , "<html>Install the server certificate into the local trust store to allow SSL connection.</html>")
                : (cause instanceof CertificateException ? new FailureInfo(
                        "Failed to validate server certificate."
                        , "<html>Ensure that the server certificate is installed in the local trust store.</html>")
                : (message.contains("bad_certificate") ? new FailureInfo(
                        "Server failed to validate client certificate.", "<html>Ensure that you have an identity installed in the local trust store and <br/>that the certificate is installed in the trust store of the server.</html>")
                        : new FailureInfo(
                        "Failed to negotiate SSL security."
                        , "<html>Could not negotiate SSL configuration with the server.<br/>Contact your administrator.</html>"
                        , FailureInfo.Severity.FATAL)));
    }

    /**
     * Returns a new array holding first's elements followed by second's. If either argument is
     * null, the other is returned as the same reference, and two nulls give null. Example: {"a"}
     * and {"b","c"} give {"a","b","c"}.
     */
    public static String[] concatArrays(String[] first, String[] second) {
        if(first != null) {
            if(second != null) {
                String[] result = new String[first.length + second.length];
                int sourceIndex = 0;
                int targetIndex = 0;
                while(sourceIndex < first.length) {
                    result[targetIndex] = first[sourceIndex];
                    ++sourceIndex;
                    ++targetIndex;
                }

                // targetIndex keeps its value from the first loop, so the second array's elements
                // land right after the first's.
                sourceIndex = 0;
                while(sourceIndex < second.length) {
                    result[targetIndex] = second[sourceIndex];
                    ++sourceIndex;
                    ++targetIndex;
                }

                return result;
            }

            return first;
        }

        return second;
    }

    public FailureTranslator(LoginDialog context) {
        super();
        this.context = context;
    }

    public FailureTranslator() {
    }
}
