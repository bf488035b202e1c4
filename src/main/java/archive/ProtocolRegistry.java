package archive;

import java.util.Collection;
import java.util.Vector;

/** Holds the registered scheme prefixes.
 */
public final class ProtocolRegistry {
	/**
	 * getPrefixes returns this Vector itself, so changes made through it change what
	 * isRegisteredScheme accepts.
	 */
	private static Vector prefixes = new Vector();
	
	/** Checks if the given string starts with a registered prefix followed by ':'.
	 * @param scheme the URL (or filename or pathname) to check
	 * @return true only if the string starts with a registered prefix
	 */
	public static boolean isRegisteredScheme(String scheme) {
		for (int i = 0; i < prefixes.size(); i++) {
			String prefix = (String) prefixes.get(i);
			
			// Case-sensitive and requires the colon: prefix "http" matches "http:x" but not
			// "https:x" or "http".
			if (scheme.startsWith(prefix + ":")) {
				return true;
			}
		}
		
		return false;
	}
	
	/** Get the list of prefixes that are currently registered
	 * @return the currently registered prefixes
	 */
	public static Collection getPrefixes() {
		return prefixes;
	}
}
