/*
 * Stores and retrieves structured log entries in relational tables through JDBC, using the log's
 * name as the main table and one child table per COMPLEX column, named parentTable_columnName and
 * linked by a refId column. Public write, read, count and delete each bracket their work with
 * sessionActive and sessionFinished on the shared DefaultLogManager, open their own connection
 * from its data source, and wrap SQL failures in DataSourceException. Writing and reading recurse
 * through the private write and read helpers, which build the SQL text column by column from the
 * Schema. The static setParam, toDBFormat and fromDBFormat helpers convert single column values
 * between LogEntry and JDBC according to the column's DataType.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * JDBC implementation of {@link Log} that fulfills the interface by persisting
 * the data into a relational database via JDBC.
 *
 */
public abstract class AbstractDefaultLog implements Log {

	/**
	 * Supplies the data source, the logger used by IoTools.quiet, session tracking and the
	 * delegated query and formatCondition calls.
	 */
	private final DefaultLogManager logManager;
	/**
	 * Also used as the name of the main table in every generated statement.
	 */
	private final String name;
	/**
	 * Full column set of the log; write rejects entries whose schema is not equal to it, and reads
	 * select from it.
	 */
	private Schema schema;

	protected AbstractDefaultLog(DefaultLogManager logManager, String logName, Schema logSchema) {
		ArgChecks.notNull(logManager, "logManager");
		ArgChecks.notBlank(logName, "logName");
		ArgChecks.notNull(logSchema, "logSchema");

		this.logManager = logManager;
		this.name = logName;
		this.schema = logSchema;
	}

	/**
	 * Returns the log manager.
	 *
	 * @return the log manager
	 */
	protected DefaultLogManager getLogManager() {
		return logManager;
	}

	private JDBCDataSource getDataSource() {
		return getLogManager().getDataSource();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	/**
	 * Sizes the array as column count minus one slot per exclude, plus one for the id, so each
	 * exclude is expected to name a schema column. Example: columns a, b, c with includeId true
	 * and excludes "b" gives length 3 - 1 + 1 = 3 and the result id, a, c.
	 */
	protected String[] getColNames(boolean includeId, String... excludes) {
		Column[] cols = getSchema().getColumns();
		int length = cols.length - excludes.length;
		if (includeId) {
			length++;
		}
		String[] ret = new String[length];
		// length is reused from here on as the next free slot in ret.
		length = 0;
		if (includeId) {
			ret[length++] = Column.ID_COLUMN.getName();
		}
		for (int i = 0; cols.length > i; i++) {
			String colName = cols[i].getName();
			for (String excl : excludes) {
				if (colName.equals(excl)) {
					colName = null;
					break;
				}
			}
			if (colName != null) {
				ret[length++] = colName;
			}
		}
		return ret;
	}

	/**
	 * Only entries whose schema equals this log's schema are accepted; a mismatch is a
	 * RuntimeException, not a DataSourceException.
	 */
	protected void write(SessionToken session, LogEntry logEntry) throws DataSourceException {
		ArgChecks.notNull(logEntry, "logEntrySet");
		if (!logEntry.getSchema().equals(getSchema())) {
			throw new RuntimeException("schemas don't match");
		}
		logManager.sessionActive(session);
		try (Quiet<ExtendedConnection> qCon = IoTools.quiet(logManager.getLogger(),
				getDataSource().getConnection(false));) {
			ExtendedConnection con = qCon.getWrapped();
			// Null parent table and -1 mark the top-level row, so no refId column is written for
			// it.
			write(con, null, -1, getName(), logEntry);
			// One commit after the whole recursive write, so the main row and all nested rows go
			// through the same connection before it is committed.
			con.commit();
		} catch (SQLException ex) {
			String msg = "The log entry could not be written!";
			throw new DataSourceException(msg, ex);
		} finally {
			logManager.sessionFinished(session);
		}
	}

	/**
	 * Inserts one row into tableName and then, recursively, every entry of its COMPLEX columns
	 * into tableName_columnName with refId set to this row's id. Example: log events with STRING
	 * column a and COMPLEX column b yields INSERT INTO events (id, a) VALUES (?,?) and then INSERT
	 * INTO events_b (id, refId, ...) for each entry in b.
	 */
	private void write(ExtendedConnection con, String parentTableName, long parentID, String tableName, LogEntry logEntry)
			throws SQLException {
		// Each table draws its ids from its own sequence named tableName_ID.
		long id = con.nextID(tableName + "_ID");
		int colCount = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append(" (id");
		colCount++;
		// refId is only present for child tables, which is why colCount tracks the exact number of
		// placeholders.
		if (parentTableName != null) {
			sb.append(", refId");
			colCount++;
		}
		// COMPLEX columns have no column of their own in this table; they are collected here and
		// written after the parent row exists.
		List<Column> complexColumns = new ArrayList<Column>();
		for (Column column : logEntry.getSchema().getColumns()) {
			if (column.getDataType() == DataType.COMPLEX) {
				complexColumns.add(column);
			} else {
				sb.append(", ").append(column.getName());
				colCount++;
			}
		}
		sb.append(") VALUES (");
		// Emits colCount - 1 placeholders with commas plus a final one; colCount is at least 1
		// because id is always counted.
		for (int i = 0; i < colCount - 1; i++) {
			sb.append("?,");
		}
		sb.append("?)");
		String update = sb.toString();
		try (Quiet<ExtendedPreparedStatement> qps = IoTools.quiet(logManager.getLogger(), con.prepareStatement(update))) {
			ExtendedPreparedStatement stmt = qps.getWrapped();
			// Parameter order must mirror the column order appended above: id, optional refId,
			// then non-COMPLEX columns in schema order.
			int index = 0;
			stmt.setLong(++index, id);
			if (parentTableName != null) {
				stmt.setLong(++index, parentID);
			}
			for (Column column : logEntry.getSchema().getColumns()) {
				if (column.getDataType() == DataType.COMPLEX) {
					continue;
				}
				setParam(stmt, ++index, column, logEntry);
			}
			stmt.executeUpdate();
		}
		// Children are inserted only after the parent row, so the id they reference is already in
		// the table.
		for (Column complexCol : complexColumns) {
			LogEntrySet entries = logEntry.getEntrySet(complexCol.getName());
			// A missing entry set for a COMPLEX column just means no child rows are written.
			if (entries == null) {
				continue;
			}
			for (LogEntry entry : entries) {
				write(con, tableName, id, tableName + "_" + complexCol.getName(), entry);
			}
		}
	}

	@Override
	public LogEntry read(SessionToken session, long logEntryID, String... columnNames) throws DataSourceException {
		ArgChecks.noNulls(columnNames, "columnNames");
		logManager.sessionActive(session);
		try {
			Column[] selectedColumns;
			Schema selectedColumnsSchema;
			// An empty columnNames array means all schema columns, reusing the log's own schema
			// for the result.
			if (columnNames.length != 0) {
				selectedColumns = new Column[columnNames.length];
				for (int i = 0; i < columnNames.length; i++) {
					String columnName = columnNames[i];
					Column column = getSchema().getColumn(columnName);
					if (column == null) {
						throw new IllegalArgumentException("unknown column: " + columnName);
					}
					selectedColumns[i] = column;
				}
				selectedColumnsSchema = new Schema(selectedColumns);
			} else {
				selectedColumns = getSchema().getColumns();
				selectedColumnsSchema = getSchema();
			}
			try (Quiet<ExtendedConnection> qCon = IoTools.quiet(logManager.getLogger(),
					getDataSource().getConnection(true));) {
				ExtendedConnection con = qCon.getWrapped();
				con.setAutoCommit(true);
				// The id is a long, so it is written directly into the WHERE text instead of being
				// bound as a parameter.
				String sqlWhereClause = "id = " + logEntryID;
				// Long.MIN_VALUE as parent id marks a top-level query; startEntry 1 and maxEntries
				// 1 limit the result to at most one row.
				LogEntrySet logEntrySet = read(con, Long.MIN_VALUE, selectedColumnsSchema, selectedColumns, getName(),
						sqlWhereClause, null, 1, 1);
				con.commit();
				return logEntrySet.getEntryCount() == 0 ? null : logEntrySet.getCursor(0);
			} catch (SQLException ex) {
				String msg = "The log entries could not be read!";
				throw new DataSourceException(msg, ex);
			}
		} finally {
			logManager.sessionFinished(session);
		}
	}

	@Override
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int maxEntries,
			String... columnNames) throws DataSourceException {
		// Starts at the first entry, so the forward-only statement path is used.
		return read(session, sqlWhereClause, sqlOrderByClause, 1, maxEntries, columnNames);
	}

	@Override
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int startEntry,
			int maxEntries, String... columnNames) throws DataSourceException {
		// startEntry is 1-based and must be positive; maxEntries 0 means no row limit.
		ArgChecks.nullOrNotEmpty(sqlWhereClause, "sqlWhereClause");
		ArgChecks.nullOrNotEmpty(sqlOrderByClause, "sqlOrderByClause");
		ArgChecks.positive(startEntry, "startEntry");
		ArgChecks.notNegative(maxEntries, "maxEntries");
		ArgChecks.noNulls(columnNames, "columnNames");
		logManager.sessionActive(session);
		try {
			Column[] selectedColumns;
			Schema selectedColumnsSchema;
			if (columnNames.length != 0) {
				selectedColumns = new Column[columnNames.length];
				for (int i = 0; i < columnNames.length; i++) {
					String columnName = columnNames[i];
					Column column = getSchema().getColumn(columnName);
					// The id column is accepted as a selectable name even though it is not part of
					// the schema's own columns.
					if (column == null) {
						column = Column.ID_COLUMN;
						if (!column.getName().equals(columnName)) {
							throw new IllegalArgumentException("unknown column: " + columnName);
						}
					}
					selectedColumns[i] = column;
				}
				selectedColumnsSchema = new Schema(selectedColumns);
			} else {
				selectedColumns = getSchema().getColumns();
				selectedColumnsSchema = getSchema();
			}
			try (Quiet<ExtendedConnection> qCon = IoTools.quiet(logManager.getLogger(),
					getDataSource().getConnection(true));) {
				ExtendedConnection con = qCon.getWrapped();
				con.setAutoCommit(true);
				LogEntrySet logEntrySet = read(con, Long.MIN_VALUE, selectedColumnsSchema, selectedColumns, getName(),
						sqlWhereClause, sqlOrderByClause, startEntry, maxEntries);
				con.commit();
				return logEntrySet;
			} catch (SQLException ex) {
				String msg = "The log entries could not be read!";
				throw new DataSourceException(msg, ex);
			}
		} finally {
			logManager.sessionFinished(session);
		}
	}

	/**
	 * Builds and runs a SELECT against tableName and turns each row into an entry, recursing into
	 * child tables for every COMPLEX column of the given schema. parentID Long.MIN_VALUE selects
	 * top-level mode, which applies the caller's WHERE and ORDER BY; any other value restricts to
	 * rows whose refId equals it and adds no ORDER BY.
	 */
	private LogEntrySet read(ExtendedConnection con, long parentID, Schema schema, Column[] columns, String tableName,
			String sqlWhereClause, String sqlOrderByClause, int startEntry, int maxEntries) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		if (parentID > Long.MIN_VALUE) {
			sb.append("refId, ");
		}
		// The id column is always selected, because every entry's id is read from the result set
		// and is the parent key for nested reads.
		boolean idColFound = false;
		for (Column column : columns) {
			if (column.getDataType() == DataType.COMPLEX) {
				continue;
			}
			idColFound |= Column.ID_COLUMN.equals(column);
			sb.append(column.getName()).append(", ");
		}
		if (!idColFound) {
			sb.append("id, ");
		}
		// Removes the comma of the trailing ", " and keeps the space, so FROM follows directly.
		// Example: columns a, b give SELECT a, b, id FROM.
		sb.deleteCharAt(sb.length() - 2); // remove last comma
		sb.append("FROM ");
		sb.append(tableName);
		if (parentID > Long.MIN_VALUE) {
			sb.append(" WHERE refId = ?");
		} else {
			if (sqlWhereClause != null) {
				sb.append(" WHERE ");
				sb.append(sqlWhereClause);
			}
		}
		// Top-level results default to ORDER BY id so paging with startEntry is stable.
		if (parentID == Long.MIN_VALUE) {
			sb.append(" ORDER BY ");
			if (sqlOrderByClause == null) {
				sb.append("id");
			} else {
				sb.append(sqlOrderByClause);
			}
		}
		String query = sb.toString();
		// A scrollable result set is requested only when rows must be skipped, because
		// ResultSet.relative is not supported on forward-only result sets.
		try (Quiet<PreparedStatement> qps = (1 < startEntry) ? //
		IoTools.quiet(logManager.getLogger(), con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) //
				: IoTools.quiet(logManager.getLogger(), con.prepareStatement(query));) {
			PreparedStatement stmt = qps.getWrapped();
			if (parentID > Long.MIN_VALUE) {
				stmt.setLong(1, parentID);
			}
			// the skipped entries have to be fetched as well
			int maxRows = startEntry - 1 + maxEntries;
			// Example: startEntry 3 and maxEntries 10 give maxRows 12, the two skipped rows plus
			// ten returned ones. With maxEntries 0 no limit is set.
			if (0 < maxEntries && 0 < maxRows) {
				stmt.setMaxRows(maxRows);
			}
			// Fetch size is capped at 25 or at maxEntries if smaller, and is only ever raised
			// above the statement's current value, never lowered.
			int fetchSize = 25;
			if (0 < maxEntries) {
				fetchSize = Math.min(maxEntries, fetchSize);
			}
			if (stmt.getFetchSize() < fetchSize) {
				stmt.setFetchSize(fetchSize);
			}
			try (Quiet<ResultSet> qrs = IoTools.quiet(logManager.getLogger(), stmt.executeQuery());) {
				ResultSet rs = qrs.getWrapped();
				DefaultLogEntrySet logEntrySet = new DefaultLogEntrySet(schema);
				boolean hasEntries;
				if (1 < startEntry) {
					// next moves to row 1 and relative(startEntry - 1) moves on to row startEntry.
					// Example: startEntry 3 lands on row 3; if fewer rows exist, relative returns
					// false and the set stays empty.
					hasEntries = rs.next() && rs.relative(startEntry - 1);
				} else {
					hasEntries = rs.next();
				}
				if (hasEntries) {
					do {
						// Rows are appended in result set order, so the returned set keeps the
						// ORDER BY sequence.
						LogEntrySet.Cursor cursor = logEntrySet.appendEntry();
						long id = rs.getLong("id");
						cursor.setID(id);
						for (Column selCol : schema.getColumns()) {
							if (selCol.getDataType() == DataType.COMPLEX) {
								// Child tables are read with the child's full sub-schema, no WHERE
								// or ORDER BY from the caller, and maxEntries 0 so all linked rows
								// are loaded.
								LogEntrySet nested = read(con, id, selCol.getSubSchema(),
										selCol.getSubSchema().getColumns(), tableName + "_" + selCol.getName(), null,
										null, 1, 0);
								cursor.setEntrySet(selCol.getName(), nested);
								continue;
							}
							// The column is read by its schema name, which works because the
							// SELECT lists columns under those names.
							fromDBFormat(rs, cursor, selCol.getName());
						}
					} while (rs.next());
				}
				return logEntrySet;
			}
		}
	}

	@Override
	public long count(SessionToken session, String sqlWhereClause) throws DataSourceException {
		logManager.sessionActive(session);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT count(id) FROM ");
			sb.append(getName());
			if (sqlWhereClause != null) {
				sb.append(" WHERE ");
				sb.append(sqlWhereClause);
			}
			String query = sb.toString();
			try (Quiet<Connection> qCon = IoTools.quiet(logManager.getLogger(), getDataSource().getConnection(true));) {
				Connection con = qCon.getWrapped();
				con.setAutoCommit(true);
				try (Quiet<PreparedStatement> qps = IoTools.quiet(logManager.getLogger(),
						con.prepareStatement(query));) {
					PreparedStatement stmt = qps.getWrapped();
					try (Quiet<ResultSet> qrs = IoTools.quiet(logManager.getLogger(), stmt.executeQuery());) {
						ResultSet rs = qrs.getWrapped();
						// A count aggregate always yields exactly one row, so the result of next
						// is not checked.
						rs.next();
						long result = rs.getLong(1);
						con.commit();
						return result;
					}
				}
			} catch (SQLException ex) {
				String msg = "The log entries could not be read!";
				throw new DataSourceException(msg, ex);
			}
		} finally {
			logManager.sessionFinished(session);
		}
	}

	/**
	 * An empty or null WHERE clause is rejected, so this method always deletes a filtered subset
	 * of the main table rather than the whole table.
	 */
	protected void delete(SessionToken session, String sqlWhereClause) throws DataSourceException {
		ArgChecks.notEmpty(sqlWhereClause, "sqlWhereClause");
		logManager.sessionActive(session);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM ");
			sb.append(getName());
			sb.append(" WHERE ");
			sb.append(sqlWhereClause);
			String update = sb.toString();
			try (Quiet<Connection> qCon = IoTools.quiet(logManager.getLogger(), getDataSource().getConnection(false));) {
				Connection con = qCon.getWrapped();
				try (Quiet<PreparedStatement> qps = IoTools.quiet(logManager.getLogger(),
						con.prepareStatement(update));) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.executeUpdate();
					con.commit();
				}
			} catch (SQLException ex) {
				String msg = "The log entries could not be deleted!";
				throw new DataSourceException(msg, ex);
			}
		} finally {
			logManager.sessionFinished(session);
		}
	}

	/**
	 * Both query variants hand the SQL and session straight to the log manager; this class adds
	 * nothing around them.
	 */
	@Override
	public ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException {
		return logManager.query(session, sqlQuery, maxEntries);
	}

	protected ResultSet localQuery(SessionToken session, String sqlQuery, int maxEntries) throws SQLException {
		return logManager.localQuery(session, sqlQuery, maxEntries);
	}

	@Override
	public String formatCondition(SessionToken session, String conditionFormat, Serializable... values)
			throws DataSourceException {
		return logManager.formatCondition(session, this, conditionFormat, values);
	}

	/**
	 * Binds one non-COMPLEX column value at the given 1-based index. SQL NULL for a boolean goes
	 * through the single-argument setNull of ExtendedPreparedStatement; all other types pass the
	 * JDBC type code from mapToJdbcTypeCode.
	 */
	protected static void setParam(ExtendedPreparedStatement stmt, int index, Column column, LogEntry entry)
			throws SQLException {
		String columnName = column.getName();
		if (entry.isNull(columnName)) {
			if (DataType.BOOLEAN == column.getDataType()) {
				stmt.setNull(index);
			} else {
				stmt.setNull(index, DefaultLogManager.mapToJdbcTypeCode(column));
			}
		} else {
			switch (column.getDataType()) {
			case BOOLEAN:
				stmt.setBoolean(index, entry.getBoolean(columnName));
				break;
			case BYTE:
				stmt.setByte(index, entry.getByte(columnName));
				break;
			case SHORT:
				stmt.setShort(index, entry.getShort(columnName));
				break;
			case INTEGER:
				stmt.setInt(index, entry.getInteger(columnName));
				break;
			case LONG:
				stmt.setLong(index, entry.getLong(columnName));
				break;
			case FLOAT:
				stmt.setFloat(index, entry.getFloat(columnName));
				break;
			case DOUBLE:
				stmt.setDouble(index, entry.getDouble(columnName));
				break;
			case STRING:
				stmt.setString(index, entry.getString(columnName));
				break;
			case UUID:
				// UUIDs are stored as their string form, matching the UUID.fromString parsing in
				// fromDBFormat.
				stmt.setString(index, entry.getUUID(columnName).toString());
				break;
			case TIMESTAMP:
				// Timestamps are bound with a UTC calendar, the same calendar fromDBFormat reads
				// them with, so values round-trip consistently.
				stmt.setTimestamp(index, entry.getTimestamp(columnName), JDBCTools.createUTCCalendar());
				break;
			case COMPLEX:
				throw new IllegalArgumentException("DataType.COMPLEX not allowed here");
			default:
				throw new AssertionError(column.getDataType());
			}
		}
	}

	/**
	 * Renders a column value as SQL literal text through ExtendedConnection.formatValue, using the
	 * JDBC type code from mapToJdbcTypeCode, so the value can be placed inside a statement string.
	 * Null values are formatted as null with the column's type code.
	 */
	protected static String toDBFormat(ExtendedConnection con, LogEntry entry, String resultSetColumnName,
			String logColumnName) {
		Column column = entry.getSchema().getColumn(logColumnName);
		if (entry.isNull(logColumnName)) {
			return con.formatValue(null, DefaultLogManager.mapToJdbcTypeCode(column));
		}
		switch (column.getDataType()) {
		case BOOLEAN:
			return con.formatValue(entry.getBoolean(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case BYTE:
			return con.formatValue(entry.getByte(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case SHORT:
			return con.formatValue(entry.getShort(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case INTEGER:
			return con.formatValue(entry.getInteger(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case LONG:
			return con.formatValue(entry.getLong(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case FLOAT:
			return con.formatValue(entry.getFloat(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case DOUBLE:
			return con.formatValue(entry.getDouble(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case STRING:
			return con.formatValue(entry.getString(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case UUID:
			return con.formatValue(entry.getUUID(logColumnName).toString(),
					DefaultLogManager.mapToJdbcTypeCode(column));
		case TIMESTAMP:
			return con.formatValue(entry.getTimestamp(logColumnName), DefaultLogManager.mapToJdbcTypeCode(column));
		case COMPLEX:
			throw new IllegalArgumentException("DataType.COMPLEX not allowed here");
		default:
			throw new AssertionError(column.getDataType());
		}
	}

	protected static String toDBFormat(ExtendedConnection con, LogEntry entry, String columnName) {
		return toDBFormat(con, entry, columnName, columnName);
	}

	/**
	 * Copies one result set column into a log entry column of the same DataType. For primitive
	 * types the getters return 0 or false for SQL NULL, so rs.wasNull is checked afterwards to
	 * store a real null instead.
	 */
	protected static void fromDBFormat(ResultSet rs, LogEntry logEntry, String resultSetColumnName, String logColumnName)
			throws SQLException {
		Column col = logEntry.getSchema().getColumn(logColumnName);
		switch (col.getDataType()) {
		case BOOLEAN:
			logEntry.setBoolean(logColumnName, rs.getBoolean(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case BYTE:
			logEntry.setByte(logColumnName, rs.getByte(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case SHORT:
			logEntry.setShort(logColumnName, rs.getShort(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case INTEGER:
			logEntry.setInteger(logColumnName, rs.getInt(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case LONG:
			logEntry.setLong(logColumnName, rs.getLong(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case FLOAT:
			logEntry.setFloat(logColumnName, rs.getFloat(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case DOUBLE:
			logEntry.setDouble(logColumnName, rs.getDouble(resultSetColumnName));
			if (rs.wasNull()) {
				logEntry.setNull(logColumnName);
			}
			break;
		case STRING:
			// getString already returns null for SQL NULL, so no wasNull check is needed.
			logEntry.setString(logColumnName, rs.getString(resultSetColumnName));
			break;
		case UUID: {
			String uuid = rs.getString(resultSetColumnName);
			// A null string maps to a null UUID; any non-null value must be a valid UUID string or
			// UUID.fromString throws IllegalArgumentException.
			if (uuid == null) {
				logEntry.setNull(logColumnName);
			} else {
				logEntry.setUUID(logColumnName, UUID.fromString(uuid));
			}
			break;
		}
		case TIMESTAMP: {
			Timestamp timestamp = rs.getTimestamp(resultSetColumnName, JDBCTools.createUTCCalendar());
			// A driver may return a subclass of Timestamp; it is copied into a plain Timestamp
			// keeping the milliseconds and nanoseconds, so the entry holds only java.sql.Timestamp
			// instances.
			if ((timestamp != null) && (timestamp.getClass() != Timestamp.class)) {
				Timestamp newTimestamp = new Timestamp(timestamp.getTime());
				newTimestamp.setNanos(timestamp.getNanos());
				timestamp = newTimestamp;
			}
			logEntry.setTimestamp(logColumnName, timestamp);
			break;
		}
		case COMPLEX:
			throw new IllegalArgumentException("DataType.COMPLEX not allowed here");
		default:
			throw new AssertionError(col.getDataType());
		}
	}

	/**
	 * Convenience form for the common case where the result set column and the log column share
	 * one name, as in the private read.
	 */
	protected static void fromDBFormat(ResultSet rs, LogEntry logEntry, String columnName) throws SQLException {
		fromDBFormat(rs, logEntry, columnName, columnName);
	}

}
