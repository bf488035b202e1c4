package archive;

import java.util.Collection;

/**
 * Checks for a known name and expands a short name into a collection of matches.
 */
public interface NameResolver {

	boolean hasName(String name);

	Collection resolve(String shortname);
}
