/*
 * Exposes one server service as a shell command. Usage text comes from the service's
 * ServerServiceInfo, and execution goes through a ServiceExecutor built over the given
 * RequestFactory.
 */
package archive;

import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.PrintStream;

/**
 * A server service as a shell command.
 */
public final class ServerEntry implements Command {
	private final ServerServiceInfo info;
	private final ServiceExecutor executor;

	public ServerEntry(RequestFactory server, ServerServiceInfo info) {
		this.info = info;
		this.executor = new ServiceExecutor(server);
	}

	public final void printUsage(PrintStream stream) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
		stream.println(info.name + ": ");
		stream.println("\tsynopsis:");
		stream.println("\t\t" + info.description);
		if (info.definition != null) {
			stream.println();
			stream.println("\targuments:");
			// The argument definition is printed only when one exists, two levels deep under the
			// heading.
			SchemaPrinter.printElements(info.definition, stream, 2);
		}
	}

	public final String execute(Shell shell, String name, String[] args, PrintStream stream) {
		// The service is always called by info.name, not by the invoked name, and with a null
		// route.
		return executor.execute(shell, null, info.name, args, stream);
	}
}
