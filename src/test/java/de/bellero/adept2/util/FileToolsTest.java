/*
 * Starts a loopback HTTP server that answers every request with status 200 and no body. It then
 * checks that FileTools.urlAccessible returns false for a URL on that server when its last
 * argument is true.
 */
package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;

class FileToolsTest {

	@Test
	void anHttpUrlWhoseOutputCannotBeOpenedIsNotWritable() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A response length of -1 means no body is sent.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// the response code is read first, after which the connection gives no output stream
			URL url = new URL("http", server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(), "/data");
			assertFalse(FileTools.urlAccessible(url, null, true));
		} finally {
			server.stop(0);
		}
	}
}
