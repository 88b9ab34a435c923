/*
 * Exercises the process template editor client against one server whose fixtures are built once.
 * Three repository templates have the shape start, a1, a2, end; a fourth is validated and released
 * so that it can be deployed; two sequence templates are deployed, one of them with a data
 * element. Each UI test passes its steps to open, which logs in as system and joins them with '|'.
 * It then checks that every step was pressed and that the expected texts appeared, and usually
 * reads the result back from the server. Each test that changes a template on the server has a
 * template of its own, so the order of the tests does not matter. The last test reads only the
 * bundle's plugin.xml.
 */
package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.UUIDTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The commands of the process template editor in its menus, behind the licence check (run by {@link ClientLauncher}
 * under Xvfb).
 */
class ProcessTemplateEditorCommandsTest
{
	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	/**
	 * Symbolic name of the editor's bundle: its plugin.xml directory under target/bundles, its
	 * preference file and its test-instances view ID are all built from it.
	 */
	private static final String BUNDLE = "de.bellero.adept2.app.processtemplateeditor";

	/**
	 * The action delegates, command handlers, new wizard and preference page of the process template editor that its
	 * menus offer (the form designer's and SurveyJS editor's node actions are the form editors').
	 */
	private static final List<String> COMMANDS = List.of("de.bellero.adept2.ui.processvisualisation.actions.ExportImage",
			"de.bellero.adept2.ui.processvisualisation.actions.SyncEdgeVisibleAction", "de.bellero.adept2.ui.processvisualisation.actions.ZoomAutoFit",
			"de.bellero.adept2.ui.processvisualisation.actions.ZoomFitHeight", "de.bellero.adept2.ui.processvisualisation.actions.ZoomFitWidth",
			"de.bellero.adept2.ui.processvisualisation.actions.ZoomFitWindow", "de.bellero.adept2.app.client.actions.ShowTemplateInView",
			"de.bellero.adept2.ui.licensing.ShowLicenceInformationHandler", "de.bellero.adept2.extensions.webforms.ui.actions.SaveFormAction",
			"de.bellero.adept2.ui.processediting.actions.DeleteDataEdgeAction", "de.bellero.adept2.ui.processediting.actions.HideNodeAction",
			"de.bellero.adept2.ui.processediting.actions.InsertANDBlockAction", "de.bellero.adept2.ui.processediting.actions.InsertEmptyBranchAction",
			"de.bellero.adept2.ui.processediting.actions.InsertLOOPBlockAction", "de.bellero.adept2.ui.processediting.actions.InsertXORBlockAction",
			"de.bellero.adept2.ui.processediting.actions.OpenPnPWizardAction", "de.bellero.adept2.ui.processediting.actions.PasteNodeAction",
			"de.bellero.adept2.ui.processediting.actions.RemoveEBPAction", "de.bellero.adept2.ui.processediting.actions.ShowHiddenNodes",
			"de.bellero.adept2.ui.processediting.actions.ShowSubProcessAction", "de.bellero.adept2.ui.processediting.actions.SurroundWithANDBlockAction",
			"de.bellero.adept2.ui.processediting.actions.SurroundWithDfrdXorBlockAction",
			"de.bellero.adept2.ui.processediting.actions.SurroundWithLOOPBlockAction",
			"de.bellero.adept2.ui.processediting.actions.SurroundWithXORBlockAction",
			"de.bellero.adept2.ui.processediting.actions.ToggleDataEdgeOptionalAction",
			"de.bellero.adept2.ui.processediting.actions.activities.CopyWebFormAction",
			"de.bellero.adept2.ui.processediting.actions.activities.PasteWebFormAction",
			"de.bellero.adept2.ui.processediting.wizards.AddResourceLinkWizard",
			"de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection.AdHocModifyTestInstance",
			"de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection.ResetRunningAndFailedStepsAction",
			"de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection.RunTemplate",
			"de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection.TakeOverModificationsAction",
			"de.bellero.adept2.extensions.surveyjs.ui.actions.CopySurveyAction", "de.bellero.adept2.extensions.surveyjs.ui.actions.PasteSurveyAction",
			"de.bellero.adept2.ui.dataelementview.actions.CreateDataElementAction",
			"de.bellero.adept2.ui.notesandtasks.handlers.GenerateDocumentationHandler",
			"de.bellero.adept2.ui.processrepositorybrowser.preferences.DeployToPreferencePage",
			"de.bellero.adept2.ui.processvisualisation.actions.CheckConsistencyAction",
			"de.bellero.adept2.ui.systemenvironmentcreator.actions.CreateSystemEnvironmentAction",
			"de.tortero.dbis.bellero.time.ui.cstnueditor.actions.AdvancedTransformationAction",
			"de.tortero.dbis.bellero.time.ui.cstnueditor.actions.AnalyzeNetworkAction",
			"de.tortero.dbis.bellero.time.ui.cstnueditor.actions.CreateTimeModelAction",
			"de.tortero.dbis.bellero.time.ui.cstnueditor.actions.ExecuteInstanceAction",
			"de.tortero.dbis.bellero.time.ui.cstnueditor.actions.HierarchizeProcessAction", "de.tortero.dbis.eclipse.filecomment.actions.AddComment");

	/**
	 * Set in startServer for the context-menu test, which reads the saved template back.
	 */
	private static UUID template;

	/**
	 * Set in startServer; the maximum-duration test reads this template's time constraints back.
	 */
	private static UUID durationTemplate;

	/**
	 * Set in startServer; the deployment test looks for this ID among the deployed templates.
	 */
	private static UUID releasedTemplate;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
		AdministrationService admin = TestTemplates.logIn(server);
		// The timed template's ID is not kept, because its test only checks the client's texts.
		template = repositoryTemplate(admin, "commands type", "commands template");
		repositoryTemplate(admin, "timed type", "timed template");
		durationTemplate = repositoryTemplate(admin, "duration type", "duration template");
		// a released template of the repository, to deploy
		releasedTemplate = repositoryTemplate(admin, "deploy type", "deploy template");
		// The deployment test needs a released template, so this one is validated and then
		// released.
		admin.getProcessRepository().getTemplateManager().validateTemplate(admin.getSessionToken(), releasedTemplate);
		admin.getProcessRepository().getTemplateManager().release(admin.getSessionToken(), releasedTemplate);
		// a deployed template of the template list
		TestTemplates.deploy(admin, "commands order", "Agent(userName='meier')", "Agent(userName='meier')");
		// a deployed template with a data element, whose documentation is generated
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		// A sequence template with two activities assigned to the same agent, built here so that a
		// data element can be added before it is stored.
		ChangeableTemplate documented = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "documented order",
				"Agent(userName='meier')", "Agent(userName='meier')");
		// startTransaction and endTransaction bracket the insert, as they bracket the node and
		// edge changes in repositoryTemplate.
		documented.startTransaction();
		// Integer.MIN_VALUE is passed as the element's ID, as createNode gets it in
		// repositoryTemplate; "amount" is the name the documentation test later finds among the
		// data elements.
		InsertDataElement.performOperation(admin.getSessionToken(), documented, pmf.createDataElement(Integer.MIN_VALUE, "amount", AdeptDataType.STRING,
				"", null, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null));
		documented.endTransaction();
		TestTemplates.store(admin, documented);
		// The fixtures are done, so the session is ended before any test logs in again.
		admin.logoff();
	}

	/**
	 * Creates a process type of the repository whose root template, of the given name, is start -&gt; a1 -&gt; a2 -&gt;
	 * end, and leaves it unlocked.
	 * 
	 * @return the ID of the template
	 */
	private static UUID repositoryTemplate(AdministrationService admin, String type, String name) throws Exception
	{
		SessionToken session = admin.getSessionToken();
		ProcessTemplateManager templates = admin.getProcessRepository().getTemplateManager();
		// The root template of a new process type has the control edge 0 -> 1, which is removed
		// first so that the activities can be chained between 0 and 1.
		UUID id = admin.getProcessRepository().createProcessType(session, type).getRootTemplate().getID();
		// The template is locked for the changes and unlocked after storing, so the client can
		// open and change it later.
		ChangeableTemplate t = templates.getAndLockTemplate(session, id);
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		t.setName(name);
		t.startTransaction();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// pred walks the chain: 0 -> a1 and a1 -> a2 inside the loop, then a2 -> 1 after it.
		int pred = 0;
		for (String node : new String[] { "a1", "a2" })
		{
			// Both activities name the component "NULL" and the operation "run"; the documentation
			// test finds these two strings in the generated page.
			Activity activity = pmf.createActivity(UUIDTools.createPositiveUUID(), "NULL", "run", "default", node, "", "NULL", null,
					ClassLoaderUsage.PLATFORM, null, "NullContext", new ExecutionControlProperties(false, false, false), false, false, null, null,
					pmf.createConfiguration(null), pmf.createConfiguration(null), ParameterChangePolicy.GENERIC, new HashSet<>(), new HashSet<>(),
					null, null);
			// The new node's ID is taken from the node that addNode returns, and it becomes the
			// target of this edge and the source of the next.
			int n = t.addNode(pmf.createNode(Integer.MIN_VALUE, node, "", "Agent()", activity, false, null, null, null, null, null, null, null, null))
					.getID();
			t.addEdge(pred, n, pmf.createEdge(EdgeType.ET_CONTROL, 0, null));
			pred = n;
		}
		t.addEdge(pred, 1, pmf.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		// Stored while still locked; the unlock comes after.
		templates.storeTemplate(session, t, false, null, null);
		templates.unlockTemplate(session, id);
		return id;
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
	void theNodeContextMenuChangesTheTemplateWhichIsSavedOnTheServerAndTheConsistencyCheckReports() throws Exception
	{
		// the repository's template opened from the process repository browser: a2 hidden (then the edge a1 -> End
		// stands for it) and shown again from that edge, an AND block inserted between a1 and a2, a1 surrounded with an
		// XOR block, a data element created in the data element view, the template saved; then the consistency check of
		// the deployed template opened from the template list
		String[] steps = { "expand:commands type", "open:commands template", "node:a2", "menu:Hide node", "edge:a1>End", "menu:Show hidden nodes",
				"edge:a1>a2", "menu:Insert AND block", "node:a1", "menu:Surround with XOR block", "New data element...", "type:de1", "Finish",
				"menubar:File>Save", "commands order", "menu:Open", "menubar:Time model>Check consistency" };
		// The run waits for the consistency message, so the last step has taken effect before the
		// template is read back.
		List<String> texts = open(steps, "The process model is consistent!");
		assertTrue(texts.contains("The process model is consistent!"), texts.toString());
		// Every step must have been pressed; a step whose control or menu item was never found has
		// no pressed: text.
		assertTrue(Arrays.stream(steps).allMatch(p -> texts.contains("pressed:" + p)), texts.toString());
		// the menu bar's commands of the editor
		assertTrue(texts.containsAll(List.of("Time model", "Create time model", "Check consistency", "Process view", "Export image...", "Test client",
				"Run template in test client", "Generate documentation", "Licence information...")), texts.toString());

		AdministrationService admin = TestTemplates.logIn(server);
		Template saved = admin.getProcessRepository().getTemplateManager().getTemplate(admin.getSessionToken(), template);
		admin.logoff();
		// Maps every node of the saved template to its type; AND and XOR splits and joins show
		// that both block insertions were saved.
		Set<NodeType> types = saved.getNodes().stream().map(n -> saved.getNodeType(n.getID())).collect(Collectors.toSet());
		assertTrue(types.containsAll(Set.of(NodeType.NT_AND_SPLIT, NodeType.NT_AND_JOIN, NodeType.NT_XOR_SPLIT, NodeType.NT_XOR_JOIN)), types.toString());
		assertTrue(saved.getDataElements().stream().anyMatch(d -> d.getName().equals("de1")));
		Node a2 = saved.getNodes().stream().filter(n -> "a2".equals(n.getName())).findFirst().orElseThrow();
		// a2 was hidden and then shown again, so its VISIBILITY attribute must not be 'invisible'.
		assertFalse("invisible".equals(a2.getUserAttributeValue("VISIBILITY")));
	}

	@Test
	void automaticZoomIsSwitchedOnOffAndOnAgainFromTheProcessViewMenu() throws Exception
	{
		// the editor opens without automatic zoom; the menu item stays offered whichever state the zoom is in
		String[] steps = { "expand:commands type", "open:commands template", "menubar:Process view>Automatic zoom", "node:a1",
				"menubar:Process view>Automatic zoom", "node:a2", "menubar:Process view>Automatic zoom" };
		// Automatic zoom is pressed three times, with a node selected between presses; a press is
		// logged only when the menu item was offered.
		List<String> texts = open(steps, "Automatic zoom");
		assertTrue(Arrays.stream(steps).allMatch(p -> texts.contains("pressed:" + p)), texts.toString());
	}

	@Test
	void theTimeModelOfATemplateIsCreatedAndItsNetworkAnalysedInTheCstnuEditor() throws Exception
	{
		// the repository's template (the time model of a template opened from the template list would have the same
		// input as its editor, which is activated instead); the CSTNU editor's new time model counts as changed: not
		// saved before the analysis, discarded at the end
		String[] steps = { "expand:timed type", "open:timed template", "menubar:Time model>Create time model", "menubar:Time model>Analyse network", "No",
				"wait:Network analysis results", "close-editors" };
		// Both titles must be among the texts, which shows the analysis ran and its results were
		// shown.
		List<String> texts = open(steps, "Network analysis results");
		assertTrue(texts.containsAll(List.of("Analysis Results", "Network analysis results")), texts.toString());
	}

	@Test
	void aTemplateRunsInTheTestClient() throws Exception
	{
		// the test client connection starts the command of the preference TestClientEXE: the test client's engine
		Path engine = dir.resolve("testclient.sh");
		// A shell script that runs TestClientEngine on this JVM with this classpath, from the
		// project base directory, and passes it a directory under the temp dir; the quotes keep
		// spaces in the paths intact.
		Files.writeString(engine, "#!/bin/sh\ncd '" + ClientLauncher.BASE + "' && exec '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ System.getProperty("java.class.path") + "' " + TestClientEngine.class.getName() + " '" + dir.resolve("testclient") + "'\n");
		// Made executable so the editor can run the script directly.
		engine.toFile().setExecutable(true);
		// The editor's instance preferences live under its workspace's .metadata, so writing this
		// file before the launch sets TestClientEXE to the script.
		Path settings = dir.resolve("clients/processtemplateeditor/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings");
		Files.createDirectories(settings);
		Files.writeString(settings.resolve(BUNDLE + ".prefs"), "eclipse.preferences.version=1\nTestClientEXE=" + engine + "\n");
		String[] steps = { "commands order", "menu:Open", "menubar:Test client>Run template in test client" };
		// The run waits for both the test-instances view and the Running text.
		List<String> texts = open(steps, "view:" + BUNDLE + ".TestInstances", "Running");
		assertTrue(texts.containsAll(List.of("view:" + BUNDLE + ".TestInstances", "Running", "Ad-hoc change", "Take over changes",
				"Reset running and failed steps")), texts.toString());
	}

	@Test
	void theDocumentationOfATemplateIsGeneratedIntoAFolder() throws Exception
	{
		// File > Generate documentation of a template of the template list asks for the folder; the user's own
		// template of an activity's part (ProcessDocumentationBase/Templates of the client's data folder) takes the
		// place of the shipped one
		Path docs = Files.createDirectories(dir.resolve("docs"));
		Path activity = Files.writeString(dir.resolve("node_ebp_activity.html"), "<p>the user's activity $activityPath</p>\n");
		// The user's template folder inside the client's data folder; the first step copies the
		// custom activity page there before the template is opened.
		Path user = ClientLauncher.BASE.resolve("target/client-windows/processtemplateeditor/client/data/ProcessDocumentationBase/Templates");
		// The file step answers the folder dialogue with docs, and the await step waits until
		// index.html exists there.
		String[] steps = { "copy:" + activity + ">" + user.resolve("node_ebp_activity.html"), "documented order", "menu:Open",
				"menubar:File>Generate documentation", "file:" + docs, "await:" + docs.resolve("index.html"), "idle" };
		List<String> texts = open(steps, "documented order");
		assertTrue(Arrays.stream(steps).allMatch(p -> texts.contains("pressed:" + p)), texts.toString());
		// the page's name is the template's with '_' for the space
		String index = Files.readString(docs.resolve("index.html"));
		// In the index link the space becomes '_', while the page file name keeps the space and a
		// 'Process ' prefix.
		assertTrue(index.contains("<a href=\"Process documented_order.html\">documented_order</a>"), index);
		String page = Files.readString(docs.resolve("Process documented_order.html"));
		// the table of contents and the sections of the activities and the data element
		for (String topic : List.of("Process: documented order", "Process Steps", "a1 (#", "a2 (#", "Data Elements", "amount (#"))
		{
			assertTrue(page.contains(topic), page);
		}
		// The user's page expanded $activityPath to the activity's component and operation, NULL
		// and run, which shows that it replaced the shipped page.
		assertTrue(page.contains("the user's activity NULL#run#"), page);
	}

	@Test
	void theTemplatesMaximumDurationMarksTheEditorChangedAndIsSaved() throws Exception
	{
		// the repository's template, selected by a click into the graph's background: the properties view's Time
		// constraints tab takes its maximum duration (3 months) in the popup of its value; then, back in the graph,
		// File > Save
		String[] steps = { "expand:duration type", "open:duration template", "background", "tab:Properties", "tab:Time constraints",
				"click:Maximum", "enter:3", "background", "menubar:File>Save", "idle" };
		// The run waits for the Time Constraints tab, which the steps open.
		List<String> texts = open(steps, "Time Constraints");
		assertTrue(Arrays.stream(steps).allMatch(p -> texts.contains("pressed:" + p)), texts.toString());

		AdministrationService admin = TestTemplates.logIn(server);
		Template saved = admin.getProcessRepository().getTemplateManager().getTemplate(admin.getSessionToken(), durationTemplate);
		admin.logoff();
		// The time constraints are kept as plugin data of the template and read through a typed
		// view of that data.
		TemplateTemporalInformation time = ModelViewer.createView(saved.getPluginData(TemplateTemporalInformation.ID).getPluginData(),
				TemplateTemporalInformation.class);
		// 3 was entered as the maximum, so the months of the saved maximum duration confirm both
		// the unit and the save.
		assertEquals(3, time.getProcessDuration().getMaximumDuration().getMonths());
	}

	@Test
	void aTargetOfTheDeploymentTargetsPageIsOfferedByDeployToWhichDeploysTheTemplateThere() throws Exception
	{
		// the test server added as a target on the preference page, then the released repository template deployed
		// there from its context menu, logged in there as system; the template list (the server's templates) updated
		// until it lists the template
		String[] steps = { "menubar:Window>Preferences", "Deployment targets", "New...", "field:Label:>test server", "field:Clustername:>ADEPT2",
				"field:URI:>nettyc://127.0.0.1:" + port + "/GlobalRegistry/GlobalRegistry", "OK", "Apply and Close", "expand:deploy type",
				"deploy template", "menu:Deploy to>test server", "type:system", "type:password", "!AuthenticateBtn!", "Update",
				"back:1:row:deploy template" };
		List<String> texts = open(steps, "deploy template");
		assertTrue(Arrays.stream(steps).allMatch(p -> texts.contains("pressed:" + p)), texts.toString());

		AdministrationService admin = TestTemplates.logIn(server);
		// The process manager's template manager holds the deployed templates, not the
		// repository's manager used in startServer.
		Set<UUID> deployed = admin.getProcessManager().getTemplateManager().getAllTemplateIDs(admin.getSessionToken());
		admin.logoff();
		assertTrue(deployed.contains(releasedTemplate), texts.toString());
		// one page and one command of that job: those of the other version (087) are not offered
		assertFalse(Files.readString(ClientLauncher.BASE.resolve("target/bundles").resolve(BUNDLE).resolve("plugin.xml"))
				.contains("processrepositorybrowser.deployto."));
	}

	@Test
	void theEditorsBundleContributesEveryCommandOfTheEditor() throws Exception
	{
		// Parses the bundle's plugin.xml as it is built under target/bundles.
		Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(ClientLauncher.BASE.resolve("target/bundles").resolve(BUNDLE).resolve("plugin.xml").toFile());
		Set<String> contributed = new HashSet<>();
		// Every element is searched, because action delegates, handlers, wizards and preference
		// pages sit in different extension elements.
		NodeList elements = plugin.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element e = (Element) elements.item(i);
			// The class and defaultHandler attributes together cover every kind of contribution in
			// COMMANDS.
			contributed.add(e.getAttribute("class"));
			contributed.add(e.getAttribute("defaultHandler"));
		}
		// Collects every command that was not found, so a failure lists all of them at once.
		List<String> missing = COMMANDS.stream().filter(c -> !contributed.contains(c)).toList();
		assertTrue(missing.isEmpty(), missing.toString());
	}

	private static List<String> open(String[] steps, String... expected) throws Exception
	{
		// Every test runs the editor logged in as system, with the steps joined by '|' into one
		// script and the given texts as the expected ones.
		return ClientLauncher.open(dir, port, "processtemplateeditor", "direct:system:-2:password", null, String.join("|", steps), expected);
	}
}
