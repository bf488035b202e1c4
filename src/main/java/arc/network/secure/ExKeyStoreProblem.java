package arc.network.secure;

/**
 * A key store could not be read, changed or saved. Unchecked, so that the repositories can
 * roll back on any RuntimeException.
 */
public class ExKeyStoreProblem
	extends RuntimeException
{
	public ExKeyStoreProblem(String message, Throwable cause)
	{
		super(message, cause);
	}
}
