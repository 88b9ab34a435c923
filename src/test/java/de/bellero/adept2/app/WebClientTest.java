/*
 * Three tests share one server and one started instance, whose single step is a web form that
 * writes 'amount'. Each test starts its own web client process: the real start script, or an
 * Equinox launch with a test fragment built by startHarness. It also starts one or more headless
 * browsers, which stopWebClient quits and destroys after every test. until is the common wait: it
 * polls a condition with a deadline and fails with a message built from the current log or page.
 */
package de.bellero.adept2.app;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import nl.ClientMessagesLoader;
import nl.LoginDialogueMessagesLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;

/**
 * The web client (tools/webclient: the client's entry point on RAP in the HTTP service of its own Equinox), driven by
 * headless Chromium (Debian's chromium and chromium-driver). Its real start ends at the licence check; behind it, a
 * test fragment ({@link WebClientHarness}) boots the client platform by TestPlatform against a server on TestPlatform
 * in the test's JVM, one web client per test. Screenshots and the web clients' consoles go to target/web-client.
 */
class WebClientTest
{
	/**
	 * Under the project base rather than the temporary directory, so screenshots and console logs
	 * remain after the run.
	 */
	static final Path OUT = ClientLauncher.BASE.resolve("target/web-client");

	/**
	 * Both executables are checked in startServer; if either is not executable the class's tests
	 * are skipped.
	 */
	static final File CHROMIUM = new File("/usr/bin/chromium");

	static final File CHROMEDRIVER = new File("/usr/bin/chromedriver");

	/** The title the client's workbench gives the page once meier is logged in */
	static final String AGENT = "meier (Head of Sales)";

	/** The navigator's link to the workspace home, and its link to the worklist while that has one item */
	static final String HOME = ClientMessagesLoader.forLocale(Locale.ROOT).getString("Link.WsHome");

	/**
	 * Formatted with 1 because the shared instance gives the test user exactly one work item.
	 */
	static final String WORKLIST = String.format(ClientMessagesLoader.forLocale(Locale.ROOT).getString("Link.PendingTasksWithItems"), 1);

	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	private static UUID instance;

	/**
	 * ID of node a1, used by state to watch the work item complete.
	 */
	private static int a1;

	/**
	 * ID of the data element the web form's output is written to.
	 */
	private static int amount;

	/**
	 * The web client process of the current test; reset to null after each test so a test without
	 * one leaves nothing to stop.
	 */
	private static Process web;

	/**
	 * Set by startHarness and read by the tests that use it; theRealStartEndsAtTheLicenceCheck
	 * uses a local address of its own.
	 */
	private static String address;

	/**
	 * Every driver created during a test, so stopWebClient can quit them all.
	 */
	private static final List<WebDriver> browsers = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception
	{
		// A failed assumption skips the class before the server starts, leaving server null for
		// stopServer's check.
		assumeTrue(CHROMIUM.canExecute() && CHROMEDRIVER.canExecute(), "needs Debian's chromium and chromium-driver");
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
		// Created before any log or screenshot is written to it.
		Files.createDirectories(OUT);
		// meier's web form: one text box that writes the data element 'amount'
		AdministrationService admin = TestTemplates.logIn(server);
		SessionToken session = admin.getSessionToken();
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		ChangeableTemplate order = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "web order", "Agent(userName='meier')");
		order.startTransaction();
		// The insert operation assigns the ID; the write mapping below and the final check refer
		// to it.
		amount = InsertDataElement.performOperation(session, order, pmf.createDataElement(Integer.MIN_VALUE, "amount", AdeptDataType.INTEGER, "",
				null, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
		// The text box's name, amountBox, is the name the dialogue test looks up inside the form's
		// frame; its destination is the data element amount.
		String form = "<Form><Scripts/><Layout name=\"main\" tab=\"0\"><Control type=\"textbox\" name=\"amountBox\" datatype=\"INTEGER\">"
				+ "<Geometry top=\"10\" left=\"10\" height=\"20\" width=\"200\" zorder=\"1\"/><Design forecolor=\"000000\" backcolor=\"FFFFFF\" "
				+ "font-name=\"Arial\" font-size=\"10\"/><ProcessData><DataSource variable=\"\"/><DataDestination variable=\"amount\"/>"
				+ "</ProcessData><Scripts/></Control></Layout><Data><Containers/><ParameterMappings><Input/><Output/></ParameterMappings></Data>"
				+ "<JavaScript/><VBScript/></Form>";
		ProcessModelParameter out = pmf.createProcessModelParameter("amount", "", AdeptDataType.INTEGER, null, ProcessConstants.IDENTIFIER_NOT_SET,
				false, false, false, null, conf(), null, null);
		ActivityTemplate at = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class)
				.getLatestActivityTemplate(session, "de.bellero.form.WebForm", "Web Form", "Web Form");
		Activity webForm = pmf.createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(), at.getConfigurationName(),
				at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(), at.getClassLoaderUsage(),
				at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(), at.supportsViewOnly(), at.supportsTestExecution(),
				at.getIconID(), at.getAttributeOrigins(),
				conf("DataDir", dir.toString(), "xmlForm", Base64.getEncoder().encodeToString(form.getBytes(StandardCharsets.UTF_8))),
				at.getTestConfiguration(), at.getParameterChangePolicy(), Set.of(), Set.of(out), at, at.getUserAttributes());
		// Fails the setup with NoSuchElementException if the template has no node named a1.
		Node first = order.getNodes().stream().filter(n -> "a1".equals(n.getName())).findFirst().orElseThrow();
		a1 = first.getID();
		// No inputs are read; the output is written to the amount element.
		AssignExecutableBusinessProcess.performOperation(session, order, first, webForm, Map.of(),
				Map.of(AccessType.READ, Map.of(), AccessType.WRITE, Map.of(out, amount)));
		instance = TestTemplates.start(admin, order);
		admin.logoff();
	}

	@AfterAll
	static void stopServer()
	{
		if (server != null)
		{
			server.terminate();
		}
	}

	@AfterEach
	void stopWebClient() throws Exception
	{
		// Browsers are quit before the web client they were talking to is stopped.
		browsers.forEach(WebDriver::quit);
		browsers.clear();
		if (web != null)
		{
			web.destroy();
			// Waits for the process to exit so the next test does not start beside it.
			web.waitFor();
			web = null;
		}
	}

	@Test
	void theRealStartEndsAtTheLicenceCheck() throws Exception
	{
		// README's command, against the server of the test (behind its own check, so no licence manager is found)
		String httpPort = freePort();
		// A new free HTTP port for each start; the server port is passed so the client targets the
		// test's server.
		web = new ProcessBuilder("bash", "tools/webclient", "-Dorg.osgi.service.http.port=" + httpPort, "-Darflow.confVar.ServerPort=" + port)
				.directory(ClientLauncher.BASE.toFile()).redirectErrorStream(true).redirectOutput(OUT.resolve("real-start.log").toFile()).start();
		String address = "http://127.0.0.1:" + httpPort + "/client";
		// Either the failure line or the process's death ends the wait, within 600 s; the
		// assertion below then checks what the log says.
		until(() -> ClientLauncher.read(OUT.resolve("real-start.log")).contains("Bootstrapping the client failed") || !web.isAlive(), 600,
				() -> ClientLauncher.read(OUT.resolve("real-start.log")));
		String console = ClientLauncher.read(OUT.resolve("real-start.log"));
		// Both lines must appear: the client's address, and the report that no licence manager
		// service is known.
		assertTrue(console.contains("The web client: " + address) && console.contains("Service 'LicenceManager' with name 'LicenceManager' is not known."),
				console);
		// the page: RAP's error box over the entry point, whose details are the code's message
		WebDriver browser = browser("real");
		browser.get(address);
		until(() -> text(browser).contains("Details"), 120, () -> text(browser));
		shot(browser, "real-start");
		// The error box's Details entry is found by its exact text.
		browser.findElement(By.xpath("//*[text()='Details']")).click();
		until(() -> text(browser).contains("server is currently not available"), 60, () -> text(browser));
		shot(browser, "real-start-details");
	}

	@Test
	void meierLogsInThroughThePagesDialogueAndSendsTheWebFormOfHisWorkItem() throws Exception
	{
		// Sets address and web for this test.
		startHarness();
		WebDriver browser = browser("dialogue");
		browser.get(address);
		// A password field shows that the log-in dialogue has been rendered.
		until(() -> !browser.findElements(By.cssSelector("input[type=password]")).isEmpty(), 120, () -> text(browser));
		// The button is found by its label text, read from the dialogue's message bundle for the
		// default locale.
		String authenticate = LoginDialogueMessagesLoader.forLocale(Locale.getDefault()).getString("AuthenticateBtn");
		browser.findElement(By.cssSelector("input[type=text]")).sendKeys("meier");
		browser.findElement(By.cssSelector("input[type=password]")).sendKeys("wrong");
		browser.findElement(By.xpath("//div[text()='" + authenticate + "']")).click();
		// The text the page must show after the rejected password before the right one is tried.
		String wrong = LoginDialogueMessagesLoader.forLocale(Locale.getDefault()).getString("LDMessage9");
		until(() -> text(browser).contains(wrong), 60, () -> text(browser));
		shot(browser, "wrong-password");
		// Cleared first, since sendKeys appends to what the field already holds.
		browser.findElement(By.cssSelector("input[type=password]")).clear();
		browser.findElement(By.cssSelector("input[type=password]")).sendKeys("secret");
		browser.findElement(By.xpath("//div[text()='" + authenticate + "']")).click();

		// the workbench in the page: the window advisor titles it with the agent, the navigator links the worklist
		until(() -> browser.getTitle().contains(AGENT), 120, () -> browser.getTitle() + ": " + text(browser));
		until(() -> text(browser).contains(HOME), 60, () -> text(browser));
		until(() -> text(browser).contains(WORKLIST), 60, () -> text(browser));
		// normalize-space on the page side and trim on the expected side let the link match
		// despite surrounding whitespace.
		browser.findElement(By.xpath("//div[normalize-space(text())='" + WORKLIST.trim() + "']")).click();
		until(() -> text(browser).contains("web order"), 60, () -> text(browser));
		shot(browser, "worklist");
		// a double click starts the item: its form's page shows in the activity view
		WebElement item = browser.findElement(By.xpath("//div[text()='a1']"));
		// The single click comes before the double click that starts the item.
		item.click();
		new Actions(browser).doubleClick(item).perform();
		// The form's page is loaded in an iframe, so its elements can only be found after
		// switching into the frame.
		until(() -> !browser.findElements(By.tagName("iframe")).isEmpty(), 120, () -> text(browser));
		browser.switchTo().frame(browser.findElement(By.tagName("iframe")));
		// On timeout the frame's page source is reported, since that is where amountBox is
		// missing.
		until(() -> !browser.findElements(By.name("amountBox")).isEmpty(), 120, browser::getPageSource);
		browser.findElement(By.name("amountBox")).sendKeys("12");
		// Back to the top-level document so the screenshot and the later frame lookup start from
		// the page.
		browser.switchTo().defaultContent();
		shot(browser, "web-form");
		// Send, by the keyboard: the start job's failure dialogue (README, "The web client (RAP)") lies over the page
		browser.switchTo().frame(browser.findElement(By.tagName("iframe")));
		browser.findElement(By.id("ButtonSend")).sendKeys(Keys.ENTER);
		browser.switchTo().defaultContent();

		// A separate session for checking the instance; the finally block logs it off even when
		// the wait or assertion fails.
		AdministrationService admin = TestTemplates.logIn(server);
		try
		{
			// The node reaching NS_COMPLETED shows the form was sent; only then is the stored
			// value read.
			until(() -> state(admin) == NodeState.NS_COMPLETED, 120, () -> String.valueOf(state(admin)));
			ProcessUnawareAccess data = ((ServiceAccess) admin).getServiceOfType(admin.getSessionToken(), "DataManager", DataManager.class)
					.getProcessUnawareAccess();
			// 12 is the value typed into amountBox.
			assertEquals(12, data.retrieveLatestIntegerValue(admin.getSessionToken(), instance, amount));
		}
		finally
		{
			admin.logoff();
		}
	}

	@Test
	void meierLogsInByQueryString() throws Exception
	{
		startHarness();
		WebDriver browser = browser("query");
		// The credentials travel in the query string; no dialogue is filled in.
		browser.get(address + "?username=meier&password=secret");
		// Both the title with the agent and the home link must appear before the screenshot.
		until(() -> browser.getTitle().contains(AGENT) && text(browser).contains(HOME), 120, () -> browser.getTitle() + ": " + text(browser));
		shot(browser, "query-string");
	}

	private static NodeState state(AdministrationService admin)
	{
		// Reads node a1's state in the shared instance through a new lookup on every call, so each
		// poll sees the current state.
		return admin.getProcessManager().getInstanceManager().getInstance(admin.getSessionToken(), instance).getNodeState(a1);
	}

	private static String text(WebDriver browser)
	{
		// The body's visible text serves both as a wait condition and as the failure message.
		return browser.findElement(By.tagName("body")).getText();
	}

	/**
	 * Starts the web client as tools/webclient does, with the test fragment, on a free port; waits until its client
	 * platform is registered and its entry point answers.
	 */
	static void startHarness() throws Exception
	{
		// A new area per call under the class's temporary directory, holding the install area,
		// configuration, logs, data and ready file.
		Path area = Files.createTempDirectory(dir, "webclient");
		platform();
		// The command's output is used as the framework jar given to -jar below.
		String framework = ClientLauncher.output(List.of("java", "tools/Bundles.java", "launch-rap", ".", "client"), area.resolve("launch.log"));
		Path fragment = area.resolve("fragment");
		Files.createDirectories(fragment.resolve("META-INF"));
		String bundle = "de.bellero.adept2.app.client";
		// Fragment-Host attaches the fragment to the client bundle, and the external class path
		// points at target/test-classes, where WebClientHarness is loaded from.
		Files.writeString(fragment.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + bundle
				+ ".harness;singleton:=true\nBundle-Version: 1.0.0\nFragment-Host: " + bundle + "\nBundle-ClassPath: external:"
				+ ClientLauncher.BASE.resolve("target/test-classes") + "\n");
		// Registers the harness servlet under /harness with load-on-startup, so its init runs when
		// the framework starts, without any request.
		Files.writeString(fragment.resolve("fragment.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n"
				+ "  <extension point=\"org.eclipse.equinox.http.registry.servlets\">\n    <servlet alias=\"/harness\" class=\""
				+ WebClientHarness.class.getName() + "\" load-on-startup=\"true\"/>\n  </extension>\n</fragment>\n");
		List<String> ini = new ArrayList<>();
		for (String line : Files.readAllLines(ClientLauncher.BASE.resolve("target/webclients/client/configuration/config.ini")))
		{
			if (line.startsWith("osgi.bundles="))
			{
				// Prepends the fragment, so "osgi.bundles=a,b" becomes
				// "osgi.bundles=reference:file:<area>/fragment/,a,b".
				line = "osgi.bundles=reference:file:" + fragment + "/," + line.substring("osgi.bundles=".length());
			}
			else if (line.startsWith("osgi.install.area=") || line.startsWith("osgi.instance.area="))
			{
				// Dropped because -install and -data on the command line set these areas to the
				// temporary area instead.
				continue;
			}
			ini.add(line);
		}
		Files.createDirectories(area.resolve("configuration"));
		Files.write(area.resolve("configuration/config.ini"), ini);
		String httpPort = freePort();
		address = "http://127.0.0.1:" + httpPort + "/client";
		// as tools/webclient starts it; the real boot of BelleRoHTTPService, against the same server, ends at the licence check
		List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-Dorg.eclipse.equinox.http.jetty.http.host=127.0.0.1",
				"-Dorg.osgi.service.http.port=" + httpPort, "-Darflow.confVar.WebClientHost=127.0.0.1", "-Darflow.confVar.WebClientPort=" + httpPort,
				"-Darflow.confVar.ServerPort=" + port, "-Darflow.confdir=" + ClientLauncher.BASE.resolve("conf/client"),
				"-Darflow.logdir=" + area.resolve("logs"), "-Darflow.datadir=" + area.resolve("data"), "-Dharness.dir=" + area,
				"-Dharness.serverPort=" + port, "-jar", framework, "-install", area.toString(), "-configuration", area.resolve("configuration").toString(),
				"-data", area.resolve("workspace").toString(), "-consoleLog");
		// Named after the area, as in webclient123.log, so each start's console is kept apart in
		// OUT.
		Path console = OUT.resolve(area.getFileName() + ".log");
		web = new ProcessBuilder(cmd).directory(ClientLauncher.BASE.toFile()).redirectErrorStream(true).redirectOutput(console.toFile()).start();
		// Waits up to 300 s for the ready file, or stops early if the process dies.
		until(() -> Files.exists(area.resolve("ready")) || !web.isAlive(), 300, () -> ClientLauncher.read(console));
		// Any text other than "ok" is the harness's failure message and is shown by the assertion.
		assertEquals("ok", ClientLauncher.read(area.resolve("ready")));
		// The entry point may answer after the platform is registered, so /client is polled until
		// it returns 200.
		until(() -> status(address) == 200, 120, () -> ClientLauncher.read(console));
	}

	/**
	 * Fetches the web client's platform as tools/webclient does on its first start.
	 */
	static void platform() throws Exception
	{
		// The marker is created only after the build exits with 0, so a failed build is retried on
		// the next run and a finished one is never repeated.
		if (!Files.isRegularFile(ClientLauncher.BASE.resolve("target/platform-rap/.done")))
		{
			assertEquals(0, ClientLauncher.run(List.of("mvn", "-B", "-q", "-f", "tools/platform-rap/pom.xml", "package"),
					ClientLauncher.BASE.resolve("target/platform-rap.log"), 1800));
			Files.createFile(ClientLauncher.BASE.resolve("target/platform-rap/.done"));
		}
	}

	static String freePort() throws Exception
	{
		// Port 0 lets the system pick a free port; the socket is closed when the method returns.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return String.valueOf(socket.getLocalPort());
		}
	}

	static int status(String url)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Short timeouts keep each probe at about 12 s at most, so until can keep polling
			// against its deadline.
			c.setConnectTimeout(2000);
			c.setReadTimeout(10000);
			return c.getResponseCode();
		}
		catch (Exception e)
		{
			// Any failure, such as a refused connection while the client starts, gives -1, so
			// status never throws and until simply keeps waiting.
			return -1;
		}
	}

	/**
	 * A new headless Chromium with a new profile, and so a RAP session of its own.
	 */
	static WebDriver browser(String name) throws Exception
	{
		ChromeOptions options = new ChromeOptions();
		options.setBinary(CHROMIUM);
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--window-size=1280,900",
				"--user-data-dir=" + Files.createTempDirectory(dir, "chromium-" + name));
		ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(CHROMEDRIVER).usingAnyFreePort().build();
		WebDriver driver = new ChromeDriver(service, options);
		// Recorded so stopWebClient quits it after the test, whatever the outcome.
		browsers.add(driver);
		return driver;
	}

	static void shot(WebDriver driver, String name) throws Exception
	{
		// The screenshot goes to OUT as name.png and replaces an earlier one of the same name.
		Files.write(OUT.resolve(name + ".png"), ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES));
	}

	/**
	 * Waits until the condition holds, at most the given seconds, else fails with the message.
	 */
	static void until(Supplier<Boolean> condition, int seconds, Supplier<String> message) throws InterruptedException
	{
		// The long literal keeps the product from overflowing int: 600 s is 600_000_000_000 ns.
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		while (!condition.get())
		{
			// The condition is tested before the deadline, so it is always evaluated at least
			// once; it passes without sleeping if it already holds.
			assertTrue(System.nanoTime() < end, message);
			// Polls about four times a second, so 120 s allows roughly 480 checks.
			Thread.sleep(250);
		}
	}
}
