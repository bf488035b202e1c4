package archive;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Collects console text and hands it to the terminal in chunks. run() does the hand-off and must
 * execute on the event thread.
 */
final class LineBuffer implements Runnable {
    private StringBuffer buffer;
    private ConsoleStream stream;

    LineBuffer(final ConsoleStream stream) {
        this.stream = stream;
        this.buffer = new StringBuffer(1024);
    }

    final void append(final byte[] b, final int off, final int len) {
        // The byte path flushes before appending once 1024 chars are held, so one large append can
        // still push the buffer past 1024.
        if (this.buffer.length() >= 1024) {
            this.flush();
        }
        this.buffer.append(new String(b, off, len));
    }

    final void append(final char c) {
        this.buffer.append(c);
    }

    final void appendLine(final char c, final boolean b) {
        this.buffer.append(c);
        this.buffer.append('\n');
    }

    final void append(final char[] s) {
        this.buffer.append(s);
    }

    final void appendLine(final char[] s, final boolean b) {
        this.buffer.append(s);
        this.buffer.append('\n');
    }

    final void append(final String s) {
        this.buffer.append(s);
    }

    final void appendLine(final String s, final boolean b) {
        this.buffer.append(s);
        this.buffer.append('\n');
    }

    public final void flushIfLarge() {
        // The println path uses a higher threshold of 2048 chars.
        if (this.buffer.length() > 2048) {
            this.flush();
        }
    }

    public final void flush() {
        // Retries until the buffered text has been handed to the terminal on the event thread.
        boolean flushed = false;
        // Interruption is swallowed and the hand-off is tried again; an error thrown by run() goes
        // to the caller. flush returns only after one run() completes normally.
        while (!flushed) {
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    this.run();
                }
                else {
                    // The caller blocks until run has finished on the event thread.
                    SwingUtilities.invokeAndWait(this);
                }
                flushed = true;
            }
            catch (InterruptedException ex) {}
            catch (InvocationTargetException ex) {
                throw new RuntimeException(ex.getCause());
            }
        }
    }

    public final void run() {
        this.stream.owner.append(this.buffer.toString());
        // The buffer is cleared only after append returns, so if append throws, the same text is
        // appended again on the retry.
        this.buffer.delete(0, this.buffer.length());
    }
}
