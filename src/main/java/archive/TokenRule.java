package archive;

/**
 * Rules that affects how tokens are extracted.
 */
public final class TokenRule {
	/**
	 * Minimal length of returned non-numeric tokens.
	 */
	public int minLength;

	/**
	 * Max length of returned non-numeric tokens.
	 */
	public int maxLength;

	/**
	 * True if numeric tokens are allowed as result (i.e. "567").  Otherwise, false.
	 */
	public boolean allowNumeric;

	/**
	 * Extra token chars, or null if none.
	 */
	public char[] extraChars;

	/**
	 * Creates a TokenRule with default values.
	 */
	public TokenRule() {
		// Defaults accept non-numeric tokens of 1 to 60 chars, and numeric tokens of any length.
		this.minLength = 1;
		this.maxLength = 60;
		this.allowNumeric = true;
		this.extraChars = null;
	}
}
