package archive;

import arc.shell.Shell;
import lombok.SneakyThrows;

import java.io.PrintStream;

/** Command that returns or sets a variable to be exported from the script.
 * Usage: export varName ?newValue?
 * E.g.
 * % export myVar
 *   <myVarValue>
 * % export myVar myNewValue
 *   myNewValue
 */
public final class ExportCommand implements Command {
	public final void printUsage(PrintStream out) {
		out.println("Returns or sets a variable to be exported from the script. Usage: \"export varName ?newValue?\"");
	}
	
	@SneakyThrows
	final public String execute(
		Shell shell, 
		String name, 
		String[] params,
		PrintStream out) {
		
		// One or two arguments: a name, and optionally a new value.
		if (params == null || params.length <= 0 || params.length > 2) {
			throw new Exception(" wrong # args: should be \"export varName ?newValue?\"");
		}
		
		String varName = params[0];
		String value;
		

		
		if (params.length > 1) {
			value = params[1];
			
			// With a value, it is stored and returned; with only a name, the current value is
			// returned and may be null.
			shell.setVariableUntraced(varName, value);
		} else {
			value = shell.getVariable(varName);
		}
		
		return value;
	}
}
