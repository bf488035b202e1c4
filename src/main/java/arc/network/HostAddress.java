/*
 * Resolves a host name to a single InetAddress and caches the first result per name in a static
 * map shared by every caller. Family 0 accepts any address, 4 only IPv4 and 6 only IPv6.
 * resolveFamily and evict synchronize on the class around the map. Lookup failures surface as
 * ExHostUnknown, rethrown without wrapping.
 */
package arc.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public final class HostAddress {

    /**
     * Raw map from host name to InetAddress. Entries stay until evict removes them; disabling the
     * JVM DNS cache does not clear them.
     */
    private static Map addressCache = new HashMap();

    /**
     * Sets a JVM-wide security property so that later InetAddress lookups are not cached by the
     * runtime; this class's own map is unaffected.
     */
    public static void disableDnsCache() {
        Security.setProperty("networkaddress.cache.ttl", "0");
    }

    public static InetAddress resolve(String hostName) throws UnknownHostException {
        return resolveFamily(0, hostName);
    }

    /**
     * The first lookup for a name is cached with whatever family was asked for then. A later
     * request for a family the cached address does not match does a fresh lookup and returns it
     * without replacing the entry. For example, if an IPv6 address is cached, family 4 returns a
     * newly looked-up IPv4 address and the cache keeps the IPv6 one. A family other than 0, 4 or 6
     * also takes the last branch.
     */
    public static synchronized InetAddress resolveFamily(int addressFamily, String hostName) throws UnknownHostException {
        InetAddress cachedAddr = (InetAddress) addressCache.get(hostName);
        if (cachedAddr == null) {
            if ((cachedAddr = lookupAddresses(addressFamily, hostName)) == null) {
                return null;
            }
            addressCache.put(hostName, cachedAddr);
        }
        if (addressFamily == 0) {
            return cachedAddr;
        } else if (addressFamily == 4 && (cachedAddr instanceof Inet4Address)) {
            return cachedAddr;
        } else if (addressFamily == 6 && (cachedAddr instanceof Inet6Address)) {
            return cachedAddr;
        } else {
            return lookupAddresses(addressFamily, hostName);
        }
    }

    /**
     * Uncached and unsynchronized. It throws ExHostUnknown when the name is unknown or has no
     * address of the requested family; for any family other than 4 or 6, it returns the first
     * address getAllByName lists.
     */
    private static InetAddress lookupAddresses(int addressFamily, String hostName) {
        try {
            InetAddress[] addresses;
            try {
                addresses = InetAddress.getAllByName(hostName);
            } catch (UnknownHostException uhe) {
                throw new ExHostUnknown(hostName);
            }
            if (addressFamily == 4) {
                for (int i = 0; i < addresses.length; i++) {
                    if (addresses[i] instanceof Inet4Address) {
                        return addresses[i];
                    }
                }
                throw new ExHostUnknown(hostName);
            } else if (addressFamily == 6) {
                for (int i = 0; i < addresses.length; i++) {
                    if (addresses[i] instanceof Inet6Address) {
                        return addresses[i];
                    }
                }
                throw new ExHostUnknown(hostName);
            } else {
                return addresses[0];
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Compares the cached address with the first address of a fresh lookup and returns true when
     * they differ. On a cache miss, resolveFamily fills the cache first, so both lookups run back
     * to back.
     */
    public static boolean hasInconsistentAddresses(String hostName) throws UnknownHostException {
        InetAddress cachedAddr;
        if ((cachedAddr = resolveFamily(0, hostName)) == null) {
            return true;
        }
        InetAddress uncachedAddr;
        if ((uncachedAddr = lookupAddresses(0, hostName)) == null) {
            return true;
        }
        if (cachedAddr.equals(uncachedAddr)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when an entry for the name existed and was removed.
     */
    public static synchronized boolean evict(String hostName) {
        if (addressCache.remove(hostName) == null) {
            return false;
        }
        return true;
    }

    /** No address is known for the host name. */
    public static class ExHostUnknown extends UnknownHostException {
        public ExHostUnknown(String host) {
            super("Unknown host: " + host);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as an unchecked type at each call site, so checked
        // exceptions pass through undeclared. The RuntimeException return type lets callers write
        // "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
