/*
 * Trace handler whose only effect is to set called once any trace fires.
 */
package archive;

public final class FlagTraceHandler implements TraceHandler {
    public boolean called = false;

    public final void onTrace(TclInterp interp, String src, String command, int code) {
        this.called = true;
    }
}
