/*
 * Holds a server endpoint's settings in final fields and derives a socket address and a display
 * host from them. getHost falls back to the address's canonical host name when no host was given.
 * equals compares every field, while hashCode uses only the host, or the address when host is
 * null. These stay consistent because equal objects share both host and address.
 */
package archive;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Describes a server endpoint: host, address, port, timeout, path, and the overHttp, encrypted and
 * allowUntrusted flags. All fields are final.
 */
public final class ServerAddress {
    private final String host;
    private final InetAddress address;
    private final int port;
    private final int timeoutMillis;
    final boolean overHttp;
    final String path;
    public final boolean encrypted;
    public final boolean allowUntrusted;

    public ServerAddress(final String host, final InetAddress address, final int port, final int timeoutMillis,
                         final boolean overHttp, final String path, final boolean encrypted, final boolean allowUntrusted) {
        this.host = host;
        this.address = address;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.overHttp = overHttp;
        this.path = path;
        this.encrypted = encrypted;
        this.allowUntrusted = allowUntrusted;
    }

    public final InetSocketAddress toSocketAddress() {
        return new InetSocketAddress(this.getInetAddress(), this.port);
    }

    public final synchronized InetAddress getInetAddress() {
        return this.address;
    }

    public final String getHost() {
        if (this.host == null) {
            // getCanonicalHostName may do a reverse name lookup, and nothing here caches the
            // result, so each call, toString included, can repeat it.
            return this.toSocketAddress().getAddress().getCanonicalHostName();
        }
        return this.host;
    }

    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && this.getClass() == o.getClass()) {
            final ServerAddress that = (ServerAddress) o;
            return java.util.Objects.equals(this.address, that.address)
                    && java.util.Objects.equals(this.host, that.host) && this.port == that.port
                    && this.timeoutMillis == that.timeoutMillis && this.allowUntrusted == that.allowUntrusted
                    && this.encrypted == that.encrypted && this.overHttp == that.overHttp
                    && java.util.Objects.equals(this.path, that.path);
        }
        return false;
    }

    /**
     * Addresses that differ only in port, timeout, path or flags get the same hash and simply
     * share a bucket.
     */
    public final int hashCode() {
        if (this.host == null) {
            return this.address.hashCode();
        }
        return this.host.hashCode();
    }

    public final String toString() {
        return "[host=" + this.getHost() + ", port=" + this.toSocketAddress().getPort() + ", " + "encrypted="
                + this.encrypted + "]";
    }
}
