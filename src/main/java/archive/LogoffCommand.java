/*
 * Shell command that ends the current session through the given LogonService and ignores any
 * arguments.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

public final class LogoffCommand implements Command
{
	public LogoffCommand (LogonService session)
	{
		this.session = session;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("logoff: ");
		out.println ("	synopsis:");
		out.println ("		Logs off the current session.");
		out.println ();
	}
	
	public final String execute (Shell shell, String name, String[] args, PrintStream out)
	{
		// Logs off without checking whether a session exists.
		session.logoff ();

		return null;
	}
	
	private LogonService session;
}
