package archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.mf.client.TransportType;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stub.StandInServer;

/**
 * The client against the server stand-in, joined the way arc.mf.test.Script joins it: a
 * RemoteServer, a logged-on session per thread and a ServerShell whose commands are the services.
 */
class ServerShellTest {
	static StandInServer server;

	@TempDir
	File dir;

	@BeforeAll
	static void start() {
		server = StandInServer.start();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	static RemoteServer remote(TransportType transport) {
		int port = transport == TransportType.TCPIP ? server.tcpPort()
				: transport == TransportType.HTTP ? server.httpPort() : server.httpsPort();
		// The stand-in makes a new key pair at each start: HTTPS accepts it untrusted, as the login
		// dialog's Allow Untrusted does.
		return new RemoteServer(new ConnectionBuilder().setHostname("localhost").setPort(port).setTransportType(transport).setKeepAlive(true).build());
	}

	static ServerSession logon(TransportType transport) {
		ServerSession session = (ServerSession) remote(transport).getConnection();
		assertNotNull(session.logon("system", "manager", "change_me"));
		return session;
	}

	byte[] file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(new File(dir, name).toPath(), data);
		return data;
	}

	@ParameterizedTest
	@EnumSource(TransportType.class)
	void servicesRunAsShellCommandsWithUploadAndDownload(TransportType transport) throws Exception {
		ServerShell shell = new ServerShell(logon(transport), new PrintStream(OutputStream.nullOutputStream()));
		byte[] data = file("in.bin", 200000);
		String ns = "/shell/" + transport;
		shell.eval("asset.namespace.create :namespace " + ns);
		shell.eval("asset.create :namespace " + ns + " :name in.bin :in file:" + new File(dir, "in.bin"));
		shell.eval("asset.get :id path=" + ns + "/in.bin :out " + new File(dir, "out.bin"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "out.bin").toPath()));
	}

	@Test
	void largeUploadGoesThroughATicket() throws Exception {
		ServerSession session = logon(TransportType.TCPIP);
		byte[] data = file("big.bin", 300000);
		File big = new File(dir, "big.bin");
		ServiceRequest request = new ServiceRequest(session, null, "asset.create",
				"<namespace create=\"true\">/ticket</namespace><name>big.bin</name>", 0, null);
		try {
			request.execute(List.of(new DataSource("application/octet-stream", new FileAttachment(big), big.getPath())), null);
		} finally {
			request.release();
		}
		new ServerShell(session, new PrintStream(OutputStream.nullOutputStream()))
				.eval("asset.get :id path=/ticket/big.bin :out " + new File(dir, "out.bin"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "out.bin").toPath()));
	}

	@Test
	void serverRefusalsBecomeClientExceptions() {
		AbstractServerSession session = remote(TransportType.HTTP).getConnection();
		assertThrows(ServerClient.ExAuthenticationFailure.class, () -> session.logon("system", "manager", "wrong"));
		session.useSession("no-such-session");
		assertThrows(ServerClient.ExSessionInvalid.class, () -> session.execute("server.ping", null));
		session.logon("system", "manager", "change_me");
		ServerClient.ExServer error = assertThrows(ServerClient.ExServer.class, () -> session.execute("asset.get", "<id>999999</id>"));
		assertEquals("stub.Services$Fault", error.errorClass());
		// The help text, which the script runner prints for a failing service, is the server's stack.
		assertTrue(error.getHelp().startsWith("stub.Services$Fault: the asset '999999' does not exist"), error.getHelp());
	}

	@Test
	void scenarioRunEndsWhenThreadsCannotLogOn() throws Exception {
		File script = new File(dir, "s.tcl");
		Files.writeString(script.toPath(), "server.ping\n");
		ScenarioRunner runner = new ScenarioRunner();
		Scenario scenario = new Scenario();
		scenario.file = script;
		scenario.threads = 3;
		runner.addScenario(scenario);
		runner.configure(remote(TransportType.TCPIP), "system", "manager", "wrong");
		assertTimeoutPreemptively(Duration.ofSeconds(30), runner::run);
	}
}
