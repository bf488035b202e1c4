/*
 * Serves size zero bytes with no backing data; a read count gives remaining and makes reads return
 * -1 once it reaches size.
 */
package archive;

import java.util.Arrays;

/**
 * An input of the given number of zero bytes.
 */
public final class EmptyChunkStream extends ArchiveInput {
    private long size;
    private long read;

    public EmptyChunkStream(long size) {
        this.size = size;
    }

    @Override
    public int read() {
        if (read >= size)
            return -1;
        read++;
        return 0;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (read >= size)
            return -1;
        // Clamps to what is left: size 10, 7 read, len 5 fills 3.
        if (len > size - read)
            len = (int) (size - read);
        Arrays.fill(b, off, off + len, (byte) 0);
        read += len;
        return len;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long remaining() {
        return size - read;
    }
}
