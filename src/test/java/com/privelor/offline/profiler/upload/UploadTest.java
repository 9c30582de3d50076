/*
 * Runs the two command-line upload tools against a local HTTP server on a free port, reaching it
 * through system properties, and captures System.out to check what they print. One test checks the
 * printed login answer and token. One uploads a committed three-entry dictionary and expects a
 * session and an entry count. One shows that a login answer without a token leaves the later
 * upload refused. tearDown restores stdout, stops the server and clears both properties so later
 * tests start from the defaults.
 */
package com.privelor.offline.profiler.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privelor.instrumentation.tasks.CallDictionary;
import com.privelor.stubs.ProfilerServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadTest {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = ProfilerServerStandIn.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty(AuthentificationCheck.LOGIN_URL_PROPERTY, base + "/accounts/ClientLogin");
		System.setProperty(SessionDataUploader.UPLOAD_URL_PROPERTY, base + "/profiler/sessionInit");
		// Autoflush makes each printed line reach the buffer at once, so the assertions see
		// everything the tools wrote.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		server.stop(0);
		System.clearProperty(AuthentificationCheck.LOGIN_URL_PROPERTY);
		System.clearProperty(SessionDataUploader.UPLOAD_URL_PROPERTY);
	}

	/**
	 * Three distinct signatures give a dictionary of three entries, which the uploader reports as
	 * entries=3.
	 */
	private static void commitDictionary() throws Exception {
		CallDictionary dict = new CallDictionary();
		dict.getCallId("a/B", "c", "()V");
		dict.getCallId("a/B", "d", "()V");
		dict.getCallId("a/C", "c", "(I)V");
		dict.commit();
	}

	@Test
	public void authentificationCheckPrintsTheAnswerAndTheToken() {
		AuthentificationCheck.main(new String[0]);
		String[] lines = printed.toString().split("\n");
		assertTrue(lines[0].startsWith("SID="));
		assertTrue(lines[2].startsWith("Auth="));
		// substring(5) drops the "Auth=" prefix, so the token printed two lines later must equal
		// the Auth value.
		assertEquals(lines[2].substring(5), lines[4]);
	}

	@Test
	public void sessionDataUploaderUploadsTheCallDictionary() throws Exception {
		commitDictionary();
		SessionDataUploader.main(new String[0]);
		assertTrue(printed.toString(), printed.toString().matches("session=\\d+\nentries=3\n+"));
	}

	@Test
	public void anAnswerWithoutATokenLeavesTheUploadRefused() throws Exception {
		// This path answers 404, so no Auth line is printed. reset clears that output so only the
		// uploader's refusal is compared.
		System.setProperty(AuthentificationCheck.LOGIN_URL_PROPERTY, base + "/accounts/Missing");
		AuthentificationCheck.main(new String[0]);
		assertTrue(printed.toString().contains("404"));
		assertTrue(!printed.toString().contains("Auth="));
		printed.reset();
		commitDictionary();
		SessionDataUploader.main(new String[0]);
		assertEquals("Error=NotAuthorized", printed.toString().trim());
	}
}
