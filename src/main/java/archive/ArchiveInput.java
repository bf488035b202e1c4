package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream of archive or service content. It may know its length, its MIME type and
 * whether it can seek.
 */
public abstract class ArchiveInput extends InputStream {
    private String mimeType;

    /**
     * Total length in bytes, or -1 if unknown.
     */
    public long length() throws IOException {
        return -1;
    }

    /**
     * Bytes left to read, or -1 if unknown.
     */
    public long remaining() {
        return -1;
    }

    public boolean isSeekable() {
        return false;
    }

    /**
     * Moves to the given offset of a seekable input and returns it.
     */
    public long seek(long offset) {
        throw new UnsupportedOperationException("The input cannot seek");
    }

    /**
     * The current offset, or -1 if unknown.
     */
    public long position() {
        return -1;
    }

    public String mimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The file name extension of the content, or null if unknown.
     */
    public String getExtension() {
        return null;
    }

    /**
     * Reads and drops the rest of the input.
     */
    public void finish() throws IOException {
        byte[] b = new byte[8192];
        while (read(b, 0, b.length) != -1);
    }
}
