/*
 * Decodes an HTTP-style chunked body one byte at a time. When the current chunk is used up, read
 * takes the next non-empty line from the source, parses its leading hexadecimal size and then
 * passes through that many bytes. A zero size marks the end, after which every read returns -1.
 * Line splitting is shared with LineReader.readLineInto, and chunkRemaining counts the bytes still
 * owed in the current chunk.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {
    private InputStream source;
    private StringBuffer lineBuffer;
    private long chunkRemaining;
    private boolean endOfData;

    public ChunkedInputStream(InputStream source) {
        super();
        this.source = source;
        this.chunkRemaining = 0;
        this.lineBuffer = new StringBuffer();
        this.endOfData = false;
    }

    @Override
    public final int read() throws IOException {
        try {
            if(!this.endOfData && this.chunkRemaining == 0) {
                String sizeLine;
                // Blank lines between chunks are skipped until the next size line.
                for(sizeLine = this.readChunkLine(this.source); sizeLine == null; sizeLine = this.readChunkLine(this.source)) {
                }

                int spaceIndex = sizeLine.indexOf(32);
                // Text after the first space is ignored when the size is parsed, so a size line
                // "1a ext" sets chunkRemaining to 26.
                this.chunkRemaining = Long.parseLong(spaceIndex == -1 ? sizeLine : sizeLine.substring(0, spaceIndex), 16);
                if(this.chunkRemaining == 0) {
                    this.endOfData = true;
                }
            }
        }
        catch(Throwable e) {
            // Any failure while reading or parsing the size line, such as a NumberFormatException
            // from a non-hex size, is rethrown as an IOException that carries only the message.
            throw new IOException("Failed with chunked input stream: " + e.getLocalizedMessage());
        }

        if(this.endOfData) {
            return -1;
        }

        int value = this.source.read();
        // If the source ends in the middle of a chunk, -1 is returned and chunkRemaining is left
        // unchanged.
        if(value == -1) {
            return -1;
        }

        --this.chunkRemaining;
        return value;
    }

    /**
     * Clears and reuses lineBuffer, then returns null for an empty line so the loop in read skips
     * the CRLF that follows each chunk's data.
     */
    private String readChunkLine(InputStream stream) throws IOException {
        this.lineBuffer.setLength(0);
        LineReader.readLineInto(stream, this.lineBuffer);
        String text = this.lineBuffer.toString();
        if(text.length() == 0) {
            return null;
        }

        return text;
    }
}
