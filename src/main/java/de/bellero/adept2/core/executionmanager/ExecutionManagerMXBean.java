/*
 * Management statistics: given time spans and a node or instance type, both methods count the
 * requested state changes and return the counts as an array.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;

/**
 * Schnittstelle.
 */
public interface ExecutionManagerMXBean {

  long[] getCountNodeStateChange(long[] timespans, int nodeType, ExecutionHistory.StateChange... stateChanges);

  long[] getCountInstanceExecutionStatusChange(long[] timespans, int instType, ExecutionHistory.StateChange... stateChanges);
}
