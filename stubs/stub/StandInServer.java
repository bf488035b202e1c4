// A stand-in for the data-management server, written for this project's tests (not the real server).
package stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small stand-in for the data-management server that the client talks to, for this project's
 * tests and for trying the client by hand. It listens on 127.0.0.1 only: TCP/IP with the native
 * framing of parts, HTTP and HTTPS carrying the same parts in a POST. The services are in
 * {@link Services}.
 *
 * <p>Settings (command-line {@code key=value}, or system properties {@code -Dstub.key=value}):
 * {@code tcp.port}, {@code http.port}, {@code https.port} (0 = any free port, -1 = off; defaults
 * 1967, 8080, 8443), {@code users} (comma-separated {@code domain:user:password}, default
 * {@code system:manager:change_me}), {@code storage} (a folder for the data and the TLS key pair;
 * memory only when absent), {@code session.timeout} (seconds, default 600), {@code uuid} (the
 * route of this server for {@code peer}, default 1), {@code verbose} (true logs each request).
 */
public final class StandInServer implements Closeable {

    /** One part of a message: MIME type (may be null), data, and the source path the request named. */
    record Part(String type, byte[] data, String source) {
    }

    private static final String PASS = "stand-in";
    /** The key store made for servers without a storage folder; made once per JVM. */
    private static File sharedKeyStore;

    private final Services services;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final int tcpPort;
    private final int httpPort;
    private final int httpsPort;

    /** Starts with TCP/IP, HTTP and HTTPS on free ports, memory storage, user system:manager:change_me. */
    public static StandInServer start() {
        return start("system:manager:change_me");
    }

    /** As {@link #start()}, with the given users, each {@code domain:user:password}. */
    public static StandInServer start(String... users) {
        Properties p = new Properties();
        p.setProperty("tcp.port", "0");
        p.setProperty("http.port", "0");
        p.setProperty("https.port", "0");
        p.setProperty("users", String.join(",", users));
        try {
            return new StandInServer(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Properties p = new Properties();
        p.setProperty("tcp.port", "1967");
        p.setProperty("http.port", "8080");
        p.setProperty("https.port", "8443");
        p.setProperty("users", "system:manager:change_me");
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("stub.")) {
                p.setProperty(k.substring(5), System.getProperty(k));
            }
        }
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 1) {
                System.err.println("usage: StandInServer [tcp.port=N] [http.port=N] [https.port=N] [users=domain:user:password,...] [storage=DIR] [session.timeout=S] [uuid=ID] [verbose=true]");
                System.exit(1);
            }
            p.setProperty(a.substring(0, eq), a.substring(eq + 1));
        }
        StandInServer s = new StandInServer(p);
        System.out.println("Server stand-in on 127.0.0.1: tcp/ip " + s.tcpPort + ", http " + s.httpPort + ", https " + s.httpsPort
                + " (-1 = off); users " + p.getProperty("users") + "; storage " + p.getProperty("storage", "memory"));
        Thread.currentThread().join(); // the listeners are daemon threads: run until killed
    }

    public StandInServer(Properties p) throws IOException {
        File dir = p.getProperty("storage") == null ? null : new File(p.getProperty("storage"));
        if (dir != null) {
            dir.mkdirs();
        }
        Map<String, String> users = new HashMap<>();
        for (String u : p.getProperty("users", "").split(",")) {
            int c = u.lastIndexOf(':');
            if (c > 0) {
                users.put(u.substring(0, c).trim(), u.substring(c + 1));
            }
        }
        try {
            File ks = keyStore(dir);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASS.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            services = new Services(users, Store.load(dir), dir, Long.parseLong(p.getProperty("session.timeout", "600")),
                    p.getProperty("uuid", "1"), "stand-in", (X509Certificate) store.getCertificate("stand-in"),
                    Boolean.parseBoolean(p.getProperty("verbose", "false")));
            tcpPort = listen(new ServerSocket(), p.getProperty("tcp.port"), false);
            httpPort = listen(new ServerSocket(), p.getProperty("http.port"), true);
            httpsPort = listen(tls.getServerSocketFactory().createServerSocket(), p.getProperty("https.port"), true);
        } catch (IOException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new IOException(e);
        }
    }

    public int tcpPort() {
        return tcpPort;
    }

    public int httpPort() {
        return httpPort;
    }

    public int httpsPort() {
        return httpsPort;
    }

    /** Stops listening and drops every open connection. */
    @Override
    public void close() {
        for (Closeable c : listeners) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        for (Closeable c : connections) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The key store of the TLS key pair, made with the JDK's keytool if there is none yet. */
    private static File keyStore(File dir) throws Exception {
        File f;
        synchronized (StandInServer.class) {
            if (dir != null) {
                f = new File(dir, "tls.p12");
            } else {
                if (sharedKeyStore == null) {
                    File tmp = File.createTempFile("stand-in", ".p12");
                    tmp.delete();
                    tmp.deleteOnExit();
                    sharedKeyStore = tmp;
                }
                f = sharedKeyStore;
            }
            if (!f.exists()) {
                String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                Process kt = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=localhost, OU=server stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASS, "-keypass", PASS, "-noprompt")
                        .redirectErrorStream(true).start();
                String out = new String(kt.getInputStream().readAllBytes());
                if (kt.waitFor() != 0) {
                    throw new IOException("keytool failed: " + out);
                }
            }
        }
        return f;
    }

    private int listen(ServerSocket ss, String port, boolean http) throws IOException {
        int n = Integer.parseInt(port == null ? "-1" : port.trim());
        if (n < 0) {
            ss.close();
            return -1;
        }
        listeners.add(ss);
        ss.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), n));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    connections.add(s);
                    Thread c = new Thread(() -> serve(s, http), "stand-in connection");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stand-in listener " + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Answers the requests that come on one connection, one after the other. */
    private void serve(Socket s, boolean http) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (;;) {
                boolean keep = true;
                List<Part> request;
                if (http) {
                    String line = readLine(in);
                    if (line == null) {
                        return;
                    }
                    if (line.isEmpty()) {
                        continue;
                    }
                    Map<String, String> headers = new HashMap<>();
                    for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                        int c = h.indexOf(':');
                        if (c > 0) {
                            headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                        }
                    }
                    byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    if (!line.startsWith("POST ")) {
                        out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 37\r\nConnection: close\r\n\r\n"
                                + "Server stand-in: POST requests only.\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        return;
                    }
                    keep = !"close".equalsIgnoreCase(headers.get("connection"));
                    request = readParts(new ByteArrayInputStream(body));
                } else {
                    request = readParts(in);
                }
                if (request == null) {
                    return;
                }
                byte[] reply = frame(services.handle(request));
                if (http) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                            + "\r\nConnection: " + (keep ? "keep-alive" : "close") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                out.write(reply);
                out.flush();
                if (!keep) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(s);
        }
    }

    /** One CRLF-ended line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return b.length() == 0 ? null : b.toString();
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    /**
     * Reads one message: parts, each a 16-byte header (version 1, flags, i64 data length, i32
     * parts remaining, u16 type length), the type text, then the data. Null at the end of the stream.
     */
    private static List<Part> readParts(InputStream in) throws IOException {
        List<Part> parts = new ArrayList<>();
        int remaining;
        do {
            byte[] h = in.readNBytes(16);
            if (h.length == 0 && parts.isEmpty()) {
                return null;
            }
            if (h.length < 16) {
                throw new EOFException();
            }
            ByteBuffer b = ByteBuffer.wrap(h);
            if (b.get() != 1) {
                throw new IOException("unsupported part version");
            }
            int flags = b.get();
            long size = b.getLong();
            remaining = b.getInt();
            int typeLength = b.getShort() & 0xffff;
            String type = typeLength == 0 ? null : new String(in.readNBytes(typeLength), StandardCharsets.UTF_8);
            byte[] data = size < 0 ? in.readAllBytes() : in.readNBytes((int) size);
            if (data.length < size) {
                throw new EOFException();
            }
            // flag bit 0: the sender compressed the part
            if ((parts.isEmpty() || (flags & 1) != 0) && data.length > 1 && data[0] == 0x1f && data[1] == (byte) 0x8b) {
                data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            }
            parts.add(new Part(type, data, null));
        } while (remaining > 0);
        return parts;
    }

    private static byte[] frame(List<Part> parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            byte[] type = p.type() == null ? new byte[0] : p.type().getBytes(StandardCharsets.UTF_8);
            out.writeByte(1);
            out.writeByte(0);
            out.writeLong(p.data().length);
            out.writeInt(parts.size() - 1 - i);
            out.writeShort(type.length);
            out.write(type);
            out.write(p.data());
        }
        return bytes.toByteArray();
    }
}
