/*
 * Routes console output into a Console through a LineBuffer. The print overloads only append to
 * the buffer, and the println overloads append a line and hand the buffer over once it holds more
 * than 2048 chars. flush hands it over at once, and LineBuffer always runs that hand-off on the
 * event thread. Raw byte writes made on the event thread skip the buffer and go straight to owner.
 */
package archive;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

/**
 * PrintStream for a Console. Every print and println override sends text into lineBuffer, and
 * write sends it there or straight to the owner.
 */
final class ConsoleStream extends PrintStream {
    /**
     * Holds text between hand-offs; it is built with this stream so that LineBuffer.run can reach
     * owner through the stream's owner field.
     */
    private LineBuffer lineBuffer;
    /**
     * Receives all text, either from LineBuffer.run on the event thread or directly from write
     * when write is called on that thread.
     */
    final Console owner;

    public ConsoleStream(final Console owner) {
        // The wrapped stream discards every write, so text reaches the terminal only through the
        // overrides in this class.
        super(OutputStream.nullOutputStream());
        // Created after super returns because it needs this; LineBuffer reads owner only when
        // flushing, which happens after construction finishes.
        this.lineBuffer = new LineBuffer(this);
        this.owner = owner;
    }

    /**
     * Appends the same words String.valueOf gives. Like every print overload here it never
     * flushes, so printed text waits for a later println, flush or large byte write.
     */
    public final void print(final boolean b) {
        if (b) {
            this.lineBuffer.append("true");
        }
        else {
            this.lineBuffer.append("false");
        }
    }

    public final void print(final char c) {
        this.lineBuffer.append(c);
    }

    public final void print(final char[] s) {
        this.lineBuffer.append(s);
    }

    public final void print(final double d) {
        this.lineBuffer.append(String.valueOf(d));
    }

    public final void print(final float f) {
        this.lineBuffer.append(String.valueOf(f));
    }

    public final void print(final int i) {
        this.lineBuffer.append(String.valueOf(i));
    }

    public final void print(final long l) {
        this.lineBuffer.append(String.valueOf(l));
    }

    /**
     * A null o prints "null", as in PrintStream.
     */
    public final void print(final Object o) {
        this.lineBuffer.append(String.valueOf(o));
    }

    public final void print(final String s) {
        this.lineBuffer.append(s);
    }

    /**
     * Adds a newline, then hands the buffer over only if it now holds more than 2048 chars;
     * shorter output stays until a later flush.
     */
    public final void println() {
        this.lineBuffer.append('\n');
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final boolean b) {
        if (b) {
            this.lineBuffer.appendLine("true", true);
        }
        else {
            this.lineBuffer.appendLine("false", true);
        }
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final char c) {
        this.lineBuffer.appendLine(c, true);
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final char[] s) {
        this.lineBuffer.appendLine(s, true);
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final double d) {
        this.lineBuffer.appendLine(String.valueOf(d), true);
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final float f) {
        this.lineBuffer.appendLine(String.valueOf(f), true);
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final int i) {
        this.lineBuffer.appendLine(String.valueOf(i), true);
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final long l) {
        this.lineBuffer.appendLine(String.valueOf(l), true);
        this.lineBuffer.flushIfLarge();
    }

    public final void println(final Object o) {
        this.lineBuffer.appendLine(String.valueOf(o), true);
        this.lineBuffer.flushIfLarge();
    }

    /**
     * appendLine adds the text and a newline. For example, 2000 buffered chars plus a 100-char
     * line give 2101 and flush, while 2000 plus a 40-char line give 2041 and stay buffered.
     */
    public final void println(final String s) {
        this.lineBuffer.appendLine(s, true);
        this.lineBuffer.flushIfLarge();
    }

    /**
     * Blocks until the buffered text has reached owner on the event thread; LineBuffer retries the
     * hand-off when interrupted.
     */
    public final void flush() {
        this.lineBuffer.flush();
    }

    public final void write(final byte[] b, final int off, final int len) {
        // On the event thread the text goes straight to the terminal; elsewhere it is buffered.
        if (SwingUtilities.isEventDispatchThread()) {
            // Text already waiting in lineBuffer is not flushed first, so this text reaches the
            // terminal ahead of it.
            this.owner.append(new String(b, off, len));
        }
        else {
            // Off the event thread, LineBuffer first flushes if it already holds at least 1024
            // chars and then appends; the bytes are decoded with the platform default charset.
            this.lineBuffer.append(b, off, len);
        }
    }

    public final void write(final int b) {
        if (SwingUtilities.isEventDispatchThread()) {
            // The int is cast to char, keeping its low 16 bits, so each call adds exactly one
            // char; for example, 65 gives 'A'.
            this.owner.append("" + (char) b);
        }
        else {
            this.lineBuffer.append((char) b);
        }
    }
}
