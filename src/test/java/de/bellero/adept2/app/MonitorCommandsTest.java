package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.io.FileReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The commands of the monitor, the test client and the instance views in their menus, run by {@link ClientLauncher}.
 * Needs a display (xvfb-run).
 */
class MonitorCommandsTest
{
	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	/** The instance whose activity a2 the monitor aborts, resets and delegates, and whose value it copies */
	private static UUID activities;

	private static int a2;

	/** The instance the monitor suspends, resumes and stops */
	private static UUID batch;

	/** The instance whose started activity 'second wait' the test client resets */
	private static UUID started;

	private static int second;

	/** The names of the instances as the instance search lists them */
	private static String activitiesName, batchName, startedName;

	@BeforeAll
	static void startServer() throws Exception
	{
		// an automatic client in the server runs the script that writes the value the monitor copies
		Properties shipped = new Properties();
		try (FileReader reader = new FileReader("conf/ADEPT2.properties"))
		{
			shipped.load(reader);
		}
		server = ClientLauncher.startServer(dir, Map.of("Components.AutomaticClient", "de.bellero.adept2.core.automaticclient.AutomaticClient",
				"AutomaticClient.Implementation", "de.bellero.adept2.core.automaticclient.AutomaticClient", "AutomaticClient.ServiceAuthAgentID", "3",
				"AutomaticClient.ServiceAuthOrgPosID", "9", "AutomaticClient.ServiceAuthPassword", "password", "AutoStartServices",
				shipped.getProperty("AutoStartServices") + ", AutomaticClient"));
		port = ClientLauncher.port(server);
		AdministrationService admin = TestTemplates.logIn(server);
		SessionToken session = admin.getSessionToken();
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		// a1 the automatic client's script writing 'amount', then meier's a2 and a3
		ChangeableTemplate t = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "monitor activities",
				"Agent(userName='automaticclient')", "Agent(userName='meier')", "Agent(userName='meier')");
		t.startTransaction();
		int amount = InsertDataElement.performOperation(session, t, pmf.createDataElement(Integer.MIN_VALUE, "amount", AdeptDataType.STRING, "", null,
				null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
		ProcessModelParameter out = pmf.createProcessModelParameter("amount", "", AdeptDataType.STRING, null, ProcessConstants.IDENTIFIER_NOT_SET, false,
				false, false, null, AllExecutableComponentChecksTest.conf(), null, null);
		assign(admin, t, node(t, "a1"), "de.bellero.tools.Scripting", "Scripting", Map.of(out, amount), "ScriptEngine", "javascript", "Script",
				"$amount = '4711 EUR';");
		t.endTransaction();
		a2 = node(t, "a2").getID();
		InstanceControl control = admin.getExecutionManager().getInstanceControl();
		activities = control.createAndStartInstance(session, store(admin, t), (URI[]) null);
		batch = control.createAndStartInstance(session, TestTemplates.deploy(admin, "monitor batch", "Agent(userName='meier')").getID(), (URI[]) null);
		// meier's 'first wait' and 'second wait' the shipped Wait (75 seconds, and an hour, which it waits suspended), which
		// the test client starts
		ChangeableTemplate w = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "test client reset", "Agent(userName='meier')",
				"Agent(userName='meier')");
		w.startTransaction();
		for (String name : new String[] { "a1", "a2" })
		{
			int id = node(w, name).getID();
			w.updateNode(pmf.createNode(id, name.equals("a1") ? "first wait" : "second wait", "", "Agent(userName='meier')", null, false, null, null, null,
					null, null, null, null, null), NodeProperty.NAME);
			assign(admin, w, w.getNode(id), "de.bellero.tools.Wait", "Wait", Map.of(), "Duration", name.equals("a1") ? "75" : "3600");
		}
		w.endTransaction();
		second = node(w, "second wait").getID();
		started = control.createAndStartInstance(session, store(admin, w), (URI[]) null);
		InstanceManager instances = admin.getProcessManager().getInstanceManager();
		activitiesName = instances.getInstanceReference(session, activities).getName();
		batchName = instances.getInstanceReference(session, batch).getName();
		startedName = instances.getInstanceReference(session, started).getName();
		// the script has run once meier's a2 is offered
		long end = System.currentTimeMillis() + 120000;
		while (instances.getInstance(session, activities).getNodeState(a2) != NodeState.NS_ACTIVATED && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		assertEquals(NodeState.NS_ACTIVATED, instances.getInstance(session, activities).getNodeState(a2));
		admin.logoff();
	}

	private static Node node(ChangeableTemplate t, String name)
	{
		return t.getNodes().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow();
	}

	/** Assigns the latest activity template of the shipped bundle's component to the node, writing the data elements */
	private static void assign(AdministrationService admin, ChangeableTemplate t, Node node, String component, String operation,
			Map<ProcessModelParameter, Integer> writes, String... configuration) throws Exception
	{
		SessionToken session = admin.getSessionToken();
		ActivityTemplate at = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class)
				.getLatestActivityTemplate(session, component, operation, operation);
		Activity activity = admin.getProcessModelFactory().createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(),
				at.getConfigurationName(), at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(),
				at.getClassLoaderUsage(), at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(), at.supportsViewOnly(),
				at.supportsTestExecution(), at.getIconID(), at.getAttributeOrigins(), AllExecutableComponentChecksTest.conf(configuration),
				at.getTestConfiguration(), at.getParameterChangePolicy(), Set.of(), Set.copyOf(writes.keySet()), at, at.getUserAttributes());
		AssignExecutableBusinessProcess.performOperation(session, t, node, activity, Map.of(), Map.of(AccessType.READ, Map.of(), AccessType.WRITE, writes));
	}

	/** Stores the template with the status that lets every agent start it */
	private static UUID store(AdministrationService admin, ChangeableTemplate t)
	{
		TestTemplates.store(admin, t);
		return t.getID();
	}

	@AfterAll
	static void stopServer()
	{
		if (server != null)
		{
			server.terminate();
		}
	}

	@Test
	void theMonitorChangesAnActivityAndInstancesThroughItsMenusAndItsInstanceViewCopiesAValue() throws Exception
	{
		// the instance search of all templates; the selected instance shows in the instance view below it, whose graph
		// offers the instance view's commands on a data element and the monitor's on an activity (each state the
		// view shows once reloaded); the search's list offers the batch commands on its instances (each state it shows
		// once refreshed)
		String activity = "!IVManualReload!|figure:a2|back:2:menu:";
		String instance = "Refresh|" + batchName + "|back:2:menu:";
		String press = String.join("|", "size:1280x1024", "Refresh", activitiesName, "figure:amount", "menu:Copy value", activity + "Abort activity...",
				"OK", activity + "Reset activity...", "OK", activity + "Delegate activity...", "check:schulze", "!Button.OK!",
				instance + "Suspend selected instances...", "Finish", instance + "Resume selected instances",
				instance + "Suspend selected instances...", "Cancel", instance + "Stop selected instances...", "type:stopped in the monitor", "Finish",
				"Refresh", "back:1:wait:2 instances found");
		List<String> texts = ClientLauncher.open(dir, port, "monitor", "direct:meier:1:secret", "de.bellero.adept2.app.monitor.commands.OpenGlobalInstanceSearch",
				press, "clipboard:4711 EUR");
		assertTrue(texts.containsAll(List.of("clipboard:4711 EUR", "pressed:back:1:wait:2 instances found")), texts.toString());

		AdministrationService admin = TestTemplates.logIn(server);
		SessionToken session = admin.getSessionToken();
		InstanceManager instances = admin.getProcessManager().getInstanceManager();
		// a2 failed (aborted), was reset and is offered again, now to schulze only
		Instance a = instances.getInstance(session, activities);
		assertEquals(NodeState.NS_ACTIVATED, a.getNodeState(a2));
		List<StateChange> changes = history(admin, a.getLogID(), a2);
		assertTrue(changes.contains(StateChange.NODE_FAILED) && changes.stream().anyMatch(c -> c.name().startsWith("NODE_RESET")), changes.toString());
		WorklistClientService worklists = (WorklistClientService) admin;
		EBPInstanceReference item = worklists.getWorklistModelFactory().createEBPInstanceReference(EBPType.ACTIVITY, activities, a.getLogID(),
				a.getBaseTemplateID(), a2, a.getNodeIteration(a2), admin.getExecutionManager().getURIs());
		assertEquals(List.of("schulze"), worklists.getWorklistManager().getAdministration().getWorklistsContaining(session, item).keySet().stream()
				.map(QualifiedAgent::getAgentUserName).toList());
		// the batch instance was suspended, resumed and stopped
		Instance b = instances.getInstance(session, batch);
		assertEquals(InstanceExecutionStatus.IE_ABORTED, instances.getInstanceStatus(session, batch).getExecutionStatus());
		changes = history(admin, b.getLogID(), null);
		assertTrue(changes.containsAll(List.of(StateChange.INSTANCE_SUSPENDED, StateChange.INSTANCE_RESUMED)), changes.toString());
		admin.logoff();
	}

	@Test
	void theMonitorOpensAnInstanceByItsIDAndByItsLogID() throws Exception
	{
		// File > Open instance by ID... with the instance's ID, then (the editor closed) with its log ID
		AdministrationService admin = TestTemplates.logIn(server);
		UUID logID = admin.getProcessManager().getInstanceManager().getInstance(admin.getSessionToken(), activities).getLogID();
		admin.logoff();
		String open = "menubar:File>Open instance by ID...|type:";
		String press = String.join("|", open + activities, "Open", "wait:Watching " + activitiesName, "close-editors", open + logID, "Open");
		List<String> texts = ClientLauncher.open(dir, port, "monitor", "direct:meier:1:secret", null, press, "Watching " + activitiesName);
		assertTrue(texts.containsAll(List.of("pressed:type:" + logID, "Watching " + activitiesName)), texts.toString());
	}

	@Test
	void theTestClientResetsAStartedActivity() throws Exception
	{
		// meier starts and finishes 'first wait' and starts 'second wait', which suspends itself (it waits beyond its
		// threshold); the work history (Window, Show View) shows their instance in an instance view (its tab clicked, the
		// view maximised), whose graph offers the test client's reset on the started activity
		String press = String.join("|", "size:1280x1024", "first wait", "!StartTooltip!", "first wait", "!FinishTooltip!", "second wait",
				"!StartTooltip!",
				"command:org.eclipse.ui.views.showView(org.eclipse.ui.views.showView.viewId=de.bellero.adept2.ui.workhistoryview.views.WorkHistoryView)",
				"row:first wait", "!Action.ShowInstance!", "wait:view:de.bellero.adept2.ui.instanceview.InstanceView",
				"tab:" + startedName + " (" + started + ")", "command:org.eclipse.ui.window.maximizePart", "!IVManualReload!", "figure:second wait",
				"back:2:menu:Reset activity...", "OK", "!IVManualReload!", "figure:second wait", "back:2:nomenu:Reset activity...");
		List<String> texts = ClientLauncher.open(dir, port, "testclient", "direct:meier:1:secret", null, press);
		assertTrue(texts.contains("pressed:back:2:nomenu:Reset activity..."), texts.toString());
		// at the server, 'second wait' was reset after its start and is offered again
		AdministrationService admin = TestTemplates.logIn(server);
		Instance instance = admin.getProcessManager().getInstanceManager().getInstance(admin.getSessionToken(), started);
		List<StateChange> changes = history(admin, instance.getLogID(), second);
		assertTrue(changes.contains(StateChange.NODE_STARTED) && changes.stream().anyMatch(c -> c.name().startsWith("NODE_RESET")), changes.toString());
		assertEquals(NodeState.NS_ACTIVATED, instance.getNodeState(second));
		admin.logoff();
	}

	@Test
	void theMonitorsAndTestClientsBundlesContributeEveryCommandOfTheirViews() throws Exception
	{
		// the action delegates of the monitor (032), the test client (009), the instance view (017) and the template
		// view (007) that only their bundles' contributions create
		String monitor = "de.bellero.adept2.app.monitor.actions.";
		String batch = monitor + "instancecontrol.batch.Batch";
		List<String> ofMonitor = List.of(monitor + "AbortActivityAction", monitor + "ConfigureErrorHandlingProcessAction", monitor + "DelegateActivityAction",
				monitor + "OpenInstanceByIDAction", monitor + "RedistributeActivityAction", monitor + "RedistributeForSARAction",
				monitor + "ResetActivityAction", monitor + "ResetToPreviousSavepointAction", monitor + "ShowEBPAction", monitor + "ShowParentInstanceAction",
				monitor + "ShowSubProcessInstanceAction", monitor + "ShowWorklistsContainingActivityAction", monitor + "WatchInEditorAction",
				batch + "CheckConsistencyAction", batch + "DeleteInstanceAction", batch + "ResetFailedActivtiesAction", batch + "ResetFailedToPreviousAction",
				batch + "RestartInstancesAction", batch + "ResumeInstanceAction", batch + "StopInstanceAction", batch + "SuspendInstanceAction");
		String instanceView = "de.bellero.adept2.ui.instanceview.actions.";
		List<String> ofViews = List.of(instanceView + "CopyAllDataValues", instanceView + "CopyDataValue", instanceView + "SaveUdtToFile",
				instanceView + "ShowParentInstanceAction", instanceView + "ShowSubProcessInstanceAction",
				"de.bellero.adept2.ui.templateview.actions.ShowSubProcessAction");
		List<String> ofTestClient = List.of("de.bellero.adept2.app.testclient.actions.ResetActivityAction",
				"de.bellero.adept2.app.testclient.actions.ResetToPreviousSavepointAction");
		Set<String> inMonitor = contributedActions("monitor");
		Set<String> inTestClient = contributedActions("testclient");
		for (String c : ofMonitor)
		{
			assertTrue(inMonitor.contains(c), c);
		}
		for (String c : ofTestClient)
		{
			assertTrue(inTestClient.contains(c), c);
		}
		for (String c : ofViews)
		{
			assertTrue(inMonitor.contains(c) && inTestClient.contains(c), c);
		}
	}

	/** The classes of the labelled actions that the application's bundle contributes to menus */
	private static Set<String> contributedActions(String application) throws Exception
	{
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(ClientLauncher.BASE.resolve("target/bundles/de.bellero.adept2.app." + application + "/plugin.xml").toFile()).getDocumentElement();
		Set<String> classes = new HashSet<>();
		NodeList actions = plugin.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++)
		{
			Element action = (Element) actions.item(i);
			String point = ((Element) action.getParentNode().getParentNode()).getAttribute("point");
			if (point.matches("org\\.eclipse\\.ui\\.(popupMenus|actionSets|viewActions|editorActions)") && !action.getAttribute("label").isEmpty())
			{
				classes.add(action.getAttribute("class"));
			}
		}
		return classes;
	}

	/** The state changes of the instance's history, of the node if one is given */
	private static List<StateChange> history(AdministrationService admin, UUID logID, Integer node) throws Exception
	{
		return ((LocalExecutionClientService) admin).getExecutionHistory()
				.readInstanceHistory(admin.getSessionToken(), logID, Long.MAX_VALUE, false, 1000, true).stream()
				.filter(e -> node == null || node.equals(e.getNodeID())).map(ExecutionHistoryEntry::getStateChange).toList();
	}
}
