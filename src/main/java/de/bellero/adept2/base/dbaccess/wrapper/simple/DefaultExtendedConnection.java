/*
 * Adapts a JDBC Connection into an ExtendedConnection by pairing it with a DBAccessProvider that
 * supplies database-specific SQL and schema-change logic. Standard Connection calls go to the
 * driver connection. Dialect questions, DDL, sequences, locks and recursion tables go to the
 * provider, which mostly receives this object back as its connection argument. Most methods catch
 * a SQLException, pass it through JDBCTools.generalise with the instance logger and rethrow the
 * result. Existence checks, column listings, nullability changes and the per-service rows of the
 * SchemaVersions table are built here from DatabaseMetaData lookups and plain SQL. Statements
 * prepared through this class come back wrapped in the extended statement classes, which keep a
 * reference to this connection.
 */
package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedCallableStatement;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Default implementation for an {@link ExtendedConnection}.
 */
public class DefaultExtendedConnection implements ExtendedConnection {

  /**
   * Handed to every JDBCTools.generalise call and to every IoTools.quiet wrapper in this class. It
   * is protected so subclasses can report through the same logger.
   */
  protected final Logger logger;

  /**
   * The driver connection behind all standard JDBC calls. This class closes it only in close().
   */
  private final Connection connection;

  /**
   * Source of all database-specific behaviour. Many of its calls take this wrapper as the
   * connection to work on, so the provider's own SQL also runs through the wrapped statements and
   * the error handling here.
   */
  private final DBAccessProvider dbAccessProvider;

  /**
   * Kept exactly as passed to the constructor. This class only hands it out through
   * getMaxStatementLength and never applies it itself.
   */
  private final int maxStatementLength;

  /**
   * Kept as given and only returned by getMaxParameterCount; callers decide how to split work by
   * it.
   */
  private final int maxParameterCount;

  /**
   * Kept as given and only returned by getMaxInOperatorParameterCount, for callers that build IN
   * lists.
   */
  private final int maxInOperatorParameterCount;

  /**
   * The three object references are checked with ArgChecks before anything is stored. The three
   * int limits are taken without any range check, so zero or negative values pass through to their
   * getters unchanged.
   */
  public DefaultExtendedConnection(Connection connection, DBAccessProvider dbAccessProvider, int maxStatementLength, int maxParameterCount,
                                   int maxInOperatorParameterCount, Logger logger) {
    ArgChecks.notNull(connection, "connection");
    ArgChecks.notNull(dbAccessProvider, "dbAccessProvider");
    ArgChecks.notNull(logger, "logger");

    this.connection = connection;
    this.dbAccessProvider = dbAccessProvider;
    this.logger = logger;
    this.maxStatementLength = maxStatementLength;
    this.maxParameterCount = maxParameterCount;
    this.maxInOperatorParameterCount = maxInOperatorParameterCount;
  }

  /**
   * Every method reaches the driver connection through this getter rather than the field. A
   * subclass that overrides it therefore redirects all delegation at once.
   */
  protected Connection getConnection() {
    return connection;
  }

  /**
   * Like getConnection, this is the single access path to the provider, so overriding it changes
   * which dialect every forwarding method uses.
   */
  protected DBAccessProvider getDbAccessProvider() {
    return dbAccessProvider;
  }

  @Override
  public Statement createStatement() throws SQLException {
    try {
      return getConnection().createStatement();
    } catch (SQLException ex) {
      // Every forwarding method follows this shape: only a SQLException is caught, and whatever
      // JDBCTools.generalise returns for it is thrown in its place. Unchecked exceptions pass
      // through untouched.
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(String sql) throws SQLException {
    try {
      // The driver's statement is wrapped together with this connection. Plain createStatement
      // above, by contrast, returns the driver's Statement unwrapped.
      return new DefaultExtendedPreparedStatement(this, getConnection().prepareStatement(sql));
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedCallableStatement prepareCall(String sql) throws SQLException {
    try {
      return new DefaultExtendedCallableStatement(this, getConnection().prepareCall(sql));
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    try {
      return getConnection().nativeSQL(sql);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    try {
      // commit, rollback and close read this flag, so switching auto-commit on makes those calls
      // skip their transaction work.
      getConnection().setAutoCommit(autoCommit);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    try {
      return getConnection().getAutoCommit();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void commit() throws SQLException {
    try {
      // JDBC rejects commit on a closed connection or in auto-commit mode. Both cases are
      // therefore turned into silent no-ops instead of driver errors.
      if (!isClosed() && !getAutoCommit()) {
        getConnection().commit();
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void rollback() throws SQLException {
    try {
      // Same guard as commit. For example, a rollback after close() or with auto-commit on simply
      // returns.
      if (!isClosed() && !getAutoCommit()) {
        getConnection().rollback();
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void close() throws SQLException {
    try {
      // An open manual transaction is rolled back before the connection closes, so uncommitted
      // work is never left to the driver's close behaviour. The inner finally still closes the
      // connection if the rollback fails. If both fail, the close failure is the one that reaches
      // the outer catch.
      try {
        if (!isClosed() && !getAutoCommit()) {
          rollback();
        }
      } finally {
        getConnection().close();
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean isClosed() throws SQLException {
    try {
      // Used by the commit, rollback and close guards. If the check itself fails, those methods
      // fail with the generalised exception instead of skipping.
      return getConnection().isClosed();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    // The metadata queries further down use this for table lookups. columnExists and
    // getColumnNames read the metadata straight from the driver connection instead.
    try {
      return getConnection().getMetaData();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    try {
      getConnection().setReadOnly(readOnly);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    try {
      return getConnection().isReadOnly();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {
    try {
      getConnection().setCatalog(catalog);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public String getCatalog() throws SQLException {
    try {
      return getConnection().getCatalog();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    try {
      getConnection().setTransactionIsolation(level);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    try {
      return getConnection().getTransactionIsolation();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    try {
      return getConnection().getWarnings();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void clearWarnings() throws SQLException {
    try {
      getConnection().clearWarnings();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    // The provider may replace the requested result set type, based on the requested concurrency,
    // before the driver sees it. The concurrency itself is passed on unchanged. The other
    // overloads that take a result set type do the same.
    resultSetType = getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
    try {
      return getConnection().createStatement(resultSetType, resultSetConcurrency);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    resultSetType = getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
    try {
      PreparedStatement ps = getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
      return new DefaultExtendedPreparedStatement(this, ps);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }

  }

  @Override
  public ExtendedCallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    resultSetType = getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
    try {
      CallableStatement cs = getConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
      return new DefaultExtendedCallableStatement(this, cs);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    try {
      return getConnection().getTypeMap();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    try {
      getConnection().setTypeMap(map);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    try {
      getConnection().setHoldability(holdability);
    } catch (SQLException sqle) {
      throw JDBCTools.generalise(sqle, logger);
    }
  }

  @Override
  public int getHoldability() throws SQLException {
    try {
      return getConnection().getHoldability();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    try {
      return getConnection().setSavepoint();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    try {
      return getConnection().setSavepoint(name);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    try {
      getConnection().rollback(savepoint);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    try {
      getConnection().releaseSavepoint(savepoint);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    resultSetType = getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
    try {
      return getConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    // Holdability is forwarded as requested; only the result set type goes through the provider's
    // adaptation.
    resultSetType = getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
    try {
      PreparedStatement ps = getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
      return new DefaultExtendedPreparedStatement(this, ps);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedCallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    resultSetType = getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
    try {
      CallableStatement cs = getConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
      return new DefaultExtendedCallableStatement(this, cs);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    try {
      // These key-returning variants ask for no result set type, so no adaptation is applied.
      PreparedStatement ps = getConnection().prepareStatement(sql, autoGeneratedKeys);
      return new DefaultExtendedPreparedStatement(this, ps);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    try {
      PreparedStatement ps = getConnection().prepareStatement(sql, columnIndexes);
      return new DefaultExtendedPreparedStatement(this, ps);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public ExtendedPreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    try {
      PreparedStatement ps = getConnection().prepareStatement(sql, columnNames);
      return new DefaultExtendedPreparedStatement(this, ps);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Clob createClob() throws SQLException {
    try {
      return getConnection().createClob();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Blob createBlob() throws SQLException {
    try {
      return getConnection().createBlob();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public NClob createNClob() throws SQLException {
    try {
      return getConnection().createNClob();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    try {
      return getConnection().createSQLXML();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    try {
      return getConnection().isValid(timeout);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    try {
      getConnection().setClientInfo(name, value);
    } catch (SQLClientInfoException ex) {
      // setClientInfo may only throw SQLClientInfoException, so a separate generalise variant
      // keeps that narrower type.
      throw JDBCTools.generaliseSQLClientInfoException(ex, logger);
    }
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    try {
      getConnection().setClientInfo(properties);
    } catch (SQLClientInfoException ex) {
      throw JDBCTools.generaliseSQLClientInfoException(ex, logger);
    }
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    try {
      return getConnection().getClientInfo(name);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    try {
      return getConnection().getClientInfo();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    try {
      return getConnection().createArrayOf(typeName, elements);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    try {
      return getConnection().createStruct(typeName, attributes);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    // UnsupportedOperationException is unchecked. It therefore bypasses the generalise handling
    // and reaches the caller directly, as in abort and both network timeout methods.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getSchema() throws SQLException {
    try {
      // The current schema comes from the provider, not the driver. Every metadata lookup below
      // passes this value as its schema filter, so those lookups only see tables of that schema.
      return getDbAccessProvider().getCurrentSchema(this);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    try {
      T ret = null;
      Connection conn = getConnection();
      DBAccessProvider provider = getDbAccessProvider();
      // Lookup order: the driver connection's class first, then the provider's class, then the
      // driver's own unwrap. For example, unwrap(Connection.class) returns the raw driver
      // connection, and unwrap(DBAccessProvider.class) returns the provider.
      if (iface.isAssignableFrom(conn.getClass())) {
        ret = iface.cast(conn);
      } else if (iface.isAssignableFrom(provider.getClass())) {
        ret = iface.cast(provider);
      } else {
        // Anything neither object implements directly is left to the driver, which may unwrap
        // further or throw.
        ret = conn.unwrap(iface);
      }
      return ret;
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    try {
      Connection conn = getConnection();
      DBAccessProvider provider = getDbAccessProvider();
      // Mirrors the unwrap order with short-circuiting, so the driver is only asked when neither
      // class matches.
      return iface.isAssignableFrom(conn.getClass()) || iface.isAssignableFrom(provider.getClass()) || conn.isWrapperFor(iface);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public DatabaseName getDatabaseName() {
    // The dialect helpers from here down declare no SQLException, so they forward to the provider
    // without any try block.
    return getDbAccessProvider().getDatabaseName();
  }

  @Override
  public String getEXCEPTKeyword() {
    return getDbAccessProvider().getEXCEPTKeyword();
  }

  @Override
  public String getLengthFunction(boolean charData, String arg) {
    return getDbAccessProvider().getLengthFunction(charData, arg);
  }

  @Override
  public String getNextIdString(String seqName) {
    return getDbAccessProvider().getNextIdString(seqName);
  }

  @Override
  public String toUpperCase(String s) {
    return getDbAccessProvider().toUpperCase(s);
  }

  @Override
  public boolean supportsIntersect() {
    return getDbAccessProvider().supportsIntersect();
  }

  @Override
  public boolean supportsSqlXml() {
    return getDbAccessProvider().supportsSqlXml();
  }

  @Override
  public String getStringComparison(String tableName, String columnName, String tableAlias, int type, int length, boolean equal) {
    // The provider's method takes the type code first, so the arguments are reordered here. Keep
    // this mapping in step if either signature changes.
    return getDbAccessProvider().getStringComparison(type, tableName, columnName, tableAlias, length, equal);
  }

  @Override
  public String getTimeDifference(String column, long seconds) {
    return getDbAccessProvider().getTimeDifference(column, seconds);
  }

  @Override
  public String getDropForeignKeyConstraintKeyword() {
    return getDbAccessProvider().getDropForeignKeyConstraintKeyword();
  }

  @Override
  public String getAddForeignKey(ForeignKey fk, boolean quoteIdentifiers) throws SQLException {
    // Forwarded with this connection and without a catch, so a provider SQLException reaches the
    // caller unconverted. renameTable, getColumnType and the is… classifiers below are handled the
    // same way.
    return getDbAccessProvider().getAddForeignKey(this, fk, quoteIdentifiers);
  }

  @Override
  public String getCorrespondingDBType(int jdbcTypeCode) {
    return getDbAccessProvider().getCorrespondingDBType(jdbcTypeCode);
  }

  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size) {
    return getDbAccessProvider().getCorrespondingDBType(jdbcTypeCode, size);
  }

  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
    return getDbAccessProvider().getCorrespondingDBType(jdbcTypeCode, size, scale);
  }

  @Override
  public String formatValue(Object value, int typeCode) {
    return getDbAccessProvider().formatValue(value, typeCode);
  }

  @Override
  public boolean tableExists(String tableName) throws SQLException {
    // Only a null check: an empty name still goes to the metadata query.
    ArgChecks.notNull(tableName, "tableName");

    try {
      DatabaseMetaData metaData = getMetaData();
      // Metadata lookups compare names as the database stores them. The name is therefore
      // converted to the identifier case MetaDataTools derives from the metadata before the query.
      tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
      // Views count as tables here. The name is passed as a JDBC name pattern, so a '_' or '%' in
      // it acts as a wildcard.
      try (
          IoTools.Quiet<ResultSet> rsQuiet = IoTools.quiet(logger,
              metaData.getTables(getCatalog(), getSchema(), tableName, new String[] { "TABLE", "VIEW" }));) {
        // Existence means at least one matching row. The result set is closed by the
        // try-with-resources block either way.
        return rsQuiet.getWrapped().next();
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void renameTable(String oldName, String newName) throws SQLException {
    getDbAccessProvider().renameTable(this, oldName, newName);
  }

  @Override
  public Collection<String> getAllTableNames() throws SQLException {
    // A TreeSet keeps the names sorted and collapses duplicates. The same name in several catalogs
    // of the current schema filter is therefore reported once.
    Collection<String> ret = new TreeSet<>();
    try {
      DatabaseMetaData metaData = getMetaData();
      // "%" matches every name in the current catalog and schema, limited to tables and views. An
      // empty database yields an empty set, not an error.
      try (
          IoTools.Quiet<ResultSet> rsQuiet = IoTools.quiet(logger,
              metaData.getTables(getCatalog(), getSchema(), "%", new String[] { "TABLE", "VIEW" }));) {
        ResultSet rs = rsQuiet.getWrapped();
        while (rs.next()) {
          String tableName = rs.getString("TABLE_NAME");
          ret.add(tableName);
        }
        return ret;
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean columnExists(String columnName, String tableName) throws SQLException {
    ArgChecks.notNull(columnName, "columnName");
    ArgChecks.notNull(tableName, "tableName");

    try {
      // Reads the metadata straight from the driver connection; getMetaData() above would return
      // the same object through the delegation layer.
      DatabaseMetaData metaData = getConnection().getMetaData();
      tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
      // Both names are case-adjusted separately because each is matched against its own metadata
      // column.
      columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);
      try (
          IoTools.Quiet<ResultSet> rsQuiet = IoTools.quiet(logger, metaData.getColumns(getCatalog(), getSchema(), tableName, columnName));) {
        // True if at least one column row matches the table and column patterns.
        return rsQuiet.getWrapped().next();
      }

    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void addColumn(String tableName, String columnName, String correspondingDbType) throws SQLException {
    try {
      getDbAccessProvider().addColumn(this, tableName, columnName, correspondingDbType);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void updateColumnType(String tableName, String columnName, String correspondingDbType) throws SQLException {
    try {
      getDbAccessProvider().updateColumnType(this, tableName, columnName, correspondingDbType);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void updateColumnsType(Map<String, Collection<String>> columns, String correspondingDbType) throws SQLException {
    try {
      getDbAccessProvider().updateColumnsType(this, columns, correspondingDbType);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void updateColumnsNullable(String tableName, boolean nullable, String... columns) throws SQLException {
    try {
      // Both checks run inside the try, so their failures are not converted by the catch, which
      // only handles SQLException.
      ArgChecks.notEmpty(tableName, "tableName");
      ArgChecks.notEmpty(columns, "columnName");

      DatabaseMetaData metaData = getMetaData();
      tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);

      List<String> changeCols = new ArrayList<>(columns.length);
      for (String column : columns) {
        // The adjusted name is both the lookup key and the name later handed to the provider.
        column = MetaDataTools.adjustIdentifierCase(metaData, column);
        try (
            IoTools.Quiet<ResultSet> rsQuiet = IoTools.quiet(logger, metaData.getColumns(getCatalog(), getSchema(), tableName, column));) {
          ResultSet rs = rsQuiet.getWrapped();
          // A column the metadata does not report is skipped silently, not treated as an error.
          if (rs.next()) {
            int oldNullable = rs.getInt("NULLABLE");
            // Reads as (nullable and not already columnNullable) or (not nullable and not already
            // columnNoNulls). Example: with nullable true, a NOT NULL column is queued and an
            // already nullable one is skipped. A column whose NULLABLE is columnNullableUnknown is
            // queued in both directions.
            if (nullable && oldNullable != DatabaseMetaData.columnNullable || !nullable && oldNullable != DatabaseMetaData.columnNoNulls) {
              changeCols.add(column);
            }
          }
        }

      }
      // When every column already has the requested setting, no DDL is issued at all.
      if (!changeCols.isEmpty()) {
        // Only the columns that actually differ reach the provider, already in the database's
        // identifier case.
        getDbAccessProvider().updateColumnsNullable(this, tableName, nullable, changeCols.toArray(new String[changeCols.size()]));
      }

    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void updateColumnDefault(String tableName, String columnName, Object defaultValue) throws SQLException {
    try {
      getDbAccessProvider().updateColumnDefault(this, tableName, columnName, defaultValue);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void renameColumn(String tableName, String oldColumnName, String newColumnName) throws SQLException {
    try {
      getDbAccessProvider().renameColumn(this, tableName, oldColumnName, newColumnName);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void dropColumn(String tableName, String columnName) throws SQLException {
    try {
      getDbAccessProvider().dropColumn(this, tableName, columnName);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public String[] getColumnNames(String tableName) throws SQLException {
    ArgChecks.notNull(tableName, "tableName");

    try {
      DatabaseMetaData metaData = getConnection().getMetaData();
      tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);

      try (
          IoTools.Quiet<ResultSet> rsQuiet = IoTools.quiet(logger, metaData.getColumns(getCatalog(), getSchema(), tableName, null));) {
        ResultSet rs = rsQuiet.getWrapped();

        // Metadata rows need not arrive in column order, so a TreeMap keyed by ORDINAL_POSITION
        // sorts them ascending. If the table pattern matches several tables, names sharing a
        // position overwrite each other and the last row wins.
        Map<Integer, String> columnNames = new TreeMap<>();
        while (rs.next()) {
          int ordPos = rs.getInt("ORDINAL_POSITION");
          String name = rs.getString("COLUMN_NAME");
          columnNames.put(ordPos, name);
        }

        // The array follows ordinal position; an unknown table gives an empty array.
        return columnNames.values().toArray(new String[columnNames.size()]);
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public int getColumnType(String columnName, String tableName) throws SQLException {
    // Delegated without error conversion, like the other provider calls that lack a try block.
    return getDbAccessProvider().getColumnType(this, columnName, tableName);
  }

  @Override
  public int getMaxStatementLength() {
    return maxStatementLength;
  }

  @Override
  public int getMaxParameterCount() {
    return maxParameterCount;
  }

  @Override
  public int getMaxInOperatorParameterCount() {
    return maxInOperatorParameterCount;
  }

  @Override
  public boolean isTableMissing(SQLException ex) {
    // These classifiers look only at the exception and leave error codes and states to the
    // provider's knowledge of the database.
    return getDbAccessProvider().isTableMissing(ex);
  }

  @Override
  public boolean isUniqueViolation(SQLException ex) {
    return getDbAccessProvider().isUniqueViolation(ex);
  }

  @Override
  public boolean isForeignKeyViolation(SQLException ex) {
    return getDbAccessProvider().isForeignKeyViolation(ex);
  }

  @Override
  public boolean isLockTimeout(SQLException ex) {
    return getDbAccessProvider().isLockTimeout(ex);
  }

  @Override
  public boolean isSyntaxError(SQLException ex) {
    return getDbAccessProvider().isSyntaxError(ex);
  }

  @Override
  public Timestamp getCurrentTime() throws SQLException {
    try {
      // Time is read through the provider on this connection, so it reflects the database clock
      // rather than the local one.
      return getDbAccessProvider().getCurrentTime(this);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void createSequence(String sequenceName, long start, long increment) throws SQLException {
    try {
      getDbAccessProvider().createSequence(this, sequenceName, start, increment);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void dropSequence(String sequenceName) throws SQLException {
    try {
      getDbAccessProvider().dropSequence(this, sequenceName);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public boolean sequenceExists(String sequenceName) throws SQLException {
    try {
      return getDbAccessProvider().sequenceExists(this, sequenceName);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public long nextID(String sequenceName) throws SQLException {
    try {
      return getDbAccessProvider().nextID(this, sequenceName);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void lockTable(String tableName, long timeout) throws SQLException, TimeoutException {
    try {
      // Only SQLException is converted. A TimeoutException from the provider is not caught here
      // and reaches the caller as is.
      getDbAccessProvider().lockTable(this, tableName, timeout);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public String useLockTimeout(String query, long timeout) throws SQLException {
    try {
      // The provider returns the query text rewritten for the given timeout; this method only
      // forwards it.
      return getDbAccessProvider().useLockTimeout(this, query, timeout);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public long setLockTimeout(long timeout) throws SQLException {
    try {
      return getDbAccessProvider().setLockTimeout(this, timeout);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setDefaultLockTimeout() throws SQLException {
    try {
      getDbAccessProvider().setDefaultLockTimeout(this);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public int getSchemaVersion(String serviceName) throws SQLException {
    try {
      // The table check runs first, so a missing table gives a descriptive error instead of a
      // dialect-specific SQL failure.
      if (!tableExists("SchemaVersions")) {
        String msg = "The table schema versions does not exist. Cannot determine the schema version of service '%s'. "
            + "Does it have the correct JDBCDataSource and is it allowed to perform a meta data update?";
        msg = String.format(msg, serviceName);
        // This SQLException is thrown inside the try, so it is caught by the method's own catch
        // and also passes through generalise.
        throw new SQLException(new UnsupportedOperationException(msg));
      }

      String sql = "SELECT version FROM SchemaVersions WHERE serviceName = ?";
      // The statement is prepared through this class, so it is the wrapped extended statement,
      // closed by the quiet wrapper.
      try (IoTools.Quiet<PreparedStatement> stmtQuiet = IoTools.quiet(logger, prepareStatement(sql));) {
        PreparedStatement stmt = stmtQuiet.getWrapped();
        stmt.setString(1, serviceName);
        try (IoTools.Quiet<ResultSet> rsQuiet = IoTools.quiet(logger, stmt.executeQuery());) {
          ResultSet rs = rsQuiet.getWrapped();
          // A service without a row reports -1, so callers can tell "never recorded" from any
          // stored version.
          return !rs.next() ? -1 : rs.getInt("version");
        }
      }
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void setSchemaVersion(String serviceName, int version) throws SQLException {
    try {
      if (!tableExists("SchemaVersions")) {
        String msg = "The table schema versions does not exist. Cannot set the schema version of service '%s'. "
            + "Does it have the correct JDBCDataSource and is it allowed to perform a meta data update?";
        msg = String.format(msg, serviceName);
        throw new SQLException(new UnsupportedOperationException(msg));
      }

      // Update first, insert only if nothing was updated. For example, an existing row at 3 with
      // version 4 becomes 4, while an unknown service gets a new row.
      String sql = "UPDATE SchemaVersions SET version = ? WHERE serviceName = ?";
      int rowCount;
      try (IoTools.Quiet<PreparedStatement> stmtQuiet = IoTools.quiet(logger, prepareStatement(sql));) {
        PreparedStatement stmt = stmtQuiet.getWrapped();
        stmt.setInt(1, version);
        stmt.setString(2, serviceName);
        rowCount = stmt.executeUpdate();
      }

      // A row count of zero means no row exists for the service yet, so the insert below creates
      // it.
      if (rowCount == 0) {
        sql = "INSERT INTO SchemaVersions (serviceName, version) VALUES (?, ?)";
        try (IoTools.Quiet<PreparedStatement> stmtQuiet = IoTools.quiet(logger, prepareStatement(sql));) {
          PreparedStatement stmt = stmtQuiet.getWrapped();
          stmt.setString(1, serviceName);
          stmt.setInt(2, version);
          try {
            stmt.executeUpdate();
          } catch (SQLException ex) {
            // A unique violation means a row for the service appeared between the update and the
            // insert. It is swallowed, no retry of the update follows, and the row keeps the
            // version the other writer stored.
            if (!isUniqueViolation(ex)) {
              throw JDBCTools.generalise(ex, logger);
            }
          }
        }
      }
    } catch (SQLException sqle) {
      throw JDBCTools.generalise(sqle, logger);
    }
  }

  @Override
  public void dropSchemaVersion(String serviceName) throws SQLException {
    // Unlike the get and set variants, a null service name is rejected here before any database
    // access.
    ArgChecks.notNull(serviceName, "serviceName");

    try {
      if (!tableExists("SchemaVersions")) {
        String msg = "The table schema versions does not exist. Cannot drop the schema version of service '%s'. "
            + "Does it have the correct JDBCDataSource and is it allowed to perform a meta data update?";
        msg = String.format(msg, serviceName);
        throw new SQLException(new UnsupportedOperationException(msg));
      }

      String sql = "DELETE FROM SchemaVersions WHERE serviceName = ?";
      try (IoTools.Quiet<PreparedStatement> stmtQuiet = IoTools.quiet(logger, prepareStatement(sql));) {
        PreparedStatement stmt = stmtQuiet.getWrapped();
        stmt.setString(1, serviceName);
        stmt.executeUpdate();
      }
    } catch (SQLException ex) {
      // Any SQLException the provider classifies as a missing table ends the call quietly, such as
      // the table vanishing between the check and the DELETE. Deleting a service that has no row
      // is not an error either.
      if (!isTableMissing(ex)) {
        throw JDBCTools.generalise(ex, logger);
      }
    }
  }

  @Override
  public String createRecursionTable(String[] selectAttributes, String tableName, String startCondition,
      ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException {
    try {
      // Recursion tables are created and named entirely by the provider, and the returned string
      // is its result.
      return getDbAccessProvider().createRecursionTable(this, selectAttributes, tableName, startCondition, parentToChildConnections, maxDepth);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public String createRecursionTable(String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition,
      ParentToChildConnection[] parentToChildConnections) throws SQLException {
    try {
      return getDbAccessProvider().createRecursionTable(this, selectAttributes, rootAttributes, tableName, startCondition,
          parentToChildConnections);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void dropAllRecursionTables() throws SQLException {
    try {
      getDbAccessProvider().dropAllRecursionTables(this);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  @Override
  public void dropRecursionTable(String tableName) throws SQLException {
    try {
      getDbAccessProvider().dropRecursionTable(this, tableName);
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }

  /**
   * Has no effect in this class; iterator bookkeeping, if any, is left to subclasses that override
   * this pair.
   */
  @Override
  public void registerIterator() {
    // do nothing
  }

  @Override
  public void deregisterIterator() {
    // do nothing
  }

}
