/*
 * Checks the activity repository editor in two ways: through its menus, driven by ClientLauncher
 * against a server started once in the shared temp directory, and through its bundle's plugin.xml.
 * The first test compiles a jar and looks up a WSDL address, runs a scripted chain of clicks and
 * dialog inputs, then logs into the server to inspect what those steps left behind. The second
 * test loads every contributed action class in an isolated class loader and checks it implements
 * the interface its menu kind requires, covering each listed command.
 */
package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity repository editor's commands through its menus, run by {@link ClientLauncher} against a server on
 * TestPlatform. Needs a display (xvfb-run).
 */
class ActivityRepositoryEditorCommandsTest
{
	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The server is shared by both tests, and port is what the client connects to.
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
	}

	@AfterAll
	static void stopServer()
	{
		// Null when startup failed, so teardown does not raise a second error.
		if (server != null)
		{
			server.terminate();
		}
	}

	@Test
	void theEditorsMenusCreateReleaseExportAndImportComponents() throws Exception
	{
		// a jar with a class whose method is a workflow operation, and the SOAP WSDL the server serves
		Path sources = Files.createDirectories(dir.resolve("java/window/ops"));
		// The annotation on greet is what lets the Java importer find the method as an operation.
		Files.writeString(sources.resolve("Greeting.java"), "package window.ops;\npublic class Greeting {\n"
				+ "@de.bellero.adept2.extensions.javasupport.annotations.WorkflowOperation\n"
				+ "public static String greet(String name) { return \"Hello \" + name; }\n}\n");
		// Compiles against target/classes so the annotation type resolves; the compiler returns 0
		// on success and, without -d, writes Greeting.class next to the source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", ClientLauncher.BASE.resolve("target/classes").toString(),
				sources.resolve("Greeting.java").toString()));
		Path jar = dir.resolve("greeting.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			// The entry path mirrors the package window.ops, so the class can be found inside the
			// jar.
			out.putNextEntry(new JarEntry("window/ops/Greeting.class"));
			out.write(Files.readAllBytes(sources.resolve("Greeting.class")));
		}
		// This short session serves only to read the servlet service's base address for the WSDL
		// location, and it is ended right away.
		AdministrationService admin = TestTemplates.logIn(server);
		SessionToken session = admin.getSessionToken();
		String wsdl = ((ServiceAccess) admin).getServiceOfType(session, "ServletService", ServletService.class).getBaseURL()
				+ "BelleRoSOAP/ResModelManager/ResModelManager/ResModelManager?wsdl";
		admin.logoff();

		// a branch with a new component, its operation, an identifier and a duplicate of the component, released;
		// the component exported; a second branch in which the duplicate is outdated, operations are imported from
		// the jar and the WSDL, and the exported bundle is imported (its result dialogue stays open)
		Path bundle = dir.resolve("window.acb");
		// The steps run in the order joined here: the component, operation and identifier are
		// created before the release, the export follows the release, and the bundle is imported
		// last into the second branch, which already holds WindowComponent. The final argument is
		// the result text that the assertions below look for.
		List<String> texts = ClientLauncher.open(dir, port, "activityrepositoryeditor", "direct:meier:1:secret", null,
				String.join("|", "menubar:Repository>Create new branch...", "type:window branch", "Finish", "message:OK", "Activity Repository",
						"menu:New executable component description...", "replace:New ECD>WindowComponent", "Finish", "WindowComponent",
						"menu:New operation...", "replace:New Operation>Convert", "Finish", "tab:Identifier", "Identifier Repository",
						"menu:New identifier...", "replace:new identifier>window identifier", "Finish", "tab:Main", "WindowComponent",
						"menu:Duplicate...", "replace:WindowComponent>WindowCopy", "OK", "menubar:Repository>Release branch...", "Finish",
						"message:OK", "WindowComponent", "menu:Export EC bundle...", "file:" + bundle, "idle", "menubar:Repository>Create new branch...",
						"type:second branch", "Finish", "message:OK", "WindowCopy", "menu:Outdate...", "OK", "Activity Repository",
						"menu:Import Java operations...", "type:" + jar, "Finish", "Activity Repository", "menu:Import WSDL operations...",
						"type:" + wsdl, "replace:./lib/shared>" + Files.createDirectories(dir.resolve("shared")), "Finish", "Activity Repository",
						"menu:Import EC bundles...", "file:" + bundle),
				"EC Bundle(s) imported without any errors");
		// Importing into a branch that already has WindowComponent must finish without errors and
		// report that component as skipped.
		assertTrue(texts.contains("EC Bundle(s) imported without any errors") && texts.stream().anyMatch(t -> t.contains("skipped ECD 'WindowComponent'")),
				texts.toString());

		// on the server: the released component with its operation, the identifier, the outdated duplicate; in the
		// second branch the operation of the jar's class and the operations of the WSDL's port
		admin = TestTemplates.logIn(server);
		session = admin.getSessionToken();
		ActivityRepository repository = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
		// The latest revision is used to look up the released operation and identifier.
		long released = repository.getRevisionManager().getLatestRevision(session).getRevision();
		assertEquals("Convert", repository.getOperationManager().getOperationRevision(session, "WindowComponent", "Convert", released).getName());
		assertTrue(repository.getIdentifierManager().getIdentifiersRevision(session, released).stream()
				.anyMatch(i -> i.getName().equals("window identifier")));
		// The latest ECD of the duplicate shows the outdate done in the second branch.
		assertEquals(State.OUTDATED, repository.getECDManager().getLatestECD(session, "WindowCopy").getState());
		// The branch is found by the comment typed when it was created; orElseThrow fails the test
		// if no branch matches.
		long branch = repository.getRevisionManager().getAllBranches(session).stream().filter(b -> b.getComment().equals("second branch"))
				.mapToLong(Branch::getBranch).findFirst().orElseThrow();
		// The Java importer must register the static method greet in the second branch under this
		// type and name.
		assertEquals("greet",
				repository.getATDManager().getDevelopmentATD(session, "de.bellero.java.StaticJavaCall", "Generic Java Operation", "greet", branch).getName());
		// The WSDL import must add the port's operations to the branch; the test checks for
		// getResourceForId among their names.
		List<String> soap = repository.getATDManager()
				.getDevelopmentATDReferencesOfOperation(session, "de.bellero.webservice.JaxWS", "ResModelManagerSOAPPort", branch).stream()
				.map(a -> a.getName()).collect(Collectors.toList());
		assertTrue(soap.contains("getResourceForId"), soap.toString());
		admin.logoff();
		// The export must have written a non-empty bundle file.
		assertTrue(Files.size(bundle) > 0);
	}

	/**
	 * Each command of the editor and each operation importer is an action of the editor's bundle in the menus its
	 * interface belongs to: a window action in the menu bar, a view action in the browser view's menu, an object
	 * action in the context menus of the selected items (an action delegate, which the workbench accepts there).
	 */
	@Test
	void theEditorsBundleContributesEachOfItsCommandsToTheMenusItsInterfaceNames() throws Exception
	{
		// Maps each possible parent element of an action to the delegate interface the workbench
		// requires there; both view kinds need a view action delegate. Actions under any other
		// parent are not checked.
		Map<String, String> kinds = Map.of("actionSet", "org.eclipse.ui.IWorkbenchWindowActionDelegate", "viewContribution",
				"org.eclipse.ui.IViewActionDelegate", "viewerContribution", "org.eclipse.ui.IViewActionDelegate", "objectContribution",
				"org.eclipse.ui.IActionDelegate");
		// Reads the plugin.xml that the build writes to target/bundles, so a build must come
		// first.
		Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(ClientLauncher.BASE.resolve("target/bundles/de.bellero.adept2.app.activityrepositoryeditor/plugin.xml").toFile());
		// a loader of its own, as in ApplicationBundlesTest
		List<URL> classPath = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			classPath.add(new File(entry).toURI().toURL());
		}
		Set<String> contributed = new HashSet<>();
		// With the platform loader as parent, this loader defines the application classes itself
		// instead of sharing those other tests loaded; it is closed after the checks.
		try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()))
		{
			NodeList actions = plugin.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++)
			{
				Element action = (Element) actions.item(i);
				String kind = kinds.get(action.getParentNode().getNodeName());
				if (kind != null)
				{
					String name = action.getAttribute("class");
					// Passing false to Class.forName loads without running static initializers;
					// the action class must implement the interface for its parent kind.
					assertTrue(Class.forName(kind, false, loader).isAssignableFrom(Class.forName(name, false, loader)), name + " in " + kind);
					// Every checked action also needs a non-empty menu label.
					assertFalse(action.getAttribute("label").isEmpty(), name);
					contributed.add(name);
				}
			}
		}
		String editor = "de.bellero.adept2.app.activityrepositoryeditor.actions.";
		// A fixed list: a new command must be added both here and in plugin.xml. containsAll
		// ignores any extra contributed classes.
		List<String> commands = Stream.of("BundleExportAction", "BundleImportAction", "CreateBranchAction", "DuplicateAction", "NewATDAction",
				"NewECDAction", "NewIdentifierAction", "NewOperationAction", "OutdateAction", "ReleaseBranchAction", "RemoveBranchAction",
				"RevertItemAction", "UpdateBranchAction").map(c -> editor + c).collect(Collectors.toList());
		// The two importers live in extension packages, yet the editor's plugin.xml must still
		// contribute them.
		commands.add("de.bellero.adept2.extensions.javasupport.ui.ImportJavaOperationsAction");
		commands.add("de.bellero.adept2.extensions.wssupport.ui.ImportWSDLOperationsAction");
		assertTrue(contributed.containsAll(commands), contributed.toString());
	}
}
