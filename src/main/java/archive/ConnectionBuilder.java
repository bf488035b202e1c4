package archive;

import arc.mf.client.TransportType;
import arc.network.HostAddress;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builds a ServerAddress from a hostname resolved at build time. A single call to build() is
 * expected, because resolution caches the address and a later call then fails the both-set check.
 */
public class ConnectionBuilder {
  private String hostname;
  private InetAddress address;
  private int port;
  private boolean http = true;
  private String proxyHost = null;
  private int connectTimeout = 0;
  private boolean tls = false;
  // Whether an untrusted HTTPS server is accepted (the login dialog's Allow Untrusted box): it
  // becomes ServerAddress.allowUntrusted, which ServerSession hands on as the lenient flag. Off unless
  // asked for, so the server is checked against the trusted certificates.
  private boolean allowUntrusted = false;

  public ConnectionBuilder() {
    super();
  }

  public final ConnectionBuilder setHostname(String name) {
    this.hostname = name;
    return this;
  }

  public final ConnectionBuilder setPort(int port) {
    // Checked only when assertions are enabled; otherwise a zero or negative port is stored as
    // given.
    assert port > 0 : "Not a valid port number";
    this.port = port;
    return this;
  }

  public final ConnectionBuilder setTransportType(TransportType type) {
    this.http = type.usesHttp();
    this.tls = type.usesTls();
    return this;
  }

  public final ConnectionBuilder setAllowUntrusted(boolean allowUntrusted) {
    this.allowUntrusted = allowUntrusted;
    return this;
  }

  @SneakyThrows
  private InetAddress resolveAddress() {
    if (address == null && hostname == null) {
      throw new RuntimeException(
        "One of address or hostname must be specified.");
    }
    if (address == null) {
      try {
        // An unresolvable hostname ends the build with its UnknownHostException, so no connection
        // is tried to a null (wildcard) address.
        address = HostAddress.resolveFamily(0, hostname);
      } catch (UnknownHostException e) {
        throw e;
      }
    } else if (hostname != null) {
      throw new RuntimeException(
        "Only one of address or hostname can be specified.");
    }
    return address;
  }

  public final ServerAddress build() {
    InetAddress address = resolveAddress();
    ServerAddress config = new ServerAddress(
      hostname, address, port, 0, http, null, tls, allowUntrusted);
    return config;
  }
}
