/*
 * Wraps one ExtendedConnection so that every JDBC and dialect call first checks that the guard is
 * still open, records the time of use, and then forwards the call unchanged. The guard's own lock
 * protects the connection field and the statement cache; close and invalidate detach both under
 * that lock and then do the slow driver work outside it. The nested CachedPreparedStatement lends
 * one driver statement per SQL text to one user at a time and is closed for real only when the
 * guard is closed or invalidated. Subclasses change what closing means through release, and
 * getLastActiveTime exposes idleness.
 */
package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedCallableStatement;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Guard around the {@link ExtendedConnection} that a data source hands out. Closing the guard rolls back a transaction
 * left open and closes the connection once; afterwards every call fails as on a closed connection. The raw connection
 * of the driver is reached through {@link #unwrap(Class)} only where unwrapping is allowed. With caching on, prepared
 * statements are kept per SQL text for the life of the connection: closing such a statement only clears it for the next
 * use.
 */
public class DefaultExtendedConnectionGuard implements ExtendedConnection {

    /**
     * Receives cleanup failures at FINE level; protected so subclasses log through the same
     * logger.
     */
    protected final Logger logger;

    /**
     * Fixed at construction; only the one-argument prepareStatement consults it, all other
     * statement factories bypass the cache.
     */
    private final boolean cachePreparedStatements;

    /**
     * When false, unwrap reaches no object other than this guard.
     */
    private final boolean unwrapAllowed;

    /**
     * Set to null by close or invalidate, and that null is what marks the guard as closed; read
     * and written under this object's lock.
     */
    private ExtendedConnection connection;

    /**
     * Volatile so getLastActiveTime can read it without taking the lock; starts at construction
     * time.
     */
    private volatile long lastActiveTime = System.currentTimeMillis();

    /**
     * Keyed by the exact SQL text, so "select 1" and "SELECT 1" are separate entries; only touched
     * under the lock and emptied only by close or invalidate.
     */
    private final Map<String, CachedPreparedStatement> statementCache = new HashMap<>();

    public DefaultExtendedConnectionGuard(ExtendedConnection connection, boolean cachePreparedStatements, boolean unwrapAllowed, Logger logger) {
        // Both are required because every later call forwards to the connection and cleanup
        // failures are logged.
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(logger, "logger");
        this.connection = connection;
        this.cachePreparedStatements = cachePreparedStatements;
        this.unwrapAllowed = unwrapAllowed;
        this.logger = logger;
    }

    private synchronized ExtendedConnection connection() {
        // Every guarded call passes through here, so the stamp is refreshed even when the result
        // is null and the caller then fails.
        lastActiveTime = System.currentTimeMillis();
        return connection;
    }

    /**
     * @return The time (in milliseconds) of the last use of this connection.
     */
    public long getLastActiveTime() {
        // A caller can derive idleness as the current time minus this value, for example 30000 ms
        // after a call made 30 seconds ago.
        return lastActiveTime;
    }

    /**
     * @return The guarded connection, or <tt>null</tt> once this guard has been closed or invalidated.
     */
    protected synchronized ExtendedConnection getGuardedConnection() {
        // Unlike connection(), reading the field here leaves the activity time unchanged.
        return connection;
    }

    /**
     * Makes this guard unusable without closing the guarded connection.
     */
    public void invalidate() {
        List<CachedPreparedStatement> cached;
        // The lock is held only to detach the connection and take the cache, so slow driver closes
        // do not block other threads on the guard.
        synchronized (this) {
            connection = null;
            cached = new ArrayList<>(statementCache.values());
            statementCache.clear();
        }
        // Cached statements are closed for real here, but the connection itself is not released;
        // whoever invalidates keeps responsibility for it.
        for (CachedPreparedStatement stmt : cached) {
            try {
                stmt.closeCached();
            } catch (SQLException ex) {
                // A failing statement close is logged and the loop continues, so one bad statement
                // does not leave the others open.
                logger.log(Level.FINE, "Closing a cached statement failed.", ex);
            }
        }
    }

    /**
     * Hands the connection back when this guard is closed: closes it. Subclasses may return it to a pool instead.
     */
    protected void release(ExtendedConnection con) throws SQLException {
        // Called exactly once per guard from close, after cached statements are closed and any
        // open transaction rolled back.
        con.close();
    }

    private void checkOpen() throws SQLException {
        if (connection() == null) {
            // SQLState 08003 is the standard code for a connection that does not exist, so callers
            // testing the state see a connection error.
            throw new SQLException("The connection has already been closed.", "08003");
        }
    }

    /**
     * For methods whose signature cannot throw a plain SQLException: the dialect helpers declare
     * no checked exception and setClientInfo only SQLClientInfoException.
     */
    private void checkOpenUnchecked() {
        if (connection() == null) {
            throw new IllegalStateException("The connection has already been closed.");
        }
    }

    @Override
    public void close() throws SQLException {
        ExtendedConnection con;
        List<CachedPreparedStatement> cached;
        // Detaching under the lock makes close run its cleanup once: a second or concurrent call
        // sees null and returns.
        synchronized (this) {
            con = connection;
            connection = null;
            cached = new ArrayList<>(statementCache.values());
            statementCache.clear();
        }
        if (con == null) {
            return;
        }
        try {
            // Statements are closed before the rollback and release so none stays open on a
            // connection that is handed back.
            for (CachedPreparedStatement stmt : cached) {
                try {
                    stmt.closeCached();
                } catch (SQLException ex) {
                    logger.log(Level.FINE, "Closing a cached statement failed.", ex);
                }
            }
            // Work that the user neither committed nor rolled back is discarded.
            if (!con.isClosed() && !con.getAutoCommit()) {
                // Reached only on an open connection without auto-commit; JDBC makes rollback fail
                // in auto-commit mode, where no transaction is open.
                con.rollback();
            }
        } catch (SQLException ex) {
            // Failures of isClosed, getAutoCommit or rollback are only logged, so close still
            // reaches release.
            logger.log(Level.FINE, "Rolling back before closing the connection failed.", ex);
        } finally {
            // Runs whatever happened above; an exception from release reaches the caller, but the
            // guard is already marked closed.
            release(con);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Unlike the other methods this does not throw after close; it reports true, and also when
        // the guarded connection closed on its own.
        ExtendedConnection con = connection();
        return con == null || con.isClosed();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Checked first, so after close even unwrapping to the guard's own type fails.
        checkOpen();
        if (iface.isInstance(this)) {
            // Requests for any type the guard implements, for example ExtendedConnection or
            // java.sql.Connection, return the guard itself whatever the unwrap flag says.
            return iface.cast(this);
        }
        if (!unwrapAllowed) {
            throw new SQLException(String.format("Unwrapping this connection to '%s' is not allowed.", iface.getName()));
        }
        return connection().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        checkOpen();
        // && binds tighter than ||, so the driver is asked only when the guard itself does not
        // match and unwrapping is allowed.
        return iface.isInstance(this) || unwrapAllowed && connection().isWrapperFor(iface);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        // With caching off every call prepares a fresh statement and the caller's close closes it.
        if (!cachePreparedStatements) {
            return connection().prepareStatement(sql);
        }
        synchronized (this) {
            // A missing entry or one that reports itself closed is replaced by a new driver
            // statement under the same SQL text.
            CachedPreparedStatement stmt = statementCache.get(sql);
            if (stmt == null || stmt.isClosed()) {
                // The new entry carries this guard as its connection and is built while the lock
                // is held, so two threads cannot create entries for one SQL text.
                stmt = new CachedPreparedStatement(this, connection.prepareStatement(sql));
                statementCache.put(sql, stmt);
            } else if (stmt.inUse) {
                // The cached statement is still in use (nested use of the same SQL); this one is not cached.
                return connection.prepareStatement(sql);
            }
            // Marks the entry as lent out; its close clears the flag so the next prepareStatement
            // with the same SQL can reuse it.
            stmt.inUse = true;
            return stmt;
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        // Plain and callable statements are never cached, whatever the caching flag says.
        return connection().createStatement();
    }

    @Override
    public ExtendedCallableStatement prepareCall(String sql) throws SQLException {
        checkOpen();
        return connection().prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        return connection().nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // The auto-commit mode decides whether close rolls back: with auto-commit off, uncommitted
        // work is discarded on close.
        connection().setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return connection().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        // Committing before close keeps the work, since close rolls back any transaction still
        // open.
        connection().commit();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        connection().rollback();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return connection().getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        connection().setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return connection().isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        connection().setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return connection().getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        connection().setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return connection().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return connection().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        connection().clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return connection().createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        // Statements with explicit result set type or concurrency always bypass the cache, even
        // with caching on.
        return connection().prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public ExtendedCallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return connection().prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOpen();
        return connection().getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkOpen();
        connection().setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        connection().setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return connection().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        checkOpen();
        // Savepoints belong to the guarded connection; a rollback on close discards work after
        // them too.
        return connection().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        checkOpen();
        return connection().setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        checkOpen();
        connection().rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        checkOpen();
        connection().releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkOpen();
        return connection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkOpen();
        return connection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public ExtendedCallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkOpen();
        return connection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkOpen();
        // The key-returning variants also bypass the cache, so the caller's close closes them for
        // real.
        return connection().prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        checkOpen();
        return connection().prepareStatement(sql, columnIndexes);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkOpen();
        return connection().prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        checkOpen();
        return connection().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkOpen();
        return connection().createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkOpen();
        return connection().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return connection().createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        checkOpen();
        // After close this throws instead of returning false, because checkOpen runs first.
        return connection().isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        checkOpenUnchecked();
        // After close this throws IllegalStateException, since SQLException other than
        // SQLClientInfoException may not be thrown here.
        connection().setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        checkOpenUnchecked();
        connection().setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        checkOpen();
        return connection().getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkOpen();
        return connection().getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkOpen();
        return connection().createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkOpen();
        return connection().createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
        connection().setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return connection().getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        checkOpen();
        // Abort goes to the guarded connection without clearing the field, so isClosed then
        // reports the connection's own state and close still releases it.
        connection().abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
        connection().setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        checkOpen();
        return connection().getNetworkTimeout();
    }

    @Override
    public DatabaseName getDatabaseName() {
        checkOpenUnchecked();
        // The dialect helpers need an open guard too and signal a closed one with
        // IllegalStateException, as their signatures declare no SQLException.
        return connection().getDatabaseName();
    }

    @Override
    public String getEXCEPTKeyword() {
        checkOpenUnchecked();
        return connection().getEXCEPTKeyword();
    }

    @Override
    public String getLengthFunction(boolean charData, String arg) {
        checkOpenUnchecked();
        return connection().getLengthFunction(charData, arg);
    }

    @Override
    public String getNextIdString(String seqName) {
        checkOpenUnchecked();
        return connection().getNextIdString(seqName);
    }

    @Override
    public String toUpperCase(String s) {
        checkOpenUnchecked();
        return connection().toUpperCase(s);
    }

    @Override
    public boolean supportsIntersect() {
        checkOpenUnchecked();
        return connection().supportsIntersect();
    }

    @Override
    public boolean supportsSqlXml() {
        checkOpenUnchecked();
        return connection().supportsSqlXml();
    }

    @Override
    public String getStringComparison(String tableName, String columnName, String tableAlias, int type, int length, boolean equal) {
        checkOpenUnchecked();
        return connection().getStringComparison(tableName, columnName, tableAlias, type, length, equal);
    }

    @Override
    public String getTimeDifference(String column, long seconds) {
        checkOpenUnchecked();
        return connection().getTimeDifference(column, seconds);
    }

    @Override
    public String getDropForeignKeyConstraintKeyword() {
        checkOpenUnchecked();
        return connection().getDropForeignKeyConstraintKeyword();
    }

    @Override
    public String getAddForeignKey(ForeignKey fk, boolean quoteIdentifiers) throws SQLException {
        // This helper declares SQLException, so it uses the checked variant unlike the other
        // dialect helpers.
        checkOpen();
        return connection().getAddForeignKey(fk, quoteIdentifiers);
    }

    @Override
    public String getCorrespondingDBType(int jdbcTypeCode) {
        checkOpenUnchecked();
        return connection().getCorrespondingDBType(jdbcTypeCode);
    }

    @Override
    public String getCorrespondingDBType(int jdbcTypeCode, int size) {
        checkOpenUnchecked();
        return connection().getCorrespondingDBType(jdbcTypeCode, size);
    }

    @Override
    public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
        checkOpenUnchecked();
        return connection().getCorrespondingDBType(jdbcTypeCode, size, scale);
    }

    @Override
    public String formatValue(Object value, int typeCode) {
        checkOpenUnchecked();
        return connection().formatValue(value, typeCode);
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException {
        checkOpen();
        // Schema inspection and change calls are forwarded as is; any transaction handling around
        // them is the guarded connection's.
        return connection().tableExists(tableName);
    }

    @Override
    public void renameTable(String oldName, String newName) throws SQLException {
        checkOpen();
        connection().renameTable(oldName, newName);
    }

    @Override
    public Collection<String> getAllTableNames() throws SQLException {
        checkOpen();
        return connection().getAllTableNames();
    }

    @Override
    public boolean columnExists(String columnName, String tableName) throws SQLException {
        checkOpen();
        return connection().columnExists(columnName, tableName);
    }

    @Override
    public void addColumn(String tableName, String columnName, String correspondingDbType) throws SQLException {
        checkOpen();
        connection().addColumn(tableName, columnName, correspondingDbType);
    }

    @Override
    public void updateColumnType(String tableName, String columnName, String correspondingDbType) throws SQLException {
        checkOpen();
        connection().updateColumnType(tableName, columnName, correspondingDbType);
    }

    @Override
    public void updateColumnsType(Map<String, Collection<String>> columns, String correspondingDbType) throws SQLException {
        checkOpen();
        connection().updateColumnsType(columns, correspondingDbType);
    }

    @Override
    public void updateColumnsNullable(String tableName, boolean nullable, String... columns) throws SQLException {
        checkOpen();
        connection().updateColumnsNullable(tableName, nullable, columns);
    }

    @Override
    public void updateColumnDefault(String tableName, String columnName, Object defaultValue) throws SQLException {
        checkOpen();
        connection().updateColumnDefault(tableName, columnName, defaultValue);
    }

    @Override
    public void renameColumn(String tableName, String oldColumnName, String newColumnName) throws SQLException {
        checkOpen();
        connection().renameColumn(tableName, oldColumnName, newColumnName);
    }

    @Override
    public void dropColumn(String tableName, String columnName) throws SQLException {
        checkOpen();
        connection().dropColumn(tableName, columnName);
    }

    @Override
    public String[] getColumnNames(String tableName) throws SQLException {
        checkOpen();
        return connection().getColumnNames(tableName);
    }

    @Override
    public int getColumnType(String columnName, String tableName) throws SQLException {
        checkOpen();
        return connection().getColumnType(columnName, tableName);
    }

    @Override
    public int getMaxStatementLength() {
        checkOpenUnchecked();
        return connection().getMaxStatementLength();
    }

    @Override
    public int getMaxParameterCount() {
        checkOpenUnchecked();
        return connection().getMaxParameterCount();
    }

    @Override
    public int getMaxInOperatorParameterCount() {
        checkOpenUnchecked();
        return connection().getMaxInOperatorParameterCount();
    }

    @Override
    public boolean isTableMissing(SQLException ex) {
        checkOpenUnchecked();
        // Classifying an exception also needs an open guard, so calling it after close throws
        // IllegalStateException instead of answering.
        return connection().isTableMissing(ex);
    }

    @Override
    public boolean isUniqueViolation(SQLException ex) {
        checkOpenUnchecked();
        return connection().isUniqueViolation(ex);
    }

    @Override
    public boolean isForeignKeyViolation(SQLException ex) {
        checkOpenUnchecked();
        return connection().isForeignKeyViolation(ex);
    }

    @Override
    public boolean isLockTimeout(SQLException ex) {
        checkOpenUnchecked();
        return connection().isLockTimeout(ex);
    }

    @Override
    public boolean isSyntaxError(SQLException ex) {
        checkOpenUnchecked();
        return connection().isSyntaxError(ex);
    }

    @Override
    public Timestamp getCurrentTime() throws SQLException {
        checkOpen();
        return connection().getCurrentTime();
    }

    @Override
    public void createSequence(String sequenceName, long start, long increment) throws SQLException {
        checkOpen();
        connection().createSequence(sequenceName, start, increment);
    }

    @Override
    public void dropSequence(String sequenceName) throws SQLException {
        checkOpen();
        connection().dropSequence(sequenceName);
    }

    @Override
    public boolean sequenceExists(String sequenceName) throws SQLException {
        checkOpen();
        return connection().sequenceExists(sequenceName);
    }

    @Override
    public long nextID(String sequenceName) throws SQLException {
        checkOpen();
        // Sequence calls are forwarded unchanged; the guard adds only the open check and the
        // activity stamp.
        return connection().nextID(sequenceName);
    }

    @Override
    public void lockTable(String tableName, long timeout) throws SQLException, TimeoutException {
        checkOpen();
        // The TimeoutException is the guarded connection's; the guard neither waits nor retries.
        connection().lockTable(tableName, timeout);
    }

    @Override
    public String useLockTimeout(String query, long timeout) throws SQLException {
        checkOpen();
        return connection().useLockTimeout(query, timeout);
    }

    @Override
    public long setLockTimeout(long timeout) throws SQLException {
        checkOpen();
        return connection().setLockTimeout(timeout);
    }

    @Override
    public void setDefaultLockTimeout() throws SQLException {
        checkOpen();
        connection().setDefaultLockTimeout();
    }

    @Override
    public int getSchemaVersion(String serviceName) throws SQLException {
        checkOpen();
        // Schema versions per service are read and written through the guarded connection on the
        // same transaction as other work.
        return connection().getSchemaVersion(serviceName);
    }

    @Override
    public void setSchemaVersion(String serviceName, int version) throws SQLException {
        checkOpen();
        connection().setSchemaVersion(serviceName, version);
    }

    @Override
    public void dropSchemaVersion(String serviceName) throws SQLException {
        checkOpen();
        connection().dropSchemaVersion(serviceName);
    }

    @Override
    public String createRecursionTable(String[] selectAttributes, String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException {
        checkOpen();
        // Recursion table helpers are forwarded unchanged; the returned name comes from the
        // guarded connection.
        return connection().createRecursionTable(selectAttributes, tableName, startCondition, parentToChildConnections, maxDepth);
    }

    @Override
    public String createRecursionTable(String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections) throws SQLException {
        checkOpen();
        return connection().createRecursionTable(selectAttributes, rootAttributes, tableName, startCondition, parentToChildConnections);
    }

    @Override
    public void dropAllRecursionTables() throws SQLException {
        checkOpen();
        connection().dropAllRecursionTables();
    }

    @Override
    public void dropRecursionTable(String tableName) throws SQLException {
        checkOpen();
        connection().dropRecursionTable(tableName);
    }

    @Override
    public void registerIterator() {
        checkOpenUnchecked();
        // Register and deregister are forwarded singly; the guard does not count or pair them.
        connection().registerIterator();
    }

    @Override
    public void deregisterIterator() {
        checkOpenUnchecked();
        connection().deregisterIterator();
    }

    /**
     * A cached statement: closing it clears parameters and batch and returns it to the cache.
     */
    private static class CachedPreparedStatement extends DefaultExtendedPreparedStatement {

        /**
         * True while lent out; set under the guard's lock in prepareStatement and cleared by
         * close.
         */
        boolean inUse;

        /**
         * The same driver statement the superclass holds, kept here for the resets in close and
         * the real close in closeCached.
         */
        private final PreparedStatement statement;

        CachedPreparedStatement(ExtendedConnection connection, PreparedStatement statement) {
            // The class is static, so the owning guard is passed in as the connection.
            super(connection, statement);
            this.statement = statement;
        }

        @Override
        public void close() throws SQLException {
            // Only the first close after a hand-out resets the statement; later calls do nothing
            // and the driver statement stays open.
            if (inUse) {
                inUse = false;
                // Clearing parameters, batch and warnings keeps the next borrower from inheriting
                // bindings, queued rows or old warnings.
                statement.clearParameters();
                statement.clearBatch();
                statement.clearWarnings();
            }
        }

        void closeCached() throws SQLException {
            // The only way the driver statement is closed, called by the guard's close and
            // invalidate.
            statement.close();
        }
    }
}
