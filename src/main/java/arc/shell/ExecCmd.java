/*
 * Implements the shell's exec command: it reads leading switches for the working directory, the
 * result form and extra environment entries, then treats the first other argument and everything
 * after it as the command line. The shell variables EXEC_TRANS, EXEC_ENV and EXEC_PATH supply path
 * translations, more environment entries and search directories. Exec.exec runs the command and
 * writes either to the shell output or to a capture buffer. The result is the exit status as text,
 * or the captured output, which fails if the status is not zero.
 */
package arc.shell;

import archive.Command;
import archive.ExecContext;
import archive.FailureTranslator;
import archive.Tuple;
import arc.utils.Exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/**
 * Executes a command in the external environment.
 */
public final class ExecCmd implements Command {

	//
	// CONSTANTS
	//
	private static final String EXEC_PATH = "EXEC_PATH";

	private static final String EXEC_TRANS = "EXEC_TRANS";

	private static final String EXEC_ENV = "EXEC_ENV";

	//
	// IMPLEMENTATION: Command interface
	//

	public final void printUsage(PrintStream out) {
		out.println("Executes a command in the external environment. Usage: " +
				"'exec ?-asset? ?-wd dir? ?-return [status|output]? ?-env key=value? " +
				"cmd ?arg ...?'.\n"
				+ "  Will execute the command using a binary/executable/script which is an asset if '-asset' specified.\n"
			    + "  If the path does not specify an asset, and is not an absolute file path, then the variable "+
				EXEC_PATH + " must be set to the directories to search for the executable - paths are separated by ;.\n"
			    + "  The variable '" + EXEC_TRANS + "' can be set to one or more executable path translations separated" +
			    " by ; of the form 'exe=path'.\n"
			    + "  The variable '" + EXEC_ENV + "' can be set to one or more environment variables of the form "+
			    "'var=value', separated by ;\n"
			    + "  The switch '-wd' is the working directory for the executable.\n"
			    + "  The switch '-env' allows an environment variable of the form 'var=value' to be specified.\n"
			    + "  The switch '-result' indicates whether the status code or the result output should be returned. "+
			    "Defaults to 'status'.");
	}

	private ExecContext ctx = null;

	public final String execute(Shell shell, String cmd, String[] args,
			PrintStream out) {
		try {
			// Get command segments.
			String[] segs = null;
			File wd = null;
			String[] env = null;
			ResultForm form = ResultForm.STATUS;

			// Switch parsing stops at the first argument that is not a switch, and that argument
			// and every one after it become segs, so switches placed after the command go to the
			// command; for example '-wd /tmp ls -l' gives wd /tmp and segs [ls, -l]. If every
			// argument is a switch, segs stays null.
			boolean cmdPart = false;
			int i = 0;
			for (; i < args.length; i++) {
				String arg = args[i];
				if (!cmdPart) {
					if (arg.equals("-wd")) {
						if (i + 1 >= args.length) {
							throw new Exception("Missing working directory");
						}
						wd = new File(args[i + 1]);
						if (!wd.exists()) {
							throw new Exception("Working directory '"
									+ args[i + 1] + "' not found");
						}
						if (!wd.isDirectory()) {
							throw new Exception("Working directory '"
									+ args[i + 1] + "' is not a directory.");
						}
						// Skips the directory value so it is not read as the next switch.
						i++;
					} else
					if (arg.equals("-return")) {
						if (i + 1 >= args.length) {
							throw new Exception(
								"Missing result type. Expected one of [status, output]");
						}
						i++;
						String tyStr = args[i];
						if (tyStr.equalsIgnoreCase("status")) {
							form = ResultForm.STATUS;
						} else if (tyStr.equalsIgnoreCase("output")) {
							form = ResultForm.OUTPUT;
						} else {
							throw new Exception(
								"Invalid result type. Expected one of [status, output], found: "
									+ tyStr);
						}
					}
					else if (arg.equals("-env")) {
						if (i + 1 >= args.length) {
							throw new Exception("Missing environment variable");
						}

						// Add environment variable.
						env = FailureTranslator.concatArrays(env, new String[]{args[i + 1]});
						i++;
					} else {
						cmdPart = true;
					}
				}
				if (cmdPart) {
					segs = new String[args.length - i];
					int p = 0;
					for (; i < args.length; i++, p++) {
						segs[p] = args[i];
					}
					break;
				}
			}

			// Check for translations.
			Tuple[] trans = null;
			if (shell.hasVariable(EXEC_TRANS)) {
				trans = Exec.parseTranslations(shell.getVariable(EXEC_TRANS));
			}

			// Check for environment variables.
			if (shell.hasVariable(EXEC_ENV)) {
				String[] envVars = Exec.splitPathList(shell.getVariable(EXEC_ENV));
				env = FailureTranslator.concatArrays(env, envVars);
			}

			// Check form.
			PrintStream capture = out;
			ByteArrayOutputStream bas = null;
			// Output form sends the command's output into an in-memory buffer instead of the shell
			// stream; status form writes straight to out.
			if (form == ResultForm.OUTPUT) {
				bas = new ByteArrayOutputStream(4096);
				capture = new PrintStream(bas);
			}

			// Execute command.
			String[] paths = null;
			if (shell.hasVariable(EXEC_PATH)) {
				paths = Exec.splitPaths(shell.getVariable(EXEC_PATH));
			}
			int status = Exec.exec(capture, paths, trans, segs, env, wd);
			if (form == ResultForm.STATUS) {
				return String.valueOf(status);
			}

			// Reached only in output form, so bas has been set. A non-zero status turns the
			// captured text into the error message instead of a result.
			String output = new String(bas.toByteArray(), "UTF-8");
			if (status != 0) {
				throw new Exception("Execution failed [status=" + status + "]: " + output);
			}
			return output;
		} catch (Throwable thrown) {
			// rethrow lets checked exceptions leave execute, which declares none, without wrapping
			// them.
			throw rethrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to an inferred type parameter hides checked exceptions from the
		// compiler; the declared RuntimeException return type only lets callers write 'throw
		// rethrow(...)' so the method visibly ends there.
		throw (T) thrown;
	}

	/**
	 * What exec returns: the exit status, or the captured output.
	 */
	enum ResultForm { STATUS, OUTPUT }
}
