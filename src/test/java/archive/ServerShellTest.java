/*
 * Runs the client against a StandInServer started once for the class. remote picks the server's
 * port for a transport and builds a RemoteServer that accepts an untrusted certificate, and logon
 * turns its connection into a logged-on ServerSession. The tests drive services through
 * ServerShell, ServiceRequest and ScenarioRunner, parse a service description, and feed DimeRecord
 * bytes that arrive one at a time. Upload and download files go in a fresh temporary folder for
 * each test, filled by file.
 */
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
import arc.message.DimeRecord;
import arc.xml.XmlDoc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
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
		// TCPIP and HTTP have their own ports; any other transport gets the HTTPS port.
		int port = transport == TransportType.TCPIP ? server.tcpPort()
				: transport == TransportType.HTTP ? server.httpPort() : server.httpsPort();
		// The stand-in makes a new key pair at each start: HTTPS accepts it untrusted, as the login
		// dialog's Allow Untrusted does.
		return new RemoteServer(new ConnectionBuilder().setHostname("localhost").setPort(port).setTransportType(transport).setAllowUntrusted(true).build());
	}

	static ServerSession logon(TransportType transport) {
		ServerSession session = (ServerSession) remote(transport).getConnection();
		assertNotNull(session.logon("system", "manager", "change_me"));
		return session;
	}

	byte[] file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the contents repeatable, since the same size always
		// gives the same bytes.
		new Random(size).nextBytes(data);
		Files.write(new File(dir, name).toPath(), data);
		return data;
	}

	@ParameterizedTest
	@EnumSource(TransportType.class)
	void servicesRunAsShellCommandsWithUploadAndDownload(TransportType transport) throws Exception {
		// Output goes to a null stream; only the downloaded file is checked.
		ServerShell shell = new ServerShell(logon(transport), new PrintStream(OutputStream.nullOutputStream()));
		byte[] data = file("in.bin", 200000);
		// One namespace per transport, because the runs share one server and creating a namespace
		// that already exists is refused.
		String ns = "/shell/" + transport;
		shell.eval("asset.namespace.create :namespace " + ns);
		// :in file:PATH uploads that file as the content; :out in the next line writes the
		// downloaded content to a file.
		shell.eval("asset.create :namespace " + ns + " :name in.bin :in file:" + new File(dir, "in.bin"));
		// path=NAMESPACE/NAME finds the asset by its path rather than by a numeric id.
		shell.eval("asset.get :id path=" + ns + "/in.bin :out " + new File(dir, "out.bin"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "out.bin").toPath()));
	}

	@Test
	void largeUploadGoesThroughATicket() throws Exception {
		ServerSession session = logon(TransportType.TCPIP);
		// At 300000 bytes the upload is expected to go through a ticket, which the server serves
		// with server.io.job.create, server.io.write, server.io.write.finish and service.execute.
		byte[] data = file("big.bin", 300000);
		File big = new File(dir, "big.bin");
		ServiceRequest request = new ServiceRequest(session, null, "asset.create",
				"<namespace create=\"true\">/ticket</namespace><name>big.bin</name>", 0, null);
		try {
			request.execute(List.of(new DataSource("application/octet-stream", new FileAttachment(big), big.getPath())), null);
		} finally {
			// release runs even when execute throws.
			request.release();
		}
		new ServerShell(session, new PrintStream(OutputStream.nullOutputStream()))
				.eval("asset.get :id path=/ticket/big.bin :out " + new File(dir, "out.bin"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "out.bin").toPath()));
	}

	@Test
	void serverRefusalsBecomeClientExceptions() {
		// The session is not logged on yet.
		AbstractServerSession session = remote(TransportType.HTTP).getConnection();
		assertThrows(ServerClient.ExAuthenticationFailure.class, () -> session.logon("system", "manager", "wrong"));
		// An unknown session id makes the next call fail with ExSessionInvalid, the client's form
		// of the server's session error class.
		session.useSession("no-such-session");
		assertThrows(ServerClient.ExSessionInvalid.class, () -> session.execute("server.ping", null));
		// Logging on again gives a valid session for the last check.
		session.logon("system", "manager", "change_me");
		// No asset has id 999999, so the server's failure reaches the client as ExServer, with
		// errorClass naming the server's Fault class.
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
		// Three threads, each of which must log on with the wrong password in configure below.
		scenario.threads = 3;
		runner.addScenario(scenario);
		runner.configure(remote(TransportType.TCPIP), "system", "manager", "wrong");
		// run must end even though no thread can log on; after 30 seconds the test fails and the
		// run is abandoned.
		assertTimeoutPreemptively(Duration.ofSeconds(30), runner::run);
	}

	@Test
	void requestTakesTheInputsItHasSlotsFor() throws Exception {
		ServerSession session = logon(TransportType.TCPIP);
		// Opening as many inputs as the request's two slots must succeed; release then frees the
		// request without executing it.
		ServiceRequest two = new ServiceRequest(session, "asset.create", "<name>two</name>", 2);
		two.openInput(null, null, null, 10);
		two.openInput(null, null, null, 10);
		two.release();
		// A slot left unopened is no input of the request.
		ServiceRequest one = new ServiceRequest(session, "asset.create",
				"<namespace create=\"true\">/slots</namespace><name>one.bin</name>", 2);
		one.openInput(null, "bin", null, 5).write(new byte[] {1, 2, 3, 4, 5});
		// Only the opened input is sent, which fits asset.create on the server, as it takes zero
		// or one input.
		one.executeDefault();
		new ServerShell(session, new PrintStream(OutputStream.nullOutputStream()))
				.eval("asset.get :id path=/slots/one.bin :out " + new File(dir, "one.bin"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(dir, "one.bin").toPath()));
	}

	@Test
	void serviceWithoutDescriptionIsDescribed() throws Exception {
		XmlDoc doc = new XmlDoc();
		// A service with a data section but no description still gets its name, and with in-max 1
		// it has input.
		doc.parse("<service name=\"x.y\"><data><in-max>1</in-max></data></service>");
		ServerServiceInfo info = new ServerServiceInfo(doc.root());
		assertEquals("x.y", info.name);
		assertTrue(info.hasInput());
	}

	@Test
	void dimeRecordReadsFieldsThatArriveInParts() throws Exception {
		// Version 1, begin and end; TYPE_T 1; id "ab", type "text/plain", data "xyz", each padded to 4 bytes.
		byte[] record = {0x0E, 0x10, 0, 0, 0, 2, 0, 10, 0, 0, 0, 3, 'a', 'b', 0, 0,
				't', 'e', 'x', 't', '/', 'p', 'l', 'a', 'i', 'n', 0, 0, 'x', 'y', 'z', 0};
		// A network stream may hand over one byte at a time.
		DimeRecord dime = new DimeRecord(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(record)) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// Caps every read at one byte, so DimeRecord has to keep reading until each field
				// is whole.
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertEquals("text/plain", dime.getType());
		byte[] data = new byte[3];
		// The data part is the three bytes xyz, without its padding.
		assertEquals(3, dime.read(data, 0, 3));
		assertArrayEquals(new byte[] {'x', 'y', 'z'}, data);
	}
}
