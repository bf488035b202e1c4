package archive;

import arc.shell.Shell;

import java.io.PrintStream;

/** This interface represents a command that can be executed in the shell,
 * e.g. 'source'.
 */
public interface Command extends HelpProvider {
	/** 
	 * Run the command.
	 *
	 * @param shell  The current shell.
	 * @param name   The name of the command.
	 * @param params The parameters.
	 * @param out    The output stream.
	 * @return       The result, or null if no result is noted.
	 */
	String execute(
		Shell shell, 
		String name, 
		String[] params,
		PrintStream out)
			throws Exception;
}
