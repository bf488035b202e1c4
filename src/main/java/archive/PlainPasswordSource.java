package archive;

/**
 * Holds a password and gives back the characters it was given.
 */
public final class PlainPasswordSource implements PasswordSource
{
	private final char[] chars;

	public PlainPasswordSource(char[] chars)
	{
		this.chars = chars;
	}

	@Override
	public final char[] getPassword()
	{
		return chars;
	}
}
