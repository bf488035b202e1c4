package archive;

/**
 * Holds a password and gives back the characters it was given.
 */
public final class ShiftedCharBuffer implements PasswordSource
{
	private final char[] chars;

	public ShiftedCharBuffer(char[] chars)
	{
		this.chars = chars;
	}

	@Override
	public final char[] getPassword()
	{
		return chars;
	}
}
