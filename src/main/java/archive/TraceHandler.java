/*
 * Callback that receives the interpreter, a source string, a command and an integer code, and may
 * throw TclException.
 */
package archive;

import tcl.lang.TclException;

public interface TraceHandler {
    void onTrace(TclInterp interp, String src, String command, int code) throws TclException;
}
