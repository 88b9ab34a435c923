/*
 * Builds small process templates for tests, deploys them and logs the service user in. A test
 * calls logIn first, because store and start pass the session token of the service it returns.
 * deploy chains two steps: sequence assembles start, activities and end inside one template
 * transaction, and store hands the template to the template manager. If the check report is not a
 * success, store throws it as an exception. start ends the template's transaction, stores it the
 * same way and starts one instance, so a test needs only a platform, a name and the staff
 * assignment rules.
 */
package de.bellero.adept2.testsupport;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Small templates for tests behind the licence check: start, activities in sequence with a staff assignment rule
 * each, end. Each activity is one of the component <code>NULL</code>, which runs nothing (as the execution manager
 * runs nodes without an activity): the server's checks want an activity on every node that is no start, end, split
 * or join.
 */
public final class TestTemplates
{
	/**
	 * Settings for {@link TestPlatform#start(java.nio.file.Path, Map)} that create the shipped test organisation
	 * (<code>omm-testdata.sql</code>: the agents <code>meier</code> and <code>schulze</code>, ...) on the first boot.
	 */
	public static final Map<String, String> TEST_ORG = Map.of("Components.OrgModelInitialiser",
			"de.bellero.adept2.core.orgmodelmanager.OrgModelInitialiser", "OrgModelManager.PluginTypes", "OrgModelInitialiser",
			"Instances.OrgModelInitialiser", "TestData", "TestData.Implementation",
			"de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelInitialiser");

	/**
	 * Only static helpers; the class has no instances.
	 */
	private TestTemplates()
	{
	}

	/**
	 * Logs the service user in at the client service of the platform as the server console does.
	 * 
	 * @return the client service
	 */
	public static AdministrationService logIn(TestPlatform platform) throws Exception
	{
		// The cast holds only for a platform whose client service is an AdministrationService; the
		// later helpers need its process model factory, process manager and execution manager.
		AdministrationService service = (AdministrationService) platform.getClientService();
		Configuration configuration = platform.getRootConfiguration();
		// Authenticates with the service user name, the org position ID and the password from the
		// root configuration, and sets the result as the service's agents. deploy, store and start
		// then work under the session token and active agent of this login.
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
				configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
		return service;
	}

	/**
	 * Builds the template start -&gt; one activity per staff assignment rule (named <code>a1</code>,
	 * <code>a2</code>, ...) -&gt; end.
	 * 
	 * @param pmf
	 *            the process model factory that creates the template
	 * @param owner
	 *            the supervisor agent of the template
	 * @param name
	 *            the name of the template
	 * @param staffAssignmentRules
	 *            the rule of each activity
	 * @return the template
	 */
	public static ChangeableTemplate sequence(ProcessModelFactory pmf, QualifiedAgent owner, String name, String... staffAssignmentRules)
	{
		// The cast on the next line relies on the factory creating changeable templates.
		pmf.setCreateChangeable(true);
		// The null template already holds node 0 (start) and node 1 (end) joined by a control
		// edge; the rest of the method builds the chain between these two IDs.
		ChangeableTemplate t = (ChangeableTemplate) pmf.createNullTemplate(owner);
		// a new template of the editor gets a positive ID (negative ones are those of embedded templates)
		t.updateID(UUIDTools.createPositiveUUID());
		t.setName(name);
		// Every node and edge change below happens between this call and the endTransaction after
		// the loop.
		t.startTransaction();
		// The direct start-to-end edge goes so activities can sit between them; with no rules the
		// loop is skipped and the edge added after it restores start -> end.
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// pred is always the last node of the chain so far, so each new activity follows the one
		// added before it.
		int pred = 0;
		for (int i = 0; i < staffAssignmentRules.length; i++)
		{
			// An activity of the component NULL whose name counts from one: for i = 0 the activity
			// and its node are both a1, for i = 2 both a3.
			Activity activity = pmf.createActivity(UUIDTools.createPositiveUUID(), "NULL", "run", "default", "a" + (i + 1), "", "NULL", null,
					ClassLoaderUsage.PLATFORM, null, "NullContext", new ExecutionControlProperties(false, false, false), false, false, null, null,
					pmf.createConfiguration(null), pmf.createConfiguration(null), ParameterChangePolicy.GENERIC, new HashSet<>(), new HashSet<>(),
					null, null);
			// The node carries the rule of its index; the edges use the ID that addNode hands
			// back, not the value passed to createNode.
			int id = t.addNode(pmf.createNode(Integer.MIN_VALUE, "a" + (i + 1), "", staffAssignmentRules[i], activity, false, null, null, null,
					null, null, null, null, null)).getID();
			// Links the previous node to the new one with a control edge.
			t.addEdge(pred, id, pmf.createEdge(EdgeType.ET_CONTROL, 0, null));
			pred = id;
		}
		// Closes the chain at the end node: two rules give start -> a1 -> a2 -> end.
		t.addEdge(pred, 1, pmf.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		return t;
	}

	/**
	 * Builds the template of {@link #sequence(ProcessModelFactory, QualifiedAgent, String, String...)}, owned by
	 * the active agent of the service, and stores it as {@link #store(AdministrationService, ChangeableTemplate)} does.
	 * 
	 * @return the stored template
	 */
	public static ChangeableTemplate deploy(AdministrationService service, String name, String... staffAssignmentRules)
	{
		// The template's supervisor is the agent the service is logged in as, so the service must
		// be logged in.
		ChangeableTemplate t = sequence(service.getProcessModelFactory(), service.getActiveAgent().getQualifiedAgent(), name,
				staffAssignmentRules);
		store(service, t);
		return t;
	}

	/**
	 * Stores the template through the process manager's template manager with the default status that lets every
	 * agent start it.
	 * 
	 * @throws IllegalStateException
	 *             if the template manager did not store it
	 */
	public static void store(AdministrationService service, ChangeableTemplate t)
	{
		ProcessModelFactory pmf = service.getProcessModelFactory();
		// The status belongs to the template through its ID, which sequence set with updateID.
		TemplateStatus status = pmf.createDefaultTemplateStatus(t.getID());
		// every agent may start it, as the template editor's test client sets it
		status.setStarterRule("Agent()");
		// Stores under the service's session token; the empty locale array passes no locale.
		CheckReport report = service.getProcessManager().getTemplateManager().storeNewTemplate(service.getSessionToken(), t, status,
				new Locale[0]);
		// ProcessManagerTools decides success from the report and the process manager together,
		// not from the report alone.
		if (!ProcessManagerTools.templatesStored(report, service.getProcessManager()))
		{
			StringBuilder sb = new StringBuilder();
			// One line per report entry, as check ID, colon and message, so the exception lists
			// every check the template failed.
			report.getReportEntries().forEach(e -> sb.append(e.getCheckID()).append(": ").append(e.getMessage()).append('\n'));
			throw new IllegalStateException(sb.toString());
		}
	}

	/**
	 * Ends the transaction of the template, stores it as {@link #store(AdministrationService, ChangeableTemplate)}
	 * does and starts an instance of it.
	 * 
	 * @return the ID of the instance
	 */
	public static UUID start(AdministrationService service, ChangeableTemplate t) throws Exception
	{
		// Ends the template's transaction before store hands the template to the template manager.
		t.endTransaction();
		store(service, t);
		// The instance starts from the stored template's ID; the cast gives the null the type of
		// the URI array parameter.
		return service.getExecutionManager().getInstanceControl().createAndStartInstance(service.getSessionToken(), t.getID(), (URI[]) null);
	}
}
