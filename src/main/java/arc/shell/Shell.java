package arc.shell;

import archive.ArchiveInput;
import archive.ByteArrayCollector;
import archive.CallStack;
import archive.Command;
import archive.Describable;
import archive.ExecContext;
import archive.ShellVariable;
import archive.StreamUtils;
import archive.StringBufferRep;
import archive.TclInterp;
import archive.VariableListener;
import archive.XslTransformerLoader;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * A shell to execute scripts. The shell is a layer on top of TCL.
 */
public class Shell extends ShellSyntax implements VariableListener {

	//
	// COMPONENT OBJECTS
	//
	/**
	 * The Tcl interpreter.
	 */
	public TclInterp tcl;

	/**
	 * The output stream of the shell.
	 */
	public PrintStream out;

	/**
	 * The commands supported by the shell.
	 */
	public Map commands = new TreeMap();

	/**
	 * The TCL command handler.
	 */
	public TclCmdHandler cmdHandler;

	/**
	 * A stack of variable scopes.
	 */
	private Stack scopeStack = new Stack();

	/**
	 * Indicates whether variables should be traced.
	 */
	private boolean tracing = true;

	/**
	 * The current executing context.
	 */
	private ExecContext currentContext = null;

	/**
	 * The loader of XSL transformers for the xslt command; when null, it uses a new one.
	 */
	public XslTransformerLoader transformerLoader = null;

	public Vector commandsToDeregister = null;

	/**
	 * Indicates whether the result from the shell must be reset on
	 * an evaluation.
	 */
	public boolean resetOnEval = true;

	/**
	 * Creates a new Shell.
	 *
	 * @param out The standard output stream of the shell.
	 */
	public Shell(PrintStream out) {
		// Create interpreter.
		tcl = new TclInterp();
		// Variable writes are reported back to beforeAccess, which records prior values so popScope
		// can roll them back.
		tcl.setVariableListener(this);
		this.cmdHandler = new TclCmdHandler(this);

		// Set output streams.
		this.out = out;
	}

	/**
	 * Adds a command to the shell.
	 *
	 * @param id The identifier for the command.
	 * @param cmd The command.
	 */
	public final void registerCommand(String id, Command cmd) {
		// Register ourselves as a command.
		commands.put(id, cmd);
		tcl.createCommand(id, cmdHandler);
	}

	/**
	 * Adds some commands to the shell.
	 *
	 * @param cmds The commands.
	 */
	public final void registerCommands(Map cmds) {
		Iterator i = cmds.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			registerCommand((String) e.getKey(), (Command) e.getValue());
		}
	}

	/**
	 * @see #evaluateScript
	 */
	public final String evaluate(String name, ArchiveInput input, Map parameters) {
		// Always runs with discard set, so variable changes made by the function are undone when
		// it finishes.
		return evaluateScript(name, input, true, parameters);
	}

	/**
	 * Executes a Tcl script file.
	 *
	 * @param name The name of the script. Used in stack traces.
	 * @param input The contents of the script.
	 * @param discard Indicates whether we should undo changes to variables
	 *         at the end of the scope.
	 * @param parameters An optional set of parameter variables. The value of
	 *         the variables will be updated with their values after
	 *         execution.
	 * @return The result of execution.
	 */
	public final String evaluateScript(String name, ArchiveInput input,
			boolean discard, Map parameters)
	{
		try {
			// The whole script is read into memory. Its size is narrowed to int for the buffer.
			ByteArrayCollector output = new ByteArrayCollector((int) input.length());
			StreamUtils.copy(input, output, input.length());
			// The scope must be pushed before evaluation so that writes made by the script are
			// recorded. The finally block always pops it.
			pushScope();

			CallStack callStack = tcl.getCallStack();
			// This frame entry names the script in stack traces. The finally block leaves it
			// again.
			callStack.push(name, true);
			try {
				tcl.eval(output.getText());
				String result = tcl.getResult().toString();
				if (parameters != null) {
					refreshVariables(parameters);
				}
				return result;
			} catch (ExTclPassthrough e) {
				Throwable cause = e.getWrapped();
				if (cause instanceof ExScriptExecute) {
					throw cause;
				} else
				if (cause instanceof TclException) {
					// errorMessage throws for errors and returns the result for other completion
					// codes. Parameters are refreshed only on that returning path.
					String em = errorMessage((TclException) cause);
					if (parameters != null) {
						refreshVariables(parameters);
					}
					return em;
				} else
				if (cause instanceof Describable) {
					// The help text of a Describable becomes the message instead of a stack trace.
					throw new ExScriptExecute(tcl.getCurrentFrame(), ((Describable) cause).getHelp());
				} else {
					throw new ExScriptExecute(tcl.getCurrentFrame(), cause);
				}
			} catch (TclException e) {
				String em = errorMessage(e);
				if (parameters != null) {
					refreshVariables(parameters);
				}
				return em;
			} finally {
				// Leave frame.
				callStack = tcl.getCallStack();
				callStack.pop();

				// Kill scope.
				popScope(discard);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Completion code 1, or a return whose returnCode is 1, becomes an ExScriptExecute. Any other
	 * code yields the current result as a normal value.
	 */
	private String errorMessage(TclException e) throws ExScriptExecute {
		// Completion code 1 is an error, 2 a return.
		if (e.getCompletionCode() == TCL.ERROR) {
			String em = e.getMessage();
			if (em == null) {
				em = tcl.getResult().toString();
			}
			// A failure to read errorInfo is ignored so the original message is still reported.
			try {
				TclObject ti = tcl.getVar("errorInfo", TCL.GLOBAL_ONLY);
				if (ti != null) {
					em += "\n[tcl stack]: " + ti.toString();
				}
			} catch (Throwable t) {
				// Ignore
			}
			throw new ExScriptExecute(tcl.getCurrentFrame(), em);
		} else if (e.getCompletionCode() == TCL.RETURN
				&& tcl.getReturnCode() == TCL.ERROR) {
			String ei = tcl.getErrorInfo();
			if (ei == null || ei.length() == 0) {
				ei = tcl.getResult().toString();
			}
			try {
				TclObject ti = tcl.getVar("errorInfo", TCL.GLOBAL_ONLY);
				if (ti != null) {
					ei += "\n[tcl stack]: " + ti.toString();
				}
			} catch (Throwable t) {
				// Ignore
			}
			throw new ExScriptExecute(tcl.getCurrentFrame(), ei);
		} else {
			return tcl.getResult().toString();
		}
	}

	/**
	 * Evaluates a script.
	 *
	 * @param script The script to evaluate.
	 * @return The result of evaluation.
	 */
	public final String eval(String script) throws TclException {
		try {
			try {
				tcl.eval(script);
			} catch (ExTclPassthrough e) {
				// Rethrows the exception raised by a Java command, not the wrapper.
				throw e.getWrapped();
			} catch (TclException e) {
				if (e.getCompletionCode() == TCL.ERROR) {
					String em = e.getMessage();
					if (em == null) {
						em = tcl.getResult().toString();
					}
					try {
						TclObject ti = tcl.getVar("errorInfo", TCL.GLOBAL_ONLY);
						if (ti != null) {
							em += "\n[tcl stack]: " + ti.toString();
						}
					} catch (Throwable t) {
						// Ignore
					}
					// Only error completions become ExExecute, carrying the script text. Other
					// completion codes propagate as TclException.
					throw new ExExecute(script, em);
				} else {
					throw e;
				}
			}
			return tcl.getResult().toString();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Checks if a variable is defined in the shell.
	 *
	 * @param name The variable name.
	 * @return True if the shell has the variable, false if not.
	 */
	public final boolean hasVariable(String name) {
		try {
			if (tcl.getVar(name, TCL.LEAVE_ERR_MSG) != null) {
				return true;
			} else return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Get the string representation of a TCL object variable. This is
	 * an object local to the shell instantiation. TCL variables set
	 * in the main shell use the name of the variable prefixed with a dollar
	 * sign e.g. $NAME will get the variable NAME.
	 *
	 * @param name The name of the object.
	 * @return The string representing the object.
	 */
	public final String getVariable(String name) {
		try {
			try {
				return tcl.getVar(name, 0).toString();
			} catch (Throwable t) {
				// Failures are rethrown with the variable name added. A missing variable therefore
				// throws instead of returning null.
				String em = t.getMessage();
				if (em == null) {
					em = tcl.getResult().toString();
				}
				throw new Exception("Failed to get TCL variable " +
					name + ": " + em);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Sets the string representation of a TCL variable. This is
	 * an object local to the shell instantiation. TCL variables available
	 * for the main shell use the name of the variable prefixed with a
	 * dollar '$ sign e.g. $NAME will get the variable NAME.
	 *
	 * <p>If a variable was previously set, it is reset to the new value.</p>
	 *
	 * @param map The map of string name/value pairs to set.
	 */
	public final void setVariables(Map map) {
		// A null map is a no-op. Every value must be a String.
		if (map == null) {
			return;
		}
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			String value = (String) map.get(key);
			setVariable(key, value);
		}
	}

	/**
	 * Sets the string representation of a TCL variable. This is
	 * an object local to the shell instantiation. TCL variables available
	 * for the main shell use the name of the variable prefixed with a
	 * dollar '$' sign e.g. $NAME will get the variable NAME.
	 *
	 * <p>If a variable was previously set, it is reset to the new value.</p>
	 *
	 * @param name The name of the object.
	 * @param value The string representation of the object.
	 */
	public final void setVariable(String name, String value) {
		try {
			TclObject tObj = StringBufferRep.fromString(value);
			try {
				tcl.setVar(name, tObj, 0);
			} catch (Throwable t) {
				String em = t.getMessage();
				if (em == null) {
					em = tcl.getResult().toString();
				}
				throw new Exception("Failed to set TCL variable " +
					name + " to \"" + value + "\": " + em);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Sets a variable silently. The silent variable is not tracked.
	 *
	 * @param name The name of the variable.
	 * @param index The index for array variables.
	 * @param value The value of the variable.
	 */
	private void setVariableSilently(String name, String index, String value) {
		try {
			TclObject tObj = StringBufferRep.fromString(value);

			// Tracing is switched off so beforeAccess records nothing for this write. The finally
			// block restores it even when the set fails.
			tracing = false;
			try {
				tcl.setVar(name, index, tObj, 0);
			} catch (Throwable t) {
				String em = t.getMessage();
				if (em == null) {
					em = tcl.getResult().toString();
				}
				throw new Exception("Failed to set TCL variable " +
					name + " to \"" + value + "\": " + em);
			} finally {
				tracing = true;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Implementation of the VariableListener interface to track values
	 * on the current scope.
	 */
	public final void beforeAccess(String name, String index, TclObject prior) {
		// Check if tracing disabled.
		if (!tracing) {
			return;
		}

		// Query for an entry.
		if (!scopeStack.isEmpty()) {
			boolean entryExists = false;
			Vector scope = (Vector) scopeStack.peek();
			for (int i = 0; i < scope.size(); i++) {
				ShellVariable sv = (ShellVariable) scope.get(i);
				// Only the first write to a name/index pair in a scope is recorded. Later writes
				// leave the stored value alone, so it keeps what popScope restores.
				if (!sv.name.equals(name)) {
					continue;
				}
				if (index == null) {
					if (sv.index == null) {
						entryExists = true;
						break;
					}
				} else if (sv.index != null && sv.index.equals(index)) {
					entryExists = true;
					break;
				}
			}

			// Check if entry exists.
			if (!entryExists) {
				// Add a new entry.
				ShellVariable sv = new ShellVariable();
				sv.name = name;
				sv.index = index;
				// A null stored value makes popScope unset the variable rather than restore it.
				if (prior == null) {
					sv.value = null;
				} else {
					sv.value = prior.toString();
				}
				scope.add(sv);
			}
		}
	}

	/**
	 * Get the current values of variables and store them in the given
	 * map.
	 *
	 * @param map The map of values to refresh.
	 */
	private void refreshVariables(Map map) {
		if (map == null) {
			return;
		}

		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			// Overwrites each value in the map with the variable's current value. A missing
			// variable throws.
			String value = getVariable(key);
			map.put(key, value);
		}
	}

	/**
	 * Untraced variable set.
	 */
	public final void setVariableUntraced(String name, String value) {
		// Query for entry.
		if (!scopeStack.isEmpty()) {
			// Drops the first record with this name, for any index, from the current scope only,
			// so popScope will not roll this variable back.
			Vector scope = (Vector) scopeStack.peek();
			for (int i = 0; i < scope.size(); i++) {
				ShellVariable sv = (ShellVariable) scope.get(i);
				if (!sv.name.equals(name)) {
					continue;
				}
				scope.remove(i);
				break;
			}
		}

		// Set variable in shell silently.
		setVariableSilently(name, null, value);
	}

	/**
	 * Push a new variable scope.
	 */
	private void pushScope() {
		scopeStack.push(new Vector());
	}

	/**
	 * Resets all modified variables to their values upon pushing
	 * the current scope.
	 */
	private void popScope(boolean discard) {
		// Pop old scope state.
		Vector scope = (Vector) scopeStack.pop();

		// With discard false the records are simply dropped and variable changes stay.
		if (discard) {
			// Reset any modified entries.
			for (int i = 0; i < scope.size(); i++) {
				ShellVariable sv = (ShellVariable) scope.get(i);

				// Check if the variable was set.
				if (sv.value == null) {
					try {
						// Unset failures are ignored so the remaining records are still restored.
						tcl.unsetVar(sv.name, sv.index, 0);
					} catch (Throwable t) {
						// Ignore.
					}
				} else {
					// Variable previously was set - set the
					// value but ignore tracing, otherwise we
					// build up a scope again!
					setVariableSilently(sv.name, sv.index, sv.value.toString());
				}
			}
		}
	}

	/**
	 * Rethrows the given throwable without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * The command handler for TCL.
	 */
	public static class TclCmdHandler implements tcl.lang.Command {

		private Shell shell;

		TclCmdHandler(Shell shell) {
			this.shell = shell;
		}

		public final void cmdProc(Interp interp, TclObject []argv)
				throws TclException {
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
				throw new ExTclPassthrough(
					new Exception("command '" + cmd + "' is unknown"));
			}
			try {
				String result = c.execute(shell, cmd, args, shell.out);
				shell.tcl.setResult(result);
			} catch (ExitHandler.ExExit e) {
				// Ignore
			} catch (Throwable t) {
				// A return, break or continue from a script the command ran keeps its completion
				// code.
				if (t instanceof TclException && ((TclException) t).getCompletionCode() != TCL.ERROR) {
					throw (TclException) t;
				}
				// Tcl's catch command reads the error message from the result.
				if (t.getMessage() != null) {
					interp.setResult(t.getMessage());
				}
				throw new ExTclPassthrough(t);
			}
		}
	}

	/**
	 * A Tcl error that carries the exception thrown by a Java command through the interpreter.
	 */
	public static class ExTclPassthrough extends TclException {

		private Throwable wrapped;

		public ExTclPassthrough(Throwable wrapped) {
			super(TCL.ERROR);
			this.wrapped = wrapped;
		}

		public Throwable getWrapped() {
			return wrapped;
		}
	}

	/**
	 * An error raised by evaluating a script line.
	 */
	public static class ExExecute extends Exception {

		/**
		 * The script text is not repeated in the message: the Tcl stack in the message names it.
		 */
		public ExExecute(String script, String message) {
			super(message);
		}
	}

	/**
	 * Holds the exception a command throws to end the shell.
	 */
	public interface ExitHandler {

		class ExExit extends Exception {
		}
	}

	/**
	 * An exception thrown indicating that a shell script has an issue.
	 */
	public static class ExScriptExecute extends Exception {

		private static String describe(CallStack callStack, Throwable cause) {
			StringBuilder sb = new StringBuilder();
			sb.append("executing script: ");
			sb.append(callStack);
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
		public ExScriptExecute(CallStack callStack, String message) {
			super("executing script: " + callStack + ": " + message);
		}

		public ExScriptExecute(CallStack callStack, Throwable cause) {
			super(describe(callStack, cause));
		}
	}
}
