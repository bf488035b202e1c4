/*
 * Shell command that asks the LogonService to refresh its session, then returns null with no
 * output of its own.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * Shell command that refreshes the current session.
 */
public final class ReconnectCommand implements Command
{
	public ReconnectCommand (LogonService session)
	{
		this.session = session;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("reconnect: ");
		out.println ("	synopsis:");
		out.println ("		Reconnects to the server, refreshing the current session.");
		out.println ();
	}

	/**
	 * The name and arguments passed in are ignored.
	 */
	public final String execute (Shell shell, String name, String[] args, PrintStream out)
	{
		session.refreshSession ();

		return null;
	}

	private LogonService session;
}
