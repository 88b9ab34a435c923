package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * <p><b>ExecutionHistory</b> is a{@link Log} where every state change which was completed successfully is written.
 * Every line has the following properties (columns):
 * <ul>
 * <li><code>{@value ColumnName#TIMESTAMP}</code> {@link DataType#TIMESTAMP}: 	Timestamp of DB insertion</li>
 * <li><code>{@value ColumnName#INSTANCE_LOG_ID}</code> {@link DataType#UUID}: Process instance log ID that triggered this update.</li>
 * <li><code>{@value ColumnName#NODE_ID}</code> {@link DataType#INTEGER}: Node ID affected, if applicable</li>
 * <li><code>{@value ColumnName#ITERATION}</code> {@link DataType#INTEGER}: Node iteration affected, if applicable</li>
 * <li><code>{@value ColumnName#STATE_CHANGE}</code> DataType#BYTE}: Type of state change</li>
 * <li><code>{@value ColumnName#AGENT_ID}</code> {@link DataType#LONG}: {@link Agent} ID who triggered this update. null if called by system.</li>
 * <li><code>{@value ColumnName#AGENT_ORGPOSITION_ID}</code> {@link DataType#LONG}: {@link OrgPosition} where {@link Agent} performed this update. null if called by system.</li>
 * <li><code>{@value ColumnName#CLIENT_DELAY}</code> {@link DataType#LONG}: The difference (in milliseconds) between latest client sync time (start) and {@link ColumnName#TIMESTAMP}.</li>
 * <li><code>{@value ColumnName#ARBITRARY_STRING}</code> {@link DataType#STRING} (size 1000): Only for successful {@link StateChange#NODE_ACTIVATED}:
 * 			String representation of arbitrary and non-translatable summary regarding activated node activities (archive, PP, registered program, etc...)</li>
 * <li><code>{@value ColumnName#NODE_NAME}</code> {@link DataType#STRING} (size 254): Node name affected, if applicable. DEPRECATED! Use {@link ColumnName#l10n} instead!</li>
 * <li><code>{@value ColumnName#INSTANCE_NAME}</code> {@link DataType#STRING} (size 1000): Instance name affected. DEPRECATED! Use {@link ColumnName#l10n} instead!</li>
 * <li><code>{@value ColumnName#TEMPLATE_NAME}</code> {@link DataType#STRING} (size 254): Template name of instance affected, if applicable. DEPRECATED! Use {@link ColumnName#l10n} instead!</li>
 * <li><code>{@value ColumnName#EXECUTION_MANAGER_URIS}</code> {@link DataType#STRING} (size 4000):
 *         	For successful {@link StateChange#INSTANCE_STARTED} and {@link StateChange#INSTANCE_RESUMED}:
 * 			Replication for which ExecutionManagers can be known. Holds
 * 			the URIs (with protocol) delimited by "::" in string representation.<br>
 *          For successful {@link StateChange#INSTANCE_SUSPENDED}:
 *          This parameter holds the URI (with protocol) of the ExecutionManager
 *          which cleaned the transient data of that process instance. So only this one ExecutionManager
 *          knows up to which node the process instance has been executed. Here the
 *          delimiter "::" is omitted.
 *          </li>
 * <li><code>{@value ColumnName#ERROR}</code> {@link DataType#NESTED}: For failed {@link StateChange}s here are the details of the error information stored per node!
 * 		 <ul>
 * 			<li><code>{@value ColumnName#ERROR_CODE}</code> {@link DataType#LONG} ArisFlowErrorCode of the error</li>
 * 			<li><code>{@value ColumnName#ERROR_STATE}</code> {@link DataType#STRING} (size 4000) The error state</li>
 * 			<li><code>{@value ColumnName#ERROR_MESSAGE}</code> {@link DataType#STRING} (size 10000) A error message describing the error</li>
 * 		</ul>
 * </li>
 *
 * <li><code>{@value ColumnName#l10n}</code> {@link DataType#NESTED} List of translatable meta information in different languages</li>
 * 		 <ul>
 * 			<li><code>{@value ColumnName#LOCALE}</code> {@link DataType#STRING} (size 15): Locale of texts in l10n</li>
 * 			<li><code>{@value ColumnName#NODE_NAME}</code> {@link DataType#STRING} (size 254): Node name affected, if applicable</li>
 * 			<li><code>{@value ColumnName#INSTANCE_NAME}</code> {@link DataType#STRING} (size 1000): Instance name affected</li>
 * 			<li><code>{@value ColumnName#TEMPLATE_NAME}</code> {@link DataType#STRING} (size 254): Template name of instance affected, if applicable</li>
 * 		</ul>
 *
 * </ul>
 */
@ProxyAllow
public interface ExecutionHistory extends Log {

	/**
	 * Name under which this log is known; NullExecutionHistory.getName() returns it unchanged.
	 */
	String NAME = "ExecutionHistory";

	/**
	 * The schema of the execution history log.
	 */
	public static final Schema SCHEMA = new Schema(
		 new Column(ColumnName.TIMESTAMP, 					DataType.TIMESTAMP),
		 new Column(ColumnName.INSTANCE_LOG_ID, 			DataType.UUID),
		 new Column(ColumnName.NODE_ID, 					DataType.INTEGER),
		 new Column(ColumnName.ITERATION, 					DataType.INTEGER),
		 new Column(ColumnName.STATE_CHANGE, 				DataType.BYTE),
		 new Column(ColumnName.AGENT_ID, 					DataType.LONG),
		 new Column(ColumnName.AGENT_ORGPOSITION_ID, 	DataType.LONG),
		 new Column(ColumnName.CLIENT_DELAY, 				DataType.LONG),
		 new Column(ColumnName.ARBITRARY_STRING, 			1000),
		 new Column(ColumnName.NODE_NAME, 					254), 	// DEPRECATED! Use ColumnName.l10n instead!
		 new Column(ColumnName.INSTANCE_NAME, 				1000),	// DEPRECATED! Use ColumnName.l10n instead!
		 new Column(ColumnName.TEMPLATE_NAME, 				254),	// DEPRECATED! Use ColumnName.l10n instead!
		 new Column(ColumnName.SUPPORTS_VIEW_ONLY,			DataType.BOOLEAN),
		 new Column(ColumnName.EXECUTION_MANAGER_URIS, 4000),
		 new Column(ColumnName.ERROR,
			new Schema(
				new Column(ColumnName.ERROR_CODE,			 DataType.LONG),
				new Column(ColumnName.ERROR_STATE,			 4000),
				new Column(ColumnName.ERROR_MESSAGE,		10000)
			)
		),
		new Column(ColumnName.l10n,
			new Schema(
				new Column(ColumnName.LOCALE,			 			 15),
				new Column(ColumnName.NODE_NAME,					254),
				new Column(ColumnName.INSTANCE_NAME,			1000),
				new Column(ColumnName.TEMPLATE_NAME,			 254)
			)
		)
	);

	/**
	 * Column names used in SCHEMA and in its nested schemas. The string values are the stored
	 * names, so changing one changes which column a condition or a reader matches. The constant
	 * names do not change what is stored.
	 */
	public static final class ColumnName {

		public static final String TIMESTAMP 					= "timestamp";
		public static final String INSTANCE_LOG_ID 			= "instanceLogID";
		public static final String NODE_ID 					= "nodeID";
		public static final String ITERATION 					= "iteration";
		public static final String STATE_CHANGE 				= "stateChange";
		public static final String AGENT_ID 					= "agentID";
		public static final String AGENT_ORGPOSITION_ID 	= "agentOrgPositionID";
		/**
		 * The stored name is "clientTimestamp", although the column holds a delay in milliseconds.
		 * Conditions must use this string.
		 */
		public static final String CLIENT_DELAY 				= "clientTimestamp";
		public static final String ARBITRARY_STRING 			= "arbitraryString";
		/**
		 * NODE_NAME, INSTANCE_NAME and TEMPLATE_NAME are each used twice: as top-level columns and
		 * again inside the l10n nested schema.
		 */
		public static final String NODE_NAME 					= "nodeName";
		public static final String INSTANCE_NAME 				= "instanceName";
		public static final String TEMPLATE_NAME 				= "templateName";
		/**
		 * Declared in SCHEMA as a BOOLEAN column between TEMPLATE_NAME and EXECUTION_MANAGER_URIS.
		 */
		public static final String SUPPORTS_VIEW_ONLY		= "supportsViewOnly";
		public static final String EXECUTION_MANAGER_URIS	= "executionManagerURIs";
		public static final String ERROR							= "error";
		/**
		 * "code", "state" and "message" only mean something inside the nested ERROR schema. They
		 * are not top-level columns.
		 */
		public static final String ERROR_CODE					= "code";
		public static final String ERROR_STATE					= "state";
		public static final String ERROR_MESSAGE 				= "message";
		/**
		 * Named in lower case, like its value. It is the nested column holding one row per LOCALE.
		 */
		public static final String	l10n							= "l10n";
		public static final String	LOCALE						= "locale";

		/**
		 * This class is a holder for constants only.
		 */
		private ColumnName() {
			// prevent instantiation
		}

	}

	/**
	 * Type of state change.
	 */
	public static enum StateChange {
		/**
		 * Each code is written to the BYTE column STATE_CHANGE, so an existing code must not be
		 * changed or given to another constant. Instance changes use 0x01 to 0x06, node changes
		 * 0x0b to 0x20, and DATA_FLUSHED uses 0x65. Every code is below 0x80, so the byte casts
		 * never produce a negative value.
		 */
		INSTANCE_STARTED			((byte) 0x01),
		INSTANCE_SUSPENDED		((byte) 0x02),
		INSTANCE_RESUMED			((byte) 0x03),
		INSTANCE_FINISHED			((byte) 0x04),
		INSTANCE_FAILED			((byte) 0x05),
		INSTANCE_CHANGED			((byte) 0x06),
		NODE_ACTIVATED				((byte) 0x0b),
		NODE_SELECTED				((byte) 0x0c),
		NODE_DESELECTED			((byte) 0x0d),
		NODE_STARTED				((byte) 0x0e),
		NODE_SUSPENDED				((byte) 0x0f),
		NODE_RESUMED				((byte) 0x10),
		/**
		 * The reset codes 0x14 to 0x16 are declared before NODE_SKIPPED (0x11), so declaration
		 * order is not code order. ordinal() differs from getCode(): NODE_SKIPPED has ordinal 15
		 * but code 0x11 = 17. Persist and compare only getCode().
		 */
		NODE_RESET_HARD			((byte) 0x14),
		NODE_RESET_SOFT			((byte) 0x15),
		NODE_RESET_TO				((byte) 0x16),
		NODE_SKIPPED				((byte) 0x11),
		NODE_FINISHED				((byte) 0x12),
		NODE_FAILED					((byte) 0x13),
		NODE_SUPPRESSED			((byte) 0x1f),
		NODE_PROMOTED				((byte) 0x20),
		/**
		 * 0x65 = 101, well apart from the instance and node ranges.
		 */
		DATA_FLUSHED				((byte) 0x65);

		/**
		 * Persisted value; see StateChange.valueOf(byte) for the reverse mapping.
		 */
		private final byte code;

		private StateChange(byte code) {
			this.code = code;
		}

		/**
		 * Value to write into the STATE_CHANGE column.
		 */
		public byte getCode() {
			return code;
		}

		/**
		 * Overloads the implicit valueOf(String), which looks up by constant name, with a lookup
		 * by stored code. It scans all 21 constants linearly. If two constants ever shared a code,
		 * the one declared first would win.
		 */
		public static StateChange valueOf(byte code) {
			for (StateChange sc : StateChange.values()) {
				if (code == sc.getCode()) {
					return sc;
				}
			}
			// An unknown code, for example 0x07, yields null instead of an exception, so callers
			// must check the result.
			return null;
		}
	}

	/**
	 * Creates a list of the last log entries meeting the given condition.
	 * The history is sorted in descending order.
	 * @param session the session
	 * @param condition existing columns of type {@link DataType#STRING} are not checked case-sensitive
	 * @param startEntryID the first entry ID that shall be returned, or 0 if starting from newest/oldest
	 * @param maxEntries the maximum number of entries
	 * @param sortAscending whether the entries are sorted in ascending order
	 * @param preferredLocales the preferred locales for the string attributes of this entry, see {@link LogEntry}. Optional if only one locale is provided
	 * @return list of entries [n0, n1, .. , next entry, max]
	 * @throws DataSourceException when values can not correctly be parsed for the corresponding columns of this logfile
	 */
	List<ExecutionHistoryEntry> readHistory(SessionToken session, String condition, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales) throws DataSourceException;

	/**
	 * Creates a list of the last log entries for the given process instance (id).
	 * The history is sorted in ascending order and starts from the earliest entry i.e. instance creation.
	 * @param session the session
	 * @param instanceId UUID of the selected instance
	 * @param maxEntries the maximum number of entries
	 * @param sortAscending whether the entries are sorted in ascending order
	 * @param preferredLocales the preferred locales for the string attributes of this entry, see {@link LogEntry}. Optional if only one locale is provided
	 * @return list of entries [n0, n1, .. , next entry, max]
	 * @throws DataSourceException when values can not correctly be parsed for the corresponding columns of this logfile
	 */
	public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken session, UUID instanceId, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales) throws DataSourceException;

	/**
	 * Counts the entries for the given instance
	 * @param session the session
	 * @param instanceId UUID of the selected instance
	 * @return the counted entries
	 * @throws DataSourceException when values can not correctly be parsed for the corresponding columns of this logfile
	 */
	public long countInstanceHistoryEntries(SessionToken session, UUID instanceId) throws DataSourceException;

	/**
	 * Creates a list of the last executed steps for the given agent and/or organizational position.
	 * For each instance entry, only the last entry is counted and returned at all.
	 * Also the preceeding entries for the same node instance are omitted.
	 * The work history is sorted in descending order.
	 * @param session required session, optional
	 * @param agentId optional if null or negative value, must combine with from timestamp
	 * @param orgPositionId optional if null or negative value, must combine with from timestamp
	 * @param fromTimestamp optional if null, must combine with agent/orgposition ID otherwise optional
	 * @param toTimestamp optional if null
	 * @param maxEntries the maximum 'number' of entries
	 * @param sortAscending whether the entries are sorted in ascending order
	 * @param preferredLocales the preferred locales for the string attributes of this entry, see {@link LogEntry}. Optional if only one locale is provided
	 * @return list of entries [n0, n1, .. , next entry, max]
	 */
	List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, long orgPositionId, long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/**
	 * Creates a list of the last executed steps for the given agent and/or organizational position.
	 * For each instance entry, only the last entry is counted and returned at all.
	 * Also the preceeding entries for the same node instance are omitted.
	 * The work history is sorted in descending order.
	 * @param session required session, optional
	 * @param agentId optional if null or negative value, must combine with from timestamp
	 * @param orgPositionIds the organizational positions, must combine with from timestamp
	 * @param fromTimestamp optional if null, must combine with agent/orgposition ID otherwise optional
	 * @param toTimestamp optional if null
	 * @param maxEntries the maximum 'number' of entries
	 * @param sortAscending whether the entries are sorted in ascending order
	 * @param preferredLocales the preferred locales for the string attributes of this entry, see {@link LogEntry}. Optional if only one locale is provided
	 * @return list of entries [n0, n1, .. , next entry, max]
	 */
	List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, Collection<Long> orgPositionIds, long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/**
	 * Creates a list of the last executed steps for the given agent and/or organizational position.
	 * The work history is sorted in ascending order.
	 * For each instance entry, only the last entry is counted and returned at all.
	 * Also the preceeding entries for the same node instance are omitted.
	 * @param session required session, optional
	 * @param agentId optional if null or negative value, must combine with from timestamp
	 * @param orgPositionId optional if null or negative value, must combine with from timestamp
	 * @param maxEntries the maximum number of entries
	 * @param sortAscending whether the entries are sorted in ascending order
	 * @param preferredLocales the preferred locales for the string attributes of this entry, see {@link LogEntry}. Optional if only one locale is provided
	 * @return list of entries [n0, n1, .. , next entry, max]
	 */
	List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, long orgPositionId, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/**
	 * Creates a list of the last executed steps for the given agent and/or organizational position.
	 * The work history is sorted in ascending order.
	 * For each instance entry, only the last entry is counted and returned at all.
	 * Also the preceeding entries for the same node instance are omitted.
	 * @param session required session, optional
	 * @param agentId optional if null or negative value, must combine with from timestamp
	 * @param orgPositionIds the organizational positions, must combine with from timestamp
	 * @param maxEntries the maximum number of entries
	 * @param sortAscending whether the entries are sorted in ascending order
	 * @param preferredLocales the preferred locales for the string attributes of this entry, see {@link LogEntry}. Optional if only one locale is provided
	 * @return list of entries [n0, n1, .. , next entry, max]
	 */
	List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentId, Collection<Long> orgPositionIds, long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale...preferredLocales);

	/**
	 * Creates a list of all previous states for a selected node instance.
	 * The history is sorted in descending order.
	 * The structure is a {@link LogEntrySet} with {@link ColumnName#NODE_ID} and {@link ColumnName#ITERATION} and {@link ColumnName#NODE_NAME}
	 * as indices and a list with succedent {@link StateChange}s and their {@link ColumnName#TIMESTAMP}s.
	 * E.g. if node number 43 iteration 0 was activated on 2015-02-11 at 14:24:30 s and suspended at 2015-02-11 14:24:35 s,
	 * the output looks like this:
	 * [<br /><code>{@value ColumnName#NODE_ID} 43, {@value ColumnName#ITERATION} 0, {@value ColumnName#NODE_NAME} "n43" = [<br />
	 * 	<code>{@value ColumnName#STATE_CHANGE}= {@llink StateChange#NODE_ACTIVATED}; {@value ColumnName#TIMESTAMP}= 2015-02-11 14:24:30 s;<br />
	 *  	<code>{@value ColumnName#STATE_CHANGE}= {@llink StateChange#NODE_SUSPENDED}; {@value ColumnName#TIMESTAMP}= 2015-02-11 14:24:35 s<br />
	 *  ]<br />
	 * ]
	 * <br /></code>
	 *
	 * @param session required
	 * @param instanceId UUID of the selected instance
	 * @param nodeId (>0)
	 * @param nodeIteration (>=0)
	 * @return LogEntrySet [nodeState1, nodeState2, ...]
	 * @throws DataSourceException when values can not correctly be parsed for the corresponding columns of this logfile
	 */
	public LogEntrySet readPreviousSteps(SessionToken session, UUID instanceId, int nodeId, int nodeIteration) throws DataSourceException;

	/**
	 * Reads the newest error LogEntry of the requested node
	 *
	 * Usually only one (the last) entry with fail of state {@code error} exists. In case of reset/retry of
	 * a failed node multiple entries with state {@code error} can exist.
	 *
	 * @param session the session
	 * @param instanceId the ID of the instance.
	 * @param nodeId The ID of the node for which the LogEntries are requested.
	 * @param nodeIteration The iteration of the node for which LogEntries are requested.
	 * @return LogEntry
	 * @throws DataSourceException when data could not be parsed correctly by Adept
	 */
   public LogEntry readNodeErrorInformation(SessionToken session, UUID instanceId, int nodeId, int nodeIteration) throws DataSourceException;


   /**
    * Reads a LogEntry which provides information of the last instance error (@code StateChange.INSTANCE_FAILED}
    *
    *
    * @param session the session
    * @param instanceId the ID of the instance.
    * @return LogEntry for last process instance error
    * @throws DataSourceException when data could not be parsed correctly by Adept
    */
   public LogEntry readInstanceErrorInformation(SessionToken session, UUID instanceId) throws DataSourceException;


	/**
	 * Reads a list of all {@code error} LogEntries for all nodes of the process instance
	 *
	 * @param session the session
	 * @param instLogId the ID of the instance.
	 * @return LogEntrySet if LogEntries for the process instance exist
	 * @throws DataSourceException when data could not be parsed correctly by Adept
	 */
   public LogEntrySet readAllInstanceErrorInformation(SessionToken session, UUID instLogId) throws DataSourceException;


   /**
    * Reads a list of all {@code error} LogEntries for the given node of the process instance
    *
    * @param session the session
    * @param instLogId the id of the process instance.
    * @param nodeId the id of the node for which the error entries will be read
    * @param iterationId the iteration of the node for which error entries will be read
    *
    * @return LogEntrySet if LogEntries for the process instance exist
    * @throws DataSourceException when data could not be parsed correctly by Adept
    */
   public LogEntrySet readAllNodeErrorInformation(SessionToken session, UUID instLogId, int nodeId, int iterationId) throws DataSourceException;


   /**
	 * The {@link ExecutionHistoryWriteAccess} holds write methods for {@link ExecutionHistory}
	 *
	 * @return	the {@link ExecutionHistoryWriteAccess}
	 */
	ExecutionHistoryWriteAccess getWriteAccess();
}
