/*
 * Builds a template with one activity between start and end, and an instance with the activity in
 * a chosen state. A reference captures the activity's current iteration. The first test moves the
 * activity through activated, selected and running with setNodeState and calls the check methods,
 * which either pass or throw. The second leaves the activity suspended and uses a proxy registry
 * to reach the status of its subprocess instance.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The rules the execution manager applies before an activity of an instance changes its state: only an agent with
 * the work item on his worklist selects or starts it, only the selecting agent starts a selected one, only a running
 * one finishes, and a reference to an earlier iteration is refused.
 */
class ActivityExecutionToolsTest
{
	static final QualifiedAgent MEIER = QualifiedAgent.create(1, "meier", 10, "Sales");
	static final QualifiedAgent SCHMIDT = QualifiedAgent.create(2, "schmidt", 11, "Purchase");
	static final Logger LOG = Logger.getLogger("test");

	/**
	 * Every method of the token returns null; the checks in this test run with such a token.
	 */
	static final SessionToken SESSION = (SessionToken) Proxy.newProxyInstance(SessionToken.class.getClassLoader(),
			new Class<?>[] { SessionToken.class }, (p, m, a) -> null);

	/** The work item of the activity is on Meier's worklist only. */
	static final WorklistAccess WORKLIST = (WorklistAccess) Proxy.newProxyInstance(WorklistAccess.class.getClassLoader(),
			new Class<?>[] { WorklistAccess.class }, (p, m, a) -> {
				// Any other method throws, so an unexpected call of the checks on the worklist
				// shows up as a failure.
				if (!m.getName().equals("isOnWorklist"))
				{
					throw new UnsupportedOperationException(m.getName());
				}
				// The third argument is the agent; only MEIER has the work item.
				return MEIER.equals(a[2]);
			});

	@Test
	void activityGoesFromWorklistThroughSelectionAndStartToFinish() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		int a = t.addNode(ChangeableTemplateTest.node("a")).getID();
		// The test uses 0 and 1 as the start and end node IDs: their direct edge is replaced by a
		// path through a.
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		t.addEdge(0, a, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.addEdge(a, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		UUID id = UUID.randomUUID();
		// Start is completed and a is activated: offered, but not yet selected or running.
		ExecutableInstance inst = new DefaultExecutionFactory().createExecutableInstance(ChangeableTemplateTest.PMF.createInstance(id,
				UUID.randomUUID(), "i", false, null, t, null, null, null, 0, Map.of(0, NodeState.NS_COMPLETED, a, NodeState.NS_ACTIVATED),
				null, null, null, null, null, null, null));
		// The reference records a's iteration at this moment; increaseNodeIteration below makes it
		// stale.
		EBPInstanceReference ref = ChangeableTemplateTest.PMF.createEBPInstanceReference(EBPType.ACTIVITY, id, inst.getLogID(), null, a,
				inst.getNodeIteration(a), null);

		// activated: not yet running, so it cannot finish; only an agent with the work item may select or start it
		assertThrows(InvalidActivityStateException.class, () -> ActivityExecutionTools.checkActivityForFinishing(SESSION, inst, ref, LOG, null));
		assertThrows(WrongAgentException.class,
				() -> ActivityExecutionTools.checkActivityForSelection(SESSION, inst, ref, SCHMIDT, WORKLIST, false, LOG));
		assertThrows(WrongAgentException.class,
				() -> ActivityExecutionTools.checkActivityForStarting(SESSION, inst, ref, SCHMIDT, WORKLIST, false, LOG));
		// With the last flag true, the agent without the work item passes the start check on an
		// activated activity.
		ActivityExecutionTools.checkActivityForStarting(SESSION, inst, ref, SCHMIDT, WORKLIST, true, LOG);
		// The agent who has the work item may select it.
		ActivityExecutionTools.checkActivityForSelection(SESSION, inst, ref, MEIER, WORKLIST, false, LOG);

		// selected by Meier: only he starts it, the service system role does not help
		inst.setNodeState(a, NodeState.NS_SELECTED);
		// The selecting agent becomes the performing agent, and only this agent may start the
		// activity from now on.
		inst.setPerformingAgent(a, MEIER);
		// An activity already selected cannot be selected again, even by the agent who selected
		// it.
		assertThrows(InvalidActivityStateException.class,
				() -> ActivityExecutionTools.checkActivityForSelection(SESSION, inst, ref, MEIER, WORKLIST, false, LOG));
		// For a selected activity the flag no longer lets another agent start it.
		assertThrows(WrongAgentException.class,
				() -> ActivityExecutionTools.checkActivityForStarting(SESSION, inst, ref, SCHMIDT, WORKLIST, true, LOG));
		ActivityExecutionTools.checkActivityForStarting(SESSION, inst, ref, MEIER, WORKLIST, false, LOG);

		// running: it finishes, it cannot be started again
		inst.setNodeState(a, NodeState.NS_RUNNING);
		// A running activity cannot be started again, even by its performing agent.
		assertThrows(InvalidActivityStateException.class,
				() -> ActivityExecutionTools.checkActivityForStarting(SESSION, inst, ref, MEIER, WORKLIST, false, LOG));
		// Only a running activity passes the finishing check; this is the same call that failed
		// while the activity was activated.
		ActivityExecutionTools.checkActivityForFinishing(SESSION, inst, ref, LOG, null);

		// in a later iteration (a loop ran again) the old reference is refused
		inst.increaseNodeIteration(a);
		// The state is still running, but the reference's iteration is now behind the node's, so
		// it is refused.
		assertThrows(InvalidActivityStateException.class, () -> ActivityExecutionTools.checkActivityForFinishing(SESSION, inst, ref, LOG, null));
	}

	/**
	 * Every method of the proxy returns the same answer, whatever is called. For example, the
	 * ProcessManager below returns the InstanceManager for any call.
	 */
	@SuppressWarnings("unchecked")
	static <T> T answering(Class<T> type, Object answer)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answer);
	}

	@Test
	void aSuspendedSubprocessActivityFinishesOnceItsSubprocessHasFinished() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		int a = t.addNode(ChangeableTemplateTest.node("a")).getID();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		t.addEdge(0, a, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.addEdge(a, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		UUID id = UUID.randomUUID();
		ExecutableInstance inst = new DefaultExecutionFactory().createExecutableInstance(ChangeableTemplateTest.PMF.createInstance(id,
				UUID.randomUUID(), "i", false, null, t, null, null, null, 0, Map.of(0, NodeState.NS_COMPLETED, a, NodeState.NS_SUSPENDED),
				null, null, null, null, null, null, null));
		// Attaches a random instance ID to the suspended node, the subprocess the finishing check
		// asks about.
		inst.addNodeLWPInstanceID(a, UUID.randomUUID());
		EBPInstanceReference ref = ChangeableTemplateTest.PMF.createEBPInstanceReference(EBPType.ACTIVITY, id, inst.getLogID(), null, a,
				inst.getNodeIteration(a), null);

		// the registry leads to the subprocess instance's status
		InstanceExecutionStatus[] sub = { InstanceExecutionStatus.IE_RUNNING };
		// Every method of the status returns the current value of sub[0].
		InstanceStatus status = (InstanceStatus) Proxy.newProxyInstance(InstanceStatus.class.getClassLoader(),
				new Class<?>[] { InstanceStatus.class }, (p, m, x) -> sub[0]);
		ProcessManager pm = answering(ProcessManager.class, answering(InstanceManager.class, status));
		// The execution manager answers every call with an empty URI array.
		ExecutionManager em = answering(ExecutionManager.class, new URI[0]);
		// getServiceOfType gives the execution manager; every other registry method gives the
		// process manager.
		Registry registry = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class },
				(p, m, x) -> m.getName().equals("getServiceOfType") ? em : pm);

		// While the subprocess is running, the suspended activity cannot finish.
		assertThrows(InvalidActivityStateException.class, () -> ActivityExecutionTools.checkActivityForFinishing(SESSION, inst, ref, LOG, registry));
		sub[0] = InstanceExecutionStatus.IE_FINISHED;
		// Once the subprocess status reads finished, the same check passes.
		ActivityExecutionTools.checkActivityForFinishing(SESSION, inst, ref, LOG, registry);
	}
}
