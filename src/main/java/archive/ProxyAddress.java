/*
 * Holds a proxy's resolved socket address together with the user and password given for it; the
 * host name is resolved once, while the object is being built.
 */
package archive;

import arc.network.HostAddress;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public final class ProxyAddress {
  public final String password;
  public final String user;
  public final InetSocketAddress socketAddress;

  public ProxyAddress(String host, int port, String user, String password) {
    this.socketAddress = ProxyAddress.toSocketAddress(host, port);
    this.user = user;
    this.password = password;
  }

  private static InetSocketAddress toSocketAddress(String host, int port) {
    try {
      return new InetSocketAddress(HostAddress.resolve(host), port);
    } catch (UnknownHostException e) {
      // A host that cannot be resolved makes the constructor fail with its UnknownHostException,
      // passed through CustomEntryRecord.rethrow.
      throw CustomEntryRecord.rethrow(e);
    }
  }
}
