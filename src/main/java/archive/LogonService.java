/*
 * Session operations used by the logon and logoff commands; logon returns a session id.
 */
package archive;

public interface LogonService
{
	public abstract String logon (String domain, String user, String password);
	
	public abstract void logoff ();

	public abstract void refreshSession ();
}
