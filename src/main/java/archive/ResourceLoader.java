package archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the resource at a URL.
 */
public final class ResourceLoader {
    /**
     * The length of the returned input is the content length, or -1 if unknown; its MIME type is
     * the content type.
     */
    public static ArchiveInput open(String url) throws IOException {
        final URLConnection c = new URL(url).openConnection();
        final InputStream in = c.getInputStream();
        final long length = c.getContentLengthLong();
        ArchiveInput input = new ArchiveInput() {
            public int read() throws IOException {
                return in.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            public long length() {
                return length;
            }

            public void close() throws IOException {
                in.close();
            }
        };
        input.setMimeType(c.getContentType());
        return input;
    }
}
