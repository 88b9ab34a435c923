/*
 * Boots the client platform when the servlet container initialises this servlet, and registers it
 * through Activator. It then records the outcome in the file 'ready' in harness.dir, "ok" or the
 * failure text. destroy terminates the platform if one was started.
 */
package de.bellero.adept2.app;

import de.bellero.adept2.Activator;
import de.bellero.adept2.testsupport.TestPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The client platform of the web client behind its licence check, for {@link WebClientTest}: a fragment of the web
 * client's bundle registers this servlet in the HTTP service with load-on-startup, as the bundle registers the
 * servlet (BelleRoHTTPService) that boots the real client platform. It boots the client platform by TestPlatform
 * from <code>conf/client</code> (the shipped client configuration less its licence manager lines) against the server
 * of the test and registers platform and client service as BelleRoHTTPService does; the web client's entry point
 * then finds them. The file <code>ready</code> in harness.dir tells the test that it is done (or why not).
 * <p>
 * System properties: harness.dir (folder of the client platform), harness.serverPort (the server's netty port).
 */
public class WebClientHarness extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the start threw, so destroy has nothing to terminate.
	 */
	private TestPlatform client;

	@Override
	public void init() throws ServletException
	{
		Path dir = Paths.get(System.getProperty("harness.dir"));
		// The waiting test compares the file's whole content with "ok", so any other text counts
		// as a failure.
		String result = "ok";
		try
		{
			// Overrides ServerPort with harness.serverPort so the client platform connects to the
			// test's server rather than the configured port.
			client = TestPlatform.start(Paths.get("conf", "client", "ADEPT2.properties"), dir.resolve("client"),
					Map.of("ConfigurationManager.confVar.ServerPort", System.getProperty("harness.serverPort")));
			Activator.registerPlatform(client, client.getClientService());
		}
		catch (Exception e)
		{
			// The failure is recorded rather than thrown, so the ready file is still written and
			// the test can report the reason instead of waiting out its timeout.
			result = "platform did not start: " + e;
		}
		try
		{
			Files.writeString(dir.resolve("ready"), result);
		}
		catch (IOException e)
		{
			// Without the file the test could not tell the outcome, so initialisation fails
			// instead.
			throw new ServletException(e);
		}
	}

	@Override
	public void destroy()
	{
		if (client != null)
		{
			client.terminate();
		}
	}
}
