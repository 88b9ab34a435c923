/*
 * Tests the browser activities against a test platform started once for the class; the before-all
 * method logs in the service user and fetches the GUI manager. The start helper runs a component
 * on a pool thread with a GUI context from that manager. It hands back the page URL as soon as it
 * is known, while a future completes with the data context once the component's run returns. The
 * tests read the page and its linked files with request, send fields with post or request, and
 * wait on that future. The last test needs no platform and serves two web applications from its
 * own Jetty servlet service.
 */
package de.bellero.adept2.ui.guimanager;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.base.servletcontainer.defaultimplementation.JettyServletService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.application.FormDesignerServlet;
import de.bellero.adept2.extensions.htmltemplates.environments.HTMLTemplateEnvironment;
import de.bellero.adept2.extensions.surveyjs.component.SurveyJsComponent;
import de.bellero.adept2.extensions.surveyjs.ui.servlet.SurveyJsCreatorServlet;
import de.bellero.adept2.extensions.webforms.environments.WebFormComponent;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultSessionContext;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The activities that show a page in the browser, on the GUI manager and HTTP service of the shipped configuration:
 * the page and the files it links are served on 127.0.0.1, the posted fields finish the activity and are written to
 * its outputs, and a value the form's own check refuses is answered with its message.
 */
class FormActivitiesTest
{
	/**
	 * One temporary directory for the whole class: the platform's directory and the DataDir of
	 * every component.
	 */
	@TempDir
	static Path dir;

	/**
	 * platform, guiManager and session are set once in the before-all method and read by every
	 * test.
	 */
	static TestPlatform platform;

	static GUIManager guiManager;

	static SessionToken session;

	/**
	 * Logs in the service user as TestTemplates.logIn does and keeps the session token, which
	 * getGUIContext needs for every activity.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		platform = TestPlatform.start(dir);
		AdministrationService service = (AdministrationService) platform.getClientService();
		Configuration configuration = platform.getRootConfiguration();
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
				configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
		session = service.getSessionToken();
		// The GUI manager is looked up by service type under the session of that login.
		guiManager = ((ServiceAccess) service).getServiceOfType(session, "GUIManager", GUIManager.class);
	}

	@AfterAll
	static void stop()
	{
		// Terminates the platform after the last test.
		platform.terminate();
	}

	/** A running activity: its page's address, and its data once it is finished. */
	record Running(URL page, CompletableFuture<SettableDataContext> data) {
	}

	/**
	 * Starts the component on its own thread with the GUI context the GUI manager makes for an activity that asks for
	 * the HTML context.
	 */
	static Running start(Function<ActivityInstance, ExecutionEnvironment> env, String component, ChangeableActivityConfiguration conf,
			Map<ProcessModelParameter, Serializable> in, List<ProcessModelParameter> out) throws Exception
	{
		// page is completed on the worker thread as soon as the page URL is known, before the
		// component finishes.
		CompletableFuture<URL> page = new CompletableFuture<>();
		// supplyAsync runs the component on a pool thread because its run returns only after the
		// page has been sent, which the test thread still has to do.
		CompletableFuture<SettableDataContext> data = CompletableFuture.supplyAsync(() -> {
			SettableDataContext dc = new SettableDataContext();
			// Input values and output parameters go into the data context the component reads and
			// writes; after run the tests read the outputs from it.
			in.forEach(dc::addInputParameter);
			out.forEach(dc::addOutputParameter);
			// An activity instance for the component with HTMLContext as its execution
			// environment, the kind of GUI context the cast below expects.
			ActivityInstance ai = new DefaultActivityInstance(UUID.randomUUID(), null, null, "template", "instance", component, "show",
					"default", component, component, "", component, null, null, null, "HTMLContext", new ExecutionControlProperties(false, false, false),
					false, null, null, conf, in.keySet(), out, new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
			// A reference to an activity with random IDs; the GUI context and the session context
			// get the same reference.
			EBPInstanceReference ref = new DefaultEBPInstanceReference(EBPType.ACTIVITY, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 5, 0,
					null);
			// A fixed agent with the UK locale, the one the page is shown to.
			RichAgent agent = new RichAgent(7, "faust", 3, "clerk", null, "Heinrich Faust", "faust@example.org", Locale.UK, Map.of());
			// A client session for that agent, authenticated directly without a login.
			DefaultClientSessionFactory agentSession = new DefaultClientSessionFactory(agent.getQualifiedAgent(), null);
			agentSession.setAuthenticatedAgent(agent);
			// A proxy stands in for the runtime environment. It answers a logger named after the
			// component, the activity instance, and false for dispatch, and null for every other
			// method.
			RuntimeEnvironment rte = (RuntimeEnvironment) Proxy.newProxyInstance(RuntimeEnvironment.class.getClassLoader(),
					new Class<?>[] { RuntimeEnvironment.class }, (p, m, a) -> {
						switch (m.getName())
						{
							case "getLogger":
								return Logger.getLogger(component);
							case "getLocalisedActivityInstance":
								return ai;
							case "dispatch":
								return false;
							default:
								return null;
						}
					});
			// Every method of this progress monitor answers null.
			ProgressMonitor monitor = (ProgressMonitor) Proxy.newProxyInstance(ProgressMonitor.class.getClassLoader(),
					new Class<?>[] { ProgressMonitor.class }, (p, m, a) -> null);
			try
			{
				// One session ID for both the GUI context and the session context, so the two
				// belong to the same session.
				String sessionID = UUID.randomUUID().toString();
				GUIContext gui = guiManager.getGUIContext(session, ai, ref, sessionID, null, null, Thread.currentThread());
				ExecutionEnvironment ee = env.apply(ai);
				// init gets the data context, GUI context, runtime environment and monitor built
				// above; the page URL is read only after init.
				ee.init(new DefaultSessionContext(agentSession, sessionID, ref, dc, gui, rte, monitor, ExecutionMode.PRODUCTION, null, null,
						Thread.currentThread()));
				// the page is there once the component has set it up
				page.complete(((HTMLContext) gui).getURL());
				// Blocks until the page has been sent; the data context returned here completes
				// the data future.
				ee.run();
				return dc;
			}
			catch (Exception e)
			{
				// Failing the page future makes start throw at once instead of waiting out its
				// timeout.
				page.completeExceptionally(e);
				// The supplier can't throw a checked exception, so the cause is wrapped; the data
				// future then fails with it.
				throw new IllegalStateException(e);
			}
		});
		// Waits at most 120 seconds for the page; a failure on the worker thread arrives here as
		// an ExecutionException.
		return new Running(page.get(120, TimeUnit.SECONDS), data);
	}

	/** Sends a request, returns the status and the answer. */
	static String request(URL url, String contentType, String body) throws Exception
	{
		// With no body the connection stays a GET; with a body it becomes a POST with the given
		// content type and a UTF-8 body.
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setReadTimeout(120000);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// From status 400 on, the body is in the error stream, which may be null; the answer is
		// then only the status and a colon, such as "404:".
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		// Status and body are joined by a colon, such as "200:<html>...", so the tests check the
		// status with startsWith.
		return status + ":" + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Posts form fields, URL-encoded. */
	static String post(URL url, String... namesAndValues) throws Exception
	{
		StringBuilder body = new StringBuilder();
		// Takes names and values in turns and encodes only the values: ("a", "1", "b", "x y")
		// gives a=1&b=x+y.
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		return request(url, "application/x-www-form-urlencoded", body.toString());
	}

	/**
	 * A web form with two text boxes: nameBox shows the input variable name, and amountBox, typed
	 * INTEGER, writes to the output variable amount.
	 */
	static final String WEB_FORM = "<Form><Scripts/><Layout name=\"main\" tab=\"0\">"
			+ "<Control type=\"textbox\" name=\"nameBox\" datatype=\"STRING\"><Geometry top=\"10\" left=\"10\" height=\"20\" width=\"200\" zorder=\"1\"/>"
			+ "<Design forecolor=\"000000\" backcolor=\"FFFFFF\" font-name=\"Arial\" font-size=\"10\"/>"
			+ "<ProcessData><DataSource variable=\"name\"/><DataDestination variable=\"\"/></ProcessData><Scripts/></Control>"
			+ "<Control type=\"textbox\" name=\"amountBox\" datatype=\"INTEGER\"><Geometry top=\"40\" left=\"10\" height=\"20\" width=\"200\" zorder=\"2\"/>"
			+ "<Design forecolor=\"000000\" backcolor=\"FFFFFF\" font-name=\"Arial\" font-size=\"10\"/>"
			+ "<ProcessData><DataSource variable=\"\"/><DataDestination variable=\"amount\"/></ProcessData><Scripts/></Control>"
			+ "</Layout><Data><Containers/><ParameterMappings><Input/><Output/></ParameterMappings></Data><JavaScript/><VBScript/></Form>";

	@Test
	void webFormIsServedWithItsFilesAndItsFieldsFinishTheActivity() throws Exception
	{
		// LinkedHashMap keeps the parameters in the order they were added.
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("name", AdeptDataType.STRING, null), "Gretchen");
		// The form definition goes into the configuration Base64-encoded under xmlForm.
		Running form = start(WebFormComponent::new, WebFormComponent.EC_NAME,
				conf("DataDir", dir.toString(), "xmlForm", Base64.encodeBytes(WEB_FORM.getBytes(StandardCharsets.UTF_8))), in,
				List.of(param("amount", AdeptDataType.INTEGER, null)));
		// The page is served on the loopback host.
		assertEquals("127.0.0.1", form.page().getHost());
		String page = request(form.page(), null, null);
		assertTrue(page.startsWith("200:"), page);
		// The input value appears as the value of the name box.
		assertTrue(page.contains("value='Gretchen'"), page);
		// Finds relative links that start with ./ and whose query begins with UserSignal=Resource;
		// src="./?UserSignal=Resource&amp;File=x.js" yields ./?UserSignal=Resource&amp;File=x.js.
		Matcher linked = Pattern.compile("(?:src|href)=\"(\\./[^\"?]*\\?UserSignal=Resource[^\"]*)\"").matcher(page);
		int files = 0;
		for (; linked.find(); files++)
		{
			// The page HTML-escapes its links, so each &amp; becomes & before the link is resolved
			// against the page URL.
			URL file = new URL(form.page(), linked.group(1).replace("&amp;", "&"));
			assertTrue(request(file, null, null).startsWith("200:"), file.toString());
		}
		// At least ten linked files must have been found, so a page that lost its links fails.
		assertTrue(files >= 10, page);

		// "twelve" is no integer, so the form's own check must refuse it with its
		// Validation.INTEGER message.
		String refused = post(form.page(), "UserSignal", "Send", "nameBox", "Gretchen", "amountBox", "twelve");
		assertTrue(refused.contains("Validation.INTEGER"), refused);
		// A refused value leaves the activity running.
		assertFalse(form.data().isDone());

		post(form.page(), "UserSignal", "Send", "nameBox", "Gretchen", "amountBox", "12");
		// A valid post finishes the activity, and the output amount holds the integer 12.
		assertEquals(12, form.data().get(120, TimeUnit.SECONDS).storedIntegerParameterValue("amount"));
	}

	@Test
	void htmlTemplateShowsTheInputsAndTheSentFieldsFinishIt() throws Exception
	{
		// The template shows the input name through %s:name% and posts the field answer.
		String template = "<p>Dear %s:name%</p><form action=\"%BaseURL%\" method=\"post\"><input name=\"answer\"/></form>";
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("name", AdeptDataType.STRING, null), "Gretchen");
		Running html = start(HTMLTemplateEnvironment::new, "de.bellero.html.HTMLTemplate",
				conf("DataDir", dir.toString(), "Form", Base64.encodeBytes(template.getBytes(StandardCharsets.UTF_8))), in,
				List.of(param("answer", AdeptDataType.STRING, null)));
		String page = request(html.page(), null, null);
		// The placeholder has been replaced by the input value.
		assertTrue(page.contains("<p>Dear Gretchen</p>"), page);
		post(html.page(), "answer", "yes");
		// The posted field becomes the output answer.
		assertEquals("yes", html.data().get(120, TimeUnit.SECONDS).storedStringParameterValue("answer"));
	}

	@Test
	void surveyIsServedWithItsDataAndSendingItFinishesTheActivity() throws Exception
	{
		// One page with one text question named answer, the same name as the input and the output
		// parameter.
		String survey = "{\"pages\":[{\"name\":\"p1\",\"elements\":[{\"type\":\"text\",\"name\":\"answer\"}]}]}";
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("answer", AdeptDataType.STRING, null), "maybe");
		Running running = start(SurveyJsComponent::new, "de.bellero.form.SurveyJS",
				conf("DataDir", dir.toString(), "Survey Definition", survey), in, List.of(param("answer", AdeptDataType.STRING, null)));
		String page = request(running.page(), null, null);
		assertTrue(page.startsWith("200:") && page.contains("survey-js-ui.min.js"), page);
		// Each of the three files is fetched through UserSignal=Resource and File.
		for (String file : List.of("survey.core.min.js", "survey-js-ui.min.js", "survey-core.min.css"))
			assertTrue(request(new URL(running.page() + "?UserSignal=Resource&File=" + file), null, null).startsWith("200:"), file);
		// The Survey resource returns the survey data, filled with the input value.
		String data = request(new URL(running.page() + "?UserSignal=Resource&Survey"), null, null);
		assertTrue(data.contains("\"answer\":\"maybe\""), data);

		// Sending JSON with UserSignal=Send finishes the activity with the new answer.
		request(new URL(running.page() + "?UserSignal=Send"), "application/json; charset=UTF-8", "{\"answer\":\"surely\"}");
		assertEquals("surely", running.data().get(120, TimeUnit.SECONDS).storedStringParameterValue("answer"));
	}

	@Test
	void formDesignerAndSurveyCreatorAreServedWithTheirFiles() throws Exception
	{
		// A servlet service of its own: 8 threads, the loopback host, port 0 and no SSL. The test
		// uses only the URLs that deployWebApp returns.
		BaseConfiguration conf = new BaseConfiguration();
		conf.setProperty(JettyServletService.CONF_THREAD_COUNT, 8);
		conf.setProperty(JettyServletService.CONF_HOST, "127.0.0.1");
		conf.setProperty(JettyServletService.CONF_PORT, 0);
		conf.setProperty(JettyServletService.CONF_EXTERNAL_PORT, 0);
		conf.setProperty(JettyServletService.CS_SSL_USAGE, false);
		conf.setProperty(JettyServletService.CONF_LOG_HTTP_CHANNEL, false);
		JettyServletService servlets = new JettyServletService(conf, null);
		// init with no URIs, then start, before any application is deployed.
		servlets.init(new URI[0], new URI[0]);
		servlets.start();
		try
		{
			// the Creator's page links its scripts and styles beside it
			URL creator = servlets.deployWebApp("/surveyjs-creator", null, new SurveyJsCreatorServlet(Logger.getLogger("creator")), Map.of(),
					Map.of(), "/*", false);
			// The creator's index page is read from the classpath, and each of its src and href
			// values is resolved against the creator's URL.
			String index = new String(SurveyJsCreatorServlet.class.getResourceAsStream("/htdocs/index.html").readAllBytes(), StandardCharsets.UTF_8);
			Matcher linked = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(index);
			int files = 0;
			for (; linked.find(); files++)
				assertTrue(request(new URL(creator, linked.group(1)), null, null).startsWith("200:"), linked.group(1));
			// The count is exact, so adding or removing a link in the index fails the test.
			assertEquals(6, files);

			// The servlet gets its application class, its widgetset and production mode as init
			// parameters.
			Map<String, String> init = Map.of("application", FormDesignerApplication.class.getName(), "widgetset",
					"de.bellero.adept2.extensions.formdesigner.widgetset.FormDesigner", "productionMode", "true");
			URL designer = servlets.deployWebApp("/formdesigner", null, new FormDesignerServlet(), init, Map.of(), "/*", false);
			String page = request(designer, null, null);
			assertTrue(page.startsWith("200:") && page.contains("de.bellero.adept2.extensions.formdesigner.widgetset.FormDesigner"), page);
			assertTrue(request(new URL(designer, "VAADIN/themes/arista/styles.css"), null, null).startsWith("200:"));
			// the widgetset the build compiles: its loader names one permutation, which maps the designer's components
			String widgetset = "VAADIN/widgetsets/de.bellero.adept2.extensions.formdesigner.widgetset.FormDesigner/";
			String loader = request(new URL(designer, widgetset + "de.bellero.adept2.extensions.formdesigner.widgetset.FormDesigner.nocache.js"), null, null);
			// A run of 32 upper-case hexadecimal characters in the loader names the permutation;
			// the first match is used.
			Matcher permutation = Pattern.compile("[0-9A-F]{32}").matcher(loader);
			assertTrue(loader.startsWith("200:") && permutation.find(), loader);
			String script = request(new URL(designer, widgetset + permutation.group() + ".cache.html"), null, null);
			// On failure only the first 200 characters of the answer are shown.
			assertTrue(script.startsWith("200:"), script.substring(0, Math.min(script.length(), 200)));
			// Each component class name must appear in single quotes in the permutation's script.
			for (String component : List.of("de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer",
					"de.bellero.adept2.extensions.formdesigner.widgetset.ResizableDragAndDropWrapper",
					"de.bellero.adept2.extensions.formdesigner.widgetset.DesignerLayoutEditor", "com.vaadin.visualdesigner.server.RootComponent",
					"fi.jasoft.dragdroplayouts.DDAbsoluteLayout"))
				assertTrue(script.contains("'" + component + "'"), component);
		}
		finally
		{
			// Shuts the servlet service down even when an assertion fails.
			servlets.shutdown(false);
		}
	}
}
