/*
 * Holds one completed node run in final fields, filled either directly or from a LogEntry of a
 * work history query. The LogEntry constructor reads every column, turns the two time columns into
 * milliseconds through getTime(), and splits the stored URI string into an array through
 * ExecutionHistoryTools. It then delegates to the full constructor. The getters only return the
 * fields.
 */
package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.ColumnName;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * One step of the work history of an agent: a node that the agent has completed, with the
 * times of its activation and completion.
 */
public class WorkHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the column holding the activation time in a work history query. */
	private static final String ACTIVATION_TIME = "activationTime";

	/** Name of the column holding the completion time in a work history query. */
	private static final String COMPLETION_TIME = "completionTime";

	private final long id;
	private final UUID instanceLogID;
	private final int nodeID;
	private final int nodeIteration;
	private final long activationTime;
	private final long completionTime;
	private final long agentID;
	private final long agentOrgPosID;
	private final String templateName;
	private final String instanceName;
	private final String nodeName;
	private final boolean supportViewOnly;
	private final URI[] executionManagerURIs;

	/**
	 * No argument is checked or copied: the ID, names and UUID are stored as given, and the URI
	 * array stays the caller's own array.
	 */
	public WorkHistoryEntry(long id, UUID instanceLogID, int nodeID, int nodeIteration, long activationTime,
			long completionTime, long agentID, long agentOrgPosID, String templateName, String instanceName,
			String nodeName, boolean supportViewOnly, URI[] executionManagerURIs) {
		this.id = id;
		this.instanceLogID = instanceLogID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
		this.activationTime = activationTime;
		this.completionTime = completionTime;
		this.agentID = agentID;
		this.agentOrgPosID = agentOrgPosID;
		this.templateName = templateName;
		this.instanceName = instanceName;
		this.nodeName = nodeName;
		this.supportViewOnly = supportViewOnly;
		this.executionManagerURIs = executionManagerURIs;
	}

	/**
	 * Creates the entry from a log entry holding the columns of a work history query: the
	 * columns of the execution history and {@value #ACTIVATION_TIME} and {@value #COMPLETION_TIME}.
	 *
	 * @throws URISyntaxException if the execution manager URIs can't be parsed
	 */
	public WorkHistoryEntry(LogEntry entry) throws URISyntaxException {
		// getTime() is called directly on both time columns, so every row must hold both times.
		// Boolean.TRUE.equals turns both a stored false and a missing value into false, so only an
		// explicit true sets supportViewOnly.
		this(entry.getLong(Column.ID_COLUMN.getName()), entry.getUUID(ColumnName.INSTANCE_LOG_ID),
				entry.getInteger(ColumnName.NODE_ID), entry.getInteger(ColumnName.ITERATION),
				entry.getTimestamp(ACTIVATION_TIME).getTime(), entry.getTimestamp(COMPLETION_TIME).getTime(),
				entry.getLong(ColumnName.AGENT_ID), entry.getLong(ColumnName.AGENT_ORGPOSITION_ID),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.TEMPLATE_NAME),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.INSTANCE_NAME),
				ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.NODE_NAME),
				Boolean.TRUE.equals(ExecutionHistoryTools.getBooleanNullSafe(entry, ColumnName.SUPPORTS_VIEW_ONLY)),
				ExecutionHistoryTools.splitExecutionManagerURIsNullSafe(
						ExecutionHistoryTools.getStringNullSafe(entry, ColumnName.EXECUTION_MANAGER_URIS)));
	}

	/**
	 * The ID is read from the generic ID column, not from a column of the execution history.
	 */
	public long getId() {
		return id;
	}

	public UUID getInstanceLogID() {
		return instanceLogID;
	}

	public int getNodeID() {
		return nodeID;
	}

	/**
	 * Filled from the ITERATION column of the execution history.
	 */
	public int getNodeIteration() {
		return nodeIteration;
	}

	/** @return the time of the node's activation in milliseconds since the epoch */
	public long getActivationTime() {
		return activationTime;
	}

	/** @return the time of the node's completion in milliseconds since the epoch */
	public long getCompletionTime() {
		return completionTime;
	}

	public long getAgentID() {
		return agentID;
	}

	public long getAgentOrgPosID() {
		return agentOrgPosID;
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

	/**
	 * Returns false both for a stored false and for a missing value, because the LogEntry
	 * constructor keeps only an explicit true.
	 */
	public boolean getSupportViewOnly() {
		return supportViewOnly;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes this entry.
	 */
	public URI[] getExecutionManagerURIs() {
		return executionManagerURIs;
	}
}
