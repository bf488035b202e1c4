/*
 * Supplies a fixed password held in one static array.
 */
package archive;

// ---------------------------------------------------------------------------------/
// CLASS: DefaultPasswordSource
// ---------------------------------------------------------------------------------/
public final class DefaultPasswordSource implements PasswordSource
{

	private static final char[] PASSWORD = "PASSWORD_PLACEHOLDER".toCharArray();

	// ---------------------------------------------------------------------------------/
	// OVERRIDES/IMPLEMENTS
	// ---------------------------------------------------------------------------------/

	@Override
	public final char[] getPassword()
	{
		// Returns the same array on every call, so all callers share it and a change made by one
		// is seen by the rest.
		return PASSWORD;
	}

}
