package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through to a stream that is shared with the entries after this one, so closing
 * leaves it open. Length, remaining count, MIME type and finish come from the stream when it is an
 * ArchiveInput.
 */
public final class EntryStream extends ArchiveInput {
    private InputStream source;

    public EntryStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public long length() throws IOException {
        return source instanceof ArchiveInput ? ((ArchiveInput) source).length() : -1;
    }

    @Override
    public long remaining() {
        return source instanceof ArchiveInput ? ((ArchiveInput) source).remaining() : -1;
    }

    @Override
    public String mimeType() {
        return source instanceof ArchiveInput ? ((ArchiveInput) source).mimeType() : super.mimeType();
    }

    @Override
    public void finish() throws IOException {
        if (source instanceof ArchiveInput)
            ((ArchiveInput) source).finish();
        else
            super.finish();
    }

    @Override
    public void close() {
    }
}
