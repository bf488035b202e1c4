package archive;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads tokens. 
 */
public final class TokenReader {
	private Reader reader;
	/**
	 * Current token, or null if none.
	 */
	String token;
	/**
	 * True if the next token has to be read before hasNext() can answer.
	 */
	boolean pending;
	/**
	 * Current token rule set, which affect how tokens are returned.
	 */
	private TokenRule rule = new TokenRule();

	/**
	 * Creates a TokenReader that reads from a non initialized Reader.
	 */
	public TokenReader() {
		this.reader = null;
	}

	/**
	 * @param reader
	 *            where the tokens are read.
	 */
	public TokenReader(Reader reader) throws IOException {
		this.reader = reader;
		if (reader == null) {
			this.token = null;
		} else {
			// The first token is read eagerly so hasNext() can answer without reading; a null
			// reader leaves no token.
			readToken(false);
		}
		this.pending = false;
	}
	
	/**
	 * @return a boolean indicating whether a current token is available.
	 */
	public final boolean hasNext() {
		// Read the pending token first; a failure while reading ends the tokens.
		if (this.pending) {
			this.pending = false;
			try {
				readToken(false);
			} catch (Throwable t) {
				// Any failure while reading ends the tokens instead of reaching the caller.
				return false;
			}
		}
		return (this.token != null);
	}

	/**
	 * Reads the next token.
	 */
	void readToken(boolean raw) throws IOException {
		// Repeats until a token passes the rules or input ends; at end of input token stays null.
		boolean check = true;
		while (check) {
			this.token = null;
			boolean allDigits = true;
			int ch;
			// Skip everything up to the first token char.
			do {
				if ((ch = reader.read()) == -1) {
					return;
				}
			} while (!isTokenChar(ch, /*raw*/false));
			StringBuffer buf = new StringBuffer(128);
			boolean lastMinus = false;
			while (true) {
				if (!Character.isDigit((char) ch)) {
					allDigits = false;
				}
				buf.append((char) ch);
				if ((ch = reader.read()) == -1) {
					// End of input, the token is taken as it is.
					check = false;
					break;
				}
				// One '-' is kept inside a token: "a-b" stays whole, while "ab--cd" yields "ab".
				if (!raw && ch == '-') {
					if (lastMinus == false) {
						lastMinus = true;
						continue;
					}
					// Two consecutive '-' chars end the token, remove the last '-'.
					buf.deleteCharAt(buf.length() - 1);
				} else if (!raw && ch == '.') {
					// A '.' only continues a token made of digits so far.
					if (allDigits) {
						// A '.' is kept after digits, so "3.14" is one token, but "1.2.3" stops at
						// "1.2".
						continue;
					}
				} else {
					if (isTokenChar(ch, raw)) {
						lastMinus = false;
						continue;
					}
					// Remove a trailing '-'.
					if (!raw && lastMinus) {
						buf.deleteCharAt(buf.length() - 1);
					}
				}
				break;
			}
			this.token = buf.toString();
			// Non-numeric tokens must fit the length limits, numeric tokens must be allowed.
			if ((raw || allDigits || this.token.length() >= this.rule.minLength && this.token.length() <= this.rule.maxLength)
					&& (raw || !allDigits || this.rule.allowNumeric)) {
				// Raw tokens are always accepted.
				check = false;
			}
		}
	}

	private boolean isTokenChar(int ch, boolean raw) {
		if (raw) {
			// In raw mode everything but CR and LF belongs to the token, so it runs to the end of
			// the line.
			return !(ch == '\r' || ch == '\n');
		} else {
			return Character.isLetterOrDigit((char) ch);
		}
	}
}
