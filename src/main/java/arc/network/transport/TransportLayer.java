package arc.network.transport;

import archive.Connection;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public interface TransportLayer
{
	public Connection openSocket(InetAddress remoteAddress, int remotePort, boolean secure, SSLContext sslContext) throws IOException, ExConnect;

	/**
	 * Same as openSocket, but it connects through the proxy at proxyAddress and proxyPort, logged on
	 * with proxyUser and proxyPassword.
	 */
	public Connection openProxiedSocket(InetAddress remoteAddress, int remotePort, InetAddress proxyAddress, int proxyPort, String proxyUser, String proxyPassword, boolean secure, SSLContext sslContext) throws IOException, ExConnect;

	/** The connection to the remote address was refused. */
	public static class ExConnect extends Exception
	{
		public ExConnect(InetAddress address, int port, Throwable cause)
		{
			super("Cannot connect to " + address + ":" + port, cause);
		}
	}
}
