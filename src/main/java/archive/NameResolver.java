package archive;

import java.util.Collection;

/**
 * Runs a typed line and expands a short name into a collection of matches.
 */
public interface NameResolver {

	boolean runLine(String line);

	Collection resolve(String shortname);
}
