package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;

/**
 * MXBean of the execution history: counts the state changes of the last time spans.
 */
public interface ExecutionHistoryMXBean {

	/**
	 * @param timespans the time spans in milliseconds, counted back from now
	 * @param stateChanges the node state changes to count; none for all
	 * @return for each time span the number of node state changes
	 */
	long[] getCountNodeStateChange(long[] timespans, StateChange... stateChanges);

	/**
	 * @param timespans the time spans in milliseconds, counted back from now
	 * @param stateChanges the instance state changes to count; none for all
	 * @return for each time span the number of instance state changes
	 */
	long[] getCountInstanceExecutionStatusChange(long[] timespans, StateChange... stateChanges);

}
