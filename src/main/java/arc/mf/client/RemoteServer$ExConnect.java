package arc.mf.client;

import archive.ServerAddress;

public class RemoteServer$ExConnect extends Exception {
	public RemoteServer$ExConnect(ServerAddress address, Throwable cause) {
		super(message(address, cause), cause);
		address.toSocketAddress();
	}

	private static String message(ServerAddress address, Throwable cause) {
		Throwable cause2 = cause;
		ServerAddress server = address;
		// Needs a resolved address: for an unresolved InetSocketAddress, getAddress returns null
		// and building the message throws.
		String msg2 = new StringBuilder().append(
				"Cannot connect to server ").append(
				server.toSocketAddress().getAddress().getHostAddress())
				.append(" using port ").append(
						server.toSocketAddress().getPort()).toString();
		if (cause2 != null) {
			msg2 = msg2 + ": " + cause2.getMessage();
		}
		return msg2;
	}

}
