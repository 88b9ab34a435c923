package de.bellero.adept2.core.logmanager.defaultimplementation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A result set that owns the statement and the connection it was read with: closing it closes
 * all three. All other calls go to the wrapped result set.
 */
class ResultSetWrapper implements ResultSet {

	private final Connection con;

	private final Statement stmt;

	private final ResultSet rs;

	ResultSetWrapper(Connection con, Statement stmt, ResultSet rs) {
		this.con = con;
		this.stmt = stmt;
		this.rs = rs;
	}

	/**
	 * Closes the result set, its statement and its connection, each even if closing the one
	 * before failed. The first failure is thrown.
	 */
	@Override
	public void close() throws SQLException {
		SQLException failure = null;
		for (AutoCloseable closeable : new AutoCloseable[] { rs, stmt, con }) {
			try {
				closeable.close();
			} catch (SQLException e) {
				if (failure == null) {
					failure = e;
				}
			} catch (Exception e) {
				if (failure == null) {
					failure = new SQLException(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public Statement getStatement() throws SQLException {
		return stmt;
	}

	@Override public boolean absolute(int p0) throws SQLException { return rs.absolute(p0); }
	@Override public void afterLast() throws SQLException { rs.afterLast(); }
	@Override public void beforeFirst() throws SQLException { rs.beforeFirst(); }
	@Override public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
	@Override public void clearWarnings() throws SQLException { rs.clearWarnings(); }
	@Override public void deleteRow() throws SQLException { rs.deleteRow(); }
	@Override public int findColumn(String p0) throws SQLException { return rs.findColumn(p0); }
	@Override public boolean first() throws SQLException { return rs.first(); }
	@Override public java.sql.Array getArray(String p0) throws SQLException { return rs.getArray(p0); }
	@Override public java.sql.Array getArray(int p0) throws SQLException { return rs.getArray(p0); }
	@Override public java.io.InputStream getAsciiStream(String p0) throws SQLException { return rs.getAsciiStream(p0); }
	@Override public java.io.InputStream getAsciiStream(int p0) throws SQLException { return rs.getAsciiStream(p0); }
	@Deprecated
	@Override public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException { return rs.getBigDecimal(p0, p1); }
	@Override public java.math.BigDecimal getBigDecimal(String p0) throws SQLException { return rs.getBigDecimal(p0); }
	@Deprecated
	@Override public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException { return rs.getBigDecimal(p0, p1); }
	@Override public java.math.BigDecimal getBigDecimal(int p0) throws SQLException { return rs.getBigDecimal(p0); }
	@Override public java.io.InputStream getBinaryStream(String p0) throws SQLException { return rs.getBinaryStream(p0); }
	@Override public java.io.InputStream getBinaryStream(int p0) throws SQLException { return rs.getBinaryStream(p0); }
	@Override public java.sql.Blob getBlob(String p0) throws SQLException { return rs.getBlob(p0); }
	@Override public java.sql.Blob getBlob(int p0) throws SQLException { return rs.getBlob(p0); }
	@Override public boolean getBoolean(String p0) throws SQLException { return rs.getBoolean(p0); }
	@Override public boolean getBoolean(int p0) throws SQLException { return rs.getBoolean(p0); }
	@Override public byte getByte(String p0) throws SQLException { return rs.getByte(p0); }
	@Override public byte getByte(int p0) throws SQLException { return rs.getByte(p0); }
	@Override public byte[] getBytes(String p0) throws SQLException { return rs.getBytes(p0); }
	@Override public byte[] getBytes(int p0) throws SQLException { return rs.getBytes(p0); }
	@Override public java.io.Reader getCharacterStream(String p0) throws SQLException { return rs.getCharacterStream(p0); }
	@Override public java.io.Reader getCharacterStream(int p0) throws SQLException { return rs.getCharacterStream(p0); }
	@Override public java.sql.Clob getClob(String p0) throws SQLException { return rs.getClob(p0); }
	@Override public java.sql.Clob getClob(int p0) throws SQLException { return rs.getClob(p0); }
	@Override public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
	@Override public String getCursorName() throws SQLException { return rs.getCursorName(); }
	@Override public java.sql.Date getDate(String p0, java.util.Calendar p1) throws SQLException { return rs.getDate(p0, p1); }
	@Override public java.sql.Date getDate(String p0) throws SQLException { return rs.getDate(p0); }
	@Override public java.sql.Date getDate(int p0, java.util.Calendar p1) throws SQLException { return rs.getDate(p0, p1); }
	@Override public java.sql.Date getDate(int p0) throws SQLException { return rs.getDate(p0); }
	@Override public double getDouble(String p0) throws SQLException { return rs.getDouble(p0); }
	@Override public double getDouble(int p0) throws SQLException { return rs.getDouble(p0); }
	@Override public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
	@Override public float getFloat(String p0) throws SQLException { return rs.getFloat(p0); }
	@Override public float getFloat(int p0) throws SQLException { return rs.getFloat(p0); }
	@Override public int getHoldability() throws SQLException { return rs.getHoldability(); }
	@Override public int getInt(String p0) throws SQLException { return rs.getInt(p0); }
	@Override public int getInt(int p0) throws SQLException { return rs.getInt(p0); }
	@Override public long getLong(String p0) throws SQLException { return rs.getLong(p0); }
	@Override public long getLong(int p0) throws SQLException { return rs.getLong(p0); }
	@Override public java.sql.ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
	@Override public java.io.Reader getNCharacterStream(String p0) throws SQLException { return rs.getNCharacterStream(p0); }
	@Override public java.io.Reader getNCharacterStream(int p0) throws SQLException { return rs.getNCharacterStream(p0); }
	@Override public java.sql.NClob getNClob(String p0) throws SQLException { return rs.getNClob(p0); }
	@Override public java.sql.NClob getNClob(int p0) throws SQLException { return rs.getNClob(p0); }
	@Override public String getNString(String p0) throws SQLException { return rs.getNString(p0); }
	@Override public String getNString(int p0) throws SQLException { return rs.getNString(p0); }
	@Override public <T> T getObject(String p0, Class<T> p1) throws SQLException { return rs.getObject(p0, p1); }
	@Override public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException { return rs.getObject(p0, p1); }
	@Override public Object getObject(String p0) throws SQLException { return rs.getObject(p0); }
	@Override public <T> T getObject(int p0, Class<T> p1) throws SQLException { return rs.getObject(p0, p1); }
	@Override public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException { return rs.getObject(p0, p1); }
	@Override public Object getObject(int p0) throws SQLException { return rs.getObject(p0); }
	@Override public java.sql.Ref getRef(String p0) throws SQLException { return rs.getRef(p0); }
	@Override public java.sql.Ref getRef(int p0) throws SQLException { return rs.getRef(p0); }
	@Override public int getRow() throws SQLException { return rs.getRow(); }
	@Override public java.sql.RowId getRowId(String p0) throws SQLException { return rs.getRowId(p0); }
	@Override public java.sql.RowId getRowId(int p0) throws SQLException { return rs.getRowId(p0); }
	@Override public java.sql.SQLXML getSQLXML(String p0) throws SQLException { return rs.getSQLXML(p0); }
	@Override public java.sql.SQLXML getSQLXML(int p0) throws SQLException { return rs.getSQLXML(p0); }
	@Override public short getShort(String p0) throws SQLException { return rs.getShort(p0); }
	@Override public short getShort(int p0) throws SQLException { return rs.getShort(p0); }
	@Override public String getString(String p0) throws SQLException { return rs.getString(p0); }
	@Override public String getString(int p0) throws SQLException { return rs.getString(p0); }
	@Override public java.sql.Time getTime(String p0, java.util.Calendar p1) throws SQLException { return rs.getTime(p0, p1); }
	@Override public java.sql.Time getTime(String p0) throws SQLException { return rs.getTime(p0); }
	@Override public java.sql.Time getTime(int p0, java.util.Calendar p1) throws SQLException { return rs.getTime(p0, p1); }
	@Override public java.sql.Time getTime(int p0) throws SQLException { return rs.getTime(p0); }
	@Override public java.sql.Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException { return rs.getTimestamp(p0, p1); }
	@Override public java.sql.Timestamp getTimestamp(String p0) throws SQLException { return rs.getTimestamp(p0); }
	@Override public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException { return rs.getTimestamp(p0, p1); }
	@Override public java.sql.Timestamp getTimestamp(int p0) throws SQLException { return rs.getTimestamp(p0); }
	@Override public int getType() throws SQLException { return rs.getType(); }
	@Override public java.net.URL getURL(String p0) throws SQLException { return rs.getURL(p0); }
	@Override public java.net.URL getURL(int p0) throws SQLException { return rs.getURL(p0); }
	@Deprecated
	@Override public java.io.InputStream getUnicodeStream(String p0) throws SQLException { return rs.getUnicodeStream(p0); }
	@Deprecated
	@Override public java.io.InputStream getUnicodeStream(int p0) throws SQLException { return rs.getUnicodeStream(p0); }
	@Override public java.sql.SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
	@Override public void insertRow() throws SQLException { rs.insertRow(); }
	@Override public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
	@Override public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
	@Override public boolean isClosed() throws SQLException { return rs.isClosed(); }
	@Override public boolean isFirst() throws SQLException { return rs.isFirst(); }
	@Override public boolean isLast() throws SQLException { return rs.isLast(); }
	@Override public boolean isWrapperFor(Class<?> p0) throws SQLException { return rs.isWrapperFor(p0); }
	@Override public boolean last() throws SQLException { return rs.last(); }
	@Override public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
	@Override public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
	@Override public boolean next() throws SQLException { return rs.next(); }
	@Override public boolean previous() throws SQLException { return rs.previous(); }
	@Override public void refreshRow() throws SQLException { rs.refreshRow(); }
	@Override public boolean relative(int p0) throws SQLException { return rs.relative(p0); }
	@Override public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
	@Override public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
	@Override public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
	@Override public void setFetchDirection(int p0) throws SQLException { rs.setFetchDirection(p0); }
	@Override public void setFetchSize(int p0) throws SQLException { rs.setFetchSize(p0); }
	@Override public <T> T unwrap(Class<T> p0) throws SQLException { return rs.unwrap(p0); }
	@Override public void updateArray(String p0, java.sql.Array p1) throws SQLException { rs.updateArray(p0, p1); }
	@Override public void updateArray(int p0, java.sql.Array p1) throws SQLException { rs.updateArray(p0, p1); }
	@Override public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
	@Override public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
	@Override public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException { rs.updateAsciiStream(p0, p1); }
	@Override public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
	@Override public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException { rs.updateAsciiStream(p0, p1, p2); }
	@Override public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException { rs.updateAsciiStream(p0, p1); }
	@Override public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException { rs.updateBigDecimal(p0, p1); }
	@Override public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException { rs.updateBigDecimal(p0, p1); }
	@Override public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
	@Override public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
	@Override public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException { rs.updateBinaryStream(p0, p1); }
	@Override public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
	@Override public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException { rs.updateBinaryStream(p0, p1, p2); }
	@Override public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException { rs.updateBinaryStream(p0, p1); }
	@Override public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException { rs.updateBlob(p0, p1, p2); }
	@Override public void updateBlob(String p0, java.io.InputStream p1) throws SQLException { rs.updateBlob(p0, p1); }
	@Override public void updateBlob(String p0, java.sql.Blob p1) throws SQLException { rs.updateBlob(p0, p1); }
	@Override public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException { rs.updateBlob(p0, p1, p2); }
	@Override public void updateBlob(int p0, java.io.InputStream p1) throws SQLException { rs.updateBlob(p0, p1); }
	@Override public void updateBlob(int p0, java.sql.Blob p1) throws SQLException { rs.updateBlob(p0, p1); }
	@Override public void updateBoolean(String p0, boolean p1) throws SQLException { rs.updateBoolean(p0, p1); }
	@Override public void updateBoolean(int p0, boolean p1) throws SQLException { rs.updateBoolean(p0, p1); }
	@Override public void updateByte(String p0, byte p1) throws SQLException { rs.updateByte(p0, p1); }
	@Override public void updateByte(int p0, byte p1) throws SQLException { rs.updateByte(p0, p1); }
	@Override public void updateBytes(String p0, byte[] p1) throws SQLException { rs.updateBytes(p0, p1); }
	@Override public void updateBytes(int p0, byte[] p1) throws SQLException { rs.updateBytes(p0, p1); }
	@Override public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
	@Override public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
	@Override public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException { rs.updateCharacterStream(p0, p1); }
	@Override public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
	@Override public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { rs.updateCharacterStream(p0, p1, p2); }
	@Override public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException { rs.updateCharacterStream(p0, p1); }
	@Override public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException { rs.updateClob(p0, p1, p2); }
	@Override public void updateClob(String p0, java.io.Reader p1) throws SQLException { rs.updateClob(p0, p1); }
	@Override public void updateClob(String p0, java.sql.Clob p1) throws SQLException { rs.updateClob(p0, p1); }
	@Override public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException { rs.updateClob(p0, p1, p2); }
	@Override public void updateClob(int p0, java.io.Reader p1) throws SQLException { rs.updateClob(p0, p1); }
	@Override public void updateClob(int p0, java.sql.Clob p1) throws SQLException { rs.updateClob(p0, p1); }
	@Override public void updateDate(String p0, java.sql.Date p1) throws SQLException { rs.updateDate(p0, p1); }
	@Override public void updateDate(int p0, java.sql.Date p1) throws SQLException { rs.updateDate(p0, p1); }
	@Override public void updateDouble(String p0, double p1) throws SQLException { rs.updateDouble(p0, p1); }
	@Override public void updateDouble(int p0, double p1) throws SQLException { rs.updateDouble(p0, p1); }
	@Override public void updateFloat(String p0, float p1) throws SQLException { rs.updateFloat(p0, p1); }
	@Override public void updateFloat(int p0, float p1) throws SQLException { rs.updateFloat(p0, p1); }
	@Override public void updateInt(String p0, int p1) throws SQLException { rs.updateInt(p0, p1); }
	@Override public void updateInt(int p0, int p1) throws SQLException { rs.updateInt(p0, p1); }
	@Override public void updateLong(String p0, long p1) throws SQLException { rs.updateLong(p0, p1); }
	@Override public void updateLong(int p0, long p1) throws SQLException { rs.updateLong(p0, p1); }
	@Override public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException { rs.updateNCharacterStream(p0, p1, p2); }
	@Override public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException { rs.updateNCharacterStream(p0, p1); }
	@Override public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { rs.updateNCharacterStream(p0, p1, p2); }
	@Override public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException { rs.updateNCharacterStream(p0, p1); }
	@Override public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException { rs.updateNClob(p0, p1, p2); }
	@Override public void updateNClob(String p0, java.io.Reader p1) throws SQLException { rs.updateNClob(p0, p1); }
	@Override public void updateNClob(String p0, java.sql.NClob p1) throws SQLException { rs.updateNClob(p0, p1); }
	@Override public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException { rs.updateNClob(p0, p1, p2); }
	@Override public void updateNClob(int p0, java.io.Reader p1) throws SQLException { rs.updateNClob(p0, p1); }
	@Override public void updateNClob(int p0, java.sql.NClob p1) throws SQLException { rs.updateNClob(p0, p1); }
	@Override public void updateNString(String p0, String p1) throws SQLException { rs.updateNString(p0, p1); }
	@Override public void updateNString(int p0, String p1) throws SQLException { rs.updateNString(p0, p1); }
	@Override public void updateNull(String p0) throws SQLException { rs.updateNull(p0); }
	@Override public void updateNull(int p0) throws SQLException { rs.updateNull(p0); }
	@Override public void updateObject(String p0, Object p1, int p2) throws SQLException { rs.updateObject(p0, p1, p2); }
	@Override public void updateObject(String p0, Object p1, java.sql.SQLType p2, int p3) throws SQLException { rs.updateObject(p0, p1, p2, p3); }
	@Override public void updateObject(String p0, Object p1, java.sql.SQLType p2) throws SQLException { rs.updateObject(p0, p1, p2); }
	@Override public void updateObject(String p0, Object p1) throws SQLException { rs.updateObject(p0, p1); }
	@Override public void updateObject(int p0, Object p1, int p2) throws SQLException { rs.updateObject(p0, p1, p2); }
	@Override public void updateObject(int p0, Object p1, java.sql.SQLType p2, int p3) throws SQLException { rs.updateObject(p0, p1, p2, p3); }
	@Override public void updateObject(int p0, Object p1, java.sql.SQLType p2) throws SQLException { rs.updateObject(p0, p1, p2); }
	@Override public void updateObject(int p0, Object p1) throws SQLException { rs.updateObject(p0, p1); }
	@Override public void updateRef(String p0, java.sql.Ref p1) throws SQLException { rs.updateRef(p0, p1); }
	@Override public void updateRef(int p0, java.sql.Ref p1) throws SQLException { rs.updateRef(p0, p1); }
	@Override public void updateRow() throws SQLException { rs.updateRow(); }
	@Override public void updateRowId(String p0, java.sql.RowId p1) throws SQLException { rs.updateRowId(p0, p1); }
	@Override public void updateRowId(int p0, java.sql.RowId p1) throws SQLException { rs.updateRowId(p0, p1); }
	@Override public void updateSQLXML(String p0, java.sql.SQLXML p1) throws SQLException { rs.updateSQLXML(p0, p1); }
	@Override public void updateSQLXML(int p0, java.sql.SQLXML p1) throws SQLException { rs.updateSQLXML(p0, p1); }
	@Override public void updateShort(String p0, short p1) throws SQLException { rs.updateShort(p0, p1); }
	@Override public void updateShort(int p0, short p1) throws SQLException { rs.updateShort(p0, p1); }
	@Override public void updateString(String p0, String p1) throws SQLException { rs.updateString(p0, p1); }
	@Override public void updateString(int p0, String p1) throws SQLException { rs.updateString(p0, p1); }
	@Override public void updateTime(String p0, java.sql.Time p1) throws SQLException { rs.updateTime(p0, p1); }
	@Override public void updateTime(int p0, java.sql.Time p1) throws SQLException { rs.updateTime(p0, p1); }
	@Override public void updateTimestamp(String p0, java.sql.Timestamp p1) throws SQLException { rs.updateTimestamp(p0, p1); }
	@Override public void updateTimestamp(int p0, java.sql.Timestamp p1) throws SQLException { rs.updateTimestamp(p0, p1); }
	@Override public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
