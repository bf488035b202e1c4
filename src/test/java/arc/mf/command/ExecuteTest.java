/*
 * Starts one server from StandInServer for the class and runs arc.mf.command.Execute in a child
 * JVM per call, passing host, port and transport as -D options. The tests rely on the exit codes
 * seen here: 0 for success, 2 for rejected credentials, 3 for an ended session and 1 for other
 * failures. One temporary home serves as user.home for every run in the class, so files written
 * there, such as the session file, stay between runs.
 */
package arc.mf.command;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.StandInServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The one-shot command line, run as a program in its own JVM against the stand-in server.
 */
class ExecuteTest {
    static StandInServer server;
    static final String CREDENTIALS = "-Dmf.domain=system -Dmf.user=manager -Dmf.password=change_me";

    @TempDir
    static Path home;

    @BeforeAll
    static void setUp() {
        server = StandInServer.start();
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    /** Runs Execute with the given -D options (space separated) and arguments; returns exit code and output. */
    static String[] run(String transport, String options, String... args) throws Exception {
        // Any transport other than http or https, such as "tcpip", uses the TCP port.
        int port = transport.equals("http") ? server.httpPort() : transport.equals("https") ? server.httpsPort() : server.tcpPort();
        // The JUnit launcher may load the tests through its own class loader, beyond java.class.path.
        String cp = System.getProperty("java.class.path");
        if (ExecuteTest.class.getClassLoader() instanceof URLClassLoader loader)
            for (URL url : loader.getURLs()) cp += File.pathSeparator + new File(url.toURI());
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "-cp", cp, "-Duser.home=" + home,
                "-Dmf.host=127.0.0.1", "-Dmf.port=" + port, "-Dmf.transport=" + transport));
        // Extra options follow the defaults, so a repeated property such as user.home takes the
        // later value, and all precede the class name, making them JVM properties.
        if (!options.isEmpty()) cmd.addAll(Arrays.asList(options.split(" ")));
        cmd.add("arc.mf.command.Execute");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    void logonReusedAndEndedSessionsAndBadPassword() throws Exception {
        String[] r = run("tcpip", "", "logon", "system", "manager", "change_me");
        assertEquals("0", r[0], r[1]);
        // logon prints the session id; trimmed, it must be a single run of non-space characters.
        String sid = r[1].trim();
        assertTrue(sid.matches("\\S+"), sid);

        assertEquals("2", run("tcpip", "", "logon", "system", "manager", "wrong")[0]);
        assertEquals("2", run("tcpip", "-Dmf.domain=system -Dmf.user=manager -Dmf.password=wrong", "pwd")[0]);

        // trust-server over TCP is what lets the https call succeed, and the session made over
        // tcpip is then used over https.
        assertEquals("0", run("tcpip", "-Dmf.sid=" + sid, "trust-server")[0]);
        r = run("https", "-Dmf.sid=" + sid, "pwd");
        assertEquals("0", r[0], r[1]);
        assertEquals("/", r[1].trim());
        assertEquals("0", run("tcpip", "-Dmf.sid=" + sid, "logoff")[0]);
        // After logoff the same id is refused with exit 3.
        assertEquals("3", run("tcpip", "-Dmf.sid=" + sid, "pwd")[0]);
        // With credentials, an ended session is replaced by a new logon.
        assertEquals("0", run("tcpip", "-Dmf.sid=" + sid + " " + CREDENTIALS, "pwd")[0]);
    }

    @Test
    void builtinsAndErrors() throws Exception {
        // Without arguments, help lists the built-ins and the server's services.
        String[] r = run("tcpip", CREDENTIALS, "help");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("\tmkns\n") && r[1].contains("\tserver.ping\n"), r[1]);
        // help <service> prints the argument definition that the server describes.
        r = run("tcpip", CREDENTIALS, "help", "asset.create");
        assertTrue(r[1].contains("\t:namespace (type=string, min-occurs=0, max-occurs=1) ") && r[1].contains("\t\t\t-create (type=boolean"), r[1]);

        assertEquals("0", run("http", CREDENTIALS, "mkns", "/made")[0]);
        r = run("http", CREDENTIALS, "ls");
        assertTrue(r[1].contains(":namespace \"made\""), r[1]);

        // reconnect logs on again with the credentials Execute logged on with.
        r = run("tcpip", CREDENTIALS, "reconnect");
        assertEquals("0", r[0], r[1]);

        // An unknown command, a run with neither session nor credentials and a logon missing user
        // and password all give 1.
        assertEquals("1", run("tcpip", CREDENTIALS, "nosuch")[0]);
        assertEquals("1", run("tcpip", "", "pwd")[0]);
        assertEquals("1", run("tcpip", "", "logon", "system")[0]);
    }

    @Test
    void serviceWithInputAndOutput() throws Exception {
        File in = home.resolve("in.txt").toFile(), out = home.resolve("out.txt").toFile();
        Files.writeString(in.toPath(), "some content");
        File cfg = home.resolve("mf.cfg").toFile();
        Files.writeString(cfg.toPath(), "host=127.0.0.1\nport=" + server.httpPort() + "\ntransport=http\n"
                + "domain=system\nuser=manager\npassword=change_me\nsid.file.path=~/sid\n");
        String options = "-Dmf.cfg=" + cfg;

        // The configuration's sid.file.path of ~/sid must appear in the temporary home, which is
        // the child's user.home.
        String[] r = run("http", options, "asset.create", ":name", "in.txt", ":in", "file:" + in);
        assertEquals("0", r[0], r[1]);
        // The greedy (?s).* keeps the last quoted run of digits, so output holding :id "1001"
        // yields 1001.
        String id = r[1].replaceAll("(?s).*\"(\\d+)\".*", "$1");
        assertTrue(home.resolve("sid").toFile().exists());

        // Fetches the asset just created into out.txt, whose text must equal what was uploaded.
        r = run("http", options, "asset.get", ":id", id, ":out", out.getPath());
        assertEquals("0", r[0], r[1]);
        assertEquals("some content", Files.readString(out.toPath()));
    }

    @Test
    void unknownHostFailsAndGivenConfigurationIsRead() throws Exception {
        // An unknown host name is refused as such, rather than connecting to this machine.
        String[] r = run("tcpip", "-Dmf.host=no-such-host.invalid " + CREDENTIALS, "pwd");
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("Unknown host: no-such-host.invalid"), r[1]);

        Path cfg = home.resolve("given.cfg");
        Files.writeString(cfg, "host=h\nport=1\ntransport=https\ndomain=d\nuser=u\npassword=p\n");
        // Loaded in this JVM rather than a child, to show the file's keys reach the fields: host h
        // and transport https.
        Configuration c = Configuration.load(cfg.toString());
        assertEquals("h", c.host);
        assertEquals(Configuration.Transport.HTTPS, c.transport);
    }

    @Test
    void httpsChecksTheServerAgainstTrustedCertificates() throws Exception {
        // A home of its own, whose trust store starts empty.
        String options = CREDENTIALS + " -Duser.home=" + home.resolve("strict");
        String[] r = run("https", options, "pwd");
        assertEquals("1", r[0], r[1]);
        // Run over TCP, trust-server records the server in this home's trust store, after which
        // the same https call succeeds.
        assertEquals("0", run("tcpip", options, "trust-server")[0]);
        r = run("https", options, "pwd");
        assertEquals("0", r[0], r[1]);
    }
}
