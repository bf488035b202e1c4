package archive;

/**
 * Returns name/values as ComparablePairs, i.e. this, with ';' as separator:<p>
 * 
 * 		color=red;size=large <p>
 * 
 * Returns two ComparablePairs, Name=color,Value=red,<br> Name=size,Value=large as the nextPair() method
 * is called.  This can be helpful if you need both names and values.
 */
public final class PairParser {
	private String text;
	private char separator;
	private int pos;
	
	public PairParser(String text, char separator) {
		this.text = text;
		this.separator = separator;
		this.pos = 0;
	}
	
	public final boolean hasMore() {
		if (this.pos < this.text.length()) {
			return true;
		}
		return false;
	}
	
	public final ComparablePair nextPair() {
		if (!hasMore()) {	
			// Returns null once all text is consumed.
			return null;
		}
		String name = null;
		String value = null;
		// Parse until we find an '=' or a separator, then split the
		// name from the value on the '=' character, i.e.
		// Name=false
		// Name = "quoted value"
		boolean hasEquals = false;
		boolean hasSeparator = false;
		int fromPos = this.pos;
		while (this.pos < this.text.length()) {
			char c;
			// The name scan stops at the first '=' or separator, whichever comes first.
			if ((c = this.text.charAt(this.pos++)) == '=') {
				hasEquals = true;
				break;
			} else if (c == this.separator) {
				hasSeparator = true;
				break;
			}
		}
		if (hasEquals) {
			if (this.pos <= this.text.length()) {
				// pos - 1 leaves out the '='; " color =red" gives name "color".
				name = this.text.substring(fromPos, this.pos - 1).trim();
			}
			fromPos = this.pos;
			boolean withinString = false;
			// Nothing after the '=' sign leaves the value null.
			if (this.pos < this.text.length()) {
				// Scan the value up to a separator outside of a quoted string,
				// or up to the closing double quote.
				boolean initialQuote = true;
				// Set when a separator or the closing double quote stopped the scan.
				boolean stopped = false;
				FINDEND: while (this.pos < this.text.length()) {
					char c;
					if ((c = this.text.charAt(this.pos++)) == '"') {
						if (initialQuote == true) {
							// Skip an initial double quote.
							initialQuote = false;
							withinString = true;
							// The first double quote in the value is not part of it; the value
							// starts after it.
							fromPos++;
						} else if (withinString) {
							// The closing double quote ends the value.
							stopped = true;
							break FINDEND;
						}
					} else {
						// If it's a separator out of a quoted string, we're done.
						if (c == this.separator && !withinString) {
							stopped = true;
							break FINDEND;
						}
					}
				}
				// Exclude the char that stopped the scan, unless the end of the text was reached.
				boolean atEnd = (this.pos >= this.text.length());
				// For "color=red;size=large" the scan stops after ';' at pos 10, so value is chars
				// 6 to 9, "red", and the next call starts at "size".
				int endIndex = (atEnd && !stopped) ? this.pos : this.pos - 1;
				String token = this.text.substring(fromPos, endIndex);
				// Remove any URL encoding from this token.
				value = QueryParser.decodeUrl(token);
			}
		} else {
			// No equal found at all, the text up to the separator is the name.
			int endIndex = (hasSeparator) ? this.pos - 1 : this.pos;
			String token = this.text.substring(fromPos, endIndex);
			name = token.trim();
		}
		return new ComparablePair(name, value);
	}
	
	
}
