/*
 * Implements every write call of ExecutionHistoryWriteAccess as an empty method, so each state
 * change is accepted and dropped without any argument being read. No call throws the declared
 * DataSourceException, and none keeps state. One instance can therefore serve any number of
 * callers and threads.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Null-pattern write access of the {@link NullExecutionHistory}: every write is ignored.
 */
public class NullExecutionHistoryWriteAccess implements ExecutionHistoryWriteAccess {

	/**
	 * Because no argument is read, a null session or instance and any timestamp are accepted, here
	 * and in every other method.
	 */
	@Override
	public void logInstanceStarted(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logInstanceSuspended(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logInstanceResumed(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logInstanceFinished(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * The error code, state and message are dropped with the rest, so a failure leaves no trace
	 * through this class.
	 */
	@Override
	public void logInstanceFailed(SessionToken session, long timestamp, Instance instance, long errorCode, String errorState, String errorMessage) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logInstanceChanged(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * nodeID and activityRepeat are not checked, so negative or unknown nodes pass silently.
	 */
	@Override
	public void logNodeActivated(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeSelected(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeDeselected(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * The nodeName map is neither read nor kept, so it stays entirely with the caller.
	 */
	@Override
	public void logNodeStarted(SessionToken session, long timestamp, Instance instance, int nodeID, Map<String, String> nodeName, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * clientDelay may be null or any value; it is ignored like the other arguments.
	 */
	@Override
	public void logNodeSuspended(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeResumed(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeResetSoft(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * The savepoint string is ignored, so no reset-to target is recorded.
	 */
	@Override
	public void logNodeResetTo(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId, int activityRepeat, String savepoint) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeResetHard(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat, String savepoint) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeSkipped(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * The deprecated executionManagerURIs array is not read, so passing null has the same effect
	 * as passing URIs.
	 */
	@Override
	public void logNodeFinished(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, Map<String, String> nodeName, int activityRepeat, @Deprecated URI[] executionManagerURIs) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodeFailed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int activityRepeat, long errorCode, String errorState, String errorMessage) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * The NodeState argument is discarded, here as in logNodePromoted.
	 */
	@Override
	public void logNodeSuppressed(SessionToken session, long timestamp, Instance instance, int nodeId, int activityRepeat, NodeState prevState) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logNodePromoted(SessionToken session, long timestamp, Instance instance, int nodeId, int activityRepeat, NodeState promState) throws DataSourceException {
		// nothing is logged
	}

	@Override
	public void logSavepointFlushed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId, int activityRepeat, String savepoint) throws DataSourceException {
		// nothing is logged
	}

	/**
	 * Archiving does nothing either, so the same UUID can be passed repeatedly with no effect.
	 */
	@Override
	public void archiveInstance(SessionToken session, UUID instanceLogID) throws DataSourceException {
		// nothing is logged
	}
}
