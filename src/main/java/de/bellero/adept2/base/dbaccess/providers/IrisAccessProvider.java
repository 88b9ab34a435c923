/*
 * Adapts the generic database access provider to IRIS SQL: it maps JDBC types to column types,
 * builds SQL fragments, classifies failures by vendor error code and runs IRIS-specific DDL.
 * Sequences are emulated with tables. createSequence creates a one-column identity table, nextID
 * inserts a default row and returns the generated key, and sequenceExists, dropSequence and
 * terminate all work on that same backing table. Renaming a table runs in three steps: it creates
 * a copy, moves the constraints and data, then drops the original. Lock waits take milliseconds
 * from callers and pass them to the database in whole seconds, rounded up.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DbUpdateTools;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class IrisAccessProvider extends DefaultDBAccessProvider {

	/**
	 * The largest whole-second count a millisecond timeout can express, roughly 9.22e15. lockTable
	 * sends it as the WAIT value when the caller passes a negative (unlimited) timeout.
	 */
	private final long FOREVER = (long) Math.ceil(Long.MAX_VALUE / 1000.0);

	/**
	 * The sequence emulation: each insert of a default row into this table produces the next
	 * identity value.
	 */
	private static final String CREATE_SEQUENCE = "CREATE TABLE %s (id INTEGER NOT NULL IDENTITY)";
	private static final String DROP_SEQUENCE = "DROP TABLE %s";
	private static final String NEXT_ID = "INSERT INTO %s DEFAULT VALUES";


	@Override
	public DatabaseName getDatabaseName() {
		return DatabaseName.IRIS;
	}


	@Override
	public boolean isSupportedConnectionURL(String subProtocol, String subName) {
		// Only the subprotocol decides support; subName is ignored.
		return "IRIS".equalsIgnoreCase(subProtocol);
	}


	@Override
	public String getLengthFunction(boolean charData, String arg) {
		// charData is ignored, so character and binary data both use CHAR_LENGTH.
		return String.format("CHAR_LENGTH(%1$s)", arg);
	}


	@Override
	public boolean supportsIntersect() {
		return false;
	}


	@Override
	public boolean supportsSqlXml() {
		return false;
	}


	@Override
	public String getCurrentSchema(Connection con) throws SQLException {
		// The schema is fixed and never read from the connection.
		return "SQLUSER";
	}


	@Override
	public String getTimeDifference(String column, long seconds) {
		StringBuilder sb = new StringBuilder();
		// Shifts the column by a signed number of seconds. For example, column c with -60 gives
		// "DATEADD(ss, -60, c)".
		sb.append("DATEADD(ss, ");
		sb.append(seconds);
		sb.append(", ");
		sb.append(column);
		sb.append(')');
		return sb.toString();
	}


	/**
	 * Returns the corresponding IRIS SQL type.
	 */
	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		// The superclass helper validates the type, size and scale before any mapping happens.
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);

		switch (jdbcTypeCode) {
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				// A negative size means unspecified and is raised to the 3641144 limit. So an
				// unsized VARCHAR becomes "VARCHAR(3641144) COLLATE EXACT", and size 100 gives
				// "VARCHAR(100) COLLATE EXACT".
				if (size < 0) {
					size = 3641144;
				}
				// Sizes above the limit become the superclass's LONGVARCHAR type, without the
				// collation clause.
				if (3641144 < size) {
					jdbcTypeCode = Types.LONGVARCHAR;
					return super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				}
				jdbcTypeCode = Types.VARCHAR;
				return String.format("VARCHAR(%d) COLLATE EXACT", size);

			case Types.VARBINARY:
			case Types.BINARY:
				// Unsized binaries and binaries up to the limit map to the superclass VARBINARY
				// type. Any larger size is left for the LONGVARBINARY branch below.
				if (size < 0) {
					size = 3641144;
				}
				if (3641144 >= size) {
					jdbcTypeCode = Types.VARBINARY;
					return super.getCorrespondingDBType(jdbcTypeCode, size, scale);
				}
				// larger binaries fall through to LONGVARBINARY
			case Types.LONGVARBINARY:
			case Types.BLOB:
				jdbcTypeCode = Types.LONGVARBINARY;
				return super.getCorrespondingDBType(jdbcTypeCode, size, scale);

			case Types.BOOLEAN:
				return "BIT";

			case Types.TIME:
				return "TIME";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.SQLXML:
				// XML is stored as CLOB, with a length only when the size is zero or more.
				if (size > -1) {
					return String.format("CLOB(%d)", size);
				}
				return "CLOB";
			default:
				return super.getCorrespondingDBType(jdbcTypeCode, size, scale);
		}
	}


	@Override
	public String formatValue(Object value, int jdbcTypeCode) {
		// National character types are formatted as their plain counterparts, so an NVARCHAR value
		// is quoted exactly like a VARCHAR value.
		switch (jdbcTypeCode) {
			case Types.LONGNVARCHAR:
				jdbcTypeCode = Types.LONGVARCHAR;
				break;
			case Types.NCHAR:
				jdbcTypeCode = Types.CHAR;
				break;
			case Types.NVARCHAR:
				jdbcTypeCode = Types.VARCHAR;
				break;
			case Types.NCLOB:
				jdbcTypeCode = Types.CLOB;
				break;
			default:
				break;
		}
		return super.formatValue(value, jdbcTypeCode);
	}


	/**
	 * Creates the table with the new name, updates the constraints, copies the
	 * data and drops the old table.
	 */
	@Override
	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
		ArgChecks.notEmpty(newName, "newName");

		DatabaseMetaData meta = con.getMetaData();
		String catalog = con.getCatalog();
		String schema = con.getSchema();
		DatabaseName dbName = con.getDatabaseName();

		// The old name is recased to match how metadata stores identifiers, so the column, key and
		// index lookups below find the table. The new name is used as given.
		oldName = MetaDataTools.adjustIdentifierCase(meta, oldName);
		List<Pair<String, Boolean>> columns = new ArrayList<>();

		// Columns are collected in metadata order, and any NULLABLE value other than zero counts
		// as nullable. The later INSERT ... SELECT * relies on this order matching the old table.
		try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, meta.getColumns(catalog, schema, oldName, null))) {
			ResultSet rs = qr.getWrapped();
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				int nullable = rs.getInt("NULLABLE");
				columns.add(new Pair<>(name, nullable != 0));
			}
		}
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(newName);
		sql.append("(");
		for (Pair<String, Boolean> column : columns) {
			sql.append(column.getFirst()).append(' ');
			// Each column copies its type from the old table's definition.
			sql.append(getColumnTypeString(con, oldName, column.getFirst()));
			if (!column.getSecond()) {
				sql.append(" NOT NULL");
			}
			sql.append(", ");
		}
		// Removes the trailing ", ". With no columns the statement ends as "CREATE TABLE x()".
		if (columns.size() > 0) {
			sql.delete(sql.length() - 2, sql.length());
		}
		sql.append(")");

		// The new table must exist before the constraint and index statements below refer to it.
		try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sql.toString()))) {
			qps.getWrapped().execute();
		}

		// Keys, indexes and unique constraints are still read from the old table name, before any
		// object is renamed.
		PrimaryKey pk = MetaDataTools.readPrimaryKey(meta, catalog, schema, oldName, logger);
		ForeignKey[] expKeys = MetaDataTools.readExportedKeys(meta, catalog, schema, oldName, logger);
		ForeignKey[] impKeys = MetaDataTools.readForeignKeys(meta, catalog, schema, oldName, logger);
		Set<Index> indexes = MetaDataTools.readIndexes(meta, catalog, schema, oldName, logger);
		UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(dbName, meta, catalog, schema, oldName, logger);

		// The first batch of statements is built from the primary key while it still names the old
		// table, and with empty foreign-key lists.
		List<String> sqls = DbUpdateTools.updateConstraints(con, null, pk, Collections.EMPTY_LIST,
				Collections.EMPTY_LIST, null, logger);
		// Every read constraint is moved to the new name. A self-referencing foreign key has both
		// its table and its referenced table renamed.
		pk.setTable(newName);
		for (ForeignKey fk : expKeys) {
			fk.setPkTable(newName);
			if (oldName.equalsIgnoreCase(fk.getTable())) {
				fk.setTable(newName);
			}
		}
		for (ForeignKey fk : impKeys) {
			fk.setTable(newName);
			if (oldName.equalsIgnoreCase(fk.getPkTable())) {
				fk.setPkTable(newName);
			}
		}
		for (Index ind : indexes) {
			ind.setTable(newName);
		}

		Map<String, String[]> ucMap = new HashMap<>(ucs.length);
		for (UniqueConstraint uc : ucs) {
			ucMap.put(uc.getName(), uc.getColumns());
		}

		// The primary key and unique constraints are added first, then the indexes on the new
		// table, then the data copy. All of these run as one list.
		sqls = DbUpdateTools.updateConstraints(con, sqls, pk, null, null, ucMap, logger);
		sqls = DbUpdateTools.updateIndexes(dbName, sqls, meta, catalog, schema, newName, indexes, true, logger);
		sqls.add(String.format("INSERT INTO %s SELECT * FROM %s", newName, oldName));
		SQLTools.executeSQLStatements(con, sqls, false);

		// Only after the data is copied are the exported and imported foreign keys handled, and
		// the old table is dropped last.
		sqls = DbUpdateTools.updateConstraints(con, null, pk, Arrays.asList(expKeys), Arrays.asList(impKeys), null,
				logger);
		sqls.add(String.format("DROP TABLE %s", oldName));

		SQLTools.executeSQLStatements(con, sqls, false);

	}


	@Override
	public void updateColumnType(ExtendedConnection con, String tableName, String columnName,
			String correspondingDbType) throws SQLException {

		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

		// Strips the collation clause that getCorrespondingDBType adds. For example, "VARCHAR(50)
		// COLLATE EXACT" becomes "VARCHAR(50) " with a trailing space.
		if (correspondingDbType.contains("COLLATE EXACT")) {
			correspondingDbType = correspondingDbType.replace("COLLATE EXACT", "");
		}

		String alter = String.format("ALTER TABLE %s ALTER COLUMN %s %s", tableName, columnName, correspondingDbType);

		try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter))) {
			qps.getWrapped().execute();
		}
	}


	@Override
	protected void renameColumn(ExtendedConnection con, String tableName, String oldColName, String newColName,
			boolean adaptIndexes) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(oldColName, "oldColName");
		ArgChecks.notEmpty(newColName, "newColName");

		String alter = String.format("ALTER TABLE %s ALTER COLUMN %s RENAME %s", tableName, oldColName, newColName);
		try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
			Statement stmt = qs.getWrapped();

			// indexes on the renamed column are dropped before and recreated afterwards
			Map<Index, String> dropIndexes = null;
			// Indexes on the old column are dropped in one batch before the rename. Their
			// definitions are kept as map keys so they can be rebuilt.
			if (adaptIndexes) {
				dropIndexes = getDropIndexes(con, tableName, oldColName);
				for (String di : dropIndexes.values()) {
					stmt.addBatch(di);
				}
				stmt.executeBatch();
			} else {
				dropIndexes = Collections.emptyMap();
			}

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(alter))) {
				qps.getWrapped().execute();
			}

			if (adaptIndexes) {
				DatabaseMetaData dmd = con.getMetaData();
				// Both names are recased to match the column names that metadata stored in the
				// indexes.
				oldColName = MetaDataTools.adjustIdentifierCase(dmd, oldColName);
				newColName = MetaDataTools.adjustIdentifierCase(dmd, newColName);
				for (Index ind : dropIndexes.keySet()) {
					String[] cols = ind.getColumns();
					// Only the first occurrence of the old column in each index is replaced, and
					// the column array is changed in place.
					for (int i = 0; cols.length > i; i++) {
						if (oldColName.equals(cols[i])) {
							cols[i] = newColName;
							break;
						}
					}
					// Each index is recreated under its old name and table, with the renamed
					// column.
					Index newIndex = new Index(ind.getName(), ind.getTable(), cols);
					stmt.addBatch(StatementBuilder.createIndex(dmd, true, newIndex));
				}
				stmt.executeBatch();
			}
		}
	}


	@Override
	protected boolean isDropIndexBeforeDropColumn() {
		// Tells the superclass to remove indexes on a column before that column is dropped.
		return true;
	}


	@Override
	public boolean isTableMissing(SQLException ex) {
		// These classifiers look only at the vendor error code, never at the SQLState.
		if (ex.getErrorCode() == 30) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isUniqueViolation(SQLException ex) {
		if (ex.getErrorCode() == 119 || ex.getErrorCode() == 120 || ex.getErrorCode() == 125) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		if ((ex.getErrorCode() >= 121 && ex.getErrorCode() <= 124) || ex.getErrorCode() == 127) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isLockTimeout(SQLException sqle) {
		if (sqle.getErrorCode() == 110 || sqle.getErrorCode() == 114) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isSyntaxError(SQLException ex) {
		if (1 == ex.getErrorCode() || 25 == ex.getErrorCode()) {
			return true;
		}
		return false;
	}


	@Override
	protected void createSequence(Statement stmt, String sequenceName, long start, long increment)
			throws SQLException {
		ArgChecks.notNull(sequenceName, "sequenceName");
		// The identity column always counts up by one, so no other increment can be emulated.
		if (increment != 1) {
			throw new IllegalArgumentException("only increments of 1 are supported");
		}

		String tableName = getTableNameForSequence(sequenceName);
		String sql = String.format(CREATE_SEQUENCE, tableName);
		stmt.executeUpdate(sql);

		// The start value is reached by using up earlier identities. Since the identity begins at
		// 1, start 5 inserts four rows and the next nextID returns 5. A start of 1 or less inserts
		// nothing.
		if (start > 1) {
			sql = String.format(NEXT_ID, tableName);
			for (long i = 1; i < start; i++) {
				stmt.execute(sql);
			}
		}
	}


	@Override
	protected void dropSequence(Statement stmt, String sequenceName) throws SQLException {
		String tableName = getTableNameForSequence(sequenceName);

		stmt.execute(String.format(DROP_SEQUENCE, tableName));
	}


	@Override
	public long nextID(ExtendedConnection connection, String sequenceName)
			throws SQLException {

		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(sequenceName, "sequenceName");

		String tableName = getTableNameForSequence(sequenceName);
		String query = String.format(NEXT_ID, tableName);
		long id;
		// The generated key from the insert is the sequence value, so no separate query is needed.
		try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))) {
			PreparedStatement stmt = qps.getWrapped();
			stmt.executeUpdate();

			try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, stmt.getGeneratedKeys())) {
				ResultSet rs = qr.getWrapped();
				rs.next();
				id = rs.getLong(1);
			}
		}
		// On every maxSeqCount-th value (for example 1000 and 2000 when the count is 1000), the
		// superclass cleans the rows that have piled up in the backing table.
		if (0 == (id % maxSeqCount)) {
			try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, connection.createStatement())) {
				super.cleanSequence(qs.getWrapped(), tableName);
			}
		}
		return id;
	}


	@Override
	public void lockTable(ExtendedConnection con, String tableName, long timeout)
			throws SQLException, TimeoutException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(tableName, "tableName");
		ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

		String wait = "";
		// Milliseconds are rounded up to whole seconds: 1500 gives WAIT 2 and 0 gives WAIT 0.
		if (timeout >= 0) {
			wait = String.format(" WAIT %d", (long) Math.ceil(timeout / 1000.0));
		} else {
			wait = String.format(" WAIT %d", FOREVER);
		}

		String query = String.format("LOCK TABLE %s IN EXCLUSIVE MODE%s", tableName, wait);

		try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
			Statement stmt = qs.getWrapped();
			try {
				stmt.execute(query);

			} catch (SQLException sqle) {
				// Lock-timeout error codes turn into a TimeoutException that names the table and
				// the requested timeout. Any other failure is rethrown unchanged.
				if (isLockTimeout(sqle)) {
					String msg = String.format(
							"Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.",
							tableName, timeout);
					throw new TimeoutException(msg);
				} else {
					throw sqle;
				}
			}
		}
	}


	@Override
	public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(sequenceName, "sequenceName");
		String tableName = getTableNameForSequence(sequenceName);
		// A sequence exists exactly when its backing table does.
		return connection.tableExists(tableName);
	}


	@Override
	public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
		// A negative timeout means unlimited and becomes Long.MAX_VALUE milliseconds before
		// conversion.
		if (timeout < 0) {
			timeout = Long.MAX_VALUE;
		}
		// Rounded up to seconds, because the option takes seconds. For example, 2500 ms sets 3 and
		// returns 3000, the timeout that actually applies in milliseconds.
		long ret = (long) Math.ceil(timeout / 1000.0);
		try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement())) {
			qs.getWrapped().executeUpdate(new StringBuilder("SET OPTION LOCK_TIMEOUT = ").append(ret).toString());
		}
		return ret * 1000;
	}


	@Override
	public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
		// The default is 10000 ms, which becomes a 10-second lock timeout.
		setLockTimeout(con, 10000L);
	}


	@Override
	protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes,
			String[] rootAttributes, String tableName, String startCondition, ParentToChildConnection[] p2c,
			Integer maxDepth) throws SQLException {
		// Delegates to the shared recursion-table builder with the same arguments.
		return createRecursionTable(connection, selectAttributes, rootAttributes, tableName, startCondition, p2c,
				maxDepth);
	}


	/*
	 * Removes the tables backing the sequences before terminating.
	 */
	@Override
	public void terminate(ExtendedConnection con) {
		// The sequence tables are removed while the superclass has not yet terminated the
		// connection.
		super.cleanSequences(con);
		super.terminate(con);
	}


	@Override
	public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException {
		// Delegates the drop to the superclass helper.
		dropRecursionTableTable(connection, tableName);
	}
}
