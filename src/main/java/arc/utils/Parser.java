package arc.utils;

import archive.ArgToken;
import archive.StringBufferPool;
import archive.TextBuffer;

import java.io.LineNumberReader;
import java.io.Reader;

/**
 * A simple parser for parsing a sequence of tokens separated
 * by white space.
 */
public final class Parser {

    /**
     * Counts every character consumed, including skipped spaces, quotes and the delimiter ending a
     * token. A break char that stops readUntil is not counted.
     */
    public int position;

    /**
     * The character that opens and closes a quoted token.
     */
    private int quoteChar;

    private LineNumberReader reader;

    private int lastChar;

    /**
     * Create a parser for given input, using default quoting.
     */
    public Parser(Reader input) {

        reader = new LineNumberReader(input);
        position = 0;
        quoteChar = '"';
    }


    /**
     * Only space and newline end a token; tabs and '\r' stay in it.
     */
    public ArgToken nextToken() {
        return readToken(new char[]{' ', '\n'});
    }


    /**
     * Returns null at end of input or on a read error; quote errors escape unchecked. A token is
     * quoted only if its first character is the quote char. Backslash escapes the quote and
     * itself, so a\"b gives a"b and a\\b gives a\b; before any other character it is kept, so a\xb
     * stays a\xb. It does not protect a delimiter: a\ b gives "a\".
     */
    private ArgToken readToken(char[] breakChars) {

        // Skip initial spaces.
        if(skipSpaces() == -1) {
            return null;
        }
        boolean firstCharacter = true;
        boolean quoted = false;
        boolean escaped = false;
        TextBuffer buffer = StringBufferPool.borrow();
        try {
            try {
                while (true) {
                    lastChar = reader.read();
                    if(lastChar == -1) {
                        // End of stream
                        if(escaped) {
                            // At the end - we add the dangling escaped char.
                            buffer.append('\\');
                        }
                        // End of input inside quotes fails even if characters were read.
                        if(quoted) {
                            // If we're still in a quoted token
                            // there is a missing closing quote
                            throw new ExMissingClosingQuote();
                        }
                        break;
                    }
                    position++;
                    if(firstCharacter) {
                        if(lastChar == quoteChar) {
                            quoted = true;
                        }
                        else if(lastChar == '\\') {
                            escaped = true;
                        }
                        else {
                            buffer.append((char) lastChar);
                        }
                        firstCharacter = false;
                        continue;
                    }
                    if(lastChar == '\\') {
                        if(escaped) {
                            buffer.append('\\');
                            escaped = false;
                        }
                        else {
                            escaped = true;
                        }
                        continue;
                    }
                    // An unescaped quote inside an unquoted token throws, carrying the text so far
                    // plus the quote. After a closing quote, the next character starts a new
                    // token, so "a"b yields a and b.
                    if(lastChar == quoteChar) {
                        if(! escaped) {
                            // The quotechar is NOT escaped
                            if(quoted) {
                                // End of quoted value
                                break;
                            }
                            else {
                                // Missing leading quot
                                throw new ExMissingLeadingQuote(
                                              buffer.toString() + ((char) quoteChar));
                            }
                        }
                    }
                    else if(escaped) {
                        // We escaped a non-quote char, which
                        // we keep intact.
                        buffer.append('\\');
                    }

                    if(! quoted) {
                        // Check break chars but only if we're
                        // not in a quoted token
                        if(containsChar((char) lastChar, breakChars)) {
                            // Reached a delimiter.
                            if(quoted == false) {
                                // The delimiter is consumed but not stored.
                                break;
                            }
                        }
                    }

                    buffer.append((char) lastChar);
                    escaped = false;
                }
            } catch(ExMissingLeadingQuote e) {
                throw sneakyThrow(e);
            } catch(ExMissingClosingQuote e) {
                throw sneakyThrow(e);
            } catch(Exception e) {
                // Funny to return from the middle of a catch block,
                // but it works.
                return null;
            }
            return new ArgToken(buffer.toString(), quoted);
        } finally {
            StringBufferPool.release(buffer);
        }
    }


    /**
     * Returns the text up to, not including, the first break char, which stays unread for the next
     * call. Inner spaces are kept. Gives null if nothing was read, and also on a read error with
     * nothing read.
     */
    public String readUntil(char[] breakChars) {

        if(skipSpaces() == -1) {
            return null;
        }
        TextBuffer buffer = StringBufferPool.borrow();
        try {
            try {
                while(true) {
                    reader.mark(1);
                    lastChar = reader.read();
                    if(lastChar == -1) {
                        break;
                    }
                    if(containsChar((char) lastChar, breakChars)) {
                        reader.reset();
                        break;
                    }
                    buffer.append((char) lastChar);
                    position++;
                }
            }
            catch(Exception e) {
            }
            return (buffer.length() == 0) ? null : buffer.toString();
        } finally {
            StringBufferPool.release(buffer);
        }
    }

    /**
     * Skips ' ' and '\n' and returns the next character, still unread through mark/reset, or -1 at
     * end of input.
     */
    private int skipSpaces() {
        try {
            while(true) {
                reader.mark(1);
                lastChar = reader.read();
                if(lastChar == -1) {
                    break;
                }
                if(lastChar != ' ' && lastChar != '\n') {
                    // A non-space char follows.
                    reader.reset();
                    break;
                }
                position++;
            }
            return lastChar;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static boolean containsChar(char character,
                                        char[] breakChars) {
        for (int i=0; i < breakChars.length; i++) {
            if (breakChars[i] == character) {
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * End of input inside a quoted token.
     */
    public static class ExMissingClosingQuote extends RuntimeException {
        public ExMissingClosingQuote() {
            super("missing closing quote");
        }
    }

    /**
     * A quote inside an unquoted token; the message holds the token up to and including it.
     */
    public static class ExMissingLeadingQuote extends RuntimeException {
        public ExMissingLeadingQuote(String textSoFar) {
            super("missing leading quote: " + textSoFar);
        }
    }
}
