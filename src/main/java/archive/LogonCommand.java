/*
 * Shell command that logs on with exactly the three positional values domain, user and password
 * through the given LogonService.
 */
package archive;

import arc.shell.Shell;

import java.io.PrintStream;

public final class LogonCommand implements Command
{
	public LogonCommand (LogonService session)
	{
		this.session = session;
	}

	public final void printUsage (PrintStream out)
	{
		out.println ("logon: ");
		out.println ("	synopsis:");
		out.println ("		Logs in with the specified credentials.");
		out.println ();
		out.println ("	arguments:");
		out.println ("		<domain>    Domain for authentication.");
		out.println ("		<user>      Username for authentication.");
		out.println ("		<password>  Password for the given user.");
	}
	
	public final String execute (Shell shell, String name, String[] args, PrintStream out)
	{
        CommandParser parser;
        ParsedArgs parsedArgs;
            
        // The values are then read by index 0 to 2 from parsedArgs.arguments, so all three must be
        // present and in that order.
        parser = new CommandParser (name, 3, 3);
        parsedArgs = parser.parse (args);

		String domain;
		domain = parsedArgs.arguments [0];

		String user;
		user = parsedArgs.arguments [1];

		String password;
		password = parsedArgs.arguments [2];

		String sessionId;
		// The password arrives as plain command-line text. The session id is both printed and
		// returned to the shell.
		sessionId = session.logon (domain, user, password);
		
		out.println (sessionId);
		
		return sessionId;
	}
	
	private LogonService session;
}
