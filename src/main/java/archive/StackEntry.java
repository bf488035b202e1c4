package archive;

/**
 * Describes an object on the stack.
 */
public final class StackEntry {

    /** The type of entry. */
    public int kind;

    /** The position of the entry. */
    public int position;

    /** The token of the entry. */
    public Token token;

    /** The next entry in the stack. */
    public StackEntry next;

    /**
     * Constructor.
     */
    public StackEntry () { }
}
