/*
 * Command-line entry point that runs one command against the server and ends the JVM with an exit
 * code. logon builds a fresh session and hands it to the logon command. logoff and all other
 * commands go through connect, which reuses a session id from the mf.sid property or the cached
 * file, or logs on with the configured credentials and caches the new id. For general commands a
 * registry is loaded from the RemoteServer beneath the connection, and the named command is run in
 * a shell writing to standard output.
 */
package arc.mf.command;

import archive.ClientContext;
import archive.CommandRegistry;
import archive.CommandSet;
import archive.Command;
import archive.ConnectionBuilder;
import archive.Credentials;
import archive.AbstractServerSession;
import archive.IdentityRepository;
import archive.LogoffCommand;
import archive.LogonCommand;
import archive.NamespaceSelector;
import archive.PooledConnection;
import archive.RemoteInvoker;
import archive.SecurityContext;
import archive.ServerAddress;
import archive.ServerSession;
import arc.exception.FailureInfo;
import arc.mf.aterm.ExInvalidArgument;
import arc.mf.aterm.aterm;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.client.TransportType;
import arc.network.secure.TrustRepository;
import arc.shell.Shell;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

//---------------------------------------------------------------------------------------------------
public class Execute
{
	//----------------------------------------------------------------------------------------------------------------------------
	public static void main(String args[])
	{
		// The archive formats unpack service outputs (:out ... -decompress true), as in the GUI.
		aterm.registerArchives();
		// A null command means the first argument names the command.
		runCommand(null,args);
	}

	//----------------------------------------------------------------------------------------------------------------------------
	public static void runCommand(String command,String[] params)
	{
		try
		{
			new Execute().execute(command,params);
		}
		catch(ExAuthenticationFailure exception)
		{
			// Exit codes are 2 for authentication failure, 3 for an invalid session, 1 for any
			// other failure after printing its stack trace, and 0 on success.
			System.exit(2);
		}
		catch(ExSessionInvalid exception)
		{
			System.exit(3);
		}
		catch(Throwable exception)
		{
			exception.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	//----------------------------------------------------------------------------------------------------------------------------
	public Execute()
	{
	}

	//----------------------------------------------------------------------------------------------------------------------------
	private void execute(String command,String[] params) throws Throwable
	{
		// Any other command name is put in front of params, so ("logon", {"x"}) becomes
		// {"logon","x"}.
		if(!(command==null || command.equals("exec") || command.equals("execute") || command.equals("service")))
		{
			if(params==null) throw new ExInvalidArgument("Missing command: usage: Execute <command> [command args]");

			String[] args=new String[params.length+1];

			int index=0;
			args[index++]=command;

			for(String arg:params) args[index++]=arg;

			params=args;
		}

		if(params.length<=0) throw new ExInvalidArgument("Execute expects the name of the command followed by any command arguments, if required");

		command=params[0];
		// The command itself receives only the arguments that follow its name; none gives null, as
		// the shell passes to its commands.
		params=params.length>1 ? FailureInfo.subArray(params,1,params.length) : null;

		// Prints usage only, with no configuration or connection.
		if("-help".equals(command))
		{
			PrintStream out=System.out;
			out.println("Usage:");
			out.println();
			out.println("  Execute <command> [<command args>]");
			out.println();
		}
		else if("logon".equals(command))
		{
			// Logon does not go through connect, so no cached or mf.sid session is reused;
			// LogonCommand does the authentication.
			Configuration cfg=Configuration.load(null);

			AbstractServerSession session=createServer(cfg);

			Shell shell=new Shell(System.out);

			Command cmd=new LogonCommand(new ClientContext(session));
			cmd.execute(shell,command,params,shell.out);
		}
		else if("logoff".equals(command))
		{
			RemoteServer.setNonInteractive(true);

			// With fail false, an invalid session id gives null and logoff then does nothing.
			AbstractServerSession conn=connect(false);
			if(conn!=null)
			{
				Shell shell=new Shell(System.out);

				Command cmd=new LogoffCommand(new ClientContext(conn));
				cmd.execute(shell,command,params,shell.out);
			}
		}
		else
		{
			RemoteServer.setNonInteractive(true);

			AbstractServerSession conn=connect(true);

			Shell shell=new Shell(System.out);
			NamespaceSelector namespaceSelector=new NamespaceSelector(conn);
			TrustRepository trustRepository=SecurityContext.getTrustRepository();
			IdentityRepository identityRepository=SecurityContext.getIdentityStore();
			ClientContext clientContext=new ClientContext(conn);
			RemoteInvoker invoker=new RemoteInvoker(conn);
			CommandRegistry registry=new CommandRegistry(conn,clientContext,invoker,namespaceSelector,identityRepository,trustRepository);
			registry.registerBuiltins();

			AbstractServerSession underlyingConnection=conn;
			// A pooled connection is unwrapped to reach the ServerSession that holds the
			// RemoteServer.
			if(underlyingConnection instanceof PooledConnection) underlyingConnection=((PooledConnection)underlyingConnection).delegate;

			if(underlyingConnection instanceof ServerSession)
			{
				RemoteServer server=((ServerSession)underlyingConnection).server;
				registry.loadServer(server,conn);
			}
			else
			{
				throw new RuntimeException(String.format("Could not obtain remote server from connection of class '%s'.",conn.getClass()));
			}

			CommandSet commandSet=registry.commands;

			// Every command is registered with the shell before the named one is looked up and
			// run.
			shell.registerCommands(commandSet.getCommandMap());

			Command cmd=commandSet.getCommand(command);
			cmd.execute(shell,command,params,shell.out);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	private static boolean pingServer(AbstractServerSession connection)
	{
		try
		{
			// Any failure, not just an invalid session, counts as a failed ping.
			connection.execute("server.ping",null,null,null);
			return true;
		}
		catch(Throwable exception)
		{
			return false;
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	private static AbstractServerSession connect(boolean fail)
	{
		try
		{
			Configuration cfg=Configuration.load(null);

			AbstractServerSession connection=createServer(cfg);

			Credentials credentials=cfg.credentials;

			// The mf.sid property takes precedence over the cached session file.
			String sid=System.getProperty("mf.sid");
			if(sid==null)
			{
				sid=cfg.readCachedSession();
			}

			boolean logonNeeded=true;

			// If an sid was provided try to use it
			if(sid!=null)
			{
				try
				{
					connection.useSession(sid);
					// Clearing logonNeeded accepts the session. With credentials present, a failed
					// ping sets logonNeeded again and forces a logon. Without credentials, the
					// session is used unchecked.
					logonNeeded=false;

					// Ping the server to check that the session is still valid
					if(credentials!=null) if(!pingServer(connection)) logonNeeded=true;
				}
				catch(ExSessionInvalid exception)
				{
					// With fail true, logonNeeded is still true here because useSession threw
					// before clearing it, so a logon with credentials follows.
					if(!fail) return null;
				}
			}

			// The sid is either invalid or was not provided, so try to use the credentials
			if(logonNeeded==true)
			{
				if(credentials==null) throw new Exception("No authentication credentials provided. Specify either [mf.domain,mf.user,mf.password] or credentials in configuration specified by [mf.cfg]");

				String session=connection.logon(credentials);

				// Written with writeUTF for readCachedSession; the write also renews the file's
				// 20-minute freshness window.
				if(cfg.sidFilePath!=null)
				{
					File file=new File(cfg.sidFilePath);
					DataOutputStream out=new DataOutputStream(new FileOutputStream(file));

					try
					{
						out.writeUTF(session);
					}
					finally
					{
						out.close();
					}
				}
			}

			return connection;
		}
		catch(Throwable exception)
		{
			throw rethrow(exception);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	private static AbstractServerSession createServer(Configuration cfg) throws java.io.IOException
	{
		Configuration.Transport configured=cfg.transport;
		// HTTP and HTTPS map across, and every other value becomes TCPIP.
		TransportType transport=configured.equals(Configuration.Transport.HTTP) ? TransportType.HTTP : configured.equals(Configuration.Transport.HTTPS) ? TransportType.HTTPS : TransportType.TCPIP;

		ServerAddress address=new ConnectionBuilder().setHostname(cfg.host).setPort(cfg.port).setTransportType(transport).build();

		RemoteServer server=new RemoteServer(address);
		server.setAutoReconnect(true);

		if(cfg.proxyHost!=null)
		{
			server.setProxyAddress(cfg.proxyHost,cfg.proxyPort);
			// Proxy credentials are set only when a proxy user is configured.
			if(cfg.proxyUser!=null) server.setProxyCredentials(cfg.proxyUser,cfg.proxyPassword);
		}

		return server.connect();
	}

	//----------------------------------------------------------------------------------------------------------------------------
	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Sends every failure, checked or not, to the caller undeclared.
		throw (T)thrown;
	}

	//----------------------------------------------------------------------------------------------------------------------------
}

//---------------------------------------------------------------------------------------------------
