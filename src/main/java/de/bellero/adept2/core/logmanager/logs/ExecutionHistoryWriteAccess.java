/*
 * Declares one write call per state change of a process instance or of one of its nodes. Each call
 * takes the session, the time of the change and the instance, and the node calls add the node ID
 * and its activity repeat. Every call may throw DataSourceException, so callers must handle a
 * failed write. NullExecutionHistoryWriteAccess implements every call as a no-op.
 */
package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Writes the state changes of instances and nodes into the {@link ExecutionHistory}.
 */
public interface ExecutionHistoryWriteAccess {

	/**
	 * The timestamp is a parameter of every log call, so the caller supplies the time of the
	 * change.
	 */
	void logInstanceStarted(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	void logInstanceSuspended(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	void logInstanceResumed(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	void logInstanceFinished(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	/**
	 * Of the instance calls, only the failure carries error details: a numeric code, an error
	 * state and a message.
	 */
	void logInstanceFailed(SessionToken session, long timestamp, Instance instance, long errorCode, String errorState, String errorMessage) throws DataSourceException;

	void logInstanceChanged(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	/**
	 * All node calls take nodeID and activityRepeat; the calls from here to logNodeDeselected
	 * carry nothing more.
	 */
	void logNodeActivated(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	void logNodeSelected(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	void logNodeDeselected(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	/**
	 * Only the start and the finish of a node carry its name, as a map of strings to strings.
	 */
	void logNodeStarted(SessionToken session, long timestamp, Instance instance, int nodeID, Map<String, String> nodeName, int activityRepeat) throws DataSourceException;

	/**
	 * clientDelay is a boxed Long, so it can hold null; it appears only in the suspend, soft
	 * reset, reset-to, finish, fail and savepoint-flush calls.
	 */
	void logNodeSuspended(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	void logNodeResumed(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	void logNodeResetSoft(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	/**
	 * Reset-to, hard reset and savepoint flush each name a savepoint as a string.
	 */
	void logNodeResetTo(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId, int activityRepeat, String savepoint) throws DataSourceException;

	void logNodeResetHard(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat, String savepoint) throws DataSourceException;

	void logNodeSkipped(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException;

	void logNodeFinished(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, Map<String, String> nodeName, int activityRepeat, @Deprecated URI[] executionManagerURIs) throws DataSourceException;

	void logNodeFailed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int activityRepeat, long errorCode, String errorState, String errorMessage) throws DataSourceException;

	/**
	 * Suppression and promotion each take one extra NodeState, prevState and promState.
	 */
	void logNodeSuppressed(SessionToken session, long timestamp, Instance instance, int nodeId, int activityRepeat, NodeState prevState) throws DataSourceException;

	void logNodePromoted(SessionToken session, long timestamp, Instance instance, int nodeId, int activityRepeat, NodeState promState) throws DataSourceException;

	void logSavepointFlushed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId, int activityRepeat, String savepoint) throws DataSourceException;

	/**
	 * Unlike the log calls, archiving takes neither a timestamp nor an instance, only the UUID of
	 * the instance log.
	 */
	void archiveInstance(SessionToken session, UUID instanceLogID) throws DataSourceException;

}
