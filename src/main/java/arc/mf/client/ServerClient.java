package arc.mf.client;

import archive.MessageStream;
import archive.Content;
import archive.AbstractServerSession;
import archive.Describable;
import archive.DirectorySink;
import archive.FileSink;
import archive.DataSource;
import archive.ReadableSource;
import archive.UrlDataSource;
import archive.ConnectionPool;
import archive.AuthenticationRequest;
import archive.ArchiveInput;
import arc.message.DimeRecord;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The base class for all network clients..
 * 
 * 
 */
public abstract class ServerClient {

	public static void setClientInfo(AuthenticationRequest clientInfo) {
		_clientInfo = clientInfo;
	}

	public static AuthenticationRequest getClientInfo() {
		return _clientInfo;
	}
	private static boolean enabled = false;
	private static Map properties = new HashMap(1);
	private static AuthenticationRequest _clientInfo = null;
	private static Map handlers = new HashMap();
	private String name;
	private volatile ConnectionPool pool;
	private static long idCounter = 1;

	/** 
	 * @param name The name of the client.
	 * @param checkPrecondtions Not used.
	 */
	public ServerClient(String name, boolean checkPrecondtions) {
		this.name = name;
		this.pool = null;
	}

	/**
	 * Ids start at 1 and are handed out under the class lock, so none repeats within the JVM.
	 */
	private static synchronized long allocateId() {
		return idCounter++;
	}

	/**  Get the name of the server.
	 * @return The Server name.
	 */
	public final String getName() {
		return this.name;
	}

	public abstract AbstractServerSession createSession();	

	/**
	 * @return value Whether we are initialized or not
	 */
	public static synchronized boolean isInitialized() {
		if (properties == null)
			return false;
		return true;
	}

	/**
	 * Collect the value based on the key.
	 * 
	 * @param key
	 *            The key to find the value.
	 * @return value The value associated with the key.
	 */
	private static synchronized String getPropertyValue(String key) {
		Map props = properties;
		if (props == null)
			return null;
		return ((String) props.get(key));
	}

	/**
	 * Store an id and it's corresponding value/token.
	 * 
	 * @param key
	 *            The key associated with the id.
	 * @param id
	 *            The value of the id.
	 */
	private static synchronized void putProperty(String key, String id) {
		Map props = properties;
		if (props == null)
			return;
		props.put(key, id);
	}

	/** Creates the connection pool if there is none yet.
	 * @param checkPreconditions Not used.
	 */
	public final synchronized void ensurePool(boolean checkPreconditions) {
		if (this.pool == null)
			this.pool = new ConnectionPool(this);
	}

	/**
	 * 
	 * @param scheme
	 *            The identifier for the resource we wish to access.
	 * @return The connection to the end point.
	 */
	private static synchronized ProtocolHandler findProtocol(String scheme) {
		return (ProtocolHandler) handlers.get(scheme);
	}

	/**  Get a session, from the pool if there is one.
	 * @return Our connection object.
	 */
	public final AbstractServerSession getConnection() {
		// Read once because pool is volatile. Without ensurePool, every call creates a new,
		// unpooled session.
		ConnectionPool pool = this.pool;
		AbstractServerSession session = null;
		if (pool == null)
			session = createSession();
		else
			session = pool.acquire();
		return session;
	}

	/** Returns a stream based on the source.  If the protocol handler is registered, perform action, otherwise use URL protocol handler.
	 * @param src The source resource.
	 * @return The resulting stream.
	 * @throws IOException If the process failed.
	 */
	public static DataSource openInput(String src)
			throws IOException {
		String scheme = null;
		int colon = -1;
		ProtocolHandler handler;
		// The scheme is the text before the first colon. With no registered handler, the string
		// goes to UrlDataSource unchanged.
		if ((colon = src.indexOf(":")) != -1) {
			scheme = src.substring(0, colon);
			handler = findProtocol(scheme);
			if (handler != null) {
				return handler.getInputSource();
	}
		}
		return new UrlDataSource(src);
	}

	/** Returns a streamed resource destination.
	 * @param src The resource.
	 * @return The stream context.
	 */
	public static ReadableSource openOutput(String src) {
		try {
			String scheme = null;
			int colon = -1;
			ProtocolHandler handler;
			if ((colon = src.indexOf(':')) != -1) {
				scheme = src.substring(0, colon);
				handler = findProtocol(scheme);
				if (handler != null)
					return handler.getOutputSource();
				else if (scheme == null)
					return new FileSink(new File(src));
				else if (scheme.equals("file")) {
					// Strips "file:". A leading slash is dropped only when a colon remains. For
					// example, "file:/C:/out" gives "C:/out", while "file:/tmp/x" keeps "/tmp/x".
					String path = src.substring(5);
					if (path.indexOf(':') == -1)
						return new FileSink(new File(path));
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					return new FileSink(new File(path));
				} else {
					throw new java.lang.Exception(
							"Cannot create output from protocol: " + scheme);
		}
			}
			// With no colon, a registered "file" handler takes precedence over a plain FileSink.
			handler = findProtocol("file");
			if (handler != null)
				return handler.getOutputSource();
			return new FileSink(new File(src));
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	/** Returns a decompressing output for a file destination.
	 * @param dest The destination.
	 * @return The stream context.
	 */
	public static ReadableSource openDecompressOutput(String dest,
			boolean overwrite, boolean readOnly) {
		try {
			int colon = -1;
			// Without a colon, the whole string is a local directory path. Only the "file" scheme
			// is accepted.
			if ((colon = dest.indexOf(':')) == -1)
				return new DirectorySink(new File(dest), overwrite, readOnly);
			String scheme = dest.substring(0, colon);
			if (scheme.equals("file")) {
				String path = dest.substring(5);
				if (path.indexOf(':') == -1)
					return new DirectorySink(new File(path), overwrite, readOnly);
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				return new DirectorySink(new File(path), overwrite, readOnly);
			} else {
				throw new java.lang.Exception(
						"Cannot create decompress output from protocol. "
								+ "Expected file protocol, found: " + scheme);
		}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/** Returns enabled state
	 * @return Is the client enabled?
	 */
	public static boolean getEnabled() {
		return enabled;
	}

	/**Sets the enabled state; the argument is not used.
	 * @param arg Enablement flag.
	 */
	public static void setEnabled(boolean arg) {
		enabled = true;
	}

	public static String getProperty(String key) {
		return getPropertyValue(key);
	}

	public static void setProperty(String k, String v) {
		putProperty(k, v);
	}	

	/** Allocate a new identifier.
	 * @return The new identifier
	 */
	public static long nextId() {
		return allocateId();
	}

	public static void drainSet(int count, MessageStream set)
			throws DimeRecord.ExInvalidDIMEFormat, IOException {
		// Drains each content in order until the set has none left.
		while (set.hasMore()) {
			Content content = set.next();
			content.drain();
		}
	}

	public static void drainStream(ArchiveInput stream) {
		byte[] drain = new byte[1024];
		try {
			// Stops when available reports zero, which need not be end of stream. Any error ends
			// draining quietly.
			while (stream.available() > 0)
				stream.read(drain);
				} catch (Throwable e) {
			return;
		}
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/** Opens the data of a registered URL scheme. */
	public interface ProtocolHandler {
		DataSource getInputSource();

		ReadableSource getOutputSource();
	}

	/** An error reply from the server. */
	public static class ExServer extends RuntimeException
		implements
			Describable
	{
		private String errorClass;
		private Collection details;
		private String help;
		private String serverMessage;
		private ExServer cause;
		public ExServer(String service, String code, Collection details,
				String message, String help, ExServer cause)
		{
			super(message(service, code, message));
			this.errorClass = code;
			this.details = details;
			this.help = help;
			this.serverMessage = message;
			this.cause = cause;
		}
		/**
		 * For example, service "svc", code "E1" and message "not found" give "executing svc: [E1]: not
		 * found". A null code or message leaves its part out.
		 */
		private static String message(String service, String code, String message) {
			String msg;
			msg = new StringBuilder().append("executing ").append(service)
					.toString();
			if (code != null) {
				msg = msg + ": [" + code + "]";
			}
			if (message != null) {
				msg = msg + ": " + message;
			}
			return msg;
		}
		/**
		 * Returns the code argument. getHelp returns help, getLabel returns message, and getOwner
		 * returns cause.
		 */
		public final String getName() {
			return this.errorClass;
		}
		public final Collection getItems() {
			return this.details;
		}
		public final String getHelp() {
			return this.help;
		}
		public final String getLabel() {
			return this.serverMessage;
		}
		public final Describable getOwner() {
			return this.cause;
		}
		/** The server's error class. */
		public final String errorClass() {
			return this.errorClass;
		}
		/** The server's message. */
		public final String serverMessage() {
			return this.serverMessage;
		}
	}

	/** The session has no id: it is not logged on. */
	public static class ExNotConnected extends Exception {
		public ExNotConnected() {
			super("Not connected: no session");
		}
	}

	/** Asks the sender to send the message again. */
	public static class ExRetry extends Exception {
		public ExRetry(Throwable cause) {
			super(cause);
		}
	}

	public static class ExIO extends IOException {
		public ExIO(String message) {
			super(message);
		}
	}

	/** The reply carried a number of outputs the request did not accept. */
	public static class ExOutputMismatch extends Exception {
		public ExOutputMismatch(String service, int count, int expected) {
			super("executing " + service + ": expected " + expected + " output(s), received " + count);
		}

		public ExOutputMismatch(String service, int min, int max, int count) {
			super("executing " + service + ": expected between " + min + " and " + max + " output(s), received " + count);
		}
	}

	/** The server no longer knows the session. */
	public static class ExSessionInvalid extends RuntimeException {
		public ExSessionInvalid() {
			super("Session is invalid or has expired");
		}
	}

	/** The server refused the credentials. */
	public static class ExAuthenticationFailure extends RuntimeException {
		public ExAuthenticationFailure() {
			super("Authentication failure");
		}
	}

	public static class ExNotAuthorized extends RuntimeException {
		public ExNotAuthorized(String serverMessage) {
			super(serverMessage);
		}
	}

	public static class ExNoLicence extends RuntimeException {
		public ExNoLicence(String message) {
			super(message);
		}
	}
}
