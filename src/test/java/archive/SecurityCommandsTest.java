/*
 * Points user.home at a temporary folder before anything asks SecurityContext or ConfigLocator for
 * a store, so the identity store and trust repository land in a settings folder under it. It then
 * checks the trust-* and identity-* commands through a Shell. Keys and certificates come from the
 * running JDK's keytool, run as a child process on one PKCS#12 file, made.p12, that keeps every
 * key pair made. pem and key read from that file, and tests find store entries by the numeric ids
 * that trust-list and identity-list print, through id. tearDown closes the server and puts the old
 * user.home back.
 */
package archive;

import arc.mf.client.RemoteServer;
import arc.network.secure.CertificateUtil;
import arc.network.secure.TrustRepository;
import arc.shell.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLHandshakeException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The trust-* and identity-* commands, built as CommandRegistry builds them and run through the
 * Shell, on certificates made with keytool; the key store lives in a settings folder under a
 * temporary home folder.
 */
class SecurityCommandsTest {
    static Path dir;
    static String home;
    static StandInServer server;
    static AbstractServerSession session;
    static Shell shell;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void setUp() throws Exception {
        dir = Files.createTempDirectory("security");
        // System.setProperty returns the previous value; home keeps it so tearDown can restore it.
        home = System.setProperty("user.home", dir.toString());
        server = StandInServer.start();
        session = connect(server.tcpPort(), false);
        session.logon("system", "manager", "change_me");
        // Only the last two arguments are given, the identity store and trust repository from
        // SecurityContext; the other collaborators are null.
        CommandRegistry registry = new CommandRegistry(session, null, null, null,
                SecurityContext.getIdentityStore(), SecurityContext.getTrustRepository()).registerBuiltins();
        shell = new Shell(new PrintStream(out, true));
        shell.registerCommands(registry.commands.getCommandMap());
    }

    @AfterAll
    static void tearDown() {
        server.close();
        System.setProperty("user.home", home);
    }

    static AbstractServerSession connect(int port, boolean tls) throws Exception {
        // HTTP framing and TLS for HTTPS; the last flag off keeps certificate checking on.
        return new RemoteServer(new ServerAddress("localhost", InetAddress.getLoopbackAddress(), port, 0, tls, null, tls, false)).connect();
    }

    /**
     * eval's result is dropped; only the printed text is returned.
     */
    static String run(String line) throws Exception {
        out.reset();
        shell.eval(line);
        return out.toString();
    }

    /** The id of the entry named name in a list printed by trust-list or identity-list. */
    static String id(String list, String element, String name) {
        // An entry is its element line with the -id attribute, then a :name line after the line
        // break and indentation. For example, a line :trust -id "3" followed by :name "alpha"
        // gives 3. When no entry matches, the test fails with the whole list as its message.
        Matcher m = Pattern.compile(":" + element + " -id \"(\\d+)\"\\n\\s+:name \"" + name + "\"").matcher(list);
        assertTrue(m.find(), list);
        return m.group(1);
    }

    static void keytool(String command, String... args) throws Exception {
        // Every call uses the same made.p12 and store password, so key pairs made by earlier calls
        // stay there for later exports and for key.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), command,
                "-keystore", dir.resolve("made.p12").toString(), "-storepass", "secret"));
        cmd.addAll(List.of(args));
        // inheritIO shows keytool's output in the test log; a non-zero exit status fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** A new key pair with a self-signed certificate for CN=name; returns the certificate as PEM. */
    static Path pem(String name) throws Exception {
        // -validity 2 makes the certificate valid from now for two days.
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-validity", "2");
        Path pem = dir.resolve(name + ".pem");
        // -rfc exports Base64 PEM text rather than the binary DER that the eta test uses.
        keytool("-exportcert", "-rfc", "-alias", name, "-file", pem.toString());
        return pem;
    }

    /** The private key made by pem(name), as PKCS#8 DER. */
    static Path key(String name) throws Exception {
        KeyStore made = KeyStore.getInstance(dir.resolve("made.p12").toFile(), "secret".toCharArray());
        // For an RSA private key, getEncoded gives PKCS#8 DER, the form identity-import reads as
        // its key file.
        return Files.write(dir.resolve(name + ".key"), made.getKey(name, "secret".toCharArray()).getEncoded());
    }

    @Test
    void trustImportListDescribeRemove() throws Exception {
        // Two certificates are imported so that removing one can be checked against the other
        // staying.
        run("trust-import " + pem("alpha"));
        run("trust-import " + pem("beta"));
        // The first import makes the certs file in the settings folder that ConfigLocator resolves
        // under the temporary home.
        assertTrue(new ConfigLocator().resolveFile("certs").isFile());
        String alpha = id(run("trust-list"), "trust", "alpha");
        // Only checks that beta is listed; id fails the test otherwise.
        id(run("trust-list"), "trust", "beta");
        assertTrue(run("trust-describe " + alpha).contains(":subject \"CN=alpha\""));
        run("trust-remove " + alpha);
        String list = run("trust-list");
        assertFalse(list.contains("alpha"), list);
        assertTrue(list.contains("beta"), list);
    }

    @Test
    void identityImportListDescribeRemove() throws Exception {
        Path cert = pem("gamma");
        // identity-import takes the key file first and then the certificate, and prints the
        // certificate's subject.
        assertTrue(run("identity-import " + key("gamma") + " " + cert).contains(":subject \"CN=gamma\""));
        String gamma = id(run("identity-list"), "identity", "gamma");
        assertTrue(run("identity-describe " + gamma).contains(":subject \"CN=gamma\""));
        run("identity-remove " + gamma);
        assertFalse(run("identity-list").contains("gamma"));
    }

    @Test
    void unknownIdsAndFilesThatAreNotPem() throws Exception {
        // Ids that name nothing raise the repositories' not-found exceptions, which reach the
        // caller of eval as they are.
        assertThrows(TrustRepository.ExTrustNotFound.class, () -> run("trust-describe 999"));
        assertThrows(TrustRepository.ExTrustNotFound.class, () -> run("trust-remove 999"));
        assertThrows(IdentityRepository.ExIdentityNotFound.class, () -> run("identity-describe 999"));
        assertThrows(IdentityRepository.ExIdentityNotFound.class, () -> run("identity-remove 999"));
        Path text = Files.writeString(dir.resolve("text.pem"), "not a certificate");
        assertThrows(CertificateUtil.ExCertificateProblem.class, () -> run("trust-import " + text));
        // A PEM certificate given as the key is not PKCS#8 DER.
        Path cert = pem("epsilon");
        assertThrows(CertificateUtil.ExCertificateProblem.class, () -> run("identity-import " + cert + " " + cert));
    }

    @Test
    void trustServerLetsHttpsConnect() throws Exception {
        // Before trust-server, the HTTPS handshake fails because the server's certificate is not
        // trusted and certificate checking is on.
        assertThrows(SSLHandshakeException.class, () -> connect(server.httpsPort(), true).logon("system", "manager", "change_me"));
        // trust-server prints a :certificate element, and the HTTPS logon that follows then
        // succeeds.
        assertTrue(run("trust-server").contains(":certificate"));
        assertNotNull(connect(server.httpsPort(), true).logon("system", "manager", "change_me"));
    }

    @Test
    void identityTrustInServerSendsTheCertificate() throws Exception {
        Path cert = pem("delta");
        run("identity-import " + key("delta") + " " + cert);
        String delta = id(run("identity-list"), "identity", "delta");
        run("identity-trust-in-server " + delta);
        // The check goes straight to the server's trust-list service on the session rather than
        // through a shell command.
        assertTrue(session.execute("server.certificate.trust.list", null).toString().contains("CN=delta"));
        // Removing delta leaves the identity store without it for the other tests.
        run("identity-remove " + delta);
    }

    @Test
    void binaryDerCertificatesAndKeyStoreFileWithNoFolder() throws Exception {
        pem("eta");
        Path der = dir.resolve("eta.der");
        // Without -rfc, keytool writes binary DER, which identity-import and trust-import are both
        // expected to read.
        keytool("-exportcert", "-alias", "eta", "-file", der.toString());
        assertTrue(run("identity-import " + key("eta") + " " + der).contains(":subject \"CN=eta\""));
        // eta is removed from the identities before the same certificate is imported as a trust.
        run("identity-remove " + id(run("identity-list"), "identity", "eta"));
        assertTrue(run("trust-import " + der).contains(":subject \"CN=eta\""));
        // A key-store file setting with no folder, such as <file>store.p12</file>, starts empty.
        assertFalse(new FileKeyStoreRepository(KeyStore.getDefaultType(), new File("no-such-store.p12"), new ShiftedCharBuffer(new char[0])).hasCertificates());
    }
}
