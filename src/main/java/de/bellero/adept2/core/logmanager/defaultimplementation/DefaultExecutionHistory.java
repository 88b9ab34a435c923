/*
 * Reads the process execution history from the ExecutionHistory table, joined with its
 * ExecutionHistory_error and ExecutionHistory_l10n side tables, and returns it as entry lists or
 * log entry sets. The two list readers, readHistory and the private readCompletedSteps, build
 * their SQL by hand: a filtered inner query, one LEFT JOIN per fallback locale, and an ORDER BY
 * chosen by paging direction. The result is then reversed if the caller asked for the other sort
 * order. The other readers fill {c:...} condition templates through formatCondition and pass them
 * to the inherited read and count methods. Every public read runs between sessionActive and
 * sessionFinished on the log manager. Writes go through one shared write access object.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryMXBean;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryTools;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.io.IoTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of {@link ExecutionHistory}.
 */
public class DefaultExecutionHistory extends AbstractDefaultLog implements ExecutionHistory, MBeanProvider {

	// fields

	protected final Logger logger;
	/**
	 * Created once in the constructor and handed back unchanged by every getWriteAccess call.
	 */
	protected final ExecutionHistoryWriteAccess writeAccess;
	/**
	 * When false, getMBean returns null instead of building an MXBean.
	 */
	protected final boolean enableMxBean;

	// constructors

	public DefaultExecutionHistory(DefaultLogManager logManager, boolean enableMxBean) {
		// Passes the base table name to the inherited log, which the inherited read, count and
		// localQuery calls rely on.
		super(logManager, "ExecutionHistory", SCHEMA);
		// Uses getClass() rather than a fixed class, so a subclass logs under its own name.
		logger = logManager.getClassSpecificJulLogger(getClass());
		// The write access is given this history, so writes and reads share the same log manager
		// and table.
		writeAccess = new DefaultExecutionHistoryWriteAccess(this);
		this.enableMxBean = enableMxBean;
	}

	// interface ExecutionHistory

	@Override
	public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken session, UUID instanceLogID,
			long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) throws DataSourceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(instanceLogID, "instanceLogID");
		// Zero is accepted; it also becomes the initial capacity of the result list in
		// readHistory.
		ArgChecks.notNegative(maxEntries, "maxEntries");

		// ensure that we only read entries of a specific instance log
		String where = String.format("{c:%s}", "instanceLogID");
		where = formatCondition(session, where, instanceLogID);

		// The instance condition is passed as the caller's whereClause, so it is combined with the
		// id bound inside readHistory's inner query.
		return readHistory(session, where, startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
	}// readInstanceHistory

	@Override
	public List<ExecutionHistoryEntry> readHistory(SessionToken session, String whereClause, long startEntryId,
			boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales)
			throws DataSourceException {
		ArgChecks.notNull(session, "session");
		// Null means no extra filter, while an empty string is rejected, because it would produce
		// an empty "AND ()" clause.
		ArgChecks.nullOrNotEmpty(whereClause, "whereClause");
		ArgChecks.notNegative(maxEntries, "maxEntries");

		// Paired with sessionFinished in the finally block, so the session is released on every
		// exit, including exceptions from the query.
		getLogManager().sessionActive(session);
		try {
			StringBuilder sql = new StringBuilder();

			// The aliases are fixed, but the localized COALESCE and the l10n joins below must use
			// the same names, so they are kept in one place.
			final String exHistAlias;
			final String errAlias;
			{
				exHistAlias = "eh";
				errAlias = "err";
			}

			// The order of this list sets the priority of translations: loc1 is the first fallback
			// locale, loc2 the second, and so on.
			List<Locale> fallbackSequence = LocaleTools.getFallbackSequence(preferredLocales);

			// SELECT clause
			{
				sql.append("SELECT ").append(exHistAlias).append(".").append("id").append(", ");
				sql.append(exHistAlias).append(".").append("timestamp").append(", ");
				sql.append(exHistAlias).append(".").append("instanceLogID").append(", ");
				sql.append(exHistAlias).append(".").append("nodeID").append(", ");
				sql.append(exHistAlias).append(".").append("iteration").append(", ");
				sql.append(exHistAlias).append(".").append("stateChange").append(", ");
				sql.append(exHistAlias).append(".").append("agentID").append(", ");
				sql.append(exHistAlias).append(".").append("agentOrgPositionID").append(", ");
				sql.append(exHistAlias).append(".").append("clientTimestamp").append(", ");
				sql.append(exHistAlias).append(".").append("arbitraryString").append(", ");
				sql.append(exHistAlias).append(".").append("supportsViewOnly").append(", ");
				sql.append(exHistAlias).append(".").append("executionManagerURIs").append(", ");
				sql.append(exHistAlias).append(".").append("code").append(", ");
				sql.append(exHistAlias).append(".").append("state").append(", ");
				sql.append(exHistAlias).append(".").append("message");

				// localized properties
				if (fallbackSequence.isEmpty()) {
					sql.append(", ").append(exHistAlias).append(".");
					sql.append("templateName");
					sql.append(", ").append(exHistAlias).append(".").append("instanceName");
					sql.append(", ").append(exHistAlias).append(".").append("nodeName");
				} else {
					String[] l10nColumnNames = { "templateName", "instanceName", "nodeName" };
					for (String colName : l10nColumnNames) {
						sql.append(", COALESCE(");
						for (int i = 0; i < fallbackSequence.size(); i++) {
							if (i > 0) {
								sql.append(", ");
							}
							sql.append("loc").append(i + 1).append(".").append(colName);
						}
						sql.append(", ").append(exHistAlias).append(".").append(colName);
						sql.append(") AS ").append(colName);
					}
				}
			}

			// FROM clause
			sql.append(" FROM");

			// inner SELECT statement
			{
				// The inner query applies the id bound and the caller's filter before the locale
				// joins, so the l10n tables are joined only to matching rows.
				sql.append(" (SELECT ");
				sql.append("id").append(", ");
				sql.append("timestamp").append(", ");
				sql.append("instanceLogID").append(", ");
				sql.append("nodeID").append(", ");
				sql.append("iteration").append(", ");
				sql.append("stateChange").append(", ");
				sql.append("agentID").append(", ");
				sql.append("agentOrgPositionID").append(", ");
				sql.append("clientTimestamp").append(", ");
				sql.append("arbitraryString").append(", ");
				sql.append("nodeName").append(", ");
				sql.append("instanceName").append(", ");
				sql.append("templateName").append(", ");
				sql.append("supportsViewOnly").append(", ");
				sql.append("executionManagerURIs").append(", ");
				sql.append("code").append(", ");
				sql.append("state").append(", ");
				sql.append("message");
				sql.append(" FROM ").append("ExecutionHistory");
				// A LEFT JOIN keeps entries that have no error row; for those, code, state and
				// message come back as SQL NULL.
				sql.append(" LEFT JOIN (SELECT ");
				sql.append("refId").append(", ");
				sql.append("code").append(", ");
				sql.append("state").append(", ");
				sql.append("message");
				sql.append(" FROM ").append("ExecutionHistory_error").append(") ");
				sql.append(errAlias);
				sql.append(" ON ").append("id").append(" = ");
				sql.append(errAlias).append(".").append("refId");
				sql.append(" WHERE ").append("id").append(" ");
				// Both bounds include the start entry. For example, a start of 100 with
				// newerEntries yields ids 100, 101, and so on, and without it yields 100, 99, and
				// so on.
				if (newerEntries) {
					sql.append(">= ").append(startEntryId);
				} else {
					sql.append("<= ").append(startEntryId);
				}
				if (whereClause != null) {
					// Wrapping the caller's clause in parentheses keeps an OR inside it from
					// escaping the id bound.
					sql.append(" AND (").append(whereClause).append(")");
				}
				sql.append(") ").append(exHistAlias);
			}// inner SELECT statement

			// localization information (LEFT JOIN style)
			for (int i = 0; i < fallbackSequence.size(); i++) {
				Locale l = fallbackSequence.get(i);
				String locAlias = "loc" + (i + 1);
				// One LEFT JOIN per locale, so a missing translation yields NULL and COALESCE
				// falls through to the next locale. The locale is written with Locale.toString,
				// for example de_DE.
				sql.append(" LEFT JOIN ").append("ExecutionHistory_l10n").append(" ").append(locAlias);
				sql.append(" ON ").append(exHistAlias).append(".").append("id").append(" = ");
				sql.append(locAlias).append(".").append("refId").append(" AND ");
				sql.append(locAlias).append(".").append("locale");
				sql.append(" = '").append(l).append("'");
			}

			// ORDER BY clause
			sql.append(" ORDER BY ").append(exHistAlias).append(".").append("id").append(" ");
			// The direction of the SQL order follows the paging direction, so the rows closest to
			// startEntryId come first. The caller's sort order is applied afterwards by reversing
			// the list.
			if (newerEntries) {
				sql.append("ASC");
			} else {
				sql.append("DESC");
			}

			// Try-with-resources closes the wrapped result set when the block ends, both on return
			// and when an SQLException is thrown.
			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger,
					localQuery(session, sql.toString(), maxEntries))) {
				ResultSet rs = qrs.getWrapped();
				List<ExecutionHistoryEntry> entries = new ArrayList<>(maxEntries);

				// Timestamps are read through a UTC calendar, so the returned milliseconds do not
				// depend on the server's default time zone.
				Calendar utcCalendar = JDBCTools.createUTCCalendar();
				while (rs.next()) {
					long id = rs.getLong("id");
					long timestamp = rs.getTimestamp("timestamp", utcCalendar).getTime();
					UUID instanceLogId = UUID.fromString(rs.getString("instanceLogID"));
					// getInt returns 0 for SQL NULL, so wasNull is needed to tell a real node 0
					// apart from a missing node. The same pattern repeats for the other nullable
					// numeric and boolean columns.
					Integer nodeID = rs.getInt("nodeID");
					if (rs.wasNull()) {
						nodeID = null;
					}
					Integer nodeIteration = rs.getInt("iteration");
					if (rs.wasNull()) {
						nodeIteration = null;
					}
					StateChange stateChange = StateChange.valueOf(rs.getByte("stateChange"));
					Long agentID = rs.getLong("agentID");
					if (rs.wasNull()) {
						agentID = null;
					}
					Long agentOrgPosID = rs.getLong("agentOrgPositionID");
					if (rs.wasNull()) {
						agentOrgPosID = null;
					}
					Long clientDelay = rs.getLong("clientTimestamp");
					if (rs.wasNull()) {
						clientDelay = null;
					}
					String arbitraryString = SQLTools.getString(rs, "arbitraryString", null);
					String templateName = SQLTools.getString(rs, "templateName", null);
					String instanceName = SQLTools.getString(rs, "instanceName", null);
					String nodeName = SQLTools.getString(rs, "nodeName", null);
					Boolean supportsViewOnly = rs.getBoolean("supportsViewOnly");
					if (rs.wasNull()) {
						supportsViewOnly = null;
					}
					// The error columns come from the LEFT JOIN, so they are null for entries
					// without an error row.
					Long errorCode = rs.getLong("code");
					if (rs.wasNull()) {
						errorCode = null;
					}
					String errorState = SQLTools.getString(rs, "state", null);
					String errorMessage = SQLTools.getString(rs, "message", null);

					String exManString = SQLTools.getString(rs, "executionManagerURIs", null);
					URI[] executionManagerURIs = null;
					// A null column leaves the URIs null. A parse failure is logged and the entry
					// is still returned with null URIs, so one bad row does not fail the whole
					// read.
					if (exManString != null) {
						try {
							executionManagerURIs = ExecutionHistoryTools.splitExecutionManagerURIs(exManString);
						} catch (URISyntaxException ex) {
							String msg = "The execution manager URIs of execution history entry %d could not be parsed.";
							msg = String.format(msg, id);
							logger.log(Level.SEVERE, msg, ex);
						}
					}

					ExecutionHistoryEntry entry = new ExecutionHistoryEntry(id, timestamp, instanceLogId, nodeID,
							nodeIteration, stateChange, agentID, agentOrgPosID, clientDelay, arbitraryString,
							templateName, instanceName, nodeName, supportsViewOnly, errorCode, errorState,
							errorMessage, executionManagerURIs);
					entries.add(entry);
				}// for each resulting entry

				// The list is reversed when the requested order differs from the SQL order.
				// Example: newerEntries false and sortAscending true read ids 100, 99, 98 in DESC
				// order and return 98, 99, 100.
				if (newerEntries != sortAscending) {
					Collections.reverse(entries);
				}

				return entries;
			} catch (SQLException ex) {
				// The SQLException is wrapped in the DataSourceException declared by the
				// interface.
				String msg = "Could not retrieve the requested instance history.";
				throw new DataSourceException(msg, ex);
			}
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readHistory

	@Override
	public long countInstanceHistoryEntries(SessionToken session, UUID instanceLogID) throws DataSourceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(instanceLogID, "instanceLogID");

		// Holds the session only while counting; released in the finally block.
		getLogManager().sessionActive(session);
		try {
			// ensure that we only count entries of a specific instance log
			String where = String.format("{c:%s}", "instanceLogID");
			where = formatCondition(session, where, instanceLogID);

			// Counts through the inherited count, restricted by the instance condition alone.
			return count(session, where);
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// countInstanceHistoryEntries

	/**
	 * Runs in two steps. First it finds the NODE_FINISHED entry of the given node iteration; then
	 * it returns all earlier NODE_FINISHED entries of the same instance, newest first. It returns
	 * null when that iteration has no finished entry.
	 */
	@Override
	public LogEntrySet readPreviousSteps(SessionToken session, UUID instanceLogID, int nodeID, int iteration)
			throws DataSourceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(instanceLogID, "instanceLogID");

		getLogManager().sessionActive(session);
		try {
			// select the completion entry of the specified node iteration
			String where = "{c:%s} AND {c:%s} AND {c:%s} AND {c:%s}";
			where = String.format(where, "instanceLogID", "nodeID", "iteration", "stateChange");
			where = formatCondition(session, where, instanceLogID, nodeID, iteration,
					StateChange.NODE_FINISHED.getCode());
			// Only instanceLogID is requested, because this first read just needs the id of the
			// completion entry.
			LogEntrySet result = read(session, where, "id DESC", 0, new String[] { "instanceLogID" });

			LogEntrySet.Cursor cursor = result.getCursor();
			if (!cursor.nextEntry()) {
				// entry of specified node iteration does not exist
				return null;
			} else if (result.getEntryCount() > 1) {
				// With several matches the id DESC order makes the newest one the reference, and
				// the extra entries are only reported as a warning.
				String msg = String.format("Only one log entry is expected here, but %s entries are available!",
						result.getEntryCount());
				logger.warning(msg);
			}
			long entryId = cursor.getID();

			// select all entries with STATE_CHANGE = NODE_FINISHED lower than the specified entry
			where = "{c:%1$s} AND {c:%2$s} AND {c:%3$s <}";
			where = String.format(where, "instanceLogID", "stateChange", Column.ID_COLUMN.getName());
			where = formatCondition(session, where, instanceLogID, StateChange.NODE_FINISHED.getCode(), entryId);
			return read(session, where, "id DESC", 0, getColNames(true, "l10n"));
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readPreviousSteps

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID,
			long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) {
		// Wraps the single position in a list and delegates to the collection overload.
		return readCompletedSteps(session, agentID, Arrays.asList(orgPositionID), fromTimestamp, toTimestamp,
				maxEntries, sortAscending, preferredLocales);
	}// readCompletedSteps

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs,
			long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) {
		// Time range mode: the start entry and direction are null, which makes the private method
		// filter by timestamps.
		return readCompletedSteps(session, agentID, orgPositionIDs, null, null, fromTimestamp, toTimestamp, maxEntries,
				sortAscending, preferredLocales);
	}// readCompletedSteps

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID,
			long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) {
		// Wraps the single position in a list and delegates to the paging overload.
		return readCompletedSteps(session, agentID, Arrays.asList(orgPositionID), startEntryID, newerEntries,
				maxEntries, sortAscending, preferredLocales);
	}// readCompletedSteps

	@Override
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs,
			long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending,
			Locale... preferredLocales) {
		// Paging mode: the timestamps are null, which makes the private method filter by entry id.
		return readCompletedSteps(session, agentID, orgPositionIDs, startEntryID, newerEntries, null, null, maxEntries,
				sortAscending, preferredLocales);
	}// readCompletedSteps

	/**
	 * Callers always set either startEntryID with newerEntries, or fromTimestamp with toTimestamp,
	 * and leave the other pair null. The non-null pair is unboxed below, so the branch taken must
	 * match the pair given.
	 */
	private List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID,
			Collection<Long> orgPositionIDs, Long startEntryID, Boolean newerEntries, Long fromTimestamp,
			Long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
		ArgChecks.notNull(session, "session");
		// A null collection is allowed and, like an empty one, adds no position filter; null
		// elements are rejected.
		if (null != orgPositionIDs) {
			ArgChecks.noNulls(orgPositionIDs, "orgPositionIDs");
		}

		getLogManager().sessionActive(session);
		try {
			List<Locale> fallbackSequence = LocaleTools.getFallbackSequence(preferredLocales);
			StringBuilder sql = new StringBuilder();

			// SELECT eh3.id, eh3.instanceLogID, eh3.nodeID, eh3.iteration,
			sql.append("SELECT eh3.").append("id").append(", eh3.");
			sql.append("instanceLogID").append(", eh3.");
			sql.append("nodeID").append(", eh3.").append("iteration");
			sql.append(", ");

			// a.activationTime, eh3.timestamp AS completionTime,
			sql.append("a.activationTime, eh3.").append("timestamp");
			sql.append(" AS completionTime, ");

			// eh3.agentID, eh3.agentOrgPositionID, eh3.supportsViewOnly,
			// eh3.executionManagerURIs
			sql.append("eh3.").append("agentID").append(", eh3.");
			sql.append("agentOrgPositionID");
			sql.append(", eh3.").append("supportsViewOnly").append(", eh3.");
			sql.append("executionManagerURIs");

			// COALESCE(loc.templateName, eh3.templateName) AS templateName, ...
			if (!fallbackSequence.isEmpty()) {
				String[] l10nColumnNames = { "templateName", "instanceName", "nodeName" };
				for (String colName : l10nColumnNames) {
					sql.append(", COALESCE(");
					for (int i = 0; i < fallbackSequence.size(); i++) {
						if (i > 0) {
							sql.append(", ");
						}
						sql.append("loc").append(i + 1).append(".").append(colName);
					}
					sql.append(", eh3.").append(colName).append(") AS ").append(colName);
				}
			} else {
				sql.append(", eh3.").append("templateName");
				sql.append(", eh3.").append("instanceName");
				sql.append(", eh3.").append("nodeName");
			}

			// FROM (SELECT eh1.id, MIN(eh2.timestamp) AS activationTime FROM ExecutionHistory eh1 JOIN
			// ExecutionHistory eh2 ON eh1.instanceLogID = eh2.instanceLogID AND eh1.nodeID = eh2.nodeID AND eh1.iteration =
			// eh2.iteration WHERE ...
			sql.append(" FROM (");
			sql.append("SELECT eh1.").append("id").append(", ");
			sql.append("MIN(eh2.").append("timestamp").append(") AS activationTime");
			sql.append(" FROM ").append("ExecutionHistory").append(" eh1 JOIN ");
			sql.append("ExecutionHistory").append(" eh2 ON ");
			sql.append("eh1.").append("instanceLogID");
			sql.append(" = eh2.").append("instanceLogID").append(" AND ");
			sql.append("eh1.").append("nodeID");
			sql.append(" = eh2.").append("nodeID").append(" AND ");
			sql.append("eh1.").append("iteration");
			sql.append(" = eh2.").append("iteration");
			sql.append(" WHERE eh1.").append("stateChange").append(" = ");
			sql.append(StateChange.NODE_FINISHED.getCode());
			sql.append(" AND eh2.").append("stateChange").append(" = ");
			sql.append(StateChange.NODE_ACTIVATED.getCode());
			if (startEntryID != null) {
				sql.append(" AND eh1.").append("id");
				// Inclusive bound on the finished entry's id, as in readHistory.
				if (newerEntries) {
					sql.append(" >= ");
				} else {
					sql.append(" <= ");
				}
				sql.append(startEntryID);
			} else {
				// A reversed range is swapped rather than rejected. For example, from 500 and to
				// 200 become the range 200 to 500.
				if (fromTimestamp > toTimestamp) {
					long temp = fromTimestamp;
					fromTimestamp = toTimestamp;
					toTimestamp = temp;
				}
				sql.append(" AND ").append("eh1.").append("timestamp");
				// Uses the JDBC {ts '...'} escape, so the timestamp literal is turned into the
				// database's own syntax by the driver.
				sql.append(" >= ").append("{ts '");
				sql.append(JDBCTools.toString(JDBCTools.trim(new Timestamp(fromTimestamp))));
				sql.append("'} AND ");
				sql.append("eh1.").append("timestamp");
				sql.append(" <= ").append("{ts '");
				sql.append(JDBCTools.toString(JDBCTools.trim(new Timestamp(toTimestamp))));
				sql.append("'}");
			}
			// The agent filter is always applied. The ids are numeric and appended directly into
			// the SQL.
			sql.append(" AND eh1.").append("agentID");
			sql.append(" = ").append(agentID);
			// Positions are ORed. For example, {3, 7} gives AND (eh1.agentOrgPositionID = 3 OR
			// eh1.agentOrgPositionID = 7).
			if (orgPositionIDs != null && orgPositionIDs.size() > 0) {
				sql.append(" AND (");
				boolean first = true;
				for (long orgPosID : orgPositionIDs) {
					if (first) {
						first = false;
					} else {
						sql.append(" OR ");
					}
					sql.append("eh1.").append("agentOrgPositionID");
					sql.append(" = ").append(orgPosID);
				}
				sql.append(")");
			}
			// Grouping by the finished entry's columns makes MIN act once per completion entry.
			sql.append(" GROUP BY eh1.").append("id").append(", eh1.");
			sql.append("timestamp").append(", eh1.");
			sql.append("instanceLogID").append(", eh1.");
			sql.append("nodeID").append(", eh1.").append("iteration");
			sql.append(") a");

			// ) a JOIN ExecutionHistory eh3 ON a.id = eh3.id
			sql.append(" JOIN ").append("ExecutionHistory").append(" eh3 ON a.");
			sql.append("id").append(" = eh3.").append("id");

			// LEFT JOIN ExecutionHistory_l10n loc1 ON eh3.id = loc1.refId AND loc1.locale = 'es_ES', ...
			for (int i = 0; i < fallbackSequence.size(); i++) {
				Locale l = fallbackSequence.get(i);
				String locAlias = "loc" + (i + 1);
				sql.append(" LEFT JOIN ").append("ExecutionHistory_l10n").append(" ").append(locAlias);
				sql.append(" ON eh3.").append("id").append(" = ");
				sql.append(locAlias).append(".").append("refId").append(" AND ");
				sql.append(locAlias).append(".").append("locale");
				sql.append(" = '").append(l).append("'");
			}

			// ORDER BY eh3.id [ASC|DESC]; paging direction decides, otherwise the requested sort order
			sql.append(" ORDER BY eh3.").append("id").append(" ");
			// In paging mode the direction decides the SQL order, and the list is reversed later
			// if needed. In time range mode, sortAscending is used directly and no reversal
			// follows.
			if ((newerEntries != null && newerEntries) || (newerEntries == null && sortAscending)) {
				sql.append("ASC");
			} else {
				sql.append("DESC");
			}

			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, localQuery(session, sql.toString(), maxEntries))) {
				ResultSet rs = qrs.getWrapped();
				List<WorkHistoryEntry> entries = new ArrayList<>(maxEntries);

				Calendar utcCalendar = JDBCTools.createUTCCalendar();
				while (rs.next()) {
					long id = rs.getLong("id");
					UUID instanceLogID = UUID.fromString(rs.getString("instanceLogID"));
					int nodeID = rs.getInt("nodeID");
					int nodeIteration = rs.getInt("iteration");
					long activationTime = rs.getTimestamp("activationTime", utcCalendar).getTime();
					long completionTime = rs.getTimestamp("completionTime", utcCalendar).getTime();
					// Unlike readHistory, these columns are read as primitives without wasNull
					// checks.
					long agentOrgPosID = rs.getLong("agentOrgPositionID");
					String templateName = rs.getString("templateName");
					String instanceName = rs.getString("instanceName");
					String nodeName = rs.getString("nodeName");
					boolean supportsViewOnly = rs.getBoolean("supportsViewOnly");

					String exManString = rs.getString("executionManagerURIs");
					URI[] executionManagerURIs;
					try {
						// As in readHistory, a parse failure is logged and leaves the URIs null,
						// so one bad row does not fail the whole read.
						executionManagerURIs = ExecutionHistoryTools.splitExecutionManagerURIs(exManString);
					} catch (URISyntaxException ex) {
						executionManagerURIs = null;
						String msg = "The execution manager URIs of execution history entry %d could not be parsed.";
						msg = String.format(msg, id);
						logger.log(Level.SEVERE, msg, ex);
					}

					// agentID comes from the parameter, which equals the row's value because the
					// query filters on it.
					WorkHistoryEntry entry = new WorkHistoryEntry(id, instanceLogID, nodeID, nodeIteration,
							activationTime, completionTime, agentID, agentOrgPosID, templateName, instanceName,
							nodeName, supportsViewOnly, executionManagerURIs);
					entries.add(entry);
				}// for each resulting entry

				// Reversal applies only in paging mode, where the SQL order follows newerEntries
				// instead of sortAscending.
				if (newerEntries != null && newerEntries != sortAscending) {
					Collections.reverse(entries);
				}

				return entries;
			} catch (SQLException ex) {
				String msg = "Could not retrieve the requested completed steps.";
				// These overloads declare no checked exception, so SQL failures are wrapped in
				// InternalServiceException instead of DataSourceException.
				throw new InternalServiceException(msg, ex);
			}
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readCompletedSteps

	@Override
	public LogEntry readInstanceErrorInformation(SessionToken session, UUID instanceLogID) throws DataSourceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(instanceLogID, "instanceLogID");

		getLogManager().sessionActive(session);
		try {
			String where = "{c:%s} AND {c:%s}";
			where = String.format(where, "instanceLogID", "stateChange");
			where = formatCondition(session, where, instanceLogID, StateChange.INSTANCE_FAILED.getCode());
			// Requesting the error column set gives each failure entry a nested entry set of its
			// error rows, which is read below.
			LogEntrySet result = read(session, where, "id DESC", 0, new String[] { "error" });

			LogEntrySet.Cursor cursor = result.getCursor();
			// Returns the newest INSTANCE_FAILED entry's first error row, or null when the
			// instance has no failure entry.
			return !cursor.nextEntry() ? null : cursor.getEntrySet("error").getCursor(0);
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readInstanceErrorInformation

	@Override
	public LogEntrySet readAllInstanceErrorInformation(SessionToken session, UUID instLogId)
			throws DataSourceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(instLogId, "instLogId");

		getLogManager().sessionActive(session);
		try {
			String where = "{c:%s} AND {c:%s}";
			where = String.format(where, "instanceLogID", "stateChange");
			where = formatCondition(session, where, instLogId, StateChange.INSTANCE_FAILED.getCode());
			// Returns every failure entry of the instance, newest first, each with its nested
			// error rows.
			return read(session, where, "id DESC", 0, new String[] { "error" });
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readAllInstanceErrorInformation

	@Override
	public LogEntry readNodeErrorInformation(SessionToken session, UUID instanceLogID, int nodeID, int nodeIteration)
			throws DataSourceException {
		ArgChecks.notNull(session, "session");

		getLogManager().sessionActive(session);
		try {
			LogEntry ret = null;

			String where = "{c:%s} AND {c:%s} AND {c:%s} AND {c:%s}";
			where = String.format(where, "instanceLogID", "nodeID", "iteration", "stateChange");
			where = formatCondition(session, where, instanceLogID, nodeID, nodeIteration,
					StateChange.NODE_FAILED.getCode());
			// Only the newest NODE_FAILED entry of the node iteration is requested.
			LogEntrySet result = read(session, where, "id DESC", 1, new String[] { "error" });

			LogEntrySet.Cursor cursor = result.getCursor();
			// Null is returned both when no failure entry exists and when that entry has no error
			// row.
			if (cursor.nextEntry()) {
				cursor = cursor.getEntrySet("error").getCursor();
				if (cursor.nextEntry()) {
					ret = cursor;
				}
			}

			return ret;
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readNodeErrorInformation

	@Override
	public LogEntrySet readAllNodeErrorInformation(SessionToken session, UUID instanceLogId, int nodeId, int iteration)
			throws DataSourceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(instanceLogId, "instanceLogId");

		getLogManager().sessionActive(session);
		try {
			String where = "{c:%s} AND {c:%s} AND {c:%s} AND {c:%s}";
			where = String.format(where, "instanceLogID", "nodeID", "iteration", "stateChange");
			where = formatCondition(session, where, instanceLogId, nodeId, iteration,
					StateChange.NODE_FAILED.getCode());
			// all entries of the node are needed. Thus, the maximum number of entries is increased.
			return read(session, where, "id DESC", Integer.MAX_VALUE, new String[] { "error" });
		} finally {
			getLogManager().sessionFinished(session);
		}
	}// readAllNodeErrorInformation

	@Override
	public ExecutionHistoryWriteAccess getWriteAccess() {
		// Always returns the same instance that the constructor created.
		return writeAccess;
	}// getWriteAccess

	// interface MBeanProvider

	@Override
	public ExecutionHistoryMXBean getMBean() {
		ExecutionHistoryMXBean ret = null;
		// Builds a new MXBean on each call from the log manager's data source; returns null when
		// the flag is off.
		if (enableMxBean) {
			ret = new DefaultExecutionHistoryMXBean(getLogManager().getDataSource(), getLogManager());
		}
		return ret;
	}// getMBean

}// DefaultExecutionHistory
