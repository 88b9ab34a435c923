/*
 * Adapts the generic database access layer to SQL Server by overriding the inherited provider
 * hooks for connection URL matching, type mapping, literal formatting, schema changes, lock
 * handling and error classification. Column type and nullability changes share one routine that
 * records and drops the table's keys, indexes, unique constraints and default constraints, queues
 * the per-column ALTER statements and then queues the restores, all in one statement batch. Lock
 * timeouts are set and read through session settings, and lock timeout errors become
 * TimeoutException. Sequence conversion turns identity-based ID tables into sequences, starting
 * each new sequence at the table's next ID.
 */
package de.bellero.adept2.base.dbaccess.providers;

import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.io.IoTools.Quiet;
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
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * Provides specialized behavior for the Microsoft SQL Server database. This includes among others proper handling of
 * clob data types, support for timeouts and proper handling of exceptions.
 */
public class SQLServerAccessProvider extends DefaultDBAccessProvider {

  /**
   * Formatted in two stages, so each %% survives the first pass as %: formatting with "NOT " gives
   * "ALTER TABLE %1$s ALTER COLUMN %2$s %3$s NOT NULL", and formatting that with ("T", "C",
   * "INTEGER") gives "ALTER TABLE T ALTER COLUMN C INTEGER NOT NULL".
   */
  private static final String ALTER_COLUMN_TEMPLATE = "ALTER TABLE %%1$s ALTER COLUMN %%2$s %%3$s %1$sNULL";
  private static final String DROP_CONSTRAINT_TEMPLATE = "ALTER TABLE %1$s DROP CONSTRAINT %2$s";
  private static final String DEFAULT_CONSTRAINT_TEMPLATE = "ALTER TABLE %1$s ADD CONSTRAINT %2$s DEFAULT %3$s FOR %4$s";
  /**
   * Both placeholders take values that are already quoted literals, as produced by formatValue in
   * sequenceExists, not raw names.
   */
  private static final String SEQUENCE_EXISTS = "SELECT seq.name FROM sys.sequences AS seq JOIN sys.schemas AS s ON seq.schema_id = s.schema_id "
      + "WHERE s.name = %s AND seq.name = %s";

  @Override
  public DatabaseName getDatabaseName() {
    return DatabaseName.SQL_SERVER;
  }

  /**
   * Only the sub-protocol is compared, ignoring case; the sub-name does not affect the result.
   */
  @Override
  public boolean isSupportedConnectionURL(String subProtocol, String subName) {
    return "sqlserver".equalsIgnoreCase(subProtocol);
  }

  /**
   * The inherited application name is passed to the driver only when it is set; otherwise the
   * properties from the base class stay unchanged.
   */
  @Override
  public void adaptProperties(Properties props) {
    super.adaptProperties(props);
    if (this.applicationName != null) {
      props.setProperty("applicationName", this.applicationName);
    }
  }

  @Override
  public String getCurrentSchema(Connection con) throws SQLException {
    try (Quiet<PreparedStatement> qps = quiet(logger, con.prepareStatement("SELECT SCHEMA_NAME()"))) {
      PreparedStatement stmt = qps.getWrapped();
      // The query returns a single row, so a fetch size of 2 is enough.
      stmt.setFetchSize(2);
      try (Quiet<ResultSet> qr = quiet(logger, stmt.executeQuery())) {
        ResultSet rs = qr.getWrapped();
        // The result of next() is not checked; the schema name is read from the first row.
        rs.next();
        return rs.getString(1);
      }
    }
  }

  /**
   * The same LEN expression is produced whether or not charData is set.
   */
  @Override
  public String getLengthFunction(boolean charData, String arg) {
    return String.format("LEN(%1$s)", arg);
  }

  @Override
  public String toUpperCase(String s) {
    String ret = s;
    if (s != null) {
      // Positions are recorded before conversion and applied to the upper-cased text by index.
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

  /**
   * Builds a DATEADD in seconds; for example seconds -60 and column "created" give "DATEADD(ss,
   * -60, created)".
   */
  @Override
  public String getTimeDifference(String column, long seconds) {
    StringBuilder sb = new StringBuilder();
    sb.append("DATEADD(ss, ");
    sb.append(seconds);
    sb.append(", ");
    sb.append(column);
    sb.append(')');
    return sb.toString();
  }

  /**
   * Every character type gets the case-sensitive Latin-1 collation, booleans and bits become
   * TINYINT, TIMESTAMP becomes DATETIME2, and any type code without a case yields null.
   */
  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
    // Case order matters: the fixed-size cases fall through when size exceeds 4000 for character
    // types or 8000 for binary types, e.g.
    // CHAR(9000) passes the NVARCHAR check, also fails it and ends up as NVARCHAR(MAX); BINARY
    // works the same way down to VARBINARY(MAX).
    checkTypeSizeAndScale(jdbcTypeCode, size, scale);

    String ret;
    switch (jdbcTypeCode) {
    case Types.NCHAR:
    case Types.CHAR:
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

    case Types.NCLOB:
    case Types.LONGNVARCHAR:
    case Types.LONGVARCHAR:
    case Types.CLOB:
      ret = "NVARCHAR(MAX) COLLATE SQL_Latin1_General_Cp1_CS_AS";
      break;
    case Types.TINYINT:
    case Types.BIT:
    case Types.BOOLEAN:
      ret = "TINYINT";
      break;
    case Types.BIGINT:
      ret = "BIGINT";
      break;
    case Types.BINARY:
      if (size <= 8000) {
        ret = String.format("BINARY(%d)", size);
        break;
      }
    case Types.VARBINARY:
      if (size <= 8000) {
        ret = String.format("VARBINARY(%d)", size);
        break;
      }
    case Types.BLOB:
    case Types.LONGVARBINARY:
      ret = "VARBINARY(MAX)";
      break;
    case Types.NUMERIC:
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
      ret = String.format("FLOAT(%d)", size);
      break;
    case Types.REAL:
      ret = "REAL";
      break;
    case Types.DOUBLE:
      ret = "DOUBLE PRECISION";
      break;
    case Types.DATE:
      ret = "DATE";
      break;
    case Types.TIME:
      ret = "TIME";
      break;
    case Types.TIMESTAMP:
      ret = "DATETIME2";
      break;
    // Type code 2009 is mapped to the XML column type.
    case 2009:
      ret = "XML";
      break;
    default: {
      ret = null;
    }
    }

    return ret;
  }

  @Override
  public String formatValue(Object value, int typeCode) {
    /*
     * Characters beyond Latin-1 (code > 255) are not kept in plain string literals, so the string is split and these
     * characters are concatenated as NCHAR(code) values.
     */

    String ret = null;
    switch (typeCode) {
    case Types.CHAR:
    case Types.NCHAR:
    case Types.VARCHAR:
    case Types.NVARCHAR:
    case Types.LONGVARCHAR:
    case Types.CLOB:
    case Types.NCLOB:
    case Types.LONGNVARCHAR:
      // Quotes are doubled before the scan, so the recorded positions refer to the escaped text
      // that is later cut into pieces.
      ret = value.toString().replace("'", "''");

      // collect the positions of all characters beyond Latin-1
      SortedMap<Integer, Integer> replacement = new TreeMap<>();
      for (int pos = 0; ret.length() > pos; pos++) {
        int unicode = ret.charAt(pos);
        if (255 < unicode) {
          replacement.put(Integer.valueOf(pos), Integer.valueOf(unicode));
        }
      }

      // Example: "a€b" has one entry {1 -> 8364}; the loop writes "'a' + NCHAR(8364) + " with curr
      // = 2, and the tail adds "'b'", giving "'a' + NCHAR(8364) + 'b'".
      if (!replacement.isEmpty()) {
        int curr = 0;
        StringBuilder sb = new StringBuilder();
        for (Entry<Integer, Integer> entry : replacement.entrySet()) {
          sb.append('\'').append(ret.substring(curr, entry.getKey().intValue()));
          sb.append("' + NCHAR(").append(entry.getValue()).append(") + ");
          curr = entry.getKey().intValue() + 1;
        }

        if (sb.length() > curr) {
          sb.append('\'').append(ret.substring(curr)).append('\'');
        } else {
          sb.delete(sb.length() - 3, sb.length());
        }

        ret = sb.toString();
      } else {
        // Without characters above 255 the escaped text is simply wrapped in single quotes.
        ret = new StringBuilder("'").append(ret).append("'").toString();
      }

      break;
    default:
      // Non-character types use the inherited formatting.
      ret = super.formatValue(value, typeCode);
    }

    return ret;
  }

  /**
   * Renames through sp_rename, doubling single quotes in both names so they stay inside the string
   * literals.
   */
  @Override
  public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(oldName, "oldName");
    ArgChecks.notEmpty(newName, "newName");

    String sql = "EXEC sp_rename '%s', '%s'";

    try (Quiet<Statement> qs = quiet(logger, con.createStatement())) {
      qs.getWrapped().executeUpdate(String.format(sql, oldName.replace("'", "''"), newName.replace("'", "''")));
    }
  }

  /**
   * Wraps the single table and column in singleton collections and delegates to updateColumnsType.
   */
  @Override
  public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
      throws SQLException {
    ArgChecks.notBlank(tableName, "tableName");
    ArgChecks.notBlank(columnName, "columnName");
    this.updateColumnsType(con, Collections.singletonMap(tableName, Collections.singleton(columnName)), correspondingDbType);
  }

  /**
   * ALTER COLUMN restates the nullability, so each column's current nullability is read first and
   * then written back together with the new type.
   */
  @Override
  public void updateColumnsType(ExtendedConnection con, Map<String, Collection<String>> columns, String correspondingDbType)
      throws SQLException {
    ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");
    DatabaseMetaData metaData = con.getMetaData();
    // Two first-stage templates are prepared once, one with NULL and one with NOT NULL, and the
    // lambda picks one per column.
    String alterNull = String.format(SQLServerAccessProvider.ALTER_COLUMN_TEMPLATE, "");
    String alterNotNull = String.format(SQLServerAccessProvider.ALTER_COLUMN_TEMPLATE, "NOT ");

    // read nullable property
    Map<String, Map<String, Boolean>> tableColsNullable = new HashMap<>(columns.size());
    // Tables and columns are keyed by their metadata-adjusted names, which matches the names
    // updateColumnsWoDependencies passes to the lambda because both adjust names the same way.
    for (Entry<String, Collection<String>> tableCols : columns.entrySet()) {
      Map<String, Boolean> colsNullable = new HashMap<>(tableCols.getValue().size());
      String adjTable = MetaDataTools.adjustIdentifierCase(metaData, tableCols.getKey());
      tableColsNullable.put(adjTable, colsNullable);
      for (String col : tableCols.getValue()) {
        String adjCol = MetaDataTools.adjustIdentifierCase(metaData, col);
        try (Quiet<ResultSet> qr = quiet(logger, metaData.getColumns(con.getCatalog(), con.getSchema(), adjTable, adjCol))) {
          ResultSet rs = qr.getWrapped();
          if (rs.next()) {
            // A column counts as nullable unless metadata reports columnNoNulls, so
            // columnNullableUnknown is treated as nullable.
            colsNullable.put(adjCol, rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
          }
        }
      }
    }

    // update columns
    Function<Triple<Statement, String, String>, SQLException> colUpdate = triple -> {
      // Runs once per column after all dependencies have been queued for dropping, and adds the
      // ALTER statement to the shared batch instead of executing it.
      String tableName = triple.getSecond();
      String colName = triple.getThird();
      boolean nullable = tableColsNullable.get(tableName).get(colName).booleanValue();
      String sql = String.format(nullable ? alterNull : alterNotNull, tableName, colName, correspondingDbType);
      SQLException ret = null;
      try {
        // A Function cannot throw a checked exception, so a failing addBatch is returned and
        // rethrown by the caller.
        triple.getFirst().addBatch(sql);
      } catch (SQLException sqle) {
        ret = sqle;
      }
      return ret;
    };

    this.updateColumnsWoDependencies(con, columns, colUpdate);
  }

  /**
   * ALTER COLUMN must restate the type, so the lambda reads the column's current JDBC type, size
   * and digits from metadata and maps them back to a type name through the connection.
   */
  @Override
  public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
      throws SQLException {
    DatabaseMetaData metaData = con.getMetaData();
    String catalog = con.getCatalog();
    String schema = con.getSchema();
    // The nullability choice is fixed in the first formatting stage; table, column and type are
    // filled in per column.
    String alter = String.format(SQLServerAccessProvider.ALTER_COLUMN_TEMPLATE, nullable ? "" : "NOT ");

    Function<Triple<Statement, String, String>, SQLException> colUpdate = triple -> {
      SQLException ret = null;
      String table = triple.getSecond();
      String column = triple.getThird();
      try {
        try (Quiet<ResultSet> qr = quiet(logger, metaData.getColumns(catalog, schema, table, column))) {
          ResultSet rs = qr.getWrapped();
          if (rs.next()) {
            // If metadata has no row for the column, nothing is queued and that column is skipped
            // without an error.
            String dbType = con.getCorrespondingDBType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                rs.getInt("DECIMAL_DIGITS"));
            triple.getFirst().addBatch(String.format(alter, table, column, dbType));
          }
        }
      } catch (SQLException sqle) {
        ret = sqle;
      }
      return ret;

    };

    // All given columns belong to one table, so they are wrapped in a single-entry map.
    this.updateColumnsWoDependencies(con, Collections.singletonMap(tableName, Arrays.asList(columns)), colUpdate);
  }

  /**
   * Updates the given columns where the column update logic is encoded in the given function. Before applying the given
   * function, this method removes dependencies (e.g. primary keys referencing the updated columns). Afterwards the
   * dependencies are rebuilt.
   * 
   * @param con       the connection to use
   * @param columns   the columns ordered by tables. Up to all columns of a table are updated at once.
   * @param colUpdate the logic to update the columns taking the effect that all dependencies where removed prior
   *                  calling the update function and re-added afterwards
   * @throws SQLException if a SQL error occurred
   */
  protected void updateColumnsWoDependencies(ExtendedConnection con, Map<String, Collection<String>> columns,
      Function<Triple<Statement, String, String>, SQLException> colUpdate) throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(columns, "columns");
    ArgChecks.noNulls(columns, "columns");
    ArgChecks.notNull(colUpdate, "colUpdate");

    DatabaseMetaData metaData = con.getMetaData();

    // table maybe case sensitive -> use adapted metaData entries
    Map<String, Collection<String>> adjColumns = new LinkedHashMap<>(columns.size());
    // The table and column names are adjusted to the metadata's identifier case; LinkedHashMap and
    // LinkedHashSet keep the caller's order and remove duplicates that differ only in case.
    for (Entry<String, Collection<String>> entry : columns.entrySet()) {
      Collection<String> cols = entry.getValue();
      Collection<String> adjCols = new LinkedHashSet<>(cols.size());
      adjColumns.put(MetaDataTools.adjustIdentifierCase(metaData, entry.getKey()), adjCols);
      for (String col : cols) {
        adjCols.add(MetaDataTools.adjustIdentifierCase(metaData, col));
      }
    }

    // Per-table maps hold only what must be dropped and restored; a table without an entry in a
    // map needs no action of that kind.
    Map<String, PrimaryKey> pk = new HashMap<>(adjColumns.size());
    Map<String, ForeignKey[]> expKs = new HashMap<>(adjColumns.size());
    Map<String, Collection<Index>> dropInd = new HashMap<>(adjColumns.size());
    Map<String, Collection<UniqueConstraint>> dropUc = new HashMap<>(adjColumns.size());
    Map<String, Map<String, Pair<String, String>>> defConsts = new HashMap<>(adjColumns.size());
    // remember keys, indexes and constraints to drop and restore them later again
    for (Entry<String, Collection<String>> entry : adjColumns.entrySet()) {
      String currTable = entry.getKey();
      Collection<String> currCols = entry.getValue();

      // The primary key is read first; whether it stays selected depends on the column check that
      // follows.
      PrimaryKey currPk = MetaDataTools.readPrimaryKey(metaData, con.getCatalog(), con.getSchema(), currTable, logger);

      // only drop pk if one of the key columns is modified
      if (currPk != null) {
        // Example: with key columns {ID} and updated columns {NAME}, no key column changes, currPk
        // becomes null, and neither the key nor the foreign keys exported from it are touched.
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

      // only handle exported keys if primary key needs to be dropped
      ForeignKey[] currExpKs = null;
      // Foreign keys in other tables that reference this key must go before the key can be
      // dropped, so they are read only in that case.
      if (currPk != null) {
        currExpKs = MetaDataTools.readExportedKeys(metaData, con.getCatalog(), con.getSchema(), currTable, logger);
      }

      // drop only necessary indexes (not the ones from pk and unique constraints)
      Collection<Index> indexes = MetaDataTools.readIndexes(metaData, con.getCatalog(), con.getSchema(), currTable, logger);
      // Unique constraints are read so that their backing indexes are dropped as constraints and
      // not as plain indexes.
      UniqueConstraint[] uniConsts = MetaDataTools.readUniqueConstraints(this.getDatabaseName(), metaData, con.getCatalog(),
          con.getSchema(), currTable, logger);
      Collection<Index> currDropInds = new HashSet<>(indexes.size());
      Collection<UniqueConstraint> currDropUcs = new HashSet<>(uniConsts.length);
      // Each index on a changed column is either handled through its unique constraint or added to
      // the plain index set; indexes on unchanged columns stay in place.
      for (Index index : indexes) {
        // do not drop index of primary key
        if (currPk != null && index.getName().equals(currPk.getName())) {
          continue;
        }

        // only drop index if one of the key columns is modified
        boolean indexColChange = false;
        Collection<String> indCols = ArrayTools.toSet(index.getColumns());
        for (String colName : currCols) {
          if (indCols.contains(colName)) {
            indexColChange = true;
            break;
          }
        }

        if (indexColChange) {
          // An index counts as a unique constraint only when a constraint has both the same column
          // set and the same name; otherwise it is dropped and recreated as a plain index.
          boolean matchedUnique = false;
          for (UniqueConstraint uniConst : uniConsts) {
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

      // Only non-empty results are stored, so the later containsKey checks stand for "something to
      // do".
      if (currPk != null) {
        pk.put(currTable, currPk);
      }
      if (currExpKs != null) {
        expKs.put(currTable, currExpKs);
      }
      if (!currDropInds.isEmpty()) {
        dropInd.put(currTable, currDropInds);
      }
      if (!currDropUcs.isEmpty()) {
        dropUc.put(currTable, currDropUcs);
      }
    }

    // drop dependencies, update columns and readd dependencies
    try (Quiet<Statement> qs = quiet(logger, con.createStatement())) {
      // All drop, alter and restore statements are queued on this one statement and run together
      // by the final executeBatch.
      Statement stmt = qs.getWrapped();

      // drop foreign keys, primary key, indexes and constraints for all tables
      for (Entry<String, Collection<String>> entry : adjColumns.entrySet()) {
        String currTable = entry.getKey();

        // Exported foreign keys are queued ahead of the primary key they reference, because that
        // key cannot be dropped while they exist.
        if (pk.containsKey(currTable)) {
          if (expKs.containsKey(currTable)) {
            for (ForeignKey fk : expKs.get(currTable)) {
              stmt.addBatch(StatementBuilder.dropForeignKey(metaData, false, fk));
            }
          }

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

        // in SQL Server, the columns must have no associated default constraint anymore
        String[] cols = entry.getValue().toArray(size -> new String[size]);
        // This query runs at once on the same statement while the drop statements are only queued,
        // so constraint names are known before the column updates are added.
        Map<String, Pair<String, String>> currDefConsts = this.getDefaultConstraints(stmt, currTable, cols);
        for (Pair<String, String> defConst : currDefConsts.values()) {
          stmt.addBatch(String.format(DROP_CONSTRAINT_TEMPLATE, currTable, defConst.getFirst()));
        }
        if (!currDefConsts.isEmpty()) {
          defConsts.put(currTable, currDefConsts);
        }
      }

      // update columns
      for (Entry<String, Collection<String>> entry : adjColumns.entrySet()) {
        // Any SQLException returned by the update function aborts the method before executeBatch,
        // so none of the queued statements run.
        for (String colName : entry.getValue()) {
          SQLException sqle = colUpdate.apply(new Triple<>(stmt, entry.getKey(), colName));
          if (sqle != null) {
            throw sqle;
          }
        }
      }

      // restore keys and constraints
      for (String currTable : adjColumns.keySet()) {
        // Restoring runs in the reverse order of dropping: default constraints, unique constraints
        // and indexes first, then the primary key, and the foreign keys that reference it last.
        if (defConsts.containsKey(currTable)) {
          for (Entry<String, Pair<String, String>> defConst : defConsts.get(currTable).entrySet()) {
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

        // Foreign keys are added after the primary key because they reference it.
        if (pk.containsKey(currTable)) {
          stmt.addBatch(StatementBuilder.addPrimaryKey(metaData, false, pk.get(currTable)));

          if (expKs.containsKey(currTable)) {
            for (String sql : StatementBuilder.addForeignKeys(con, false, expKs.get(currTable))) {
              stmt.addBatch(sql);
            }
          }
        }
      }

      // A failure raises the driver's batch exception; statements run up to that point are not
      // undone by this method.
      stmt.executeBatch();
    }
  }

  /**
   * Replaces a column's default by dropping the existing default constraint, looked up by name,
   * and then, unless defaultValue is null, adding a new one; a null value therefore only removes
   * the default.
   */
  @Override
  public void updateColumnDefault(ExtendedConnection con, String tableName, String columnName, Object defaultValue)
      throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notBlank(columnName, "columnName");
    try (Quiet<Statement> qs = quiet(logger, con.createStatement())) {
      Statement stmt = qs.getWrapped();

      // The map from getDefaultConstraints is keyed by the names passed in, so looking up
      // columnName as given finds the entry.
      Pair<String, String> defConst = this.getDefaultConstraints(stmt, tableName, columnName).get(columnName);
      if (defConst != null) {
        String sql = String.format(DROP_CONSTRAINT_TEMPLATE, tableName, defConst.getFirst());
        stmt.executeUpdate(sql);
      }

      if (defaultValue != null) {
        // The value is formatted for the column's type; for a VARCHAR column and value x it
        // becomes 'x', giving "ALTER TABLE T ADD CONSTRAINT DF__T__C DEFAULT 'x' FOR C".
        int colType = con.getColumnType(columnName, tableName);
        String sql = String.format("ALTER TABLE %1$s ADD CONSTRAINT DF__%1$s__%2$s DEFAULT %3$s FOR %2$s", tableName,
            columnName, this.formatValue(defaultValue, colType));
        stmt.executeUpdate(sql);
      }
    }
  }

  @Override
  public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName)
      throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notEmpty(oldColumnName, "oldColumnName");
    ArgChecks.notEmpty(newColumnName, "newColumnName");

    // sp_rename takes "table.column" as the old name and the 'COLUMN' kind; single quotes in all
    // three names are doubled.
    String alter = String.format("EXEC sp_rename '%s.%s', '%s', 'COLUMN'", tableName.replace("'", "''"),
        oldColumnName.replace("'", "''"), newColumnName.replace("'", "''"));

    try (Quiet<PreparedStatement> qgs = quiet(logger, con.prepareStatement(alter))) {
      qgs.getWrapped().execute();
    }
  }

  @Override
  protected boolean isDropIndexBeforeDropColumn() {
    return true;
  }

  /**
   * Decided by error code alone; the SQL state is not checked.
   */
  @Override
  public boolean isTableMissing(SQLException ex) {
    if ((ex.getErrorCode() == 208) || (ex.getErrorCode() == 3701)) {
      return true;
    }
    return false;
  }

  /**
   * Both SQL state 23000 and one of the two error codes must match.
   */
  @Override
  public boolean isUniqueViolation(SQLException ex) {
    if ("23000".equals(ex.getSQLState()) && (ex.getErrorCode() == 2627 || ex.getErrorCode() == 2601)) {
      return true;
    }
    return false;
  }

  /**
   * Like isUniqueViolation, requires SQL state 23000 together with the error code.
   */
  @Override
  public boolean isForeignKeyViolation(SQLException ex) {
    if ("23000".equals(ex.getSQLState()) && (ex.getErrorCode() == 547)) {
      return true;
    }

    return false;
  }

  /**
   * Decided by error code alone; lockTable uses this to turn lock failures into TimeoutException.
   */
  @Override
  public boolean isLockTimeout(SQLException ex) {
    if (ex.getErrorCode() == 1222) {
      return true;
    }

    return false;
  }

  @Override
  public boolean isSyntaxError(SQLException ex) {
    if (102 == ex.getErrorCode()) {
      return true;
    }

    return false;
  }

  /**
   * Checks the catalog views for a sequence with the adjusted name in the connection's current
   * schema.
   */
  @Override
  public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
    ArgChecks.notNull(connection, "connection");
    ArgChecks.notNull(sequenceName, "sequenceName");

    // Adjusts the name to the metadata's identifier case, then turns it into a quoted literal for
    // the query template.
    sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);
    sequenceName = connection.formatValue(sequenceName, Types.CHAR);
    String schemaName = connection.formatValue(connection.getSchema(), Types.CHAR);
    String query = String.format(SEQUENCE_EXISTS, schemaName, sequenceName);
    try (Quiet<Statement> qs = quiet(logger, connection.createStatement())) {
      Statement stmt = qs.getWrapped();
      // The query matches at most one name per schema; only whether any row exists is returned.
      stmt.setFetchSize(2);
      try (Quiet<ResultSet> qr = quiet(logger, stmt.executeQuery(query))) {
        ResultSet rs = qr.getWrapped();
        return rs.next();
      }
    }
  }

  /**
   * Takes an exclusive table lock held for the surrounding transaction, which is why auto commit
   * must be off; otherwise the lock would end with the statement.
   */
  @Override
  public void
      lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notNull(tableName, "tableName");
    ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

    // TOP 1 keeps the read minimal; the table hints, not the rows, are what matters.
    String sql = "SELECT TOP 1 1 FROM %s WITH (TABLOCKX, HOLDLOCK)";
    String query = String.format(sql, tableName);
    try (Quiet<Statement> qs = quiet(logger, con.createStatement())) {
      // The session lock timeout is set before the query so that waiting for the lock is bounded;
      // it is not reset afterwards.
      this.setLockTimeout(con, timeout);
      try (Quiet<ResultSet> qr = quiet(logger, qs.getWrapped().executeQuery(query))) {
        // well, there is nothing to do here...
      }
    } catch (SQLException sqle) {
      // Only lock timeout errors become TimeoutException; every other SQLException is rethrown
      // unchanged.
      if (this.isLockTimeout(sqle)) {
        String msg = String.format("Retrieved a timeout while trying to acquire the table lock '%s' "
            + "with a timeout of %d.", tableName, timeout);
        throw new TimeoutException(msg);
      }
      throw sqle;
    }
  }

  @Override
  public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
    try (Quiet<Statement> qs = quiet(logger, con.createStatement())) {
      Statement stmt = qs.getWrapped();
      long ret;

      try (Quiet<ResultSet> qr = quiet(logger, stmt.executeQuery("SELECT @@LOCK_TIMEOUT"))) {
        ResultSet rs = qr.getWrapped();
        if (rs.next()) {
          ret = rs.getLong(1);
          if (rs.wasNull()) {
            ret = 0; // if we have no timeout remember this by setting zero as past value
          }
        } else {
          // we should always retrieve a value -> use invalid timeout 0 instead
          ret = 0L;
        }
      }

      // Every negative timeout is normalized to -1, the value that setDefaultLockTimeout passes.
      if (timeout < 0) {
        timeout = -1;
      }
      // The new timeout is written after the old value is read, so the returned value is the one
      // in effect before this call.
      stmt.execute(String.format("SET LOCK_TIMEOUT %d", timeout));

      return ret;
    }
  }

  @Override
  public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
    this.setLockTimeout(con, -1L);
  }

  /**
   * The step reached by upgradeTo5 is converting the sequence tables.
   */
  public void upgradeTo5(ExtendedConnection connection) throws SQLException {
    this.convertSequences(connection);
  }

  /**
   * For each existing table from getSequenceTables, reads its next ID, drops the table and creates
   * a sequence starting there unless one already exists.
   */
  protected void convertSequences(ExtendedConnection connection) throws SQLException {
    try (Quiet<Statement> qs = quiet(logger, connection.createStatement())) {
      Statement stmt = qs.getWrapped();
      for (String seqTable : this.getSequenceTables(connection, "ID")) {
        if (connection.tableExists(seqTable)) {
          // The next ID must be taken before DROP TABLE, because it comes from inserting a row
          // into that same table.
          long start = this.nextIDOld(connection, seqTable);
          stmt.execute(String.format("DROP TABLE %s", seqTable));

          // The sequence name is the table name without its first four characters.
          String seqName = seqTable.substring(4);
          if (!connection.sequenceExists(seqName)) {
            this.createSequence(stmt, seqName, start, 1L);
          }
        }
      }
    }
  }

  /**
   * Requests the next ID for the given table at the database. The table must have a primary key that is an automatically
   * incremented identity. Only for MS-SQL-Server the sequence generation is done by using identities in tables.
   * <p>
   * Returns the next ID for the given table.
   * </p>
   *
   * @param connection the connection to use
   * @param tableName the name of the table to retrieve the next ID for
   * @return the next ID for the given table
   * @throws SQLException if an SQL error occurred
   * @throws NullPointerException if the given {@link ExtendedConnection} or tableName is null.
   */
  protected long nextIDOld(ExtendedConnection connection, String tableName) throws SQLException {
    ArgChecks.notNull(connection, "connection");
    ArgChecks.notNull(tableName, "tableName");

    // DEFAULT VALUES inserts a row with only the identity filled in, and the generated key is the
    // new ID.
    String query = String.format("INSERT INTO %s DEFAULT VALUES", tableName);
    try (Quiet<PreparedStatement> qps = quiet(logger, connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))) {
      PreparedStatement stmt = qps.getWrapped();
      stmt.executeUpdate();

      try (Quiet<ResultSet> qr = quiet(logger, stmt.getGeneratedKeys())) {
        ResultSet rs = qr.getWrapped();
        // The single generated key is read without checking next(); the identity value is returned
        // as a long.
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  /**
   * Retrieves the default constraints for the given columns of the given table.
   * 
   * @param stmt       a statement
   * @param tableName  the name of the table
   * @param columns    the columns whose default constraints shall be retrieved, not null
   * @return           a map of the form c&rarr;(n,d) for every column c from {@code columns} with a default constraint
   *                   where n is the name of the default constraint and d the definition
   * @throws SQLException if an SQL error occurs
   */
  protected Map<String, Pair<String, String>> getDefaultConstraints(Statement stmt, String tableName, String... columns)
      throws SQLException {
    // Builds one query over the catalog views for the table and an OR list of column names, with
    // single quotes doubled in every name.
    ArgChecks.notNull(stmt, "stmt");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notNull(columns, "columns");

    // MS-SQL Server does not ignore case for data, so we have to take care of it ourselves
    Map<String, String> colNameMap = new HashMap<>(columns.length);
    // Each result row joins a default constraint to its table by object id and to its column by
    // column id, returning column name, constraint name and definition.
    StringBuilder sql = new StringBuilder("SELECT col.name AS colName, dc.name AS constName, dc.definition AS constDef "
        + "FROM sys.default_constraints dc "
        + "JOIN sys.objects t ON dc.parent_object_id = t.object_id "
        + "JOIN sys.columns col ON dc.parent_column_id = col.column_id AND t.object_id = col.object_id "
        + "WHERE t.name = '");
    sql.append(tableName.replace("'", "''")).append("' AND (");
    for (String col : columns) {
      // we only support columns in the default language
      colNameMap.put(col.toLowerCase(Locale.ENGLISH), col);
      // Every name adds "col.name = '...' OR "; the four trailing characters of the last " OR "
      // are removed afterwards.
      sql.append("col.name = '").append(col.replace("'", "''")).append("' OR ");
    }
    sql.delete(sql.length() - 4, sql.length()); // remove last 'OR'
    sql.append(")");

    Map<String, Pair<String, String>> ret = new HashMap<>();
    try (Quiet<ResultSet> qr = quiet(logger, stmt.executeQuery(sql.toString()))) {
      ResultSet rs = qr.getWrapped();
      while (rs.next()) {
        // Result names are lower-cased in English and mapped back to the spelling the caller
        // passed, so a column given as "Qty" but stored as "QTY" is keyed as "Qty".
        String lcColName = rs.getString("colName").toLowerCase(Locale.ENGLISH);
        ret.put(colNameMap.get(lcColName), // we only support columns in the default language
            new Pair<>(rs.getString("constName"), rs.getString("constDef")));
      }
    }

    return ret;
  }
}
