package archive;

import arc.shell.Shell;
import arc.shell.ShellSyntax;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Runs a server service from shell arguments with ShellCommandHandler's argument walkers: each
 * ":name [-attr value]... value" argument becomes an element of the request (its nested arguments
 * become child elements), ":in <url>" arguments are uploaded and ":out <file>" arguments receive
 * the outputs. The result is printed and returned.
 */
public final class ServiceExecutor {
	private final RequestFactory session;

	public ServiceExecutor(RequestFactory session) {
		this.session = session;
	}

	public final String execute(Shell shell, Route route, String service, String[] arguments, PrintStream stream) {
		try {
			String args = null;
			Vector cmdArgs = ShellSyntax.parseArgs(arguments, 0);
			if (cmdArgs != null) {
				StringXmlWriter writer = new StringXmlWriter((byte) 0);
				ShellCommandHandler.applyArguments(writer, cmdArgs);
				args = writer.getText();
			}

			ServiceIo serviceInputs = new ServiceIo();
			ShellCommandHandler.collectArguments(shell, serviceInputs, cmdArgs);

			XmlElement reply = session.createWithSources(route, service, args, serviceInputs.inputs,
					serviceInputs.outputs, null);
			new TreeDumper(stream).dump(reply);
			return reply.toString();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
