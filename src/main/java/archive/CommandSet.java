package archive;

import arc.shell.ExUnknownCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Holds the shell's commands by name.
 */
public class CommandSet {
	/** The commands, stored in sorted order */
	final Map commands =
		new TreeMap();

	/** Register every command in the given map. */
	public void registerAll(Map commands) {
		// A duplicate throws partway through, leaving the entries before it registered.
		for (Iterator it = commands.entrySet().iterator();
				it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			register((String) e.getKey(), (Command) e.getValue());			
		}
	}

	/** Register a command; a duplicate name is an error.
	 * @param name The name to give the command.
	 * @param command The command implementation.
	 */
	public void register(String name, Command command) {
		// Names are case-sensitive; the TreeMap keeps them sorted, so getCommandNames is
		// alphabetical.
		if (commands.containsKey(name)) {
			throw new RuntimeException(
				String.format("Duplicate command '%s'.", name));
		}
		
		commands.put(name, command);
	}

	public Command getCommand(String name) {
		Command ret = (Command) commands.get(name);
		
		if (ret == null) {
			// Unlike findCommand, which returns null for an unknown name.
			throw new ExUnknownCommand(name);
		}
		
		return ret;
	}

	public Command findCommand(String name) {
		
		return (Command) commands.get(name);
	}

	public Map getCommandMap() {
		// A read-only view that reflects later registrations.
		return Collections.unmodifiableMap(commands);
	}
	
	/** Get the names of the registered commands. */
	public Collection getCommandNames() {
		// A copy, so later registrations do not change it.
		return new ArrayList(commands.keySet());
	}
}
