/*
 * Buffers characters from a Reader in a circular array and records the line and column of each
 * character. This lets a tokenizer read ahead, back up, and ask where the current token starts and
 * ends. beginToken marks a token start, readChar advances, backup steps back, and getImage and the
 * position getters read the span from tokenBegin to bufpos. fillBuff refills the array, wrapping
 * or growing it so the current token is not overwritten.
 */
package archive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Character stream for the token manager that keeps track of the line and
 * column of each character read.
 */
public class CharStream {

    /**
     * Index of the last character returned; it starts at -1 so the first readChar lands on 0.
     */
    private int bufpos;
    private int bufsize;
    private int available;
    private int tokenBegin;
    private int[] bufline;
    private int[] bufcolumn;

    private int column;
    private int line;

    private boolean prevCharIsCR;
    private boolean prevCharIsLF;

    private java.io.Reader inputStream;

    private char[] buffer;
    private int maxNextCharInd;
    /**
     * Number of backed-up characters that readChar will replay before it reads new input.
     */
    private int inBuf;
    private int tabSize;

    /**
     * Grows all three parallel arrays by 2048 and moves the current token to index 0. When the
     * token wraps past the array end, its tail from tokenBegin and its head up to bufpos are
     * copied one after the other.
     */
    private void expandBuffer(boolean wrapAround) {
        char[] newbuffer = new char[bufsize + 2048];
        int newbufline[] = new int[bufsize + 2048];
        int newbufcolumn[] = new int[bufsize + 2048];

        try {
            if (wrapAround) {

                System.arraycopy(this.buffer, this.tokenBegin, newbuffer, 0,
                    this.bufsize - this.tokenBegin);
                System.arraycopy(this.buffer, 0, newbuffer,
                    this.bufsize - this.tokenBegin, this.bufpos);
                this.buffer = newbuffer;

                System.arraycopy(this.bufline, this.tokenBegin,
                    newbufline, 0, this.bufsize - this.tokenBegin);
                System.arraycopy(this.bufline, 0, newbufline,
                    this.bufsize - this.tokenBegin, this.bufpos);
                this.bufline = newbufline;

                System.arraycopy(this.bufcolumn, this.tokenBegin,
                    newbufcolumn, 0, this.bufsize - this.tokenBegin);
                System.arraycopy(this.bufcolumn, 0, newbufcolumn,
                    this.bufsize - this.tokenBegin, this.bufpos);
                this.bufcolumn = newbufcolumn;

                this.maxNextCharInd = this.bufpos +=
                    this.bufsize - this.tokenBegin;
            }
            else
            {
                System.arraycopy(this.buffer, this.tokenBegin, newbuffer, 0,
                    this.bufsize - this.tokenBegin);
                this.buffer = newbuffer;

                System.arraycopy(this.bufline, this.tokenBegin, newbufline, 0,
                    this.bufsize - this.tokenBegin);
                this.bufline = newbufline;

                System.arraycopy(this.bufcolumn, this.tokenBegin, newbufcolumn,
                    0, this.bufsize - this.tokenBegin);
                this.bufcolumn = newbufcolumn;

                this.maxNextCharInd = this.bufpos -= this.tokenBegin;
            }
        }
        catch (Throwable t)
        {
            throw new Error(t.getMessage());
        }

        this.bufsize += 2048;
        this.available = this.bufsize;
        this.tokenBegin = 0;
    }

    private void fillBuff() throws java.io.IOException {
        // Only when every slot up to available is filled does the buffer need wrapping or growing;
        // otherwise the read goes straight into the free space.
        if (this.maxNextCharInd == this.available) {
            if (this.available == this.bufsize) {
                // With more than 2048 free slots before the token start, reading wraps to index 0
                // and stops at tokenBegin; for example, with bufsize 4096 and tokenBegin 3000,
                // slots 0 to 2999 become available.
                if (this.tokenBegin > 2048) {
                    this.maxNextCharInd = this.bufpos = 0;
                    this.available = this.tokenBegin;
                }
                else if (this.tokenBegin < 0) {
                    // A negative tokenBegin means beginToken is reading, so no characters need
                    // keeping and the whole array is reused from 0.
                    this.maxNextCharInd = this.bufpos = 0;
                }
                else {
                    this.expandBuffer(false);
                }
            }
            else if (this.available > this.tokenBegin) {
                this.available = this.bufsize;
            }
            else if ((this.tokenBegin - this.available) < 2048) {
                // A wrapped buffer whose gap before the token is under 2048 slots is grown, which
                // moves the token to the front.
                this.expandBuffer(true);
            }
            else {
                this.available = this.tokenBegin;
            }
        }

        int i;
        try {

            if ((i = this.inputStream.read (this.buffer, this.maxNextCharInd,
                this.available - this.maxNextCharInd)) == -1) {

                // End of input closes the reader and is reported as an IOException, which the
                // catch below also handles.
                this.inputStream.close();
                throw new java.io.IOException();
            }
            this.maxNextCharInd += i;
        }
        catch(java.io.IOException e) {
            // Undoes the advance made by readChar; backup(0) wraps bufpos from -1 to the array
            // end.
            this.bufpos--;
            backup(0);
            // When beginToken hit the end, tokenBegin is still -1, so it is pointed at bufpos to
            // keep the position getters in range.
            if (this.tokenBegin == -1) {
                this.tokenBegin = this.bufpos;
            }
            throw e;
        }
    }

    /**
     * Start.
     */
    public final char beginToken () throws java.io.IOException {

        this.tokenBegin = -1;
        char c = readChar ();
        this.tokenBegin = bufpos;
        return c;
    }

    /**
     * Read a character.
     */
    public final char readChar () throws java.io.IOException {

        // Replayed characters already have their line and column stored, so they skip the position
        // update.
        if (this.inBuf > 0) {

            --this.inBuf;

            if (++this.bufpos == this.bufsize) {

                this.bufpos = 0;
            }
            return this.buffer[this.bufpos];
        }

        if (++this.bufpos >= this.maxNextCharInd) {

            fillBuff();
        }

        char c = this.buffer[this.bufpos];

        this.column++;

        // A line break takes effect on the character after it, so the newline itself keeps the old
        // line number; a CR followed by LF counts as one break.
        if (this.prevCharIsLF) {

            this.prevCharIsLF = false;
            this.line++;
            this.column = 1;

        } else if (this.prevCharIsCR) {

            this.prevCharIsCR = false;
            if (c == '\n') {

                this.prevCharIsLF = true;

            } else {

                this.line++;
                this.column = 1;
            }
        }

        /* Update line and column. */
        switch (c) {
        case '\r':

            this.prevCharIsCR = true;
            break;

        case '\n':

            this.prevCharIsLF = true;
            break;

        case '\t':

            this.column--;
            // Rounds up to the next tab stop: after abc, column 3 moves to 8 with a tab size of 8.
            this.column += (this.tabSize - (this.column % this.tabSize));
            break;

        default:

            break;
        }

        this.bufline[bufpos] = this.line;
        this.bufcolumn[this.bufpos] = this.column;

        return c;
    }

    /**
     * Return the column number of the end of the token.
     */
    public final int getEndColumn () {

        return this.bufcolumn[this.bufpos];
    }

    /**
     * Return the line number of the end of the token.
     */
    public final int getEndLine () {

        return this.bufline[this.bufpos];
    }

    /**
     * Return the column number of the start of the token.
     */
    public final int getBeginColumn () {

        return this.bufcolumn[this.tokenBegin];
    }

    /**
     * Return the line number of the start of the token.
     */
    public final int getBeginLine () {

        return this.bufline[this.tokenBegin];
    }

    /**
     * Backup a number of characters.
     */
    public final void backup(int amount) {

        // Backed-up characters are counted in inBuf and replayed by readChar; for example, bufpos
        // 1 backed up by 3 in a 4096 buffer becomes 4094.
        this.inBuf += amount;
        if ((this.bufpos -= amount) < 0)
        {
           this.bufpos += this.bufsize;
        }
    }

    /**
     * Constructor.
     */
    private CharStream (final java.io.Reader inputStream,
                        final int startLine,
                        final int startColumn,
                        final int buffersize)

    {
        this.bufpos = -1;
        this.column = 0;
        this.line = 1;
        this.prevCharIsCR = false;
        this.prevCharIsLF = false;
        this.maxNextCharInd = 0;
        this.inBuf = 0;
        this.tabSize = 8;
        this.inputStream = inputStream;
        this.line = startLine;
        // One less than the start column, because readChar increments before it records.
        this.column = startColumn - 1;
        this.bufsize = 4096;
        this.available = 4096;
        this.buffer = new char[4096];
        this.bufline = new int[4096];
        this.bufcolumn = new int[4096];
    }

    /**
     * Constructor.
     */
    public CharStream (final java.io.Reader inputStream,
                       final int startLine,
                       final int startColumn) {

        this (inputStream, startLine, startColumn, 4096);
    }

    /**
     * Reuses the character stream for a new reader. Reuses any existing
     * buffer of the default size.
     */
    public final void reInit (final java.io.Reader inputStream,
                              final int startLine,
                              final int startColumn,
                              final int buffersize) {

        this.inputStream = inputStream;
        this.line = startLine;
        this.column = startColumn - 1;

        // The arrays are kept only if they exist at the default 4096 length; a grown buffer is
        // replaced.
        if ((this.buffer == null) || (4096 != this.buffer.length)) {

            this.bufsize = 4096;
            this.available = 4096;
            this.buffer = new char[4096];
            this.bufline = new int[4096];
            this.bufcolumn = new int[4096];
        }
        this.prevCharIsCR = false;
        this.prevCharIsLF = false;
        this.maxNextCharInd = this.inBuf = this.tokenBegin = 0;
        bufpos = -1;
    }

    /**
     * Get token literal value.
     */
    public final String getImage() {

        // If the token wrapped past the array end, its tail and head are joined; with bufsize
        // 4096, tokenBegin 4094 and bufpos 1, the image is slots 4094, 4095, 0 and 1.
        if (this.bufpos >= this.tokenBegin) {

            return new String(this.buffer, this.tokenBegin,
                this.bufpos - this.tokenBegin + 1);

        } else {

            return new String(this.buffer, this.tokenBegin,
                this.bufsize - this.tokenBegin) + new String(this.buffer,
                0, this.bufpos + 1);
        }
    }

    /**
     * Constructor.
     */
    public CharStream () { }

    /**
     * Opens a source given either as a "file:" path or as any other URL.
     */
    public static ArchiveInput openSource (final String location)

            throws IOException {

        // A file: prefix is stripped and the rest is used as a local path, so file:data/in.bin
        // opens data/in.bin.
        if (location.startsWith ("file:")) {

            File file = new File (location.substring ("file:".length ()));
            return new FileAttachment (file);
        }

        URL url = new URL (location);
        URLConnection connection = url.openConnection ();
        String contentType = connection.getContentType ();
        int contentLength = connection.getContentLength ();
        ArchiveInput input;
        // An unknown length, reported as -1, gives an unbounded stream; otherwise the input is
        // bounded by the declared length.
        if (contentLength == -1) {

            input = new WrappedInputStream (connection.getInputStream ());

        } else {

            input = new EntryBytes (connection.getInputStream (),
                contentLength);
        }
        input.setMimeType (contentType);
        return input;
    }
}
