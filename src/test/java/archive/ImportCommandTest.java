/*
 * Runs the import command end to end. setUp starts StandInServer, logs a session on, builds the
 * built-in commands through CommandRegistry and registers them on one Shell that prints into a
 * shared buffer. run resets that buffer, evaluates a line and returns what it printed, so tests
 * share shell state and must not overlap. Most tests import into a namespace of their own, so
 * earlier assets collide only where a collision is the point.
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
 * The import command, built as CommandRegistry builds it and run through the Shell against the
 * stand-in server, on folders the tests make.
 */
class ImportCommandTest {
    static StandInServer server;
    static Shell shell;
    /**
     * Shared by every test; run resets it before each line.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void setUp() throws Exception {
        server = StandInServer.start();
        // Connects over loopback to the port the server listens on.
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

    static String run(String line) throws Exception {
        out.reset();
        // An error in eval propagates, which the tests catch with assertThrows.
        shell.eval(line);
        return out.toString();
    }

    static File write(File f, String text) throws Exception {
        // Makes parent folders so nested paths like sub/b.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void testModeCountsAndLiveModeCreatesOneAssetPerFile(@TempDir File dir) throws Exception {
        write(new File(dir, "a.txt"), "alpha");
        write(new File(dir, "sub/b.txt"), "beta");

        // Test mode counts both files, including the one in sub, and creates nothing, so the cat
        // after it fails.
        assertEquals("test: will import 2 file(s)", run("import -mode test {" + dir + "}").trim());
        assertThrows(Exception.class, () -> run("cat path=/live/a.txt"));

        // Asset paths under the namespace follow the files' paths relative to dir.
        assertEquals("live: imported 2 file(s)", run("import -namespace /live {" + dir + "} :meta < :note hello >").trim());
        assertEquals("alpha", run("cat path=/live/a.txt").trim());
        assertEquals("beta", run("cat path=/live/sub/b.txt").trim());
    }

    @Test
    void profileDecidesWhatIsImportedAndHow(@TempDir File dir) throws Exception {
        File in = new File(dir, "in");
        write(new File(in, "x.txt"), "text");
        write(new File(in, "tmp.txt"), "scratch");
        write(new File(in, "bundle/y.bin"), "inside");
        write(new File(in, "other.bin"), "left out");
        // tmp.txt is not consumed, the bundle folder becomes one archive asset and .txt files get
        // type text; other.bin matches no construct. So 2 files: x.txt and bundle.
        File profile = write(new File(dir, "p.profile"), "profile p {\n"
                + "  construct skip { match { file name \"tmp.txt\" } logical type encapsulation type consume no }\n"
                + "  construct arc { match { file is directory and file name \"bundle\" } encapsulate as archive level 0 logical type \"bundle\" }\n"
                + "  construct txt { match { file extension \"txt\" } logical type \"text\" }\n"
                + "}\n");

        assertEquals("live: imported 2 file(s)", run("import -lp {" + profile + "} -namespace /prof {" + in + "}").trim());
        run("cd /prof");
        String listing = run("ls");
        assertTrue(listing.contains("x.txt") && listing.contains("bundle"), listing);
        // y.bin is inside the bundle asset, so it is no separate entry.
        assertFalse(listing.contains("tmp.txt") || listing.contains("other.bin") || listing.contains("y.bin"), listing);
        assertEquals("text", run("cat path=/prof/x.txt").trim());
        // Back to / so the current namespace left for later tests is the root.
        run("cd /");
    }

    @Test
    void profileSyntaxErrorReportsItsLine(@TempDir File dir) throws Exception {
        File profile = write(new File(dir, "bad.profile"), "profile p {\n  construct c {\n    match { file name } logical type \"x\" }\n}\n");
        Exception e = assertThrows(Exception.class, () -> run("import -lp {" + profile + "} -mode test {" + dir + "}"));
        assertTrue(e.getMessage().contains("line 3"), e.getMessage());
    }

    @Test
    void errorsGoOnWhenAskedTo(@TempDir File dir) throws Exception {
        write(new File(dir, "a.txt"), "alpha");
        // b.txt is a link to a file that does not exist, so reading it fails locally.
        Files.createSymbolicLink(new File(dir, "b.txt").toPath(), new File(dir, "gone").toPath());

        // an unreadable local file
        assertThrows(Exception.class, () -> run("import -namespace /err {" + dir + "}"));
        // Local errors are skipped, so only a.txt is imported, while a server error would still
        // stop the import.
        assertEquals("live: imported 1 file(s)",
                run("import -onerror abort -onlocalerror continue -namespace /err2 {" + dir + "}").trim());

        // a server error (the asset exists already); -onlocalerror does not undo -onerror
        assertThrows(Exception.class, () -> run("import -onlocalerror continue -namespace /err2 {" + dir + "}"));
        // With both set to continue, the clash is reported as already exists and the import still
        // completes.
        String done = run("import -onerror continue -onlocalerror continue -namespace /err2 {" + dir + "}");
        assertTrue(done.contains("already exists") && done.contains("live: imported"), done);
    }

    @Test
    void metadataMayComeAsOneArgument(@TempDir File dir) throws Exception {
        write(new File(dir, "a.txt"), "alpha");
        // Metadata braced as a single argument is accepted like the separate words of the first
        // test.
        assertEquals("live: imported 1 file(s)", run("import -namespace /meta1 {" + dir + "} {:meta < :note hello >}").trim());
    }
}
