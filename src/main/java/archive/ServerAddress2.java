package archive;

import arc.network.HostAddress;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public final class ServerAddress2 {
  public final String token;
  public final String username;
  public final InetSocketAddress socketAddress;

  /**
   * The host is resolved here, so an unknown host fails the constructor rather than a later
   * connect.
   */
  public ServerAddress2(String host, int port, String username, String token) {
    this.socketAddress = ServerAddress2.toSocketAddress(host, port);
    this.username = username;
    this.token = token;
  }

  private static InetSocketAddress toSocketAddress(String host, int port) {
    try {
      return new InetSocketAddress(HostAddress.resolve(host), port);
    } catch (UnknownHostException e) {
      // The UnknownHostException leaves through CustomEntryRecord.rethrow instead of being
      // declared.
      throw CustomEntryRecord.rethrow(e);
    }
  }
}
