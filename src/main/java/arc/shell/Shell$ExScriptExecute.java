package arc.shell;

import archive.ByteArrayCollector;
import archive.CallFrame;

import java.io.PrintStream;

/**
 * An exception thrown indicating that a shell script has an issue.
 */
public class Shell$ExScriptExecute extends Exception {

	private static String describe(CallFrame p, Throwable cause) {
		StringBuilder sb = new StringBuilder();
		sb.append("executing script: ");
		sb.append(p);
		sb.append(": ");

		Throwable t = cause;
		ByteArrayCollector baos = new ByteArrayCollector(1024);
		PrintStream ps = new PrintStream(baos);
		// The cause's stack trace is rendered into the message text. It is not attached as the
		// exception's cause.
		t.printStackTrace(ps);

		// Print the cause, if any.
		if ((t = t.getCause()) != null) {
			ps.println("Caused by:");
			t.printStackTrace(ps);
		}
		sb.append(baos.toString());
		return sb.toString();
	}

	/**
	 * The message has the form 'executing script: <frame>: <message>'.
	 */
	public Shell$ExScriptExecute(CallFrame p, String message) {
		super("executing script: " + p + ": " + message);
	}

	public Shell$ExScriptExecute(CallFrame p, Throwable cause) {
		super(describe(p, cause));
	}
}
