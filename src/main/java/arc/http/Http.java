package arc.http;

/**
 * Failures of an HTTP exchange.
 */
public final class Http {

	/** The proxy asks for credentials (status 407). */
	public static class ExProxyAuthenticationRequired extends Exception {
		public ExProxyAuthenticationRequired(String message) {
			super("Proxy authentication required: " + message);
		}
	}

	/** A reply with a status other than 200. */
	public static class ExError extends Exception {
		public final int code;
		public final String body;

		public ExError(int code, String message, String body) {
			super("HTTP error " + code + ": " + message + (body == null ? "" : ": " + body));
			this.code = code;
			this.body = body;
		}
	}
}
