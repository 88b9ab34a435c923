package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArrayTools.ByteArrayWrapper;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools.Quiet;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes data elements together with their data values and external values to
 * the archive database.
 */
public class DbDataManagerArchive {
	/**
	 * Column offset of the integer value
	 */
	protected static final int INTEGERVALUE = 0;
	/**
	 * Column offset of the float value
	 */
	protected static final int FLOATVALUE = 1;
	/**
	 * Column offset of the boolean value
	 */
	protected static final int BOOLEANVALUE = 2;
	/**
	 * Column offset of the string value
	 */
	protected static final int STRINGVALUE = 3;
	/**
	 * Column offset of the URI value
	 */
	protected static final int URIVALUE = 4;
	/**
	 * Column offset of the BLOB ID
	 */
	protected static final int BLOB_ID = 5;

	private JDBCDataSource dataSource;

	/**
	 * This serialises copying BLOBs from the pool into the archive, with one lock per hash.
	 */
	protected final ObjectEqualityLockManager<ByteArrayWrapper> blobPoolSynchronisation;

	protected final Logger logger;

	/**
	 * Creates the instance.
	 * 
	 * @param dataSource
	 *            to get connections from
	 * @param logService
	 *            to get the logger from
	 */
	public DbDataManagerArchive(final JDBCDataSource dataSource, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		this.dataSource = dataSource;

		try {
			// The lock manager constructor can throw InvocationTargetException. It is rethrown as
			// an unchecked service exception, so creating this instance fails outright.
			this.blobPoolSynchronisation = new ObjectEqualityLockManager<ByteArrayWrapper>("BlobPoolInsertion",
					this.logger);
		} catch (InvocationTargetException ite) {
			String msg = "Cannot instantiate lock manager for synchronising insertion into the BLOB pool.";
			throw new InternalServiceException(msg, ite);
		}
	}

	/**
	 * @return the data source
	 */
	JDBCDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Writes the given data elements with their data values and external
	 * values to the archive in one transaction.
	 *
	 * @param dataElements
	 *            data elements to be archived
	 */
	public void archiveDataElements(final List<DbArchiveDataElement> dataElements) {
		final String excpMsg = "Data could not be written to the archive database.%1$s%2$s";

		try {
			// One connection carries all three insert batches, so the elements, their data values
			// and their external values are committed together.
			try (Quiet<ExtendedConnection> connQuiet = quiet(this.logger, getDataSource().getConnection(false))) {
				final ExtendedConnection con = connQuiet.getWrapped();
				try (
						Quiet<ExtendedPreparedStatement> elementQuiet = quiet(
								this.logger, con
						.prepareStatement("INSERT INTO "
								+ "dataElementsArchive(instanceID_hi, instanceID_lo, dataElementID, dataType, udtType, isNull_, latestNull, latestIntegerValue, latestFloatValue, latestBooleanValue, latestStringValue, latestUriValue, latestBlob_ID, externalNull, externalIntegerValue, externalFloatValue, externalBooleanValue, externalStringValue, externalUriValue, externalBlob_ID) VALUES("
								+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
						));
						Quiet<ExtendedPreparedStatement> valueQuiet = quiet(
								this.logger,
								con.prepareStatement("INSERT INTO dataValuesArchive"
										+ "(instanceID_hi, instanceID_lo, dataElementID, nodeID, iteration, createTime, agent, orgPosition, valid, isNull_, IntegerValue, FloatValue, BooleanValue, StringValue, uriValue, blob_ID)"
										+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
						Quiet<ExtendedPreparedStatement> externalQuiet = quiet(this.logger,
						con.prepareStatement("INSERT INTO externalDataValuesArchive"
								+ "(instanceID_hi, instanceID_lo, dataElementID, createTime, agent, orgPosition, isNull_, IntegerValue, FloatValue, BooleanValue, StringValue, uriValue, blob_ID)"
								+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {

					// unwrap statements
					final ExtendedPreparedStatement insertElementStmt = elementQuiet.getWrapped();
					final ExtendedPreparedStatement insertDataValueStmt = valueQuiet.getWrapped();
					final ExtendedPreparedStatement insertExternalValueStmt = externalQuiet.getWrapped();

					// An empty list still executes three empty batches and commits.
					for (int i = 0; i < dataElements.size(); i++) {
						// store data element
						storeDataElement(insertElementStmt, insertDataValueStmt, insertExternalValueStmt,
										 dataElements.get(i));
					}

					// execute batches
					insertElementStmt.executeBatch();
					insertDataValueStmt.executeBatch();
					insertExternalValueStmt.executeBatch();
				}

				// The commit happens only after all three batches have executed. Any SQLException
				// or IOException before it skips the commit for every element in the list.
				con.commit();
			}
		} catch (SQLException e) {
			// The logged text carries the cause, separated by a space, for example "...database.
			// timeout". The thrown text fills both placeholders with "" and so ends at
			// "database.".
			this.logger.log(Level.WARNING, String.format(excpMsg, " ", e.getMessage()), e);
			throw new RuntimeException(String.format(excpMsg, "", ""), e);
		} catch (IOException e) {
			this.logger.log(Level.WARNING, String.format(excpMsg, " ", e.getMessage()), e);
			throw new RuntimeException(String.format(excpMsg, "", ""), e);
		}
	}

	/**
	 * Inserts a data element into the dataElementArchive
	 *
	 * @param insertElementStmt
	 *            element table version
	 * @param insertDataValueStmt
	 *            internal data value table version
	 * @param insertExternalValueStmt
	 *            external data value table version
	 * @param element
	 *            data element
	 * @throws SQLException
	 *             sql error
	 * @throws IOException
	 *             if an error occurs serializing values
	 */
	protected void storeDataElement(final ExtendedPreparedStatement insertElementStmt,
			final ExtendedPreparedStatement insertDataValueStmt,
			final ExtendedPreparedStatement insertExternalValueStmt,
			final DbArchiveDataElement element)
					throws SQLException, IOException {
		// The same statements are reused for every element, so parameters are cleared before each
		// row is bound.
		insertElementStmt.clearParameters();
		int index = 1;

		// write archive data element
		// 1
		insertElementStmt.setLong(index++, element.getInstanceID().getMostSignificantBits());
		// 2
		insertElementStmt.setLong(index++, element.getInstanceID().getLeastSignificantBits());
		// 3
		insertElementStmt.setInt(index++, element.getDataElementID());
		// 4
		insertElementStmt.setLong(index++, element.getType().getCode());

		// udtType
		// 5
		if (AdeptDataType.USERDEFINED == element.getType()) {
			insertElementStmt.setString(index++, element.getUserDefinedType());
		} else {
			insertElementStmt.setNull(index++, Types.VARCHAR);
		}

		// isNull_
		// 6
		insertElementStmt.setBoolean(index++, isNull(element));

		// The latest value is the first valid data value the iterator yields. Without any valid
		// value, flag 7 and all six latest value columns are NULL.
		if (!(isNull(element))) {
			// there is a value
			// 7
			insertElementStmt.setBoolean(index++, isLatestNull(element));
			// latest value
			// 8 - 13
			setParametersForValue(getFirstValidValue(element).getValue(), element.getType(), insertElementStmt, index++);

		} else {
			// there is no value
			// 7
			insertElementStmt.setNull(index++);
			// 8 - 13
			setParametersForValue(null, null, insertElementStmt, index++);
		}

		// externalValue
		final Iterator<DbArchiveExternalValue> iter = element.getExternalValues();
		// skip the remaining columns of the latest value
		index += 5;
		// By here index is 14. Column 7 took index 7, the latest value was passed offset 8 and
		// left index at 9, and adding 5 skipped its remaining columns 9 to 13. The external null
		// flag therefore lands in 14 and its six value columns in 15 to 20.
		if (iter.hasNext()) {
			// Only the first external value from the iterator reaches the element row. Every
			// external value, this one included, is also written to externalDataValuesArchive
			// further down.
			final DbArchiveExternalValue externalValue = iter.next();
			// 14
			insertElementStmt.setBoolean(index++, externalValue.isNull());
			// 15 - 20
			setParametersForValue(externalValue.getValue(), element.getType(), insertElementStmt, index);
		} else {
			// 14
			insertElementStmt.setNull(index++);
			// 15 - 20
			setParametersForValue(null, null, insertElementStmt, index);
		}

		insertElementStmt.addBatch();

		// write data values
		final Iterator<DbArchiveDataValue> values = element.getDataValues();
		while (values.hasNext()) {
			// Every data value is archived, valid or not. The valid flag is stored per row in
			// column 9.
			storeDataValue(insertDataValueStmt, element, values.next());
		}

		// write external values
		final Iterator<DbArchiveExternalValue> values1 = element.getExternalValues();
		while (values1.hasNext()) {
			storeExternalValue(insertExternalValueStmt, element, values1.next());
		}
	}

	/**
	 * insert external data value into archive
	 *
	 * @param insertExternalValueStmt
	 *            prepared statement
	 * @param element
	 *            archived data element
	 * @param externalValue
	 *            external value to be inserted
	 * @throws SQLException
	 *             if an error occurs
	 * @throws IOException
	 *             if an error occurs serializing values
	 */
	private void storeExternalValue(final ExtendedPreparedStatement insertExternalValueStmt,
			final DbArchiveDataElement element,
			final DbArchiveExternalValue externalValue)
					throws SQLException, IOException {
		int index = 1;
		insertExternalValueStmt.clearParameters();
		// 1
		insertExternalValueStmt.setLong(index++, element.getInstanceID().getMostSignificantBits());
		// 2
		insertExternalValueStmt.setLong(index++, element.getInstanceID().getLeastSignificantBits());
		// 3
		insertExternalValueStmt.setInt(index++, element.getDataElementID());
		// 4
		insertExternalValueStmt.setTimestamp(index++, externalValue.getCreateTime(), JDBCTools.createUTCCalendar());
		// 5
		insertExternalValueStmt.setInt(index++, externalValue.getAgent());
		// 6
		insertExternalValueStmt.setInt(index++, externalValue.getOrgPosition());

		// IsNull
		// 7
		insertExternalValueStmt.setBoolean(index++, externalValue.isNull());
		// value
		// 8 - ..
		setParametersForValue(externalValue.getValue(), element.getType(), insertExternalValueStmt, index);
		insertExternalValueStmt.addBatch();

	}

	/**
	 * insert data value into archive
	 * 
	 * @param insertDataValueStmt
	 *            prepared statement
	 * @param element
	 *            archived data element
	 * @param dataValue
	 *            data value to be inserted
	 * @throws SQLException
	 *             if an error occurs
	 * @throws IOException
	 *             if an error occurs serializing values
	 */
	private void storeDataValue(final ExtendedPreparedStatement insertDataValueStmt,
			final DbArchiveDataElement element,
			final DbArchiveDataValue dataValue)
					throws SQLException, IOException {
		insertDataValueStmt.clearParameters();
		int index = 1;
		// 1
		insertDataValueStmt.setLong(index++, element.getInstanceID().getMostSignificantBits());
		// 2
		insertDataValueStmt.setLong(index++, element.getInstanceID().getLeastSignificantBits());
		// 3
		insertDataValueStmt.setInt(index++, element.getDataElementID());
		// 4
		insertDataValueStmt.setInt(index++, dataValue.getNodeID());
		// 5
		insertDataValueStmt.setInt(index++, dataValue.getIteration());

		// 6
		insertDataValueStmt.setTimestamp(index++, dataValue.getCreateTime(), JDBCTools.createUTCCalendar());
		// 7
		insertDataValueStmt.setInt(index++, dataValue.getAgent());
		// 8
		insertDataValueStmt.setInt(index++, dataValue.getOrgPosition());
		// 9
		insertDataValueStmt.setBoolean(index++, dataValue.isValid());
		// 10
		insertDataValueStmt.setBoolean(index++, dataValue.isNull());
		
		// value columns
		// 11 - .. 
		setParametersForValue(dataValue.getValue(), element.getType(), insertDataValueStmt, index);
		insertDataValueStmt.addBatch();
	}

	/**
	 * depending of the type of the value its value is assigned to the
	 * corresponding column
	 * 
	 * @param value
	 *            value to be inserted
	 * @param type
	 *            AdeptDataType of value
	 * @param insertElemStmt
	 *            insert statement
	 * @param offset index offset for prepared statement columns
	 * @throws SQLException
	 *             if an error occurs
	 * @throws IOException
	 *             if an error occurs serializing values
	 */
	private void setParametersForValue(final Object value,
			final AdeptDataType type,
			final ExtendedPreparedStatement insertElemStmt,
			int offset)
					throws SQLException, IOException {
		// Of the six columns offset to offset+5, at most one receives the value, and only when
		// both the declared type and the Java class match. All other columns are set to NULL, and
		// so are all six on a mismatch or a null type. An INTEGER must arrive as a Long; an
		// Integer is stored as NULL.
		if ((type == AdeptDataType.INTEGER) && (value instanceof Long)) {
			insertElemStmt.setLong(offset+INTEGERVALUE, (Long) value);

		} else if ((type == AdeptDataType.DATE) && (value instanceof Date)) {
			// Dates share the integer column as milliseconds since the epoch, so one second after
			// the epoch is stored as 1000.
			insertElemStmt.setLong(offset+INTEGERVALUE, ((Date) value).getTime());

		} else {
			insertElemStmt.setNull(offset+INTEGERVALUE, Types.BIGINT);
		}

		if ((type == AdeptDataType.FLOAT) && (value instanceof Double)) {
			insertElemStmt.setDouble(offset+FLOATVALUE, (Double) (value));
		} else {
			insertElemStmt.setNull(offset+FLOATVALUE, Types.DOUBLE);
		}

		if ((type == AdeptDataType.BOOLEAN) && (value instanceof Boolean)) {
			insertElemStmt.setBoolean(offset+BOOLEANVALUE, (Boolean) value);
		} else {
			insertElemStmt.setNull(offset+BOOLEANVALUE);
		}

		if ((type == AdeptDataType.STRING) && (value instanceof String)) {
			insertElemStmt.setString(offset+STRINGVALUE, (String) value);
		} else {
			insertElemStmt.setNull(offset+STRINGVALUE, Types.VARCHAR);
		}

		if ((type == AdeptDataType.URI) && (value instanceof URI)) {
			// The URI is stored as its Java-serialised bytes rather than as text, so readers have
			// to deserialise it.
			final byte[] uriBytes = StreamTools.toByteArray((Serializable) value);
			final InputStream inputStream = new ByteArrayInputStream(uriBytes);
			insertElemStmt.setBinaryStream(offset+URIVALUE, inputStream, uriBytes.length);
		} else {
			insertElemStmt.setNull(offset+URIVALUE);
		}

		if ((type == AdeptDataType.USERDEFINED) && (value instanceof byte[])) {
			// For user-defined types the value is the BLOB hash, and only the resulting archive
			// pool id is stored.
			insertElemStmt.setLong(offset+BLOB_ID, getBlobId((byte[]) value));
		} else {
			insertElemStmt.setNull(offset+BLOB_ID, Types.BIGINT);
		}
	}

	/**
	 * @param element
	 *            archived data element
	 * @return true if the latest value of the data element is null
	 */
	protected boolean isLatestNull(final DbArchiveDataElement element) {
		// Precondition: the element has a valid data value, because getFirstValidValue returns
		// null otherwise. storeDataElement calls this only after isNull(element) returned false.
		return getFirstValidValue(element).isNull();
	}

	/**
	 * @param element
	 *            archived data element
	 * @return the first valid data value or null if there is none
	 */
	protected DbArchiveDataValue getFirstValidValue(final DbArchiveDataElement element) {
		final Iterator<DbArchiveDataValue> i = element.getDataValues();
		while (i.hasNext()) {
			final DbArchiveDataValue value = i.next();
			if (value.isValid()) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @param element
	 *            archived data element
	 * @return true if the element has no valid data value
	 */
	protected boolean isNull(final DbArchiveDataElement element) {
		final Iterator<DbArchiveDataValue> i = element.getDataValues();
		while (i.hasNext()) {
			final DbArchiveDataValue value = i.next();
			if (value.isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param contents
	 *            hash of the BLOB
	 * @return the id of the archived blob with the given hash; the blob is
	 *         copied from the BLOB pool into the archive if not yet archived
	 * @throws SQLException
	 *             if a database error occurs
	 */
	protected long getBlobId(final byte[] contents) throws SQLException {
		final ByteArrayWrapper baw = new ByteArrayWrapper(contents);
		try {
			// The lock serialises lookup and copy per hash, so two threads cannot both miss the
			// select and copy the same BLOB.
			this.blobPoolSynchronisation.getLockForObject(true, baw);

			try {
				// This uses its own connection and commit. A copied BLOB row therefore persists
				// even if the archive transaction that requested it is never committed.
				try (final Quiet<ExtendedConnection> connQuiet = quiet(this.logger, getDataSource().getConnection(false))) {
					final ExtendedConnection con = connQuiet.getWrapped();
					long result;
					try (final Quiet<PreparedStatement> selectQuiet = quiet(
							 this.logger,
							 con.prepareStatement("SELECT ID_ FROM DMArch_BlobPool WHERE hash = ?"))) {
						final PreparedStatement selectBlobStmt = selectQuiet.getWrapped();
						selectBlobStmt.setMaxRows(1);
						selectBlobStmt.setBytes(1, contents);

						try (final Quiet<ResultSet> resultQuiet = quiet(this.logger, selectBlobStmt.executeQuery())) {
							final ResultSet rs = resultQuiet.getWrapped();
							if (rs.next()) {
								result = rs.getLong("ID_");
							} else {
								// The row is copied together with its existing ID_ from
								// DM_BlobPool, so the archived BLOB keeps the id it has in that
								// pool.
								try (final Quiet<PreparedStatement> insertQuiet = quiet(this.logger, con.prepareStatement("INSERT INTO DMArch_BlobPool(ID_, hash, blob) SELECT ID_, hash, blob FROM DM_BlobPool WHERE hash = ?"))) {
									final PreparedStatement insertBlobStmt = insertQuiet.getWrapped();

									// insert from Table DM_BlobPool
									insertBlobStmt.setBytes(1, contents);
									insertBlobStmt.executeUpdate();

									// re-get id
									try (final Quiet<ResultSet> reselectQuiet = quiet(this.logger, selectBlobStmt.executeQuery())) {
										// The select statement still holds the hash parameter, so
										// it is re-run unchanged to read back the id of the copied
										// row.
										final ResultSet reselectRs = reselectQuiet.getWrapped();
										reselectRs.next();
										result = reselectRs.getLong("ID_");
									}
								}
							}
						}
					}
					con.commit();
					return result;
				}
			} finally {
				try {
					// This runs even when the lookup or copy throws, so the hash lock is not left
					// held.
					this.blobPoolSynchronisation.unlockObject(true, baw);
				} catch (LockException le) {
					String msg = "Cannot unlock the following hash, since apparently the current thread does not have the lock. This is a programming error, since the thread acquired the lock recently.\n";
					msg += baw.toString();
					throw new InternalServiceException(msg, le);
				}
			}
		} catch (InterruptedException ie) {
			// An interrupt while waiting for the hash lock aborts the whole archive run through
			// the unchecked exception.
			String msg = "Interrupted while waiting to lock for inserting/retrieving a pooled BLOB.";
			throw new InternalServiceException(msg, ie);
		}
	}

}
