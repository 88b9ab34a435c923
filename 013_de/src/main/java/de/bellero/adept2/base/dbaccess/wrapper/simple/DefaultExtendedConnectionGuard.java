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

    protected final Logger logger;

    private final boolean cachePreparedStatements;

    private final boolean unwrapAllowed;

    private ExtendedConnection connection;

    private volatile long lastActiveTime = System.currentTimeMillis();

    private final Map<String, CachedPreparedStatement> statementCache = new HashMap<>();

    public DefaultExtendedConnectionGuard(ExtendedConnection connection, boolean cachePreparedStatements, boolean unwrapAllowed, Logger logger) {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(logger, "logger");
        this.connection = connection;
        this.cachePreparedStatements = cachePreparedStatements;
        this.unwrapAllowed = unwrapAllowed;
        this.logger = logger;
    }

    private synchronized ExtendedConnection connection() {
        lastActiveTime = System.currentTimeMillis();
        return connection;
    }

    /**
     * @return The time (in milliseconds) of the last use of this connection.
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * @return The guarded connection, or <tt>null</tt> once this guard has been closed or invalidated.
     */
    protected synchronized ExtendedConnection getGuardedConnection() {
        return connection;
    }

    /**
     * Makes this guard unusable without closing the guarded connection.
     */
    public void invalidate() {
        List<CachedPreparedStatement> cached;
        synchronized (this) {
            connection = null;
            cached = new ArrayList<>(statementCache.values());
            statementCache.clear();
        }
        for (CachedPreparedStatement stmt : cached) {
            try {
                stmt.closeCached();
            } catch (SQLException ex) {
                logger.log(Level.FINE, "Closing a cached statement failed.", ex);
            }
        }
    }

    /**
     * Hands the connection back when this guard is closed: closes it. Subclasses may return it to a pool instead.
     */
    protected void release(ExtendedConnection con) throws SQLException {
        con.close();
    }

    private void checkOpen() throws SQLException {
        if (connection() == null) {
            throw new SQLException("The connection has already been closed.", "08003");
        }
    }

    private void checkOpenUnchecked() {
        if (connection() == null) {
            throw new IllegalStateException("The connection has already been closed.");
        }
    }

    @Override
    public void close() throws SQLException {
        ExtendedConnection con;
        List<CachedPreparedStatement> cached;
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
            for (CachedPreparedStatement stmt : cached) {
                try {
                    stmt.closeCached();
                } catch (SQLException ex) {
                    logger.log(Level.FINE, "Closing a cached statement failed.", ex);
                }
            }
            // Work that the user neither committed nor rolled back is discarded.
            if (!con.isClosed() && !con.getAutoCommit()) {
                con.rollback();
            }
        } catch (SQLException ex) {
            logger.log(Level.FINE, "Rolling back before closing the connection failed.", ex);
        } finally {
            release(con);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        ExtendedConnection con = connection();
        return con == null || con.isClosed();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        checkOpen();
        if (iface.isInstance(this)) {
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
        return iface.isInstance(this) || unwrapAllowed && connection().isWrapperFor(iface);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        if (!cachePreparedStatements) {
            return connection().prepareStatement(sql);
        }
        synchronized (this) {
            CachedPreparedStatement stmt = statementCache.get(sql);
            if (stmt == null || stmt.isClosed()) {
                stmt = new CachedPreparedStatement(this, connection.prepareStatement(sql));
                statementCache.put(sql, stmt);
            } else if (stmt.inUse) {
                // The cached statement is still in use (nested use of the same SQL); this one is not cached.
                return connection.prepareStatement(sql);
            }
            stmt.inUse = true;
            return stmt;
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        return connection().createStatement();
    }

    @Override
    public ExtendedCallableStatement prepareCall(String p1) throws SQLException {
        checkOpen();
        return connection().prepareCall(p1);
    }

    @Override
    public String nativeSQL(String p1) throws SQLException {
        checkOpen();
        return connection().nativeSQL(p1);
    }

    @Override
    public void setAutoCommit(boolean p1) throws SQLException {
        checkOpen();
        connection().setAutoCommit(p1);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return connection().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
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
    public void setReadOnly(boolean p1) throws SQLException {
        checkOpen();
        connection().setReadOnly(p1);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return connection().isReadOnly();
    }

    @Override
    public void setCatalog(String p1) throws SQLException {
        checkOpen();
        connection().setCatalog(p1);
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return connection().getCatalog();
    }

    @Override
    public void setTransactionIsolation(int p1) throws SQLException {
        checkOpen();
        connection().setTransactionIsolation(p1);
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
    public Statement createStatement(int p1, int p2) throws SQLException {
        checkOpen();
        return connection().createStatement(p1, p2);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String p1, int p2, int p3) throws SQLException {
        checkOpen();
        return connection().prepareStatement(p1, p2, p3);
    }

    @Override
    public ExtendedCallableStatement prepareCall(String p1, int p2, int p3) throws SQLException {
        checkOpen();
        return connection().prepareCall(p1, p2, p3);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOpen();
        return connection().getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> p1) throws SQLException {
        checkOpen();
        connection().setTypeMap(p1);
    }

    @Override
    public void setHoldability(int p1) throws SQLException {
        checkOpen();
        connection().setHoldability(p1);
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return connection().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        checkOpen();
        return connection().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String p1) throws SQLException {
        checkOpen();
        return connection().setSavepoint(p1);
    }

    @Override
    public void rollback(Savepoint p1) throws SQLException {
        checkOpen();
        connection().rollback(p1);
    }

    @Override
    public void releaseSavepoint(Savepoint p1) throws SQLException {
        checkOpen();
        connection().releaseSavepoint(p1);
    }

    @Override
    public Statement createStatement(int p1, int p2, int p3) throws SQLException {
        checkOpen();
        return connection().createStatement(p1, p2, p3);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String p1, int p2, int p3, int p4) throws SQLException {
        checkOpen();
        return connection().prepareStatement(p1, p2, p3, p4);
    }

    @Override
    public ExtendedCallableStatement prepareCall(String p1, int p2, int p3, int p4) throws SQLException {
        checkOpen();
        return connection().prepareCall(p1, p2, p3, p4);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String p1, int p2) throws SQLException {
        checkOpen();
        return connection().prepareStatement(p1, p2);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String p1, int[] p2) throws SQLException {
        checkOpen();
        return connection().prepareStatement(p1, p2);
    }

    @Override
    public ExtendedPreparedStatement prepareStatement(String p1, String[] p2) throws SQLException {
        checkOpen();
        return connection().prepareStatement(p1, p2);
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
    public boolean isValid(int p1) throws SQLException {
        checkOpen();
        return connection().isValid(p1);
    }

    @Override
    public void setClientInfo(String p1, String p2) throws SQLClientInfoException {
        checkOpenUnchecked();
        connection().setClientInfo(p1, p2);
    }

    @Override
    public void setClientInfo(Properties p1) throws SQLClientInfoException {
        checkOpenUnchecked();
        connection().setClientInfo(p1);
    }

    @Override
    public String getClientInfo(String p1) throws SQLException {
        checkOpen();
        return connection().getClientInfo(p1);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkOpen();
        return connection().getClientInfo();
    }

    @Override
    public Array createArrayOf(String p1, Object[] p2) throws SQLException {
        checkOpen();
        return connection().createArrayOf(p1, p2);
    }

    @Override
    public Struct createStruct(String p1, Object[] p2) throws SQLException {
        checkOpen();
        return connection().createStruct(p1, p2);
    }

    @Override
    public void setSchema(String p1) throws SQLException {
        checkOpen();
        connection().setSchema(p1);
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return connection().getSchema();
    }

    @Override
    public void abort(Executor p1) throws SQLException {
        checkOpen();
        connection().abort(p1);
    }

    @Override
    public void setNetworkTimeout(Executor p1, int p2) throws SQLException {
        checkOpen();
        connection().setNetworkTimeout(p1, p2);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        checkOpen();
        return connection().getNetworkTimeout();
    }

    @Override
    public DatabaseName getDatabaseName() {
        checkOpenUnchecked();
        return connection().getDatabaseName();
    }

    @Override
    public String getEXCEPTKeyword() {
        checkOpenUnchecked();
        return connection().getEXCEPTKeyword();
    }

    @Override
    public String getLengthFunction(boolean p1, String p2) {
        checkOpenUnchecked();
        return connection().getLengthFunction(p1, p2);
    }

    @Override
    public String getNextIdString(String p1) {
        checkOpenUnchecked();
        return connection().getNextIdString(p1);
    }

    @Override
    public String toUpperCase(String p1) {
        checkOpenUnchecked();
        return connection().toUpperCase(p1);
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
    public String getStringComparison(String p1, String p2, String p3, int p4, int p5, boolean p6) {
        checkOpenUnchecked();
        return connection().getStringComparison(p1, p2, p3, p4, p5, p6);
    }

    @Override
    public String getTimeDifference(String p1, long p2) {
        checkOpenUnchecked();
        return connection().getTimeDifference(p1, p2);
    }

    @Override
    public String getDropForeignKeyConstraintKeyword() {
        checkOpenUnchecked();
        return connection().getDropForeignKeyConstraintKeyword();
    }

    @Override
    public String getAddForeignKey(ForeignKey p1, boolean p2) throws SQLException {
        checkOpen();
        return connection().getAddForeignKey(p1, p2);
    }

    @Override
    public String getCorrespondingDBType(int p1) {
        checkOpenUnchecked();
        return connection().getCorrespondingDBType(p1);
    }

    @Override
    public String getCorrespondingDBType(int p1, int p2) {
        checkOpenUnchecked();
        return connection().getCorrespondingDBType(p1, p2);
    }

    @Override
    public String getCorrespondingDBType(int p1, int p2, int p3) {
        checkOpenUnchecked();
        return connection().getCorrespondingDBType(p1, p2, p3);
    }

    @Override
    public String formatValue(Object p1, int p2) {
        checkOpenUnchecked();
        return connection().formatValue(p1, p2);
    }

    @Override
    public boolean tableExists(String p1) throws SQLException {
        checkOpen();
        return connection().tableExists(p1);
    }

    @Override
    public void renameTable(String p1, String p2) throws SQLException {
        checkOpen();
        connection().renameTable(p1, p2);
    }

    @Override
    public Collection<String> getAllTableNames() throws SQLException {
        checkOpen();
        return connection().getAllTableNames();
    }

    @Override
    public boolean columnExists(String p1, String p2) throws SQLException {
        checkOpen();
        return connection().columnExists(p1, p2);
    }

    @Override
    public void addColumn(String p1, String p2, String p3) throws SQLException {
        checkOpen();
        connection().addColumn(p1, p2, p3);
    }

    @Override
    public void updateColumnType(String p1, String p2, String p3) throws SQLException {
        checkOpen();
        connection().updateColumnType(p1, p2, p3);
    }

    @Override
    public void updateColumnsType(Map<String, Collection<String>> p1, String p2) throws SQLException {
        checkOpen();
        connection().updateColumnsType(p1, p2);
    }

    @Override
    public void updateColumnsNullable(String p1, boolean p2, String... p3) throws SQLException {
        checkOpen();
        connection().updateColumnsNullable(p1, p2, p3);
    }

    @Override
    public void updateColumnDefault(String p1, String p2, Object p3) throws SQLException {
        checkOpen();
        connection().updateColumnDefault(p1, p2, p3);
    }

    @Override
    public void renameColumn(String p1, String p2, String p3) throws SQLException {
        checkOpen();
        connection().renameColumn(p1, p2, p3);
    }

    @Override
    public void dropColumn(String p1, String p2) throws SQLException {
        checkOpen();
        connection().dropColumn(p1, p2);
    }

    @Override
    public String[] getColumnNames(String p1) throws SQLException {
        checkOpen();
        return connection().getColumnNames(p1);
    }

    @Override
    public int getColumnType(String p1, String p2) throws SQLException {
        checkOpen();
        return connection().getColumnType(p1, p2);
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
    public boolean isTableMissing(SQLException p1) {
        checkOpenUnchecked();
        return connection().isTableMissing(p1);
    }

    @Override
    public boolean isUniqueViolation(SQLException p1) {
        checkOpenUnchecked();
        return connection().isUniqueViolation(p1);
    }

    @Override
    public boolean isForeignKeyViolation(SQLException p1) {
        checkOpenUnchecked();
        return connection().isForeignKeyViolation(p1);
    }

    @Override
    public boolean isLockTimeout(SQLException p1) {
        checkOpenUnchecked();
        return connection().isLockTimeout(p1);
    }

    @Override
    public boolean isSyntaxError(SQLException p1) {
        checkOpenUnchecked();
        return connection().isSyntaxError(p1);
    }

    @Override
    public Timestamp getCurrentTime() throws SQLException {
        checkOpen();
        return connection().getCurrentTime();
    }

    @Override
    public void createSequence(String p1, long p2, long p3) throws SQLException {
        checkOpen();
        connection().createSequence(p1, p2, p3);
    }

    @Override
    public void dropSequence(String p1) throws SQLException {
        checkOpen();
        connection().dropSequence(p1);
    }

    @Override
    public boolean sequenceExists(String p1) throws SQLException {
        checkOpen();
        return connection().sequenceExists(p1);
    }

    @Override
    public long nextID(String p1) throws SQLException {
        checkOpen();
        return connection().nextID(p1);
    }

    @Override
    public void lockTable(String p1, long p2) throws SQLException, TimeoutException {
        checkOpen();
        connection().lockTable(p1, p2);
    }

    @Override
    public String useLockTimeout(String p1, long p2) throws SQLException {
        checkOpen();
        return connection().useLockTimeout(p1, p2);
    }

    @Override
    public long setLockTimeout(long p1) throws SQLException {
        checkOpen();
        return connection().setLockTimeout(p1);
    }

    @Override
    public void setDefaultLockTimeout() throws SQLException {
        checkOpen();
        connection().setDefaultLockTimeout();
    }

    @Override
    public int getSchemaVersion(String p1) throws SQLException {
        checkOpen();
        return connection().getSchemaVersion(p1);
    }

    @Override
    public void setSchemaVersion(String p1, int p2) throws SQLException {
        checkOpen();
        connection().setSchemaVersion(p1, p2);
    }

    @Override
    public void dropSchemaVersion(String p1) throws SQLException {
        checkOpen();
        connection().dropSchemaVersion(p1);
    }

    @Override
    public String createRecursionTable(String[] p1, String p2, String p3, ParentToChildConnection[] p4, int p5) throws SQLException {
        checkOpen();
        return connection().createRecursionTable(p1, p2, p3, p4, p5);
    }

    @Override
    public String createRecursionTable(String[] p1, String[] p2, String p3, String p4, ParentToChildConnection[] p5) throws SQLException {
        checkOpen();
        return connection().createRecursionTable(p1, p2, p3, p4, p5);
    }

    @Override
    public void dropAllRecursionTables() throws SQLException {
        checkOpen();
        connection().dropAllRecursionTables();
    }

    @Override
    public void dropRecursionTable(String p1) throws SQLException {
        checkOpen();
        connection().dropRecursionTable(p1);
    }

    @Override
    public void registerIterator() {
        checkOpenUnchecked();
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

        boolean inUse;

        private final PreparedStatement statement;

        CachedPreparedStatement(ExtendedConnection connection, PreparedStatement statement) {
            super(connection, statement);
            this.statement = statement;
        }

        @Override
        public void close() throws SQLException {
            if (inUse) {
                inUse = false;
                statement.clearParameters();
                statement.clearBatch();
                statement.clearWarnings();
            }
        }

        void closeCached() throws SQLException {
            statement.close();
        }
    }
}
