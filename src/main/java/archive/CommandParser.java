/*
 * Splits a command's words into leading '-name value' option pairs and the remaining positional
 * arguments, checks the positional count against the command's bounds through
 * ArchiveReader.checkArguments, rejects option names not in the allowed list, and returns both as
 * a ParsedArgs.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;
import arc.exception.FailureInfo;
import arc.mf.aterm.ExInvalidArgument;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CommandParser {
	private static final ParsedArgs EMPTY = new ParsedArgs(Collections.emptyMap(), new String[0]);

	private final String name;
	private final int minArgs;
	private final int maxArgs;
	/**
	 * Allowed option names; they are compared with keys already lowercased in parse, so only
	 * lowercase entries can match.
	 */
	private final List optionNames;

	public CommandParser(final String name, final int minArgs, final int maxArgs) {
		this(name, minArgs, maxArgs, Collections.emptyList());
	}

	public CommandParser(final String name, final int minArgs, final int maxArgs, final List optionNames) {
		super();

		this.name = name;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
		this.optionNames = optionNames;
	}

	public final ParsedArgs parse(final String[] args) {
		if (args == null) {
			ArchiveReader.checkArguments(this.name, args, this.minArgs, this.maxArgs);
			return CommandParser.EMPTY;
		}

		int i = 0;

		final Map<String, String> opts = new HashMap<String, String>();

		// Options are read only from the front: the first word not starting with '-' ends them, so
		// ["-Depth","3","a.xml"] gives depth=3 and rest ["a.xml"].
		while ((i < args.length) && (args[i].charAt(0) == '-')) {
			final String opt = args[i];
			i++;

			if (opt.length() == 1)
				throw new ExInvalidArgument(String.format("'-' must be followed by the option name for command '%s'.", this.name));

			if (i >= args.length)
				throw new ExInvalidArgument(String.format("Option '%s' requires a value for command '%s'.", opt, this.name));

			final String value = args[i];
			i++;

			// A repeated option keeps only its last value.
			opts.put(opt.substring(1).toLowerCase(), value);
		}

		final String[] rest = FailureInfo.subArray(args, i, args.length);

		ArchiveReader.checkArguments(this.name, rest, this.minArgs, this.maxArgs);

		final Set<String> unknown = new HashSet<String>(opts.keySet());
		unknown.removeAll(this.optionNames);

		if (!unknown.isEmpty())
			throw new ExInvalidArgument(String.format("Unknown option(s) '%s' for command '%s'", unknown, this.name));

		return new ParsedArgs(opts, rest);
	}
}
