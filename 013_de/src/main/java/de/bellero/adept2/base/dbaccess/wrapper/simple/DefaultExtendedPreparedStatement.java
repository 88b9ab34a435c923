package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.util.ArgChecks;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Default implementation of an {@link ExtendedPreparedStatement}: delegates to the driver's statement and returns the
 * {@link ExtendedConnection} that created it as its connection.
 */
public class DefaultExtendedPreparedStatement implements ExtendedPreparedStatement {

    protected final ExtendedConnection connection;

    private final PreparedStatement delegate;

    public DefaultExtendedPreparedStatement(ExtendedConnection connection, PreparedStatement delegate) {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(delegate, "delegate");
        this.connection = connection;
        this.delegate = delegate;
    }

    @Override
    public ExtendedConnection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return delegate.executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
        return delegate.executeUpdate();
    }

    @Override
    public void setNull(int p1, int p2) throws SQLException {
        delegate.setNull(p1, p2);
    }

    @Override
    public void setBoolean(int p1, boolean p2) throws SQLException {
        delegate.setBoolean(p1, p2);
    }

    @Override
    public void setByte(int p1, byte p2) throws SQLException {
        delegate.setByte(p1, p2);
    }

    @Override
    public void setShort(int p1, short p2) throws SQLException {
        delegate.setShort(p1, p2);
    }

    @Override
    public void setInt(int p1, int p2) throws SQLException {
        delegate.setInt(p1, p2);
    }

    @Override
    public void setLong(int p1, long p2) throws SQLException {
        delegate.setLong(p1, p2);
    }

    @Override
    public void setFloat(int p1, float p2) throws SQLException {
        delegate.setFloat(p1, p2);
    }

    @Override
    public void setDouble(int p1, double p2) throws SQLException {
        delegate.setDouble(p1, p2);
    }

    @Override
    public void setBigDecimal(int p1, BigDecimal p2) throws SQLException {
        delegate.setBigDecimal(p1, p2);
    }

    @Override
    public void setString(int p1, String p2) throws SQLException {
        delegate.setString(p1, p2);
    }

    @Override
    public void setBytes(int p1, byte[] p2) throws SQLException {
        delegate.setBytes(p1, p2);
    }

    @Override
    public void setDate(int p1, Date p2) throws SQLException {
        delegate.setDate(p1, p2);
    }

    @Override
    public void setTime(int p1, Time p2) throws SQLException {
        delegate.setTime(p1, p2);
    }

    @Override
    public void setTimestamp(int p1, Timestamp p2) throws SQLException {
        delegate.setTimestamp(p1, p2);
    }

    @Override
    public void setAsciiStream(int p1, InputStream p2, int p3) throws SQLException {
        delegate.setAsciiStream(p1, p2, p3);
    }

    @Override
    public void setUnicodeStream(int p1, InputStream p2, int p3) throws SQLException {
        delegate.setUnicodeStream(p1, p2, p3);
    }

    @Override
    public void setBinaryStream(int p1, InputStream p2, int p3) throws SQLException {
        delegate.setBinaryStream(p1, p2, p3);
    }

    @Override
    public void clearParameters() throws SQLException {
        delegate.clearParameters();
    }

    @Override
    public void setObject(int p1, Object p2, int p3) throws SQLException {
        delegate.setObject(p1, p2, p3);
    }

    @Override
    public void setObject(int p1, Object p2) throws SQLException {
        delegate.setObject(p1, p2);
    }

    @Override
    public boolean execute() throws SQLException {
        return delegate.execute();
    }

    @Override
    public void addBatch() throws SQLException {
        delegate.addBatch();
    }

    @Override
    public void setCharacterStream(int p1, Reader p2, int p3) throws SQLException {
        delegate.setCharacterStream(p1, p2, p3);
    }

    @Override
    public void setRef(int p1, Ref p2) throws SQLException {
        delegate.setRef(p1, p2);
    }

    @Override
    public void setBlob(int p1, Blob p2) throws SQLException {
        delegate.setBlob(p1, p2);
    }

    @Override
    public void setClob(int p1, Clob p2) throws SQLException {
        delegate.setClob(p1, p2);
    }

    @Override
    public void setArray(int p1, Array p2) throws SQLException {
        delegate.setArray(p1, p2);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    @Override
    public void setDate(int p1, Date p2, Calendar p3) throws SQLException {
        delegate.setDate(p1, p2, p3);
    }

    @Override
    public void setTime(int p1, Time p2, Calendar p3) throws SQLException {
        delegate.setTime(p1, p2, p3);
    }

    @Override
    public void setTimestamp(int p1, Timestamp p2, Calendar p3) throws SQLException {
        delegate.setTimestamp(p1, p2, p3);
    }

    @Override
    public void setNull(int p1, int p2, String p3) throws SQLException {
        delegate.setNull(p1, p2, p3);
    }

    @Override
    public void setURL(int p1, URL p2) throws SQLException {
        delegate.setURL(p1, p2);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return delegate.getParameterMetaData();
    }

    @Override
    public void setRowId(int p1, RowId p2) throws SQLException {
        delegate.setRowId(p1, p2);
    }

    @Override
    public void setNString(int p1, String p2) throws SQLException {
        delegate.setNString(p1, p2);
    }

    @Override
    public void setNCharacterStream(int p1, Reader p2, long p3) throws SQLException {
        delegate.setNCharacterStream(p1, p2, p3);
    }

    @Override
    public void setNClob(int p1, NClob p2) throws SQLException {
        delegate.setNClob(p1, p2);
    }

    @Override
    public void setClob(int p1, Reader p2, long p3) throws SQLException {
        delegate.setClob(p1, p2, p3);
    }

    @Override
    public void setBlob(int p1, InputStream p2, long p3) throws SQLException {
        delegate.setBlob(p1, p2, p3);
    }

    @Override
    public void setNClob(int p1, Reader p2, long p3) throws SQLException {
        delegate.setNClob(p1, p2, p3);
    }

    @Override
    public void setSQLXML(int p1, SQLXML p2) throws SQLException {
        delegate.setSQLXML(p1, p2);
    }

    @Override
    public void setObject(int p1, Object p2, int p3, int p4) throws SQLException {
        delegate.setObject(p1, p2, p3, p4);
    }

    @Override
    public void setAsciiStream(int p1, InputStream p2, long p3) throws SQLException {
        delegate.setAsciiStream(p1, p2, p3);
    }

    @Override
    public void setBinaryStream(int p1, InputStream p2, long p3) throws SQLException {
        delegate.setBinaryStream(p1, p2, p3);
    }

    @Override
    public void setCharacterStream(int p1, Reader p2, long p3) throws SQLException {
        delegate.setCharacterStream(p1, p2, p3);
    }

    @Override
    public void setAsciiStream(int p1, InputStream p2) throws SQLException {
        delegate.setAsciiStream(p1, p2);
    }

    @Override
    public void setBinaryStream(int p1, InputStream p2) throws SQLException {
        delegate.setBinaryStream(p1, p2);
    }

    @Override
    public void setCharacterStream(int p1, Reader p2) throws SQLException {
        delegate.setCharacterStream(p1, p2);
    }

    @Override
    public void setNCharacterStream(int p1, Reader p2) throws SQLException {
        delegate.setNCharacterStream(p1, p2);
    }

    @Override
    public void setClob(int p1, Reader p2) throws SQLException {
        delegate.setClob(p1, p2);
    }

    @Override
    public void setBlob(int p1, InputStream p2) throws SQLException {
        delegate.setBlob(p1, p2);
    }

    @Override
    public void setNClob(int p1, Reader p2) throws SQLException {
        delegate.setNClob(p1, p2);
    }

    @Override
    public ResultSet executeQuery(String p1) throws SQLException {
        return delegate.executeQuery(p1);
    }

    @Override
    public int executeUpdate(String p1) throws SQLException {
        return delegate.executeUpdate(p1);
    }

    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int p1) throws SQLException {
        delegate.setMaxFieldSize(p1);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    @Override
    public void setMaxRows(int p1) throws SQLException {
        delegate.setMaxRows(p1);
    }

    @Override
    public void setEscapeProcessing(boolean p1) throws SQLException {
        delegate.setEscapeProcessing(p1);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return delegate.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int p1) throws SQLException {
        delegate.setQueryTimeout(p1);
    }

    @Override
    public void cancel() throws SQLException {
        delegate.cancel();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void setCursorName(String p1) throws SQLException {
        delegate.setCursorName(p1);
    }

    @Override
    public boolean execute(String p1) throws SQLException {
        return delegate.execute(p1);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return delegate.getResultSet();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return delegate.getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return delegate.getMoreResults();
    }

    @Override
    public void setFetchDirection(int p1) throws SQLException {
        delegate.setFetchDirection(p1);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public void setFetchSize(int p1) throws SQLException {
        delegate.setFetchSize(p1);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return delegate.getResultSetType();
    }

    @Override
    public void addBatch(String p1) throws SQLException {
        delegate.addBatch(p1);
    }

    @Override
    public void clearBatch() throws SQLException {
        delegate.clearBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return delegate.executeBatch();
    }

    @Override
    public boolean getMoreResults(int p1) throws SQLException {
        return delegate.getMoreResults(p1);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return delegate.getGeneratedKeys();
    }

    @Override
    public int executeUpdate(String p1, int p2) throws SQLException {
        return delegate.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, int[] p2) throws SQLException {
        return delegate.executeUpdate(p1, p2);
    }

    @Override
    public int executeUpdate(String p1, String[] p2) throws SQLException {
        return delegate.executeUpdate(p1, p2);
    }

    @Override
    public boolean execute(String p1, int p2) throws SQLException {
        return delegate.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1, int[] p2) throws SQLException {
        return delegate.execute(p1, p2);
    }

    @Override
    public boolean execute(String p1, String[] p2) throws SQLException {
        return delegate.execute(p1, p2);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return delegate.getResultSetHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public void setPoolable(boolean p1) throws SQLException {
        delegate.setPoolable(p1);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        delegate.closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return delegate.isCloseOnCompletion();
    }

    @Override
    public <T> T unwrap(Class<T> p1) throws SQLException {
        return p1.isInstance(delegate) ? p1.cast(delegate) : delegate.unwrap(p1);
    }

    @Override
    public boolean isWrapperFor(Class<?> p1) throws SQLException {
        return p1.isInstance(delegate) || delegate.isWrapperFor(p1);
    }
}
