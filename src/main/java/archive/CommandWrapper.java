/*
 * Holds a Tcl command with its owning namespace, resolver and name, and renders it as a debug
 * string. toString joins the owner's full name and the command name with "::", except when the
 * owner is the global "::" namespace. So a command foo in ::a prints as "Wrapper for ::a::foo -> "
 * followed by the command's class name.
 */
package archive;

import java.util.Hashtable;

import tcl.lang.Command;
import tcl.lang.Namespace;
import tcl.lang.Resolver;

public final class CommandWrapper {
    Hashtable table;
    String commandName;
    public Namespace owner;
    public Command command;
    boolean deleted;
    public Resolver resolver;

    CommandWrapper() {
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Wrapper for ");
        if (this.owner != null) {
            buffer.append(this.owner.fullName);
            if (!this.owner.fullName.equals("::")) {
                buffer.append("::");
            }
        }

        // The command name is printed only while table is set. The command itself must be non-null
        // here.
        if (this.table != null) {
            buffer.append(this.commandName);
        }

        buffer.append(" -> ");
        buffer.append(this.command.getClass().getName());
        return buffer.toString();
    }
}
