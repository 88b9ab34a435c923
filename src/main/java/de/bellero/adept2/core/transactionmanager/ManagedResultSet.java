/*
 * Wraps a driver result set so that it can outlast the transaction that produced it while remote
 * iterators still read from it. Every JDBC call is passed straight to the delegate; only
 * getStatement, close and isClosed add behavior of their own. The register and closed calls keep
 * an identity set of iterators and tell the owning statement's connection about each iterator
 * added or removed, so the connection gets exactly one registration and one close notice per
 * iterator. ManagedPreparedStatement.hasRemoteIterators polls this set to decide whether the
 * statement must stay open.
 */
package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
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
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A result set of a {@link ManagedPreparedStatement}. Remote iterators that read it register
 * with it ({@link #registerRemoteIterator(RemoteIterator, long)}); as long as one of them is
 * open, the end of the transaction leaves the result set, its statement and its connection open.
 * When the last of them is closed, the result set and its statement are closed and the
 * connection is told so, which closes it once no transaction holds it any more.
 */
public class ManagedResultSet implements ResultSet {

	/**
	 * Owning statement; getStatement returns it instead of the driver's own statement, and the
	 * iterator calls reach the connection through it.
	 */
	private final ManagedPreparedStatement statement;

	/**
	 * Driver result set that every JDBC call below is forwarded to; only close() in this class
	 * closes it.
	 */
	private final ResultSet delegate;

	/**
	 * Identity-based, so two iterators that are equal() are still counted separately; the set
	 * object is also the lock for every access to it.
	 */
	private final Set<RemoteIterator<?>> iterators = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Volatile so that isClosed on another thread sees a close. It is set before delegate.close,
	 * so closing again, for instance after the last iterator goes, does not reach the delegate
	 * twice.
	 */
	private volatile boolean closed;

	public ManagedResultSet(ManagedPreparedStatement statement, ResultSet delegate) {
		// Called by ManagedPreparedStatement.executeQuery, which also records the new object in
		// its own set; no iterator is registered yet, so hasRemoteIterators starts out false.
		this.statement = statement;
		this.delegate = delegate;
	}

	/**
	 * Registers a remote iterator reading this result set. The iterator is closed by the data
	 * source when it has not been used for the given time.
	 *
	 * @param iterator the iterator
	 * @param aliveTime the time in milliseconds the iterator stays alive without being used
	 */
	public void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime) {
		synchronized (iterators) {
			// A second registration of the same iterator returns here, so the connection is told
			// about each iterator only once.
			if (!iterators.add(iterator)) {
				return;
			}
		}
		// Called after the lock is released, so the set lock is never held while the connection
		// runs; the connection is reached through the statement because this class keeps no
		// reference to it.
		statement.getConnection().remoteIteratorRegistered(iterator, aliveTime);
	}

	/**
	 * Tells that the given iterator has been closed. After the last iterator, the result set and
	 * its statement are closed.
	 *
	 * @param iterator the closed iterator
	 * @throws IOException if closing the result set, statement or connection failed
	 */
	public void remoteIteratorClosed(RemoteIterator<?> iterator) throws IOException {
		boolean last;
		synchronized (iterators) {
			// An iterator that was never registered, or is closed twice, returns here without any
			// close or connection notice, which keeps notices paired with registrations.
			if (!iterators.remove(iterator)) {
				return;
			}
			// Computed under the same lock as the removal, so when two iterators close at once
			// only the one that empties the set closes the result set. Example: with A and B
			// registered, closing A gives last false and only notifies the connection; closing B
			// then gives last true.
			last = iterators.isEmpty();
		}
		try {
			try {
				if (last) {
					// The result set closes first; the statement closes in the finally block, so a
					// failing delegate close still closes the statement, and statement.close also
					// tells the connection that the statement is gone.
					try {
						close();
					} finally {
						statement.close();
					}
				}
			} finally {
				// Runs for every removed iterator, last or not, and even when a close above fails,
				// so the connection's close notices match its registrations.
				statement.getConnection().remoteIteratorClosed();
			}
		} catch (SQLException sqle) {
			// Any SQLException from the closes or the notice becomes the IOException this method
			// declares, with the original as its cause.
			throw new IOException("Closing the result set of a remote iterator failed.", sqle);
		}
	}

	/**
	 * @return <code>true</code> while a remote iterator reads this result set
	 */
	public boolean hasRemoteIterators() {
		// A snapshot only: an iterator may register or close right after the lock is released.
		synchronized (iterators) {
			return !iterators.isEmpty();
		}
	}

	@Override
	public ManagedPreparedStatement getStatement() throws SQLException {
		// Returns the managed statement, never the driver's, so code that closes the statement
		// through this result set goes through ManagedPreparedStatement.close and its connection
		// notice.
		return statement;
	}

	@Override
	public void close() throws SQLException {
		// Closes only the delegate: the statement stays open, the connection is not told, and
		// registered iterators stay in the set, so hasRemoteIterators can still be true after
		// close.
		if (!closed) {
			closed = true;
			delegate.close();
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// The delegate can be closed without this flag being set, for example when the driver
		// closes it together with its statement, so both are checked.
		return closed || delegate.isClosed();
	}

	/**
	 * Cursor moves such as absolute, afterLast and beforeFirst act on the delegate's cursor, so
	 * whether they work depends on the result set type the driver built; a forward-only result set
	 * rejects them with the driver's SQLException, which passes through unchanged.
	 */
	@Override public boolean absolute(int row) throws SQLException { return delegate.absolute(row); }
	@Override public void afterLast() throws SQLException { delegate.afterLast(); }
	@Override public void beforeFirst() throws SQLException { delegate.beforeFirst(); }
	/**
	 * Row changes such as cancelRowUpdates and deleteRow go straight to the delegate; this wrapper
	 * adds no transaction handling and no closed check of its own.
	 */
	@Override public void cancelRowUpdates() throws SQLException { delegate.cancelRowUpdates(); }
	/**
	 * Warnings live on the delegate, so clearWarnings here and getWarnings further down work on
	 * the same chain.
	 */
	@Override public void clearWarnings() throws SQLException { delegate.clearWarnings(); }
	@Override public void deleteRow() throws SQLException { delegate.deleteRow(); }
	/**
	 * Column labels are resolved by the driver, so label matching follows the delegate's rules.
	 */
	@Override public int findColumn(String columnLabel) throws SQLException { return delegate.findColumn(columnLabel); }
	@Override public boolean first() throws SQLException { return delegate.first(); }
	/**
	 * The typed getters, from getArray to getUnicodeStream, each read a column of the delegate's
	 * current row; none checks the closed flag, so after close() they fail with whatever the
	 * closed delegate throws.
	 */
	@Override public Array getArray(String columnLabel) throws SQLException { return delegate.getArray(columnLabel); }
	@Override public Array getArray(int columnIndex) throws SQLException { return delegate.getArray(columnIndex); }
	/**
	 * Streams, readers, Blobs and Clobs returned by these getters are the driver's own objects,
	 * handed out unwrapped; neither the iterator set nor close() keeps track of them.
	 */
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return delegate.getAsciiStream(columnLabel); }
	@Override public InputStream getAsciiStream(int columnIndex) throws SQLException { return delegate.getAsciiStream(columnIndex); }
	@Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return delegate.getBigDecimal(columnLabel); }
	@Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return delegate.getBigDecimal(columnLabel, scale); }
	@Override public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return delegate.getBigDecimal(columnIndex); }
	@Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return delegate.getBigDecimal(columnIndex, scale); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return delegate.getBinaryStream(columnLabel); }
	@Override public InputStream getBinaryStream(int columnIndex) throws SQLException { return delegate.getBinaryStream(columnIndex); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { return delegate.getBlob(columnLabel); }
	@Override public Blob getBlob(int columnIndex) throws SQLException { return delegate.getBlob(columnIndex); }
	/**
	 * For primitive getters a SQL NULL comes back as the type's default, false or 0; wasNull at
	 * the end of this class tells the two apart.
	 */
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return delegate.getBoolean(columnLabel); }
	@Override public boolean getBoolean(int columnIndex) throws SQLException { return delegate.getBoolean(columnIndex); }
	@Override public byte getByte(String columnLabel) throws SQLException { return delegate.getByte(columnLabel); }
	@Override public byte getByte(int columnIndex) throws SQLException { return delegate.getByte(columnIndex); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return delegate.getBytes(columnLabel); }
	@Override public byte[] getBytes(int columnIndex) throws SQLException { return delegate.getBytes(columnIndex); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { return delegate.getCharacterStream(columnLabel); }
	@Override public Reader getCharacterStream(int columnIndex) throws SQLException { return delegate.getCharacterStream(columnIndex); }
	@Override public Clob getClob(String columnLabel) throws SQLException { return delegate.getClob(columnLabel); }
	@Override public Clob getClob(int columnIndex) throws SQLException { return delegate.getClob(columnIndex); }
	@Override public int getConcurrency() throws SQLException { return delegate.getConcurrency(); }
	@Override public String getCursorName() throws SQLException { return delegate.getCursorName(); }
	/**
	 * The Calendar overloads pass the calendar to the delegate unchanged, so any time zone
	 * conversion is done by the driver.
	 */
	@Override public Date getDate(String columnLabel) throws SQLException { return delegate.getDate(columnLabel); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return delegate.getDate(columnLabel, cal); }
	@Override public Date getDate(int columnIndex) throws SQLException { return delegate.getDate(columnIndex); }
	@Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return delegate.getDate(columnIndex, cal); }
	@Override public double getDouble(String columnLabel) throws SQLException { return delegate.getDouble(columnLabel); }
	@Override public double getDouble(int columnIndex) throws SQLException { return delegate.getDouble(columnIndex); }
	/**
	 * Fetch direction and size are read from and set on the delegate only; this wrapper keeps no
	 * copy, so the getters always report what the driver holds.
	 */
	@Override public int getFetchDirection() throws SQLException { return delegate.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return delegate.getFetchSize(); }
	@Override public float getFloat(String columnLabel) throws SQLException { return delegate.getFloat(columnLabel); }
	@Override public float getFloat(int columnIndex) throws SQLException { return delegate.getFloat(columnIndex); }
	@Override public int getHoldability() throws SQLException { return delegate.getHoldability(); }
	@Override public int getInt(String columnLabel) throws SQLException { return delegate.getInt(columnLabel); }
	@Override public int getInt(int columnIndex) throws SQLException { return delegate.getInt(columnIndex); }
	@Override public long getLong(String columnLabel) throws SQLException { return delegate.getLong(columnLabel); }
	@Override public long getLong(int columnIndex) throws SQLException { return delegate.getLong(columnIndex); }
	/**
	 * Metadata comes from the delegate and describes its columns, which are exactly the columns
	 * this wrapper exposes.
	 */
	@Override public ResultSetMetaData getMetaData() throws SQLException { return delegate.getMetaData(); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return delegate.getNCharacterStream(columnLabel); }
	@Override public Reader getNCharacterStream(int columnIndex) throws SQLException { return delegate.getNCharacterStream(columnIndex); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { return delegate.getNClob(columnLabel); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { return delegate.getNClob(columnIndex); }
	@Override public String getNString(String columnLabel) throws SQLException { return delegate.getNString(columnLabel); }
	@Override public String getNString(int columnIndex) throws SQLException { return delegate.getNString(columnIndex); }
	/**
	 * For the typed getObject overloads, and for the Map overloads further down, conversion to the
	 * requested or mapped class is done by the driver.
	 */
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return delegate.getObject(columnLabel, type); }
	@Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return delegate.getObject(columnIndex, type); }
	@Override public Object getObject(String columnLabel) throws SQLException { return delegate.getObject(columnLabel); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return delegate.getObject(columnLabel, map); }
	@Override public Object getObject(int columnIndex) throws SQLException { return delegate.getObject(columnIndex); }
	@Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return delegate.getObject(columnIndex, map); }
	@Override public Ref getRef(String columnLabel) throws SQLException { return delegate.getRef(columnLabel); }
	@Override public Ref getRef(int columnIndex) throws SQLException { return delegate.getRef(columnIndex); }
	/**
	 * Row numbers are the delegate's, counted from 1, with 0 when there is no current row.
	 */
	@Override public int getRow() throws SQLException { return delegate.getRow(); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { return delegate.getRowId(columnLabel); }
	@Override public RowId getRowId(int columnIndex) throws SQLException { return delegate.getRowId(columnIndex); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return delegate.getSQLXML(columnLabel); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { return delegate.getSQLXML(columnIndex); }
	@Override public short getShort(String columnLabel) throws SQLException { return delegate.getShort(columnLabel); }
	@Override public short getShort(int columnIndex) throws SQLException { return delegate.getShort(columnIndex); }
	@Override public String getString(String columnLabel) throws SQLException { return delegate.getString(columnLabel); }
	@Override public String getString(int columnIndex) throws SQLException { return delegate.getString(columnIndex); }
	@Override public Time getTime(String columnLabel) throws SQLException { return delegate.getTime(columnLabel); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return delegate.getTime(columnLabel, cal); }
	@Override public Time getTime(int columnIndex) throws SQLException { return delegate.getTime(columnIndex); }
	@Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return delegate.getTime(columnIndex, cal); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return delegate.getTimestamp(columnLabel); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return delegate.getTimestamp(columnLabel, cal); }
	@Override public Timestamp getTimestamp(int columnIndex) throws SQLException { return delegate.getTimestamp(columnIndex); }
	@Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return delegate.getTimestamp(columnIndex, cal); }
	/**
	 * getType here and getConcurrency above report what the driver built, and that decides whether
	 * the cursor moves and the update calls in this class are allowed.
	 */
	@Override public int getType() throws SQLException { return delegate.getType(); }
	@Override public URL getURL(String columnLabel) throws SQLException { return delegate.getURL(columnLabel); }
	@Override public URL getURL(int columnIndex) throws SQLException { return delegate.getURL(columnIndex); }
	@Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { return delegate.getUnicodeStream(columnLabel); }
	@Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { return delegate.getUnicodeStream(columnIndex); }
	@Override public SQLWarning getWarnings() throws SQLException { return delegate.getWarnings(); }
	/**
	 * insertRow, moveToInsertRow and moveToCurrentRow all work on the delegate's insert row; the
	 * statement's set of result sets does not change.
	 */
	@Override public void insertRow() throws SQLException { delegate.insertRow(); }
	@Override public boolean isAfterLast() throws SQLException { return delegate.isAfterLast(); }
	@Override public boolean isBeforeFirst() throws SQLException { return delegate.isBeforeFirst(); }
	@Override public boolean isFirst() throws SQLException { return delegate.isFirst(); }
	@Override public boolean isLast() throws SQLException { return delegate.isLast(); }
	/**
	 * isWrapperFor and unwrap ask the delegate only, so this class never reports itself as the
	 * wrapper. unwrap can hand out driver objects, and closing one of those skips close() here, so
	 * the closed flag stays unset.
	 */
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return delegate.isWrapperFor(iface); }
	@Override public boolean last() throws SQLException { return delegate.last(); }
	@Override public void moveToCurrentRow() throws SQLException { delegate.moveToCurrentRow(); }
	@Override public void moveToInsertRow() throws SQLException { delegate.moveToInsertRow(); }
	/**
	 * Moves the delegate's single cursor; every reader of this object, whichever iterator it
	 * serves, advances that same cursor.
	 */
	@Override public boolean next() throws SQLException { return delegate.next(); }
	@Override public boolean previous() throws SQLException { return delegate.previous(); }
	@Override public void refreshRow() throws SQLException { delegate.refreshRow(); }
	@Override public boolean relative(int rows) throws SQLException { return delegate.relative(rows); }
	@Override public boolean rowDeleted() throws SQLException { return delegate.rowDeleted(); }
	@Override public boolean rowInserted() throws SQLException { return delegate.rowInserted(); }
	@Override public boolean rowUpdated() throws SQLException { return delegate.rowUpdated(); }
	/**
	 * The fetch settings go only to the delegate, as described at the getters above.
	 */
	@Override public void setFetchDirection(int direction) throws SQLException { delegate.setFetchDirection(direction); }
	@Override public void setFetchSize(int rows) throws SQLException { delegate.setFetchSize(rows); }
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { return delegate.unwrap(iface); }
	/**
	 * The update methods, from updateArray to updateTimestamp, change the current row or the
	 * insert row only in the delegate's buffer; nothing reaches the database until updateRow or
	 * insertRow is called.
	 */
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { delegate.updateArray(columnLabel, x); }
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { delegate.updateArray(columnIndex, x); }
	/**
	 * Of the stream and reader overloads, the int and long length forms are forwarded with the
	 * length as given, and the forms without a length leave it to the driver to read the source to
	 * its end.
	 */
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { delegate.updateAsciiStream(columnLabel, x); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { delegate.updateAsciiStream(columnLabel, x, length); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { delegate.updateAsciiStream(columnLabel, x, length); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { delegate.updateAsciiStream(columnIndex, x); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { delegate.updateAsciiStream(columnIndex, x, length); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { delegate.updateAsciiStream(columnIndex, x, length); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { delegate.updateBigDecimal(columnLabel, x); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { delegate.updateBigDecimal(columnIndex, x); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { delegate.updateBinaryStream(columnLabel, x); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { delegate.updateBinaryStream(columnLabel, x, length); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { delegate.updateBinaryStream(columnLabel, x, length); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { delegate.updateBinaryStream(columnIndex, x); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { delegate.updateBinaryStream(columnIndex, x, length); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { delegate.updateBinaryStream(columnIndex, x, length); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { delegate.updateBlob(columnLabel, x); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { delegate.updateBlob(columnLabel, inputStream); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { delegate.updateBlob(columnLabel, inputStream, length); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { delegate.updateBlob(columnIndex, x); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { delegate.updateBlob(columnIndex, inputStream); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { delegate.updateBlob(columnIndex, inputStream, length); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { delegate.updateBoolean(columnLabel, x); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { delegate.updateBoolean(columnIndex, x); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { delegate.updateByte(columnLabel, x); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { delegate.updateByte(columnIndex, x); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { delegate.updateBytes(columnLabel, x); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { delegate.updateBytes(columnIndex, x); }
	@Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { delegate.updateCharacterStream(columnLabel, x); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { delegate.updateCharacterStream(columnLabel, x, length); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { delegate.updateCharacterStream(columnLabel, x, length); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { delegate.updateCharacterStream(columnIndex, x); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { delegate.updateCharacterStream(columnIndex, x, length); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { delegate.updateCharacterStream(columnIndex, x, length); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { delegate.updateClob(columnLabel, x); }
	@Override public void updateClob(String columnLabel, Reader reader) throws SQLException { delegate.updateClob(columnLabel, reader); }
	@Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { delegate.updateClob(columnLabel, reader, length); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { delegate.updateClob(columnIndex, x); }
	@Override public void updateClob(int columnIndex, Reader reader) throws SQLException { delegate.updateClob(columnIndex, reader); }
	@Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { delegate.updateClob(columnIndex, reader, length); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { delegate.updateDate(columnLabel, x); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { delegate.updateDate(columnIndex, x); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { delegate.updateDouble(columnLabel, x); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { delegate.updateDouble(columnIndex, x); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { delegate.updateFloat(columnLabel, x); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { delegate.updateFloat(columnIndex, x); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { delegate.updateInt(columnLabel, x); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { delegate.updateInt(columnIndex, x); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { delegate.updateLong(columnLabel, x); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { delegate.updateLong(columnIndex, x); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { delegate.updateNCharacterStream(columnLabel, x); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { delegate.updateNCharacterStream(columnLabel, x, length); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { delegate.updateNCharacterStream(columnIndex, x); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { delegate.updateNCharacterStream(columnIndex, x, length); }
	@Override public void updateNClob(String columnLabel, NClob x) throws SQLException { delegate.updateNClob(columnLabel, x); }
	@Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { delegate.updateNClob(columnLabel, reader); }
	@Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { delegate.updateNClob(columnLabel, reader, length); }
	@Override public void updateNClob(int columnIndex, NClob x) throws SQLException { delegate.updateNClob(columnIndex, x); }
	@Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { delegate.updateNClob(columnIndex, reader); }
	@Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { delegate.updateNClob(columnIndex, reader, length); }
	@Override public void updateNString(String columnLabel, String x) throws SQLException { delegate.updateNString(columnLabel, x); }
	@Override public void updateNString(int columnIndex, String x) throws SQLException { delegate.updateNString(columnIndex, x); }
	/**
	 * updateNull sets the column to SQL NULL in the delegate's row buffer, like any other update
	 * call.
	 */
	@Override public void updateNull(String columnLabel) throws SQLException { delegate.updateNull(columnLabel); }
	@Override public void updateNull(int columnIndex) throws SQLException { delegate.updateNull(columnIndex); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { delegate.updateObject(columnLabel, x); }
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { delegate.updateObject(columnLabel, x, scaleOrLength); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { delegate.updateObject(columnIndex, x); }
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { delegate.updateObject(columnIndex, x, scaleOrLength); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { delegate.updateRef(columnLabel, x); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { delegate.updateRef(columnIndex, x); }
	/**
	 * Writes the changed current row through the delegate; cancelRowUpdates above discards those
	 * changes instead, as long as it is called before this.
	 */
	@Override public void updateRow() throws SQLException { delegate.updateRow(); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { delegate.updateRowId(columnLabel, x); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { delegate.updateRowId(columnIndex, x); }
	@Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { delegate.updateSQLXML(columnLabel, x); }
	@Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { delegate.updateSQLXML(columnIndex, x); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { delegate.updateShort(columnLabel, x); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { delegate.updateShort(columnIndex, x); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { delegate.updateString(columnLabel, x); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { delegate.updateString(columnIndex, x); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { delegate.updateTime(columnLabel, x); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { delegate.updateTime(columnIndex, x); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { delegate.updateTimestamp(columnLabel, x); }
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { delegate.updateTimestamp(columnIndex, x); }
	/**
	 * Refers to the last getter called on the delegate, so it must directly follow that getter; a
	 * getter called through an unwrapped object in between also counts, since both reach the same
	 * delegate.
	 */
	@Override public boolean wasNull() throws SQLException { return delegate.wasNull(); }
}
