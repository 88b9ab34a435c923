/*
 * Launches each client application as its own Equinox process against a server that runs inside
 * the test JVM, and collects what its windows showed. startServer must run first: it skips the
 * test without a display, builds the launcher once, starts the server on a free port and sets the
 * agents' passwords. port reads that port back for open. open builds a per-application
 * configuration area with a harness fragment and a rewritten config.ini, runs the launcher through
 * run, and reads the texts file the harness writes. output and read wrap run for commands whose
 * last output line is the result, and for logs that may be missing.
 */
package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the Eclipse clients behind their licence check for the tests: each application bundle in Equinox, started by
 * the launcher as tools/client starts it, with a test fragment whose splash handler ({@link ClientHarness}) boots
 * the client platform from <code>conf/client</code> against a server on TestPlatform in the test's JVM and logs in.
 * The windows' texts and a screenshot of each are written to target/client-windows/NAME. Needs a display
 * (xvfb-run).
 */
final class ClientLauncher
{
	/**
	 * Resolved once against the working directory, so the relative paths here and the working
	 * directory of every child process (see run) refer to the project folder.
	 */
	static final Path BASE = Path.of("").toAbsolutePath();

	private ClientLauncher()
	{
	}

	/**
	 * Starts the server on a free netty port, in <code>dir/server</code>, with the password "secret" for the test
	 * org's agents 1 (meier) and 2 (schulze); fetches the platform first as tools/client does on its first start.
	 * Skips the test without a display.
	 * 
	 * @return the server; its netty port is <code>ConfigurationManager.confVar.NettyPort</code>
	 */
	static TestPlatform startServer(Path dir) throws Exception
	{
		return startServer(dir, Map.of());
	}

	/**
	 * As {@link #startServer(Path)}, with the given settings of the server replacing or adding keys.
	 */
	static TestPlatform startServer(Path dir, Map<String, String> settings) throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		// The launcher jar stands for the whole built platform: the tools/platform build runs only
		// when that jar is missing, for up to 1800 seconds, with its output in
		// target/platform.log.
		if (!Files.isRegularFile(BASE.resolve("target/launcher/org.eclipse.equinox.launcher.jar")))
		{
			assertEquals(0, run(List.of("mvn", "-B", "-q", "-f", "tools/platform/pom.xml", "package"), BASE.resolve("target/platform.log"), 1800));
		}
		String port;
		// Binding to port 0 lets the OS pick a free port; the socket is closed before the server
		// starts so that the server can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = String.valueOf(socket.getLocalPort());
		}
		// Copying into a new map leaves the caller's map untouched, and putting the port last
		// overrides any NettyPort key the caller passed.
		Map<String, String> withPort = new LinkedHashMap<>(settings);
		withPort.put("ConfigurationManager.confVar.NettyPort", port);
		TestPlatform server = TestPlatform.start(dir.resolve("server"), withPort);
		AdministrationService admin = TestTemplates.logIn(server);
		// Each agent is read, changed and written back through the admin session, which is logged
		// off before the server is returned.
		for (long id : new long[] { 1, 2 })
		{
			Entity agent = admin.getOrgModelManager().getModelExplorer().getEntity(admin.getSessionToken(), EntityType.AGENT, id);
			agent.setString("password", "secret");
			admin.getOrgModelManager().getModelChangeOperations().updateEntity(admin.getSessionToken(), agent);
		}
		admin.logoff();
		return server;
	}

	/**
	 * The netty port of a server of {@link #startServer(Path)}.
	 */
	static String port(TestPlatform server)
	{
		return server.getRootConfiguration().getString("ConfigurationManager.confVar.NettyPort");
	}

	/**
	 * Starts one application with the harness fragment (which executes the command and then presses the buttons of
	 * the text "press", if given), waits for it to end and returns the texts its windows showed.
	 */
	static List<String> open(Path dir, String port, String name, String login, String command, String press, String... expected) throws Exception
	{
		// Dialogue logins get a separate output folder, so they don't overwrite a direct run of
		// the same application; e.g. "processtemplateeditor" with login "dialogue:meier:wrong"
		// writes to target/client-windows/processtemplateeditor-dialogue.
		Path out = BASE.resolve("target/client-windows").resolve(name + (login.startsWith("dialogue") ? "-dialogue" : ""));
		Path area = dir.resolve("clients").resolve(out.getFileName());
		// Results of an earlier run are deleted in reverse walk order, deepest paths first, so
		// each folder is already empty when it is deleted; the texts.txt check at the end then
		// sees only this run's file.
		if (Files.exists(out))
		{
			try (Stream<Path> s = Files.walk(out))
			{
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(out);
		// the configuration area of tools/client, with the fragment added and its product chosen
		Path framework = Path.of(output(List.of("java", "tools/Bundles.java", "launch", ".", name), area.resolve("launch.log")));
		String bundle = "de.bellero.adept2.app." + name;
		Path fragment = area.resolve("fragment");
		Files.createDirectories(fragment.resolve("META-INF"));
		// The fragment attaches to the application bundle through Fragment-Host and puts the
		// compiled test classes on its classpath as an external entry, so the bundle can load
		// ClientHarness.
		Files.writeString(fragment.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + bundle
				+ ".harness;singleton:=true\nBundle-Version: 1.0.0\nFragment-Host: " + bundle + "\nBundle-ClassPath: external:" + BASE.resolve("target/test-classes") + "\n");
		// The harness product reuses the name of the first product element in the bundle's
		// plugin.xml; the assertion fails when there is none.
		Matcher product = Pattern.compile("<product application=\"[^\"]*\" name=\"([^\"]*)\"")
				.matcher(Files.readString(BASE.resolve("target/bundles").resolve(bundle).resolve("plugin.xml")));
		assertTrue(product.find());
		// The harness product runs the bundle's ".application" and is bound to a splash handler of
		// class ClientHarness.
		Files.writeString(fragment.resolve("fragment.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n"
				+ "  <extension point=\"org.eclipse.core.runtime.products\" id=\"harness\">\n    <product application=\"" + bundle
				+ ".application\" name=\"" + product.group(1) + "\"/>\n  </extension>\n  <extension point=\"org.eclipse.ui.splashHandlers\">\n"
				+ "    <splashHandler id=\"" + bundle + ".harnesslogin\" class=\"" + ClientHarness.class.getName() + "\"/>\n"
				+ "    <splashHandlerProductBinding splashId=\"" + bundle + ".harnesslogin\" productId=\"" + bundle + ".harness\"/>\n"
				+ "  </extension>\n</fragment>\n");
		List<String> ini = new ArrayList<>();
		// The application's config.ini is copied with the fragment put first in osgi.bundles. The
		// install area, instance area and product lines are dropped, because the command line sets
		// the areas and the harness product is added after the loop.
		for (String line : Files.readAllLines(BASE.resolve("target/clients").resolve(name).resolve("configuration/config.ini")))
		{
			if (line.startsWith("osgi.bundles="))
			{
				line = "osgi.bundles=reference:file:" + fragment + "/," + line.substring("osgi.bundles=".length());
			}
			else if (line.startsWith("osgi.install.area=") || line.startsWith("osgi.instance.area=") || line.startsWith("eclipse.product="))
			{
				continue;
			}
			ini.add(line);
		}
		ini.add("eclipse.product=" + bundle + ".harness");
		Files.createDirectories(area.resolve("configuration"));
		Files.write(area.resolve("configuration/config.ini"), ini);

		// The harness reads its settings from system properties: where to write, the server port,
		// the login, and the expected texts joined with "|". Logs and data go into the
		// configuration area.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dosgi.noShutdown=false",
				"-Dharness.dir=" + out, "-Dharness.serverPort=" + port, "-Dharness.login=" + login, "-Dharness.expect=" + String.join("|", expected),
				"-Darflow.logdir=" + area.resolve("logs"), "-Darflow.datadir=" + area.resolve("data")));
		// command and press are optional; when they are null, no property is set.
		if (command != null)
		{
			cmd.add("-Dharness.command=" + command);
		}
		if (press != null)
		{
			cmd.add("-Dharness.press=" + press);
		}
		cmd.addAll(List.of("-jar", "target/launcher/org.eclipse.equinox.launcher.jar", "-showsplash",
				BASE.resolve("target/clients").resolve(name).resolve("splash.bmp").toString(), "--launcher.library", "target/launcher", "-install",
				area.toString(), "-framework", "file:" + framework, "-configuration", area.resolve("configuration").toString(), "-data",
				area.resolve("workspace").toString(), "-consoleLog", "-SJW"));
		// The exit value is ignored: a run counts as a success only if the harness wrote texts.txt
		// within 420 seconds, and the failure message carries the console log.
		run(cmd, out.resolve("console.log"), 420);
		assertTrue(Files.exists(out.resolve("texts.txt")), () -> "no result; console: " + read(out.resolve("console.log")));
		return Files.readAllLines(out.resolve("texts.txt"), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a command in the project folder, its output to the log, for at most the given seconds.
	 */
	static int run(List<String> command, Path log, int seconds) throws Exception
	{
		// Output and error share one log file, which each run overwrites.
		Files.createDirectories(log.getParent());
		Process p = new ProcessBuilder(command).directory(BASE.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// On a timeout the process is killed and awaited, so that exitValue does not throw; the
		// caller then gets the killed process's exit value.
		if (!p.waitFor(seconds, TimeUnit.SECONDS))
		{
			p.destroyForcibly().waitFor();
		}
		return p.exitValue();
	}

	/**
	 * Runs a command for at most 300 seconds and fails the test, showing its log, unless it exits
	 * with 0. It returns the last line of the output; e.g. output "a\nb\n" is trimmed and split,
	 * which gives "b".
	 */
	static String output(List<String> command, Path log) throws Exception
	{
		assertEquals(0, run(command, log, 300), () -> read(log));
		String[] lines = read(log).trim().split("\n");
		return lines[lines.length - 1];
	}

	/**
	 * Never throws: an unreadable or missing file yields the exception's text, so it can be used
	 * in assertion messages even when no log was written.
	 */
	static String read(Path file)
	{
		try
		{
			return Files.readString(file);
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}
}
