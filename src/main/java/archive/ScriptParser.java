/*
 * Holds the state of parsing one Tcl script: the script characters, the current command and word
 * ranges, the line number and a growable array of TclTokens. Tokens are fetched by index through
 * getToken. getToken draws them from the interpreter's fixed pool of 50 and allocates new ones
 * once that pool is used up, and releaseTokens hands them back. toString renders the whole state
 * as a Tcl list.
 */
package archive;

import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclToken;

public final class ScriptParser {
    char[] script;
    int scriptLength;
    /**
     * Start and length of the command text within script. A tokenLength of 0 prints as "-" in
     * toString.
     */
    int tokenStart;
    int tokenLength;
    public int startIndex;
    public int wordLength;
    public int lineNumber;
    /**
     * Grown by getToken. toString lists only the first tokenCount entries.
     */
    public TclToken[] tokens;
    public int tokenCount;
    /**
     * Always equals tokens.length, and it is 20 times a power of two, since it only ever doubles
     * from 20.
     */
    private int capacity;
    TclInterp interp;
    String sourceName;
    public int pendingCount;
    boolean complete;
    /**
     * Set to 1 by setResult.
     */
    int hasResult;
    public String result = null;

    public ScriptParser(TclInterp interp, char[] script, int scriptLength, String sourceName) {
        this.interp = interp;
        this.script = script;
        this.scriptLength = scriptLength;
        this.sourceName = sourceName;
        tokens = new TclToken[20];
        capacity = 20;
        tokenCount = 0;
        lineNumber = 0;
        tokenStart = -1;
        tokenLength = 0;
        startIndex = -1;
        wordLength = 0;
        complete = false;
    }

    public final TclToken getToken(int index) {
        // Capacity doubles until it exceeds index. For example, capacity 20 and index 45 go to 40
        // and then 80, and the 20 old slots are copied into the new array.
        if (index >= capacity) {
            while (index >= capacity) {
                capacity <<= 1;
            }

            TclToken[] grown = new TclToken[capacity];
            System.arraycopy(tokens, 0, grown, 0, tokens.length);
            tokens = grown;
        }

        // Tokens come from the interpreter's pool of 50 while it still has free entries.
        if (this.tokens[index] == null) {
            // The pool index points at the next free pooled token. A value of 50, or a null
            // interp, means a fresh token is created instead.
            this.tokens[index] = interp == null || this.interp.tokenPoolIndex == 50 ? new TclToken()
                    : this.interp.tokenPool[this.interp.tokenPoolIndex++];
        }

        // An already filled slot is returned unchanged, so repeated calls with one index give the
        // same token.
        return this.tokens[index];
    }

    /**
     * Every non-null slot is emptied. A token goes back into the pool only while the pool index is
     * above 0: the index steps down and the token is stored there. Tokens created with new can
     * therefore refill the pool as well.
     */
    public final void releaseTokens() {
        int index = 0;
        while (index < capacity) {
            if (tokens[index] != null) {
                TclToken token = tokens[index];
                if (interp != null && interp.tokenPoolIndex > 0) {
                    interp.tokenPoolIndex -= 1;
                    interp.tokenPool[interp.tokenPoolIndex] = token;
                }

                tokens[index] = null;
            }

            ++index;
        }
    }

    /**
     * Fills a new pool of 50 tokens and sets the index to 0, marking all of them free. getToken
     * and releaseTokens rely on this having run for any non-null interp.
     */
    static void initPool(TclInterp interp) {
        TclToken[] pool = new TclToken[50];
        for (int i = 0; i < 50; i++) {
            pool[i] = new TclToken();
        }

        interp.tokenPool = pool;
        interp.tokenPoolIndex = 0;
    }

    public final void setResult(String result) {
        this.hasResult = 1;
        this.result = result;
    }

    public final String toString() {
        return this.buildResult().toString();
    }

    /**
     * List layout: the command text or "-", then the current word, then the line number. Each
     * token then adds three elements: its type name, its text and its component count. Last comes
     * the script after the word. Example: tokens of types 1 and 32 add "word" and "variable"
     * entries.
     */
    private TclObject buildResult() {
        TclObject list = TclList.newInstance();
        // A TclException from any append ends the build early, and the list built so far is
        // returned.
        try {
            if (this.tokenLength > 0) {
                TclList.append(this.interp, list,
                        StringBufferRep.fromString(new String(this.script, this.tokenStart, this.tokenLength)));
            } else {
                TclList.append(this.interp, list, StringBufferRep.fromString("-"));
            }

            // A startIndex past scriptLength is clamped to it, so the word and the tail both start
            // at the script's end.
            if (this.startIndex >= this.scriptLength + 1) {
                this.startIndex = this.scriptLength;
            }

            String word = new String(this.script, this.startIndex, this.wordLength);
            TclList.append(this.interp, list, StringBufferRep.fromString(word));
            TclList.append(this.interp, list, TclInteger.newInstance(this.lineNumber));
            int index = 0;
            while (index < this.tokenCount) {
                TclToken token = this.tokens[index];
                String typeName;
                // Token types are single bits. Any other value, including combined bits, prints as
                // "??".
                switch (token.type) {
                    case 1: {
                        typeName = "word";
                        break;
                    }
                    case 2: {
                        typeName = "simple";
                        break;
                    }
                    case 4: {
                        typeName = "text";
                        break;
                    }
                    case 8: {
                        typeName = "backslash";
                        break;
                    }
                    case 16: {
                        typeName = "command";
                        break;
                    }
                    case 32: {
                        typeName = "variable";
                        break;
                    }
                    default: {
                        typeName = "??";
                        break;
                    }
                }

                TclList.append(this.interp, list, StringBufferRep.fromString(typeName));
                TclList.append(this.interp, list, StringBufferRep.fromString(token.getTokenString()));
                TclList.append(this.interp, list, TclInteger.newInstance(token.numComponents));
                ++index;
            }

            // The tail runs from the end of the word up to scriptLength.
            int end = this.startIndex + this.wordLength;
            TclList.append(this.interp, list,
                    StringBufferRep.fromString(new String(this.script, end, this.scriptLength - end)));
        } catch (TclException ignored) { }

        return list;
    }
}
