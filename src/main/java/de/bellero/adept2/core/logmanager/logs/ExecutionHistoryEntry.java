/*
 * Holds one state change as an immutable, serializable value, built either field by field or from
 * a LogEntry of the execution history log. The LogEntry constructor reads each column through
 * ExecutionHistoryTools and hands the results to the full constructor, which only stores them. The
 * getters return the stored values as they are.
 */
package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.ColumnName;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * One entry of the {@link ExecutionHistory}: a state change of an instance or a node.
 * Columns that do not apply to the state change are null.
 */
public class ExecutionHistoryEntry implements Serializable {

	/**
	 * Stays the same when the fields change, so a version check does not reject serialized entries
	 * written with a different set of fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Read from the generic ID column rather than from an execution history column; as a primitive
	 * it always has a value.
	 */
	private final long id;
	/**
	 * Milliseconds since the epoch, converted from the column's timestamp object when the entry is
	 * built from a LogEntry.
	 */
	private final long timestamp;
	private final UUID instanceLogID;
	private final Integer nodeID;
	private final Integer nodeIteration;
	private final StateChange stateChange;
	private final Long agentID;
	private final Long agentOrgPosID;
	private final Long clientDelay;
	private final String arbitraryString;
	private final String templateName;
	private final String instanceName;
	private final String nodeName;
	private final Boolean supportViewOnly;
	private final Long errorCode;
	private final String errorState;
	private final String errorMessage;
	/**
	 * Split out of a single string column; the array is stored and handed out as is, not copied,
	 * so changes made by a holder show up in this entry.
	 */
	private final URI[] executionManagerURIs;

	/**
	 * Stores every argument without checks. Several neighbouring parameters share a type (Long and
	 * String runs), so swapping two still compiles; keep the order in step with the LogEntry
	 * constructor.
	 */
	public ExecutionHistoryEntry(long id, long timestamp, UUID instanceLogID, Integer nodeID, Integer nodeIteration,
			StateChange stateChange, Long agentID, Long agentOrgPosID, Long clientDelay, String arbitraryString,
			String templateName, String instanceName, String nodeName, Boolean supportViewOnly, Long errorCode,
			String errorState, String errorMessage, URI[] executionManagerURIs) {
		this.id = id;
		this.timestamp = timestamp;
		this.instanceLogID = instanceLogID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
		this.stateChange = stateChange;
		this.agentID = agentID;
		this.agentOrgPosID = agentOrgPosID;
		this.clientDelay = clientDelay;
		this.arbitraryString = arbitraryString;
		this.templateName = templateName;
		this.instanceName = instanceName;
		this.nodeName = nodeName;
		this.supportViewOnly = supportViewOnly;
		this.errorCode = errorCode;
		this.errorState = errorState;
		this.errorMessage = errorMessage;
		this.executionManagerURIs = executionManagerURIs;
	}

	/**
	 * Creates the entry from a log entry of the execution history, see {@link ExecutionHistory#SCHEMA}.
	 * The error columns are taken from the first entry of the nested error set.
	 *
	 * @throws URISyntaxException if the execution manager URIs can't be parsed
	 */
	public ExecutionHistoryEntry(LogEntry entry) throws URISyntaxException {
		// Id, timestamp and state change are read directly, without the null-safe helpers, so they
		// are treated as always present; every other column goes through an ExecutionHistoryTools
		// helper, which matches their boxed field types. The state change is stored as a byte and
		// mapped to its StateChange constant.
		this(entry.getLong(Column.ID_COLUMN.getName()), entry.getTimestamp(ColumnName.TIMESTAMP).getTime(),
				ExecutionHistoryTools.getUuidNullSafe(entry, ColumnName.INSTANCE_LOG_ID),
				ExecutionHistoryTools.getIntegerNullSafe(entry, ColumnName.NODE_ID),
				ExecutionHistoryTools.getIntegerNullSafe(entry, ColumnName.ITERATION),
				StateChange.valueOf(entry.getByte(ColumnName.STATE_CHANGE)),
				ExecutionHistoryTools.getLongNullSafe(entry, ColumnName.AGENT_ID),
				ExecutionHistoryTools.getLongNullSafe(entry, ColumnName.AGENT_ORGPOSITION_ID),
				ExecutionHistoryTools.getLongNullSafe(entry, ColumnName.CLIENT_DELAY),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.ARBITRARY_STRING),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.TEMPLATE_NAME),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.INSTANCE_NAME),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.NODE_NAME),
				ExecutionHistoryTools.getBooleanNullSafe(entry, ColumnName.SUPPORTS_VIEW_ONLY),
				ExecutionHistoryTools.getLongEntryNullSafe(entry, ColumnName.ERROR, ColumnName.ERROR_CODE),
				ExecutionHistoryTools.getStringEntryNullSafe(entry, ColumnName.ERROR, ColumnName.ERROR_STATE),
				ExecutionHistoryTools.getStringEntryNullSafe(entry, ColumnName.ERROR, ColumnName.ERROR_MESSAGE),
				ExecutionHistoryTools.splitExecutionManagerURIsNullSafe(
						ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.EXECUTION_MANAGER_URIS)));
	}

	public long getId() {
		return id;
	}

	/** @return the time of the state change in milliseconds since the epoch */
	public long getTimestamp() {
		return timestamp;
	}

	public UUID getInstanceLogID() {
		return instanceLogID;
	}

	public Integer getNodeID() {
		return nodeID;
	}

	public Integer getNodeIteration() {
		return nodeIteration;
	}

	public StateChange getStateChange() {
		return stateChange;
	}

	public Long getAgentID() {
		return agentID;
	}

	public Long getAgentOrgPosID() {
		return agentOrgPosID;
	}

	public Long getClientDelay() {
		return clientDelay;
	}

	public String getArbitraryString() {
		return arbitraryString;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public Boolean getSupportViewOnly() {
		return supportViewOnly;
	}

	public Long getErrorCode() {
		return errorCode;
	}

	public String getErrorState() {
		return errorState;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the stored array itself, so changes to it alter this entry.
	 */
	public URI[] getExecutionManagerURIs() {
		return executionManagerURIs;
	}
}
