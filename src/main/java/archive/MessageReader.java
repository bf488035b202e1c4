package archive;

import arc.network.Network;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reader for messages in a stream.
 */
public final class MessageReader implements MessageStream {

    private InputStream input;
    /**
     * Stays -1 until the first header is read, then holds the count taken from the latest header.
     */
    private int remaining;
    private Vector frames;
    private byte[] header;
    private boolean finished = false;
    private Content current;
    private ProgressListener handler;

    /**
     * Constructor.
     */
    public MessageReader (final InputStream stream) {

        // Headers and content bodies are all read from this one wrapped stream, so they must be
        // consumed in order.
        this.input = new EntryStream (stream);
        this.remaining = -1;
        this.frames = null;
        // Fixed 16-byte header: version (1 byte at 0), flags (1 at 1), size (8 at 2), remaining (4
        // at 10) and MIME type length (2 at 14).
        this.header = new byte[16];
        this.current = null;
        this.handler = null;
    }

    /**
     * Checks whether the stream has more contents.
     */
    public final boolean hasMore () {

        // -1 means no header has been read yet, so one is always expected.
        if (this.remaining == -1) {

            return true;

        } else if (this.remaining > 0) {

            return true;

        } else {

            return false;
        }
    }

    /**
     * Reads content from the stream.
     *
     * @return Next content in the stream, or null when there is none.
     */
    public final Content readContent () {

        try {

            short type_len;
            long size;
            byte flags;
            String mime_type;

            /* Read content headers from the stream. */
            if (hasMore ()) {

                /* Read header from the stream. */
                readFully (this.header, 16);

                /* Check the protocol version is supported and read the
                 * header fields. */
                byte protocol_version;
                // Only version 1 is accepted, and the check runs before any other field is read.
                if ((protocol_version = ByteCodec.readByte (this.header, 0))
                    != 1) {

                    throw (new Exception
                        ("Unsupported network protocol version (" +
                        protocol_version + ") received from server."));
                }
                flags = ByteCodec.readByte (this.header, 1);
                size = ByteCodec.readLong (this.header, 2);
                // The count in each header decides whether hasMore allows another read; 0 ends the
                // sequence.
                this.remaining = ByteCodec.readInt (this.header, 10);
                type_len = ByteCodec.readShort (this.header, 14);

                /* Read the MIME type. */
                if (type_len == 0) {

                    mime_type = "content/unknown";

                } else {

                    byte[] type_bytes;
                    // A type of 16 bytes or fewer reuses the header buffer, which is safe because
                    // every header field has already been extracted.
                    if (type_len <= this.header.length) {

                        type_bytes = this.header;

                    } else {

                        type_bytes = new byte[type_len];
                    }
                    readFully (type_bytes, type_len);
                    mime_type = new String (type_bytes, 0, type_len,
                        "UTF-8");
                }

                /* Create the content. */
                ArchiveInput content;
                // A size of -1 marks a content of unknown length.
                if (size == -1) {

                    content = new WrappedInputStream (this.input);

                } else {

                    content = new EntryBytes (this.input, size);
                }
                int disposition = 1;
                // Flag bit 0 selects disposition 3; otherwise it is 1.
                if ((flags & 1) == 1) {

                    disposition = 3;
                }
                Content result = new Content (1, mime_type, content,
                    disposition);
                // Kept so drain can close it before reading further headers.
                this.current = result;
                return result;

            } else {

                return null;
            }

        } catch (Throwable thrown) {

            // Throws checked exceptions such as IOException unchanged without declaring them; the
            // return type only lets the call sit after "throw".
            throw MessageReader.<RuntimeException>rethrow (thrown);
        }
    }

    /**
     * Reads exactly the requested number of bytes into the supplied buffer,
     * failing if the stream ends first.
     *
     * @param buffer Buffer to read bytes into.
     * @param size Number of bytes to read ( less than or equal to buffer
     * length ).
     */
    private void readFully (final byte[] buffer, final int size)

            throws IOException {

        int offset = 0;
        // read may return fewer bytes than asked, so it loops until exactly size bytes are in; end
        // of stream first raises Network.ExEOS.
        while (offset < size) {

            int n = this.input.read (buffer, offset, size - offset);
            if (n == -1) {

                throw (new Network.ExEOS ());
            }
            offset += n;
        }
    }

    /**
     * Returns the remaining count read from the last header.
     *
     * @return Remaining count, or -1 before the first header.
     */
    public final int getRemaining () {

        return this.remaining;
    }

    /**
     * Sets the closure status to finished.
     */
    public final void setFinished (final boolean final_message) {

        this.finished = true;
    }

    /**
     * Checks whether the last content has been supplied.
     */
    public final boolean isFinished () {

        return this.finished;
    }

    /**
     * Closes the current content, and consumes all of the remaining contents
     * without storing them.
     */
    public final void drain () throws IOException {

        /* Close the current content if possible. */
        if (this.current != null) {

            // Its body shares the input with the next header, so it is closed before any further
            // header is read.
            this.current.close ();
        }

        /* Consume all the contents. */
        Content content;
        // Stops once a header reports 0 remaining.
        while ((content = readContent ()) != null) {
            content.close ();
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (
        final Throwable thrown) throws T {

        throw (T) thrown;
    }
}
