package archive;

import arc.shell.Shell;
import lombok.SneakyThrows;

import java.io.PrintStream;

/** This command converts a string to a 'safe' shell value: a lone '<' or '>' is escaped,
 * otherwise the string's '"' characters are escaped with '\'.
 */
public final class SafeStringCommand implements Command {

	@Override
	public void printUsage(PrintStream out) {
		out.println("Converts a string to a 'safe' shell value where characters like '<' and '>' are converted to '\\\\<' and '\\\\>' etc. E.g. 'ssafe <string>'");		
	}

	@Override
	@SneakyThrows
	public String execute(Shell shell, String name, String[] params, PrintStream out) {
		if (params == null || params.length != 1) {
			throw new Exception("Invalid number of arguments. Expected ssafe <string>");
		}
		
		String in = params[0];
		
		// Null and empty input are returned unchanged.
		if (in == null || in.length() == 0) {
			return in;
		}
		
		String result = in;
		
		// Only a whole string of "<" or ">" is escaped this way, as two backslashes then the
		// character; other strings get only quote escaping.
		if (result.equals(">")) {
			result = "\\\\>";
		} else if (result.equals("<")) {
			result = "\\\\<";
		} else {
			result = SingleFileSource.replaceQuotes(in, "\\", '"');
		}
		
		return result;
	}
}
