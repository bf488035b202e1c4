/*
 * Builds one logged-on session against a StandInServer, registers the commands that
 * CommandRegistry.registerBuiltins makes into a Shell printing to a shared buffer, and checks the
 * namespace, asset-content and session commands through Shell.eval. The server, session and shell
 * are made once for the class and shared by every test, and nothing shown resets them between
 * tests, so the working namespace left by one test is the start of the next.
 */
package archive;

import arc.mf.client.RemoteServer;
import arc.shell.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The namespace, asset and session commands, built as CommandRegistry builds them and run through
 * the Shell against the stand-in server.
 */
class NamespaceCommandsTest {
    static StandInServer server;
    static Shell shell;
    /**
     * One buffer for all printed output; run resets it before each line, so it only ever holds the
     * output of the latest line.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void setUp() throws Exception {
        server = StandInServer.start();
        AbstractServerSession session = new RemoteServer(
                new ServerAddress("localhost", InetAddress.getLoopbackAddress(), server.tcpPort(), 0, false, null, false, false)).connect();
        session.logon("system", "manager", "change_me");
        CommandRegistry registry = new CommandRegistry(session, new ClientContext(session), new RemoteInvoker(session),
                new NamespaceSelector(session), null, null).registerBuiltins();
        shell = new Shell(new PrintStream(out, true));
        shell.registerCommands(registry.commands.getCommandMap());
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    /**
     * Printed text comes first, then eval's own result, so one string carries both. When a line
     * throws, the exception leaves run, and what was printed stays in out for the assertion
     * message.
     */
    static String run(String line) throws Exception {
        out.reset();
        String result = shell.eval(line);
        return out.toString() + result;
    }

    @Test
    void namespacesAreMadeListedAndEntered() throws Exception {
        run("mkns /a");
        // Printed output and eval's result together are exactly /a.
        assertEquals("/a", run("cd /a"));
        run("mkns b");
        assertTrue(run("ls").contains(":namespace \"b\""), out.toString());
        run("cd b");
        // run joins printed output to eval's result, so the expected text for pwd holds the path
        // twice.
        assertEquals("/a/b\n/a/b", run("pwd"));
        // A semicolon puts two commands on one line; cd .. goes up from /a/b, and the combined
        // text of both is /a.
        assertEquals("/a", run("cd ..; cwd"));

        // Entering a namespace that does not exist fails, and the cwd that follows shows the
        // working namespace stays at /a.
        Exception e = assertThrows(Exception.class, () -> run("cd /missing"));
        assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
        assertEquals("/a", run("cwd"));
        // A bare cd goes back to the root, which leaves the shared shell at / for the other tests.
        assertEquals("/", run("cd"));
    }

    @Test
    void assetContentIsShown(@TempDir File dir) throws Exception {
        Files.write(new File(dir, "doc.xml").toPath(), "<doc><title>Hi</title></doc>".getBytes("UTF-8"));
        // The folder holds only doc.xml, so the imported asset's path is /x/doc.xml.
        run("import -namespace /x {" + dir + "}");

        // cat prints the content as stored; xcat prints it as parsed XML in the shell's :element
        // "value" form.
        assertTrue(run("cat path=/x/doc.xml").startsWith("<doc><title>Hi</title></doc>"));
        assertTrue(run("xcat path=/x/doc.xml").contains(":title \"Hi\""), out.toString());
        // A bare number is read as an asset id; 999 names no asset, so cat fails.
        Exception e = assertThrows(Exception.class, () -> run("cat 999"));
        assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
    }

    @Test
    void sessionCommandsRunOnTheSession() throws Exception {
        assertTrue(run("network").contains("Concurrent (max)"), out.toString());
        assertTrue(run("network tune 2").contains("Tuned: "), out.toString());
        // After reconnect the same shell still works, and ping and peer run on the session again.
        run("reconnect");
        assertTrue(run("ping 1000").contains("1000"), out.toString());
        // peer with 1 and a service name runs that service, here server.ping, whose reply carries
        // :size.
        assertTrue(run("peer 1 server.ping").contains(":size"), out.toString());
    }
}
