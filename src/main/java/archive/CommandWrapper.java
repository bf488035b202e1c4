package archive;

import java.util.Hashtable;

public final class CommandWrapper {
    Hashtable table;
    String commandName;
    public TclNamespace owner;
    public TclCommandHandler command;
    boolean deleted;
    public CommandResolver resolver;

    CommandWrapper() {
    }

    /**
     * Qualifies the name with the owner namespace without doubling "::" for the global one. The
     * name is omitted when table is null. command must be non-null.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Wrapper for ");
        if (this.owner != null) {
            buffer.append(this.owner.fullName);
            if (!this.owner.fullName.equals("::")) {
                buffer.append("::");
            }
        }

        if (this.table != null) {
            buffer.append(this.commandName);
        }

        buffer.append(" -> ");
        buffer.append(this.command.getClass().getName());
        return buffer.toString();
    }
}
