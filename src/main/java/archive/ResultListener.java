package archive;

/**
 * Callback receiving a command, its return code as text, and the result object.
 */
public interface ResultListener {
    void onResult(String command, String returnCode, TclObject result);
}
