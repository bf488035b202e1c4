package archive;

/**
 * The context a value or template is evaluated in.
 */
public interface ShellContext {

	/**
	 * Identifies the context: contexts with equal keys match.
	 */
	Object getKey();

	/**
	 * The text an include directive inserts.
	 */
	ArchiveInput getSource();
}
