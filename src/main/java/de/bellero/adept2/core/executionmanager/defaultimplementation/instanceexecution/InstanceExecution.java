package de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityActivation;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.StartEndNodeHandling;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.CleanupRunnable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * <p>
 * This class handles the denotation of nodes in an instance as executable.
 * </p>
 */
public class InstanceExecution extends InstanceProceeding {

	/**
	 * When true, checkInconsistentState always runs the extended split, join and subprocess
	 * checks.
	 */
	protected final boolean extConsChecks;

	protected ActivityExecutionControl activityExecution;
	protected StartEndNodeHandling startEndNodeHandling;
	protected InstanceControl instanceControl;
	protected InstanceNotificationManager instanceNotificationManager;

	public InstanceExecution(DefaultExecutionManager executionManager, WorklistAccess worklistAccess, boolean extConsChecks) {
		super(new String[0], new String[] { "DataManager" }, executionManager, worklistAccess);
		this.extConsChecks = extConsChecks;
	}

	/**
	 * Initialization method: Injects references to necessary helper classes.
	 * 
	 * @param activityActivation Object to handle node activation.
	 * @param activityExecution Object to encapsulate node execution.
	 * @param startEndNodeHandling Object to handle start and end node.
	 * @param instanceControl Object to handle instance control.
	 * @param instanceNotificationManager Object to notify about instance events.
	 * @param nodeExecutor The responsible instance agent for node execution.
	 * @param executorService The ExecutorService to use for multithreading.
	 * @throws AbortServiceException if the initialisation of the super class fails.
	 */
	public void init(ActivityActivation activityActivation, ActivityExecutionControl activityExecution,
			StartEndNodeHandling startEndNodeHandling, InstanceControl instanceControl,
			InstanceNotificationManager instanceNotificationManager,
			QualifiedAgent nodeExecutor, ExecutorService executorService) throws AbortServiceException {
		// The helper fields below stay null until this method has run.
		super.init(activityActivation, nodeExecutor, executorService);

		this.activityExecution = activityExecution;
		this.startEndNodeHandling = startEndNodeHandling;
		this.instanceControl = instanceControl;
		this.instanceNotificationManager = instanceNotificationManager;
	}

	/**
	 * Denotes the start node of the given instance as executable. <br/>
	 *
	 * @param parentSession    The session for this instance.<br/>
	 * @param executionContext The context providing the mode for the execution.<br/>
	 * @param instance         The instance which contains the start node.
	 * @param rtMgr            The runtime managers for the start node execution
	 * @return A Runnable executing the start node.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public Runnable activateStartNode(SessionToken parentSession, ExecutionContext executionContext,
			final ExecutableInstance instance, URI[] rtMgr) {

		return activateStartNode(parentSession, executionContext.getExecutionMode(), instance, rtMgr);
	}

	/**
	 * Denotes the start node of the given instance as executable.<br/>
	 *
	 * @param parentSession The session for this call.<br/>
	 * @param execMode The mode for the execution.
	 * @param instance The instance which contains the start node.
	 * @param rtMgr The runtime managers for the start node execution
	 * @return A Runnable executing the start node and closing the instance data container afterwards.
	 */
	public Runnable activateStartNode(SessionToken parentSession, ProcessConstants.ExecutionMode execMode,
			final ExecutableInstance instance, final URI[] rtMgr) {

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);
			final UUID instanceID = instance.getID();
			Node startNode = instance.getTemplate().getStartNode();
			final int startNodeID = startNode.getID();
			// Integer.MIN_VALUE and null mark that the start node is activated without a
			// predecessor.
			activateNode(subSession, instance, startNodeID, Integer.MIN_VALUE, null);

			final EBPInstanceReference startActivity = executionManager.getProcessModelFactory().createEBPInstanceReference(EBPType.NULL,
					instanceID, instance.getLogID(), instance.getBaseTemplateID(), startNodeID, instance.getNodeIteration(startNodeID),
					getURIs());

			// The start node is executed later through the returned Runnable, after
			// sessionFinished below. It therefore gets its own session from newSession.
			final SessionToken startToken = executionManager.newSession(parentSession);
			DataManager dataManager = getDataManager(startToken, instance.getID());
			// The container is opened here and closed only by the cleanup of the returned
			// CleanupRunnable, so the caller has to run it.
			final DataContainer dataContainer = dataManager.retrieveInstanceDataContainer(startToken, instance);

			Runnable starter = () -> {
				try {
					startEndNodeHandling.executeStartActivity(startToken, parentSession, rtMgr, startActivity, execMode,
							dataContainer);
				} catch (InvalidActivityStateException e) {
					// The failure is only logged; the Runnable offers no way to report it to the
					// caller.
					String errorMessage = String.format("Cannot execute the start node of instance '%s' even though "
							+ "the instance was just started.", instance.getID());
					logger.log(Level.SEVERE, errorMessage, e);
				}
			};
			
			Runnable cleanup = () -> IoTools.closeLogged(logger, dataContainer);
			
			return new CleanupRunnable(starter, cleanup, logger);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Handles a finished activity: resets its decision group and either finishes the instance (end node) or proceeds
	 * the instance.<br/>
	 * 
	 * @param parentSession The session for this call.
	 * @param instance The instance of the finished activity.
	 * @param activity The finished activity.
	 * @throws LockException if storing the instance fails due to the execution lock.
	 */
	public void afterFinished(final SessionToken parentSession, final ExecutableInstance instance,
			final EBPInstanceReference activity) throws LockException {
		super.sessionActive(parentSession);
		try {

			final ProcessConstants.NodeState nodeState = instance.getNodeState(activity.getNodeID());
			// Enquired nodes count as finished as well. Any other state is logged and raised as an
			// internal error before anything is changed.
			if (!(nodeState.equals(ProcessConstants.NodeState.NS_COMPLETED) ||
					nodeState.equals(ProcessConstants.NodeState.NS_ENQUIRED))) {
				String msg = "The node '%1$s' of instance '%2$s' should be in state "
						+ " NS_COMPLETED or NS_ENQUIRED for finishing but it is in"
						+ " state %3$s. This is a serious problem"
						+ " because the complete instance is in an inconsistent state!";
				msg = String.format(msg, activity.getNodeID(), instance.getID(), nodeState.name());
				logger.severe(msg);
				throw new InternalServiceException(msg);
			}

			SessionToken subSession = executionManager.subSession(parentSession);
			// Siblings in the deferred XOR decision group are reset before the instance finishes
			// or proceeds.
			resetDecisionGroup(subSession, instance, activity.getNodeID());

			if (activity.getNodeID() == instance.getTemplate().getEndNode().getID()) {
				DataManager dataManager = getDataManager(subSession, instance.getID());
				// The instance data container is closed quietly when the block ends, even if
				// notifying fails.
				try (IoTools.Quiet<DataContainer> instDc = IoTools.quiet(logger,
								dataManager.retrieveInstanceDataContainer(subSession, instance))) {
					subSession = executionManager.subSession(parentSession);

					instanceNotificationManager.instanceFinished(subSession, instance, instDc.getWrapped());
				} catch (InvalidInstanceStateException iise) {
					// A wrong instance state is only logged; the call returns normally.
					logger.log(Level.SEVERE, "Could not finish activity since instance was in wrong state.", iise);
				}
			} else {

				subSession = executionManager.subSession(parentSession);
				proceedProcessInstance(subSession, instance.getID(), activity.getNodeID(), false);
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Handles a suspended activity by enabling its decision group.<br/>
	 * 
	 * @param parentSession The session for this call.
	 * @param instance The instance of the activity which has been suspended.
	 * @param activity The suspended activity.
	 * @param dataContainer The data container of the instance. The relevant output data has already been set by the user.
	 * @param savepoint The savepoint for the resume.
	 */
	public void afterSuspended(final SessionToken parentSession, final ExecutableInstance instance,
			final EBPInstanceReference activity, DataContainer dataContainer, String savepoint) {
		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);

			ProcessConstants.NodeState nodeState = instance.getNodeState(activity.getNodeID());
			// Any state other than NS_SUSPENDED is logged and raised as an internal error before
			// the decision group is touched.
			if (!nodeState.equals(ProcessConstants.NodeState.NS_SUSPENDED)) {
				String msg = "The node '%1$s' of instance '%2$s' should be in state "
						+ "NS_SUSPENDED for being suspended finishing but it is in"
						+ " state %3$s. This is a serious problem"
						+ " because the complete instance is in an inconsistent state!";
				msg = String.format(msg, activity.getNodeID(), instance.getID(), nodeState.name());
				logger.severe(msg);
				throw new InternalServiceException(msg);
			}

			// enable decision group
			enableDecisionGroup(subSession, instance, activity.getNodeID());

		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Adapts the state and the worklist entries of an activity after it has been reset.
	 * 
	 * @param parentSession The session for this call.
	 * @param inst The corresponding executable instance.
	 * @param activity The provided activity instance.
	 * @param assignedAgent The agent assigned to the activity.
	 * @param prevState The previous node state of the activity
	 * @return The new state of the activity
	 */
	public ProcessConstants.NodeState adaptStateAfterResetted(SessionToken parentSession, final ExecutableInstance inst,
			final EBPInstanceReference activity, QualifiedAgent assignedAgent, ProcessConstants.NodeState prevState) {
		super.sessionActive(parentSession);
		try {

			int nodeId = activity.getNodeID();
			ProcessConstants.NodeState ret = inst.getNodeState(nodeId);

			SessionToken subSession = executionManager.subSession(parentSession);
			boolean staySuppressed = staySuppressedAfterReset(subSession, inst, nodeId);

			// Without an assigned agent, or while a sibling is running, the worklist entry is
			// suppressed instead of being assigned.
			if (assignedAgent == null || staySuppressed) {
				subSession = executionManager.subSession(parentSession);
				worklistAccess.suppressActivity(parentSession, activity);
				
				// Index [0] takes the first control predecessor, which the start node does not
				// need, so it is excluded here.
				if(null == assignedAgent && inst.getTemplate().getStartNode().getID() != nodeId) {
					// -> the automatically started activity will proceed the instance
					int pred = inst.getTemplate().getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL)[0];
					proceedProcessInstance(subSession, inst.getID(), pred, true);
				}
				
			} else {
				// With an agent and no running sibling, a suppressed suspended node becomes a
				// plain suspended node again.
				if (ProcessConstants.NodeState.NS_SUSPENDED_SUPPR == ret) {
					ret = ProcessConstants.NodeState.NS_SUSPENDED;
					inst.setNodeState(nodeId, ret);
				}

				// These previous states leave a worklist entry in place. For a failed node this
				// holds only when the current state is suspended or selected.
				if (ProcessConstants.NodeState.NS_RUNNING == prevState ||
						ProcessConstants.NodeState.NS_SUSPENDED == prevState ||
						ProcessConstants.NodeState.NS_SELECTED == prevState ||
						(ProcessConstants.NodeState.NS_FAILED == prevState &&
						(ProcessConstants.NodeState.NS_SUSPENDED == ret ||
								ProcessConstants.NodeState.NS_SELECTED == ret))) {
					// the worklist entry still exists, assign and update it
					worklistAccess.assignAndUpdateActivity(subSession, activity, ret, assignedAgent);
				} else {
					// reconstruct the worklist entry
					WorklistData data = getWorklistData(subSession, inst, nodeId);
					worklistAccess.addAndAssignActivity(subSession, data.ebpInstance, ret, false, activity,
							data.resolvingNode.getStaffAssignmentRule(), assignedAgent);
				}
			}

			return ret;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Tells whether a reset node has to stay suppressed. This is always true for an instance that
	 * is not running. For a running instance it is true only while another node of its deferred
	 * XOR decision group is running.
	 */
	private boolean staySuppressedAfterReset(SessionToken session, ExecutableInstance inst, int nodeId) {
		boolean ret = true;

		InstanceManager instManager = getInstanceManager();
		InstanceStatus instStatus = instManager.getInstanceStatus(session, inst.getID());

		// only a running instance may have a sibling in the decision group that is currently running
		if (ProcessConstants.InstanceExecutionStatus.IE_RUNNING == instStatus.getExecutionStatus()) {
			int runningSibling = Integer.MIN_VALUE;
			Template templ = inst.getTemplate();
			int[] predIds = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
			if (1 == predIds.length && ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
				// ask for successor nodes and what their states are
				int[] siblings = templ.getSuccByEdgeType(predIds[0], ProcessConstants.EdgeType.ET_CONTROL);
				for (int sibl : siblings) {
					if (ProcessConstants.NodeState.NS_RUNNING == inst.getNodeState(sibl)) {
						runningSibling = sibl;
						break;
					}
				}
			}

			// No decision group or no running sibling gives false, and so does the node itself
			// being the running one.
			ret = (Integer.MIN_VALUE != runningSibling) && (nodeId != runningSibling);
		}
		return ret;
	}

	/**
	 * Activity has failed; enables the decision group.
	 * 
	 * @param parentSession The session for this call.
	 * @param instance The instance of the activity which has failed.
	 * @param activity The failed activity.
	 * @param dataContainer The data container of the instance. The relevant output data has already been set by the user.
	 * @param errorCode The error code of the failure.
	 * @param state The state of the failed activity.
	 * @param errorMessage The error message of the failure.
	 */
	public void afterFailed(SessionToken parentSession, ExecutableInstance instance,
			EBPInstanceReference activity, DataContainer dataContainer, long errorCode, String state,
			String errorMessage) {
		super.sessionActive(parentSession);
		try {
			ProcessConstants.NodeState nodeState = instance.getNodeState(activity.getNodeID());
			// Any state other than NS_FAILED is raised as an internal error before the decision
			// group is touched.
			if (!nodeState.equals(ProcessConstants.NodeState.NS_FAILED)) {
				String msg = "Node was expected to be in state '%s', but was in state '%s'.";
				msg = String.format(msg, ProcessConstants.NodeState.NS_FAILED, nodeState);
				throw new InternalServiceException(msg);
			}

			// enable decision group
			SessionToken subSession = executionManager.subSession(parentSession);
			enableDecisionGroup(subSession, instance, activity.getNodeID());
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Abort all running activity instances of an instance.<br/>
	 * Suspended nodes which are not implemented by activities are aborted as well.
	 * 
	 * @param parentSession The session for this call.
	 * @param instance The instance whose running activity instances shall be aborted.
	 * @param propagate Whether the abort is propagated.
	 */
	public void abortRunningActivityInstances(SessionToken parentSession, ExecutableInstance instance, boolean propagate) {
		super.sessionActive(parentSession);
		try {
			// get all running and suspended nodes
			int[] runnings = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
			int[] susp = instance.getNodesInState(ProcessConstants.NodeState.NS_SUSPENDED);
			int[] suspSuppr = instance.getNodesInState(ProcessConstants.NodeState.NS_SUSPENDED_SUPPR);
			// Both suspended states are merged into one array, e.g. 2 suspended and 1 suppressed
			// suspended give 3 entries.
			int[] suspendeds = new int[susp.length + suspSuppr.length];
			System.arraycopy(susp, 0, suspendeds, 0, susp.length);
			System.arraycopy(suspSuppr, 0, suspendeds, susp.length, suspSuppr.length);

			// suspended activities are not aborted, suspended non-activities are
			List<Integer> abortNodes = new ArrayList<Integer>(runnings.length + suspendeds.length);
			for (int nodeId : runnings) {
				abortNodes.add(nodeId);
			}
			Template tmpl = instance.getTemplate();
			for (int nodeId : suspendeds) {
				ExecutableBusinessProcess ebp = tmpl.getNode(nodeId).getExecutableBusinessProcess();
				// Suspended activities keep their state. Suspended nodes without an executable
				// business process are not aborted either.
				if (ebp != null && !(ebp instanceof Activity)) {
					abortNodes.add(nodeId);
				}
			}

			for (int nodeId : abortNodes) {
				ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeId).getExecutableBusinessProcess();
				EBPType ebpType = ProcessModelTools.getEBPType(ebp);
				EBPInstanceReference abortNode = executionManager.getProcessModelFactory()
						.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(),
								nodeId, instance.getNodeIteration(nodeId), getURIs(), instance.getAssignedRuntimeManager(nodeId));

				SessionToken abortSession = executionManager.subSession(parentSession);
				try {
					String msg = "The instance this activity is assigned to was aborted.";
					// Error code 1 is used for every activity aborted this way.
					activityExecution.abortActivity(abortSession, abortNode,
							msg, 1L, true, propagate);
				} catch (InvalidActivityStateException iase) {
					// An already failed activity counts as aborted and is only logged at FINE. Any
					// other refusal is a warning, and the loop goes on with the next node.
					if (iase.getActivityState() == ProcessConstants.NodeState.NS_FAILED) {
						String msg = "When aborting the instance '%s' (%s) its running activity '%s' could not be aborted since it is already aborted. This log is just for information purpose.";
						msg = String.format(msg, instance.getName(), instance.getID(), abortNode);
						logger.log(Level.FINE, msg, iase);
					} else {
						String msg = "When aborting the instance '%s' (%s) its running activity '%s' could not be aborted. The instance will not be hard aborted.";
						msg = String.format(msg, instance.getName(), instance.getID(), abortNode);
						logger.log(Level.WARNING, msg, iase);
					}
				}
			}

		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Suspend all running activity instances of an instance.<br/>
	 * 
	 * @param parentSession The session for this call.
	 * @param instance The instance whose running activity instances shall be suspended.
	 * @param propagate Whether the suspension is propagated.
	 * @return true iff all running activity could be suspended.
	 */
	public boolean suspendRunningActivityInstances(SessionToken parentSession, final ExecutableInstance instance,
			boolean propagate) {

		boolean ret = true;
		super.sessionActive(parentSession);
		try {
			// get all running nodes
			int[] nodesInState = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);

			for (int runningNodeID : nodesInState) {

				ExecutableBusinessProcess ebp = instance.getTemplate().getNode(runningNodeID).getExecutableBusinessProcess();
				EBPType ebpType = ProcessModelTools.getEBPType(ebp);
				EBPInstanceReference suspendNode = executionManager.getProcessModelFactory()
						.createEBPInstanceReference(ebpType, instance.getID(),
								instance.getLogID(), instance.getBaseTemplateID(), runningNodeID,
								instance.getNodeIteration(runningNodeID), getURIs(),
								instance.getAssignedRuntimeManager(runningNodeID));

				SessionToken suspendSession = executionManager.subSession(parentSession);
				try {
					// ret stays false once any suspension returns false, but the loop still tries
					// every running node.
					ret &= activityExecution.suspendActivity(suspendSession, suspendNode, true, propagate);
				} catch (InvalidActivityStateException iase) {
					// An activity that is already suspended, suppressed or not, counts as success.
					boolean suspended = (iase.getActivityState() == ProcessConstants.NodeState.NS_SUSPENDED)
							|| (iase.getActivityState() == ProcessConstants.NodeState.NS_SUSPENDED_SUPPR);
					ret &= suspended;
					if (suspended) {
						String msg = "When suspending the instance '%s' (%s) its running activity '%s' could not be suspended since it is already suspended. This log is just for information purpose.";
						msg = String.format(msg, instance.getName(), instance.getID(), suspendNode);
						logger.log(Level.FINE, msg, iase);
					} else {
						String msg = "When suspending the instance '%s' (%s) its running activity '%s' could not be suspended. The instance will not be hard suspended.";
						msg = String.format(msg, instance.getName(), instance.getID(), suspendNode);
						logger.log(Level.WARNING, msg, iase);
					}
				}
			}
			return ret;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Denotes the decision group of the node as active, except the node itself.<br/>
	 *
	 * @param session The session for this call.<br/>
	 * @param inst    The instance containing the node.<br/>
	 * @param nodeId  The node whose decision group shall be enabled.
	 */
	protected void enableDecisionGroup(SessionToken session, ExecutableInstance inst, int nodeId) {

		UUID instId = inst.getID();
		Template templ = inst.getTemplate();
		ProcessConstants.NodeState state = inst.getNodeState(nodeId);
		// reenable all nodes of the decision group
		int[] predIds = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
		// Only a node with exactly one control predecessor, and that predecessor a deferred XOR
		// split, belongs to a decision group.
		if (1 == predIds.length && ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Enabling the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				logger.finer(msg);
			}

			// find the split node
			int splitNode = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL)[0];

			int[] decGroup = templ.getSuccByEdgeType(splitNode, ProcessConstants.EdgeType.ET_CONTROL);
			for (int decNode : decGroup) {
				if (nodeId != decNode) {
					SessionToken subSession = executionManager.subSession(session);

					// not promote the node itself but the other ones
					state = inst.getNodeState(decNode);
					// Only suppressed siblings are promoted; siblings in any other state keep it.
					if (ProcessConstants.NodeState.NS_ACTIVATED_SUPPR == state
							|| ProcessConstants.NodeState.NS_SELECTED_SUPPR == state
							|| ProcessConstants.NodeState.NS_SUSPENDED_SUPPR == state) {
						promoteActivity(subSession, inst, decNode);
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Enabled the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				logger.fine(msg);
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				String msg = "Not enabling decision group since node %,d in instance "
						+ "'%s' (log-ID: '%s') in state '%s' is not in a decision group.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				logger.finer(msg);
			}
		}
	}

	/**
	 * Resets the decision group of the node, except the node itself and failed nodes.<br/>
	 *
	 * @param session The session for this call.<br/>
	 * @param inst    The instance containing the node.<br/>
	 * @param nodeId  The node whose decision group shall be reset.
	 * @throws LockException if storing the instance fails due to the execution lock.
	 */
	protected void resetDecisionGroup(SessionToken session, ExecutableInstance inst, int nodeId)
			throws LockException {

		UUID instId = inst.getID();
		Template templ = inst.getTemplate();
		ProcessConstants.NodeState state = inst.getNodeState(nodeId);
		// reset all other nodes of the decision group
		int[] predIds = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
		if (1 == predIds.length && ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Resetting the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				logger.finer(msg);
			}

			// find the split node
			int splitNode = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL)[0];

			int[] decGroup = templ.getSuccByEdgeType(splitNode, ProcessConstants.EdgeType.ET_CONTROL);
			for (int decNode : decGroup) {
				// The finished node itself and failed siblings keep their state.
				if (nodeId != decNode && ProcessConstants.NodeState.NS_FAILED != inst.getNodeState(decNode)) {
					SessionToken subSession = executionManager.privilegedSubSession(session);

					// not reset the completed node but the other ones
					resetNode(subSession, inst, decNode);
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Reset the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				logger.fine(msg);
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				String msg = "Not resetting decision group since node %,d in instance "
						+ "'%s' (log-ID: '%s') in state '%s' is not in a decision group.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				logger.finer(msg);
			}
		}
	}

	/**
	 * Resets a node of a decision group to not activated.<br/>
	 *
	 * @param session The session for this call.
	 * @param inst    The instance containing the node.
	 * @param nodeId  The node ID
	 * @throws LockException if storing the instance fails due to the execution lock.
	 */
	private void resetNode(SessionToken session, ExecutableInstance inst, int nodeId) throws LockException {
		// ID of the resetting agent
		QualifiedAgent resettingAgent = executionManager.getAgent(session);

		Template tmpl = inst.getTemplate();
		UUID instId = inst.getID();
		Node node = tmpl.getNode(nodeId);
		ProcessConstants.NodeState state = inst.getNodeState(nodeId);
		int iteration = inst.getNodeIteration(nodeId);

		if (logger.isLoggable(Level.FINER)) {
			String msg = "Resetting node %,d of decision group in instance '%s' (log-ID: '%s') in state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
			logger.finer(msg);
		}

		// if it is the currently activated node we will not drop the written data
		// (it will be reactivated)
		if (ProcessConstants.NodeState.NS_ACTIVATED != state) {
			SessionToken subSession = executionManager.subSession(session);
			// drop the written values of the node
			DataManager dataManager = executionManager.getResolvedDataManager(subSession, instId);
			ProcessAwareAccess dataAccess = dataManager.getProcessAwareAccess();
			dataAccess.dropWrittenValues(subSession, inst, nodeId, iteration);

			Node tempNode = tmpl.getNode(nodeId);

			// Get the connector writing the performing agent
			int connectorID = tempNode.getConnector(SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties()
					.getName(), ActivityConstants.AccessType.SYSTEM_WRITE);

			// If there is one, reset the nodes reading it
			if (Integer.MIN_VALUE != connectorID) {
				DataElement dataElement = tmpl.getDataElement(nodeId, connectorID);
				int[] successors = tmpl.getNodesForDataElement(dataElement.getID(), ActivityConstants.AccessType.SYSTEM_READ);
				for (int succNodeID : successors) {
					// The condition depends on the reset node, not on the reader, so either all
					// readers are cleared or none.
					if (node.isAutoStartEnabled()) {
						inst.setAssignedRuntimeManager(succNodeID, null);
						inst.setPerformingAgent(succNodeID, null);
					}
				}
			}
		}

		SessionToken subSession = executionManager.subSession(session);
		// log reset node
		long timestamp = System.currentTimeMillis();
		// A failed history entry is only logged; the reset continues.
		try {
			executionManager.getExecutionHistory(subSession, instId).getWriteAccess()
					.logNodeResetHard(subSession,
							timestamp, inst, nodeId, iteration, null);
		} catch (DataSourceException ex) {
			String msg = "The node reset could not be logged to the execution history! " +
					"[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), " +
					"PerformingAgentID(%s), Performing AgentOrgPositionID(%s), " +
					"ResettingAgentID(%s), Resetting AgentOrgPositionID(%s)]";
			QualifiedAgent qa = inst.getPerformingAgent(nodeId);
			msg = String.format(msg, timestamp,
					instId, nodeId, iteration,
					ExecutionHistory.StateChange.NODE_RESET_HARD,
					qa.getAgentID(), qa.getOrgPositionID(),
					resettingAgent.getAgentID(), resettingAgent.getOrgPositionID());
			logger.log(Level.SEVERE, msg, ex);
		}

		// The history entry above is written while the instance still holds the old state and
		// agent.
		inst.setNodeState(nodeId, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
		inst.setPerformingAgent(nodeId, null);
		inst.setAssignedRuntimeManager(nodeId, null);
		inst.dropEnquiries(nodeId);
		// Example key: node 7 gives "AutoStartTime.7".
		String key = String.format("%s.%s", "AutoStartTime", nodeId);
		if (inst.getUserAttributeValue(key) != null) {
			inst.removeUserAttributeValue(key);
		}

		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		URI[] rtUris = inst.getAssignedRuntimeManager(nodeId);
		EBPInstanceReference activity = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instId,
				inst.getLogID(), inst.getBaseTemplateID(), nodeId, iteration, getURIs(), rtUris);
		subSession = executionManager.subSession(session);
		worklistAccess.removeActivity(subSession, activity);

		subSession = executionManager.subSession(session);
		// The instance is stored before the state change is fired.
		getInstanceManager().setExecutableInstance(subSession, inst);
		subSession = executionManager.subSession(session);
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
				ProcessConstants.NodeState.NS_NOT_ACTIVATED, logger);

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Reset node %,d of decision group in instance '%s' (log-ID: '%s') in state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
			logger.finer(msg);
		}
	}

	/**
	 * Check the state of an instance and revert inconsistencies in order to continue with a running instance.
	 * 
	 * @param session The session for this call.
	 * @param instance The instance which shall be checked.
	 * @param extendedCheck IFF true, check all successor nodes etc. for consistency.
	 * @param considerRunning If true, set the status of the instance to running when finished execution but inconsistency was
	 *            detected.
	 * @return True iff the instance was in an inconsistent state.
	 * @throws LockException if storing the instance fails due to the execution lock.
	 * @throws DataConsistencyException if the instance faces an inconsistency that could not be repaired automatically.
	 */
	public boolean fixInconsistency(SessionToken session, ExecutableInstance instance, boolean extendedCheck,
			boolean considerRunning) throws LockException, DataConsistencyException {
		super.sessionActive(session);
		try {

			boolean ret = checkInconsistentState(session, instance, extendedCheck);

			if (ret) {
				SessionToken subSession = executionManager.subSession(session);
				InstanceManager im = getInstanceManager();
				InstanceStatus status = im.getInstanceStatus(subSession, instance.getID());
				// A finished instance is set back to running only when considerRunning is set.
				// Otherwise reevaluate returns early, because it only reschedules running
				// instances.
				if (ProcessConstants.InstanceExecutionStatus.IE_FINISHED == status.getExecutionStatus()
						&& considerRunning) {
					im.setExecutionStatus(subSession,
							instance.getID(), ProcessConstants.InstanceExecutionStatus.IE_RUNNING,
							"Reactivated by inconsistency check.");
					status = null;
				}
				// Passing false means only suspended embedded subprocesses are resumed.
				reevaluate(session, instance, false);
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Restart scheduling the activities of an instance.<br/>
	 * This method asks the instance to update its worklist entries and start its autostart activities.<br/>
	 * 
	 * @param session The session for this call.
	 * @param instance The instance whose worklist entries and autostart activities shall be rescheduled.
	 * @param resumeSubprocesses If true, resume all suspended subprocesses, otherwise only embedded ones.
	 * @throws DataConsistencyException if the instance faces an inconsistency that could not be repaired automatically.
	 */
	public void rescheduleActivities(SessionToken session, ExecutableInstance instance, boolean resumeSubprocesses)
			throws DataConsistencyException {
		super.sessionActive(session);
		try {
			// The result is ignored and the instance is reevaluated in any case. The check may
			// still have reset node states in memory before that.
			checkInconsistentState(session, instance, false);
			reevaluate(session, instance, resumeSubprocesses);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * <p>
	 * Checks the instance in order to ensure that the inconsistent state where all activities are in state not activated but
	 * the process instance is still running is avoided. When true is returned by this method the instance should be
	 * reevaluated.
	 * </p>
	 * <p>
	 * If extended checks are enabled, additionally the splits, joins and subprocess nodes are checked for consistency with
	 * their neighbours respectively subprocesses.
	 * </p>
	 * 
	 * @param session The session for this call.
	 * @param instance The instance to check.
	 * @param extendedCheck
	 *            IFF true, check all successor nodes etc. for consistency. Consistency is violated if a successor of a completed
	 *            node is not completed.
	 * @return IFF true, an inconsistent state was found.
	 */
	protected boolean checkInconsistentState(SessionToken session, ExecutableInstance instance, boolean extendedCheck) {
		boolean ret = false;

		boolean activeNode = false;
		boolean endNodeInconsistent = false;
		// The configured flag forces extended checks even when the caller did not request them.
		boolean extendedChecks = extConsChecks || extendedCheck;

		// # GATHER
		Template templ = instance.getTemplate();
		int startNodeId = templ.getStartNode().getID();
		int endNodeId = templ.getEndNode().getID();
		Collection<Node> inspSplits = new HashSet<>();
		Collection<Node> inspJoins = new HashSet<>();
		Map<Node, List<UUID>> subprocesses = new HashMap<>();

		// the remaining nodes are only checked if the start node has been completed
		if (instance.getNodeState(startNodeId) == ProcessConstants.NodeState.NS_COMPLETED) {
			for (Node current : templ.getNodes()) {
				int id = current.getID();
				ProcessConstants.NodeType type = templ.getNodeType(id);
				ProcessConstants.NodeState state = instance.getNodeState(id);

				// determine control-flow structure nodes for more checks:
				switch (state) {
					case NS_COMPLETED:
					case NS_NOT_ACTIVATED: {
						if (ProcessConstants.NodeType.NT_AND_SPLIT == type ||
								ProcessConstants.NodeType.NT_XOR_SPLIT == type ||
								ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == type ||
								ProcessConstants.NodeType.NT_STARTLOOP == type) {
							inspSplits.add(current);
						} else if (ProcessConstants.NodeType.NT_AND_JOIN == type ||
								ProcessConstants.NodeType.NT_XOR_JOIN == type ||
								ProcessConstants.NodeType.NT_ENDLOOP == type) {
							inspJoins.add(current);
						}
						break;
					}
					case NS_ACTIVATED:
					case NS_SELECTED:
					case NS_RUNNING:
					case NS_SUSPENDED:
					case NS_FAILED:
					case NS_ACTIVATED_SUPPR:
					case NS_SELECTED_SUPPR:
					case NS_SUSPENDED_SUPPR: {
						// An active end node is only remembered here. After the scan it is reset
						// only if no other node is active.
						if (id == endNodeId) {
							endNodeInconsistent = true;
						} else if (ProcessConstants.NodeType.NT_AND_SPLIT == type ||
								ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == type ||
								ProcessConstants.NodeType.NT_AND_JOIN == type ||
								ProcessConstants.NodeType.NT_XOR_JOIN == type ||
								ProcessConstants.NodeType.NT_STARTLOOP == type) {
							// these control-flow nodes must not stay active, reset them
							ret = true;
							instance.setNodeState(id, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
						} else {
							// Any other active node, including an active XOR split or end loop,
							// counts as active. Its subprocess instances are kept for checkSupers.
							List<UUID> children = instance.getNodeLWPInstanceID(id);
							if (!children.isEmpty()) {
								subprocesses.put(current, children);
							}
							activeNode = true;
						}
						break;
					}
					default:
						break;
				}
				// Without extended checks the scan stops at the first active node. Later control
				// nodes are then neither collected nor reset.
				if (activeNode && !extendedChecks) {
					break;
				}
			}

			// # CHECK
			if (extendedChecks && !ret && !inspSplits.isEmpty()) {
				ret = checkSplits(instance, inspSplits);
			}
			if (extendedChecks && !ret && !inspJoins.isEmpty()) {
				ret = checkJoins(instance, inspJoins);
			}
			if (extendedChecks && !ret && !subprocesses.isEmpty()) {
				ret = checkSupers(executionManager.subSession(session), instance, subprocesses);
			}
			// An active end node together with another active node is left unchanged.
			if (endNodeInconsistent && !activeNode) {
				instance.setNodeState(endNodeId, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
				ret = true;
				String msg = "Instance '%s' (%s) has an end node in state %s. This is inconsistent. Set its state to "
						+ "not activated and rescheduling instance.";
				logger.info(String.format(msg, instance.getName(), instance.getID(), instance.getNodeState(endNodeId)));
			}
		} else {
			// If the start node is not completed, it is reset and no other node is inspected.
			// Since activeNode stays false, the block below reports the instance as well.
			ret = true;
			instance.setNodeState(startNodeId, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
			String msg = "Instance '%s' (%s) has a start node that was not completed. Set its state to "
					+ "not activated and rescheduling instance.";
			logger.info(String.format(msg, instance.getName(), instance.getID()));
		}
		// With no active node left, the instance is reported as inconsistent so that the caller
		// reevaluates it.
		if (!endNodeInconsistent && !activeNode) {
			ret = true;
			String msg = "Instance '%s' (%s) has no node in an active state (activated, selected, running, "
					+ "suspended, failed). This is inconsistent. Rescheduling instance.";
			logger.info(String.format(msg, instance.getName(), instance.getID()));
		}

		return ret;
	}

	/**
	 * <p>
	 * Checks the given splits for consistency with their predecessors and successors.
	 * </p>
	 * 
	 * @param instance The instance containing the splits.
	 * @param splits
	 *            splits to be checked.
	 * @return TRUE if an inconsistency was found.
	 */
	protected boolean checkSplits(ExecutableInstance instance, Collection<? extends Node> splits) {
		boolean ret = false;
		Template templ = instance.getTemplate();

		for (Node split : splits) {
			int id = split.getID();
			ProcessConstants.NodeType type = templ.getNodeType(id);
			ProcessConstants.NodeState state = instance.getNodeState(id);
			// The state of a split has to match the state of its predecessors.
			for (int pred : templ.getPredByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
				ProcessConstants.NodeState predState = instance.getNodeState(pred);
				// A split must have the same state as any predecessor that is not activated or
				// completed, and a completed split must match every predecessor. A completed
				// predecessor with a not activated split is inconsistent. A running predecessor
				// with a not activated split is accepted.
				if ((ProcessConstants.NodeState.NS_NOT_ACTIVATED == predState
						|| ProcessConstants.NodeState.NS_COMPLETED == predState
						|| ProcessConstants.NodeState.NS_COMPLETED == state) && predState != state) {
					ret = true;
					String msg = "Split node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. "
							+ "Instance '%s' (%s) is inconsistent.";
					logger.info(String.format(msg, id, type, state, pred, predState, instance.getName(), instance.getID()));
					// This only leaves the predecessor loop; the successor checks for this split
					// still run.
					break;
				}
			}
			if (ProcessConstants.NodeState.NS_NOT_ACTIVATED == state) {
				// not activated split: successors must be not activated, too
				for (int succ : templ.getSuccByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
					ProcessConstants.NodeState succState = instance.getNodeState(succ);
					if (!(ProcessConstants.NodeState.NS_NOT_ACTIVATED == succState)) {
						ret = true;
						instance.setNodeState(succ, ProcessConstants.NodeState.NS_NOT_ACTIVATED);

						String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. "
								+ "Instance '%s' (%s) is inconsistent.";
						logger.info(String.format(msg, id, type, state, succ, succState, instance.getName(), instance.getID()));
					}
				}
			} else if (ProcessConstants.NodeState.NS_COMPLETED == state) {
				// bit flags: 1=skipped, 2=chosen, 4=suppressed, 8=running, 16=available/failed successor found
				byte decMode = 0;
				// recheck successors according to the type
				for (int succ : templ.getSuccByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
					ProcessConstants.NodeState succState = instance.getNodeState(succ);
					// A completed split must have activated every successor. A not activated
					// successor is reported but its state is left as is.
					if (ProcessConstants.NodeState.NS_NOT_ACTIVATED == succState) {
						ret = true;
						String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. "
								+ "Instance '%s' (%s) is inconsistent.";
						logger.info(String.format(msg, id, type, state, succ, succState, instance.getName(), instance.getID()));
						break;
					}
					// check split-nodes
					else if ((ProcessConstants.NodeType.NT_AND_SPLIT == type ||
							ProcessConstants.NodeType.NT_STARTLOOP == type)
							&&
							(ProcessConstants.NodeState.NS_ACTIVATED_SUPPR == succState
									|| ProcessConstants.NodeState.NS_SELECTED_SUPPR == succState
									|| ProcessConstants.NodeState.NS_SUSPENDED_SUPPR == succState
									|| ProcessConstants.NodeState.NS_SKIPPED == succState)) {
						// AND splits and start loops activate all branches, so a suppressed or
						// skipped successor is set back to not activated.
						ret = true;
						instance.setNodeState(succ, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
						String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. "
								+ "Instance '%s' (%s) is inconsistent.";
						logger.info(String.format(msg, id, type, state, succ, succState, instance.getName(), instance.getID()));
					} else if (ProcessConstants.NodeType.NT_XOR_SPLIT == type) {
						if (ProcessConstants.NodeState.NS_SKIPPED == succState) {
							decMode |= 1;
						} else {
							// Flag 2 already set means a second successor that is not skipped. For
							// a plain XOR split, every state other than skipped counts as chosen.
							if (1 < decMode) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its "
										+ "successor %d is in state '%s'. There is another successor which is "
										+ "not skipped (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(
										String.format(msg, id, type, state, succ, succState, decMode, instance.getName(),
												instance.getID()));
								break;
							}
							decMode |= 2;
						}
					} else if (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == type) {
						if (ProcessConstants.NodeState.NS_SKIPPED == succState) {
							// For a deferred XOR split, decMode | 3 differs from 3 as soon as any
							// flag above 2 is set. A skipped successor is therefore accepted only
							// while every successor seen so far was skipped or chosen.
							if (3 != (decMode | 3)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its "
										+ "successor %d is in state '%s'. There is another successor which is "
										+ "currently deciding or which represents an open decision (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(String.format(msg, id, type, state, succ, succState, decMode, instance.getName(),
										instance.getID()));
								break;
							}
							decMode |= 1;
						} else if (ProcessConstants.NodeState.NS_COMPLETED == succState
								|| ProcessConstants.NodeState.NS_ENQUIRED == succState) {
							// A chosen (completed or enquired) successor is accepted only after
							// skipped ones. A second chosen successor fails because flag 2 is
							// already set, e.g. decMode 3 gives 1 != 3.
							if (1 != (decMode | 1)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its "
										+ "successor %d is in state '%s'. There is another successor which has "
										+ "been chosen or which is "
										+ "currently deciding or which represents an open decision (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(String.format(msg, id, type, state, succ, succState, decMode, instance.getName(),
										instance.getID()));
								break;
							}
							decMode |= 2;
						} else if (ProcessConstants.NodeState.NS_ACTIVATED_SUPPR == succState
								|| ProcessConstants.NodeState.NS_SELECTED_SUPPR == succState
								|| ProcessConstants.NodeState.NS_SUSPENDED_SUPPR == succState) {
							// Suppressed successors may appear only together with other suppressed
							// ones and a running one (flags 4 and 8). Any skipped, chosen or open
							// successor seen before makes this fail.
							if (12 != (decMode | 12)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its "
										+ "successor %d is in state '%s'. There is another successor which has "
										+ "been chosen or which represents an open decision (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(String.format(msg, id, type, state, succ, succState, decMode, instance.getName(),
										instance.getID()));
								break;
							}
							decMode |= 4;
						} else if (ProcessConstants.NodeState.NS_RUNNING == succState) {
							// A running successor is accepted only next to suppressed ones. A
							// second running successor fails because flag 8 is already set.
							if (4 != (decMode | 4)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its "
										+ "successor %d is in state '%s'. There is another successor which has "
										+ "been chosen or which is "
										+ "currently deciding or which represents an open decision (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(String.format(msg, id, type, state, succ, succState, decMode, instance.getName(),
										instance.getID()));
								break;
							}
							decMode |= 8;
						} else if (ProcessConstants.NodeState.NS_ACTIVATED == succState
								|| ProcessConstants.NodeState.NS_SELECTED == succState
								|| ProcessConstants.NodeState.NS_SUSPENDED == succState
								|| ProcessConstants.NodeState.NS_FAILED == succState) {
							// Open successors (activated, selected, suspended, failed) may only
							// appear with each other, never next to skipped, chosen, suppressed or
							// running ones.
							if (16 != (decMode | 16)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its "
										+ "successor %d is in state '%s'. There is another successor which has "
										+ "been chosen or which is "
										+ "currently deciding (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(String.format(msg, id, type, state, succ, succState, decMode, instance.getName(),
										instance.getID()));
								break;
							}
							decMode |= 16;
						}
					}
				} // end of dec-mode-check

				// An XOR split needs exactly one successor that is not skipped and at least one
				// skipped successor. Example: skipped, completed, skipped gives 1, 3, 3, which is
				// consistent.
				if (ProcessConstants.NodeType.NT_XOR_SPLIT == type && 3 != decMode) {
					ret = true;
					String msg = "Split node %d of type '%s' is in state '%s'. No or several branches have "
							+ "been selected (mode: %d). Instance '%s' (%s) is inconsistent.";
					logger.info(String.format(msg, id, type, state, decMode, instance.getName(), instance.getID()));
				}
				// The valid final modes are 3 (chosen plus skipped), 12 (one running, the rest
				// suppressed) and 16 (all open). A lone running successor gives 8 and counts as
				// inconsistent, as does a group that is only suppressed (4) or only chosen (2).
				if (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == type && 3 != decMode && 12 != decMode && 16 != decMode) {
					ret = true;
					String msg = "Split node %d of type '%s' is in state '%s'. The branches are in "
							+ "a mixture of illegal states (mode: %d). Instance '%s' (%s) is inconsistent.";
					logger.info(String.format(msg, id, type, state, decMode, instance.getName(), instance.getID()));
				}
			}

			// The check stops at the first inconsistent split, so later splits are neither checked
			// nor reset in this pass.
			if (ret) {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * <p>
	 * Checks the given joins for consistency with their predecessors and successors.
	 * </p>
	 * 
	 * @param instance The instance containing the joins.
	 * @param joins joins to be checked.
	 * @return TRUE if an inconsistency was found.
	 */
	protected boolean checkJoins(ExecutableInstance instance, Collection<? extends Node> joins) {
		boolean ret = false;
		Template templ = instance.getTemplate();

		for (Node join : joins) {
			int id = join.getID();
			ProcessConstants.NodeType type = templ.getNodeType(id);
			ProcessConstants.NodeState state = instance.getNodeState(id);

			// A not activated join must not have any successor that is not activated.
			for (int succ : templ.getSuccByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
				ProcessConstants.NodeState succState = instance.getNodeState(succ);
				// Every successor of a not activated join is forced back to not activated.
				if (ProcessConstants.NodeState.NS_NOT_ACTIVATED == state
						&& !(ProcessConstants.NodeState.NS_NOT_ACTIVATED == succState)) {
					ret = true;
					instance.setNodeState(succ, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
					String msg = "Join node %d of type '%s' is in state '%s' while its succssor "
							+ "%d is in state '%s'. Instance '%s' (%s) is inconsistent.";
					logger.info(String.format(msg, id, type, state, succ, succState, instance.getName(), instance.getID()));
				}
			}
			if (ProcessConstants.NodeState.NS_COMPLETED == state) {
				if (ProcessConstants.NodeType.NT_AND_JOIN == type
						|| ProcessConstants.NodeType.NT_ENDLOOP == type) {
					// recheck predecessors according to the type:
					for (int pred : templ.getPredByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
						ProcessConstants.NodeState predState = instance.getNodeState(pred);
						// Only COMPLETED is accepted here. An enquired predecessor of a completed
						// AND join or end loop is reported as inconsistent.
						if (!(ProcessConstants.NodeState.NS_COMPLETED == predState)) {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its predecessor "
									+ "%d is in state '%s'. Instance '%s' (%s) is inconsistent.";
							logger.info(
									String.format(msg, id, type, state, pred, predState, instance.getName(), instance.getID()));
							break;
						}
					}
				} else if (ProcessConstants.NodeType.NT_XOR_JOIN == type) {
					byte decMode = 0; // bit flags: 1=skipped-predecessor-found, 2=chosen-predecessor-found
					// recheck predecessors according to the type:
					for (int pred : templ.getPredByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
						ProcessConstants.NodeState predState = instance.getNodeState(pred);
						if (ProcessConstants.NodeState.NS_SKIPPED == predState) {
							decMode |= 1;
						} else if (ProcessConstants.NodeState.NS_COMPLETED == predState
								|| ProcessConstants.NodeState.NS_ENQUIRED == predState) {
							if (1 < decMode) {
								ret = true;
								String msg = "Join node %d of type '%s' is in state '%s' while its "
										+ "predecessor %d is in state '%s'. There is another successor which is "
										+ "not skipped (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								logger.info(
										String.format(msg, id, type, state, pred, predState, decMode, instance.getName(),
												instance.getID()));
								break;
							}
							decMode |= 2;
						} else {
							// Any predecessor that is neither skipped nor chosen, e.g. one still
							// running, makes a completed XOR join inconsistent.
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its "
									+ "predecessor %d is in state '%s'. "
									+ "Instance '%s' (%s) is inconsistent.";
							logger.info(
									String.format(msg, id, type, state, pred, predState, instance.getName(), instance.getID()));
							break;
						}
					}

					// A completed XOR join needs exactly one chosen predecessor and at least one
					// skipped predecessor.
					if (3 != decMode) {
						ret = true;
						String msg = "Join node %d of type '%s' is in state '%s'. No or several branches have "
								+ "been selected (mode: %d). Instance '%s' (%s) is inconsistent.";
						logger.info(String.format(msg, id, type, state, decMode, instance.getName(), instance.getID()));
					}
				}
			} else if (ProcessConstants.NodeState.NS_NOT_ACTIVATED == state) {
				if (ProcessConstants.NodeType.NT_AND_JOIN == type
						|| ProcessConstants.NodeType.NT_ENDLOOP == type) {
					// recheck predecessors according to the type:
					for (int pred : templ.getPredByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
						ProcessConstants.NodeState predState = instance.getNodeState(pred);
						// A not activated AND join or end loop must not have any finished or
						// suppressed predecessor. This also applies when only one branch has
						// completed while another is still running.
						if (ProcessConstants.NodeState.NS_COMPLETED == predState
								|| ProcessConstants.NodeState.NS_ENQUIRED == predState
								|| ProcessConstants.NodeState.NS_SKIPPED == predState
								|| ProcessConstants.NodeState.NS_ACTIVATED_SUPPR == predState
								|| ProcessConstants.NodeState.NS_SELECTED_SUPPR == predState
								|| ProcessConstants.NodeState.NS_SUSPENDED_SUPPR == predState) {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its predecessor "
									+ "%d is in state '%s'. Instance '%s' (%s) is inconsistent.";
							logger.info(
									String.format(msg, id, type, state, pred, predState, instance.getName(), instance.getID()));
							break;
						}
					}
				} else if (ProcessConstants.NodeType.NT_XOR_JOIN == type) {
					// recheck predecessors according to the type:
					for (int pred : templ.getPredByEdgeType(id, ProcessConstants.EdgeType.ET_CONTROL)) {
						ProcessConstants.NodeState predState = instance.getNodeState(pred);
						// A not activated XOR join must not have any completed, enquired or
						// skipped predecessor.
						if (ProcessConstants.NodeState.NS_COMPLETED == predState
								|| ProcessConstants.NodeState.NS_ENQUIRED == predState
								|| ProcessConstants.NodeState.NS_SKIPPED == predState) {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its "
									+ "predecessor %d is in state '%s'. "
									+ "Instance '%s' (%s) is inconsistent.";
							logger.info(
									String.format(msg, id, type, state, pred, predState, instance.getName(), instance.getID()));
							break;
						}
					}
				}
			}

			// The check stops at the first inconsistent join, so later joins are not checked or
			// reset in this pass.
			if (ret) {
				return ret;
			}
		}

		return ret;
	}

	/**
	 * <p>
	 * Checks whether the parent node is in the correct state in relation to the execution states of their subprocesses.
	 * </p>
	 * 
	 * @param session The session for this call.
	 * @param instance The instance containing the parent nodes.
	 * @param subprocesses The parent nodes with the IDs of their subprocess instances.
	 * @return TRUE if the state of a parent node has been adapted.
	 */
	protected boolean checkSupers(SessionToken session, ExecutableInstance instance, Map<Node, List<UUID>> subprocesses) {
		boolean ret = false;

		InstanceManager im = getInstanceManager();
		for (Map.Entry<Node, List<UUID>> entry : subprocesses.entrySet()) {
			Node n = entry.getKey();
			int id = n.getID();
			ProcessConstants.NodeState actState = instance.getNodeState(id);
			List<UUID> list = entry.getValue();
			if (!list.isEmpty()) {
				SessionToken subSession = executionManager.subSession(session);
				// The expected node state is the aggregate of the execution statuses of all
				// subprocess instances started for this node.
				ProcessConstants.NodeState expState = ProcessManagerTools.aggregateSubprocessStatuses(subSession,
						entry.getValue(), im);
				if (actState != expState) {
					ret = true;
					instance.setNodeState(id, expState);
					if (ProcessConstants.NodeState.NS_COMPLETED == expState) {
						// A node moved to completed also has its iteration increased.
						instance.increaseNodeIteration(id);
					}
					if (logger.isLoggable(Level.INFO)) {
						String simplPlur, plur, conj;
						// These are the plural forms for the message. Two subprocesses give
						// "states of its subprocesses demand", one gives "state of its subprocess
						// demands".
						if (1 < list.size()) {
							simplPlur = "s";
							plur = "es";
							conj = "";
						} else {
							simplPlur = plur = "";
							conj = "s";
						}
						String msg = "Parent node %1$d is in state %2$s while the execution state%6$s "
								+ "of its subprocess%7$s demand%8$s it to be in state %3$s. Adapted state appropriately. Instance "
								+ "'%4$s' (%5$s) is inconsistent.";
						logger.info(String.format(msg, id, actState, expState, instance.getName(), instance.getID(), simplPlur, plur, conj));
					}
				}
			}
		}

		return ret;
	}

	/**
	 * <p>
	 * Reevaluates the current execution state of the instance and thus reschedules all effective activities which might be
	 * activities on the worklist and start automatic activities.<br/>
	 * An orphaned instance is suspended instead.
	 * </p>
	 * 
	 * @param session The session for this call.
	 * @param instance The instance to reevaluate.
	 * @param resumeSubprocesses
	 *            IFF TRUE, all suspended subprocesses will be resumed, otherwise only embedded ones.
	 * @throws DataConsistencyException if the instance faces a decision group inconsistency.
	 */
	protected void reevaluate(SessionToken session, ExecutableInstance instance, boolean resumeSubprocesses)
			throws DataConsistencyException {
		SessionToken subSession = executionManager.subSession(session);
		UUID instId = instance.getID();
		InstanceManager im = getInstanceManager();
		InstanceStatus status = im.getInstanceStatus(subSession, instId);
		boolean running = status.getExecutionStatus() == ProcessConstants.InstanceExecutionStatus.IE_RUNNING;

		// check if instance is an orphan and suspend it if it is one
		EBPInstanceReference parRef = instance.getParentEBPReference();
		// Only a running instance with a parent reference is checked for being an orphan. An
		// orphan is soft-suspended and not rescheduled.
		if (running && null != parRef) {
			subSession = executionManager.subSession(session);
			Instance parent = getInstanceManager().getInstance(subSession, parRef.getInstanceID());
			if (InstanceExecutionTools.isOrphan(instId, parent, parRef.getNodeID(), parRef.getNodeIteration())) {
				// This is cleared before suspending, so a failed suspension also ends the
				// reevaluation.
				running = false;
				try {
					instanceControl.suspendInstance(subSession, instId, false);
				} catch (InvalidInstanceStateException iise) {
					String msg = "When re-evaluating its state, instance '%s' ('%s') was found to be an orphan. However, "
							+ "soft-suspending it failed due to its execution status '%s'. Please suspend or abort the instance manually.";
					msg = String.format(msg, instance.getName(), instId, iise.getInstanceExecutionStatus());
					logger.log(Level.WARNING, msg, iase(iise));
				}
			}
		}

		if (!running) {
			return; // nobody can have running activities
		}

		Set<Integer> activated = new HashSet<>();
		Set<Integer> actSuppr = new HashSet<>();
		Set<Integer> assigned = new HashSet<>();
		Set<Integer> assSuppr = new HashSet<>();
		Set<Integer> completed = new HashSet<>();
		Set<Integer> skipped = new HashSet<>();
		try {
			findNodesInEffectiveState(instance, null, activated, actSuppr, assigned, assSuppr, completed, skipped);
		} catch (DataConsistencyException dce) {
			// The instance might have changed, store it before passing on the exception.
			subSession = executionManager.subSession(session);
			// Node states may already have been changed in memory, e.g. by checkInconsistentState
			// in the callers. Storing the instance keeps these changes before the exception is
			// passed on.
			try {
				service.getProcessManager().getInstanceManager().setExecutableInstance(subSession, instance);
			} catch (LockException le) {
				String msg = "reevaluate: Cannot store instance '%1$s', because we seem not to have the execution lock although we successfully acquired it recently.";
				msg = String.format(msg, instId);
				// The execution lock is expected to be held at this point, so a lock failure
				// becomes an internal error and replaces the consistency exception.
				throw new InternalServiceException(msg, le);
			}

			throw dce;
		}

		Template templ = instance.getTemplate();
		// (re)start activated nodes
		for (int nodeID : activated) {
			// A not activated start node is also in this set. It is activated and executed
			// directly instead of being placed on a worklist.
			if (nodeID == templ.getStartNode().getID()) {
				// activate and execute start activity
				subSession = executionManager.subSession(session);

				startEndNodeHandling.activateAndExecuteStartNode(subSession, ProcessConstants.ExecutionMode.PRODUCTION, instance, this);

			} else if (nodeID == templ.getEndNode().getID()) {

				subSession = executionManager.subSession(session);
				EBPInstanceReference endNodeActivity = executionManager.getProcessModelFactory()
						.createEBPInstanceReference(EBPType.NULL, instance.getID(), instance.getLogID(),
								instance.getBaseTemplateID(), nodeID,
								instance.getNodeIteration(nodeID), getURIs());
				startEndNodeHandling.endActivityIsActivated(subSession, endNodeActivity);

			} else {
				// Other activated nodes get a worklist entry that is not suppressed and has no
				// assigned agent.
				subSession = executionManager.subSession(session);
				WorklistData worklistData = getWorklistData(subSession, instance, nodeID);
				worklistAccess.addActivity(subSession,
						worklistData.ebpInstance, instance.getNodeState(nodeID), false, worklistData.ebpIR,
						worklistData.resolvingNode.getStaffAssignmentRule());
			}
		}
		// (re)start suppressed nodes
		for (int nodeId : actSuppr) {
			// Suppressed activated nodes are added with the suppressed flag set to true.
			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeId);
			worklistAccess.addActivity(subSession,
					worklistData.ebpInstance, instance.getNodeState(nodeId), true, worklistData.ebpIR,
					worklistData.resolvingNode.getStaffAssignmentRule());
		}

		// (re)assign assigned nodes
		for (int nodeID : assigned) {
			// Selected, running and suspended nodes get their entry back, assigned to the stored
			// performing agent.
			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeID);
			worklistAccess.addAndAssignActivity(subSession, worklistData.ebpInstance,
					instance.getNodeState(nodeID), false, worklistData.ebpIR,
					worklistData.resolvingNode.getStaffAssignmentRule(), instance.getPerformingAgent(nodeID));
		}
		// (re)assign suppressed nodes
		for (int nodeId : assSuppr) {
			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeId);
			worklistAccess.addAndAssignActivity(subSession, worklistData.ebpInstance,
					instance.getNodeState(nodeId), true, worklistData.ebpIR,
					worklistData.resolvingNode.getStaffAssignmentRule(), instance.getPerformingAgent(nodeId));
		}

		subSession = executionManager.subSession(session);
		// (re)start suspended subprocesses
		// ... and proceed processes with completed nodes
		resumeSubProcesses(subSession, instance, !resumeSubprocesses);
		// This set holds completed predecessors of not activated nodes and deferred XOR splits
		// whose decision group is open. Enquired predecessors are never collected.
		for (int nodeID : completed) {
			subSession = executionManager.subSession(session);
			proceedProcessInstance(subSession, instance, nodeID, false);
		}

		// activate the sync successors of skipped nodes
		for (int predId : skipped) {
			ProcessConstants.NodeType predType = templ.getNodeType(predId);
			for (int syncSuccId : templ.getSuccByEdgeType(predId, ProcessConstants.EdgeType.ET_SYNC)) {
				activateNode(session, instance, syncSuccId, predId, predType);
			}
		}
	}

	/**
	 * Please use the {@link #findNodesInEffectiveState(ExecutableInstance, Set, Set, Set, Set, Set, Set, Set)} only.
	 * The predecessors in state completed and skipped are both added to predCompleted.
	 */
	@Deprecated
	public void findNodesInEffectiveState(ExecutableInstance instance, Set<Integer> notActivated, Set<Integer> activated,
			Set<Integer> actSuppr, Set<Integer> assigned, Set<Integer> assSuppr, Set<Integer> predCompleted)
			throws DataConsistencyException {
		findNodesInEffectiveState(instance, notActivated, activated, actSuppr, assigned, assSuppr, predCompleted, predCompleted);
	}

	/**
	 * <p>
	 * Determines the effective state of the given instance by a breadth-first search starting at the start node and
	 * following the control and sync edges of completed, enquired and skipped nodes. The nodes found are sorted as follows:
	 * </p>
	 * <ul>
	 * <li><code>{@link ProcessConstants.NodeState#NS_NOT_ACTIVATED NOT_ACTIVATED}</code> nodes whose predecessors are all
	 * finished will be added to notActivated</li>
	 * <li><code>{@link ProcessConstants.NodeState#NS_ACTIVATED ACTIVATED}</code> and a not activated start node will be added to
	 * activated</li>
	 * <li><code>{@link ProcessConstants.NodeState#NS_ACTIVATED_SUPPR ACTIVATED_SUPPR}</code> will be added to actSuppr</li>
	 * <li><code>{@link ProcessConstants.NodeState#NS_SELECTED SELECTED}</code>, <code>{@link ProcessConstants.NodeState#NS_RUNNING
	 * RUNNING}</code> and <code>{@link ProcessConstants.NodeState#NS_SUSPENDED SUSPENDED}</code> will be added to assigned</li>
	 * <li><code>{@link ProcessConstants.NodeState#NS_SELECTED_SUPPR SELECTED_SUPPR}</code> and
	 * <code>{@link ProcessConstants.NodeState#NS_SUSPENDED_SUPPR SUSPENDED_SUPPR}</code> will be added to assSuppr</li>
	 * <li>completed predecessors of such not activated nodes will be added to predCompleted, as well as deferred XOR splits
	 * whose decision group is not finished</li>
	 * <li>skipped predecessors of such not activated nodes will be added to predSkipped</li>
	 * </ul>
	 * <p>
	 * Each result set may be null, in which case the respective nodes are not collected.
	 * </p>
	 * 
	 * @param instance The instance to examine.
	 * @param notActivated
	 *            not null if the not activated nodes with finished predecessors should be returned
	 * @param activated
	 *            not null if all the activated nodes should be returned
	 * @param actSuppr
	 *            suppressed activated nodes
	 * @param assigned
	 *            not null if all the selected/running/suspended nodes should be returned
	 * @param assSuppr
	 *            suppressed assigned nodes
	 * @param predCompleted
	 *            not null if all the predecessors of the not activated nodes, where the predecessor state is completed should be
	 *            returned
	 * @param predSkipped
	 *            not null if all the predecessors of the not activated nodes, where the predecessor state is skipped should be
	 *            returned
	 * @throws DataConsistencyException
	 *             signals a decision group inconsistency which needs to be handled manually
	 */
	public void findNodesInEffectiveState(ExecutableInstance instance, Set<Integer> notActivated, Set<Integer> activated,
			Set<Integer> actSuppr, Set<Integer> assigned, Set<Integer> assSuppr, Set<Integer> predCompleted,
			Set<Integer> predSkipped) throws DataConsistencyException {
		// the nodes to visit next together with their visited predecessors
		Map<Integer, Set<Integer>> nextWithPreds = new LinkedHashMap<>();

		// get template
		Template templ = instance.getTemplate();
		// get start node
		int startNodeId = templ.getStartNode().getID();
		// begin the search at the start node
		nextWithPreds.put(startNodeId, Collections.singleton(startNodeId));

		// The LinkedHashMap acts as a FIFO queue. The first entry is taken and removed, and
		// compute on a node that is still queued keeps its place while adding the predecessor. A
		// node reached again after it was removed is queued once more.
		while (!nextWithPreds.isEmpty()) {
			Iterator<Map.Entry<Integer, Set<Integer>>> iterator = nextWithPreds.entrySet().iterator();
			Map.Entry<Integer, Set<Integer>> currentNodeEntry = iterator.next();
			iterator.remove();
			int current = currentNodeEntry.getKey();
			Set<Integer> preds = currentNodeEntry.getValue();
			ProcessConstants.NodeState currState = instance.getNodeState(current);

			// dispatch condition according to the current state
			switch (currState) {
				case NS_NOT_ACTIVATED: {
					// a not activated start node is to be activated
					if (current == startNodeId) {
						if (null != activated) {
							activated.add(current);
						}
					} else {
						// for XOR and AND joins all predecessors have to be finished
						boolean inconsistentState = true;
						// Every node other than an XOR or AND join passes this test. A join passes
						// only once all of its control predecessors are completed, enquired or
						// skipped.
						if (ProcessConstants.NodeType.NT_XOR_JOIN == templ.getNodeType(current)
								|| ProcessConstants.NodeType.NT_AND_JOIN == templ.getNodeType(current)) {
							for (int joinPred : templ.getPredByEdgeType(current, ProcessConstants.EdgeType.ET_CONTROL)) {
								ProcessConstants.NodeState joinPredState = instance.getNodeState(joinPred);
								if (!(ProcessConstants.NodeState.NS_COMPLETED == joinPredState
										|| ProcessConstants.NodeState.NS_ENQUIRED == joinPredState
										|| ProcessConstants.NodeState.NS_SKIPPED == joinPredState)) {
									inconsistentState = false;
									break;
								}
							}
						}
						if (inconsistentState) {
							// Only the predecessors that reached this node during the search are
							// sorted. An enquired predecessor goes into neither set.
							for (Integer pred : preds) {
								ProcessConstants.NodeState predState = instance.getNodeState(pred);
								if ((ProcessConstants.NodeState.NS_COMPLETED == predState)) {
									if (null != predCompleted) {
										predCompleted.add(pred);
									}
								} else if (ProcessConstants.NodeState.NS_SKIPPED == predState) {
									if (null != predSkipped) {
										predSkipped.add(pred);
									}
								}
								// The node is added once per predecessor; the set drops the
								// duplicates.
								if (null != notActivated) {
									notActivated.add(current);
								}
							}
						}
					}
					break;
				}
				case NS_ACTIVATED: {
					if (null != activated) {
						activated.add(current);
					}
					break;
				}
				case NS_ACTIVATED_SUPPR: {
					if (null != actSuppr) {
						actSuppr.add(current);
					}
					break;
				}
				case NS_SELECTED:
				case NS_RUNNING:
				case NS_SUSPENDED: {
					if (null != assigned) {
						assigned.add(current);
					}
					break;
				}
				case NS_SELECTED_SUPPR:
				case NS_SUSPENDED_SUPPR: {
					if (null != assSuppr) {
						assSuppr.add(current);
					}
					break;
				}
				case NS_COMPLETED:
				case NS_ENQUIRED:
				case NS_SKIPPED: {
					// the successors of a finished node are visited next, unless the node is a deferred
					// XOR split whose decision group is not finished yet
					boolean consistent = true;

					int[] currSuccs = templ.getSuccByEdgeType(current, ProcessConstants.EdgeType.ET_CONTROL);
					// A skipped deferred XOR split is traversed without checking its decision
					// group.
					if (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(current) &&
							ProcessConstants.NodeState.NS_SKIPPED != currState) {

						// check whether the states of the successors of the deferred XOR split
						// are consistent and whether its decision group is finished
						Set<Integer> avail = new HashSet<>(currSuccs.length);
						Set<Integer> ass = new HashSet<>(currSuccs.length);
						Set<Integer> running = new HashSet<>(currSuccs.length);
						Set<Integer> compl = new HashSet<>(currSuccs.length);
						Set<Integer> failed = new HashSet<>(currSuccs.length);
						Set<Integer> skipped = new HashSet<>(currSuccs.length);
						Set<Integer> supprAct = new HashSet<>(currSuccs.length);
						Set<Integer> supprAss = new HashSet<>(currSuccs.length);

						for (int succ : currSuccs) {
							switch (instance.getNodeState(succ)) {
								case NS_ACTIVATED:
									avail.add(succ);
									break;
								case NS_SELECTED:
								case NS_SUSPENDED:
									ass.add(succ);
									break;
								case NS_RUNNING:
									running.add(succ);
									break;
								case NS_ENQUIRED:
								case NS_COMPLETED:
									compl.add(succ);
									break;
								case NS_FAILED:
									failed.add(succ);
									break;
								case NS_SKIPPED:
									skipped.add(succ);
									break;
								case NS_ACTIVATED_SUPPR:
									supprAct.add(succ);
									break;
								case NS_SELECTED_SUPPR:
								case NS_SUSPENDED_SUPPR:
									supprAss.add(succ);
									break;
								default:
									break;
							}
						}

						// Two or more running successors of one deferred XOR split cannot be
						// repaired automatically.
						if (1 < running.size()) {
							String msg = "There are several running successors (%s) of the "
									+ "deferred XOR split %,d of instance '%s' (log-ID: %s). This is an inconsistent state that cannot "
									+ "be fixed automatically.";
							msg = String.format(msg, running, current, instance.getID(), instance.getLogID());
							throw new DataConsistencyException(msg);
						} else if (1 == running.size()) {
							// With one running successor, completed or skipped siblings are an
							// error. The group counts as finished only when every other successor
							// is failed or suppressed. Example: running, suppressed and failed out
							// of 3 gives 3 == 1 + 1 + 0 + 1.
							if (0 < compl.size()) {
								String msg = "There is one running successor (%s) of the "
										+ "deferred XOR split %,d of instance '%s' (log-ID: %s) but also completed nodes: %s. This is "
										+ "an inconsistent state that cannot be fixed automatically.";
								msg = String.format(msg, running, current, instance.getID(), instance.getLogID(), compl);
								throw new DataConsistencyException(msg);
							} else if (0 < skipped.size()) {
								String msg = "There is one running successor (%s) of the "
										+ "deferred XOR split %,d of instance '%s' (log-ID: %s) but also skipped nodes: %s. This is "
										+ "an inconsistent state that cannot be fixed automatically.";
								msg = String.format(msg, running, current, instance.getID(), instance.getLogID(), skipped);
								throw new DataConsistencyException(msg);
							} else if ((currSuccs.length != failed.size() + supprAct.size() + supprAss.size() + 1)) {
								// the decision group is not finished yet
								if (null != predCompleted) {
									// An open group adds the split to predCompleted, so reevaluate
									// proceeds from it. Its successors are not visited.
									predCompleted.add(current);
								}
								consistent = false;
							}
						} else if (1 < compl.size()) {
							String msg = "There are several completed successors (%s) of the "
									+ "deferred XOR split %,d of instance '%s' (log-ID: %s). This is an inconsistent state that cannot "
									+ "be fixed automatically.";
							msg = String.format(msg, compl, current, instance.getID(), instance.getLogID(), skipped);
							throw new DataConsistencyException(msg);
						} else if (1 == compl.size()) {
							if (0 < supprAct.size() + supprAss.size()) {
								String msg = "There is one completed successor (%s) of the "
										+ "deferred XOR split %,d of instance '%s' (log-ID: %s) but also suppressed nodes: %s and %s. "
										+ "This is an inconsistent state that cannot be fixed automatically.";
								msg = String.format(msg, compl, current, instance.getID(), instance.getLogID(), supprAct,
										supprAss);
								throw new DataConsistencyException(msg);
							} else if ((currSuccs.length != failed.size() + skipped.size() + 1)) {
								// the decision group is not finished yet
								if (null != predCompleted) {
									predCompleted.add(current);
								}
								consistent = false;
							}
						} else {
							// With neither running nor completed successors, skipped ones are an
							// error. The group counts as finished only if every successor is
							// failed, activated, selected or suspended. A single not activated or
							// suppressed successor keeps it open.
							if (0 < skipped.size()) {
								String msg = "There are no completed but skipped successors (%s) of the "
										+ "deferred XOR split %,d of instance '%s' (log-ID: %s). "
										+ "This is an inconsistent state that cannot "
										+ "be fixed automatically.";
								msg = String.format(msg, skipped, current, instance.getID(), instance.getLogID());
								throw new DataConsistencyException(msg);
							} else if ((currSuccs.length != failed.size() + avail.size() + ass.size())) {
								// the decision group is not finished yet
								if (null != predCompleted) {
									predCompleted.add(current);
								}
								consistent = false;
							}
						}
					}

					if (consistent) {
						// enqueue all control and sync successors with the current node as predecessor
						final Integer currInt = current;
						// Sync successors are visited as well, with the current node recorded as
						// one of their predecessors.
						int[] nextNodes = ArrayTools.join(currSuccs, templ.getSuccByEdgeType(current, ProcessConstants.EdgeType.ET_SYNC));
						for (int nextNode : nextNodes) {
							nextWithPreds.compute(nextNode, (k, v) -> {
								Set<Integer> ret;
								if (null == v) {
									ret = new HashSet<>();
								} else {
									ret = v;
								}
								ret.add(currInt);
								return ret;
							});
						}
					}
					break;
				}
				// Failed nodes end the search on their branch, so nodes behind them are never
				// collected.
				default:
					break;
			}
		}
	}

	/**
	 * Resumes the subprocess instances of suspended LWP nodes, only embedded ones when
	 * embeddedOnly is set. Each resume runs asynchronously on the executor.
	 */
	protected void resumeSubProcesses(final SessionToken session, ExecutableInstance instance, boolean embeddedOnly) {
		for (int parent : instance.getNodesInState(ProcessConstants.NodeState.NS_SUSPENDED)) {
			ExecutableBusinessProcess ebp = instance.getTemplate().getNode(parent).getExecutableBusinessProcess();
			if (ebp != null) {
				if (ebp.getType() == EBPType.LWP && (!(embeddedOnly) || (ebp instanceof EmbeddedProcess))) {
					List<UUID> lwpInsts = instance.getNodeLWPInstanceID(parent);
					for (UUID lwpID : lwpInsts) {
						// Each resume may run after this method has returned, so it gets its own
						// new session.
						final SessionToken resumeSession = executionManager.newSession(session);
						executorService.execute(new Runnable() {
							@Override
							public void run() {
								try {
									instanceControl.resumeInstance(resumeSession, lwpID);
								} catch (InvalidInstanceStateException iise) {
									// A subprocess that is already running or finished is ignored
									// without logging.
									if (iise.getInstanceExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_FINISHED
											&& iise.getInstanceExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_RUNNING) {
										String msg = "Cannot resume subprocess at node '%s' of instance '%s', because "
												+ "subprocess instance '%s' is in wrong state %s! Aborting resume. Try to resume manually.";
										msg = String.format(msg, parent, instance.getID(), lwpID, iise.getPreventingState());
										logger.warning(msg);
									}
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Builds the worklist data for the current iteration of a node. The node data container is
	 * closed when this method returns.
	 */
	protected WorklistData getWorklistData(SessionToken session, ExecutableInstance instance, int nodeID) {
		Node node = instance.getTemplate().getNode(nodeID);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		int nodeIteration = instance.getNodeIteration(nodeID);
		SessionToken subSession = executionManager.subSession(session);
		EBPInstanceReference ebpIR = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instance.getID(),
				instance.getLogID(), instance.getBaseTemplateID(), nodeID, nodeIteration, getURIs());
		ProcessAwareAccess paa = executionManager.getResolvedDataManager(subSession, instance.getID()).getProcessAwareAccess();
		ParameterDataContext dataContext = paa.getPublicDataContext(session, instance, nodeID);

		try (IoTools.Quiet<InputDataContainer> ndc = IoTools.quiet(logger, paa.getNodeDataContainer(subSession, instance, nodeID))) {
			subSession = executionManager.subSession(session);
			ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, ebpIR,
					instance, getComponentFactory(), getExecutionFactory(),
					dataContext, ndc.getWrapped(),
					executionManager.getPluginRegistry(),
					executionManager.getFormatterFactory());

			subSession = executionManager.subSession(session);
			Node resolvingNode = ParameterRefResolver.getProxy(node, Node.class, ndc.getWrapped(), subSession,
					executionManager.getPluginRegistry(), executionManager.getFormatterFactory());

			return new WorklistData(ebpInstance, resolvingNode, ebpIR);
		}
	}

	protected ADEPT2DefaultComponentFactory getComponentFactory() {
		return executionManager.getADEPT2DefaultComponentFactory();
	}

	protected ExecutionFactory getExecutionFactory() {
		return executionManager.getExecutionFactory();
	}

	/**
	 * For internal transport of information about worklist entries, i.e., {@link ExecutableBusinessProcessInstance} and
	 * {@link EBPInstanceReference}.
	 */
	protected static class WorklistData {

		public final ExecutableBusinessProcessInstance ebpInstance;
		public final Node resolvingNode;
		public final EBPInstanceReference ebpIR;

		protected WorklistData(ExecutableBusinessProcessInstance ebpInstance, Node resolvingNode, EBPInstanceReference ebpIR) {
			this.ebpInstance = ebpInstance;
			this.resolvingNode = resolvingNode;
			this.ebpIR = ebpIR;
		}
	}
}
