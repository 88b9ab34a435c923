/*
 * Tests each client application end to end. One server is started for the whole class, holding a
 * running "window order" instance whose first node a1 is a Wait and a deployed "window review"
 * template. Each test launches one application through ClientLauncher.open and checks the window
 * texts it returns, and some also check the server's state afterwards. The static fields carry the
 * port, the instance and a1's node ID from setup to the tests, and the server is terminated after
 * all of them. All tests share the server, so a change one test makes, such as a new process type
 * or a finished work item, stays visible to the tests that follow.
 */
package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.LoginDialogueMessagesLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Eclipse clients behind their licence check, run by {@link ClientLauncher}. Needs a display (xvfb-run).
 */
class ClientWindowsTest
{
	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	/**
	 * Kept with a1 so that the test client's test can read the node state of the same instance at
	 * the server.
	 */
	private static UUID instance;

	private static int a1;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
		AdministrationService admin = TestTemplates.logIn(server);
		// its first activity the shipped bundle's Wait (75 seconds, the longest it waits without suspending), which the
		// test client starts and finishes
		SessionToken session = admin.getSessionToken();
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		// The template is built by TestTemplates.sequence with both steps for meier; its node
		// named "a1" is looked up below.
		ChangeableTemplate order = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "window order", "Agent(userName='meier')",
				"Agent(userName='meier')");
		// The repository's latest Wait template is copied into a new activity that differs only in
		// its configuration, where Duration is set to 75.
		ActivityTemplate at = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class)
				.getLatestActivityTemplate(session, "de.bellero.tools.Wait", "Wait", "Wait");
		Activity wait = pmf.createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(), at.getConfigurationName(),
				at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(), at.getClassLoaderUsage(),
				at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(), at.supportsViewOnly(), at.supportsTestExecution(),
				at.getIconID(), at.getAttributeOrigins(), AllExecutableComponentChecksTest.conf("Duration", "75"), at.getTestConfiguration(),
				at.getParameterChangePolicy(), Set.of(), Set.of(), at, at.getUserAttributes());
		// The template is changed inside a transaction, in which AssignExecutableBusinessProcess
		// puts the Wait activity on a1 with empty read and write mappings.
		order.startTransaction();
		Node first = order.getNodes().stream().filter(n -> "a1".equals(n.getName())).findFirst().orElseThrow();
		a1 = first.getID();
		AssignExecutableBusinessProcess.performOperation(session, order, first, wait, Map.of(),
				Map.of(AccessType.READ, Map.of(), AccessType.WRITE, Map.of()));
		// Exactly one instance is started, which the monitor test expects as "1 instances found";
		// "window review" is only deployed, giving the "2 templates found".
		instance = TestTemplates.start(admin, order);
		TestTemplates.deploy(admin, "window review", "Agent(userName='schulze')");
		admin.logoff();
	}

	@AfterAll
	static void stopServer()
	{
		// server stays null when setup was skipped without a display or failed before the server
		// was assigned.
		if (server != null)
		{
			server.terminate();
		}
	}

	@Test
	void theProcessTemplateEditorListsTheServersTemplatesAndCreatesAProcessTypeThroughItsWizard() throws Exception
	{
		// the repository browser's tool item opens the wizard of a new process type; Finish creates it on the server
		// and opens its root template in the repository's template editor. The repository asks the licence manager
		// whether a process type is licensed unless the session has the system role: log in as the system agent
		String browser = "view:de.bellero.adept2.app.processtemplateeditor.views.ProcessRepositoryBrowserView";
		String editor = "editor:de.bellero.adept2.app.processtemplateeditor.RepositoryTemplateEditor";
		// The press text is a sequence separated by "|": the tool item, then "type:window new
		// type", then Finish.
		List<String> texts = open("processtemplateeditor", "direct:system:-2:password", null, "New process type...|type:window new type|Finish", "window order",
				"window review", "File", "Add template...", browser, editor);
		// "Window" is checked even though it is not among the expected texts passed to the
		// harness.
		assertTrue(texts.containsAll(List.of("window order", "window review", "File", "Window", "Add template...", browser, editor)), texts.toString());
		// A new admin session checks at the server that the wizard really created the type.
		AdministrationService admin = TestTemplates.logIn(server);
		assertTrue(admin.getProcessRepository().getAllProcessTypes(admin.getSessionToken()).stream().anyMatch(t -> t.getName().equals("window new type")),
				texts.toString());
		admin.logoff();
	}

	@Test
	void theOrgModelEditorListsTheEntitiesOfTheTestOrg() throws Exception
	{
		// Logs in with the password that ClientLauncher.startServer set for agent 1.
		List<String> texts = open("orgmodeleditor", "direct:meier:1:secret", null, null, "meier", "schulze");
		assertTrue(texts.containsAll(List.of("meier", "schulze")), texts.toString());
	}

	@Test
	void theMonitorListsTemplatesAndInstances() throws Exception
	{
		// its instance search of all templates (File menu), refreshed
		List<String> texts = open("monitor", "direct:meier:1:secret", "de.bellero.adept2.app.monitor.commands.OpenGlobalInstanceSearch", "Refresh",
				"window order", "window review", "2 templates found", "1 instances found");
		// "Running" is checked only here, not passed as an expected text.
		assertTrue(texts.containsAll(List.of("window order", "window review", "2 templates found", "Running", "1 instances found")), texts.toString());
	}

	@Test
	void theClientsOpenTheirWorkspaceNavigator() throws Exception
	{
		// the client's window advisor also titles its window with the active agent (on the desktop: no browser's title)
		String agent = "meier (Head of Sales)";
		String navigator = "view:de.bellero.adept2.app.client.WorkspaceNavigatorView";
		List<String> texts = open("client", "direct:meier:1:secret", null, null, navigator, agent);
		// The agent is matched as a substring, since it appears inside a longer window title.
		assertTrue(texts.contains(navigator) && texts.stream().anyMatch(t -> t.contains(agent)), texts.toString());

		navigator = "view:de.bellero.adept2.app.editorclient.WorkspaceNavigatorView";
		texts = open("editorclient", "direct:meier:1:secret", null, null, navigator);
		assertTrue(texts.contains(navigator), texts.toString());
	}

	@Test
	void theTestClientStartsAndFinishesAWorkItemOfMeier() throws Exception
	{
		// the worklist view lists the item 'a1' of the running instance; meier selects it, presses the Start tool item
		// (tool tip), selects it again and presses Finish once the started Wait may be closed; 'a2' takes its place
		List<String> texts = open("testclient", "direct:meier:1:secret", null, "a1|!StartTooltip!|a1|!FinishTooltip!", "a2");
		assertTrue(texts.containsAll(List.of("view:de.bellero.adept2.ui.worklistview.views.WorklistView", "window order", "pressed:!StartTooltip!",
				"pressed:!FinishTooltip!", "a2")), texts.toString());
		// no failure message of the start or finish job ("!StartFailMsg!", "!FinishFailMsg!")
		assertFalse(texts.contains("a1") || texts.stream().anyMatch(t -> t.endsWith("FailMsg!")), texts.toString());
		// at the server, the activity has ended
		AdministrationService admin = TestTemplates.logIn(server);
		// The node state read with the instance and node IDs saved in setup confirms that Finish
		// reached the server.
		assertEquals(NodeState.NS_COMPLETED,
				admin.getProcessManager().getInstanceManager().getInstance(admin.getSessionToken(), instance).getNodeState(a1));
		admin.logoff();
	}

	@Test
	void theActivityRepositoryEditorShowsTheShippedComponentsInItsBrowsersTabs() throws Exception
	{
		// the browser's tabs, the 'Main' tab listing the components of conf/acb/activity-types.acb
		List<String> texts = open("activityrepositoryeditor", "direct:meier:1:secret", null, null, "Main", "Identifier", "de.bellero.tools.Wait");
		assertTrue(texts.containsAll(List.of("Main", "Identifier", "de.bellero.tools.Wait", "de.bellero.java.StaticJavaCall", "de.bellero.xml.XSLT")),
				texts.toString());
	}

	@Test
	void aWrongPasswordInTheLogInDialogueGetsItsMessage() throws Exception
	{
		// The message comes from the bundle for the default locale, which the launched client runs
		// under too; it is matched by prefix, as the shown text may go on after it.
		String message = LoginDialogueMessagesLoader.forLocale(Locale.getDefault()).getString("LDMessage9");
		List<String> texts = open("processtemplateeditor", "dialogue:meier:wrong", null, null, message);
		assertTrue(texts.stream().anyMatch(t -> t.startsWith(message)), texts.toString());
	}

	private static List<String> open(String name, String login, String command, String press, String... expected) throws Exception
	{
		// Adds the shared temp folder and server port to every launch.
		return ClientLauncher.open(dir, port, name, login, command, press, expected);
	}
}
