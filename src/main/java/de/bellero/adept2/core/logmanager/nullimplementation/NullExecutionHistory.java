/*
 * Provides an execution history that reports the standard ExecutionHistory name and column schema
 * but answers no reads. Every query, count and error lookup throws UnsupportedOperationException
 * instead of returning an empty list, zero or null. Only getName, getSchema and getWriteAccess
 * return values. Callers can therefore inspect the log's shape and obtain a writer, but any
 * attempt to read history fails at runtime. That exception is unchecked, so code that catches only
 * DataSourceException will not stop it.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NullExecutionHistory extends AbstractNullLog implements ExecutionHistory {
	
	
	/**
	 * Created once per NullExecutionHistory and never reassigned, so repeated getWriteAccess calls
	 * on one instance return the same object.
	 */
	protected final ExecutionHistoryWriteAccess writeAccess = new NullExecutionHistoryWriteAccess();

	@Override
	public String getName() {
		// Returns the interface constant, so this log is named exactly like any other
		// ExecutionHistory.
		return NAME;
	}

	@Override
	public Schema getSchema() {
		// Returns the shared static schema, so column names and types match what ExecutionHistory
		// declares for every implementation.
		return SCHEMA;
	}
	
	@Override
	public List<ExecutionHistoryEntry> readHistory(SessionToken session, String whereClause, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales) throws DataSourceException {
		// Throws rather than returning an empty list, so an unavailable history cannot be mistaken
		// for an instance with no recorded state changes.
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken session, UUID instanceLogID, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public long countInstanceHistoryEntries(SessionToken session, UUID instanceLogID) throws DataSourceException {
		// Throws rather than returning 0, so callers never receive a count that looks real.
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID, long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
		// This and the other three readCompletedSteps overloads throw for any argument, including
		// null sessions or empty position collections, because the arguments are never examined.
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs, long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public LogEntrySet readPreviousSteps(SessionToken session, UUID instanceLogID, int nodeId, int nodeIteration) throws DataSourceException {
		// Node state history is refused in the same way, with no check of the node ID or iteration
		// ranges.
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public LogEntry readInstanceErrorInformation(SessionToken session, UUID instanceLogID) throws DataSourceException {
		// All four error lookups throw instead of returning null, so a missing error entry cannot
		// be confused with an unsupported lookup.
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public LogEntrySet readAllInstanceErrorInformation(SessionToken session, UUID instLogId) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public LogEntry readNodeErrorInformation(SessionToken session, UUID instanceLogID, int nodeID, int nodeIteration) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public LogEntrySet readAllNodeErrorInformation(SessionToken session, UUID instanceLogId, int nodeId, int iteration) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
	
	@Override
	public ExecutionHistoryWriteAccess getWriteAccess() {
		// Hands out the single writer held by this instance.
		return writeAccess;
	}

	
}
