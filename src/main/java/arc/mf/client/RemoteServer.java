package arc.mf.client;

import archive.SecurityContext;
import archive.AbstractServerSession;
import archive.ServerAddress;
import archive.ProxyAddress;
import archive.ServerSession;
import archive.ServerServiceInfo;
import archive.IdentityRepository;
import archive.TrustManagerSource;
import archive.LenientTrustManagerSource;
import archive.CapturingTrustManagerSource;
import archive.SSLContextFactory;
import archive.CertificateHolder;
import archive.SocketConnector;
import archive.XmlElement;
import arc.network.HostAddress;
import arc.network.Network;
import arc.network.transport.TransportLayer;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLContext;

/**
 * handles remote communication.
 * 
 *  
 * 
 */
public final class RemoteServer extends ServerClient {
	private static boolean registered = false;
	private final ServerAddress config;
	private TransportLayer transport;
	private InetSocketAddress proxyAddress;
	private String proxyUser;
	private String proxyPassword;
	private String description = null;
	private boolean servicesLoaded;
	private Map services = null;
	private boolean autoReconnect = false;
	private static boolean debugMode = false;
	private static boolean nonInteractive = false;
	private static boolean loading = false;

	/** Constructs a object that connects to a server address.
	 * @param config Contains the address settings to connect.
	 */
	public RemoteServer(ServerAddress config) {
		super(config.getHost(), false);
		this.transport = SocketConnector.instance;
		this.config = config;
		this.proxyAddress = null;
		this.proxyUser = null;
		this.proxyPassword = null;
		this.servicesLoaded = false;
		registerProtocol();
	}
	
	/**
	 * delegate function
	 */
	public final void activate() {
		super.ensurePool(true);
	}
	
	/** sets the proxy to connect through
	 * @param proxy The proxy, or null to clear the proxy address.
	 */
	public final void setProxy(ProxyAddress proxy) {
		// Null clears only the address. Earlier credentials are kept.
		if (proxy == null) {
			this.proxyAddress = null;
			return;
		}
		InetSocketAddress socketAddress = proxy.socketAddress;
		this.proxyAddress = socketAddress;
		// The returned name is discarded. The call may perform a reverse lookup.
		socketAddress.getHostName();
		this.setProxyCredentials(proxy.user, proxy.password);
	}
	
	/** Sets the address of the proxy server to connect through.
	 * @param host The hostname or ip address.
	 * @param port Port number of the proxy.
	 */
	public final void setProxyAddress(String host, int port) {
		try {
			this.proxyAddress = new InetSocketAddress(HostAddress.resolve(host), port);
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/** Used to set the user and password the proxy server is logged on with.
	 * @param user The proxy user.
	 * @param password The proxy password.
	 */
	public final void setProxyCredentials(String user, String password) {
		this.proxyUser = user;
		this.proxyPassword = password;
	}

	/**
	 * @return The address for the remote proc call server.
	 */
	public final ServerAddress getConfig() {
		return this.config;
	}

	@Override
	public final AbstractServerSession createSession() {
		return new ServerSession(this);
	}

	/**
	 * @return the list of services available at the server end point.
	 */
	public final Collection getServices() {
		try {
			Map services = this.services;
			// The map exists only after loadServices has run at least once.
			if (services == null) {
				throw new Exception("Programming error: to use the RemoteServer.services method, call RemoteServer.setCheckPreconditions(true) before connecting.");
			}
			return services.values();
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/** Loads a list of service information collected from the server end point.
	 * @param session The communication channel.
	 * @param reload Reload the server
	 * @throws XmlDoc.ExInvalidPathSyntax if the xml path syntax is invalid.
	 * @throws ExSyntaxError if there is a syntax error. 
	 */
	public final synchronized void loadServices(AbstractServerSession session, boolean reload)
			throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
		// Without reload, a successful earlier load is reused. If execute throws, the map is left
		// empty and the loaded flag keeps its old value.
		if (!reload && this.servicesLoaded) {
			return;
		}
		Map services = this.services;
		final String args;
		if (services == null) {
			services = this.services = new HashMap();
		}
		services.clear();
		args = ((reload) ? ("<reload>true</reload>") : null);
		XmlElement result = session.execute("system.service.describe", args, null, null);
		for (XmlElement service : (Vector<XmlElement>) result.selectNodes("service")) {
			ServerServiceInfo info = new ServerServiceInfo(service);
			// Entries are keyed by name, so a repeated name keeps the last description.
			services.put(info.name, info);
		}
		this.servicesLoaded = true;
	}

	
	/**
	 * Runs at most once per JVM. The static flag is checked under the class lock.
	 */
	private static synchronized void registerProtocol() {
		if (registered) {
			return;
		}
		Network.setUrl("/__mflux_svc__/");
		registered = true;
	}

	public static ServerAddress getServerConfig(RemoteServer server) {return server.config;}

	public static InetSocketAddress getProxyAddress(RemoteServer server) {
		return server.proxyAddress;
	}

	/**
	 * Always returns null.
	 */
	public static String getLabel(RemoteServer server) {
		return null;
	}

	public static String getProxyUser(RemoteServer server) {
		return server.proxyUser;
	}

	public static String getProxyPassword(RemoteServer server) {
		return server.proxyPassword;
	}

	public static SSLContext createSslContext(boolean lenient, CertificateHolder certificateHolder) {
		
		
		
		IdentityRepository identityStore = SecurityContext.getIdentityStore();
		TrustManagerSource trustmgr = SecurityContext.getTrustRepository();
		// The lenient wrapper goes on first, so the capturing source wraps it and sees the same
		// certificates.
		if (lenient)
			trustmgr = new LenientTrustManagerSource(trustmgr);

		if (certificateHolder != null)
			trustmgr = new CapturingTrustManagerSource(trustmgr, certificateHolder);
		return new SSLContextFactory(identityStore, trustmgr).createSSLContext();
	}

	public static TransportLayer getTransport(RemoteServer server) {
		return server.transport;
	}

	/**
	 * Opens a new session on this server (from the pool once {@link #activate()} has run).
	 */
	public final AbstractServerSession connect() throws ExConnect, ExSSLConnect {
		return getConnection();
	}

	/**
	 * @return The name of the server host.
	 */
	public final String getHostName() {
		return getName();
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void setNonInteractive(boolean nonInteractive) {
		RemoteServer.nonInteractive = nonInteractive;
	}

	public final void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public static void setLoading(boolean loading) {
		RemoteServer.loading = loading;
	}

	/** The server cannot be reached at its address. */
	public static class ExConnect extends IOException {
		public ExConnect(ServerAddress address, Throwable cause) {
			super(message(address, cause), cause);
			address.toSocketAddress();
		}

		private static String message(ServerAddress address, Throwable cause) {
			// Needs a resolved address: for an unresolved InetSocketAddress, getAddress returns null
			// and building the message throws.
			String msg = new StringBuilder().append(
					"Cannot connect to server ").append(
					address.toSocketAddress().getAddress().getHostAddress())
					.append(" using port ").append(
							address.toSocketAddress().getPort()).toString();
			if (cause != null) {
				msg = msg + ": " + cause.getMessage();
			}
			return msg;
		}
	}

	/** A secure connection to the server cannot be made. */
	public static class ExSSLConnect extends IOException {
		public ExSSLConnect(ServerAddress address, Throwable cause) {
			super(ExConnect.message(address, cause), cause);
		}
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
