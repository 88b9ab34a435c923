/*
 * Moves process instances forward after a node has finished. It signals the control and sync edges
 * leaving the node and then activates, skips or resets the nodes behind them. The asynchronous
 * entry point hands the work to the executor service. It retries the instance's execution lock
 * until a deadline, then calls the synchronous proceedProcessInstance, stores the instance and
 * unlocks it. The synchronous path branches on the node type. XOR splits and loop ends read a
 * decision value through the data manager. Skipped branches, and block nodes that are executed at
 * once, recurse back into proceedProcessInstance or signalSuccessors. Every state change is logged
 * to the execution history and announced through the update manager. The two worklist calls,
 * disableDecisionGroup and promoteActivity, suppress and restore the members of a deferred XOR
 * split's decision group.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityActivation;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * <p>
 * Proceeds process instances: signals the control and sync edges leaving a finished node and
 * changes the states of the nodes behind them.
 * </p>
 * <p>
 * A node whose incoming control and sync edges are all signalled is activated if one of its
 * control edges is true, and skipped if all of them are false (dead path elimination). The
 * branches of an XOR split that are not chosen are skipped, the remaining branches of a deferred
 * XOR split are skipped once one of them has finished, and a loop end that decides to repeat
 * resets its loop body and activates the loop start again. Nodes without an executable business
 * process are offered as dummy activities, except block nodes (splits, joins, loop nodes), which are
 * executed at once by the node executor if the execution manager skips block nodes.
 * </p>
 */
public class InstanceProceeding extends AbstractSubService<DefaultExecutionManager> {

	/** The time in milliseconds an asynchronous proceeding waits for the execution lock of the instance. */
	protected static final long LOCK_WAIT_TIMEOUT = 60000L;

	/** The pause in milliseconds between two attempts to get the execution lock. */
	protected static final long LOCK_RETRY_INTERVAL = 50L;

	/**
	 * Source of sessions and sub-sessions, the process manager, the execution histories, the
	 * factories and the skip-block-nodes setting used throughout.
	 */
	protected final DefaultExecutionManager executionManager;

	/**
	 * Used to remove skipped activities and to suppress and promote decision-group members in the
	 * worklists.
	 */
	protected final WorklistAccess worklistAccess;

	/**
	 * Set only by init; activateNode relies on it, so init has to run before any proceeding.
	 */
	protected ActivityActivation activityActivation;

	/** The agent executing the skipped block nodes. */
	protected QualifiedAgent nodeExecutor;

	/**
	 * Set only by init; the asynchronous proceedProcessInstance submits to it, so init has to run
	 * first.
	 */
	protected ExecutorService executorService;

	protected InstanceProceeding(String[] startupRequiredServices, String[] runtimeRequiredServices,
			DefaultExecutionManager executionManager, WorklistAccess worklistAccess) {
		super(startupRequiredServices, runtimeRequiredServices, executionManager);
		this.executionManager = executionManager;
		this.worklistAccess = worklistAccess;
	}

	/**
	 * Initialises this sub service.
	 *
	 * @param activityActivation Object to handle node activation.
	 * @param nodeExecutor The agent executing the skipped block nodes.
	 * @param executorService The ExecutorService for the asynchronous proceeding of instances.
	 * @throws AbortServiceException if the initialisation of the super class fails.
	 */
	public void init(ActivityActivation activityActivation, QualifiedAgent nodeExecutor, ExecutorService executorService)
			throws AbortServiceException {
		// The super class is initialised before the collaborators are assigned. If that throws
		// AbortServiceException, the fields stay null.
		super.init();
		this.activityActivation = activityActivation;
		this.nodeExecutor = nodeExecutor;
		this.executorService = executorService;
	}

	/**
	 * Proceeds the instance behind the given node asynchronously. The caller may still hold the
	 * execution lock of the instance; the proceeding waits until it is released, then locks the
	 * instance, proceeds it, stores it and unlocks it.
	 *
	 * @param parentSession The session for this call.
	 * @param instanceID The instance to proceed.
	 * @param nodeID The finished node.
	 * @param reactivate If true, only the successors are activated again (after one of them has
	 *            been reset); decisions are not evaluated again.
	 */
	public void proceedProcessInstance(SessionToken parentSession, final UUID instanceID, final int nodeID,
			final boolean reactivate) {
		// The parent session is marked active only for the hand-off; the actual work runs later
		// under its own session on an executor thread.
		super.sessionActive(parentSession);
		try {
			final SessionToken procSession = executionManager.newSession(parentSession);
			// the original session must not be closed before the proceeding has finished with it
			super.privilegeSession(parentSession, procSession);
			// The task runs on another thread, so this method returns while the caller may still
			// hold the instance lock. lockAndProceed waits for that lock to be released.
			executorService.execute(() -> proceedLocked(procSession, instanceID, nodeID, reactivate));
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Locks, proceeds, stores and unlocks the instance.
	 */
	private void proceedLocked(SessionToken session, UUID instanceID, int nodeID, boolean reactivate) {
		// The proceeding session is active for the whole locked run and is finished even if
		// lockAndProceed throws.
		super.sessionActive(session);
		try {
			lockAndProceed(session, instanceID, nodeID, reactivate);
		} finally {
			super.sessionFinished(session);
		}
	}

	private void lockAndProceed(SessionToken session, UUID instanceID, int nodeID, boolean reactivate) {
		InstanceManager im = getInstanceManager();
		ExecutableInstance instance = null;
		// The retry loop runs until this deadline. With a 60000 ms timeout and 50 ms pauses, that
		// is at most about 1200 attempts before the instance is left unproceeded.
		long deadline = System.currentTimeMillis() + LOCK_WAIT_TIMEOUT;
		while (instance == null) {
			try {
				instance = im.getAndLockInstanceForExecution(session, instanceID);
			} catch (LockException le) {
				// The deadline is checked only after a failed attempt, so one last attempt is
				// always made past the deadline before giving up.
				if (System.currentTimeMillis() > deadline) {
					String msg = "Cannot proceed instance '%s' behind node %d, since its execution lock was not released "
							+ "within %d ms. The instance has to be rescheduled.";
					logger.log(Level.SEVERE, String.format(msg, instanceID, nodeID, LOCK_WAIT_TIMEOUT), le);
					return;
				}
				try {
					Thread.sleep(LOCK_RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored before returning, so that the executor thread
					// still sees the interrupt; the instance stays unproceeded and unlocked by
					// this call.
					Thread.currentThread().interrupt();
					logger.log(Level.WARNING, String.format("Proceeding instance '%s' was interrupted.", instanceID), ie);
					return;
				}
			}
		}
		try {
			// Each call gets its own sub-session of the proceeding session.
			proceedProcessInstance(executionManager.subSession(session), instance, nodeID, reactivate);
			// The instance is stored only when the proceeding returned normally. A runtime failure
			// skips the store, but the unlock below still runs.
			im.setExecutableInstance(executionManager.subSession(session), instance);
		} catch (LockException le) {
			String msg = "Cannot store instance '%s' after proceeding it behind node %d.";
			logger.log(Level.SEVERE, String.format(msg, instanceID, nodeID), le);
		} catch (RuntimeException re) {
			String msg = "Proceeding instance '%s' behind node %d failed.";
			logger.log(Level.SEVERE, String.format(msg, instanceID, nodeID), re);
		} finally {
			try {
				// The unlock runs on every path that obtained the lock, including store and
				// proceeding failures.
				im.unlockExecutableInstance(session, instanceID);
			} catch (LockException le) {
				String msg = "Cannot unlock instance '%s' after proceeding it.";
				logger.log(Level.SEVERE, String.format(msg, instanceID), le);
			}
		}
	}

	/**
	 * Proceeds the given instance, which the caller has locked for execution and stores afterwards,
	 * behind the given finished (completed, enquired or skipped) node. Nothing is done unless the
	 * instance is running; the finished nodes are proceeded when it is rescheduled.
	 *
	 * @param session The session for this call.
	 * @param instance The instance to proceed.
	 * @param nodeID The finished node.
	 * @param reactivate If true, only the successors are activated again (after one of them has
	 *            been reset); decisions are not evaluated again.
	 */
	public void proceedProcessInstance(SessionToken session, ExecutableInstance instance, int nodeID, boolean reactivate) {
		super.sessionActive(session);
		try {
			SessionToken subSession = executionManager.subSession(session);
			// The execution status is read from the instance manager, so a suspended or aborted
			// instance is not proceeded even though its nodes are finished.
			InstanceStatus status = getInstanceManager().getInstanceStatus(subSession, instance.getID());
			if (ProcessConstants.InstanceExecutionStatus.IE_RUNNING != status.getExecutionStatus()) {
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Not proceeding instance '%s' behind node %d since it is in state %s.";
					logger.fine(String.format(msg, instance.getID(), nodeID, status.getExecutionStatus()));
				}
				return;
			}

			Template templ = instance.getTemplate();
			NodeType type = templ.getNodeType(nodeID);
			NodeState state = instance.getNodeState(nodeID);

			// Skipped and failed nodes carry no decision, so their successors are only signalled.
			// activateNode then skips or activates them according to their edge states.
			if (NodeState.NS_SKIPPED == state || NodeState.NS_FAILED == state) {
				signalSuccessors(session, instance, nodeID);
				return;
			}
			// Any other state, e.g. running or activated, means the node has not finished. The
			// call is logged and ignored.
			if (NodeState.NS_COMPLETED != state && NodeState.NS_ENQUIRED != state) {
				String msg = "Cannot proceed instance '%s' (log-ID: '%s') behind node %d since the node is in state %s.";
				logger.warning(String.format(msg, instance.getID(), instance.getLogID(), nodeID, state));
				return;
			}

			if (reactivate) {
				// the decision group of a deferred XOR split is enabled again unless one of it is running
				if (NodeType.NT_DFRD_XOR_SPLIT == type) {
					// The decision group is the set of control successors of the deferred XOR
					// split; it is promoted back only when none of them is running.
					int[] group = templ.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL);
					if (!containsState(instance, group, NodeState.NS_RUNNING)) {
						for (int member : group) {
							promoteActivity(executionManager.subSession(session), instance, member);
						}
					}
				}
				signalSuccessors(session, instance, nodeID);
				return;
			}

			// a finished member of a decision group ends the decision: the other branches are skipped
			int[] preds = templ.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL);
			// This applies only when the finished node's single control predecessor is a deferred
			// XOR split. Nodes behind joins or with several control predecessors never trigger it.
			if (1 == preds.length && NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(preds[0])) {
				List<Integer> others = new ArrayList<>();
				for (int sibling : templ.getSuccByEdgeType(preds[0], EdgeType.ET_CONTROL)) {
					if (sibling != nodeID) {
						others.add(sibling);
					}
				}
				skipBranches(session, instance, others);
			}

			// The node type chooses how the successors are signalled: XOR splits and loop ends
			// evaluate their decision, and all other types signal every successor.
			switch (type) {
				case NT_XOR_SPLIT: {
					int chosen = getChosenSuccessor(session, instance, nodeID, EdgeType.ET_CONTROL);
					// With no chosen branch, the instance stays where it is. No successor is
					// skipped or activated, and nothing here reports the failure other than the
					// log.
					if (Integer.MIN_VALUE == chosen) {
						String msg = "The decision of XOR split %d of instance '%s' (log-ID: '%s') selects no branch. "
								+ "The instance cannot be proceeded.";
						logger.severe(String.format(msg, nodeID, instance.getID(), instance.getLogID()));
						return;
					}
					// The branches that were not chosen are skipped and proceeded up to their
					// joins before the chosen successor is activated.
					List<Integer> others = new ArrayList<>();
					for (int succ : templ.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL)) {
						if (succ != chosen) {
							others.add(succ);
						}
					}
					skipBranches(session, instance, others);
					activateNode(session, instance, chosen, nodeID, type);
					// Sync edges leave an XOR split independently of the decision, so their
					// targets are signalled regardless of which branch was chosen.
					for (int syncSucc : templ.getSuccByEdgeType(nodeID, EdgeType.ET_SYNC)) {
						activateNode(session, instance, syncSucc, nodeID, type);
					}
					break;
				}
				case NT_ENDLOOP: {
					// The loop start is found as the block partner of the loop end, and the
					// decision is matched against loop edges rather than control edges.
					int loopStart = templ.getNodeCorrespondingBlockNodeID(nodeID);
					int chosen = getChosenSuccessor(session, instance, nodeID, EdgeType.ET_LOOP);
					// The loop repeats only when the decided loop edge leads to the loop start. A
					// missing decision (MIN_VALUE) or another target leaves the loop through its
					// normal successors.
					if (Integer.MIN_VALUE != loopStart && loopStart == chosen) {
						resetLoopBody(session, instance, loopStart, nodeID);
						activateNode(session, instance, loopStart, nodeID, type);
					} else {
						signalSuccessors(session, instance, nodeID);
					}
					break;
				}
				default:
					signalSuccessors(session, instance, nodeID);
					break;
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Activates the given node if all its incoming control and sync edges are signalled and at
	 * least one incoming control edge is true. If all incoming control edges are false, the node is
	 * skipped. Skipped block nodes are executed at once. Nodes not in state not activated are left
	 * alone.
	 *
	 * @param session The session for this call.
	 * @param instance The instance containing the node.
	 * @param nodeID The node to activate.
	 * @param predID The predecessor signalling the node, or {@link Integer#MIN_VALUE} for none.
	 * @param predType The type of the predecessor, or null for none.
	 */
	protected void activateNode(SessionToken session, ExecutableInstance instance, int nodeID, int predID,
			NodeType predType) {
		// Only not-activated nodes are handled. When a join is signalled once per incoming branch,
		// the later calls after its activation or skip are no-ops.
		if (NodeState.NS_NOT_ACTIVATED != instance.getNodeState(nodeID)) {
			return;
		}
		Template templ = instance.getTemplate();
		int startNodeID = templ.getStartNode().getID();
		int endNodeID = templ.getEndNode().getID();

		// The start node has no predecessors to wait for and is activated directly.
		if (nodeID != startNodeID) {
			int[] ctrlPreds = templ.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL);
			boolean anyTrue = false;
			// Example: control edges TRUE and FALSE make anyTrue true and the node is activated.
			// FALSE and FALSE lead to the skip below. Any edge still not signalled (ES_NS) makes
			// the node wait for a later call.
			for (int pred : ctrlPreds) {
				EdgeState es = instance.getEdgeState(pred, nodeID, EdgeType.ET_CONTROL);
				if (EdgeState.ES_NS == es) {
					return; // not all control edges are signalled
				}
				anyTrue |= EdgeState.ES_TRUE == es;
			}
			for (int pred : templ.getPredByEdgeType(nodeID, EdgeType.ET_SYNC)) {
				if (EdgeState.ES_NS == instance.getEdgeState(pred, nodeID, EdgeType.ET_SYNC)) {
					return; // sync edges wait for their source to finish or to be skipped
				}
			}
			// A node with no control predecessors at all is not skipped here; once its sync edges
			// are signalled it is activated.
			if (!anyTrue && ctrlPreds.length > 0) {
				// Skipping also signals this node's successors, so dead paths are eliminated node
				// by node until a join with a true edge is reached.
				skipBranches(session, instance, Collections.singletonList(nodeID));
				return;
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			String msg = "Activating node %d of instance '%s' (log-ID: '%s'), signalled by node %d of type %s.";
			logger.finer(String.format(msg, nodeID, instance.getID(), instance.getLogID(), predID, predType));
		}

		Node node = templ.getNode(nodeID);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		// block null nodes are skipped, i.e., executed at once, if configured; other null nodes are
		// offered as dummy activities
		if (ebp == null && NodeType.NT_NORMAL != templ.getNodeType(nodeID) && nodeID != startNodeID && nodeID != endNodeID
				&& executionManager.getSkipBlockNodes()) {
			executeBlockNode(session, instance, nodeID);
			return;
		}

		// The state is set before activateActivity is called. If activation throws, the exception
		// is logged and the node stays activated in the instance.
		instance.setNodeState(nodeID, NodeState.NS_ACTIVATED);
		// Start and end nodes always get a NULL reference type, whatever EBP they carry.
		EBPType ebpType = (nodeID == startNodeID || nodeID == endNodeID) ? EBPType.NULL : ProcessModelTools.getEBPType(ebp);
		EBPInstanceReference activity = createReference(ebpType, instance, nodeID);
		try {
			activityActivation.activateActivity(executionManager.subSession(session), instance, activity);
		} catch (InvalidActivityStateException e) {
			String msg = "Cannot activate node %d of instance '%s' (log-ID: '%s').";
			logger.log(Level.SEVERE, String.format(msg, nodeID, instance.getID(), instance.getLogID()), e);
		} catch (InvalidInstanceStateException e) {
			String msg = "Cannot activate node %d of instance '%s' (log-ID: '%s') since the instance is in state %s.";
			logger.log(Level.WARNING, String.format(msg, nodeID, instance.getID(), instance.getLogID(),
					e.getPreventingState()), iase(e));
		}
	}

	/**
	 * Signals the control and sync edges leaving the given finished node.
	 */
	private void signalSuccessors(SessionToken session, ExecutableInstance instance, int nodeID) {
		Template templ = instance.getTemplate();
		NodeType type = templ.getNodeType(nodeID);
		// Control and sync successors are signalled in one pass, each with this node and its type
		// as the signalling predecessor.
		for (int succ : templ.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL, EdgeType.ET_SYNC)) {
			activateNode(session, instance, succ, nodeID, type);
		}
	}

	/**
	 * Executes a block node without executable business process (split, join or loop node) at once:
	 * the node executor completes it and the instance is proceeded behind it.
	 */
	private void executeBlockNode(SessionToken session, ExecutableInstance instance, int nodeID) {
		Template templ = instance.getTemplate();
		// The iteration and reference are read before increaseNodeIteration, so the logs and the
		// state-change event refer to the iteration that is now completed.
		int iteration = instance.getNodeIteration(nodeID);
		EBPInstanceReference ref = createReference(EBPType.NULL, instance, nodeID);

		// The configured node executor is recorded as the performing agent of the block node.
		instance.setPerformingAgent(nodeID, nodeExecutor);
		instance.setNodeState(nodeID, NodeState.NS_COMPLETED);

		SessionToken subSession = executionManager.subSession(session);
		long timestamp = System.currentTimeMillis();
		try {
			ExecutionHistoryWriteAccess wa = executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess();
			// The history receives the node name as a single entry under a null key.
			Map<String, String> nodeName = Collections.singletonMap(null, templ.getNode(nodeID).getName());
			wa.logNodeStarted(subSession, timestamp, instance, nodeID, nodeName, iteration);
			// Start and finish are logged with the same timestamp, since the block node takes no
			// time. A logging failure is only logged and does not stop the proceeding.
			wa.logNodeFinished(subSession, timestamp, null, instance, nodeID, nodeName, iteration, getURIs());
		} catch (DataSourceException ex) {
			String msg = "The execution of block node %d of instance '%s' at %d could not be logged to the execution history!";
			logger.log(Level.SEVERE, String.format(msg, nodeID, instance.getID(), timestamp), ex);
		}
		instance.increaseNodeIteration(nodeID);

		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(executionManager.subSession(session)), ref,
				instance, NodeState.NS_COMPLETED, logger);

		// Proceeding recurses through this node's successors. A chain of block nodes is therefore
		// executed within a single call, one stack frame set per block node.
		proceedProcessInstance(session, instance, nodeID, false);
	}

	/**
	 * Skips the given nodes, i.e., the first nodes of branches that are not executed, and proceeds
	 * the instance behind them, so that the branches are skipped up to their joins. Failed nodes
	 * keep their state but are proceeded behind as well.
	 */
	private void skipBranches(SessionToken session, ExecutableInstance instance, List<Integer> nodes) {
		List<Integer> skipped = new ArrayList<>(nodes.size());
		// set all states first, so that the edges of the split show which branches are taken
		for (int nodeID : nodes) {
			NodeState state = instance.getNodeState(nodeID);
			// Failed nodes are left failed but still proceeded behind, so that the paths behind
			// them are skipped as well.
			if (NodeState.NS_FAILED == state) {
				skipped.add(nodeID);
				continue;
			}
			// Nodes that finished, were already skipped or are running are neither changed nor
			// proceeded behind.
			if (NodeState.NS_COMPLETED == state || NodeState.NS_ENQUIRED == state || NodeState.NS_SKIPPED == state
					|| NodeState.NS_RUNNING == state) {
				continue;
			}
			Template templ = instance.getTemplate();
			ExecutableBusinessProcess ebp = templ.getNode(nodeID).getExecutableBusinessProcess();
			// The reference is created while the node still has its current state and iteration;
			// the same reference is used for the worklist, the history and the event.
			EBPInstanceReference ref = createReference(ProcessModelTools.getEBPType(ebp), instance, nodeID);
			// Any state between not activated and running, e.g. activated or suspended, means the
			// activity may be offered, so it is withdrawn from the worklists.
			if (NodeState.NS_NOT_ACTIVATED != state) {
				// offered activities leave the worklists
				worklistAccess.removeActivity(executionManager.subSession(session), ref);
			}
			instance.setNodeState(nodeID, NodeState.NS_SKIPPED);
			SessionToken subSession = executionManager.subSession(session);
			long timestamp = System.currentTimeMillis();
			try {
				executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess()
						.logNodeSkipped(subSession, timestamp, instance, nodeID, instance.getNodeIteration(nodeID));
			} catch (DataSourceException ex) {
				String msg = "The skipping of node %d of instance '%s' at %d could not be logged to the execution history!";
				logger.log(Level.SEVERE, String.format(msg, nodeID, instance.getID(), timestamp), ex);
			}
			ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(executionManager.subSession(session)), ref,
					instance, NodeState.NS_SKIPPED, logger);
			skipped.add(nodeID);
		}
		// Successors are signalled only after all given nodes have their new state. Within one
		// call, a join behind two of these nodes therefore sees both branches already skipped.
		for (int nodeID : skipped) {
			signalSuccessors(session, instance, nodeID);
		}
	}

	/**
	 * Resets the nodes of a loop body, from the loop start to the loop end, to not activated for the
	 * next iteration. Their iterations are kept.
	 */
	private void resetLoopBody(SessionToken session, ExecutableInstance instance, int loopStart, int loopEnd) {
		Template templ = instance.getTemplate();
		// A breadth-first walk over the control successors from the loop start. The set keeps the
		// visiting order for the log and ignores nodes reached a second time through a join.
		Set<Integer> body = new LinkedHashSet<>();
		Deque<Integer> todo = new ArrayDeque<>();
		todo.add(loopStart);
		while (!todo.isEmpty()) {
			int current = todo.poll();
			// The walk does not continue past the loop end. For example, start 3 → split 4 → 5 and
			// 6 → join 7 → end 8 resets [3, 4, 5, 6, 7, 8] and nothing behind 8.
			if (body.add(current) && current != loopEnd) {
				for (int succ : templ.getSuccByEdgeType(current, EdgeType.ET_CONTROL)) {
					todo.add(succ);
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Repeating loop %d-%d of instance '%s' (log-ID: '%s'), resetting nodes %s.";
			logger.fine(String.format(msg, loopStart, loopEnd, instance.getID(), instance.getLogID(), body));
		}
		for (int nodeID : body) {
			instance.setNodeState(nodeID, NodeState.NS_NOT_ACTIVATED);
			// Agent, runtime manager and enquiries are cleared so that the next iteration is
			// assigned anew.
			instance.setPerformingAgent(nodeID, null);
			instance.setAssignedRuntimeManager(nodeID, null);
			instance.dropEnquiries(nodeID);
			ExecutableBusinessProcess ebp = templ.getNode(nodeID).getExecutableBusinessProcess();
			EBPInstanceReference ref = createReference(ProcessModelTools.getEBPType(ebp), instance, nodeID);
			ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(executionManager.subSession(session)), ref,
					instance, NodeState.NS_NOT_ACTIVATED, logger);
		}
	}

	/**
	 * Determines the successor chosen by the decision activity of an XOR split or loop end: the
	 * decision ID written to its decision parameter is mapped to an edge code, and the successor
	 * whose control edge (or, for a loop end, the loop edge) has this edge code is chosen.
	 *
	 * @return the chosen successor or {@link Integer#MIN_VALUE} if the node has no decision or no
	 *         successor matches it.
	 */
	private int getChosenSuccessor(SessionToken session, ExecutableInstance instance, int nodeID, EdgeType edgeType) {
		Template templ = instance.getTemplate();
		Node node = templ.getNode(nodeID);
		// Nodes whose EBP is not a DecisionActivity have no decision, which callers treat as "no
		// branch chosen".
		if (!(node.getExecutableBusinessProcess() instanceof DecisionActivity)) {
			return Integer.MIN_VALUE;
		}
		DecisionActivity decAct = (DecisionActivity) node.getExecutableBusinessProcess();
		// The decision parameter is located by its name among the node's write connectors; a node
		// without such a connector has no decision.
		int connectorID = node.getConnector(decAct.getDecisionParameter().getName(), ActivityConstants.AccessType.WRITE);
		if (Integer.MIN_VALUE == connectorID) {
			return Integer.MIN_VALUE;
		}
		DataElement dataElement = templ.getDataElement(nodeID, connectorID);
		SessionToken subSession = executionManager.subSession(session);
		ProcessAwareAccess paa = getDataManager(subSession, instance.getID()).getProcessAwareAccess();
		long decisionID;
		try {
			int iteration = instance.getNodeIteration(nodeID);
			// The value is read for the node's current iteration, so a repeated loop end uses the
			// decision of its latest run; a null value means no decision.
			if (paa.isNull(subSession, instance.getID(), nodeID, iteration, dataElement.getID())) {
				return Integer.MIN_VALUE;
			}
			decisionID = paa.retrieveInteger(subSession, instance.getID(), nodeID, iteration, dataElement.getID());
		} catch (InvalidDataTypeException e) {
			String msg = "The decision of node %d of instance '%s' cannot be read.";
			logger.log(Level.SEVERE, String.format(msg, nodeID, instance.getID()), e);
			return Integer.MIN_VALUE;
		}
		// The decision ID is translated to an edge code by the decision activity. The first
		// successor whose edge of the given type carries that code is returned, and successors
		// without such an edge are passed over.
		long edgeCode = decAct.getEdgeCode(decisionID);
		for (int succ : templ.getSuccByEdgeType(nodeID, edgeType)) {
			Edge edge = templ.getEdge(nodeID, succ, edgeType);
			if (edge != null && edge.getEdgeCode() == edgeCode) {
				return succ;
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns true as soon as one of the listed nodes is in the given state; false for an empty
	 * list.
	 */
	private static boolean containsState(ExecutableInstance instance, int[] nodes, NodeState state) {
		for (int node : nodes) {
			if (instance.getNodeState(node) == state) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Disables the decision group of the node, i.e., suppresses the other activated, selected and
	 * suspended members of the group of its deferred XOR split, since the node has been started.
	 *
	 * @param session The session for this call.
	 * @param instance The instance containing the node.
	 * @param nodeID The started node.
	 */
	public void disableDecisionGroup(SessionToken session, ExecutableInstance instance, int nodeID) {
		Template templ = instance.getTemplate();
		int[] preds = templ.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL);
		// Only nodes whose single control predecessor is a deferred XOR split belong to a decision
		// group; all others return at once.
		if (1 != preds.length || NodeType.NT_DFRD_XOR_SPLIT != templ.getNodeType(preds[0])) {
			return;
		}
		for (int member : templ.getSuccByEdgeType(preds[0], EdgeType.ET_CONTROL)) {
			if (member == nodeID) {
				continue;
			}
			NodeState prevState = instance.getNodeState(member);
			NodeState newState;
			// Each offered state maps to its suppressed counterpart. Members in any other state,
			// e.g. not activated or completed, are left untouched and produce no log or event.
			switch (prevState) {
				case NS_ACTIVATED:
					newState = NodeState.NS_ACTIVATED_SUPPR;
					break;
				case NS_SELECTED:
					newState = NodeState.NS_SELECTED_SUPPR;
					break;
				case NS_SUSPENDED:
					newState = NodeState.NS_SUSPENDED_SUPPR;
					break;
				default:
					continue;
			}
			instance.setNodeState(member, newState);
			ExecutableBusinessProcess ebp = templ.getNode(member).getExecutableBusinessProcess();
			EBPInstanceReference ref = createReference(ProcessModelTools.getEBPType(ebp), instance, member);
			SessionToken subSession = executionManager.subSession(session);
			// The suppression is reported to the worklists before it is logged, and the previous
			// state is written to the history.
			worklistAccess.suppressActivity(subSession, ref);
			long timestamp = System.currentTimeMillis();
			try {
				executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess()
						.logNodeSuppressed(subSession, timestamp, instance, member, instance.getNodeIteration(member), prevState);
			} catch (DataSourceException ex) {
				String msg = "The suppression of node %d of instance '%s' at %d could not be logged to the execution history!";
				logger.log(Level.SEVERE, String.format(msg, member, instance.getID(), timestamp), ex);
			}
			ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(executionManager.subSession(session)), ref,
					instance, newState, logger);
		}
	}

	/**
	 * Promotes a suppressed node of a decision group back to its unsuppressed state and offers it
	 * in the worklists again. Nodes in other states are left alone.
	 *
	 * @param session The session for this call.
	 * @param instance The instance containing the node.
	 * @param nodeID The node to promote.
	 */
	protected void promoteActivity(SessionToken session, ExecutableInstance instance, int nodeID) {
		NodeState newState;
		// The inverse of the mapping in disableDecisionGroup. Any state other than the three
		// suppressed ones returns without a change.
		switch (instance.getNodeState(nodeID)) {
			case NS_ACTIVATED_SUPPR:
				newState = NodeState.NS_ACTIVATED;
				break;
			case NS_SELECTED_SUPPR:
				newState = NodeState.NS_SELECTED;
				break;
			case NS_SUSPENDED_SUPPR:
				newState = NodeState.NS_SUSPENDED;
				break;
			default:
				return;
		}
		Node node = instance.getTemplate().getNode(nodeID);
		instance.setNodeState(nodeID, newState);
		EBPInstanceReference ref = createReference(ProcessModelTools.getEBPType(node.getExecutableBusinessProcess()),
				instance, nodeID);

		SessionToken subSession = executionManager.subSession(session);
		ProcessAwareAccess paa = getDataManager(subSession, instance.getID()).getProcessAwareAccess();
		String sar;
		// the staff assignment rule may refer to parameters of the node
		try (IoTools.Quiet<InputDataContainer> ndc = IoTools.quiet(logger, paa.getNodeDataContainer(subSession, instance, nodeID))) {
			// The proxy reads node properties with parameter references resolved against the
			// node's input data, so the staff assignment rule is returned with those references
			// filled in.
			Node resolvingNode = ParameterRefResolver.getProxy(node, Node.class, ndc.getWrapped(),
					executionManager.subSession(session), executionManager.getPluginRegistry(),
					executionManager.getFormatterFactory());
			sar = resolvingNode.getStaffAssignmentRule();
		}
		// Activated members are offered again without a fixed agent. Selected and suspended
		// members keep their performing agent.
		QualifiedAgent agent = NodeState.NS_ACTIVATED == newState ? null : instance.getPerformingAgent(nodeID);
		worklistAccess.promoteActivity(executionManager.subSession(session), newState, ref, sar, agent);

		// A fresh sub-session is taken for the history write.
		subSession = executionManager.subSession(session);
		long timestamp = System.currentTimeMillis();
		try {
			executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess()
					.logNodePromoted(subSession, timestamp, instance, nodeID, instance.getNodeIteration(nodeID), newState);
		} catch (DataSourceException ex) {
			String msg = "The promotion of node %d of instance '%s' at %d could not be logged to the execution history!";
			logger.log(Level.SEVERE, String.format(msg, nodeID, instance.getID(), timestamp), ex);
		}
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(executionManager.subSession(session)), ref,
				instance, newState, logger);
	}

	/**
	 * Creates the reference of the current iteration of a node.
	 */
	private EBPInstanceReference createReference(EBPType type, ExecutableInstance instance, int nodeID) {
		// The reference identifies the node's current iteration together with its assigned runtime
		// manager, so it has to be created before any iteration increase that it should not
		// reflect.
		return executionManager.getProcessModelFactory().createEBPInstanceReference(type, instance.getID(),
				instance.getLogID(), instance.getBaseTemplateID(), nodeID, instance.getNodeIteration(nodeID), getURIs(),
				instance.getAssignedRuntimeManager(nodeID));
	}

	/**
	 * Wraps an InvalidInstanceStateException for logging it as the reason why an activity could not
	 * be handled.
	 */
	protected static InvalidActivityStateException iase(InvalidInstanceStateException iise) {
		// The new exception keeps the message and takes the original exception as its cause.
		return new InvalidActivityStateException(iise.getMessage(), null, iise);
	}

	protected InstanceManager getInstanceManager() {
		// The instance manager is looked up through the execution manager's process manager on
		// every call.
		return executionManager.getProcessManager().getInstanceManager();
	}

	protected DataManager getDataManager(SessionToken session, UUID instanceID) {
		// The data manager is resolved for the given instance on every call.
		return executionManager.getResolvedDataManager(session, instanceID);
	}

	protected UpdateManager getUpdateManager(SessionToken session) {
		return executionManager.getUpdateManager(session);
	}
}
