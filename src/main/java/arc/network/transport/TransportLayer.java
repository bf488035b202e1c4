package arc.network.transport;

import archive.Connection;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public interface TransportLayer
{
	public Connection openSocket(InetAddress remoteAddress, int remotePort, boolean secure, SSLContext sslContext) throws IOException, ExConnect;

	/**
	 * Same as openSocket, but it also fixes the local address and port to connect from.
	 */
	public Connection openBoundSocket(InetAddress remoteAddress, int remotePort, InetAddress localAddress, int localPort, String appName, String appVersion, boolean secure, SSLContext sslContext) throws IOException, ExConnect;

	/** The connection to the remote address was refused. */
	public static class ExConnect extends Exception
	{
		public ExConnect(InetAddress address, int port, Throwable cause)
		{
			super("Cannot connect to " + address + ":" + port, cause);
		}
	}
}
