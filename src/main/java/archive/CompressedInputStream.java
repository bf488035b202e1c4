/*
 * Reads archive entries from an underlying ArchiveInput through a BufferedDataReader, passing
 * bytes through unchanged or, after initInflater, inflating them with java.util.zip.Inflater.
 * resetTo starts an entry by setting its limit, read delivers at most that many bytes and folds
 * each one into a CRC32, and getCrc completes the entry's checksum. The readInt, readLong,
 * readBoolean and readString helpers read the buffer directly, so their bytes count toward neither
 * position nor the CRC.
 */
package archive;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

final class CompressedInputStream extends ArchiveInput {
    private ArchiveInput source;
    private long position;
    private long limit;
    private CRC32 crc;
    private Inflater inflater;
    private BufferedDataReader buffer;
    private byte[] scratch;
    private boolean closeSource;

    public CompressedInputStream(ArchiveInput input) {
        this(input, false);
    }

    @Override
    public final boolean isSeekable() {
        // Once an inflater exists the stream is not seekable, whatever the source supports.
        return inflater == null ? source.isSeekable() : false;
    }

    @Override
    public final long length() throws IOException {
        return source.length();
    }

    @Override
    public final long remaining() {
        return -1;
    }

    @Override
    public final long seek(long offset) {
        try {
            // seek declares no checked exceptions, so failures leave through rethrow unchanged.
            if (!isSeekable()) throw new IOException("Cannot seek in compressed stream");
            if (offset == source.length()) return offset;
            long result = source.seek(offset);
            // Buffered bytes belong to the old position and must be dropped after the source
            // moves.
            buffer.clear();
            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final long position() {
        return -1;
    }

    @Override
    public final void close() throws IOException {
        if (source == null) return;
        if (closeSource) source.close();
        source = null;
    }

    public final long seekInternal(long offset) throws IOException {
        if (offset == source.length()) return offset;
        long result = source.seek(offset);
        // Unlike seek, this also resets the inflater and CRC so the next entry starts fresh.
        if (inflater != null) inflater.reset();
        crc.reset();
        buffer.clear();
        return result;
    }

    public final void initInflater() {
        inflater = new Inflater();
        buffer.buffer = new byte[4096];
    }

    public final boolean readBoolean() throws IOException {
        buffer.readFully(scratch, 0, 1, true);
        return scratch[0] == 0 ? false : true;
    }

    public final String readString() throws IOException {
        final int length = this.readInt();
        // A zero length yields null, not an empty string; other lengths are decoded as UTF-8.
        if (length == 0) return null;
        byte[] bytes = new byte[length];
        buffer.readFully(bytes, 0, length, true);
        return new String(bytes, "UTF-8");
    }

    public final int readInt() throws IOException {
        buffer.readFully(scratch, 0, 4, true);
        return ByteCodec.readInt(scratch, 0);
    }

    public final long readLong() throws IOException {
        buffer.readFully(scratch, 0, 8, true);
        return ByteCodec.readLong(scratch, 0);
    }

    public final long getCrc() throws IOException {
        if (inflater != null) {
            while (!inflater.finished()) readInternal(scratch, 0, scratch.length);
        }
        return crc.getValue();
    }

    public final void resetTo(long newLimit) {
        position = 0;
        limit = newLimit;
        crc.reset();
        if (inflater != null) inflater.reset();
    }

    @Override
    public final int read() throws IOException {
        int count = this.read(scratch, 0, 1);
        while (count == 0) count = this.read(scratch, 0, 1);
        if (count == -1) return -1;
        int value = scratch[0];
        // Maps the signed byte to 0..255, so -1 becomes 255.
        if (value < 0) value += 256;
        return value;
    }

    @Override
    public final int read(byte[] bytes, int offset, int length) throws IOException {
        // Once the entry's limit is reached there is nothing left to read in it.
        if (position >= limit) return -1;
        // Until resetTo runs, limit is still -1, so the check above ends every read.
        int count = readInternal(bytes, offset, length);
        while (count == 0) count = readInternal(bytes, offset, length);
        return count;
    }

    private int readInternal(byte[] bytes, int offset, int length) throws IOException {
        // Clamps the request to what is left of the entry: position 90, limit 100 and length 50
        // give length 10.
        if (position + length > limit) length = (int) (limit - position);
        if (inflater == null) {
            int count = buffer.readFully(bytes, offset, length, false);
            if (count == -1) return -1;
            if (count == 0) return 0;
            crc.update(bytes, offset, count);
            position += count;
            return count;
        }
        // Hands every buffered byte to the inflater and marks them consumed, although the inflater
        // may not use them all.
        if (inflater.needsInput()) {
            buffer.fillBuffer();
            inflater.setInput(buffer.buffer, buffer.pos, buffer.available());
            buffer.pos += buffer.available();
        }
        try {
            int inflated = inflater.inflate(bytes, offset, length);
            if (inflated > 0) {
                crc.update(bytes, offset, inflated);
                position += inflated;
            }
            if (inflater.finished()) {
                // Give back input bytes the inflater did not consume.
                int unused = inflater.getRemaining();
                // Moving pos back returns, for example, 12 unconsumed bytes to the buffer so the
                // next read sees what follows the compressed data.
                buffer.pos -= unused;
            }
            return inflated;
        } catch (Throwable e) {
            // Inflater errors such as a bad compressed format reach callers as an IOException with
            // the same message.
            throw new IOException(e.getMessage());
        }
    }

    private CompressedInputStream(ArchiveInput input, boolean closeInput) {
        source = input;
        position = 0;
        limit = -1;
        buffer = new BufferedDataReader(input);
        scratch = new byte[8];
        crc = new CRC32();
        inflater = null;
        closeSource = false;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
