package archive;

/**
 * Records one lookahead the parser made, in a chain per lookahead point.
 */
public final class LookaheadRecord {

    /** The parser generation up to which the record stays live. */
    public int liveUntil;

    /** The number of tokens the lookahead scans. */
    public int amount;

    /** The token the lookahead started from. */
    public Token token;

    /** The next record in the chain. */
    public LookaheadRecord next;

    /**
     * Constructor.
     */
    public LookaheadRecord () { }
}
