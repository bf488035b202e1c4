package archive;

import java.io.ByteArrayOutputStream;

/**
 * A growing in-memory output that can be reused.
 */
public final class ByteBuffer extends ByteArrayOutputStream {
    public ByteBuffer(int initialSize) {
        super(initialSize);
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    /**
     * Empties the buffer, with room for at least the given size.
     */
    public void reset(int initialSize) {
        if (buf.length < initialSize)
            buf = new byte[initialSize];
        reset();
    }
}
