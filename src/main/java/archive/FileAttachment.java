/*
 * Reads a local file through a RandomAccessFile opened read-only, whose file pointer is the read
 * position, so seek and position let callers move around freely and remaining is the length minus
 * the pointer.
 */
package archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;

/**
 * The content of a local file, with random access.
 */
public class FileAttachment extends ArchiveInput {
    private RandomAccessFile file;

    public FileAttachment(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    /**
     * SneakyThrows lets the IOException from the file escape although the overridden signature
     * declares none.
     */
    @Override
    @SneakyThrows
    public long remaining() {
        return file.length() - file.getFilePointer();
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    @SneakyThrows
    public long seek(long offset) {
        file.seek(offset);
        return offset;
    }

    @Override
    @SneakyThrows
    public long position() {
        return file.getFilePointer();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
