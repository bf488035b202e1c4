/*
 * Adapts a ByteArrayCollector as a ReadableSource: readInto copies the whole input into the
 * collector and ignores the MIME type, and it reports one item in total and one item read.
 */
package archive;

import java.io.IOException;

final class ContentCollector implements ReadableSource {
    private ByteArrayCollector collector;

    public ContentCollector(final ByteArrayCollector collector) {
        this.collector = collector;
    }

    public final boolean readInto(final ArchiveInput in, final String mimeType) throws IOException {
        StreamUtils.copyAll(in, this.collector);
        return true;
    }

    public final int total() {
        return 1;
    }

    public final int count() {
        return 1;
    }

    public final void close() {
    }
}
