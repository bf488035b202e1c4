/*
 * Opens TCP connections to a host, optionally through a proxy and optionally with TLS, and returns
 * them wrapped with the target address. For TLS through a proxy it first sends an HTTP CONNECT to
 * the proxy, reads the reply, then layers TLS over that tunnel. Without TLS it connects to the
 * proxy address and sends nothing. Both paths end by setting socket preferences on the connected
 * socket.
 */
package archive;

import arc.network.transport.TransportLayer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

public final class SocketConnector implements TransportLayer
{
  public static final SocketConnector instance = new SocketConnector();

  /**
   * A null proxyAddress means no proxy, so the connection goes straight to hostIP:hostPort.
   */
  public final Connection openSocket(InetAddress hostIP, int hostPort, boolean wantTLS, SSLContext tlsContext) throws IOException, TransportLayer.ExConnect
  {
    return openProxiedSocket(hostIP, hostPort, null, -1, null, null, wantTLS, tlsContext);
  }

  public final Connection openProxiedSocket(InetAddress hostIP, int hostPort, InetAddress proxyAddress, int proxyPort, String proxyUser, String proxyPassword, boolean wantTLS, SSLContext tlsContext) throws IOException, TransportLayer.ExConnect
  {
    Socket socket = null;
    // A non-null proxyAddress is taken as the proxy host and paired with proxyPort.
    boolean usingProxy = proxyAddress != null;

    if (wantTLS)
    {
      SSLSocketFactory factory = tlsContext.getSocketFactory();

      if (usingProxy) // connect via proxy
      {
        // open connection to proxy
        Socket proxySocket = new Socket(proxyAddress, proxyPort);
        try
        {
          // send CONNECT command to proxy asking it to forward contents
          String hostData = hostIP.getHostAddress() + ":" + hostPort;
          BufferedPrinter proxyWriter = new BufferedPrinter(proxySocket.getOutputStream());
          String authHeader = null;
          if (proxyUser != null && !proxyUser.isEmpty())
          {
            if (proxyPassword == null)
              proxyPassword = "";

            // Basic credentials are user:password in UTF-8, Base64 encoded; a null password counts
            // as empty, and no header is sent without a user name.
            authHeader = java.util.Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes("UTF-8"));
          }

          String msg = "CONNECT " + hostData + " HTTP/1.0\n";
          if (authHeader != null)
            msg += "Proxy-Authorization: Basic " + authHeader + "\r\n";

          msg += "User-Agent: " + HttpURLConnection.userAgent + "\r\n";
          msg += "\r\n";

          proxyWriter.out.print(msg);
          proxyWriter.out.flush();

          // check response from proxy
          LineReader proxyReader = new LineReader(proxySocket.getInputStream());
          HttpResponseParser.parseResponse(proxyReader);
        }
        catch (Throwable t)
        {
          // Closes the proxy socket on any failure in sending CONNECT or reading the reply, then
          // rethrows the throwable unchanged.
          proxySocket.close();
          throw rethrow(t);
        }

        // secure the tunnelled connection
        socket = factory.createSocket(proxySocket, hostIP.getHostAddress(), hostPort, true);
      }
      else // connect without proxy
      {
        socket = factory.createSocket(hostIP, hostPort);
      }

      ((SSLSocket)socket).startHandshake();
    }
    else
    {
      socket = new Socket();

      InetSocketAddress socketAddress;
      if (usingProxy)
        socketAddress = new InetSocketAddress(proxyAddress, proxyPort);
      else
        socketAddress = new InetSocketAddress(hostIP, hostPort);

      try
      {
        socket.connect(socketAddress);
      }
      catch (ConnectException connectExc)
      {
        // A refused connection is reported against the target host and port, even when the proxy
        // was the address dialled.
        throw new TransportLayer.ExConnect(hostIP, hostPort, connectExc);
      }
    }

    // These relative ranks favour bandwidth over latency and latency over connection time.
    int connectionTime = 0;
    int latency = 1;
    int bandwidth = 2;
    socket.setPerformancePreferences(connectionTime, latency, bandwidth);

    // allow address to be quickly reused.
    socket.setReuseAddress(true);

    // The Connection records the target address, not the proxy's.
    return new Connection(socket, hostIP);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast to T lets checked throwables pass without a throws clause, and the
    // RuntimeException return type lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
