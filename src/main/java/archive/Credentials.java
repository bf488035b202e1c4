package archive;

/**
 * The domain, user and password a session logs on with.
 */
public final class Credentials {
	public String domain;
	public String user;
	public String password;

	public Credentials(String domain, String user, String password) {
		this.domain = domain;
		this.user = user;
		this.password = password;
	}

	public Credentials(Credentials credentials) {
		this(credentials.domain, credentials.user, credentials.password);
	}
}
