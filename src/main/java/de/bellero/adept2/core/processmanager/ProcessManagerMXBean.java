package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

/**
 * The management bean of a ProcessManager: counts of the nodes and instances it holds.
 */
public interface ProcessManagerMXBean {

	/**
	 * @param nodeType The type of the nodes to count.
	 * @param states The states to count the nodes in.
	 * @return The number of the nodes of the given type in one of the given states.
	 */
	long getCountNodeState(int nodeType, NodeState... states);

	/**
	 * @param instType The type of the instances to count.
	 * @param statuses The execution statuses to count the instances in.
	 * @return The number of the instances of the given type in one of the given statuses.
	 */
	long getCountInstanceExecutionStatus(int instType, InstanceExecutionStatus... statuses);
}
