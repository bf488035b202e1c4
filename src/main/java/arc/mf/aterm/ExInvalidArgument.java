package arc.mf.aterm;

/**
 * A command was given arguments it cannot accept.
 */
public class ExInvalidArgument extends RuntimeException {

	public ExInvalidArgument(String message) {
		super(message);
	}
}
