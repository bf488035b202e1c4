package archive;

/**
 * Describes the input token stream.
 */
public final class Token {

    /** An integer that describes the kind of token this is. */
    public int kind;

    /** The beginning line number of the token. */
    public int beginLine;

    /** The beginning column number of the token. */
    public int beginColumn;

    /** The string image of the token. */
    public String image;

    /** A reference to the next regular (non-special) token from the input */
    public Token next;

    /**
     * Constructor.
     */
    public Token () { }

    /**
     * Returns the image.
     */
    @Override
    public final String toString () {

        // Null when no image was set.
        return this.image;
    }
}
