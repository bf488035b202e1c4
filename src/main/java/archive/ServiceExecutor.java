package archive;

import arc.shell.Shell;
import arc.shell.ShellSyntax;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runs a server service from shell arguments, the way ShellCommandHandler does: each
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
				applyArguments(writer, cmdArgs);
				args = writer.getText();
			}

			ServiceIo serviceInputs = new ServiceIo();
			collectArguments(shell, serviceInputs, cmdArgs);

			XmlElement reply = session.createWithSources(route, service, args, serviceInputs.inputs,
					serviceInputs.outputs, null);
			new TreeDumper(stream).dump(reply);
			return reply.toString();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private void applyArguments(XmlWriter writer, Collection arguments) {
		if (arguments == null) {
			return;
		}
		for (Iterator iter = arguments.iterator(); iter.hasNext();) {
			CommandCall arg = (CommandCall) iter.next();
			if (!arg.name.equals("in") && !arg.name.equals("out")) {
				writer.writeElement(arg.name, arg.arguments, arg.path);
				applyArguments(writer, arg.options);
				writer.endElement();
			}
		}
	}

	private void collectArguments(Shell shell, ServiceIo serviceInputs, Collection arguments) {
		if (arguments == null) {
			return;
		}
		for (Iterator iter = arguments.iterator(); iter.hasNext();) {
			CommandCall arg = (CommandCall) iter.next();
			if (arg.name.equals("in")) {
				serviceInputs.addInput(ServerShell.parseInput(shell, arg));
			} else if (arg.name.equals("out")) {
				serviceInputs.addOutput(ServerShell.parseOutput(arg));
			}
			if (arg.options != null) {
				collectArguments(shell, serviceInputs, arg.options);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
