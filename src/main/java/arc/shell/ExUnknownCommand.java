package arc.shell;

/**
 * Thrown when no command is registered under a name.
 */
public class ExUnknownCommand extends RuntimeException {

	public ExUnknownCommand(String name) {
		super("unknown command '" + name + "'");
	}
}
