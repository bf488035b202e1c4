package arc.exception;

/**
 * Carries a checked exception as its cause through code that declares none.
 */
public class WrappedException extends RuntimeException {

	public WrappedException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
