package arc.mf.client;

/**
 * The transports a client can reach a server over. TCP/IP frames messages straight on the socket;
 * HTTP and HTTPS send them inside HTTP requests, HTTPS over TLS.
 */
public enum TransportType {
	TCPIP(false, false),
	HTTP(true, false),
	HTTPS(true, true);

	private final boolean http;
	private final boolean tls;

	TransportType(boolean http, boolean tls) {
		this.http = http;
		this.tls = tls;
	}

	/**
	 * @return Whether messages are sent inside HTTP requests.
	 */
	public boolean usesHttp() {
		return http;
	}

	/**
	 * @return Whether the connection uses TLS.
	 */
	public boolean usesTls() {
		return tls;
	}

	/**
	 * Makes the transport available; every transport is built in, so there is nothing to load.
	 */
	public void enable() {
	}
}
