package archive;

/**
 * The logon and logoff commands' view of one session.
 */
public final class ClientContext implements LogonService {
	private final AbstractServerSession session;

	public ClientContext(AbstractServerSession session) {
		this.session = session;
	}

	public final String logon(String domain, String user, String password) {
		return session.logon(domain, user, password);
	}

	public final void logoff() {
		session.execute("system.logoff", null);
	}

	/**
	 * Logs on again with the credentials the session was established with.
	 */
	public final void refreshSession() {
		session.logon(session.credentials);
	}
}
