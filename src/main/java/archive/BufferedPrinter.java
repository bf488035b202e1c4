/*
 * Wraps a given output stream in a 1024-byte buffer and exposes it as the public PrintStream out,
 * through which callers write text.
 */
package archive;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public final class BufferedPrinter extends Base {
    public PrintStream out;

    public BufferedPrinter(OutputStream stream) {
        this(stream, 1024);
    }

    private BufferedPrinter(OutputStream stream, int bufferSize) {
        super();
        // This PrintStream has no auto-flush, so buffered output reaches the wrapped stream only
        // when the buffer fills or a caller flushes or closes out.
        this.out = new PrintStream(new FilterOutputStream(new BufferedOutputStream(stream, 1024)));
    }
}
