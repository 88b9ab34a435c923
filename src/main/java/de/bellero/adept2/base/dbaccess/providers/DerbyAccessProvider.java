/*
 * Supplies Derby-specific SQL and behaviour on top of DefaultDBAccessProvider. It accepts
 * connection URLs whose subprotocol is derby, builds single-row queries with VALUES, emits JDBC
 * escape and CAST fragments, and maps JDBC type codes to Derby type names. Where a size exceeds a
 * type's limit, the mapping falls back to a larger type. SQLExceptions are classified by their
 * SQLState. IDs are read from sequences with auto-commit off, and a sequence is tested for
 * existence by peeking at it and treating the not-found state as false.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

/**
 * Access provider for Derby
 * 
 */
public class DerbyAccessProvider extends DefaultDBAccessProvider {

	private static final String DROP_SEQUENCE_TABLE = "DROP TABLE %s";

	private static final String DROP_SEQUENCE = "DROP SEQUENCE %s RESTRICT";

	/**
	 * The first placeholder takes the schema inside quotes; the second takes the sequence name,
	 * which formatValue has already turned into a literal.
	 */
	private static final String SEQUENCE_EXISTS = "VALUES SYSCS_UTIL.SYSCS_PEEK_AT_SEQUENCE('%s', %s)";

	@Override
	public DatabaseName getDatabaseName() {
		return DatabaseName.DERBY;
	}

	@Override
	public boolean isSupportedConnectionURL(String subProtocol, String subName) {
		// Only the subprotocol decides and subName is ignored; a null subprotocol gives false.
		return "derby".equalsIgnoreCase(subProtocol);
	}

	@Override
	public String getCurrentSchema(Connection con) throws SQLException {
		String ret;
		// VALUES (CURRENT SCHEMA) yields a single row, so a small fetch size is enough; the schema
		// name is read from its first column.
		try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement("VALUES (CURRENT SCHEMA)"))) {
			quietStmt.getWrapped().setFetchSize(2);
			try (Quiet<ResultSet> quietRs = IoTools.quiet(logger, quietStmt.getWrapped().executeQuery())) {
				quietRs.getWrapped().next();
				ret = quietRs.getWrapped().getString(1);
			}
		}

		return ret;
	}

	@Override
	public String getLengthFunction(boolean charData, String arg) {
		// charData is ignored, so LENGTH is used for character and binary data alike.
		return String.format("LENGTH(%1$s)", arg);
	}

	@Override
	protected String getNextIdQuery(String seqName) {
		// Wrapping the next-id expression in VALUES lets it run as a query of its own that returns
		// one row.
		return String.format("VALUES %1$s", getNextIdString(seqName));
	}

	@Override
	public String toUpperCase(String s) {
		String ret = s;
		if (s != null) {
			// A fixed locale keeps results independent of the default locale, where Turkish rules,
			// for example, would turn 'i' into a dotted capital.
			ret = s.toUpperCase(Locale.ENGLISH);
		}

		return ret;
	}

	@Override
	public boolean supportsSqlXml() {
		return false;
	}

	@Override
	public String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length, boolean equal) {
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.positive(length, "length");

		String ret;

		// Long character types are cast to VARCHAR on both sides. With alias n, column notes,
		// length 100 and equal true, the result is CAST (n.notes AS VARCHAR (101))  = CAST (? AS
		// VARCHAR (101)). All other types use the inherited comparison.
		if (type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR) {
			StringBuilder sb = new StringBuilder("CAST (");

			if (tableAlias != null && tableAlias.length() > 0) {
				sb.append(tableAlias);
				sb.append(".");
			}
			sb.append(columnName);
			sb.append(" AS VARCHAR (%1$d)) ");

			if (equal) {
				sb.append(" = ");
			} else {
				sb.append(" <> ");
			}

			sb.append("CAST (? AS VARCHAR (%1$d))");

			ret = sb.toString();
			// the cast is 1 bigger than the length, because the parameter may be longer
			ret = String.format(ret, length + 1);
		} else {
			ret = super.getStringComparison(type, tableName, columnName, tableAlias, length, equal);
		}

		return ret;
	}

	/**
	 * Builds a JDBC escape that adds the given seconds to the column: column c and seconds -60
	 * give {fn TIMESTAMPADD(SQL_TSI_SECOND, -60, c)}.
	 */
	@Override
	public String getTimeDifference(String column, long seconds) {
		StringBuilder sb = new StringBuilder();
		sb.append("{fn TIMESTAMPADD(SQL_TSI_SECOND, ");
		sb.append(seconds);
		sb.append(", ");

		sb.append(column);
		sb.append(")}");

		return sb.toString();
	}

	/**
	 * Binary and character cases fall through to the next larger type when size exceeds a limit.
	 * BINARY of size 300 passes the CHAR limit of 254 and becomes VARCHAR(300) FOR BIT DATA.
	 * VARCHAR of size 40000 passes both the VARCHAR and LONG VARCHAR limits and becomes
	 * CLOB(40000). Types that need no Derby handling are delegated to the parent.
	 */
	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);
		// A size of -1 means no size; the flag only chooses between a sized and an unsized BLOB or
		// CLOB.
		boolean sizeSet = size > -1;

		String ret;

		switch (jdbcTypeCode) {
			case Types.BIGINT: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.BINARY:
				if (size <= 254) {
					ret = String.format("CHAR(%d) FOR BIT DATA", size);
					break;
				}
			case Types.VARBINARY:
				if (size <= 32672) {
					ret = String.format("VARCHAR(%d) FOR BIT DATA", size);
					break;
				}
			case Types.LONGVARBINARY:
				if (size <= 32700) {
					ret = "LONG VARCHAR FOR BIT DATA";
					break;
				}
			// in case the size is not supported, a blob is used automatically
			case Types.BLOB:
				if (sizeSet) {
					ret = String.format("BLOB(%d)", size);
				} else {
					ret = "BLOB";
				}
				break;
			case Types.BOOLEAN: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.CHAR: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.DATE: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.DECIMAL: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.DOUBLE: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.FLOAT: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.INTEGER: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.VARCHAR:
				if (size <= 32672) {
					ret = String.format("VARCHAR(%d)", size);
					break;
				}
			case Types.LONGVARCHAR:
				if (size <= 32700) {
					ret = "LONG VARCHAR";
					break;
				}
			case Types.CLOB:
			case Types.SQLXML:
				if (sizeSet) {
					ret = String.format("CLOB(%d)", size);
				} else {
					ret = "CLOB";
				}
				break;
			case Types.NUMERIC: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.REAL: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.BIT:
			case Types.SMALLINT:
			case Types.TINYINT: {
				// DerbyDB doesn't support tinyint we take smallint
				ret = "SMALLINT";
				break;
			}
			case Types.TIME: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			case Types.TIMESTAMP: {
				ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				break;
			}
			// Type codes without a mapping give null rather than an exception.
			default:
				ret = null;
		}

		return ret;
	}

	@Override
	public String formatValue(Object value, int typeCode) {
		String ret;
		switch (typeCode) {
			case Types.BOOLEAN:
				// Boolean values become the bare literals true and false; any other value for a
				// BOOLEAN column is written with its toString output.
				if (value instanceof Boolean) {
					ret = ((Boolean) value) ? "true" : "false";
				} else {
					ret = value.toString();
				}
				break;
			default:
				ret = super.formatValue(value, typeCode);
		}

		return ret;
	}

	@Override
	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
		ArgChecks.notEmpty(newName, "newName");

		// Both names go into the statement as given, without quoting, so they follow Derby's rules
		// for unquoted identifiers.
		String sql = "RENAME TABLE %s TO %s";
		try (Quiet<Statement> quietStmt = IoTools.quiet(logger, con.createStatement())) {
			quietStmt.getWrapped().executeUpdate(String.format(sql, oldName, newName));
		}
	}

	@Override
	public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(oldColumnName, "oldColumnName");
		ArgChecks.notEmpty(newColumnName, "newColumnName");

		String alter = String.format("RENAME COLUMN %s.%s TO %s", tableName, oldColumnName, newColumnName);
		try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(alter))) {
			quietStmt.getWrapped().execute();
		}
	}

	@Override
	protected boolean isDropIndexBeforeDropColumn() {
		return true;
	}

	@Override
	public int adaptResultSetType(int resultSetType, int resultSetConcurrency) {
		// Only a scroll-sensitive, updatable request is changed, and it becomes
		// scroll-insensitive. Concurrency is not part of the return value, and every other type
		// passes through unchanged.
		if ((resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) && (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)) {
			resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}

		return resultSetType;
	}

	@Override
	public boolean isTableMissing(SQLException ex) {
		// Any of these three SQLStates counts as a missing table; a null SQLState gives false.
		if ("42Y07".equals(ex.getSQLState()) || "42X05".equals(ex.getSQLState()) || "42Y55".equals(ex.getSQLState())) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isUniqueViolation(SQLException ex) {
		// 23505 is the standard SQLState for a unique constraint violation.
		return "23505".equals(ex.getSQLState());
	}

	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		// 23503 is the standard SQLState for a foreign key violation.
		return "23503".equals(ex.getSQLState());
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		// Either of two Derby SQLStates counts as a lock timeout.
		if ("40XL1".equals(ex.getSQLState()) || "40XL2".equals(ex.getSQLState())) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isSyntaxError(SQLException ex) {
		return "42X01".equals(ex.getSQLState());
	}

	@Override
	public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException {
		Timestamp timestamp;
		
		try (Quiet<Statement> quietStmt = IoTools.quiet(logger, con.createStatement())) {
			try (Quiet<ResultSet> quietRs = IoTools.quiet(logger, quietStmt.getWrapped().executeQuery("VALUES CURRENT_TIMESTAMP"))) {
				ResultSet rs = quietRs.getWrapped();
				if (!rs.next()) {
					throw new SQLException("Cannot retrieve current timestamp");
				}
				
				// The value is read with a UTC calendar; an empty result raises an SQLException
				// instead of returning null.
				timestamp = rs.getTimestamp(1, JDBCTools.createUTCCalendar());
			}
		}
		
		return timestamp;
	}

	@Override
	protected void dropSequence(Statement stmt, String sequenceName) throws SQLException {
		// Runs on the statement passed in, which is not closed here.
		String query = String.format(DROP_SEQUENCE, sequenceName);
		stmt.executeUpdate(query);
	}

	/**
	 * synchronized makes calls on one provider instance run one at a time. The value is read from
	 * a one-row VALUES query with auto-commit off. Auto-commit is restored right after the read,
	 * and the finally block calls rollbackLogged with the previous setting whether or not the read
	 * succeeded.
	 */
	@Override
	public synchronized long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
		long ret;

		ArgChecks.notNull(connection, "connection");
		String query = getNextIdQuery(sequenceName);

		ExtendedConnection tempConnection = connection;
		Boolean previousAutoCommit = JDBCTools.turnOffAutoCommit(tempConnection);

		try {
			try (Quiet<PreparedStatement> quietGs = IoTools.quiet(logger, tempConnection.prepareStatement(query))) {
				quietGs.getWrapped().setFetchSize(2);
				try (Quiet<ResultSet> quietRs = IoTools.quiet(logger, quietGs.getWrapped().executeQuery())) {
					ResultSet rs = quietRs.getWrapped();
					rs.next();
					ret = rs.getLong(1);
					tempConnection = JDBCTools.restoreAutoCommit(tempConnection, previousAutoCommit);
				}
			}
		} finally {
			JDBCTools.rollbackLogged(logger, tempConnection, previousAutoCommit);
		}

		return ret;
	}

	@Override
	public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
		// A null name is rejected before any database access.
		if (sequenceName == null) {
			throw new NullArgumentException("The parameter 'sequenceName' must not be null!");
		}

		// Adjusts the case of a given database identifier according to the case-sensitivity settings of the database.
		sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);

		// Turns the adjusted name into a CHAR literal so it can be spliced into SEQUENCE_EXISTS.
		sequenceName = connection.formatValue(sequenceName, Types.CHAR);

		boolean exists;
		try {
			// The peek returns a row when the sequence exists in the connection's schema, and
			// fetch size 1 matches that single row.
			try (Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, connection.prepareStatement(String.format(SEQUENCE_EXISTS, connection.getSchema(), sequenceName)))) {
				PreparedStatement stmt = quietStmt.getWrapped();
				stmt.setFetchSize(1);
				
				try (Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
					exists = quietRs.getWrapped().next();
				}
			}
		} catch (SQLException sqle) {
			// X0X81 means the sequence is absent; any other SQLState is rethrown unchanged.
			if (!"X0X81".equals(sqle.getSQLState())) {
				throw sqle;
			}

			// the sequence was not found
			exists = false;
		}

		return exists;
	}

	@Override
	protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections, Integer maxDepth) throws SQLException {
		// Derby uses the inherited createRecursionTable helper directly.
		return createRecursionTable(connection, selectAttributes, rootAttributes, tableName, startCondition, parentToChildConnections, maxDepth);
	}

	@Override
	public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException {
		// The recursion table is dropped through the inherited table-dropping helper.
		dropRecursionTableTable(connection, tableName);
	}
}
