package de.bellero.adept2.core.processmanager.storage.transientstorage;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.transientprocessmanager.TransientProcessManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Provides MBeans for a ProcessManager instance managing processes that are stored only transiently.
 *
 */
public class TransientPmMXBean extends AbstractSubService<TransientProcessManager> implements ProcessManagerMXBean {

	/**
	 * Stores the transient process template and instance storages.
	 */
	protected final TransientStorage ts;

	/**
	 * @param pm
	 *          The process manager that manages the managed storage.
	 * @param ts
	 *          The transient process template and instance storages for the process manager.
	 */
	public TransientPmMXBean(TransientProcessManager pm, TransientStorage ts) {
		// The storage is read directly by the counting methods. It is not obtained through the
		// process manager.
		super(pm);
		this.ts = ts;
	}

	/**
	 * Returns the number of nodes in the specified state of the process instances stored in this process storage.
	 * <p>
	 * If no <code>states</code> are provided, the number of process nodes with any state is counted.
	 *
	 * @param nodeType
	 *          The bit flags of the types of process nodes of interest: 1 activities, 2 decision activities, 4 embedded
	 *          processes, 8 referenced processes, 0x10 cloned embedded processes, 0x20 cloned referenced processes.
	 *          If multiple flags are provided the sum of all specified types is returned.
	 * @param states
	 *          The process node states to consider.
	 * @return The number of nodes of the specified types in the specified states.
	 * @see NodeState
	 */
	@Override
	public long getCountNodeState(final int nodeType, NodeState... states) {
		// A null or empty argument means that nodes in every state are counted.
		if (states == null || states.length <= 0) {
			states = NodeState.values();
		}
		ArgChecks.noNulls(states, "states");

		// Instances that are neither running nor softly suspended or aborted only contribute nodes
		// in NS_ENQUIRED, and only if that state was requested.
		final NodeState[] allStatuses;
		if (ArrayTools.contains(states, NodeState.NS_ENQUIRED)) {
			allStatuses = new NodeState[] { NodeState.NS_ENQUIRED };
		} else {
			allStatuses = new NodeState[0];
		}
		// Softly suspended or aborted instances also contribute NS_RUNNING nodes. For example,
		// requesting NS_RUNNING and NS_ENQUIRED gives both states here, but only NS_ENQUIRED for
		// other non-running instances.
		NodeState[] softStatuses = allStatuses;
		if (ArrayTools.contains(states, NodeState.NS_RUNNING)) {
			softStatuses = ArrayTools.join(new NodeState[] { NodeState.NS_RUNNING }, softStatuses);
		}
		this.service.logMethodEntry("TransientPmMXBean.getCountNodeState()", null, "method entry");
		try {
			long ret = 0;
			ts.lock.readLock().lock();
			final Collection<ExecutableInstance> insts;
			final Map<UUID, InstanceStatus> statuses;
			try {
				// Copies are taken under the read lock, so the loop below works on a fixed
				// snapshot. The lock is only re-acquired per instance, which keeps writers from
				// being blocked for the whole count.
				insts = new HashSet<>(ts.instances.values());
				statuses = new HashMap<>(ts.allInstanceStatus);
			} finally {
				ts.lock.readLock().unlock();
			}

			for (final ExecutableInstance inst : insts) {
				NodeState[] relevants = null;
				final InstanceStatus status = statuses.get(inst.getID());
				// An instance with no status entry contributes no nodes.
				if (status != null) {
					if (InstanceExecutionStatus.IE_RUNNING == status.getExecutionStatus()) {
						relevants = states;
					} else if (InstanceExecutionStatus.IE_SOFTLY_SUSPENDED == status.getExecutionStatus()
							|| InstanceExecutionStatus.IE_SOFTLY_ABORTED == status.getExecutionStatus()) {
						relevants = softStatuses;
					} else {
						relevants = allStatuses;
					}
				}
				if (relevants != null && relevants.length > 0) {
					// Reading template nodes is done under the read lock, one instance at a time.
					ts.lock.readLock().lock();
					try {
						final Template t = inst.getTemplate();
						for (final int curr : inst.getNodesInState(relevants)) {
							ExecutableBusinessProcess ebp = t.getNode(curr).getExecutableBusinessProcess();
							// Nodes without an executable business process are never counted.
							if (ebp == null) {
								continue;
							}
							// DecisionActivity is tested before Activity, so a node matching both
							// is counted only under flag 2. Each node is counted at most once,
							// whatever flags are set.
							if (ebp instanceof DecisionActivity) {
								if ((2 & nodeType) != 0) {
									ret++;
								}
							} else if (ebp instanceof Activity) {
								if ((1 & nodeType) != 0) {
									ret++;
								}
							} else if (ebp instanceof EmbeddedProcess) {
								if ((4 & nodeType) != 0) {
									ret++;
								}
							} else if (ebp instanceof ReferencedProcess) {
								if ((8 & nodeType) != 0) {
									ret++;
								}
							} else if (ebp instanceof VariableParallelismEBP) {
								// A variable parallelism node is counted by the type of its
								// light-weight process, under 0x10 or 0x20. Any other light-weight
								// process type is not counted.
								ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
								if (ebp instanceof EmbeddedProcess) {
									if ((0x10 & nodeType) != 0) {
										ret++;
									}
								} else if (ebp instanceof ReferencedProcess) {
									if ((0x20 & nodeType) != 0) {
										ret++;
									}
								}
							}
						}
					} finally {
						ts.lock.readLock().unlock();
					}
				}
			}
			return ret;
		} finally {
			this.service.logMethodExit("method exit");
		}
	}

	/**
	 * Counts instances in the given execution statuses (all statuses if none are given). The
	 * instType bit flags are: 1 root instances, 2 forked referenced, 4 embedded, 8 non-forked
	 * referenced, 0x10 cloned embedded, 0x20 cloned non-forked referenced, 0x40 cloned forked
	 * referenced. For example, 0x22 counts forked referenced and cloned non-forked referenced
	 * instances.
	 */
	@Override
	public long getCountInstanceExecutionStatus(final int instType, InstanceExecutionStatus... statuses) {
		if (statuses == null || statuses.length <= 0) {
			statuses = InstanceExecutionStatus.values();
		}
		ArgChecks.noNulls(statuses, "statuses");
		this.service.logMethodEntry("TransientPmMXBean.getCountInstanceExecutionStatus()", null, "method entry");
		try {
			long ret = 0;
			// A set makes the per-status lookup independent of the number of statuses passed.
			final Collection<InstanceExecutionStatus> execStatuses = ArrayTools.toSet(statuses);
			ts.lock.readLock().lock();
			final Collection<InstanceStatus> statusColl;
			final Map<UUID, ExecutableInstance> insts;
			try {
				// Snapshot under the read lock, as in getCountNodeState.
				statusColl = new HashSet<>(ts.allInstanceStatus.values());
				insts = new HashMap<>(ts.instances);
			} finally {
				ts.lock.readLock().unlock();
			}

			for (final InstanceStatus curr : statusColl) {
				ts.lock.readLock().lock();
				try {
					if (execStatuses.contains(curr.getExecutionStatus())) {
						ExecutableInstance inst = insts.get(curr.getInstanceID());
						final EBPInstanceReference nodeRef = inst.getParentEBPReference();
						if (nodeRef == null) {
							// root
							if ((1 & instType) != 0) {
								ret++;
							}
						} else {
							// A subinstance is classified by the type of its parent node in the
							// parent instance's template.
							inst = insts.get(nodeRef.getInstanceID());
							Template t = inst.getTemplate();
							ExecutableBusinessProcess ebp = t.getNode(nodeRef.getNodeID()).getExecutableBusinessProcess();
							if (ebp != null) {
								if (ebp instanceof EmbeddedProcess) {
									if ((4 & instType) != 0) {
										ret++;
									}
								} else if (ebp instanceof ReferencedProcess) {
									if ((8 & instType) != 0 && !((ReferencedProcess) ebp).fork()) {
										ret++;
									} else if ((2 & instType) != 0 && ((ReferencedProcess) ebp).fork()) {
										ret++;
									}
								} else if (ebp instanceof VariableParallelismEBP) {
									ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
									if (ebp instanceof EmbeddedProcess) {
										// cloned embedded process
										if ((0x10 & instType) != 0) {
											ret++;
										}
									} else if (ebp instanceof ReferencedProcess) {
										// cloned referenced process
										if ((0x20 & instType) != 0 && !((ReferencedProcess) ebp).fork()) {
											ret++;
										} else if ((0x40 & instType) != 0 && ((ReferencedProcess) ebp).fork()) {
											ret++;
										}
									}
								}
							}
						}
					}
				} finally {
					ts.lock.readLock().unlock();
				}
			}
			return ret;
		} finally {
			this.service.logMethodExit("method exit");
		}
	}
}
