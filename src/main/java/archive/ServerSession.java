/*
 * Keeps one transport connection to a remote server and exchanges messages over it, either as HTTP
 * requests or as framed messages. The constructor takes the HTTP and TLS mode from the server
 * config and connects at once. transmit and receive share needsReconnect: a transport failure, a
 * reply that closes the connection or a stale HTTP retry sets it, and the next transmit reconnects
 * before sending. connect closes any old connection, opens a new one directly or through a proxy,
 * and records the local address used as the extra logon key.
 */
package archive;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.Network;
import arc.network.transport.TransportLayer;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

/**
 * A session over one Connection. When useHttp is set, messages go through the HTTP path; otherwise
 * they are framed directly on the connection. useHttp comes from config.overHttp.
 */
public final class ServerSession extends AbstractServerSession {
  /**
   * Certificate chain state handed to createSslContext; it is cleared at the start of every
   * connect.
   */
  private final CertificateHolder tlsState = new CertificateHolder();
  public final RemoteServer server;
  private Connection connection;
  private InetAddress localAddress;
  private String connectionInfo;
  private boolean useHttp;
  private int sslMode;
  /**
   * Set when the connection should be replaced. It is checked at the start of each transmit and
   * cleared only by a connect that succeeds.
   */
  private boolean needsReconnect;
  /**
   * Milliseconds of the last successful connect or HTTP send; -1 until the first connect.
   */
  private long lastConnectTime;

  public ServerSession(RemoteServer server) {
    super(server);
    this.server = server;
    needsReconnect = false;
    lastConnectTime = -1L;
    connectionInfo = null;
    ServerAddress config = RemoteServer.getServerConfig(server);
    useHttp = config.overHttp;
    // sslMode: 0 when not over HTTP, 1 when over HTTP without encryption, 2 when over HTTP and
    // encrypted.
    int mode = 0;
    if (config.overHttp) {
      if (config.encrypted) {
        mode = 2;
      } else {
        mode = 1;
      }
    }
    sslMode = mode;
    // Because the constructor connects, a ServerSession that is built holds a live connection;
    // otherwise construction fails with the connect error.
    connect();
  }

  @Override
  protected final synchronized String getExtraLogonKey() {
    return connectionInfo;
  }

  /**
   * Drops the current connection, if any, so the next connect opens a fresh one; the failure flag
   * is not read here.
   */
  @Override
  protected final synchronized void onChanged(boolean failure) {
    if (connection != null) {
      connection.close();
      connection = null;
      localAddress = null;
    }
  }

  @Override
  protected final void transmit(Message msg, ProgressListener listener)
          throws ServerClient.ExRetry, IOException {
    // An HTTP retry (attempt 2 or later) more than 10 seconds after the last connect or send is
    // treated as stale. For example, attempt 2 at 12000 ms since then forces a reconnect, while at
    // 8000 ms it does not.
    if (!needsReconnect && useHttp && msg.attempt() > 1
            && System.currentTimeMillis() - lastConnectTime
            > 10000L) {
      needsReconnect = true;
    }

    if (needsReconnect) {
      this.connect();
    }

    try {
      if (useHttp) {
        boolean isProxy = RemoteServer.getProxyAddress(server)
                != null;
        String serverHost = RemoteServer.getServerConfig(server)
                .getHost();
        int serverPort = RemoteServer.getServerConfig(server)
                .toSocketAddress().getPort();
        // The service name sent is the server label, or the config path when no label is set.
        String serviceName = RemoteServer.getLabel(server)
                == null
                ? RemoteServer.getServerConfig(server).path
                : RemoteServer.getLabel(server);
        Network.sendOverHttp(
                serverHost, serverPort, sslMode, isProxy,
                RemoteServer.getProxyUser(server), RemoteServer.getProxyPassword(server),
                serviceName, connection, msg, listener);
        // Only a send that returns normally refreshes the time used by the staleness check.
        lastConnectTime = System.currentTimeMillis();
      } else {
        Network.sendMessage(connection, msg);
      }
    } catch (Network.ExIO exc) {
      // Any transport I/O failure forces a reconnect on the next transmit and is reported to the
      // caller as retryable.
      needsReconnect = true;
      throw new ServerClient.ExRetry(exc);
    }
  }

  @Override
  protected final MessageStream receive() throws ServerClient.ExRetry {
    if (useHttp) {
      try {
        if (connection != null) {
          MessageStream msgStream;
          if ((msgStream = Network.readHttpReply(
                  connection.getInput())).closesConnection()) {
            needsReconnect = true;
          }
          return msgStream;
        }
        // With no connection, an HTTP receive has nothing to read from, so the caller is told to
        // retry.
        throw new ServerClient.ExRetry(
                new Exception("Connection closed."));
      } catch (Network.ExIO exc) {
        needsReconnect = true;
        throw new ServerClient.ExRetry(exc);
      }
    }
    // Without HTTP, the reply is read straight off the connection's input stream, with no
    // reconnect bookkeeping.
    return Network.fromStream(connection.getInput());
  }

  @Override
  protected final void onSessionChanged(AbstractServerSession session,
                                        boolean wasSet) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
    // Services are reloaded only while the client is enabled; a changed session passes false, an
    // attached one passes true.
    if (ServerClient.getEnabled()) {
      server.loadServices(session, false);
    }
  }

  @Override
  public final void onSessionAttached(AbstractServerSession session) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
    if (ServerClient.getEnabled()) {
      server.loadServices(session, true);
    }
  }

  private void connect() {
    try {
      // Closing the previous connection first means at most one is held; onChanged also clears
      // localAddress.
      this.onChanged(true);
      InetSocketAddress serverAddr = server.getConfig()
              .toSocketAddress();
      InetSocketAddress proxyAddr = RemoteServer.getProxyAddress(server);
      tlsState.clearChain();
      SSLContext tlsContext = null;
      // An SSL context is built only for an encrypted config, from its allowUntrusted flag and the
      // certificate state; otherwise the transport gets null.
      if (RemoteServer.getServerConfig(server).encrypted) {
        tlsContext = RemoteServer.createSslContext(
                RemoteServer.getServerConfig(server).allowUntrusted,
                tlsState);
      }

      Connection conn;
      try {
        // With no proxy address the transport connects directly; otherwise it goes through the
        // proxy with the proxy user and password.
        if (proxyAddr == null) {
          conn = RemoteServer.getTransport(server)
                  .openSocket(
                          serverAddr.getAddress(), serverAddr.getPort(),
                          RemoteServer.getServerConfig(server).encrypted, tlsContext);
        } else {
          conn = RemoteServer.getTransport(server)
                  .openProxiedSocket(
                          serverAddr.getAddress(), serverAddr.getPort(),
                          proxyAddr.getAddress(), proxyAddr.getPort(),
                          RemoteServer.getProxyUser(server), RemoteServer.getProxyPassword(server),
                          RemoteServer.getServerConfig(server).encrypted, tlsContext);
        }
      } catch (TransportLayer.ExConnect conExc) {
        // Transport connect failures are rethrown as RemoteServer.ExConnect, carrying the server
        // config and the underlying cause.
        throw new RemoteServer.ExConnect(
                RemoteServer.getServerConfig(server),
                conExc.getCause());
      }

      connection = conn;
      localAddress = conn.getAddress();
      // The local address text becomes the extra logon key that getExtraLogonKey returns.
      connectionInfo = localAddress.toString();
      needsReconnect = false;
      lastConnectTime = System.currentTimeMillis();
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Throws any Throwable, checked or not, without declaring it, through an unchecked cast to the
   * inferred type parameter. The return type only lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
