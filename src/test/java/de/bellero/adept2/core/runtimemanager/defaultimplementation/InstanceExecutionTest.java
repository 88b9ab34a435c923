/*
 * Builds templates through the change operations, with activities copied from the activity
 * templates of the shipped bundle, and runs them on a test platform. automaticClient adds an
 * automatic client to the server's services, so nodes staffed to its agent are run without a user.
 * The helpers work in a fixed order: template opens a transaction and data adds data elements.
 * Then activity builds an activity and parks its parameter mappings in MAPPINGS, and assign hands
 * them to the assignment operation. After the instance starts, await polls it until a node reaches
 * a state. The third test only stores a template and reads its check report.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertEmptyBlock;
import de.bellero.adept2.core.changeoperations.InsertEmptyBranch;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.extensions.xorsupport.core.runtime.DecisionExecutionEnvironmentTest;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;

import java.io.FileReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check, an instance whose activities are built from the shipped bundle's activity templates runs
 * to its end: an automatic client in the server starts each activity on the server's runtime manager, which executes
 * the component; the components' outputs flow through the data elements and the XOR decision picks its branch from
 * them. A system component (org-model access) runs with the registry, and an activity whose component class cannot be
 * loaded fails in the instance.
 */
class InstanceExecutionTest
{
	/** The staff assignment rule of the automatic client's agent in the shipped test org. */
	static final String AUTOMATIC = "Agent(userName='automaticclient')";

	/**
	 * JUnit gives each test a new directory, used as the platform directory.
	 */
	@TempDir
	Path dir;

	/**
	 * The settings that add an automatic client, logged in as the test org's agent 'automaticclient' (3 in org position
	 * 9), to the services the server starts.
	 */
	static Map<String, String> automaticClient() throws Exception
	{
		// The shipped properties are read from conf/ADEPT2.properties relative to the working
		// directory, only to take their AutoStartServices list.
		Properties shipped = new Properties();
		try (FileReader reader = new FileReader("conf/ADEPT2.properties"))
		{
			shipped.load(reader);
		}
		// AutomaticClient is appended to the shipped auto-start list, so the other services still
		// start; the client authenticates as agent 3 in org position 9.
		return Map.of("Components.AutomaticClient", "de.bellero.adept2.core.automaticclient.AutomaticClient", "AutomaticClient.Implementation",
				"de.bellero.adept2.core.automaticclient.AutomaticClient", "AutomaticClient.ServiceAuthAgentID", "3",
				"AutomaticClient.ServiceAuthOrgPosID", "9", "AutomaticClient.ServiceAuthPassword", "password", "AutoStartServices",
				shipped.getProperty("AutoStartServices") + ", AutomaticClient");
	}

	/**
	 * The chain is script, xpath and sql, then an XOR block of two Wait branches before the end;
	 * values flow from xml to amount to total to decision.
	 */
	@Test
	void xpathScriptingSqlAndXorActivitiesRunToTheEnd() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(dir, automaticClient()))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			SessionToken session = service.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) service).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = service.getProcessModelFactory();
			ChangeableTemplate t = template(service, "order");
			int xml = data(session, pmf, t, "xml", AdeptDataType.STRING);
			int amount = data(session, pmf, t, "amount", AdeptDataType.INTEGER);
			int total = data(session, pmf, t, "total", AdeptDataType.INTEGER);
			int decision = data(session, pmf, t, "decision", AdeptDataType.INTEGER);
			// Each insert puts the new node between the last one and the end node.
			Node script = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "script"), t.getStartNode(), t.getEndNode(), null);
			Node xpath = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "xpath"), script, t.getEndNode(), null);
			Node sql = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "sql"), xpath, t.getEndNode(), null);
			// The returned array holds the split node at index 0 and the join node at index 1; the
			// block goes between sql and end.
			Node[] xor = InsertEmptyBlock.performOperation(session, t, sql, t.getEndNode(), BlockType.OR_BLOCK);
			// The split node keeps its ID but gets the name "decide" and the automatic client's
			// staffing; only those two properties are updated.
			xor[0] = t.updateNode(node(pmf, xor[0].getID(), "decide"), NodeProperty.NAME, NodeProperty.STAFF_ASSIGNMENT_RULE);
			// Two branches, each with a Wait of zero duration: the first pass fills the branch the
			// block was created with, and the second adds a branch first.
			for (int i = 0; i < 2; i++)
			{
				// an empty branch between split and join, then a node on it
				if (i > 0)
				{
					InsertEmptyBranch.performOperation(session, t, xor[0], xor[1]);
				}
				Node branch = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "branch"), xor[0], xor[1], null);
				assign(session, t, branch, activity(pmf, ar, session, "de.bellero.tools.Wait", "Wait", conf("Duration", "0"), Map.of(), Map.of()));
			}
			// The script evaluates 40 * 3, so xml becomes "<order><amount>120</amount></order>".
			assign(session, t, script, activity(pmf, ar, session, "de.bellero.tools.Scripting", "Scripting",
					conf("ScriptEngine", "javascript", "Script", "$xml = '<order><amount>' + (40 * 3) + '</amount></order>';"), Map.of(),
					Map.of(param(pmf, "xml", AdeptDataType.STRING, null), xml)));
			// The expression /order/amount on that xml gives 120, which is written to amount.
			assign(session, t, xpath, activity(pmf, ar, session, "de.bellero.xml.XPath", "XPath", conf("namespaceAware", "false"),
					Map.of(param(pmf, "xml", AdeptDataType.STRING, null), xml),
					Map.of(param(pmf, "amount", AdeptDataType.INTEGER, conf("expression", "/order/amount")), amount)));
			// %i:amount% takes the integer amount, so the statement selects 120 - 30 = 90 as
			// TOTAL, and the column TOTAL fills total.
			assign(session, t, sql, activity(pmf, ar, session, "de.bellero.db.SQL", "executeStatements",
					conf("DB.Driver", "org.h2.Driver", "DB.ConnectionURL", "jdbc:h2:mem:orders", "DB.UserName", "sa", "DB.Password", "",
							"SQLStatements", "SELECT CAST(%i:amount% AS BIGINT) - 30 AS TOTAL"),
					Map.of(param(pmf, "amount", AdeptDataType.INTEGER, null), amount),
					Map.of(param(pmf, "total", AdeptDataType.INTEGER, conf("ColumnName", "TOTAL")), total)));
			// the XOR decision as its wizard configures it: "amount < 100" takes the first branch, else the second
			ProcessModelParameter decisionParameter = param(pmf, "decision", AdeptDataType.INTEGER, null);
			// The decider's input named amount is fed from total, so it decides on 90, which is
			// below 100, and takes the first branch; its output goes to decision.
			Activity decider = activity(pmf, ar, session, "de.bellero.rules.XOR", "XOR",
					DecisionExecutionEnvironmentTest.decisionConfiguration(), Map.of(param(pmf, "amount", AdeptDataType.INTEGER, null), total),
					Map.of(decisionParameter, decision));
			// The control edges leaving the split are read in ascending edge-code order. The lower
			// code gets the SMALL statement and the higher code gets LARGE, which needs exactly
			// two branches.
			long[] codes = Arrays.stream(t.getSuccByEdgeType(xor[0].getID(), EdgeType.ET_CONTROL))
					.mapToLong(branch -> t.getEdge(xor[0].getID(), branch, EdgeType.ET_CONTROL).getEdgeCode()).sorted().toArray();
			Map<Long, Collection<DecisionStatement>> statements = Map.of(codes[0], List.of(DecisionExecutionEnvironmentTest.SMALL), codes[1],
					List.of(DecisionExecutionEnvironmentTest.LARGE));
			// The decision activity itself is assigned, but its mappings were parked under
			// decider, so decider is passed as the key.
			assign(session, t, xor[0], pmf.createDecisionActivity(decider, decisionParameter, statements), decider);
			UUID instanceID = TestTemplates.start(service, t);
			Instance instance = await(service, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
			ProcessUnawareAccess data = data(service);
			// The expected values follow the trace: 40 * 3 = 120, 120 - 30 = 90, and decision 0
			// for the first branch.
			assertEquals("<order><amount>120</amount></order>", data.retrieveLatestStringValue(session, instanceID, xml));
			assertEquals(120, data.retrieveLatestIntegerValue(session, instanceID, amount));
			assertEquals(90, data.retrieveLatestIntegerValue(session, instanceID, total));
			assertEquals(0, data.retrieveLatestIntegerValue(session, instanceID, decision));
			// The branch whose edge carries the lower code ran, and the other was skipped.
			for (int branch : t.getSuccByEdgeType(xor[0].getID(), EdgeType.ET_CONTROL))
			{
				assertEquals(t.getEdge(xor[0].getID(), branch, EdgeType.ET_CONTROL).getEdgeCode() == codes[0] ? NodeState.NS_COMPLETED
						: NodeState.NS_SKIPPED, instance.getNodeState(branch));
			}
		}
	}

	/**
	 * The first activity reads meier's last name from the org model. The second is a Wait whose
	 * implementation class is overridden; it cannot be loaded and must fail, while the first has
	 * completed.
	 */
	@Test
	void systemComponentRunsWithItsRegistryAndAComponentThatCannotBeLoadedFailsItsActivity() throws Exception
	{
		// A mutable copy is needed, since the map from automaticClient cannot be changed.
		Map<String, String> settings = new HashMap<>(automaticClient());
		// the runtime registry loads the Wait activities with a class that does not exist
		settings.put("RuntimeRegistry.ActivityOverride.de.bellero.tools.Wait#.ImplementationClass", "de.example.Missing");
		try (TestPlatform platform = TestPlatform.start(dir, settings))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			SessionToken session = service.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) service).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = service.getProcessModelFactory();
			ChangeableTemplate t = template(service, "org");
			int name = data(session, pmf, t, "name", AdeptDataType.STRING);
			Node access = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "access"), t.getStartNode(), t.getEndNode(), null);
			Node missing = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "missing"), access, t.getEndNode(), null);
			// the last name of the agent 1 ('meier') of the test org
			assign(session, t, access, activity(pmf, ar, session, "de.bellero.omaccess.OrgModelAccessComponent", "getAttribute",
					conf("EntityType", "Agent", "EntityID", "1"), Map.of(),
					Map.of(param(pmf, "name", AdeptDataType.STRING, conf("AttributeName", "lastName")), name)));
			assign(session, t, missing, activity(pmf, ar, session, "de.bellero.tools.Wait", "Wait", conf("Duration", "0"), Map.of(), Map.of()));

			UUID instanceID = TestTemplates.start(service, t);
			// The instance is polled until the missing node fails; access has completed by then
			// and stored "Meier".
			Instance instance = await(service, instanceID, missing.getID(), NodeState.NS_FAILED);
			assertEquals("Meier", data(service).retrieveLatestStringValue(session, instanceID, name));
			assertEquals(NodeState.NS_COMPLETED, instance.getNodeState(access.getID()));
		}
	}

	@Test
	void storingATemplateWhoseXPathActivityLacksItsConfigurationIsRefusedByTheXPathCheck() throws Exception
	{
		// No automatic client here, because the template is only stored and its check report
		// inspected.
		try (TestPlatform platform = TestPlatform.start(dir))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			SessionToken session = service.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) service).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = service.getProcessModelFactory();
			ChangeableTemplate t = template(service, "unchecked");
			int xml = data(session, pmf, t, "xml", AdeptDataType.STRING);
			Node script = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "script"), t.getStartNode(), t.getEndNode(), null);
			Node xpath = InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, "xpath"), script, t.getEndNode(), null);
			assign(session, t, script, activity(pmf, ar, session, "de.bellero.tools.Scripting", "Scripting",
					conf("ScriptEngine", "javascript", "Script", "$xml = '<a/>';"), Map.of(), Map.of(param(pmf, "xml", AdeptDataType.STRING, null), xml)));
			// no "namespaceAware" in the XPath activity's configuration
			assign(session, t, xpath, activity(pmf, ar, session, "de.bellero.xml.XPath", "XPath", conf(),
					Map.of(param(pmf, "xml", AdeptDataType.STRING, null), xml), Map.of()));
			// The transaction opened by template is ended before the template is stored.
			t.endTransaction();
			CheckReport report = service.getProcessManager().getTemplateManager().storeNewTemplate(session, t,
					pmf.createDefaultTemplateStatus(t.getID()), new Locale[0]);
			// The failed check keeps the template from being stored.
			assertFalse(ProcessManagerTools.templatesStored(report, service.getProcessManager()));
			// The XPath check reports only the missing namespace setting; the report summary
			// serves as the failure message.
			assertEquals(List.of("!ActTypeChecks.XPath.NoNamespace!"),
					report.getEntriesForCheckID("XPath Activity Check").stream().map(e -> e.getMessage()).toList(), report.getReportSummary());
		}
	}

	/** A new template (start and end) of the service's agent, in a transaction. */
	static ChangeableTemplate template(AdministrationService service, String name)
	{
		// setCreateChangeable(true) makes this factory create changeable models, so the cast
		// holds; the setting stays on the factory for later calls.
		ProcessModelFactory pmf = service.getProcessModelFactory();
		pmf.setCreateChangeable(true);
		ChangeableTemplate t = (ChangeableTemplate) pmf.createNullTemplate(service.getActiveAgent().getQualifiedAgent());
		// A new positive UUID replaces the null template's ID.
		t.updateID(UUIDTools.createPositiveUUID());
		t.setName(name);
		// Changes to the template then happen inside a transaction that the caller ends, as the
		// storing test does with endTransaction.
		t.startTransaction();
		return t;
	}

	/** Waits until the node of the instance is in the state and returns the instance. */
	static Instance await(AdministrationService service, UUID instanceID, int nodeID, NodeState state) throws InterruptedException
	{
		// Polls every 200 ms for at most 120000 ms (two minutes), fetching the instance anew each
		// time. On timeout the assertion reports the last state seen; the returned instance is
		// always the last one fetched.
		long end = System.currentTimeMillis() + 120000;
		Instance instance = service.getProcessManager().getInstanceManager().getInstance(service.getSessionToken(), instanceID);
		while (instance.getNodeState(nodeID) != state && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			instance = service.getProcessManager().getInstanceManager().getInstance(service.getSessionToken(), instanceID);
		}
		assertEquals(state, instance.getNodeState(nodeID));
		return instance;
	}

	static ProcessUnawareAccess data(AdministrationService service) throws Exception
	{
		// Values of an instance's data elements are read through the DataManager's process-unaware
		// access.
		return ((ServiceAccess) service).getServiceOfType(service.getSessionToken(), "DataManager", DataManager.class).getProcessUnawareAccess();
	}

	static int data(SessionToken session, ProcessModelFactory pmf, ChangeableTemplate t, String name, AdeptDataType type)
	{
		// The element is created with Integer.MIN_VALUE as its ID; the ID returned is that of the
		// element the insert operation hands back, and it is used in the mappings.
		return InsertDataElement.performOperation(session, t, pmf.createDataElement(Integer.MIN_VALUE, name, type, "", null, null, ProcessConstants.IDENTIFIER_NOT_SET,
				false, false, null, null, null)).getID();
	}

	static ProcessModelParameter param(ProcessModelFactory pmf, String name, AdeptDataType type, ChangeableActivityConfiguration conf)
	{
		// A null configuration becomes an empty one, so a parameter never carries null.
		return pmf.createProcessModelParameter(name, "", type, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, false, null, conf == null ? conf() : conf, null,
				null);
	}

	/**
	 * The activity as the modelling copies it from the latest activity template of the shipped bundle, with the
	 * configuration and parameters its wizard sets.
	 */
	static Activity activity(ProcessModelFactory pmf, ActivityRepository ar, SessionToken session, String component, String operation,
			ChangeableActivityConfiguration conf, Map<ProcessModelParameter, Integer> in, Map<ProcessModelParameter, Integer> out)
	{
		// The operation name is passed for both last arguments of the lookup. Every field of the
		// template is copied into the activity, and the parameter sets come from the keys of the
		// two mapping maps.
		ActivityTemplate at = ar.getLatestActivityTemplate(session, component, operation, operation);
		Activity activity = pmf.createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(), at.getConfigurationName(),
				at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(), at.getClassLoaderUsage(),
				at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(), at.supportsViewOnly(),
				at.supportsTestExecution(), at.getIconID(), at.getAttributeOrigins(), conf, at.getTestConfiguration(),
				at.getParameterChangePolicy(), Set.copyOf(in.keySet()), Set.copyOf(out.keySet()), at, at.getUserAttributes());
		// The read and write mappings wait here, keyed by the activity, until assign takes them.
		MAPPINGS.put(activity, Map.of(AccessType.READ, in, AccessType.WRITE, out));
		return activity;
	}

	/**
	 * Bridges activity and assign: each entry is removed when used, so every activity is assigned
	 * once after it is created.
	 */
	private static final Map<Activity, Map<AccessType, Map<ProcessModelParameter, Integer>>> MAPPINGS = new HashMap<>();

	static void assign(SessionToken session, ChangeableTemplate t, Node node, Activity activity)
	{
		// The activity is both the assigned process and the key of its own mappings.
		assign(session, t, node, activity, activity);
	}

	/** A node of the automatic client's agent. */
	static Node node(ProcessModelFactory pmf, int id, String name)
	{
		// All such nodes are staffed to the automatic client, which runs them on the server.
		return pmf.createNode(id, name, "", AUTOMATIC, null, false, null, null, null, null, null, null, null, null);
	}

	/** Assigns the activity to the node with its parameters on the given data elements. */
	static void assign(SessionToken session, ChangeableTemplate t, Node node, ExecutableBusinessProcess ebp, Activity mapped)
	{
		// The node is fetched again from the template by its ID, and the map of access types is
		// passed empty. The data mappings are taken out of MAPPINGS, so a second assignment with
		// the same key would find none.
		AssignExecutableBusinessProcess.performOperation(session, t, t.getNode(node.getID()), ebp,
				Map.<AccessType, Map<ProcessModelParameter, DataMappingType>> of(), MAPPINGS.remove(mapped));
	}
}
