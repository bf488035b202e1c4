/*
 * Starts the terminal. It sets the client identity and settings and registers archive formats. It
 * then builds a console window linked to a shell through a shared ClientSession and shows a login
 * dialog before connecting. The process exits when connect returns false. Any Throwable during
 * startup is printed, not rethrown.
 */
package arc.mf.aterm;

import archive.ArcV3ArchiveFormat;
import archive.ArcArchiveFormat;
import archive.JarFormat;
import archive.TarGzFormat;
import archive.TarFormat;
import archive.ZipFormat;
import arc.archive.ArchiveRegistry;
import archive.ClientSession;
import archive.Console;
import archive.ConfigLocator;
import archive.AuthenticationRequest;
import archive.Settings;
import archive.LoginDialog;
import archive.SessionManager;
import archive.BuildInfo;
import archive.XslTransformerLoader;
import arc.mf.client.ServerClient;
import arc.network.HostAddress;
import arc.shell.Shell;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * aterm Main Class file.
 * 
 * 
 */
public class aterm {
	/**
	 * Built on first use by getTitle and reused afterwards.
	 */
	private static String title = null;

	/**
	 * main method for aterm
	 * 
	 * @param args No arguments required.
	 */
	public static void main(String[] args) {
		try {
			ServerClient.setClientInfo(new AuthenticationRequest("ATERM"));
			// initialize properties
			Settings.setSource(new ConfigLocator().propertiesFor("aterm"));
			HostAddress.disableDnsCache();
			registerArchives();
			// May be null when the resource is absent; both icon uses check for this.
			URL url = aterm.class.getResource("/arc/mf/aterm/aterm16.png");
			if (url != null) {
				// loads the icon image once
				new ImageIcon(url);
			}
			// prepare the login dialog content
			String splashScreenContent = "<html><div style=\"font: 14pt tahoma\"><p style=\"font-size: 16\"><b>Mediaflux<sup><font size=\"-2\">TM</font></sup> Command-line Terminal</b></p>"
					+ "<p>&copy;Example Company 2002-2011</p><br>" + "<p>Version: "
					+ BuildInfo.getInstance().getValue("version") + "</p>" + "</div></html>";
			// create the console frame and its shell
			ClientSession session = new ClientSession();
			Console console = new Console(session, getTitle());
			// Session, console and shell are wired to each other; the shell writes to the
			// console's output stream.
			session.frame = console;
			Shell shell = new Shell(console.getOut());
			session.shell = shell;
			shell.transformerLoader = new XslTransformerLoader();
			if (url != null) {
				console.setIconImage(new ImageIcon(url).getImage());
			}
			// The console is shown before the login dialog, which receives it as an argument.
			console.setVisible(true);
			LoginDialog.setInstance(new LoginDialog(1, console, "Login", null,
					splashScreenContent));
			LoginDialog.getInstance().loadSettings();
			SessionManager.setDebugEnabled(true);
			// A false result ends the process with status 0.
			if (!SessionManager.connect())
				java.lang.System.exit(0);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the title once from the build version and caches it.
	 */
	public static String getTitle() {
		if (title == null) {
			title = "Mediaflux terminal [" + BuildInfo.getInstance().getValue("version") + "]";
		}
		return title;
	}

	/**
	 * Registers six archive formats with ArchiveRegistry, in this order.
	 */
	public static void registerArchives() {
		ArchiveRegistry.register(new ArcV3ArchiveFormat());
		ArchiveRegistry.register(new ArcArchiveFormat());
		ArchiveRegistry.register(new JarFormat());
		ArchiveRegistry.register(new TarGzFormat());
		ArchiveRegistry.register(new TarFormat());
		ArchiveRegistry.register(new ZipFormat());
	}
}
