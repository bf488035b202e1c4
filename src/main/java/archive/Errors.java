package archive;

import arc.exception.WrappedException;

/**
 * Turns any throwable into one that needs no throws clause.
 */
public final class Errors {

	/**
	 * Errors are thrown and RuntimeExceptions returned unchanged; anything else is returned in a
	 * WrappedException. Callers write "throw Errors.wrap(t)".
	 */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new WrappedException(t);
	}
}
