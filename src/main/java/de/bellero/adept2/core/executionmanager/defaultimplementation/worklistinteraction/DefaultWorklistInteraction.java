/*
 * Forwards worklist events from execution to every registered worklist notification target, and
 * fills each newly registered one with activities of existing instances. Registering looks up all
 * template IDs, finds the instance IDs that pass the initial status filter, and submits one
 * InitialWorklistUpdater per instance to a shared pool. A waiter task on the same pool then awaits
 * those futures and reports completion or failure to the manager. The registered set and the
 * per-manager map of pending futures are synchronized collections shared by callers, pool threads
 * and removal. init must run before addWorklistManager, because the executor is created there.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.WorklistInteraction;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.AFThreadPoolExecutor;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;

public class DefaultWorklistInteraction extends AbstractSubService<DefaultExecutionManager>
		implements WorklistInteraction, WorklistAccess {

	/**
	 * Owning manager and the source of sub-sessions, the process manager, the initial status
	 * filter and the process model factory.
	 */
	protected final DefaultExecutionManager executionManager;

	/**
	 * Registered managers. Callers add and remove them while event methods and pool threads read
	 * them, so the set is wrapped as synchronized.
	 */
	protected final Set<WorklistNotification> worklistManagers;

	/**
	 * Futures of the initial updates still pending per manager. The waiter removes the entry when
	 * it finishes; removal of the manager removes it earlier and cancels the futures.
	 */
	protected final Map<WorklistNotification, Collection<Future<?>>> worklistUpdatesSignalling;

	/**
	 * Thread count of the update pool, also used to scale its queue limit. With 4 threads the
	 * queue starts at 4 * 50,000 = 200,000 and is lowered to 4 * 50 = 200 after an initial update.
	 */
	final int interactionPoolSize;

	/**
	 * Null until init runs; addWorklistManager and shutdown both depend on it.
	 */
	protected ExecutorService updateThreads;

	public DefaultWorklistInteraction(DefaultExecutionManager executionManager,
			int interactionPoolSize) {
		super(new String[] { "ProcessManager", "DataManager" }, //$NON-NLS-1$ //$NON-NLS-2$
				new String[] {}, executionManager);
		this.executionManager = executionManager;
		// Both collections are synchronized wrappers, so single calls are atomic, but iteration
		// still needs a copy (see getWorklistManagers).
		worklistManagers = Collections.synchronizedSet(new HashSet<>());
		worklistUpdatesSignalling = Collections.synchronizedMap(new HashMap<>());
		this.interactionPoolSize = interactionPoolSize;
	}

	@Override
	public void init() throws AbortServiceException {
		super.init();
		// The queue is large at first to take all initial updates; it is reduced once an initial update completes.
		updateThreads = ExecutorTools.createExecutor(interactionPoolSize,
				"WorklistInteraction_UpdateThreads", logger, true, interactionPoolSize
						* 50_000);
	}

	@Override
	public void shutdown(boolean emergency) {
		// The emergency flag is not consulted; both kinds of shutdown take the same path.
		removeManagersAndWait();
	}

	/**
	 * Managers are removed first so their pending initial updates are cancelled and pool
	 * termination does not wait for them. The loop runs over a copy because each removal changes
	 * the set.
	 */
	protected void removeManagersAndWait() {
		for (WorklistNotification worklistManager : getWorklistManagers()) {
			internalRemoveWorklistManager(worklistManager);
		}
		updateThreads.shutdown();
		ExecutorTools.awaitTermination(updateThreads);
	}

	@Override
	public void addWorklistManager(SessionToken parentSession, final WorklistNotification worklistManager) {
		// Every sessionActive in this class is paired with sessionFinished in a finally block, so
		// the session is released even when an exception is thrown.
		super.sessionActive(parentSession);
		try {
			// The manager is registered before seeding starts, so it already receives live events
			// while its initial update is still running.
			worklistManagers.add(worklistManager);
			SessionToken subSession = executionManager.subSession(parentSession);
			Set<UUID> templateIDs = executionManager.getProcessManager()
					.getTemplateManager().getAllTemplateIDs(subSession);
			//TODO: Make this transaction safe!
			final List<Future<?>> updateTransactions = new ArrayList<>(templateIDs.size());
			Filter statusFilter = executionManager.getInitialInstStatusFilter();
			InstanceManager instMgr = executionManager.getProcessManager()
					.getInstanceManager();
			UUID[] tempArr = templateIDs
					.toArray(new UUID[templateIDs.size()]);
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Finding instances of templates '%s' with filter."; //$NON-NLS-1$
				logger.finer(String.format(msg, templateIDs));
			}
			// A fresh sub-session is taken for each call to another manager, as with each worker
			// below.
			subSession = executionManager.subSession(parentSession);
			// Returns instance IDs keyed by template ID, read per template in the loop below.
			Map<UUID, Set<UUID>> instanceIDMap = instMgr
					.findInstanceIDsOf(subSession, tempArr, true,
							null, statusFilter);
			for (UUID templateId : templateIDs) {
				Set<UUID> instanceIds = instanceIDMap.get(templateId);
				if (logger.isLoggable(Level.FINEST)) {
					String msg = "Retrieved %,d relevant instance IDs of template '%s' with filter."; //$NON-NLS-1$
					logger.finest(String.format(msg, instanceIds.size(),
							templateId));
				}
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Iterating %,d instances of template '%s'."; //$NON-NLS-1$
					logger.finer(String.format(msg, instanceIds.size(),
							templateId));
				}
				for (final UUID instanceId : instanceIds) {
					// Thread.interrupted clears the flag, and break leaves only this template's
					// loop, so the instances of later templates are still submitted unless the
					// thread is interrupted again.
					if (Thread.interrupted()) {
						String msg = "Interrupted while iterating instances of template '%s'. Aborting."; //$NON-NLS-1$
						logger.fine(String.format(msg, templateId));
						break;
					}
					subSession = executionManager.subSession(parentSession);
					Runnable updateWorker = new InitialWorklistUpdater(subSession, worklistManager, templateId, instanceId, getURIs(), executionManager);
					// Submission may block or be rejected depending on the executor's queue, which
					// init sizes large for this burst.
					updateTransactions.add(updateThreads.submit(updateWorker));
				}
			}
			// The latch holds the waiter until the futures are stored in
			// worklistUpdatesSignalling. Without it the waiter could finish and remove the entry
			// before the put, leaving a stale entry for a manager that is already up to date.
			final CountDownLatch added = new CountDownLatch(1);
			Runnable initWaiter = new Runnable() {

				@Override
				public void run() {
					// Once aborted is set, the remaining futures are cancelled instead of awaited.
					boolean aborted = false;
					try {
						added.await();
					} catch (InterruptedException ie) {
						String msg = "Interrupted before awaiting the termination of updating a worklist manager, aborting updates."; //$NON-NLS-1$
						logger.log(Level.INFO, msg, ie);
						aborted = true;
					}
					// Futures are awaited in submission order. With three updates where the second
					// throws an ExecutionException, the first completes, the third is cancelled
					// and initialUpdateFailed is called.
					for (Future<?> singleUpdate : updateTransactions) {
						if (!aborted) {
							try {
								singleUpdate.get();
							} catch (ExecutionException ee) {
								aborted = true;
								String msg = "An exception occured while updating the worklist due to the adding of a worklist manager."; //$NON-NLS-1$
								logger.log(Level.WARNING, msg, ee);
							} catch (InterruptedException ie) {
								String msg = "Interrupted while awaiting the termination of updating a worklist manager, aborting update."; //$NON-NLS-1$
								logger.log(Level.INFO, msg, ie);
								aborted = true;
								// The update whose wait was interrupted is cancelled too, and so
								// is every later one.
								singleUpdate.cancel(true);
							} catch (RuntimeException re) {
								aborted = true;
								String msg = "A runtime exception occurred while updating the worklistdue to the adding of a worklist manager."; //$NON-NLS-1$
								logger.log(Level.INFO, msg, re);
							}
						} else {
							singleUpdate.cancel(true);
						}
					}
					// Exactly one of the two callbacks is sent per registration, after every
					// future has been awaited or cancelled.
					if (!aborted) {
						worklistManager.initialUpdateComplete();
					} else {
						worklistManager.initialUpdateFailed();
					}
					// The queue limit is lowered after the initial burst; this happens only when
					// the pool is an AFThreadPoolExecutor.
					if (updateThreads instanceof AFThreadPoolExecutor) {
						((AFThreadPoolExecutor) updateThreads).updateQueueLimit(interactionPoolSize * 50);
					}
					// With the entry gone, a later removal has no futures left to cancel.
					worklistUpdatesSignalling.remove(worklistManager);
				}
			};
			updateThreads.submit(initWaiter);
			// The waiter starts only after the updates have been registered for this worklist manager.
			worklistUpdatesSignalling.put(worklistManager, updateTransactions);
			// Released only after the put above, which opens the gate for the waiter.
			added.countDown();
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void removeWorklistManager(SessionToken session,
			WorklistNotification worklistManager) {
		internalRemoveWorklistManager(worklistManager);
	}

	private void internalRemoveWorklistManager(
			WorklistNotification worklistManager) {
		// Null when the manager had no initial update pending or the waiter has already finished
		// it.
		Collection<Future<?>> updates = worklistUpdatesSignalling
				.remove(worklistManager);
		if (updates != null) {
			for (Future<?> update : updates) {
				update.cancel(true);
			}
		}
		// The manager leaves the set only after its pending updates are cancelled.
		worklistManagers.remove(worklistManager);
	}
	
	/**
	 * Callers iterate over this copy, so adding or removing managers during a loop cannot cause a
	 * ConcurrentModificationException.
	 */
	protected Set<WorklistNotification> getWorklistManagers() {
		return new HashSet<>(worklistManagers);
	}

	@Override
	public void removeActivitiesFromWorklist(SessionToken session,
			UUID instanceID, Collection<Integer> nodes,
			NodeState... nodeStates) {
		deactivateInWlm(session, false, instanceID, nodes, nodeStates);
	}

	/**
	 * The affected nodes are the union of the given node IDs and every node currently in one of
	 * the given states. When suppressOnly is true each one is suppressed in the worklists;
	 * otherwise it is removed.
	 */
	protected void deactivateInWlm(SessionToken session,
			boolean suppressOnly, UUID instId, Collection<Integer> nodes,
			NodeState... nodeStates) {
		super.sessionActive(session);
		try {
			// With no nodes and no states there is nothing to do, and the method returns before
			// locking; the outer finally still ends the session.
			if (nodes.size() == 0 && nodeStates.length == 0) {
				return;
			}
			InstanceManager instanceManager = executionManager.getProcessManager().getInstanceManager();
			ExecutableInstance instance;
			try {
				// The instance is locked while its activities are deactivated in the worklists.
				instance = instanceManager.getAndLockInstanceForExecution(session, instId);
			} catch (final LockException e) {
				String warningMessage = String.format("Cannot get a lock for the given instance '%s'!", instId); //$NON-NLS-1$
				logger.log(java.util.logging.Level.WARNING, warningMessage, e);
				throw new InternalServiceException(warningMessage, e);
			}
			try {
				Template template = instance.getTemplate();
				// The set drops duplicates, so a node that is listed and also in a requested state
				// is handled once: nodes {3, 5} plus state nodes [5, 7] give {3, 5, 7}.
				Set<Integer> affectedNodes = new HashSet<>(nodes.size() + 9);
				affectedNodes.addAll(nodes);
				for (NodeState nodeState : nodeStates) {
					int[] nodesInState = instance.getNodesInState(nodeState);
					for (int stateNodeID : nodesInState) {
						affectedNodes.add(stateNodeID);
					}
				}
				for (int affectedNodeID : affectedNodes) {
					Node affectedNode = template.getNode(affectedNodeID);
					// Start and end nodes are skipped and never produce a worklist call.
					if (affectedNode.getID() == template.getStartNode().getID() || affectedNode.getID() == template.getEndNode().getID()) {
						continue;
					}
					ExecutableBusinessProcess ebp = affectedNode.getExecutableBusinessProcess();
					EBPType ebpType = ProcessModelTools.getEBPType(ebp);
					// The current iteration goes into the reference, so the call addresses that
					// node's present loop pass.
					int nodeIteration = instance.getNodeIteration(affectedNodeID);
					EBPInstanceReference ebpIR = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instId, instance.getLogID(), instance.getBaseTemplateID(), affectedNodeID, nodeIteration, getURIs() );
					// A new snapshot is taken for each node, so managers added or removed
					// mid-operation are seen on the next node.
					Set<WorklistNotification> wlManagers = getWorklistManagers();
					for (WorklistNotification worklistManager : wlManagers) {
						// Membership is checked again because a manager may have been removed
						// after the snapshot; this pattern repeats in every forwarding method
						// below.
						if (worklistManagers.contains(worklistManager)) {
							if (suppressOnly) {
								worklistManager.suppressActivity(ebpIR, false);
							} else {
								worklistManager.removeActivity(ebpIR);
							}
						}
					}
				}
			} finally {
				// Unlock the instance again once the worklists have been updated.
				try {
					// A LockException here is thrown from finally and replaces any exception
					// raised in the body above.
					instanceManager.unlockExecutableInstance(session, instance.getID());
				} catch (final LockException de) {
					String msg = String.format("removeActivitiesFromWorklist: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.", instance.getID()); //$NON-NLS-1$
					logger.log(java.util.logging.Level.SEVERE, msg, de);
					throw new InternalServiceException(msg, de);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void addActivity(SessionToken session,
			ExecutableBusinessProcessInstance ebpInst, NodeState state,
			boolean suppressed, EBPInstanceReference activity, String sar) {
		super.sessionActive(session);
		try {
			// Each registered manager gets the activity; the trailing argument is passed as false,
			// as in the other forwarding calls that take one.
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					worklistManager.addActivity(ebpInst, state, suppressed, activity, sar, false);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void addAndAssignActivity(SessionToken session,
			ExecutableBusinessProcessInstance ebpInst, NodeState state,
			boolean suppressed, EBPInstanceReference activity, String sar,
			QualifiedAgent agent) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// Same fan-out as addActivity, with the agent passed along to every manager.
					worklistManager.addAndAssignActivity(ebpInst, state, suppressed, activity, sar, agent, false);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void assignAndUpdateActivity(SessionToken session,
			EBPInstanceReference activity, NodeState state, QualifiedAgent agent) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// No trailing flag here; the state and agent are passed straight through.
					worklistManager.assignAndUpdateActivity(activity, state, agent);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void removeActivity(SessionToken session,
			EBPInstanceReference activity) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// Removes a single activity reference, unlike deactivateInWlm, which builds
					// references from node IDs and states.
					worklistManager.removeActivity(activity);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void updateActivityState(SessionToken session,
			EBPInstanceReference activity, NodeState state) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// Only the state changes; the activity reference is unchanged.
					worklistManager.updateActivityState(activity, state);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void removeAllActivities(SessionToken session) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// Clears every activity in every registered manager.
					worklistManager.removeAllActivities();
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void enquireActivity(SessionToken session,
			EBPInstanceReference activity, Enquiry enquiry) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// The enquiry goes to each manager with the flag false; replyActivity below
					// mirrors this through replyEnquiry.
					worklistManager.enquireActivity(activity, enquiry, false);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void replyActivity(SessionToken session,
			EBPInstanceReference activity, Enquiry enquiry) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					worklistManager.replyEnquiry(activity, enquiry, false);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void suppressActivity(SessionToken session,
			EBPInstanceReference activity) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// Suppresses one given reference; suppressActivities resolves references from
					// node IDs and states instead.
					worklistManager.suppressActivity(activity, false);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void suppressActivities(SessionToken session,
			UUID instanceId, Collection<Integer> nodes, NodeState... nodeStates) {
		// Takes the suppress branch of deactivateInWlm, so the instance is locked for the whole
		// operation.
		deactivateInWlm(session, true, instanceId, nodes, nodeStates);
	}

	@Override
	public void promoteActivity(SessionToken session, NodeState state,
			EBPInstanceReference ebpInstanceReference, String staffAssignmentRule, QualifiedAgent agent) {
		super.sessionActive(session);
		try {
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// The staff assignment rule and agent are passed unchanged to each manager.
					worklistManager.promoteActivity(ebpInstanceReference, state, staffAssignmentRule,
							agent);
				}
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean isOnWorklist(SessionToken session,
			EBPInstanceReference activity, QualifiedAgent agent) {
		super.sessionActive(session);
		try {
			boolean ret = false;
			Set<WorklistNotification> wlManagers = getWorklistManagers();
			for (WorklistNotification worklistManager : wlManagers) {
				if (worklistManagers.contains(worklistManager)) {
					// Returns true at the first manager that reports the activity and asks no more
					// managers. The result is false when no manager reports it or none are
					// registered.
					ret |= worklistManager.isOnWorklist(session, activity, agent);
					if (ret) {
						return ret;
					}
				}
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

}
