/*
 * Holds the option map and positional arguments produced by CommandParser and reads them back with
 * defaults or validation.
 */
package archive;

import arc.mf.aterm.ExInvalidArgument;

import java.io.File;
import java.util.Map;

public final class ParsedArgs {
	private final Map<String, String> options;
	final String[] arguments;

	public ParsedArgs(final Map<String, String> opts, final String[] rest) {
		super();
		this.options = opts;
		this.arguments = rest;
	}

	public final String getArgument(final int pos, final String dfl) {
		if ((pos >= 0) && (pos < this.arguments.length))
			return this.arguments[pos];
		else
			return dfl;
	}

	/**
	 * No range check: pos must index an existing argument, and a path naming a directory or
	 * nothing is rejected.
	 */
	public final File getFile(final int pos) {
		final String filepath = this.arguments[pos];

		final File f = new File(filepath);

		if (!f.isFile())
			throw new ExInvalidArgument(String.format("File '%s' could not be found.", filepath));

		return f;
	}

	/**
	 * name must be lowercase to match keys stored by CommandParser; the value is case-insensitive,
	 * so TRUE is true and yes throws.
	 */
	public final boolean getBoolean(final String name, final boolean dfl) {
		final String value = this.options.get(name);
		if (value == null)
			return dfl;

		final String clean = value.toLowerCase();

		if ("true".equals(clean))
			return true;

		if ("false".equals(clean))
			return false;

		throw new ExInvalidArgument(String.format("Invalid boolean value '%s'.", value));
	}
}
