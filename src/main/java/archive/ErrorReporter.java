package archive;

/**
 * Reports an unexpected error of the user interface. System.out is the console, so the report
 * goes to System.err.
 */
public final class ErrorReporter {

	public static void report(Throwable t) {
		t.printStackTrace(System.err);
	}
}
