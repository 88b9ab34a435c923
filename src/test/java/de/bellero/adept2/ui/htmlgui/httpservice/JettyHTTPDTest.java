/*
 * Starts a real JettyHTTPD on a free loopback port before each test and stops it afterwards, then
 * plays both ends of a request. A background HttpURLConnection acts as the browser, while the test
 * thread acts as the activity's executor thread: it takes each request with waitForHTTPReply and
 * answers it with setResponse. A RemoteHTMLContext must be registered with registerReplyHandler
 * under a session token and session ID before its URL is requested, and close takes it off again.
 * session signs a token with a freshly generated key pair, so no key material lives in the test.
 */
package de.bellero.adept2.ui.htmlgui.httpservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.ui.htmlgui.AbstractHTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.RemoteHTMLContext;
import de.bellero.adept2.util.SecurityTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An activity's HTML page served by the HTTP service on a loopback port: the browser's request
 * reaches the executor thread of the context and its answer goes back; once the activity is over the
 * final page is served, after deregistration the reply URL is unknown. Repeated upload fields arrive
 * only as lists, and uploaded file names lose the client's path.
 */
class JettyHTTPDTest {

	/**
	 * A fresh server per test, created in start and shut down in stop.
	 */
	private JettyHTTPD httpd;

	@BeforeEach
	void start() throws Exception {
		int port;
		// Binding port 0 lets the operating system pick a free port; the socket is closed again so
		// the server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		BaseConfiguration conf = new BaseConfiguration();
		conf.setProperty(JettyHTTPD.PROPERTY_THREAD_COUNT, 8);
		conf.setProperty(JettyHTTPD.PROPERTY_PORT, port);
		// With the localhost flag set, the first test expects reply URLs to name the host
		// localhost.
		conf.setProperty(JettyHTTPD.PROPERTY_LOCALHOST_FLAG, true);
		httpd = new JettyHTTPD(conf, null);
		httpd.init(new URI[0], new URI[0]);
		httpd.start();
	}

	@AfterEach
	void stop() {
		// Runs after every test, failed ones included, so each server is shut down before the next
		// one starts.
		httpd.shutdown(false);
	}

	/**
	 * Runs the request on a pool thread because the server answers only after the test thread
	 * calls setResponse; the result is "status:body", for example "200:ok".
	 */
	private static CompletableFuture<String> get(URL url) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// A 60 s read timeout keeps a stuck server from hanging the test.
				c.setReadTimeout(60000);
				int status = c.getResponseCode();
				// For a status of 400 and above, getInputStream throws, so the error stream is
				// read instead; that stream can be null, and then the body is empty.
				InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return status + ":" + body;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static SessionToken session() throws Exception {
		KeyPairGenerator g = SecurityTools.getRSAKeyPairGenerator();
		// A 1024-bit RSA key pair acts as a throwaway signing authority for this test.
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair();
		// A token for one qualified agent with the single right "read", signed with the
		// authority's private key.
		SignedSecurityToken token = new SignedSecurityToken(QualifiedAgent.create(7, "meier", 8, "clerk"), List.of("read"), ca.getPrivate());
		RSAPublicKey pub = (RSAPublicKey) ca.getPublic();
		// The factory gets the signed token together with the authority's public modulus and
		// exponent, and hands out a session token for a single client URI.
		return new DefaultSessionFactory(token, pub.getModulus(), pub.getPublicExponent())
				.getSessionToken(new URI[] { URI.create("adept2:/client") });
	}

	@Test
	void requestReachesContextAndItsResponseTheBrowser() throws Exception {
		SessionToken session = session();
		// The test thread is the executor thread; the httpd and "session-1" match the registration
		// on the next line.
		RemoteHTMLContext ctx = new RemoteHTMLContext(Thread.currentThread(), session, httpd, "session-1", null, null, null);
		httpd.registerReplyHandler(session, "session-1", ctx);
		// The map becomes query parameters of the reply URL, and the value with a space must
		// survive encoding, as the check on getParameters shows.
		URL url = ctx.getURL(Map.of("name", "Anna B"));
		assertEquals("localhost", url.getHost());

		CompletableFuture<String> browser = get(url);
		// Blocks until the browser's request arrives or 60 s pass; a null result fails the test.
		HTTPReply reply = ctx.waitForHTTPReply(60000);
		assertNotNull(reply);
		assertEquals("Anna B", reply.getParameters().get("name"));
		ctx.setResponse(reply, new Response(200, Response.MimeType.MIME_PLAINTEXT, "Hallo Anna B"));
		assertEquals("200:Hallo Anna B", browser.get(60, TimeUnit.SECONDS));

		// Once the activity is over, further requests get the final page.
		ctx.setFinalResponse(AbstractHTMLContext.DEFAULT_FINAL_RESPONSE);
		String after = get(url).get(60, TimeUnit.SECONDS);
		// After setFinalResponse, requests get status 410 with the final page and no longer reach
		// waitForHTTPReply.
		assertTrue(after.startsWith("410:"), after);

		// After deregistration the reply URL is unknown.
		ctx.close();
		String gone = get(url).get(60, TimeUnit.SECONDS);
		// Only the body text "unknown" is checked, whatever the status.
		assertTrue(gone.contains("unknown"), gone);
	}

	@Test
	void repeatedUploadFieldsArriveOnlyAsListsAndFileNamesLoseTheClientPath() throws Exception {
		SessionToken session = session();
		RemoteHTMLContext ctx = new RemoteHTMLContext(Thread.currentThread(), session, httpd, "session-2", null, null, null);
		httpd.registerReplyHandler(session, "session-2", ctx);
		// The multipart boundary must not occur inside any part's content.
		String b = "XyZbOuNdArY";
		StringBuilder body = new StringBuilder();
		// Each row holds a field name, a file name (null for a plain field) and the content: plain
		// field a twice and b once, file field f twice with a backslash path and a mixed path, and
		// g once with a slash path.
		for (String[] f : new String[][] { { "a", null, "1" }, { "a", null, "2" }, { "b", null, "3" },
				{ "f", "C:\\docs\\one.txt", "eins" }, { "f", "x/y\\two.txt", "zwei" }, { "g", "/tmp/three.txt", "drei" } }) {
			// Each part consists of a boundary line, Content-Disposition, then for files a
			// filename and Content-Type, a blank line, the content and CRLF.
			body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append('"');
			if (f[1] != null)
				body.append("; filename=\"").append(f[1]).append("\"\r\nContent-Type: text/plain");
			body.append("\r\n\r\n").append(f[2]).append("\r\n");
		}
		// The closing boundary carries a trailing "--".
		body.append("--").append(b).append("--\r\n");
		URL url = ctx.getURL();
		CompletableFuture<String> browser = CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
				c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
				return c.getResponseCode() + ":" + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		HTTPReply reply = ctx.waitForHTTPReply(60000);
		assertNotNull(reply);
		// Only fields sent once land in getParameters; a, sent twice, is missing here and appears
		// in getParameterLists with its values in the order sent.
		assertEquals(Map.of("b", "3"), reply.getParameters());
		assertEquals(Map.of("a", List.of("1", "2")), reply.getParameterLists());
		assertEquals(Set.of("g"), reply.getAttachments().keySet());
		// "/tmp/three.txt" becomes "three.txt": everything up to the last slash is dropped.
		assertEquals("three.txt", reply.getAttachments().get("g").getFileName());
		assertEquals(Set.of("f"), reply.getAttachmentLists().keySet());
		List<String> names = new ArrayList<>();
		for (Attachment a : reply.getAttachmentLists().get("f"))
			names.add(a.getFileName() + "=" + new String(a.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Backslash and slash both count as separators, so "C:\docs\one.txt" gives "one.txt" and
		// "x/y\two.txt" gives "two.txt"; contents and order are kept.
		assertEquals(List.of("one.txt=eins", "two.txt=zwei"), names);
		ctx.setResponse(reply, new Response(200, Response.MimeType.MIME_PLAINTEXT, "ok"));
		assertEquals("200:ok", browser.get(60, TimeUnit.SECONDS));
		// Deregisters the handler; the server itself is stopped in stop.
		ctx.close();
	}
}
