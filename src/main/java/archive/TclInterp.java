package archive;

import tcl.lang.Interp;
import tcl.lang.Namespace;
import tcl.lang.Resolver;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclToken;
import tcl.lang.Var;
import tcl.lang.WrappedCommand;

/**
 * The shell's Tcl interpreter: reports variable accesses to a VariableListener and keeps the stack
 * of script names being evaluated.
 */
public class TclInterp extends Interp {

	private CallStack frames = new CallStack();

	private VariableListener listener;

	/**
	 * Set while the listener runs, so the lookups it makes are not reported again.
	 */
	private boolean reporting;

	TclToken[] tokenPool;

	int tokenPoolIndex;

	public TclInterp() {
		ScriptParser.initPool(this);
	}

	/**
	 * Before any variable is set, read or unset, the listener gets its name and its global value at
	 * that moment, or null if it has none. Arrays are not reported.
	 */
	public void setVariableListener(VariableListener l) {
		this.listener = l;
		addInterpResolver("resultListener", new Resolver() {
			public WrappedCommand resolveCmd(Interp interp, String name, Namespace ns, int flags) {
				return null;
			}

			public Var resolveVar(Interp interp, String name, Namespace ns, int flags) {
				if (!reporting) {
					reporting = true;
					try {
						// A failed lookup replaces the interpreter's result, which the command
						// being run may still hold: it is kept alive and put back.
						TclObject result = getResult();
						result.preserve();
						TclObject prior = null;
						boolean array = false;
						try {
							prior = getVar(name, TCL.GLOBAL_ONLY);
						} catch (TclException e) {
							// Not set, or an array: an array is not reported, so that a rollback
							// never unsets it.
							array = Namespace.getGlobalNamespace(TclInterp.this).varTable.containsKey(name);
						} finally {
							setResult(result);
							result.release();
						}
						if (!array) {
							listener.beforeAccess(name, null, prior);
						}
					} finally {
						reporting = false;
					}
				}
				// Null lets the normal lookup go on.
				return null;
			}
		});
	}

	public CallStack getCallStack() {
		return frames;
	}

	public CallStack getCurrentFrame() {
		return frames;
	}

	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * The global errorInfo variable, or null if it is not set.
	 */
	public String getErrorInfo() {
		try {
			return getVar("errorInfo", TCL.GLOBAL_ONLY).toString();
		} catch (TclException e) {
			return null;
		}
	}
}
