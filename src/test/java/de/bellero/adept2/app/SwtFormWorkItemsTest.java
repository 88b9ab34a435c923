/*
 * Boots a server in a temporary directory, builds a three-step template for the test user, and
 * starts one instance of it. The first step's generated form writes the 'amount' data element; the
 * asynchronous EXE form reads it and writes 'code'. The single test then drives the SWT client
 * through a scripted step string and checks three things: the shell command's marker file, and
 * both stored values read through the data manager. The server, port, instance, data element IDs
 * and marker path are static, set once in startServer and read by the test, so the setup must
 * finish before the test runs.
 */
package de.bellero.adept2.app;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Work items with a generated SWT form in the Eclipse client behind its licence check, run by {@link ClientLauncher}
 * (needs a display): meier fills in and confirms the form of a generated form item and of an asynchronous EXE form
 * item, whose program has run before its form shows and whose valid input is not marked invalid.
 */
class SwtFormWorkItemsTest
{
	/**
	 * Static, so JUnit creates one directory for the whole class before startServer runs; it holds
	 * the server's files and the marker.
	 */
	@TempDir
	static Path dir;

	/**
	 * Stays null if startServer fails before the server is assigned, which is why stopServer
	 * checks it.
	 */
	private static TestPlatform server;

	private static String port;

	/**
	 * The ID TestTemplates.start returns; used to read the instance's data after the client has
	 * finished.
	 */
	private static UUID instance;

	/**
	 * The ID of the data element that the insert operation assigned, not its value; a1 writes it
	 * and a2 reads it.
	 */
	private static int amount;

	/**
	 * The ID of the data element that a2's return value (position 0) is written to.
	 */
	private static int code;

	/**
	 * Resolved before the activities are assigned, because its path is embedded in the EXE command
	 * line and the test polls for it.
	 */
	private static Path marker;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
		marker = dir.resolve("ran");
		AdministrationService admin = TestTemplates.logIn(server);
		SessionToken session = admin.getSessionToken();
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
		// meier's items: a generated form (a1), an asynchronous EXE form (a2), then a3
		ChangeableTemplate order = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "swt form order", FormWorkItemsTest.MEIER,
				FormWorkItemsTest.MEIER, FormWorkItemsTest.MEIER);
		// The data elements and the assignments below are all performed on the template after this
		// transaction is opened.
		order.startTransaction();
		amount = data(session, pmf, order, "amount", AdeptDataType.INTEGER);
		code = data(session, pmf, order, "code", AdeptDataType.INTEGER);
		// a1 has no inputs (an empty map) and writes its integer output 'amount' to the amount
		// element.
		assign(session, pmf, order, "a1", ar.getLatestActivityTemplate(session, "de.bellero.form.GeneratedForm", "Generated Form", "Generated Form"),
				conf(), Map.of(), "amount", conf(), amount);
		// its output is the one the EXE check allows, the return value (position 0); its input, the amount, is the
		// program's argument %1
		assign(session, pmf, order, "a2",
				ar.getLatestActivityTemplate(session, "de.bellero.exe.AsyncExeForm", "Asynchronous EXE Form", "Asynchronous EXE Form"),
				conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "-c \"echo ran %1 > " + marker + "\""),
				Map.of(pmf.createProcessModelParameter("pieces", "", AdeptDataType.INTEGER, null, ProcessConstants.IDENTIFIER_NOT_SET, true, false,
						false, null, conf("position", "1"), null, null), amount),
				"code", conf("position", "0"), code);
		// The setup session ends here; the client logs in with its own credentials.
		instance = TestTemplates.start(admin, order);
		admin.logoff();
	}

	@AfterAll
	static void stopServer()
	{
		// If startServer failed before starting the server, nothing is terminated.
		if (server != null)
		{
			server.terminate();
		}
	}

	@Test
	void meierFillsInAndConfirmsAGeneratedFormAndAnAsynchronousExeForm() throws Exception
	{
		// the navigator's link opens the worklist; Start shows each form in the client's activity view, Confirm ends it;
		// the valid input is not marked invalid and its Null box is disabled (it is not editable), the empty output is
		// marked invalid
		String steps = "link:!Link.PendingTasks|a1|!StartTooltip!" + fill("amount", "12") + "|a2|!StartTooltip!|tip:pieces>|nobox:pieces"
				+ "|tip:code>Value is invalid!" + fill("code", "34");
		// Each step's separator comes from the step string itself: fill returns text that starts
		// with "|", so it can be appended straight after the previous step.
		List<String> texts = ClientLauncher.open(dir, port, "client", "direct:meier:1:secret", null, steps, "a3");
		// Each step split on "|" must come back as "pressed:" plus the step, so
		// "link:!Link.PendingTasks" must appear as "pressed:link:!Link.PendingTasks". The check
		// uses containsAll, so the box step that fill repeats needs to appear only once.
		assertTrue(texts.containsAll(Stream.of(steps.split("\\|")).map(s -> "pressed:" + s).toList()) && texts.contains("a3"), texts.toString());
		// Fails if any collected text carries an error dialogue's wording, even when every step
		// was pressed.
		assertTrue(texts.stream().noneMatch(t -> t.contains("encountered a problem") || t.contains("Unable to start") || t.endsWith("FailMsg!")),
				texts.toString());
		// the program ran on its own beside the form
		for (long end = System.nanoTime() + 60_000_000_000L; !Files.exists(marker) && System.nanoTime() < end;)
		{
			// Polls every 200 ms for at most 60 s (60_000_000_000 ns), because the program runs
			// asynchronously and may finish after the form was confirmed.
			Thread.sleep(200);
		}
		// Reached either when the file appeared or when the deadline passed; only the first case
		// passes.
		assertTrue(Files.exists(marker));
		// A fresh administration session, since the setup session was logged off.
		AdministrationService admin = TestTemplates.logIn(server);
		DataManager dm = ((ServiceAccess) admin).getServiceOfType(admin.getSessionToken(), "DataManager", DataManager.class);
		// 12 is the value the step string typed into a1's amount field.
		assertEquals(12, dm.getProcessUnawareAccess().retrieveLatestIntegerValue(admin.getSessionToken(), instance, amount));
		// 34 is the value typed into a2's code field after its empty output was reported as
		// invalid.
		assertEquals(34, dm.getProcessUnawareAccess().retrieveLatestIntegerValue(admin.getSessionToken(), instance, code));
		admin.logoff();
	}

	/**
	 * The steps that fill in the output of a generated form and confirm it: outside the test environment the form opens
	 * an output's field through its Null box (ticked and unticked).
	 */
	private static String fill(String output, String value)
	{
		// fill("code", "34") gives "|box:code|box:code|field:code>34|Confirm": two box clicks,
		// then the typed value, then Confirm.
		return "|box:" + output + "|box:" + output + "|field:" + output + ">" + value + "|Confirm";
	}

	/**
	 * Assigns the activity of the template to the node with its inputs reading their data elements and one optional
	 * integer output written to the data element.
	 */
	private static void assign(SessionToken session, ProcessModelFactory pmf, ChangeableTemplate t, String node, ActivityTemplate at,
			ChangeableActivityConfiguration conf, Map<ProcessModelParameter, Integer> inputs, String output,
			ChangeableActivityConfiguration outputConf, int element)
	{
		// The single output parameter is an integer; outputConf carries its configuration, such as
		// position 0 for the EXE form's return value.
		ProcessModelParameter out = pmf.createProcessModelParameter(output, "", AdeptDataType.INTEGER, null, ProcessConstants.IDENTIFIER_NOT_SET,
				true, false, false, null, outputConf, null, null);
		// Copies every attribute of the activity template except three: its configuration is
		// replaced by conf, its inputs become the map's keys, and its output is the one parameter
		// built above.
		Activity activity = pmf.createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(), at.getConfigurationName(),
				at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(), at.getClassLoaderUsage(),
				at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(), at.supportsViewOnly(), at.supportsTestExecution(),
				at.getIconID(), at.getAttributeOrigins(), conf, at.getTestConfiguration(), at.getParameterChangePolicy(), inputs.keySet(), Set.of(out), at,
				at.getUserAttributes());
		// Finds the node by name; a name no node has makes orElseThrow throw
		// NoSuchElementException and stops the setup.
		int id = t.getNodes().stream().filter(n -> node.equals(n.getName())).findFirst().orElseThrow().getID();
		// READ maps each input parameter to the data element it reads, empty for a1. WRITE maps
		// the one output to element.
		AssignExecutableBusinessProcess.performOperation(session, t, t.getNode(id), activity, Map.of(),
				Map.of(AccessType.READ, inputs, AccessType.WRITE, Map.of(out, element)));
	}

	/**
	 * Inserts an integer data element into the template and returns the ID the operation assigned,
	 * which the parameter mappings then refer to.
	 */
	private static int data(SessionToken session, ProcessModelFactory pmf, ChangeableTemplate t, String name, AdeptDataType type)
	{
		return InsertDataElement.performOperation(session, t, pmf.createDataElement(Integer.MIN_VALUE, name, type, "", null, null,
				ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
	}
}
