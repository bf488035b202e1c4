/*
 * Frames messages for the wire and reads replies. Each Content part is written as a 16-byte
 * preamble, then its optional UTF-8 type text, then its data. sendOverHttp puts an HTTP POST
 * header in front of the parts, with a Content-Length computed from the same layout, while
 * sendMessage writes the parts alone. readHttpReply parses an HTTP response and picks a DIME or
 * plain message reader. The static url must be set through setUrl before sendOverHttp; SSL and
 * socket errors become ExIO and other failures are rethrown unchanged.
 */
package arc.network;

import archive.Base64Encoder;
import archive.ByteCodec;
import archive.Connection;
import archive.Content;
import archive.DimeMessageReader;
import archive.HttpResponseParser;
import archive.LineReader;
import archive.Message;
import archive.MessageReader;
import archive.MessageStream;
import archive.ProgressListener;
import archive.StreamUtils;
import arc.http.HttpRequest;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

public final class Network {

    /**
     * Static and shared by all callers. It stays null until setUrl is called, and sendOverHttp
     * fails while it is null.
     */
    private static String url = null;

    public static MessageStream fromStream(InputStream in) {
        return new MessageReader(in);
    }

    /**
     * A null parse result raises ExIO, and a response without content raises an exception. A
     * Content-Type of application/dime in any case selects the DIME reader, otherwise the default
     * reader is used. A missing Connection header or "close" marks the reader finished.
     */
    public static MessageStream readHttpReply(InputStream streamIn) throws ExIO {
        try {
            try {
                LineReader lineReader = new LineReader(streamIn);
                HttpRequest httpResponse;
                if ((httpResponse = HttpResponseParser.parseResponse(lineReader)) == null) {
                    throw new ExIO("No HTTP data available.");
                }
                if (!httpResponse.hasContent()) {
                    throw new Exception("HTTP-SVC reply missing message content.");
                }
                MessageStream messageIn;
                if (httpResponse.getValue("Content-Type").equalsIgnoreCase("application/dime")) {
                    messageIn = new DimeMessageReader(new DataInputStream(httpResponse.getContent()));
                } else {
                    messageIn = Network.fromStream(httpResponse.getContent());
                }
                String connectionValue;
                if (((connectionValue = httpResponse.getValue("Connection")) == null) || (connectionValue.equalsIgnoreCase("close"))) {
                    messageIn.setFinished(true);
                }
                return messageIn;
            } catch (SSLException err) {
                throw new ExIO(err.getMessage());
            } catch (SocketException err) {
                throw new ExIO(err.getMessage());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Counts 16 preamble bytes plus the UTF-8 type length plus the data size for each part, the
     * same bytes writeParts emits. For example, a part with type "a" and 100 data bytes plus a
     * part with no type and 0 bytes gives (16+1+100)+(16+0)=133. Any part of unknown size (-1)
     * makes the result Integer.MAX_VALUE at once.
     */
    private static long estimateSize(Message message) {
        long estimate = 0;
        Content content;
        Iterator contents;
        contents = message.contents();
        while (contents.hasNext()) {
            content = (Content) contents.next();
            estimate += 16;
            if (content.size() == -1) {
                return Integer.MAX_VALUE;
            }
            if (content.type != null) {
                try {
                    estimate += content.type.getBytes("UTF-8").length;
                } catch (Throwable ignore) {
                }
            }
            estimate += content.size();
        }
        return estimate;
    }

    public static void setUrl(String url) {
        Network.url = url;
    }

    public static void sendOverHttp(String host, int port, int protocol, boolean useProxyServer, String proxyUser, String proxyPassword, String cookie, Connection conn, Message message, ProgressListener listener) {
        String uri;
        try {
            try {
                switch (protocol) {
                    case 1:
                        uri = Network.url;
                        break;
                    case 2:
                        uri = Network.url;
                        break;
                    default:
                        throw new Exception("Invalid HTTP protocol: " + protocol);
                }
                if (uri == null) {
                    throw new Exception("Cannot send messages via HTTP. HTTP URL not initialized.");
                }
                long messageSize;
                messageSize = Network.estimateSize(message);
                OutputStream conn_outStream = conn.getOutput();
                // The header and the parts go to the same connection stream, header first.
                PrintStream conn_out = new PrintStream(conn_outStream);
                String hdrStr;
                {
                    hdrStr = "POST ";
                    if (protocol == 1) {
                        hdrStr = hdrStr + "http://";
                    } else {
                        hdrStr = hdrStr + "https://";
                    }
                    hdrStr = hdrStr + host + ":" + port + uri + " HTTP/1.1\r\n";
                    hdrStr = hdrStr + "Host: " + host + ":" + port + "\r\n";
                    hdrStr = hdrStr + "User-Agent: Mediaflux/3.0\r\n";
                    hdrStr = hdrStr + "Connection: " + "keep-alive" + "\r\n";
                    hdrStr = hdrStr + "Keep-Alive: 300" + "\r\n";
                    // Proxy headers are added only when a proxy is used, and Proxy-Authorization
                    // only when a proxy user is given; it carries "user:password" encoded in
                    // Base64 for Basic authentication.
                    if (useProxyServer) {
                        hdrStr = hdrStr + "Proxy-Connection: " + "keep-alive" + "\r\n";
                        if (proxyUser != null) {
                            hdrStr = hdrStr + "Proxy-Authorization: Basic " + Base64Encoder.encode(proxyUser + ":" + proxyPassword) + "\r\n";
                        }
                    }
                    if (cookie != null) {
                        hdrStr = hdrStr + "Cookie: " + cookie + "\r\n";
                    }
                    hdrStr = hdrStr + "Content-Type: application/mflux\r\n";
                    hdrStr = hdrStr + "Content-Length: " + messageSize + "\r\n";
                    // The blank line ends the header block; the framed parts follow directly as
                    // the body.
                    hdrStr = hdrStr + "\r\n";
                }
                conn_out.print(hdrStr);
                Network.writeParts(conn, conn_outStream, message, listener);
            } catch (SSLException err) {
                throw new ExIO(err.getMessage());
            } catch (SocketException err) {
                throw new ExIO(err.getMessage());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the framed parts with no HTTP header and no progress listener; the size estimate is
     * computed but not used.
     */
    public static void sendMessage(Connection conn, Message message) throws IOException {
        Network.estimateSize(message);
        Network.writeParts(conn, conn.getOutput(), message, null);
    }

    /**
     * Writes each part in iteration order and closes it after its data is copied. Content kind 2
     * sets the last flag. The parts-remaining field counts down from count()-1, so three parts
     * carry 2, 1 and 0. The message is released in the finally block even when writing fails.
     */
    private static void writeParts(Connection conn, OutputStream out, Message message, ProgressListener listener) throws IOException {
        try {
            // Reused for every part; each of its 16 bytes is overwritten per part, so it needs no
            // clearing.
            byte[] preambleBytes = new byte[16];
            int contentsRemaining = message.count() - 1;
            Content content;
            int i = 0;
            Iterator contents = message.contents();
            while (contents.hasNext()) {
                content = (Content) contents.next();
                boolean isLast;
                if (content.kind == 2) {
                    isLast = true;
                } else {
                    isLast = false;
                }
                long dataLen = content.size();
                byte[] typeBytes;
                if (content.type == null) {
                    typeBytes = null;
                } else {
                    typeBytes = content.type.getBytes("UTF-8");
                }
                // 16-byte preamble: marker, flag, data length, parts remaining, text length
                int offset = ByteCodec.writeByte(preambleBytes, 0, (byte) 1);
                offset = ByteCodec.writeByte(preambleBytes, offset, (byte) (isLast ? 1 : 0));
                offset = ByteCodec.writeLong(preambleBytes, offset, dataLen);
                offset = ByteCodec.writeInt(preambleBytes, offset, contentsRemaining--);
                // The type length is stored in two bytes as a short, making 1+1+8+4+2 = 16 bytes.
                ByteCodec.writeShort(preambleBytes, offset, (typeBytes == null ? (short) 0 : (short) typeBytes.length));
                out.write(preambleBytes, 0, 16);
                if (typeBytes != null) {
                    out.write(typeBytes, 0, typeBytes.length);
                }
                // Progress is reported only from the second part on, and only when both a listener
                // and a connection are present; otherwise the data is copied plainly.
                if ((i <= 0) || (listener == null) || (conn == null)) {
                    StreamUtils.copy(content.stream, out, dataLen);
                } else {
                    // Flushes the preamble and type bytes before progress reporting starts for
                    // this part's data.
                    out.flush();
                    conn.reportProgress(listener, dataLen, true);
                    try {
                        StreamUtils.copy(content.stream, out, dataLen);
                        out.flush();
                    } finally {
                        // In finally so progress reporting stops even when the copy fails.
                        conn.stopProgress();
                    }
                }
                content.close();
                i++;
            }
            // Flushes once more after the last part so no buffered bytes remain.
            out.flush();
        } finally {
            message.release();
        }
    }

    /** A connection failed while a message was sent or received. */
    public static class ExIO extends IOException {
        public ExIO(String message) {
            super(message);
        }
    }

    /** The connection ended before a whole message was read. */
    public static class ExEOS extends EOFException {
        public ExEOS() {
            super("Unexpected end of stream");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as an unchecked type at each call site, so checked
        // exceptions pass through undeclared.
        throw (T) thrown;
    }
}
