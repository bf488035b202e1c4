package arc.exception;

import java.util.Arrays;

/**
 * A failure to show to the user: a short message, an optional detail and a severity.
 */
public class FailureInfo {

	public enum Severity { ERROR, FATAL }

	public final String message;

	public final String detail;

	public final Severity severity;

	public FailureInfo(String message) {
		this(message, null);
	}

	public FailureInfo(String message, String detail) {
		this(message, detail, Severity.ERROR);
	}

	public FailureInfo(String message, String detail, Severity severity) {
		this.message = message;
		this.detail = detail;
		this.severity = severity;
	}

	/**
	 * The elements from index from (inclusive) to to (exclusive).
	 */
	public static String[] subArray(String[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}
}
