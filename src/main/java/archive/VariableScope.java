/*
 * Answers variable lookups from an optional list of overriding bindings before falling back to the
 * shell. With no list, both methods go straight to the shell.
 */
package archive;

import arc.shell.Shell;

import java.util.Vector;

/** A class for getting local variables when evaluating commands/scripts, getting stored
 * variables if not found in local scope.
 */
public class VariableScope {
	public Vector overrides;
	public Shell shell;
	
	public boolean hasVariable(String key) {
		if (overrides == null) {
			return shell.hasVariable(key);
		} else {
		
			for (int i = 0; i < overrides.size(); i++) {
				VarBinding r = (VarBinding) overrides.get(i);
				
				// The first binding with the name wins, so earlier entries hide later duplicates.
				if (r.name.equals(key)) {
					return true;
				}
			}
			
			return shell.hasVariable(key);
		}
	}
	
	public String getVariable(String key) {
		String ret = null;
		
		if (overrides == null) {
			ret = shell.getVariable(key);
		} else {		
			boolean found = false;
			
			for (int i = 0; i < overrides.size(); i++) {
				VarBinding r = (VarBinding) overrides.get(i);
				
				if (r.name.equals(key)) {
					ret = r.value;
					// A matching binding's value is returned even when null; the shell is not
					// consulted then.
					found = true;
					break;
				}				
			}
			
			if (!found) {
				ret = shell.getVariable(key);
			}
		}
			
		return ret;
	}		
	
	public VariableScope(
		Shell shell,
		Vector overrides) {
		this.shell = shell;
		this.overrides = overrides;
	}
}
