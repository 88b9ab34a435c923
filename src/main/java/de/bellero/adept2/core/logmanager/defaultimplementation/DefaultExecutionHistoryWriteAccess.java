package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation for {@link ExecutionHistoryWriteAccess}.
 */
public class DefaultExecutionHistoryWriteAccess implements ExecutionHistoryWriteAccess {

	/**
	 * All columns and size limits are looked up by name in this log's schema, so the column names
	 * used below must exist there.
	 */
	protected final AbstractDefaultLog executionLog;

	/**
	 * The log supplies the schema for every entry and receives every write and delete.
	 */
	protected DefaultExecutionHistoryWriteAccess(AbstractDefaultLog executionLog) {
		this.executionLog = executionLog;
	}

	/**
	 * If <code>s</code> is not <code>null</code> and longer than <code>length</code>,
	 * this method gracefully truncates the string and adds <code>"..."</code> at the end.
	 *
	 * @param s the original String
	 * @param length maximum allowed length
	 * @return the original string or a shortened string
	 */
	protected String stripString(String s, int length) {
		// The limit must be at least 3, because delete() then gets a negative start and throws
		// StringIndexOutOfBoundsException. Null and strings within the limit come back unchanged.
		if (s != null && s.length() > length) {
			StringBuilder stripped = new StringBuilder(s);
			// The result is exactly length characters: with length 10 and a 14-character string,
			// the first 7 characters stay and "..." fills positions 8 to 10.
			stripped.delete(length - 3, s.length());
			stripped.append("...");
			s = stripped.toString();
		}

		return s;
	}

	@Override
	public void logInstanceStarted(SessionToken session, long timestamp, Instance instance) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common instance columns
		fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_STARTED, session);

		// Name Columns
		fillNameColumns(entry, instance, Collections.emptyMap());

		// Write the entry
		executionLog.write(session, entry);
	}

	/**
	 * Suspend and resume entries carry no name columns. Only start, finish, failure and change
	 * write them.
	 */
	@Override
	public void logInstanceSuspended(SessionToken session, long timestamp, Instance instance) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common instance columns
		fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_SUSPENDED, session);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logInstanceResumed(SessionToken session, long timestamp, Instance instance) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common instance columns
		fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_RESUMED, session);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logInstanceFinished(SessionToken session, long timestamp, Instance instance) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common instance columns
		fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_FINISHED, session);

		// Name Columns
		fillNameColumns(entry, instance, Collections.emptyMap());

		// Write the entry
		executionLog.write(session, entry);
	}

	/**
	 * Failure entries get both an error sub-entry and the name columns, with no node name because
	 * the map is empty.
	 */
	@Override
	public void logInstanceFailed(SessionToken session, long timestamp, Instance instance, long errorCode,
			String errorState, String errorMessage) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common instance columns
		fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_FAILED, session);

		// Error
		fillErrorColumn(entry, errorCode, errorState, errorMessage);

		// Name Columns
		fillNameColumns(entry, instance, Collections.emptyMap());

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logInstanceChanged(SessionToken session, long timestamp, Instance instance) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common instance columns
		fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_CHANGED, session);

		// Name Columns
		fillNameColumns(entry, instance, Collections.emptyMap());

		// Write the entry
		executionLog.write(session, entry);
	}

	/**
	 * Sets all columns that are common for each {@link LogEntry} of instance events. Also uses
	 * {@link #fillAgentColumns(LogEntry, QualifiedAgent)} to set the agent columns.
	 *
	 * @param entry
	 *            the entry to fill
	 * @param timestamp
	 *            the timestamp
	 * @param instance
	 *            the instance
	 * @param stateChange
	 *            the state change
	 * @param session
	 *            the session to check the agent
	 */
	private void fillCommonInstanceColumns(LogEntry entry, long timestamp, Instance instance, StateChange stateChange,
			SessionToken session) {
		// Instance events carry no node or iteration columns. The agent is the session's top-level
		// agent, not a node performer.
		entry.setTimestamp("timestamp", new Timestamp(timestamp));
		entry.setUUID("instanceLogID", instance.getLogID());
		entry.setByte("stateChange", stateChange.getCode());

		// Agent
		fillAgentColumns(entry, getAgentFromSession(session));
	}

	@Override
	public void logNodeActivated(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat)
			throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_ACTIVATED);
		// This must run after fillCommonNodeColumns, which sets the node's performing agent. It
		// overwrites those columns, so an activation entry always has null agent columns.
		fillAgentColumns(entry, null);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeSelected(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat)
			throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_SELECTED);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeDeselected(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat)
			throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_DESELECTED);

		// Write the entry
		executionLog.write(session, entry);
	}

	/**
	 * nodeName must allow get(null), because fillNameColumns reads the language-independent name
	 * under the null key. Maps that reject null keys throw there.
	 */
	@Override
	public void logNodeStarted(SessionToken session, long timestamp, Instance instance, int nodeID,
			Map<String, String> nodeName, int activityRepeat) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_STARTED);

		// Name Columns
		fillNameColumns(entry, instance, nodeName);

		// Write the entry
		executionLog.write(session, entry);
	}

	/**
	 * Only suspend, finish, failure, soft reset, reset-to and savepoint flush take a client delay.
	 * The other node events always write null.
	 */
	@Override
	public void logNodeSuspended(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID,
			int activityRepeat) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, activityRepeat, StateChange.NODE_SUSPENDED);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeResumed(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat)
			throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_RESUMED);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeResetSoft(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID,
			int activityRepeat) throws DataSourceException {
		// Soft resets pass no savepoint, so arbitraryString stays unset for them.
		_logNodeReset(session, timestamp, clientDelay, instance, nodeID, activityRepeat, StateChange.NODE_RESET_SOFT,
				null);
	}

	@Override
	public void logNodeResetTo(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId,
			int activityRepeat, String savepoint) throws DataSourceException {
		// A reset entry records the resetting user, not the node performer. _logNodeReset
		// overwrites the agent columns after the common node columns are set.
		_logNodeReset(session, timestamp, clientDelay, instance, nodeId, activityRepeat, StateChange.NODE_RESET_TO,
				savepoint);
	}

	@Override
	public void logNodeResetHard(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat,
			String savepoint) throws DataSourceException {
		// Hard resets carry no client delay, so clientTimestamp is written as null.
		_logNodeReset(session, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_RESET_HARD,
				savepoint);
	}

	/**
	 * The reset state is passed in so that soft, savepoint and hard resets share one layout. Only
	 * the savepoint and client delay differ.
	 */
	private void _logNodeReset(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID,
			int activityRepeat, StateChange state, String savepoint) throws DataSourceException {
		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, activityRepeat, state);

		// Agent
		fillAgentColumns(entry, getAgentFromSession(session));

		// A null savepoint leaves arbitraryString unset rather than explicitly null.
		if (null != savepoint)
			entry.setString("arbitraryString", savepoint);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeSkipped(SessionToken session, long timestamp, Instance instance, int nodeID, int activityRepeat)
			throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, activityRepeat, StateChange.NODE_SKIPPED);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeFinished(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID,
			Map<String, String> nodeName, int activityRepeat, @Deprecated URI[] executionManagerURIs)
			throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, activityRepeat, StateChange.NODE_FINISHED);

		// Name Columns
		fillNameColumns(entry, instance, nodeName);

		// ViewOnly
		ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();
		// Only an Activity can report view-only support. Any other executable process is recorded
		// as false. The node must exist in the template, or getNode() returns nothing usable here.
		if (ebp instanceof Activity) {
			Activity activity = (Activity) ebp;
			entry.setBoolean("supportsViewOnly", activity.supportsViewOnly());
		} else {
			entry.setBoolean("supportsViewOnly", false);
		}

		// Execution manager URIs
		final int maxLength = executionLog.getSchema().getColumn("executionManagerURIs").getSizeHint();
		StringBuilder urisString = new StringBuilder();
		boolean first = true;
		// The array must not be null, or the loop throws NullPointerException. An empty array
		// yields "", not null. Two URIs a and b give "a::b", and the joined text is cut to the
		// column's size hint.
		for (java.net.URI uri : executionManagerURIs) {
			if (first) {
				first = false;
			} else {
				urisString.append("::");
			}

			urisString.append(uri.toString());
		}
		entry.setString("executionManagerURIs", this.stripString(urisString.toString(), maxLength));

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeFailed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID,
			int activityRepeat, long errorCode, String errorState, String errorMessage) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, activityRepeat, StateChange.NODE_FAILED);

		// Error
		fillErrorColumn(entry, errorCode, errorState, errorMessage);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodeSuppressed(SessionToken session, long timestamp, Instance instance, int nodeId, int activityRepeat,
			NodeState prevState) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeId, activityRepeat, StateChange.NODE_SUPPRESSED);

		// Original node state
		entry.setString("arbitraryString", prevState.name());

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logNodePromoted(SessionToken session, long timestamp, Instance instance, int nodeId, int activityRepeat,
			NodeState promState) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, null, instance, nodeId, activityRepeat, StateChange.NODE_PROMOTED);

		// Promoted node state
		entry.setString("arbitraryString", promState.name());

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void logSavepointFlushed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId,
			int activityRepeat, String savepoint) throws DataSourceException {

		// Create a new entry and set all columns
		LogEntry entry = new DefaultLogEntrySet(executionLog.getSchema()).appendEntry();

		// Common node columns
		fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeId, activityRepeat, StateChange.DATA_FLUSHED);

		// Savepoint name
		entry.setString("arbitraryString", savepoint);

		// Write the entry
		executionLog.write(session, entry);
	}

	@Override
	public void archiveInstance(SessionToken session, UUID instanceLogID) throws DataSourceException {
		// This builds the condition template "{c:instanceLogID}". formatCondition then binds the
		// id, and delete removes every entry of that instance from this log.
		String cond = String.format("{c:%s}", "instanceLogID");
		cond = executionLog.formatCondition(session, cond, instanceLogID);
		executionLog.delete(session, cond);
	}

	/**
	 * Returns the {@link QualifiedAgent} for the logged-in user.
	 *
	 * @param session
	 *            The session to check the agent.
	 * @return The agent of the user.
	 */
	private QualifiedAgent getAgentFromSession(SessionToken session) {
		try {
			// The checked SecurityTokenIntegrityException is rethrown as
			// ServiceAccessControlException. This method declares no checked exception, so that
			// exception must be unchecked and reaches the callers of every log method.
			return executionLog.getLogManager().getSessionFactory().checkAndGetTopLevelAgent(session);
		} catch (SecurityTokenIntegrityException ex) {
			String msg = "Failed to verify the security token providing the agent. " +
					"The user is not authenticated properly at the corresponding security manager.";
			throw new ServiceAccessControlException(msg, ex);
		}
	}

	/**
	 * Sets all columns that are common for each {@link LogEntry} of node events. Also uses
	 * {@link #fillAgentColumns(LogEntry, QualifiedAgent)} to set the agent columns.
	 *
	 * @param entry
	 *            the entry to fill
	 * @param timestamp
	 *            the timestamp
	 * @param clientDelay
	 *            the client time delay, or <code>null</code>
	 * @param instance
	 *            the instance
	 * @param nodeID
	 *            the node id
	 * @param activityRepeat
	 *            the activity repeat
	 * @param stateChange
	 *            the state change
	 */
	private void fillCommonNodeColumns(LogEntry entry, long timestamp, Long clientDelay, Instance instance, int nodeID,
			int activityRepeat, StateChange stateChange) {
		entry.setTimestamp("timestamp", new Timestamp(timestamp));
		// The parameter is a delay, but it is stored in clientTimestamp. Null writes an explicit
		// SQL-style null instead of leaving the column unset.
		if (null != clientDelay) {
			entry.setLong("clientTimestamp", clientDelay.longValue());
		} else {
			entry.setNull("clientTimestamp");
		}
		entry.setUUID("instanceLogID", instance.getLogID());
		entry.setInteger("nodeID", nodeID);
		entry.setInteger("iteration", activityRepeat);
		entry.setByte("stateChange", stateChange.getCode());

		// Agent
		fillAgentColumns(entry, instance.getPerformingAgent(nodeID));
	}

	/**
	 * Sets the agent columns of the given {@link LogEntry}.
	 *
	 * If <code>agent</code> is <code>null</code>, the agent columns of the {@link LogEntry} will be null.
	 *
	 * @param entry
	 *            the {@link LogEntry}
	 * @param agent
	 *            the agent to set or <code>null</code> to use null agent values.
	 */
	private void fillAgentColumns(LogEntry entry, QualifiedAgent agent) {
		if (agent != null) {
			entry.setLong("agentID", agent.getAgentID());
			entry.setLong("agentOrgPositionID", agent.getOrgPositionID());
		} else {
			entry.setNull("agentID");
			entry.setNull("agentOrgPositionID");
		}
	}

	/**
	 * Sets all name columns as well as the l10n entry set.
	 *
	 * @param entry
	 *            the entry to set the columns for.
	 * @param instance
	 *            the instance
	 * @param nodeNames
	 *            the node names
	 */
	private void fillNameColumns(LogEntry entry, Instance instance, Map<String, String> nodeNames) {
		// Template name
		String templateName = instance.getTemplate().getName();

		// Instance name
		String instanceName = instance.getName();

		// Language independent column values
		fillNameColumns(entry, templateName, instanceName, nodeNames.get(null));

		// Localized names
		Map<String, String> templatePluginData;
		// Missing localisation plugin data on the template or the instance counts as an empty map,
		// so only the other sources provide locales.
		PluginData locPd = instance.getTemplate().getPluginData("ProcessLocalisation");
		if (null != locPd) {
			templatePluginData = locPd.getPluginData();
		} else {
			templatePluginData = Collections.emptyMap();
		}
		locPd = instance.getPluginData("ProcessLocalisation");
		Map<String, String> instancePluginData;
		if (null != locPd) {
			instancePluginData = locPd.getPluginData();
		} else {
			instancePluginData = Collections.emptyMap();
		}

		// Determine the locales from the plugin data and the node names
		Set<String> locales = new HashSet<>();
		// Only keys of the form "Name.<locale>" count, and unparsable locale suffixes are skipped.
		// The locale is stored in Locale.toString() form, so "Name.de_DE" contributes "de_DE".
		for (String key : templatePluginData.keySet()) {
			if (key.startsWith("Name.")) {
				Locale locale = LocaleTools.parseLocaleString(key.substring("Name.".length()));
				if (null != locale)
					locales.add(locale.toString());
			}
		}
		for (String key : instancePluginData.keySet()) {
			if (key.startsWith("Name.")) {
				Locale locale = LocaleTools.parseLocaleString(key.substring("Name.".length()));
				if (null != locale)
					locales.add(locale.toString());
			}
		}
		// The node name keys are added as they stand. The set merges duplicates, so a locale found
		// in the template, the instance and the node names gives one l10n row.
		locales.addAll(nodeNames.keySet());
		// The null key holds the language-independent node name, which is already written to the
		// main columns, so it must not become a locale row.
		locales.remove(null);

		// Add localized names
		if (locales.size() > 0) {
			// The l10n sub-entry set is only attached when at least one locale exists. Otherwise
			// the column stays unset.
			Column l10nColumn = executionLog.getSchema().getColumn("l10n");
			DefaultLogEntrySet l10nEntry = new DefaultLogEntrySet(l10nColumn.getSubSchema());
			for (String locale : locales) {
				// Any of the three names may be missing for a given locale. That column of the row
				// then stays null.
				templateName = templatePluginData.get("Name." + locale);
				instanceName = instancePluginData.get("Name." + locale);
				String nodeName = nodeNames.get(locale);

				LogEntry localeEntry = l10nEntry.appendEntry();
				localeEntry.setString("locale", locale);
				// Truncation for locale rows uses the size hints of the top-level name columns,
				// not those of the l10n sub-schema.
				fillNameColumns(localeEntry, templateName, instanceName, nodeName);
			}
			entry.setEntrySet("l10n", l10nEntry);
		}
	}

	/**
	 * Stores the given names in an existing {@link LogEntry} of this log.
	 * <br>
	 * The three string arguments may be <code>null</code>, the {@link LogEntry} will then continue to have null values.
	 * Each string is checked for the current implementation's maximum allowed string length and, if exceeded, will be
	 * shortened to maximum size (by means of {@link #stripString(String, int)}).
	 *
	 * @param entry
	 *            the entry
	 * @param templateName
	 *            the template name
	 * @param instanceName
	 *            the instance name
	 * @param nodeName
	 *            the node name
	 */
	private void fillNameColumns(LogEntry entry, String templateName, String instanceName, String nodeName) {
		Schema schema = executionLog.getSchema();

		// Each name is cut to its own column's size hint, so the three limits may differ. A null
		// name stays null.
		int maxLength = schema.getColumn("nodeName").getSizeHint();
		entry.setString("nodeName", this.stripString(nodeName, maxLength));

		maxLength = schema.getColumn("instanceName").getSizeHint();
		entry.setString("instanceName", this.stripString(instanceName, maxLength));

		maxLength = schema.getColumn("templateName").getSizeHint();
		entry.setString("templateName", this.stripString(templateName, maxLength));
	}

	/**
	 * Stores an error in an existing {@link LogEntry} of this log.
	 * <br>
	 * The state and message may be <code>null</code>, the {@link LogEntry} will then continue to have null values. Each
	 * string is checked for the current implementation's maximum allowed string length and, if exceeded, will be
	 * shortened to maximum size (by means of {@link #stripString(String, int)}).
	 *
	 * @param entry
	 *            the {@link LogEntry}
	 * @param errorCode
	 *            the runtime error code
	 * @param errorState
	 *            the runtime error state
	 * @param errorMessage
	 *            the runtime error message
	 */
	private void fillErrorColumn(LogEntry entry, long errorCode, String errorState, String errorMessage) {
		// The error is stored as a one-row sub-entry set. Its size limits come from the error
		// sub-schema, not the top-level schema.
		Column errCol = executionLog.getSchema().getColumn("error");

		// Create a new LogEntrySet for the error and set the values
		DefaultLogEntrySet error = new DefaultLogEntrySet(errCol.getSubSchema());
		LogEntry errorEntry = error.appendEntry();
		// The code is stored as given. Only state and message are truncated, and null leaves them
		// null.
		errorEntry.setLong("code", errorCode);
		int maxLength = errCol.getSubSchema().getColumn("state").getSizeHint();
		errorEntry.setString("state", this.stripString(errorState, maxLength));
		maxLength = errCol.getSubSchema().getColumn("message").getSizeHint();
		errorEntry.setString("message", this.stripString(errorMessage, maxLength));

		entry.setEntrySet("error", error);
	}
}
