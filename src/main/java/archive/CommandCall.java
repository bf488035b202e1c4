package archive;

import java.util.Vector;

/** A simple class describing a single command invocation */
public final class CommandCall {
	/** The name of the command */
	public String name;

	/** The arguments of the command */
	public String[] arguments;
	
	public String path;
	
	public Vector options;
	
	/**
	 * The array and Vector are stored as given, not copied.
	 */
	public CommandCall(String name,String argumentsRaw[],String path,Vector options) {
		this.name = name;
		this.arguments = argumentsRaw;
		this.path = path;
		this.options = options;
	}
}
