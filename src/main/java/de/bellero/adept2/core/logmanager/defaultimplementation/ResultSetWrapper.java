/*
 * Hands a caller one JDBC ResultSet that also carries the Statement and Connection it came from,
 * so a single close() releases all three. Every ResultSet method except close and getStatement
 * passes its arguments straight to the wrapped result set. Whatever that result set returns or
 * throws reaches the caller unchanged. The connection is used only in close, and the statement
 * only in close and getStatement. The wrapper keeps no state beyond the three references, so
 * cursor position, warnings and the last-read null flag all live in the wrapped result set, and
 * callers must read everything they need before calling close.
 */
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

	/**
	 * Used only by close(), as the last of the three to be closed; no other method reads or checks
	 * it.
	 */
	private final Connection con;

	/**
	 * Returned by getStatement() and closed second in close(); it is the instance given to the
	 * constructor, not whatever the wrapped result set would report as its own statement.
	 */
	private final Statement stmt;

	/**
	 * Target of every forwarding method; closed first, so it is released before the statement and
	 * connection it depends on.
	 */
	private final ResultSet rs;

	/**
	 * Takes ownership of all three objects: after construction only the wrapper should be closed,
	 * since close() closes each of them. Nothing is checked here, and a null argument is stored as
	 * is; close() then meets a NullPointerException for it, turns that into an SQLException and
	 * still closes the others. Whether the three actually belong together is not verified.
	 */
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
		// Keeps only the first failure; later ones are dropped, not added as suppressed
		// exceptions. Example: if rs.close() throws A and con.close() throws B, stmt is still
		// closed in between, A is thrown and B is lost.
		SQLException failure = null;
		// The order matters: result set, then statement, then connection, so each object is closed
		// before the one that created it. Calling close() through AutoCloseable declares
		// Exception, which is why a second catch clause is needed below.
		for (AutoCloseable closeable : new AutoCloseable[] { rs, stmt, con }) {
			try {
				closeable.close();
			} catch (SQLException e) {
				// SQL failures are kept as they are, so the caller sees the driver's original
				// exception with its state and code.
				if (failure == null) {
					failure = e;
				}
			} catch (Exception e) {
				// Anything else, including a runtime exception or a NullPointerException from a
				// null field, becomes the cause of a new SQLException, because this close() may
				// only throw SQLException.
				if (failure == null) {
					failure = new SQLException(e);
				}
			}
		}
		// Thrown only after all three close attempts have run, so a failure on one object never
		// skips the attempts on the others.
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Returns the stored statement instead of asking the wrapped result set, so the caller gets
	 * exactly the object close() will close; it only reads a field and so still answers after
	 * close().
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return stmt;
	}

	/**
	 * Cursor moves here and further down (last, next, previous, relative) move the wrapped result
	 * set's cursor; the wrapper keeps no position of its own. Moves other than next need a
	 * scrollable result set, which depends on how the statement was created, and any exception for
	 * a forward-only one comes straight from the driver.
	 */
	@Override public boolean absolute(int row) throws SQLException { return rs.absolute(row); }
	@Override public void afterLast() throws SQLException { rs.afterLast(); }
	@Override public void beforeFirst() throws SQLException { rs.beforeFirst(); }
	/**
	 * Row-changing calls here and below (cancelRowUpdates, deleteRow, insertRow, updateRow and the
	 * update methods) act on the wrapped result set's current row and only succeed if that result
	 * set is updatable.
	 */
	@Override public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
	/**
	 * Only the wrapped result set's warnings are cleared here and returned by getWarnings();
	 * warnings on the statement or connection are neither read nor cleared.
	 */
	@Override public void clearWarnings() throws SQLException { rs.clearWarnings(); }
	@Override public void deleteRow() throws SQLException { rs.deleteRow(); }
	/**
	 * Turns a label into the 1-based column index used by the int overloads; every getter and
	 * updater below has a label form and an index form, and both pass their argument on unchanged.
	 */
	@Override public int findColumn(String columnLabel) throws SQLException { return rs.findColumn(columnLabel); }
	@Override public boolean first() throws SQLException { return rs.first(); }
	/**
	 * Getters from here on read a column of the current row, so a cursor call such as next() must
	 * first have placed the wrapped result set on a row.
	 */
	@Override public java.sql.Array getArray(String columnLabel) throws SQLException { return rs.getArray(columnLabel); }
	@Override public java.sql.Array getArray(int columnIndex) throws SQLException { return rs.getArray(columnIndex); }
	/**
	 * Streams, readers and large-object handles returned here and below come from the wrapped
	 * result set; read them before close(), which closes it together with its statement and
	 * connection.
	 */
	@Override public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { return rs.getAsciiStream(columnLabel); }
	@Override public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { return rs.getAsciiStream(columnIndex); }
	/**
	 * Deprecated like the ResultSet method it overrides, so callers of this class still get the
	 * warning; the scale argument is passed on untouched.
	 */
	@Deprecated
	@Override public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return rs.getBigDecimal(columnLabel, scale); }
	@Override public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rs.getBigDecimal(columnLabel); }
	@Deprecated
	@Override public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return rs.getBigDecimal(columnIndex, scale); }
	@Override public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rs.getBigDecimal(columnIndex); }
	@Override public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { return rs.getBinaryStream(columnLabel); }
	@Override public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { return rs.getBinaryStream(columnIndex); }
	@Override public java.sql.Blob getBlob(String columnLabel) throws SQLException { return rs.getBlob(columnLabel); }
	@Override public java.sql.Blob getBlob(int columnIndex) throws SQLException { return rs.getBlob(columnIndex); }
	/**
	 * Primitive getters return the driver's value for SQL NULL, such as false or 0, so wasNull()
	 * at the end of this class is the only way to tell NULL from a real false or zero.
	 */
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return rs.getBoolean(columnLabel); }
	@Override public boolean getBoolean(int columnIndex) throws SQLException { return rs.getBoolean(columnIndex); }
	@Override public byte getByte(String columnLabel) throws SQLException { return rs.getByte(columnLabel); }
	@Override public byte getByte(int columnIndex) throws SQLException { return rs.getByte(columnIndex); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return rs.getBytes(columnLabel); }
	@Override public byte[] getBytes(int columnIndex) throws SQLException { return rs.getBytes(columnIndex); }
	@Override public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { return rs.getCharacterStream(columnLabel); }
	@Override public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { return rs.getCharacterStream(columnIndex); }
	@Override public java.sql.Clob getClob(String columnLabel) throws SQLException { return rs.getClob(columnLabel); }
	@Override public java.sql.Clob getClob(int columnIndex) throws SQLException { return rs.getClob(columnIndex); }
	/**
	 * Concurrency, cursor name, fetch direction and size, holdability and type are those of the
	 * wrapped result set, fixed by how its statement was set up.
	 */
	@Override public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
	@Override public String getCursorName() throws SQLException { return rs.getCursorName(); }
	/**
	 * The Calendar overloads pass the calendar on, so time-zone handling is left entirely to the
	 * driver.
	 */
	@Override public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { return rs.getDate(columnLabel, cal); }
	@Override public java.sql.Date getDate(String columnLabel) throws SQLException { return rs.getDate(columnLabel); }
	@Override public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { return rs.getDate(columnIndex, cal); }
	@Override public java.sql.Date getDate(int columnIndex) throws SQLException { return rs.getDate(columnIndex); }
	@Override public double getDouble(String columnLabel) throws SQLException { return rs.getDouble(columnLabel); }
	@Override public double getDouble(int columnIndex) throws SQLException { return rs.getDouble(columnIndex); }
	@Override public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
	@Override public float getFloat(String columnLabel) throws SQLException { return rs.getFloat(columnLabel); }
	@Override public float getFloat(int columnIndex) throws SQLException { return rs.getFloat(columnIndex); }
	@Override public int getHoldability() throws SQLException { return rs.getHoldability(); }
	@Override public int getInt(String columnLabel) throws SQLException { return rs.getInt(columnLabel); }
	@Override public int getInt(int columnIndex) throws SQLException { return rs.getInt(columnIndex); }
	@Override public long getLong(String columnLabel) throws SQLException { return rs.getLong(columnLabel); }
	@Override public long getLong(int columnIndex) throws SQLException { return rs.getLong(columnIndex); }
	/**
	 * The metadata belongs to the wrapped result set; its column count and labels match the index
	 * and label forms used by this class.
	 */
	@Override public java.sql.ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
	@Override public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { return rs.getNCharacterStream(columnLabel); }
	@Override public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { return rs.getNCharacterStream(columnIndex); }
	@Override public java.sql.NClob getNClob(String columnLabel) throws SQLException { return rs.getNClob(columnLabel); }
	@Override public java.sql.NClob getNClob(int columnIndex) throws SQLException { return rs.getNClob(columnIndex); }
	@Override public String getNString(String columnLabel) throws SQLException { return rs.getNString(columnLabel); }
	@Override public String getNString(int columnIndex) throws SQLException { return rs.getNString(columnIndex); }
	/**
	 * The typed getObject overloads hand the requested class or type map to the driver, which does
	 * any conversion; the wrapper maps nothing itself.
	 */
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return rs.getObject(columnLabel, type); }
	@Override public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnLabel, map); }
	@Override public Object getObject(String columnLabel) throws SQLException { return rs.getObject(columnLabel); }
	@Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return rs.getObject(columnIndex, type); }
	@Override public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnIndex, map); }
	@Override public Object getObject(int columnIndex) throws SQLException { return rs.getObject(columnIndex); }
	@Override public java.sql.Ref getRef(String columnLabel) throws SQLException { return rs.getRef(columnLabel); }
	@Override public java.sql.Ref getRef(int columnIndex) throws SQLException { return rs.getRef(columnIndex); }
	/**
	 * The row number comes from the wrapped cursor.
	 */
	@Override public int getRow() throws SQLException { return rs.getRow(); }
	@Override public java.sql.RowId getRowId(String columnLabel) throws SQLException { return rs.getRowId(columnLabel); }
	@Override public java.sql.RowId getRowId(int columnIndex) throws SQLException { return rs.getRowId(columnIndex); }
	@Override public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { return rs.getSQLXML(columnLabel); }
	@Override public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { return rs.getSQLXML(columnIndex); }
	@Override public short getShort(String columnLabel) throws SQLException { return rs.getShort(columnLabel); }
	@Override public short getShort(int columnIndex) throws SQLException { return rs.getShort(columnIndex); }
	@Override public String getString(String columnLabel) throws SQLException { return rs.getString(columnLabel); }
	@Override public String getString(int columnIndex) throws SQLException { return rs.getString(columnIndex); }
	@Override public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { return rs.getTime(columnLabel, cal); }
	@Override public java.sql.Time getTime(String columnLabel) throws SQLException { return rs.getTime(columnLabel); }
	@Override public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { return rs.getTime(columnIndex, cal); }
	@Override public java.sql.Time getTime(int columnIndex) throws SQLException { return rs.getTime(columnIndex); }
	@Override public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { return rs.getTimestamp(columnLabel, cal); }
	@Override public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException { return rs.getTimestamp(columnLabel); }
	@Override public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { return rs.getTimestamp(columnIndex, cal); }
	@Override public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException { return rs.getTimestamp(columnIndex); }
	@Override public int getType() throws SQLException { return rs.getType(); }
	@Override public java.net.URL getURL(String columnLabel) throws SQLException { return rs.getURL(columnLabel); }
	@Override public java.net.URL getURL(int columnIndex) throws SQLException { return rs.getURL(columnIndex); }
	/**
	 * Deprecated like the interface method it overrides; it forwards like all the others.
	 */
	@Deprecated
	@Override public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { return rs.getUnicodeStream(columnLabel); }
	@Deprecated
	@Override public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { return rs.getUnicodeStream(columnIndex); }
	@Override public java.sql.SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
	@Override public void insertRow() throws SQLException { rs.insertRow(); }
	@Override public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
	@Override public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
	/**
	 * Reports only the wrapped result set's state; true here says nothing about the statement or
	 * connection.
	 */
	@Override public boolean isClosed() throws SQLException { return rs.isClosed(); }
	@Override public boolean isFirst() throws SQLException { return rs.isFirst(); }
	@Override public boolean isLast() throws SQLException { return rs.isLast(); }
	/**
	 * isWrapperFor and unwrap further down answer for the wrapped result set, so they check what
	 * it implements or wraps, not this class.
	 */
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return rs.isWrapperFor(iface); }
	@Override public boolean last() throws SQLException { return rs.last(); }
	@Override public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
	@Override public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
	/**
	 * The usual way to walk the rows: it returns false once past the last row, and from then on
	 * the getters have no current row to read.
	 */
	@Override public boolean next() throws SQLException { return rs.next(); }
	@Override public boolean previous() throws SQLException { return rs.previous(); }
	@Override public void refreshRow() throws SQLException { rs.refreshRow(); }
	@Override public boolean relative(int rows) throws SQLException { return rs.relative(rows); }
	@Override public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
	@Override public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
	@Override public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
	/**
	 * Fetch settings are only hints passed to the wrapped result set; they change nothing in the
	 * wrapper.
	 */
	@Override public void setFetchDirection(int direction) throws SQLException { rs.setFetchDirection(direction); }
	@Override public void setFetchSize(int rows) throws SQLException { rs.setFetchSize(rows); }
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { return rs.unwrap(iface); }
	/**
	 * Update methods from here on change a column of the current row or insert row in the wrapped
	 * result set; per JDBC, nothing reaches the database until updateRow() or insertRow() is
	 * called.
	 */
	@Override public void updateArray(String columnLabel, java.sql.Array x) throws SQLException { rs.updateArray(columnLabel, x); }
	@Override public void updateArray(int columnIndex, java.sql.Array x) throws SQLException { rs.updateArray(columnIndex, x); }
	/**
	 * The int and long length forms are both forwarded unchanged, so any length limit, or any
	 * rejection of a negative length, comes from the driver.
	 */
	@Override public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
	@Override public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
	@Override public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { rs.updateAsciiStream(columnLabel, x); }
	@Override public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
	@Override public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
	@Override public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { rs.updateAsciiStream(columnIndex, x); }
	@Override public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { rs.updateBigDecimal(columnLabel, x); }
	@Override public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { rs.updateBigDecimal(columnIndex, x); }
	@Override public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
	@Override public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
	@Override public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { rs.updateBinaryStream(columnLabel, x); }
	@Override public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
	@Override public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
	@Override public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { rs.updateBinaryStream(columnIndex, x); }
	@Override public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException { rs.updateBlob(columnLabel, inputStream, length); }
	@Override public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException { rs.updateBlob(columnLabel, inputStream); }
	@Override public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException { rs.updateBlob(columnLabel, x); }
	@Override public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException { rs.updateBlob(columnIndex, inputStream, length); }
	@Override public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException { rs.updateBlob(columnIndex, inputStream); }
	@Override public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException { rs.updateBlob(columnIndex, x); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { rs.updateBoolean(columnLabel, x); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { rs.updateBoolean(columnIndex, x); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { rs.updateByte(columnLabel, x); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { rs.updateByte(columnIndex, x); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { rs.updateBytes(columnLabel, x); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { rs.updateBytes(columnIndex, x); }
	@Override public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
	@Override public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
	@Override public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException { rs.updateCharacterStream(columnLabel, x); }
	@Override public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
	@Override public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
	@Override public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { rs.updateCharacterStream(columnIndex, x); }
	@Override public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { rs.updateClob(columnLabel, reader, length); }
	@Override public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException { rs.updateClob(columnLabel, reader); }
	@Override public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException { rs.updateClob(columnLabel, x); }
	@Override public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { rs.updateClob(columnIndex, reader, length); }
	@Override public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException { rs.updateClob(columnIndex, reader); }
	@Override public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException { rs.updateClob(columnIndex, x); }
	@Override public void updateDate(String columnLabel, java.sql.Date x) throws SQLException { rs.updateDate(columnLabel, x); }
	@Override public void updateDate(int columnIndex, java.sql.Date x) throws SQLException { rs.updateDate(columnIndex, x); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { rs.updateDouble(columnLabel, x); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { rs.updateDouble(columnIndex, x); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { rs.updateFloat(columnLabel, x); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { rs.updateFloat(columnIndex, x); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { rs.updateInt(columnLabel, x); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { rs.updateInt(columnIndex, x); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { rs.updateLong(columnLabel, x); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { rs.updateLong(columnIndex, x); }
	@Override public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnLabel, x, length); }
	@Override public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException { rs.updateNCharacterStream(columnLabel, x); }
	@Override public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnIndex, x, length); }
	@Override public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { rs.updateNCharacterStream(columnIndex, x); }
	@Override public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { rs.updateNClob(columnLabel, reader, length); }
	@Override public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException { rs.updateNClob(columnLabel, reader); }
	@Override public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException { rs.updateNClob(columnLabel, nClob); }
	@Override public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { rs.updateNClob(columnIndex, reader, length); }
	@Override public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException { rs.updateNClob(columnIndex, reader); }
	@Override public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException { rs.updateNClob(columnIndex, nClob); }
	@Override public void updateNString(String columnLabel, String nString) throws SQLException { rs.updateNString(columnLabel, nString); }
	@Override public void updateNString(int columnIndex, String nString) throws SQLException { rs.updateNString(columnIndex, nString); }
	/**
	 * Sets the column to SQL NULL among the pending row changes.
	 */
	@Override public void updateNull(String columnLabel) throws SQLException { rs.updateNull(columnLabel); }
	@Override public void updateNull(int columnIndex) throws SQLException { rs.updateNull(columnIndex); }
	/**
	 * The SQLType and scale-or-length arguments of updateObject are forwarded as given, and the
	 * driver decides what they mean.
	 */
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnLabel, x, scaleOrLength); }
	@Override public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException { rs.updateObject(columnLabel, x, targetSqlType, scaleOrLength); }
	@Override public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType) throws SQLException { rs.updateObject(columnLabel, x, targetSqlType); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { rs.updateObject(columnLabel, x); }
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnIndex, x, scaleOrLength); }
	@Override public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException { rs.updateObject(columnIndex, x, targetSqlType, scaleOrLength); }
	@Override public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType) throws SQLException { rs.updateObject(columnIndex, x, targetSqlType); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { rs.updateObject(columnIndex, x); }
	@Override public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException { rs.updateRef(columnLabel, x); }
	@Override public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException { rs.updateRef(columnIndex, x); }
	/**
	 * Writes the pending column changes of the current row through the wrapped result set.
	 */
	@Override public void updateRow() throws SQLException { rs.updateRow(); }
	@Override public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { rs.updateRowId(columnLabel, x); }
	@Override public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { rs.updateRowId(columnIndex, x); }
	@Override public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException { rs.updateSQLXML(columnLabel, xmlObject); }
	@Override public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException { rs.updateSQLXML(columnIndex, xmlObject); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { rs.updateShort(columnLabel, x); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { rs.updateShort(columnIndex, x); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { rs.updateString(columnLabel, x); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { rs.updateString(columnIndex, x); }
	@Override public void updateTime(String columnLabel, java.sql.Time x) throws SQLException { rs.updateTime(columnLabel, x); }
	@Override public void updateTime(int columnIndex, java.sql.Time x) throws SQLException { rs.updateTime(columnIndex, x); }
	@Override public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException { rs.updateTimestamp(columnLabel, x); }
	@Override public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException { rs.updateTimestamp(columnIndex, x); }
	/**
	 * Refers to the last column read through any getter of this wrapper, because every getter
	 * reads from the same wrapped result set and nothing else is read in between.
	 */
	@Override public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
