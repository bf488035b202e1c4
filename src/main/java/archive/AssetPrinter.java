package archive;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Prints an asset to a stream.
 */
final class AssetPrinter implements ReadableSource {

    /** Content of the asset. */
    String content;

    private PrintStream out;
    private String encoding;

    public AssetPrinter (final PrintStream out, final String encoding) {

        this.out = out;
        this.encoding = encoding;
    }

    public final boolean readInto (final ArchiveInput input,
                                   final String mimeType)

            throws IOException {

        /* Read the asset bytes into a buffer. */
        ByteArrayCollector collector = new ByteArrayCollector (
            (int) input.length ());
        // Must be set before getText so the bytes decode with the chosen charset.
        collector.setCharset (this.encoding);
        StreamUtils.copyAll (input, collector);

        /* Store the content. */
        this.content = collector.getText ();

        /* Output the content. */
        this.out.print (this.content);

        return true;
    }

    /**
     * A single asset, so the total and the count are both fixed at 1.
     */
    public final int total () {

        return 1;
    }

    public final int count () {

        return 1;
    }

    public final void close () { }
}
