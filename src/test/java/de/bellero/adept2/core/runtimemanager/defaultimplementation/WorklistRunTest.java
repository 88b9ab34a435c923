/*
 * Runs instances on a TestPlatform started in a fresh temporary directory and closed by
 * try-with-resources after each test. The helpers must be called in order. template sets the
 * password "secret" on agents 1 and 2 and builds a chain of Wait activities assigned to 'meier',
 * all while the administrator is logged in. meier then logs the administrator off and logs 'meier'
 * in at the client service. offered polls the worklist until the named activity of the given
 * instance appears and returns its reference, which each test then drives through selectActivity,
 * startActivity and the runtime manager's execution control. InstanceExecutionTest.await waits for
 * node states between these steps.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AddNodeSystemParameter;
import de.bellero.adept2.core.changeoperations.AddSystemDataFlow;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An instance runs through the worklist behind the licence check: the worklist manager offers each of its two
 * activities to 'meier', whom their rule names; logged in at the client service he starts each and finishes it at the
 * runtime manager; the second follows the first and the instance ends. An agent the rule does not name cannot start
 * the activity. The worklist manager distributes the items through its distribution handling, the shipped
 * 'BroadcastDistribution'. An activity finished the moment its start returns, before its component may run, completes
 * as well, 30 times in a row. An activity whose rule refers to the data it reads is offered to the agent the data
 * names. Resuming an enquired activity whose performing agent names the agent of an auto-start successor hands the
 * resuming agent to that successor.
 */
class WorklistRunTest
{
	/**
	 * Each test gets its own directory, so platforms never share stored state.
	 */
	@TempDir
	Path dir;

	@Test
	void meierWorksBothActivitiesAndSchulzeCannotStartThem() throws Exception
	{
		// the worklist manager's warnings about its distribution handling ('BroadcastDistribution')
		List<String> distributionWarnings = new CopyOnWriteArrayList<>();
		// Collects warnings of level WARNING or above that mention distribution. Matching on
		// "istribution" catches both "Distribution" and "distribution".
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord r)
			{
				// String.valueOf turns a null message into "null", so contains never fails on a
				// null message.
				if (r.getLevel().intValue() >= Level.WARNING.intValue() && String.valueOf(r.getMessage()).contains("istribution"))
				{
					distributionWarnings.add(r.getMessage());
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		Logger wlmLogger = LoggerTools.getLogger(WorklistManager.class);
		// The handler is attached before the platform starts, so warnings raised during startup
		// are caught too. It is removed in finally so it does not stay on the logger after the
		// test.
		wlmLogger.addHandler(handler);
		try (TestPlatform platform = TestPlatform.start(dir, TestTemplates.TEST_ORG))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			// The template is built while the administrator is still logged in; meier below logs
			// him off.
			ChangeableTemplate t = template(admin, "a1", "a2");
			UUID instanceID = TestTemplates.start(admin, t);
			// 'schulze' is agent 2 with the password that template set. He gets the
			// administrator's URIs so his session can reach the same services.
			ClientSessionFactory schulze = admin.getAuthentication().authenticate("schulze", 2, "secret");
			schulze.setClientURIs(admin.getURIs());
			ADEPT2ClientService client = meier(platform, admin);
			SessionToken session = client.getSessionToken();

			// The order matters: a2 is only offered once a1 has completed.
			for (String name : new String[] { "a1", "a2" })
			{
				EBPInstanceReference activity = offered(client, session, instanceID, name);
				// Start requests go to the client's auto-start runtime manager.
				activity.setRuntimeManagerURIs(client.getAutoStartRuntimeManager());
				ActivityStarting starting = client.getActivityStarting(activity);
				if (name.equals("a1"))
				{
					// The wrong-agent attempt is made only on a1, before 'meier' selects it.
					assertThrows(WrongAgentException.class, () -> starting.startActivity(schulze.getSessionToken(), activity, ExecutionMode.PRODUCTION));
				}
				starting.selectActivity(session, activity);
				starting.startActivity(session, activity, ExecutionMode.PRODUCTION);
				// The activity must be running before the finish is sent.
				InstanceExecutionTest.await(client, instanceID, activity.getNodeID(), NodeState.NS_RUNNING);
				client.getRuntimeManager().getExecutionControlManager().finishActivity(session, activity);
				InstanceExecutionTest.await(client, instanceID, activity.getNodeID(), NodeState.NS_COMPLETED);
			}
			// The instance only counts as done once its end node has completed.
			InstanceExecutionTest.await(client, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
			assertEquals(InstanceExecutionStatus.IE_FINISHED,
					client.getProcessManager().getInstanceManager().getInstanceStatus(session, instanceID).getExecutionStatus());
			// the execution history lists the steps 'meier' completed
			assertEquals(List.of("a1", "a2"), client.getExecutionHistory().readCompletedSteps(session, 1, 1, 0, Long.MAX_VALUE, 10, true).stream()
					.map(WorkHistoryEntry::getNodeName).toList());
		}
		finally
		{
			wlmLogger.removeHandler(handler);
		}
		// the items went through the distribution handling, without falling back to all possible agents
		assertEquals(List.of(), distributionWarnings);
	}

	@Test
	void activitiesFinishedTheMomentTheyRunComplete() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(dir, TestTemplates.TEST_ORG))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			ChangeableTemplate t = template(admin, "a1");
			// The first instance comes from TestTemplates.start and the loop adds 29 more until
			// there are 30.
			List<UUID> instanceIDs = new ArrayList<>(List.of(TestTemplates.start(admin, t)));
			while (instanceIDs.size() < 30)
			{
				instanceIDs.add(admin.getExecutionManager().getInstanceControl().createAndStartInstance(admin.getSessionToken(), t.getID(),
						(URI[]) null));
			}
			ADEPT2ClientService client = meier(platform, admin);
			SessionToken session = client.getSessionToken();
			// the finish reaches the runtime manager as soon as the start has returned, while the component may not run yet
			for (UUID instanceID : instanceIDs)
			{
				// Each instance waits for its own offer, since all 30 offer an item titled "a1".
				EBPInstanceReference activity = offered(client, session, instanceID, "a1");
				activity.setRuntimeManagerURIs(client.getAutoStartRuntimeManager());
				ActivityStarting starting = client.getActivityStarting(activity);
				starting.selectActivity(session, activity);
				starting.startActivity(session, activity, ExecutionMode.PRODUCTION);
				// Unlike the first test, no wait for the running state comes between start and
				// finish.
				client.getRuntimeManager().getExecutionControlManager().finishActivity(session, activity);
				InstanceExecutionTest.await(client, instanceID, activity.getNodeID(), NodeState.NS_COMPLETED);
			}
		}
	}

	@Test
	void aRuleReferringToTheActivityDataOffersItToTheAgentTheDataNames() throws Exception
	{
		// The platform starts with InstanceExecutionTest's automatic client configuration, so the
		// script activity can run without manual start.
		try (TestPlatform platform = TestPlatform.start(dir, InstanceExecutionTest.automaticClient()))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			SessionToken adminSession = admin.getSessionToken();
			// No names are given, so only passwords are set and the bare "order" template is
			// returned.
			ChangeableTemplate t = template(admin);
			ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(adminSession, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = admin.getProcessModelFactory();
			int agent = InstanceExecutionTest.data(adminSession, pmf, t, "agent", AdeptDataType.STRING);
			// The script node sits between start and end node. Its script sets agent to 'meier',
			// and its output parameter writes into the agent data element.
			Node script = InsertNode.performOperation(adminSession, t, InstanceExecutionTest.node(pmf, Integer.MIN_VALUE, "script"),
					t.getStartNode(), t.getEndNode(), null);
			InstanceExecutionTest.assign(adminSession, t, script, InstanceExecutionTest.activity(pmf, ar, adminSession, "de.bellero.tools.Scripting",
					"Scripting", conf("ScriptEngine", "javascript", "Script", "$agent = 'meier';"), Map.of(),
					Map.of(InstanceExecutionTest.param(pmf, "agent", AdeptDataType.STRING, null), agent)));
			// The rule's %s:agent% placeholder is filled from the node's agent parameter. The node
			// follows the script node, so the data is written before the rule is evaluated.
			Node named = InsertNode.performOperation(adminSession, t, pmf.createNode(Integer.MIN_VALUE, "named", "", "Agent(userName='%s:agent%')",
					null, false, null, null, null, null, null, null, null, null), script, t.getEndNode(), null);
			ProcessModelParameter agentParameter = InstanceExecutionTest.param(pmf, "agent", AdeptDataType.STRING, null);
			AddNodeSystemParameter.performOperation(adminSession, t, named.getID(), AccessType.SYSTEM_READ, agentParameter);
			// The system-read parameter together with this data edge is what lets the rule read
			// the agent data.
			InsertDataEdge.performOperation(adminSession, t, t.getNode(named.getID()), t.getDataElement(agent), agentParameter, AccessType.SYSTEM_READ);
			InstanceExecutionTest.assign(adminSession, t, named, InstanceExecutionTest.activity(pmf, ar, adminSession, "de.bellero.tools.Wait", "Wait",
					conf("Duration", "50"), Map.of(), Map.of()));
			UUID instanceID = TestTemplates.start(admin, t);
			ADEPT2ClientService client = meier(platform, admin);

			// This passes if 'meier' is offered "named" within the polling time; otherwise offered
			// throws AssertionError.
			offered(client, client.getSessionToken(), instanceID, "named");
		}
	}

	@Test
	void resumingAnEnquiredActivityHandsTheResumingAgentToTheAutoStartSuccessorReadingItsAgent() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(dir, TestTemplates.TEST_ORG))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			ProcessModelFactory pmf = admin.getProcessModelFactory();
			ChangeableTemplate t = template(admin, "a1", "a2");
			// template builds a plain chain, so the single control successor of start is a1 and
			// that of a1 is a2.
			int a1 = t.getSuccByEdgeType(t.getStartNode().getID(), EdgeType.ET_CONTROL)[0];
			int a2 = t.getSuccByEdgeType(a1, EdgeType.ET_CONTROL)[0];
			// a1 writes its performing agent into the data that names the agent of a2, which starts by itself
			ProcessModelParameter performer = SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties();
			// The first pass adds a system-write parameter to a1 named after the performing-agent
			// system data. The second adds the system-read parameter "agentID" to a2. Both are
			// INTEGER with the performer's identifier.
			for (String name : new String[] { performer.getName(), "agentID" })
			{
				boolean read = name.equals("agentID");
				AddNodeSystemParameter.performOperation(admin.getSessionToken(), t, read ? a2 : a1, read ? AccessType.SYSTEM_READ : AccessType.SYSTEM_WRITE,
						pmf.createProcessModelParameter(name, "", AdeptDataType.INTEGER, null, performer.getIdentifierID(), false, false, false, null,
								conf(), null, null));
			}
			// The data flow carries a1's performing agent ID into a2's agentID parameter.
			AddSystemDataFlow.performOperation(admin.getSessionToken(), t, a1, SystemDataProducer.NODE_PERFORMING_AGENT_ID, a2, "agentID", null);
			// Only the staff assignment rule and auto start are updated. a2 is now assigned to the
			// agent whose ID is in agentID and starts by itself.
			t.updateNode(pmf.createNode(a2, "a2", "", "Agent(id=%i:agentID%)", null, true, null, null, null, null, null, null, null, null),
					NodeProperty.STAFF_ASSIGNMENT_RULE, NodeProperty.AUTO_START);
			UUID instanceID = TestTemplates.start(admin, t);
			ADEPT2ClientService client = meier(platform, admin);
			SessionToken session = client.getSessionToken();

			EBPInstanceReference activity = offered(client, session, instanceID, "a1");
			activity.setRuntimeManagerURIs(client.getAutoStartRuntimeManager());
			ActivityStarting starting = client.getActivityStarting(activity);
			starting.selectActivity(session, activity);
			starting.startActivity(session, activity, ExecutionMode.PRODUCTION);
			InstanceExecutionTest.await(client, instanceID, a1, NodeState.NS_RUNNING);
			// The activity is suspended, enquired to 'meier' himself with the text "ready?", and
			// then resumed by him.
			client.getRuntimeManager().getExecutionControlManager().suspendActivity(session, activity);
			InstanceExecutionTest.await(client, instanceID, a1, NodeState.NS_SUSPENDED);
			starting.enquireActivity(session, activity, Set.of(client.getActiveAgent().getQualifiedAgent()), "ready?");
			starting.resumeActivity(session, activity);
			// The state returned by await once a1 runs again must name the resuming agent as a2's
			// performing agent.
			assertEquals(client.getActiveAgent().getQualifiedAgent(),
					InstanceExecutionTest.await(client, instanceID, a1, NodeState.NS_RUNNING).getPerformingAgent(a2));
		}
	}

	@Test
	void configuredAliveTimeExtensionIsRead() throws Exception
	{
		// the worklist manager reads the extension from the configuration file as text
		try (TestPlatform platform = TestPlatform.start(dir, Map.of("WorklistManager.IncrementalAliveTimeExtension", "90000")))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			SessionToken session = admin.getSessionToken();
			WorklistManager wlm = ((ServiceAccess) admin).getServiceOfType(session, "WorklistManager", WorklistManager.class);
			// No instance exists, so the worklist is empty. The point is that logon and worklist
			// creation succeed with the configured extension.
			assertEquals(List.of(), wlm.getWorklistUpdateManager().logonAndCreateClientWorklist(session, null, false).getWorklistItems());
		}
	}

	/**
	 * Gives the test org's agents 'meier' (1) and 'schulze' (2) the password "secret" and returns a new template of
	 * activities of 'meier' with the given names, one after the other, each of which waits until it is finished.
	 */
	static ChangeableTemplate template(AdministrationService admin, String... names) throws Exception
	{
		SessionToken adminSession = admin.getSessionToken();
		OrgModelManager omm = admin.getOrgModelManager();
		// Agents 1 ('meier') and 2 ('schulze') get the password that meier and the first test use
		// to authenticate.
		for (long id : new long[] { 1, 2 })
		{
			Entity agent = omm.getModelExplorer().getEntity(adminSession, EntityType.AGENT, id);
			agent.setString("password", "secret");
			omm.getModelChangeOperations().updateEntity(adminSession, agent);
		}
		ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(adminSession, "ActivityRepository", ActivityRepository.class);
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		ChangeableTemplate t = InstanceExecutionTest.template(admin, "order");
		Node pred = t.getStartNode();
		for (String name : names)
		{
			// Each new node is inserted between the previous node and the end node, so the
			// activities follow the order of names.
			pred = InsertNode.performOperation(adminSession, t, pmf.createNode(Integer.MIN_VALUE, name, "", "Agent(userName='meier')", null,
					false, null, null, null, null, null, null, null, null), pred, t.getEndNode(), null);
			// Each activity is a Wait of duration 50, which runs until it is finished.
			InstanceExecutionTest.assign(adminSession, t, pred, InstanceExecutionTest.activity(pmf, ar, adminSession, "de.bellero.tools.Wait",
					"Wait", conf("Duration", "50"), Map.of(), Map.of()));
		}
		return t;
	}

	/** The service user logs off and 'meier' logs in at the client service, which is returned. */
	static ADEPT2ClientService meier(TestPlatform platform, AdministrationService admin) throws Exception
	{
		// The administrator's session ends here, so callers must finish all setup through admin
		// before calling this.
		admin.logoff();
		ADEPT2ClientService client = (ADEPT2ClientService) platform.getClientService();
		// 'meier' is agent 1 and authenticates with the password template set.
		ClientSessionFactory meier = client.getAuthentication().authenticate("meier", 1, "secret");
		client.setAuthenticatedAgents(meier);
		// Logging on at the runtime manager lets the client start and finish activities there.
		client.getRuntimeManager().logon(client.getSessionToken(), meier);
		return client;
	}

	/** Waits until the worklist manager offers the activity of the instance to the agent of the session. */
	static EBPInstanceReference offered(ADEPT2ClientService client, SessionToken session, UUID instanceID, String name) throws InterruptedException
	{
		// The deadline is 120000 ms, or two minutes. With a 200 ms pause, that is at most about
		// 600 polls.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end)
		{
			for (ClientWorklistItem item : client.getWorklistManager().getWorklistUpdateManager().logonAndCreateClientWorklist(session, null, false)
					.getWorklistItems())
			{
				// Both title and instance are compared, because several instances may offer items
				// with the same title.
				if (item.getTitle().equals(name) && ((EBPInstanceReference) item.getActivityReference()).getInstanceID().equals(instanceID))
				{
					return (EBPInstanceReference) item.getActivityReference();
				}
			}
			Thread.sleep(200);
		}
		// Failing to find the item within the deadline fails the test with the activity's name.
		throw new AssertionError(name + " not offered");
	}
}
