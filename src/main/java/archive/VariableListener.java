package archive;

import tcl.lang.TclObject;

/**
 * Callback receiving a variable's name, its array index (or null) and its value before the
 * access (or null if it had none); see TclInterp.setVariableListener.
 */
public interface VariableListener {
    void beforeAccess(String name, String index, TclObject prior);
}
