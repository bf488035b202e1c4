/*
 * Adapts a RandomAccessFile as an OutputStream that can seek. Writes and close go directly to the
 * file and share its position, so a seek sets where the next write lands.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes straight through to a RandomAccessFile, so a seek never leaves bytes behind in a buffer.
 */
public final class RandomAccessOutput extends OutputStream implements SeekableOutput {
    private RandomAccessFile file;

    public RandomAccessOutput(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Always true, because the wrapped file can seek.
     */
    public boolean supportsRandomAccess() {
        return true;
    }

    public void seek(long offset) throws IOException {
        file.seek(offset);
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Closing the stream also closes the file it wraps.
        file.close();
    }
}
