package archive;

import arc.mf.client.ConnectionSecurityStatus;
import arc.shell.Shell;

import java.awt.Component;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The console's side of the server session. Each typed line runs in the shell. After each logon
 * the shell gets the built-in commands, the server's services, clear and display. The commands
 * reach the server through SessionManager on the console's behalf, so an expired session brings
 * the login dialog back and the request runs again.
 */
public final class ClientSession implements NameResolver, SessionManagerListener, RequestFactory, ProbeRunner,
		LogonService {

	public Console frame;
	public Shell shell;

	private AbstractServerSession session;
	/**
	 * Kept over a new logon, so the current namespace stays after a session has timed out.
	 */
	private final NamespaceSelector namespace = new NamespaceSelector(this);

	public ClientSession() {
		SessionManager.addListener(this);
	}

	/**
	 * Runs one typed line in the shell and prints its result, unless the line printed its own
	 * output, or its error. Returns true so the console takes the input focus back.
	 */
	public boolean runLine(String line) {
		try {
			shell.out.flush();
			int shown = shown();
			String result = shell.eval(line);
			shell.out.flush();
			if (result != null && result.length() > 0 && shown() == shown) {
				shell.out.println(result);
			}
		} catch (Throwable t) {
			shell.out.println("error: " + t.getMessage());
		}
		shell.out.flush();
		return true;
	}

	private int shown() {
		return frame == null ? 0 : frame.textArea.getDocument().getLength();
	}

	/**
	 * The names of the shell's commands that start with the given input.
	 */
	public Collection resolve(String shortname) {
		Vector matches = new Vector();
		for (Iterator i = shell.commands.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			if (name.startsWith(shortname)) {
				matches.add(new Completion(name));
			}
		}
		return matches;
	}

	public void onConnected(AbstractServerSession newSession, ServerAddress host) {
		this.session = newSession;
		CommandRegistry registry = new CommandRegistry(this, this, this, namespace, SecurityContext.getIdentityStore(),
				SecurityContext.getTrustRepository()).registerBuiltins().loadServer(SessionManager.getCurrentServer(), newSession);
		shell.registerCommands(registry.commands.getCommandMap());
		shell.registerCommand("clear", new ClearCommand(frame));
		shell.registerCommand("display", new DisplayCommand(frame));

		final ConnectionSecurityStatus serverStatus;
		final ConnectionSecurityStatus clientStatus;
		if (!host.encrypted) {
			serverStatus = ConnectionSecurityStatus.OPEN;
			clientStatus = ConnectionSecurityStatus.OPEN;
		} else {
			serverStatus = LoginDialog.getInstance().isAllowUntrusted() ? ConnectionSecurityStatus.UNTRUSTED
					: ConnectionSecurityStatus.TRUSTED;
			clientStatus = ConnectionSecurityStatus.UNKNOWN;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.enableInput(true);
				frame.setSecurityStatus(serverStatus, clientStatus);
			}
		});
	}

	public void beforeCall(Component owner) {
		frame.beginBusy();
	}

	public void afterCall(Component owner) {
		frame.endBusy();
	}

	public void onDisconnect() {
		frame.clearStatusBar();
	}

	public XmlElement createWithSources(Route route, String service, String args, List uploadSources,
			ReadableSource downloadSink, QueryOptions options) {
		return SessionManager.execute(frame, route, service, args, uploadSources, downloadSink, options);
	}

	public XmlElement createWithSource(Route route, String service, String args, DataSource uploadSource,
			ReadableSource downloadSink, QueryOptions options) {
		return SessionManager.execute(frame, route, service, args, uploadSource, downloadSink, options);
	}

	public Object runProbe(Probe p) {
		return SessionManager.execute(frame, p);
	}

	public String logon(String domain, String user, String password) {
		return session.logon(domain, user, password);
	}

	public void logoff() {
		SessionManager.logoff();
	}

	public void refreshSession() {
		SessionManager.connectWithRetry(frame);
	}
}
