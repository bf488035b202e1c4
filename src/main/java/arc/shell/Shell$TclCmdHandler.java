package arc.shell;

import archive.Command;
import archive.TclCommandHandler;
import archive.TclInterp;
import archive.TclObject;

/**
 * The command handler for TCL.
 */
public class Shell$TclCmdHandler implements TclCommandHandler {

	private Shell shell;

	Shell$TclCmdHandler(Shell shell) {
		this.shell = shell;
	}

	public final void invoke(TclInterp interp, TclObject []argv)
			throws Shell$ExTclPassthrough {
		// Build up arguments.
		String cmd = argv[0].toString();
		// args stays null when the command is called with no arguments, so commands must accept
		// null.
		String[] args = null;
		if (argv.length > 1) {
			args = new String[argv.length - 1];
			for (int i = 1; i < argv.length; i++) {
				args[i - 1] = argv[i].toString();
			}
		}

		// Check command.
		Command c = (Command) shell.commands.get(cmd);
		if (c == null) {
			// Unknown commands are wrapped like command failures so Shell.eval and evaluateScript
			// unwrap them the same way.
			throw new Shell$ExTclPassthrough(
				new Exception("command '" + cmd + "' is unknown"));
		}
		try {
			String result = c.execute(shell, cmd, args, shell.out);
			shell.tcl.setResult(result);
		} catch (Shell$ExitHandler$ExExit e) {
			// Ignore
		} catch (Throwable t) {
			throw new Shell$ExTclPassthrough(t);
		}
	}
}
