/*
 * Rebuilds the worklist entries of one process instance as a background Runnable. It marks the
 * session active, locks the instance and stops early when the instance is aborted, finished or
 * softly aborted. For an instance without a parent reference it adds a running top-level entry
 * assigned to the initiator. It then walks the nodes in the activated, failed, selected, running,
 * suspended and enquired states and registers each one with the worklist notification target. A
 * failing node is logged and skipped, an interrupt stops the walk, and the lock and session are
 * always released in finally blocks.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction;

import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_FINISHED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ENQUIRED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_SELECTED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_SELECTED_SUPPR;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_SUSPENDED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_SUSPENDED_SUPPR;
import static de.bellero.adept2.model.processmodel.tools.ProcessModelTools.getEBPType;
import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.worklistmodel.WorklistModelTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Holds the immutable inputs of one update run; every helper reads session, instance and template
 * IDs and the URIs from these fields rather than from parameters.
 */
class InitialWorklistUpdater implements Runnable {
	
	protected final Logger logger;
	
	protected final SessionToken session;
	
	protected final UUID templateId;
	
	protected final UUID instanceId;
	
	/**
	 * Passed into every EBP instance reference that the two node helpers create.
	 */
	protected final URI[] uris;
	
	protected final WorklistNotification wlm;
	
	protected final DefaultExecutionManager execMgr;
	
	public InitialWorklistUpdater(SessionToken session, WorklistNotification worklistManager, 
			UUID templateId, UUID instanceId, URI[] uris, DefaultExecutionManager executionManager) {
		// The logger comes from the execution manager per concrete class, so subclasses log under
		// their own name.
		this.logger 		= executionManager.getClassSpecificJulLogger(this.getClass());
		this.session		= session;
		this.templateId	= templateId;
		this.instanceId		= instanceId;
		this.uris			= uris;
		this.wlm			= worklistManager;
		this.execMgr		= executionManager;
	}
	
	@Override
	public void run() {
		// Paired with sessionFinished in the outermost finally, so the session is closed on every
		// exit, including the early returns below.
		execMgr.sessionActive(session);
		try {
			ExecutableInstance instance = null;
			try {
				// If the lock cannot be taken, the method returns before the unlocking try block
				// is entered, so no unlock is attempted for a lock that was never held.
				instance = execMgr.getProcessManager().getInstanceManager().getAndLockInstanceForExecution(session, instanceId);
			} catch (LockException e) {
				String msg = "Cannot get a lock for the instance '%s' of template '%s'! Ignoring instance.";
				msg = String.format(msg, instanceId, templateId);
				logger.log(Level.WARNING, msg, e);
				return;
			}
			// Everything from here on runs while the instance is locked; the inner finally
			// releases the lock even after the status check returns.
			try {
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Locked instance '%s' of template '%s'.";
					logger.finer(String.format(msg, instanceId, templateId));
				}
				
				try {
					// temp session for short actions on the instance, for example
					SessionToken subSession = execMgr.subSession(session);
					InstanceStatus instanceStatus = execMgr.getProcessManager().getInstanceManager().getInstanceStatus(subSession, instanceId);
					
					Template template = instance.getTemplate();
					
					ProcessConstants.InstanceExecutionStatus execStatus = instanceStatus.getExecutionStatus();
					// Instances in one of these three terminal statuses get no worklist entries at
					// all, not even for their nodes.
					if (IE_ABORTED == execStatus || IE_FINISHED == execStatus || IE_SOFTLY_ABORTED == execStatus) {
						if (logger.isLoggable(Level.FINER)) {
							String msg = "Ignoring instance '%s' of template '%s' since it has execution status '%s'.";
							logger.finer(String.format(msg, instanceId, templateId, instanceStatus.getExecutionStatus()));
						}
						return;
					}
					
					// no parent instance -> add top-level process instance
					if (instance.getParentEBPReference() == null) {
						if (logger.isLoggable(Level.FINER)) {
							String msg = "Instance '%s' of template '%s' is a top-level instance.";
							logger.finer(String.format(msg, instanceId, templateId));
						}
						
						// The top-level entry gets its own EBP instance reference derived from the
						// whole instance, not from a node.
						EBPInstanceReference ebpIR = execMgr.getEbpIRForInstance(instance);
						Map<String, PluginData> localisationData = WorklistModelTools.mergeTlpiLocalisation(instance);
						ExecutionControlProperties ecp = new ExecutionControlProperties(false, false, false);
						// Most descriptive fields come from the template, and the instance name is
						// passed twice; the nulls leave optional parts of the top-level instance
						// unset.
						ExecutableBusinessProcessInstance tlpi = execMgr.getExecutionFactory().createTopLevelProcessInstance(
								template.getID(), template.getProcessType(), template.getVersion(), template.getName(), 
								instance.getName(), instance.getName(), template.getDescription(), 
								null, ecp, null, 
								template.getParameters(AccessType.READ), 
								template.getParameters(AccessType.WRITE), null, null, null, template, localisationData, instance.getUserAttributes());
						
						// The initiator must be non-null here, since its IDs are read directly on
						// the next line.
						QualifiedAgent initiator = instance.getInitiatorAgent();
						// Builds a staff policy naming exactly the initiator; for org position 7
						// and agent 3 it yields "OrgPosition(id=7).getAgents(id=3)".
						String initiatorPolicy = String.format("OrgPosition(id=%s).getAgents(id=%s)", initiator.getOrgPositionID(), initiator.getAgentID());
						
						// The top-level entry is always added in NS_RUNNING and unsuppressed,
						// whatever the node states, and is assigned straight to the initiator.
						wlm.addAndAssignActivity(tlpi, ProcessConstants.NodeState.NS_RUNNING, false, ebpIR, initiatorPolicy, initiator, true);
						if (logger.isLoggable(Level.FINEST)) {
							String msg = "Added activity for top-level instance '%s' of template '%s'.";
							logger.finest(String.format(msg, instanceId, templateId));
						}
					}
					
					// activated and failed nodes
					boolean suppressed = IE_RUNNING != execStatus;
					// Only NS_ACTIVATED follows the instance status; already-suppressed activated
					// nodes and failed nodes are always added as suppressed.
					addActivatedNodesInState(instance, NodeState.NS_ACTIVATED, suppressed);
					addActivatedNodesInState(instance, NodeState.NS_ACTIVATED_SUPPR, true);
					addActivatedNodesInState(instance, NodeState.NS_FAILED, true);
					
					// selected, running, suspended and enquired nodes
					NodeState[] nodeStates = new NodeState[] {
							NS_SELECTED, NS_RUNNING, 
							NS_SUSPENDED, NS_ENQUIRED
					};
					// These states go through addNodesInStates, which also assigns the performing
					// agent and replays enquiries, unlike the activated path.
					addNodesInStates(instance, nodeStates, suppressed);
					
					// selected/suspended nodes in suppressed state
					nodeStates = new NodeState[] { NS_SELECTED_SUPPR, NS_SUSPENDED_SUPPR };
					// Nodes already in a suppressed state stay suppressed, even for a running
					// instance.
					addNodesInStates(instance, nodeStates, true);
				} finally {
					try {
						// The unlock uses the outer session, the same one used to take the lock.
						execMgr.getProcessManager().getInstanceManager().unlockExecutableInstance(session, instanceId);
					} catch (LockException le) {
						String msg = "addWorklistManager: Cannot unlock the instance '%s' for execution. Another method may have unlocked it.";
						logger.log(Level.SEVERE, String.format(msg, instanceId), le);
						// An exception thrown from this finally block replaces any exception or
						// return from the try block above it.
						throw new InternalServiceException(msg);
					}
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Unlocked instance '%s' of template '%s'.";
						logger.finer(String.format(msg, instanceId, templateId));
					}
				}
			} finally {
				// Logged on every path once the lock was obtained, including the early return for
				// terminal instances.
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Finished initial worklist update for instances of template '%s'.";
					logger.fine(String.format(msg, templateId));
				}
			}
		} finally {
			// Runs last on every path, after the unlock and the final log entry.
			execMgr.sessionFinished(session);
		}
	}
	
	/**
	 * SneakyThrows lets checked exceptions leave undeclared; they bypass the per-node
	 * RuntimeException handler, so one aborts the whole walk and passes out through the unlock in
	 * run.
	 */
	@SneakyThrows
	protected void addActivatedNodesInState(ExecutableInstance instance, NodeState nodeState, boolean suppressed) {
		// Returns the IDs of all nodes currently in the given state; an empty array adds nothing.
		int[] affectedNodeIDs = instance.getNodesInState(nodeState);
		
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Instance '%s' of template '%s' has %,d nodes in state %s.";
			msg = String.format(msg, instanceId, templateId, affectedNodeIDs.length, nodeState);
			logger.finer(msg);
		}
		
		// The data manager and its process-aware access are resolved once per call and reused for
		// every node in the loop.
		SessionToken subSession = execMgr.subSession(session);
		ProcessModelFactory pmf = execMgr.getProcessModelFactory();
		DataManager dm = execMgr.getResolvedDataManager(subSession, instance.getID());
		ProcessAwareAccess paa = dm.getProcessAwareAccess();
		
		for (int nodeID: affectedNodeIDs) {
			// isInterrupted does not clear the flag, so later helper calls in run also stop at
			// their first node once the thread is interrupted.
			if (Thread.currentThread().isInterrupted()) {
				String msg = "Interrupted while iterating node %d in state %s of instance '%s' of template '%s'. Aborting.";
				logger.fine(String.format(msg, nodeID, nodeState.name(), instanceId, templateId));
				return;
			}
			
			try {
				Node affectedNode = instance.getTemplate().getNode(nodeID);
				// The start and end nodes are excluded by comparing IDs with the template's own
				// start and end node.
				if (nodeID == instance.getTemplate().getStartNode().getID() || nodeID == instance.getTemplate().getEndNode().getID()) {
					// start and end nodes are always skipped and therefore must not be included (only relevant for nodes in NS_ACTIVATED)
					continue;
				}
				
				ExecutableBusinessProcess ebp = affectedNode.getExecutableBusinessProcess();
				EBPType ebpType = getEBPType(ebp);
				// Activated nodes use the current iteration unchanged, unlike enquired nodes in
				// addNodesInStates.
				int nodeIteration = instance.getNodeIteration(nodeID);
				
				// A fresh sub-session is derived before each service call instead of reusing the
				// previous one.
				subSession = execMgr.subSession(session);
				// Unlike the other helper, no runtime-manager URIs are passed for activated nodes.
				EBPInstanceReference ebpIR = pmf.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), 
						instance.getBaseTemplateID(), nodeID, nodeIteration, this.uris);
				ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
				ExecutableBusinessProcessInstance ebpInstance;
				Node resolvingAffectedNode;
				// The node data container is closed at the end of this block, so both the EBP
				// instance and the proxy that need it are built inside.
				try (Quiet<InputDataContainer> ndc = quiet(logger, paa.getNodeDataContainer(subSession, instance, nodeID))) {
					subSession = execMgr.subSession(session);
					ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, ebpIR, instance, 
							execMgr.getADEPT2DefaultComponentFactory(), execMgr.getExecutionFactory(), dataContext, 
							ndc.getWrapped(), execMgr.getPluginRegistry(), execMgr.getFormatterFactory());
					subSession = execMgr.subSession(session);
					// The staff assignment rule is read through this proxy, built on the node data
					// container, rather than from the raw template node.
					resolvingAffectedNode = ParameterRefResolver.getProxy(affectedNode, Node.class, 
							ndc.getWrapped(), subSession, 
							execMgr.getPluginRegistry(), execMgr.getFormatterFactory());
				}
				
				// addActivity registers the entry with only the staff assignment rule and no
				// performing agent, since activated or failed nodes have not been taken by anyone.
				wlm.addActivity(ebpInstance, nodeState, suppressed, ebpIR, resolvingAffectedNode.getStaffAssignmentRule(), true);
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Added node %d in state %s of instance '%s' of template '%s'.";
					logger.finer(String.format(msg, nodeID, nodeState.name(), instanceId, templateId));
				}
			} catch (RuntimeException re) {
				String msg = "A RuntimeException occurred while adding node %d in state %s of instance '%s' to the worklist manager. Continuing with the next node.";
				msg = String.format(msg, nodeID, nodeState.name(), instanceId);
				logger.log(Level.WARNING, msg, re);
			}
		}
	}
	
	/**
	 * Same checked-exception behaviour as addActivatedNodesInState; the states are processed in
	 * array order, and an interrupt ends the whole method, not just the current state.
	 */
	@SneakyThrows
	protected void addNodesInStates(ExecutableInstance instance, NodeState[] nodeStates, boolean suppressed) {
		for (NodeState nodeState: nodeStates) {
			int[] affectedNodeIDs = instance.getNodesInState(nodeState);
			
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Instance '%s' of template '%s' has %,d nodes in state %s.";
				logger.finer(String.format(msg, instanceId, templateId, affectedNodeIDs.length, nodeState.name()));
			}
			
			SessionToken subSession = execMgr.subSession(session);
			// Factory and data access are resolved again for each state and shared by that state's
			// nodes.
			ProcessModelFactory pmf = execMgr.getProcessModelFactory();
			DataManager dm = execMgr.getResolvedDataManager(subSession, instance.getID());
			ProcessAwareAccess paa = dm.getProcessAwareAccess();
			
			for (int nodeId: affectedNodeIDs) {
				if (Thread.currentThread().isInterrupted()) {
					String msg = "Interrupted while iterating node %d in state %s of instance '%s' of template '%s'. Aborting.";
					logger.fine(String.format(msg, nodeId, nodeState.name(), instanceId, templateId));
					return;
				}
				
				try {
					Node affectedNode = instance.getTemplate().getNode(nodeId);
					
					ExecutableBusinessProcess ebp = affectedNode.getExecutableBusinessProcess();
					EBPType ebpType = getEBPType(ebp);
					// Enquired nodes are referenced with the previous iteration; a node at
					// iteration 3 gets a reference built with 2.
					int nodeIteration = NS_ENQUIRED == nodeState ? instance.getNodeIteration(nodeId)-1 : instance.getNodeIteration(nodeId);
					// The runtime managers assigned to this node are added to the reference
					// alongside the shared URIs.
					URI[] runtimeManagerURIs = instance.getAssignedRuntimeManager(nodeId);
					
					subSession = execMgr.subSession(session);
					EBPInstanceReference ebpIR = pmf.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), 
							instance.getBaseTemplateID(), nodeId, nodeIteration, this.uris, runtimeManagerURIs);
					ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeId);
					ExecutableBusinessProcessInstance ebpInstance;
					Node resolvingAffectedNode;
					try (Quiet<InputDataContainer> ndc = quiet(logger, paa.getNodeDataContainer(subSession, instance, nodeId))){
						subSession = execMgr.subSession(session);
						ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, ebpIR, instance, 
								execMgr.getADEPT2DefaultComponentFactory(), execMgr.getExecutionFactory(), dataContext, 
								ndc.getWrapped(), execMgr.getPluginRegistry(), execMgr.getFormatterFactory());
						subSession = execMgr.subSession(session);
						resolvingAffectedNode = ParameterRefResolver.getProxy(affectedNode, Node.class, 
								ndc.getWrapped(), subSession, 
								execMgr.getPluginRegistry(), execMgr.getFormatterFactory());
					}
					
					// Assigns the entry to the node's performing agent as well as attaching the
					// resolved staff rule.
					wlm.addAndAssignActivity(ebpInstance, nodeState, suppressed, ebpIR, 
							resolvingAffectedNode.getStaffAssignmentRule(), instance.getPerformingAgent(nodeId), true);
					
					// Every open enquiry of the node is re-announced on the new entry.
					for (Enquiry enquiry: instance.getCurrentEnquiries(nodeId)) {
						wlm.enquireActivity(ebpIR, enquiry, true);
					}
					Enquiry repliedEnquiry = instance.getRepliedEnquiry(nodeId);
					if (repliedEnquiry != null) {
						// A replied enquiry is first announced and then answered, so the reply
						// refers to an enquiry the worklist already knows.
						wlm.enquireActivity(ebpIR, repliedEnquiry, true);
						wlm.replyEnquiry(ebpIR, repliedEnquiry, true);
					}
					
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Added node %d in state %s of instance '%s' of template '%s'.";
						msg = String.format(msg, nodeId, nodeState.name(), instanceId, templateId);
						logger.finer(msg);
					}
				} catch (RuntimeException re) {
					String msg = "A RuntimeException occurred while adding node %d in state %s of instance '%s' to the worklist manager. Continuing with the next node.";
					msg = String.format(msg, nodeId, nodeState.name(), instanceId);
					logger.log(Level.WARNING, msg, re);
				}
			}
		}
	}
}
