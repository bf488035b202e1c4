package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * A window of a known number of bytes over a stream that is shared with what follows. Once the
 * window is read, -1 is returned without touching the stream; close reads the rest of the window
 * and leaves the stream open.
 */
public final class EntryBytes extends ArchiveInput {
    private InputStream in;
    private long size;
    private long read;

    public EntryBytes(InputStream in, long size) {
        this.in = in;
        this.size = size;
    }

    @Override
    public int read() throws IOException {
        if (read >= size)
            return -1;
        int b = in.read();
        if (b != -1)
            read++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (read >= size)
            return -1;
        if (len > size - read)
            len = (int) (size - read);
        int n = in.read(b, off, len);
        if (n > 0)
            read += n;
        return n;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long remaining() {
        return size - read;
    }

    @Override
    public void close() throws IOException {
        finish();
    }
}
