/*
 * Adapts the generic database access layer to SQL Server. It recognizes "sqlserver" JDBC URLs,
 * maps JDBC type codes to column types, renders string literals, and classifies SQLExceptions by
 * vendor error code. It also issues the dialect's DDL for renames, column type, nullability and
 * default changes, table locks and sequences. Every column change goes through
 * updateColumnsWoDependencies. It queues drops of the affected keys, indexes, unique and default
 * constraints, then the caller's per-column ALTER statements, then the recreations, all on one
 * Statement batch that runs at the end. Identifier case is adjusted through MetaDataTools both in
 * the callers and in the shared method, so their map keys agree.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public class SQLServerAccessProvider extends DefaultDBAccessProvider {

	/**
	 * This template is formatted twice. The first pass fills only the nullability slot and turns
	 * each %% into %. For example, String.format(template, "NOT ") yields "ALTER TABLE %1$s ALTER
	 * COLUMN %2$s %3$s NOT NULL", which is then formatted with the table, column and type.
	 */
	private static final String ALTER_COLUMN_TEMPLATE = "ALTER TABLE %%1$s ALTER COLUMN %%2$s %%3$s %1$sNULL";

	private static final String DROP_CONSTRAINT_TEMPLATE = "ALTER TABLE %1$s DROP CONSTRAINT %2$s";

	/**
	 * The arguments are, in order: table, constraint name, default expression and column.
	 */
	private static final String DEFAULT_CONSTRAINT_TEMPLATE = "ALTER TABLE %1$s ADD CONSTRAINT %2$s DEFAULT %3$s FOR %4$s";

	/**
	 * Both %s slots take ready-made quoted literals (schema, then sequence name), not bare names.
	 */
	private static final String SEQUENCE_EXISTS = "SELECT seq.name FROM sys.sequences AS seq JOIN sys.schemas AS s ON seq.schema_id = s.schema_id WHERE s.name = %s AND seq.name = %s";

	@Override
	public DatabaseName getDatabaseName() {
		return DatabaseName.SQL_SERVER;
	}

	@Override
	public boolean isSupportedConnectionURL(String subProtocol, String subName) {
		// Only the sub-protocol is checked, case-insensitively; subName plays no part.
		return "sqlserver".equalsIgnoreCase(subProtocol);
	}

	@Override
	public void adaptProperties(Properties props) {
		super.adaptProperties(props);
		// The connection property is set only when an application name is present, so otherwise
		// the driver's own default stays.
		if (null != applicationName) {
			props.setProperty("applicationName", applicationName);
		}
	}

	@Override
	public String getCurrentSchema(Connection con) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// SCHEMA_NAME() without an argument returns the default schema of the current user.
			// The query always yields exactly one row, which is why rs.next() is not tested.
			stmt = con.prepareStatement("SELECT SCHEMA_NAME()");
			// One row is expected, so a tiny fetch size is enough.
			stmt.setFetchSize(2);
			rs = stmt.executeQuery();
			rs.next();
			String schema = rs.getString(1);

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			return schema;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	@Override
	public String toUpperCase(String s) {
		String ret = s;
		// the character U+0229 is kept unchanged instead of being converted to upper case
		if (null != s) {
			// Positions are collected on the original string before upper-casing, then written
			// back over the upper-cased result by index.
			Set<Integer> pos = new HashSet<>();
			for (int i = 0; s.length() > i; i++) {
				if ('\u0229' == s.charAt(i)) {
					pos.add(i);
				}
			}

			StringBuilder sb = new StringBuilder(super.toUpperCase(s));
			for (Integer i : pos) {
				sb.replace(i, i + 1, "\u0229");
			}

			ret = sb.toString();
		}

		return ret;
	}

	@Override
	public String getTimeDifference(String column, long seconds) {
		// DATEADD with 'ss' adds the given number of seconds to the column
		StringBuilder sb = new StringBuilder();
		// For example, column "c" and 60 seconds give "DATEADD(ss, 60, c)".
		sb.append("DATEADD(ss, ");
		sb.append(seconds);
		sb.append(", ");
		sb.append(column);
		sb.append(')');

		return sb.toString();
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		// Size and scale are validated before any mapping, so the switch trusts them.
		this.checkTypeSizeAndScale(jdbcTypeCode, size, scale);

		String ret;

		switch (jdbcTypeCode) {
		// string types, too long ones fall through to the next larger type
		case Types.NCHAR:
		case Types.CHAR:
			// All string types map to N types with a case-sensitive collation. Example: CHAR of
			// size 9000 fails both 4000 checks and ends up as NVARCHAR(MAX).
			if (size <= 4000) {
				ret = String.format("NCHAR(%d) COLLATE SQL_Latin1_General_Cp1_CS_AS", size);
				break;
			}
		case Types.NVARCHAR:
		case Types.VARCHAR:
			if (size <= 4000) {
				ret = String.format("NVARCHAR(%d) COLLATE SQL_Latin1_General_Cp1_CS_AS", size);
				break;
			}
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			ret = "NVARCHAR(MAX) COLLATE SQL_Latin1_General_Cp1_CS_AS";
			break;

		// boolean and small integer types
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			// BIT, TINYINT and BOOLEAN all share TINYINT, so boolean values are stored as small
			// numbers.
			ret = "TINYINT";
			break;
		case Types.BIGINT:
			ret = "BIGINT";
			break;

		// byte[] types, too long ones fall through to the next larger type
		case Types.BINARY:
			// Binary types follow the same fall-through rule as strings, with an 8000 limit. For
			// example, BINARY of size 10000 fails both checks and becomes VARBINARY(MAX).
			if (size <= 8000) {
				ret = String.format("BINARY(%d)", size);
				break;
			}
		case Types.VARBINARY:
			if (size <= 8000) {
				ret = String.format("VARBINARY(%d)", size);
				break;
			}
		case Types.LONGVARBINARY:
		case Types.BLOB:
			ret = "VARBINARY(MAX)";
			break;

		// numeric types
		case Types.NUMERIC:
			// For NUMERIC and DECIMAL, size is used as the precision. For example, size 10 with
			// scale 2 gives NUMERIC(10,2).
			ret = String.format("NUMERIC(%d,%d)", size, scale);
			break;
		case Types.DECIMAL:
			ret = String.format("DECIMAL(%d,%d)", size, scale);
			break;
		case Types.INTEGER:
			ret = "INTEGER";
			break;
		case Types.SMALLINT:
			ret = "SMALLINT";
			break;
		case Types.FLOAT:
			// FLOAT keeps the requested size as its precision argument.
			ret = String.format("FLOAT(%d)", size);
			break;
		case Types.REAL:
			ret = "REAL";
			break;
		case Types.DOUBLE:
			ret = "DOUBLE PRECISION";
			break;

		// date/time types
		case Types.DATE:
			ret = "DATE";
			break;
		case Types.TIME:
			ret = "TIME";
			break;
		case Types.TIMESTAMP:
			// JDBC TIMESTAMP maps to DATETIME2 rather than DATETIME.
			ret = "DATETIME2";
			break;

		case Types.SQLXML:
			ret = "XML";
			break;

		default:
			// Type codes with no mapping return null, and the caller must handle that.
			ret = null;
		}

		return ret;
	}

	@Override
	public String formatValue(Object value, int typeCode) {
		String ret = null;
		switch (typeCode) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			// characters beyond 255 are not put into the string literal but concatenated via NCHAR(code)

			// make all standard apostrophes two apostrophes
			ret = value.toString().replace("'", "''");

			// A sorted map keeps the positions ascending, which the left-to-right assembly below
			// depends on.
			SortedMap<Integer, Integer> replacement = new TreeMap<>();
			for (int pos = 0; ret.length() > pos; pos++) {
				// charAt yields UTF-16 code units, so each unit above 255 gets its own NCHAR call.
				int unicode = ret.charAt(pos);
				if (255 < unicode) {
					// unicode symbol found (> 1 byte)
					replacement.put(pos, unicode);
				}
			}

			// construct string concatenating the literal parts and NCHAR calls for the unicode symbols
			if (!replacement.isEmpty()) {
				// Worked example: "x" + U+20AC + "y" stores {1 -> 8364}. The loop appends "'x' +
				// NCHAR(8364) + " and sets curr to 2. The tail then adds "'y'", giving "'x' +
				// NCHAR(8364) + 'y'".
				int curr = 0;
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<Integer, Integer> entry : replacement.entrySet()) {
					sb.append('\'').append(ret.substring(curr, entry.getKey()));
					sb.append("' + NCHAR(").append(entry.getValue()).append(") + ");
					// continue after the current unicode symbol
					curr = entry.getKey() + 1;
				}
				if (sb.length() > curr) {
					sb.append('\'').append(ret.substring(curr)).append('\'');
				} else {
					// no string at end => remove ' + ' from end
					sb.delete(sb.length() - 3, sb.length());
				}

				ret = sb.toString();
			} else {
				// only characters up to 255 => keep single quotes
				ret = "'" + ret + "'";
			}

			break;
		default:
			// Non-string types use the base class formatting unchanged.
			ret = super.formatValue(value, typeCode);
		}

		return ret;
	}

	@Override
	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
		ArgChecks.notEmpty(newName, "newName");

		// The old and new names are spliced into the sp_rename call as quoted strings.
		String sql = "EXEC sp_rename '%s', '%s'";

		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate(String.format(sql, oldName, newName));

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
			throws SQLException {
		ArgChecks.notBlank(tableName, "tableName");
		ArgChecks.notBlank(columnName, "columnName");

		// The single-column case reuses the multi-column path with a one-entry map.
		this.updateColumnsType(con, Collections.singletonMap(tableName, Collections.singleton(columnName)), correspondingDbType);
	}

	@Override
	public void updateColumnsType(ExtendedConnection con, Map<String, Collection<String>> columns, String correspondingDbType)
			throws SQLException {
		ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

		DatabaseMetaData metaData = con.getMetaData();

		// Two ALTER templates are prepared up front, so each column can restate its own current
		// nullability when its type changes.
		final String alterNull = String.format(ALTER_COLUMN_TEMPLATE, "");
		final String alterNotNull = String.format(ALTER_COLUMN_TEMPLATE, "NOT ");

		// adjust identifier case and collect nullability!
		Map<String, Map<String, Boolean>> tableColsNullable = new HashMap<>(columns.size());
		ResultSet rs = null;
		try {
			for (Map.Entry<String, Collection<String>> tableCols : columns.entrySet()) {
				Map<String, Boolean> colsNullable = new HashMap<>(tableCols.getValue().size());
				// Case is adjusted here in the same way updateColumnsWoDependencies does it. The
				// table and column names it later passes to the callback must match these map
				// keys.
				String adjTable = MetaDataTools.adjustIdentifierCase(metaData, tableCols.getKey());
				tableColsNullable.put(adjTable, colsNullable);

				for (String col : tableCols.getValue()) {
					String adjCol = MetaDataTools.adjustIdentifierCase(metaData, col);
					// nullable?
					rs = metaData.getColumns(con.getCatalog(), con.getSchema(), adjTable, adjCol);
					if (rs.next()) {
						// NULLABLE 0 is JDBC's columnNoNulls, so both nullable and unknown columns
						// are treated as nullable.
						colsNullable.put(adjCol, 0 != rs.getInt("NULLABLE"));
					}
					rs = JDBCTools.close(rs);
				}
			}
		} finally {
			JDBCTools.closeQuietly(rs);
		}

		// define column update
		Function<Triple<Statement, String, String>, SQLException> colUpdate = (triple) -> {
			// The callback returns an SQLException instead of throwing it, because Function cannot
			// throw checked exceptions. updateColumnsWoDependencies rethrows it.
			String tableName = triple.getSecond();
			String colName = triple.getThird();

			// This lookup finds an entry only because both methods adjust identifier case the same
			// way.
			boolean nullable = tableColsNullable.get(tableName).get(colName);
			String sql = String.format((nullable ? alterNull : alterNotNull), tableName, colName, correspondingDbType);

			SQLException ret = null;
			try {
				triple.getFirst().addBatch(sql);
			} catch (SQLException sqle) {
				ret = sqle;
			}

			return ret;
		};

		this.updateColumnsWoDependencies(con, columns, colUpdate);
	}

	@Override
	public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns) throws SQLException {
		DatabaseMetaData metaData = con.getMetaData();

		final String catalog = con.getCatalog();
		final String schema = con.getSchema();
		// The nullability is fixed for all columns here. Only the type slots remain for the
		// callback to fill.
		final String alter = String.format(ALTER_COLUMN_TEMPLATE, (nullable ? "" : "NOT "));

		// define column update
		Function<Triple<Statement, String, String>, SQLException> colUpdate = (trip) -> {
			SQLException ret = null;
			ResultSet rs = null;
			try {
				String table = trip.getSecond();
				String column = trip.getThird();

				// ALTER COLUMN must restate the type, so the current type is read back from
				// metadata for each column.
				rs = metaData.getColumns(catalog, schema, table, column);
				if (rs.next()) {
					// The JDBC type, size and digits are turned back into a SQL Server type
					// through the connection's type mapping. A column not found in metadata queues
					// no statement.
					String dbType = con.getCorrespondingDBType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
					trip.getFirst().addBatch(String.format(alter, table, column, dbType));
				}
				rs = JDBCTools.close(rs);
			} catch (SQLException sqle) {
				ret = sqle;
			} finally {
				JDBCTools.closeQuietly(rs);
			}

			return ret;
		};

		// The varargs columns form a single table entry for the shared method.
		this.updateColumnsWoDependencies(con, Collections.singletonMap(tableName, Arrays.asList(columns)), colUpdate);
	}

	protected void updateColumnsWoDependencies(ExtendedConnection con, Map<String, Collection<String>> columns,
			Function<Triple<Statement, String, String>, SQLException> colUpdate) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(columns, "columns");
		ArgChecks.noNulls(columns, "columns");
		ArgChecks.notNull(colUpdate, "colUpdate");

		DatabaseMetaData metaData = con.getMetaData();

		// Linked collections keep the caller's table and column order and drop names that become
		// duplicates after case adjustment.
		Map<String, Collection<String>> adjColumns = new LinkedHashMap<>(columns.size());
		for (Map.Entry<String, Collection<String>> entry : columns.entrySet()) {
			Collection<String> cols = entry.getValue();
			Collection<String> adjCols = new LinkedHashSet<>(cols.size());
			adjColumns.put(MetaDataTools.adjustIdentifierCase(metaData, entry.getKey()), adjCols);

			for (String col : cols) {
				adjCols.add(MetaDataTools.adjustIdentifierCase(metaData, col));
			}
		}

		// collect all relevant primary keys, foreign keys and indices that also have to be dropped/recreated!
		Map<String, PrimaryKey> pk = new HashMap<>(adjColumns.size());
		Map<String, ForeignKey[]> expKs = new HashMap<>(adjColumns.size());
		Map<String, Collection<Index>> dropInd = new HashMap<>(adjColumns.size());
		Map<String, Collection<UniqueConstraint>> dropUc = new HashMap<>(adjColumns.size());
		Map<String, Map<String, Pair<String, String>>> defConsts = new HashMap<>(adjColumns.size());

		for (Map.Entry<String, Collection<String>> entry : adjColumns.entrySet()) {
			String currTable = entry.getKey();
			Collection<String> currCols = entry.getValue();
			// The primary key is kept only if it covers at least one changed column. Otherwise it
			// is set to null and left alone.
			PrimaryKey currPk = MetaDataTools.readPrimaryKey(metaData, con.getCatalog(), con.getSchema(), currTable);

			if (null != currPk) {
				// primary key matters?
				boolean pkColChange = false;
				Collection<String> pkCols = ArrayTools.toSet(currPk.getColumns());
				for (String colName : currCols) {
					if (pkCols.contains(colName)) {
						pkColChange = true;
						break;
					}
				}

				if (!pkColChange) {
					currPk = null;
				}
			}

			ForeignKey[] currExpKs = null;
			// Exported foreign keys are read only when the primary key itself will be dropped,
			// since they reference it.
			if (null != currPk) {
				// primary key dropped => drop all foreign keys referencing this primary key
				currExpKs = MetaDataTools.readExportedKeys(metaData, con.getCatalog(), con.getSchema(), currTable);
			}

			// All indexes and unique constraints of the table are read so that those touching
			// changed columns can be dropped and recreated.
			Collection<Index> indexes = MetaDataTools.readIndexes(metaData, con.getCatalog(), con.getSchema(), currTable);
			UniqueConstraint[] uniConsts = MetaDataTools.readUniqueConstraints(this.getDatabaseName(), metaData, con.getCatalog(),
					con.getSchema(), currTable);

			Collection<Index> currDropInds = new HashSet<>(indexes.size());
			Collection<UniqueConstraint> currDropUcs = new HashSet<>(uniConsts.length);

			for (Index index : indexes) {
				// The index backing the primary key is skipped because dropping the key already
				// removes it.
				if (null != currPk && index.getName().equals(currPk.getName())) {
					// already processed (for dropping)
					continue;
				}

				// index matters?
				boolean indexColChange = false;
				Collection<String> indCols = ArrayTools.toSet(index.getColumns());
				for (String colName : currCols) {
					if (indCols.contains(colName)) {
						indexColChange = true;
						break;
					}
				}

				if (indexColChange) {
					// unique index or unique constraint?
					boolean matchedUnique = false;
					for (UniqueConstraint uniConst : uniConsts) {
						// An index counts as a unique constraint only when both the name and the
						// column set match. It is then dropped and recreated as a constraint, not
						// as an index.
						if (uniConst.matchesColumnSet(index.getColumns()) && uniConst.getName().equals(index.getName())) {
							currDropUcs.add(uniConst);
							matchedUnique = true;
							break;
						}
					}
					if (!matchedUnique) {
						currDropInds.add(index);
					}
				}
			}

			// handle primary key
			if (null != currPk) {
				pk.put(currTable, currPk);
			}

			// handle exported keys
			if (null != currExpKs) {
				expKs.put(currTable, currExpKs);
			}

			if (!currDropInds.isEmpty()) {
				// handle indices
				dropInd.put(currTable, currDropInds);
			}

			// handle unique constraints
			if (!currDropUcs.isEmpty()) {
				dropUc.put(currTable, currDropUcs);
			}
		}

		// One Statement carries every queued command. Nothing runs until executeBatch at the end.
		Statement stmt = con.createStatement();
		try {
			// drop primary key, constraints and indices that are affected by the column changes!
			for (Map.Entry<String, Collection<String>> entry : adjColumns.entrySet()) {
				String currTable = entry.getKey();

				// Referencing foreign keys are queued before the primary key drop, since a key
				// cannot be dropped while still referenced.
				if (pk.containsKey(currTable)) {
					// first drop all foreign keys, later recreate!
					if (expKs.containsKey(currTable)) {
						for (ForeignKey fk : expKs.get(currTable)) {
							stmt.addBatch(StatementBuilder.dropForeignKey(metaData, false, fk));
						}
					}
					// first drop primary key, later recreate!
					stmt.addBatch(StatementBuilder.dropPrimaryKey(metaData, false, pk.get(currTable)));
				}

				if (dropInd.containsKey(currTable)) {
					for (Index index : dropInd.get(currTable)) {
						stmt.addBatch(StatementBuilder.dropIndex(this.getDatabaseName(), metaData, false, index));
					}
				}

				if (dropUc.containsKey(currTable)) {
					for (UniqueConstraint uniqueConstraint : dropUc.get(currTable)) {
						stmt.addBatch(StatementBuilder.dropConstraint(metaData, false, uniqueConstraint));
					}
				}

				// drop default constraints
				String[] cols = entry.getValue().toArray(String[]::new);
				// Default constraints are looked up by the adjusted column names. They are
				// recorded so the same name and definition can be recreated later.
				Map<String, Pair<String, String>> currDefConsts = this.getDefaultConstraints(stmt, currTable, cols);
				for (Pair<String, String> defConst : currDefConsts.values()) {
					stmt.addBatch(String.format(DROP_CONSTRAINT_TEMPLATE, currTable, defConst.getFirst()));
				}

				if (!currDefConsts.isEmpty()) {
					defConsts.put(currTable, currDefConsts);
				}
			}

			// do updates per column!
			for (Map.Entry<String, Collection<String>> entry : adjColumns.entrySet()) {
				for (String colName : entry.getValue()) {
					// Each column gets its update through the callback, in the adjusted table and
					// column order.
					SQLException sqle = colUpdate.apply(new Triple<>(stmt, entry.getKey(), colName));
					if (null != sqle) {
						// The first failure aborts the method before executeBatch, so none of the
						// queued drops or updates run.
						throw sqle;
					}
				}
			}

			// readd default constraints, unique constraints, indices and primary/foreign keys
			for (String currTable : adjColumns.keySet()) {
				// Recreation runs in reverse order: defaults, unique constraints, indexes, the
				// primary key, and then the foreign keys that depend on it.
				if (defConsts.containsKey(currTable)) {
					for (Map.Entry<String, Pair<String, String>> defConst : defConsts.get(currTable).entrySet()) {
						stmt.addBatch(String.format(DEFAULT_CONSTRAINT_TEMPLATE, currTable, defConst.getValue().getFirst(),
								defConst.getValue().getSecond(), defConst.getKey()));
					}
				}

				if (dropUc.containsKey(currTable)) {
					for (UniqueConstraint uniqueConstraint : dropUc.get(currTable)) {
						stmt.addBatch(StatementBuilder.addUniqueConstraint(metaData, false, uniqueConstraint));
					}
				}

				if (dropInd.containsKey(currTable)) {
					for (Index index : dropInd.get(currTable)) {
						stmt.addBatch(StatementBuilder.createIndex(metaData, false, index));
					}
				}

				if (pk.containsKey(currTable)) {
					// add primary key => execute before creating foreign keys!
					stmt.addBatch(StatementBuilder.addPrimaryKey(metaData, false, pk.get(currTable)));

					if (expKs.containsKey(currTable)) {
						// add foreign key
						String[] sqls = StatementBuilder.addForeignKeys(con, false, expKs.get(currTable));
						// One key may expand to several statements, and each is queued separately.
						for (String sql : sqls) {
							stmt.addBatch(sql);
						}
					}
				}
			}

			// execute all updates
			stmt.executeBatch();

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public void updateColumnDefault(ExtendedConnection con, String tableName, String columnName, Object defaultValue) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notBlank(columnName, "columnName");

		Statement stmt = con.createStatement();
		try {
			// The lookup uses the caller's spelling, because getDefaultConstraints keys its result
			// by the names it was given.
			Pair<String, String> defConst = this.getDefaultConstraints(stmt, tableName, columnName).get(columnName);

			if (null != defConst) {
				// delete old default constraint
				String sql = String.format(DROP_CONSTRAINT_TEMPLATE, tableName, defConst.getFirst());
				// These statements run at once rather than in a batch, so the old default is gone
				// before the new one is added.
				stmt.executeUpdate(sql);
			}

			if (null != defaultValue) {
				int colType = con.getColumnType(columnName, tableName);
				// The new constraint is named from the table and column. For example, table T and
				// column C give "DF__T__C". The value is rendered as a literal for the column's
				// JDBC type. A null default leaves only the drop.
				String sql = String.format(DEFAULT_CONSTRAINT_TEMPLATE, tableName, "DF__" + tableName + "__" + columnName, formatValue(defaultValue,
						colType), columnName);
				stmt.executeUpdate(sql);
			}

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}
	
	@Override
	public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(oldColumnName, "oldColumnName");
		ArgChecks.notEmpty(newColumnName, "newColumnName");

		// For example, T, A and B give "EXEC sp_rename 'T.A', 'B', 'COLUMN'".
		String alter = String.format("EXEC sp_rename '%s.%s', '%s', 'COLUMN'", tableName, oldColumnName, newColumnName);

		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(alter);
			stmt.execute();

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	protected boolean isDropIndexBeforeDropColumn() {
		return true;
	}

	@Override
	public boolean isTableMissing(SQLException ex) {
		// The exception is classified only by fixed vendor error codes. The checks below follow
		// the same pattern.
		return 208 == ex.getErrorCode() || 3701 == ex.getErrorCode();
	}

	@Override
	public boolean isUniqueViolation(SQLException ex) {
		// Both the SQLState and one of two vendor codes must match.
		return "23000".equals(ex.getSQLState()) && (ex.getErrorCode() == 2627 || ex.getErrorCode() == 2601);
	}

	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		return "23000".equals(ex.getSQLState()) && ex.getErrorCode() == 547;
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		return ex.getErrorCode() == 1222;
	}

	@Override
	public boolean isSyntaxError(SQLException ex) {
		return 102 == ex.getErrorCode();
	}

	@Override
	public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(sequenceName, "sequenceName");

		// The name is case-adjusted and then rendered as a CHAR literal, as is the schema, before
		// both are placed into the query.
		sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);
		sequenceName = connection.formatValue(sequenceName, Types.CHAR);
		String schemaName = connection.formatValue(connection.getSchema(), Types.CHAR);
		String query = SEQUENCE_EXISTS;

		Statement stmt = null;
		ResultSet rs = null;
		try {
			query = String.format(query, schemaName, sequenceName);

			stmt = connection.createStatement();
			// Existence only needs one row.
			stmt.setFetchSize(2);

			rs = stmt.executeQuery(query);

			// Any returned row means the sequence exists in the connection's current schema.
			boolean exists = rs.next();

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			return exists;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	@Override
	public void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(tableName, "tableName");
		// Auto-commit must be off, because HOLDLOCK keeps the lock only until the surrounding
		// transaction ends.
		ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

		Statement stmt = null;
		try {
			stmt = con.createStatement();

			try {
				// The session lock timeout is set first, so the locking SELECT waits at most that
				// long. The previous value it returns is not kept here.
				this.setLockTimeout(con, timeout);

				// exclusive table lock held until the end of the transaction
				String msg = "SELECT TOP 1 1 FROM %s WITH (TABLOCKX, HOLDLOCK)";
				// Selecting a single row is enough to take the exclusive table lock.
				String query = String.format(msg, tableName);
				stmt.execute(query);
			} catch (SQLException sqle) {
				// Only lock-timeout errors become TimeoutException. All other SQLExceptions pass
				// through unchanged.
				if (this.isLockTimeout(sqle)) {
					String msg = String.format("Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.",
							tableName, timeout);
					throw new TimeoutException(msg);
				} else {
					throw sqle;
				}
			}

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
		long ret;

		Statement stmt = null;
		try {
			stmt = con.createStatement();

			ResultSet rs = null;

			try {
				// The current session timeout is read before it is changed and returned to the
				// caller. A missing row or NULL gives 0.
				rs = stmt.executeQuery("SELECT @@LOCK_TIMEOUT");
				if (rs.next()) {
					ret = rs.getLong(1);
					if (rs.wasNull()) {
						ret = 0;
					}
				} else {
					ret = 0;
				}

				rs = JDBCTools.close(rs);
			} finally {
				JDBCTools.closeQuietly(rs);
			}

			// Any negative timeout is normalized to -1, the value setDefaultLockTimeout passes.
			// For example, -5 sends "SET LOCK_TIMEOUT -1".
			if (0 > timeout) {
				timeout = -1;
			}

			// SET LOCK_TIMEOUT reads this value as milliseconds and applies it to the rest of the
			// session.
			stmt.execute(String.format("SET LOCK_TIMEOUT %d", timeout));

			stmt = JDBCTools.close(stmt);

			return ret;
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
		this.setLockTimeout(con, -1);
	}

	public void upgradeTo5(ExtendedConnection connection) throws SQLException {
		// The upgrade consists only of turning the old sequence tables into sequences.
		convertSequences(connection);
	}
	
	protected void convertSequences(ExtendedConnection connection) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			
			// Only the tables named by getSequenceTables for the column "ID" that actually exist
			// are converted.
			for (String seqTable : this.getSequenceTables(connection, "ID")) {
				if (connection.tableExists(seqTable)) {
					// The next value is drawn from the table before it is dropped, so the new
					// sequence continues where the table stopped.
					long start = nextIDOld(connection, seqTable);
					
					stmt.execute(String.format("DROP TABLE %s", seqTable));
				
					// strip sequence table name prefix and use resulting name as "sequence" name
					String seqName = seqTable.substring(4);
					
					// An existing sequence is kept as is. A new one starts at the drawn value and
					// counts up by 1.
					if (!connection.sequenceExists(seqName)) {
						this.createSequence(stmt, seqName, start, 1);
					}
				}
			}

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	
	protected long nextIDOld(ExtendedConnection connection, String tableName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(tableName, "tableName");

		Statement stmt = null;
		ResultSet rs = null;
		try {
			String query = String.format("INSERT INTO %s DEFAULT VALUES", tableName);

			// Inserting a row with only default values makes the table's generated key produce the
			// next number. The method therefore also adds a row as a side effect.
			stmt = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			((PreparedStatement) stmt).executeUpdate();
			// The first column of the generated keys holds the new number.
			rs = stmt.getGeneratedKeys();
			rs.next();

			long id = rs.getLong(1);

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			return id;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	protected Map<String, Pair<String, String>> getDefaultConstraints(Statement stmt, String tableName, String... columns)
			throws SQLException {
		ArgChecks.notNull(stmt, "stmt");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notNull(columns, "columns");

		// This map links each lower-cased name back to the caller's spelling, so result rows are
		// keyed the way the caller asked.
		Map<String, String> colNameMap = new HashMap<>(columns.length);
		StringBuilder sql = new StringBuilder("SELECT col.name AS colName, dc.name AS constName, dc.definition AS constDef");
		sql.append(" FROM sys.default_constraints dc");
		sql.append(" JOIN sys.objects t ON dc.parent_object_id = t.object_id");
		sql.append(" JOIN sys.columns col ON dc.parent_column_id = col.column_id AND t.object_id = col.object_id");
		// The query joins default constraints to their table and column and filters by the table
		// name and an OR list of column names.
		sql.append(" WHERE t.name = '").append(tableName).append('\'');
		sql.append(" AND (");
		for (String col : columns) {
			colNameMap.put(col.toLowerCase(Locale.ENGLISH), col);
			sql.append("col.name = '").append(col).append("' OR ");
		}
		// The loop leaves a trailing " OR ", which is four characters. For example, columns A and
		// B end as "(col.name = 'A' OR col.name = 'B')".
		sql.delete(sql.length() - 4, sql.length());
		sql.append(')');

		Map<String, Pair<String, String>> ret = new HashMap<>();

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				String lcColName = rs.getString("colName").toLowerCase(Locale.ENGLISH);
				// Each value holds the constraint's name and its definition text, which
				// updateColumnsWoDependencies reuses verbatim when recreating it.
				ret.put(colNameMap.get(lcColName), new Pair<>(rs.getString("constName"), rs.getString("constDef")));
			}

			rs = JDBCTools.close(rs);
		} finally {
			JDBCTools.closeQuietly(rs);
		}

		return ret;
	}

}
