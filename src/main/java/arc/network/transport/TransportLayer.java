package arc.network.transport;

import archive.Connection;

import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public interface TransportLayer
{
	public Connection openSocket(InetAddress remoteAddress, int remotePort, boolean secure, SSLContext sslContext);

	/**
	 * Same as openSocket, but it also fixes the local address and port to connect from.
	 */
	public Connection openBoundSocket(InetAddress remoteAddress, int remotePort, InetAddress localAddress, int localPort, String appName, String appVersion, boolean secure, SSLContext sslContext);
}
