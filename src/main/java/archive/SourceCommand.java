package archive;

import arc.shell.Shell;
import lombok.SneakyThrows;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the "source" command.
 */
public final class SourceCommand implements Command {
	/**
	 * Print out the usage.
	 */
	final public void printUsage(PrintStream out) {
		out.println("Executes an external script. Usage is 'source ?-url? ?-verbose? ?-var=value? fileName'");
	}
	
	/**
	 * Run a source command.
	 */
	@SneakyThrows
	final public String execute(
		Shell shell, 
		String name, 
		String[] params,
		PrintStream out) {
		/*
		 * Read in the arguments..
		 *
		 * Usage is
		 *
		 *   source ?-url? ?-verbose? ?-var=value? name
		 */
		if (params == null || params.length <= 0) {
			throw new Exception(
				"Wrong number of arguments. Usage is 'source ?-url? ?-verbose? ?-var=value? fileName'");
		}
		
		int i;
		boolean isUrl = false;
		boolean reset = false;
		Map variables = new LinkedHashMap();
		// Options are read until the first argument not starting with '-'.
		for (i = 0; i < params.length; i++) {
			String param = params[i];
			
			if (param.charAt(0) == '-') {
				/* It is a flag or option... */
				if (param.length() == 1) {
					throw new RuntimeException(String.format(
						"'-' must be followed by the option name for command '%s'.",
						name));
				}
				
				if (param.equalsIgnoreCase("-url")) {
					isUrl = true;
				} else if (param.equalsIgnoreCase("-verbose")) {
					reset = true;
				} else {
					/* It may be a variable binding reference */
					int eq = param.indexOf('=');
					
					// Needs '=' with at least one character after it: "-x=1" binds "x" to "1";
					// "-x" and "-x=" are rejected. Names are lowercased.
					if (eq < 0 || eq > param.length() - 2) {
						throw new Exception(
							"Missing value for variable: expected -var=value");
					}
					
					variables.put(
						param.substring(1,eq).toLowerCase(),
						param.substring(eq+1));
				}
			} else {
				break;
			}
		}
		
		// Exactly one file name must follow the options, as the last argument.
		if (i != params.length - 1) {
			throw new RuntimeException(
				"Invalid usage: Usage is 'source ?-url? ?-verbose? ?-var=value? fileName'");
		}
		
		String fileName = params[i];
		
		/*
		 * Push the current path onto the stack -- specifies the relative
		 * path of the source command
		 */
		PathStack pathStack = PathStack.current();
		
		// Pushed before opening so a relative name resolves against the calling script; the outer
		// finally pops it even if opening fails.
		pathStack.push(fileName);		
				
		try {
			// Saved so the flag is restored after evaluation, even when the script throws.
			boolean orig = shell.resetOnEval;
			/*
			 * Open up the stream (from remote or local location)
			 */
			ArchiveInput in = pathStack.open(isUrl);		
			/* Bind the -var=value settings */
			try {
				shell.setVariables(variables);
				
				/* Set to 'verbose' mode to help debugging */
				shell.resetOnEval = reset;	
				
				return shell.evaluate(fileName, in, null);
			} finally {
				in.close();
				shell.resetOnEval = orig;
			}
		} finally {
			pathStack.pop();

		}
	}
}
