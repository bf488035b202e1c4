package archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream line by line into a reusable buffer and splits the current line into
 * space-separated tokens. readNextLine fills line from a 512-byte buffered stream wrapped in
 * EntryStream and rewinds the token position. After that, getNextToken and getNextTokenWithSpaces
 * consume the line from left to right. The static readLineInto does the line splitting for this
 * class and for ChunkedInputStream.
 */
public final class LineReader extends Base {
    public InputStream input;
    public StringBuffer line;
    /**
     * If a caller sets this to false, the next readNextLine appends to the current line instead of
     * clearing it, then sets the flag back to true.
     */
    public boolean needsReset;
    private StringBuffer token;
    private int position;

    public LineReader(InputStream stream) {
        super();
        this.input = new EntryStream(new BufferedInputStream(stream, 512));
        this.line = new StringBuffer();
        this.needsReset = true;
        this.position = 0;
        this.token = new StringBuffer();
    }

    public final boolean readNextLine() throws IOException {
        if(this.needsReset) {
            this.line.setLength(0);
        }
        else {
            this.needsReset = true;
        }

        this.position = 0;
        return LineReader.readLineInto(this.input, this.line);
    }

    /**
     * Appends bytes up to the next line end to buffer without clearing it first and drops the
     * terminator; LF and CRLF both end a line. Each byte becomes one char with the same value, so
     * multi-byte UTF-8 text is not decoded. A CR not followed by LF is dropped along with the byte
     * after it, so "a\rb\n" yields "a". Returns false at end of stream, even if bytes were
     * appended before it.
     */
    public static boolean readLineInto(InputStream stream, StringBuffer buffer) throws IOException {
        int reading = 1;
        while(reading != 0) {
            int read = stream.read();
            if(read == -1) {
                return false;
            }

            switch(read) {
                case 10: {
                    reading = 0;
                    continue;
                }
                case 13: {
                    int next = stream.read();
                    if(next != 10) {
                        continue;
                    }

                    reading = 0;
                    continue;
                }
                default: {
                    buffer.append(((char)read));
                    continue;
                }
            }
        }

        // The line has ended here, and the result is true only if buffer holds something, which
        // includes text left in it before the call.
        if(buffer.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns null once no token remains on the current line.
     */
    public final String getNextToken() {
        this.scanToken(false);
        if(this.token.length() == 0) {
            return null;
        }

        return this.token.toString();
    }

    public final String getNextTokenWithSpaces() {
        this.scanToken(true);
        if(this.token.length() == 0) {
            return null;
        }

        return this.token.toString();
    }

    /**
     * Skips leading spaces from position, then copies characters into token until a space (unless
     * keepSpaces is set), a CR or the end of the line; the space or CR that stops the scan is
     * consumed. Only the space character separates tokens, so tabs stay inside them. Example: on "
     * ab cd", two calls give "ab" then "cd", while one call with keepSpaces gives "ab cd".
     */
    private void scanToken(boolean keepSpaces) {
        int index;
        this.token.setLength(0);
        if(this.position == this.line.length()) {
            return;
        }

        int scanning = 1;
        while(scanning != 0) {
            if(this.position == this.line.length()) {
                return;
            }

            char c = this.line.charAt(this.position);
            switch(c) {
                case 32: {
                    ++this.position;
                    continue;
                }
                default: {
                    scanning = 0;
                    continue;
                }
            }
        }

        scanning = 1;
        while(scanning != 0) {
            if(this.position == this.line.length()) {
                return;
            }

            index = this.position;
            this.position = index + 1;
            char c = this.line.charAt(index);
            switch(c) {
                case 13: {
                    scanning = 0;
                    continue;
                }
                case 32: {
                    if(keepSpaces) {
                        this.token.append(c);
                        continue;
                    }

                    scanning = 0;
                    continue;
                }
                default: {
                    this.token.append(c);
                    continue;
                }
            }
        }
    }
}
