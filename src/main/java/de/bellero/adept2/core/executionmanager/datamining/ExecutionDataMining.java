/*
 * Answers the execution manager MXBean's per-time-span counters by joining execution history rows
 * with the process manager's tables over the registry's JDBC data source. Both public counters
 * funnel into count. It reads all matching history entries of the longest span in one query. It
 * then classifies each distinct instance once, by node ID set through readNodesOfType or by yes/no
 * through readInstanceOfType, and tallies each entry into every span that contains its timestamp.
 * All queries of one count run inside a single transaction of the thread-bound transaction
 * manager, which the constructor obtains from the registry.
 */
package de.bellero.adept2.core.executionmanager.datamining;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.ExecutionManagerMXBean;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.logmanager.defaultimplementation.DefaultExecutionHistoryMXBean;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.DefaultGlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data mining for the execution manager MXBean: counts the node state changes and instance execution status changes of
 * <b>specific</b> node and instance types in the last time spans.
 * <p>
 * The execution history holds the state changes with their time, instance log ID and node ID, but not the type of the
 * node or instance. The type is taken from the tables of the SQL process manager (template node of the instance, parent
 * reference of the instance), classified in the same way as the process manager's MXBean does. Both tables are read
 * through the registry's JDBC data source, which the SQL process manager and the execution history are stored in.
 * Without the registry of a default execution manager, no data mining is available ({@link AbortServiceException} on
 * construction).
 * </p>
 * <p>
 * The time spans are given in seconds, counted back from now, as for the execution history MXBean. A slot of the
 * returned arrays is -1 (unknown) if its time span is not positive, if no requested state change is of the counted kind
 * (node or instance), if the database could not be read, or if one of the history entries in the time span belongs to an
 * instance the process manager no longer holds (e.g. archived): the type of such an entry cannot be determined, so the
 * count of the time span is unknown.
 * </p>
 */
public class ExecutionDataMining implements ExecutionManagerMXBean {

	/** The execution history table and its columns (see {@link ExecutionHistory#SCHEMA}). */
	protected static final String HISTORY_QUERY = String.format("SELECT eh.%s, eh.%s, eh.%s FROM %s eh WHERE eh.%s>=? AND (%%s)",
			ExecutionHistory.ColumnName.INSTANCE_LOG_ID, ExecutionHistory.ColumnName.NODE_ID, ExecutionHistory.ColumnName.TIMESTAMP,
			ExecutionHistory.NAME, ExecutionHistory.ColumnName.TIMESTAMP);

	/**
	 * One equality term per requested code is joined with OR and put into the %s slot of
	 * HISTORY_QUERY; that slot survives the first String.format only because it is written there
	 * as %%s. The timestamp placeholder is therefore parameter 1 and the codes are parameters 2
	 * onward.
	 */
	protected static final String STATE_CHANGE_EQUALITY = String.format("eh.%s=?", ExecutionHistory.ColumnName.STATE_CHANGE);

	/** The tables of the SQL process manager and the columns read from them. */
	private static final String TABLE_INSTANCE = "PMInstance";
	private static final String TABLE_PARENT_EBP_INSTANCE_REFERENCE = "PMParentEBPInstanceReference";
	private static final String TABLE_EBP = "PMEBP";
	private static final String TABLE_SUBPROCESS = "PMSubprocess";
	private static final String TABLE_ACTIVITY = "PMActivity";
	/**
	 * Columns are picked by array index in the queries below ([0] NodeID, [1]/[2] template ID, [6]
	 * EBPType), so reordering an array changes the generated SQL.
	 */
	private static final String[] COL_EXECUTABLEBUSINESSPROCESS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "UpdateForAll",
			"Skippable", "Repeatable", "EBPType" };
	/**
	 * Index [5] is Fork and [6] is Type, read both for the node type filter and for the instance
	 * classification.
	 */
	private static final String[] COL_SUBPROCESS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ReferencedTemplateIDHigh",
			"ReferencedTemplateIDLow", "Fork", "Type" };
	/**
	 * Index [13] (Automatic) is what separates decision activities from other activities in the
	 * node type filter.
	 */
	private static final String[] COL_ACTIVITY_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ActivityIDHigh", "ActivityIDLow",
			"ExecutableComponentName", "OperationName", "ConfigurationName", "ActivityName", "Description", "ImplementationClass",
			"ClassLoaderUsage", "GuiContextID", "Automatic" };
	/**
	 * Used indices: [0]/[1] log ID (matched against the history's instance log ID), [2]/[3]
	 * instance ID (matched by parent references), [18]/[19] template ID.
	 */
	private static final String[] COL_INSTANCE_ALL = { "LogIDHigh", "LogIDLow", "IDHigh", "IDLow", "InitiatorAgentID",
			"InitiatorAgentName", "InitiatorOrgPosID", "InitiatorOrgPosName", "InitiatorUserSessionID", "Modified", "Name",
			"CreationTime", "SupervisorAgentID", "SupervisorAgentName", "SupervisorOrgPosID", "SupervisorOrgPosName",
			"BaseTemplateIDHigh", "BaseTemplateIDLow", "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * Indices [0]/[1] link the reference to the child instance's log ID, [4] names the parent's
	 * node, and [5]/[6] name the parent instance by its instance ID, not its log ID.
	 */
	private static final String[] COL_PARENTEBPINSTANCEREFERENCE_ALL = { "InstanceLogIDHigh", "InstanceLogIDLow", "EBPType", "Iteration",
			"NodeID", "ParentInstanceIDHigh", "ParentInstanceIDLow" };

	// ------- instance fields ----------

	/** The transaction manager of the registry's JDBC data source (process manager tables and execution history). */
	protected final ThreadTxManager txMgr;

	/**
	 * Receives the warnings of count when the history or process manager tables cannot be read.
	 */
	protected final Logger logger;

	// ------- constructors ----------

	/**
	 * @param em The execution manager for which the data is mined.
	 * @param pm The process manager of the execution manager; it has to be an SQL process manager storing in the
	 *          registry's JDBC data source.
	 * @throws AbortServiceException If the execution manager gives no access to the registry, or the registry holds
	 *          no JDBC data source or global transaction manager.
	 */
	public ExecutionDataMining(ExecutionManager em, ProcessManager pm) throws AbortServiceException {
		// Only the null check uses pm; node and instance types are read straight from the tables,
		// not through the process manager.
		ArgChecks.notNull(pm, "pm");
		// The logger is chosen before any check so that it is set however the constructor ends; a
		// LogService execution manager supplies a class-specific logger.
		this.logger = em instanceof LogService ? ((LogService) em).getClassSpecificJulLogger(this.getClass())
				: Logger.getLogger(this.getClass().getName());

		// Only a DefaultExecutionManager exposes its plug-in registry, and only a Registry offers
		// getServiceOfType, so any other combination ends construction.
		if (!(em instanceof DefaultExecutionManager) || !(((DefaultExecutionManager) em).getPluginRegistry() instanceof Registry)) {
			String msg = "The execution manager (%s) gives no access to the registry. Node and instance types "
					+ "cannot be combined with the execution history.";
			throw new AbortServiceException(String.format(msg, em == null ? null : em.getClass()));
		}
		Registry registry = (Registry) ((DefaultExecutionManager) em).getPluginRegistry();
		// The session is needed only for the two registry lookups below.
		SessionToken session = ((DefaultExecutionManager) em).createSession();
		JDBCDataSource ds = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager gtm = registry.getServiceOfType(session, "GlobalTransactionManager", GlobalTransactionManager.class);
		// getThreadTxManager is only available on DefaultGlobalTransactionManager, so any other
		// implementation, or none, makes data mining unavailable.
		if (!(gtm instanceof DefaultGlobalTransactionManager)) {
			throw new AbortServiceException(String.format("The global transaction manager (%s) provides no thread bound "
					+ "transaction managers.", gtm == null ? null : gtm.getClass()));
		}
		// The transaction manager is bound to the registry's data source, which is where both the
		// history and the process manager tables are read.
		this.txMgr = ((DefaultGlobalTransactionManager) gtm).getThreadTxManager(ds);
	}

	// ------- interface ExecutionManagerMXBean ----------

	/**
	 * @param nodeType The bit flags of the node types: 1 activities, 2 decision activities, 4 embedded processes, 8
	 *          referenced processes, 0x10 cloned embedded processes, 0x20 cloned referenced processes.
	 */
	@Override
	public long[] getCountNodeStateChange(long[] timespans, final int nodeType, StateChange... stateChanges) {
		// nodes=true makes count match each entry's node ID against the node IDs of the requested
		// type in the instance's template.
		return count(timespans, DefaultExecutionHistoryMXBean.getNodeCodes(stateChanges), true, nodeType);
	}

	/**
	 * @param instType The bit flags of the instance types: 1 root instances, 2 forked referenced, 4 embedded, 8
	 *          non-forked referenced, 0x10 cloned embedded, 0x20 cloned non-forked referenced, 0x40 cloned forked
	 *          referenced.
	 */
	@Override
	public long[] getCountInstanceExecutionStatusChange(long[] timespans, final int instType, StateChange... stateChanges) {
		// nodes=false makes count decide per instance, from its parent reference, whether the
		// whole instance is of the requested type.
		return count(timespans, DefaultExecutionHistoryMXBean.getInstanceCodes(stateChanges), false, instType);
	}

	// ------- helpers ----------

	/**
	 * Counts the history entries with the given codes per time span whose node (<code>nodes</code>) or instance is of
	 * the given type.
	 */
	protected long[] count(long[] timespans, Collection<Byte> codes, boolean nodes, int type) {
		// A null timespans array is rejected, while null entries in codes are not checked here.
		ArgChecks.notNull(timespans, "timespans");
		long[] ret = new long[timespans.length];
		long maxSpan = 0L;
		for (int i = 0; ret.length > i; i++) {
			// Every slot starts as unknown (-1) and is overwritten at the end only for positive
			// spans with complete classification.
			ret[i] = -1L;
			maxSpan = Math.max(maxSpan, timespans[i]);
		}
		// Nothing is queried when no span is positive or no code applies; for example timespans
		// {0, -5} returns {-1, -1}.
		if (maxSpan <= 0L || codes.isEmpty()) {
			return ret;
		}

		long now = System.currentTimeMillis();
		long[] counts = new long[timespans.length];
		boolean[] unknown = new boolean[timespans.length];
		try {
			// One transaction spans the history query and all per-instance lookups, so every
			// classification uses the same connection.
			ExtendedConnection con = this.txMgr.startTransaction(true);
			try {
				// history entries of the longest time span
				List<Object[]> entries = new ArrayList<>();
				String sql = String.format(HISTORY_QUERY, StringTools.repeat(STATE_CHANGE_EQUALITY, " OR ", codes.size()));
				try (PreparedStatement pstmt = con.prepareStatement(sql)) {
					// The cutoff is the start of the longest span: for maxSpan 3600 it is now -
					// 3,600,000 ms, interpreted in UTC like the stored timestamps.
					pstmt.setTimestamp(1, new Timestamp(now - maxSpan * 1000L), JDBCTools.createUTCCalendar());
					int pos = 2;
					for (Byte code : codes) {
						pstmt.setByte(pos++, code.byteValue());
					}
					try (ResultSet rs = pstmt.executeQuery()) {
						while (rs.next()) {
							Timestamp ts = rs.getTimestamp(3, JDBCTools.createUTCCalendar());
							// Each entry is kept as {log ID, node ID as Integer, time in ms}; a
							// null timestamp becomes 0 and so falls outside every span that starts
							// after 1970.
							entries.add(new Object[] { rs.getString(1), rs.getInt(2), ts == null ? 0L : ts.getTime() });
						}
					}
				}

				// classify per instance: matching node IDs (nodes) or whether the instance is of the type (null: unknown)
				Map<String, Object> byInstance = new HashMap<>();
				for (Object[] entry : entries) {
					String logID = (String) entry[0];
					// containsKey is needed because null is a cached result meaning "unknown";
					// testing get for null would query the same instance again. A null log ID is
					// cached as unknown without a query.
					if (!byInstance.containsKey(logID)) {
						byInstance.put(logID, logID == null ? null
								: nodes ? readNodesOfType(con, logID, type) : readInstanceOfType(con, logID, type));
					}
					Object cls = byInstance.get(logID);
					long time = (Long) entry[2];
					for (int i = 0; timespans.length > i; i++) {
						// The entry is tallied into every span that reaches back to its time. For
						// spans {60, 3600}, an entry 120 s old counts only for slot 1.
						if (0L < timespans[i] && time >= now - timespans[i] * 1000L) {
							// A single unclassifiable entry inside a span makes that whole span
							// unknown, even if other entries were counted.
							if (cls == null) {
								unknown[i] = true;
							} else if (nodes ? ((Set<?>) cls).contains(entry[1]) : ((Boolean) cls).booleanValue()) {
								counts[i]++;
							}
						}
					}
				}
				// The transaction is finished only after all lookups succeed; closeTransaction
				// runs in every case.
				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeTransaction();
			}
		} catch (SQLException | IllegalArgumentException e) {
			String msg = "Problems counting the %s state changes of type %d in the execution history.";
			this.logger.log(Level.WARNING, String.format(msg, nodes ? "node" : "instance", type), e);
			return ret;
		}

		for (int i = 0; ret.length > i; i++) {
			// Slots of non-positive spans stay -1 even though their counts array entries are zero.
			if (0L < timespans[i] && !unknown[i]) {
				ret[i] = counts[i];
			}
		}
		return ret;
	}

	/**
	 * @return The IDs of the template nodes of the given node type of the instance with the given log ID; null if the
	 *         process manager does not hold the instance.
	 */
	protected Set<Integer> readNodesOfType(ExtendedConnection con, String logID, int nodeType) throws SQLException {
		// The existence check comes first because the node query returns no rows both for a
		// missing instance and for a template without nodes of the type; only the former must give
		// null (unknown).
		UUID id = UUID.fromString(logID);
		if (!instanceExists(con, id)) {
			return null;
		}
		// The first two parameters are the log ID halves for the WHERE clause; the node type
		// filter appends its values after them in the same order as its placeholders.
		List<Object> params = new ArrayList<>();
		params.add(id.getMostSignificantBits());
		params.add(id.getLeastSignificantBits());
		StringBuilder sb = new StringBuilder("SELECT ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[0]);
		sb.append(" FROM ").append(TABLE_INSTANCE).append(" i JOIN ").append(TABLE_EBP);
		// The instance's own template (possibly an instance-specific one) supplies the nodes, each
		// joined to its activity or subprocess row by template ID and node ID.
		sb.append(" ebp ON i.").append(COL_INSTANCE_ALL[18]).append("=ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[1]);
		sb.append(" AND i.").append(COL_INSTANCE_ALL[19]).append("=ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[2]);
		sb.append(" LEFT OUTER JOIN ").append(TABLE_ACTIVITY).append(" act ON ebp.");
		sb.append(COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append("=act.").append(COL_ACTIVITY_ALL[1]);
		sb.append(" AND ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append("=act.").append(COL_ACTIVITY_ALL[2]);
		sb.append(" AND ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[0]).append("=act.").append(COL_ACTIVITY_ALL[0]);
		sb.append(" LEFT OUTER JOIN ").append(TABLE_SUBPROCESS).append(" sp ON ebp.");
		sb.append(COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append("=sp.").append(COL_SUBPROCESS_ALL[1]);
		sb.append(" AND ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append("=sp.").append(COL_SUBPROCESS_ALL[2]);
		sb.append(" AND ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[0]).append("=sp.").append(COL_SUBPROCESS_ALL[0]);
		sb.append(" WHERE i.").append(COL_INSTANCE_ALL[0]).append("=? AND i.").append(COL_INSTANCE_ALL[1]).append("=?");
		// The helper reports how many trailing characters to remove; null is treated as zero.
		Integer extraChars = appendWhereForNodeType(sb, nodeType, params);
		sb.delete(sb.length() - (extraChars == null ? 0 : extraChars.intValue()), sb.length());

		// An empty set is a valid result: the instance exists, but none of its nodes is of the
		// type, so its entries count zero.
		Set<Integer> ret = new HashSet<>();
		try (PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
			bind(pstmt, params);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					ret.add(rs.getInt(1));
				}
			}
		}
		return ret;
	}

	/**
	 * Classifies the instance with the given log ID by its parent reference like the SQL process manager's MXBean
	 * counts the instances of a type.
	 *
	 * @return Whether the instance is of one of the given instance types; null if the process manager does not hold
	 *         the instance.
	 */
	protected Boolean readInstanceOfType(ExtendedConnection con, String logID, int instType) throws SQLException {
		// Malformed log IDs throw IllegalArgumentException here, which count turns into an
		// all-unknown result.
		UUID id = UUID.fromString(logID);
		StringBuilder sb = new StringBuilder("SELECT eir.").append(COL_PARENTEBPINSTANCEREFERENCE_ALL[0]);
		sb.append(", ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[6]).append(", sp.").append(COL_SUBPROCESS_ALL[6]);
		// The outer joins walk from the instance through its parent reference to the parent
		// instance, to the parent template's node at the reference's NodeID, and on to that node's
		// subprocess row; each step may yield nulls.
		sb.append(", sp.").append(COL_SUBPROCESS_ALL[5]).append(" FROM ").append(TABLE_INSTANCE).append(" i");
		sb.append(" LEFT OUTER JOIN ").append(TABLE_PARENT_EBP_INSTANCE_REFERENCE);
		sb.append(" eir ON i.").append(COL_INSTANCE_ALL[0]).append("=eir.").append(COL_PARENTEBPINSTANCEREFERENCE_ALL[0]);
		sb.append(" AND i.").append(COL_INSTANCE_ALL[1]).append("=eir.").append(COL_PARENTEBPINSTANCEREFERENCE_ALL[1]);
		sb.append(" LEFT OUTER JOIN ").append(TABLE_INSTANCE).append(" par ON eir.");
		sb.append(COL_PARENTEBPINSTANCEREFERENCE_ALL[5]).append("=par.").append(COL_INSTANCE_ALL[2]);
		sb.append(" AND eir.").append(COL_PARENTEBPINSTANCEREFERENCE_ALL[6]).append("=par.").append(COL_INSTANCE_ALL[3]);
		sb.append(" LEFT OUTER JOIN ").append(TABLE_EBP).append(" ebp ON par.");
		sb.append(COL_INSTANCE_ALL[18]).append("=ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[1]);
		sb.append(" AND par.").append(COL_INSTANCE_ALL[19]).append("=ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[2]);
		sb.append(" AND eir.").append(COL_PARENTEBPINSTANCEREFERENCE_ALL[4]).append("=ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[0]);
		sb.append(" LEFT OUTER JOIN ").append(TABLE_SUBPROCESS).append(" sp ON ebp.");
		sb.append(COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append("=sp.").append(COL_SUBPROCESS_ALL[1]);
		sb.append(" AND ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append("=sp.").append(COL_SUBPROCESS_ALL[2]);
		sb.append(" AND ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[0]).append("=sp.").append(COL_SUBPROCESS_ALL[0]);
		sb.append(" WHERE i.").append(COL_INSTANCE_ALL[0]).append("=? AND i.").append(COL_INSTANCE_ALL[1]).append("=?");

		try (PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
			pstmt.setLong(1, id.getMostSignificantBits());
			pstmt.setLong(2, id.getLeastSignificantBits());
			try (ResultSet rs = pstmt.executeQuery()) {
				if (!rs.next()) {
					// No row means the instance is not in the process manager, so the caller
					// treats its entries as unknown.
					return null;
				}
				rs.getLong(1);
				// A null parent reference column means the instance has no parent reference and
				// counts as a root instance (bit 1).
				if (rs.wasNull()) {
					// root instance
					return (1 & instType) != 0;
				}
				int ebpType = rs.getInt(2);
				int spType = rs.getInt(3);
				boolean fork = rs.getBoolean(4);
				// wasNull refers to Fork, the last column read: no subprocess row, or a parent
				// node that is not of EBPType 2, classifies the instance as none of the types.
				if (rs.wasNull() || 2 != ebpType) {
					return false;
				}
				// the bits of the subprocess types: 3 embedded, 1 non-forked referenced, 2 forked referenced
				int flag = 3 == spType ? 4 : 1 == spType ? 8 : 2 == spType ? 2 : 0;
				if (fork) {
					flag = 3 == spType ? 0x10 : 1 == spType ? 0x20 : 2 == spType ? 0x40 : 0;
				}
				return (flag & instType) != 0;
			}
		}
	}

	/**
	 * @return Whether the process manager holds the instance with the given log ID.
	 */
	protected boolean instanceExists(ExtendedConnection con, UUID logID) throws SQLException {
		StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ").append(TABLE_INSTANCE).append(" i WHERE i.");
		sb.append(COL_INSTANCE_ALL[0]).append("=? AND i.").append(COL_INSTANCE_ALL[1]).append("=?");
		try (PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
			pstmt.setLong(1, logID.getMostSignificantBits());
			pstmt.setLong(2, logID.getLeastSignificantBits());
			try (ResultSet rs = pstmt.executeQuery()) {
				// COUNT(*) always yields one row, so the result depends on a count above zero.
				return rs.next() && rs.getLong(1) > 0L;
			}
		}
	}

	/**
	 * Appends the restriction to the given node type (bit flags, see {@link #getCountNodeStateChange}) to the WHERE
	 * clause, on the aliases ebp (executable process), act (activity) and sp (subprocess); its values go to
	 * <code>params</code>.
	 *
	 * @return The number of characters to remove from the end of <code>sql</code>; null if nothing was appended.
	 */
	private static Integer appendWhereForNodeType(StringBuilder sql, int nodeType, List<Object> params) {
		Integer trailingChars = null;
		// no restriction if no bit or all bits of the node type are set
		if (nodeType > 0 && 63 != (63 & nodeType)) {
			// trailingChars records what would be dropped if nothing follows; each appended term
			// resets it to 4 for its trailing " OR ".
			sql.append(" AND (");
			trailingChars = 6;
			// activities: 2 decision activities (automatic), 1 other activities
			for (int bit = 2; bit > 0; bit--) {
				if ((bit & nodeType) != 0) {
					// SQL gives AND precedence over OR, so each term joined by OR needs no
					// parentheses of its own.
					sql.append("ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[6]).append("=? AND act.");
					sql.append(COL_ACTIVITY_ALL[13]).append("=? OR ");
					params.add(1);
					params.add(2 == bit);
					trailingChars = 4;
				}
			}
			// subprocesses: 4/0x10 embedded, 8/0x20 referenced (not cloned/cloned)
			for (int bit = 4; bit <= 32; bit <<= 1) {
				if ((bit & nodeType) != 0) {
					sql.append("ebp.").append(COL_EXECUTABLEBUSINESSPROCESS_ALL[6]).append("=? AND ");
					params.add(2);
					if (4 == bit || 16 == bit) {
						sql.append("sp.").append(COL_SUBPROCESS_ALL[6]).append("=? AND sp.");
						params.add(3);
					} else {
						// Referenced subprocesses are Type 1 or 2, so this term parenthesises its
						// OR to keep it inside the AND chain.
						sql.append("(sp.").append(COL_SUBPROCESS_ALL[6]).append("=? OR sp.");
						sql.append(COL_SUBPROCESS_ALL[6]).append("=?) AND sp.");
						params.add(1);
						params.add(2);
					}
					sql.append(COL_SUBPROCESS_ALL[5]).append("=? OR ");
					params.add(16 <= bit);
					trailingChars = 4;
				}
			}
			// Example for nodeType 5: " AND (ebp.EBPType=? AND act.Automatic=? OR ebp.EBPType=?
			// AND sp.Type=? AND sp.Fork=?)" with values 1, false, 2, 3, false.
			sql.delete(sql.length() - trailingChars, sql.length());
			sql.append(')');
			// After the clause is closed nothing is left to trim, so the caller removes zero
			// characters.
			trailingChars = 0;
		}
		return trailingChars;
	}

	/** Binds the Long, Integer and Boolean parameters in their order. */
	private static void bind(PreparedStatement pstmt, List<Object> params) throws SQLException {
		// Positions advance only for bound values, so params must list exactly one Long, Integer
		// or Boolean per placeholder, in SQL order.
		int pos = 1;
		for (Object param : params) {
			if (param instanceof Long) {
				pstmt.setLong(pos++, (Long) param);
			} else if (param instanceof Integer) {
				pstmt.setInt(pos++, (Integer) param);
			} else if (param instanceof Boolean) {
				pstmt.setBoolean(pos++, (Boolean) param);
			}
		}
	}
}
