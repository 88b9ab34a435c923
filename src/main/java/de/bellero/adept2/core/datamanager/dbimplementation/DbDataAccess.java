package de.bellero.adept2.core.datamanager.dbimplementation;

import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.BOOLEAN;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.DATE;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.FLOAT;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.INTEGER;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.STRING;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.URI;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.USERDEFINED;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ArrayTools.ByteArrayWrapper;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Abstract super class for those parts of the (Database) implementation of the data manager
 * that access the backend.
 */
public abstract class DbDataAccess extends AbstractSubService<DbDataManager> {

	/** Index in serialized savepoint where BooleanValue can be found. */
	protected static final int BOOLEANVALUE = 0;
	/** Index in serialized savepoint where IntegerValue can be found. */
	protected static final int INTEGERVALUE = 1;
	/** Index in serialized savepoint where FloatValue can be found. */
	protected static final int FLOATVALUE = 2;
	/** Index in serialized savepoint where StringValue can be found. */
	protected static final int STRINGVALUE = 3;
	/** Index in serialized savepoint where URIValue can be found. */
	protected static final int URIVALUE = 4;
	/** Index in serialized savepoint where BLOB ID can be found. */
	protected static final int BLOB_ID = 5;

	/** Index in serialized savepoint where UDT type/name can be found. */
	protected static final int UDT_TYPE_NAME = 6;

	/** Data manager instance to which this sub service belongs. */
	protected final DbDataManager dataManager;
	/** Lock manager for synchronising insertion into the BLOB pool. */
	protected final ObjectEqualityLockManager<ArrayTools.ByteArrayWrapper> blobPoolSynchronisation;

	/**
	 * Creates a new sub service for accessing the backend.
	 *
	 * @param dataManager Data manager instance to which this sub service belongs.
	 * @deprecated use alternative signature with additional java.lang.Class parameter defining the interface class
	 */
	@Deprecated
	public DbDataAccess(DbDataManager dataManager) {
		super(dataManager);
		this.dataManager = dataManager;
		try {
			// The lock manager constructor may throw a checked exception. It is wrapped so that
			// construction either fully succeeds with the final field set or fails unchecked.
			ObjectEqualityLockManager<ArrayTools.ByteArrayWrapper> blobPoolSynchronisation = new ObjectEqualityLockManager<ArrayTools.ByteArrayWrapper>("BlobPoolInsertion", dataManager.getLogger());
			this.blobPoolSynchronisation = blobPoolSynchronisation;
		} catch (InvocationTargetException ite) {
			String msg = "Cannot instantiate lock manager for synchronising insertion into the BLOB pool.";
			throw new InternalServiceException(msg, ite);
		}
	}

	/**
	 * Creates a new sub service for accessing the backend.
	 * <p>
	 * This constructor must be used in all new subclasses of a DbDataAccess class, as it uses a class-specific logger.
	 *
	 * @param dataManager Data manager instance to which this sub service belongs.
	 * @param iface interface for which the adaptive logger is to be determined
	 *
	 * @see DbDataManager#getClassSpecificJulLogger
	 */
	protected DbDataAccess(DbDataManager dataManager, Class<?> iface) {
		super(dataManager);
		this.dataManager = dataManager;
		try {
			// Uses the class-specific logger for the given interface instead of the data manager's
			// general logger.
			Logger clsLogger = dataManager.getClassSpecificJulLogger(iface);
			ObjectEqualityLockManager<ArrayTools.ByteArrayWrapper> blobPoolSynchronisation = new ObjectEqualityLockManager<ArrayTools.ByteArrayWrapper>("BlobPoolInsertion", clsLogger);
			this.blobPoolSynchronisation = blobPoolSynchronisation;
		} catch (InvocationTargetException ite) {
			String msg = "Cannot instantiate lock manager for synchronising insertion into the BLOB pool.";
			throw new InternalServiceException(msg, ite);
		}
	}

	/**
	 * Retrieves the DataSource if any is present
	 *
	 * @return the data source
	 */
	protected JDBCDataSource getDataSource() {
		return dataManager.getDataSource();
	}

	/**
	 * Retrieves the log manager if any is present.
	 *
	 * @return the log manager
	 */
	protected LogManager getDataLogManager() {
		return dataManager.getDataLogManager();
	}

	/**
	 * Creates a pair containing whether the corresponding value is set to null in the result set and the value itself.
	 *
	 * @param rs the result set holding the value
	 * @param type the data type of the value
	 *
	 * @return the pair containing if the value is null and the actual value
	 * @throws SQLException
	 */
	protected Pair<Boolean, Serializable> getValueFrom(ResultSet rs, AdeptDataType type) throws SQLException {

		Serializable value = null;

		String dbField = getDBField(type);

		switch (type) {

		case INTEGER:

			value = rs.getLong(dbField);

			break;

		case FLOAT:

			value = rs.getDouble(dbField);

			break;

		case STRING:

			value = SQLTools.getString(rs, dbField);

			break;

		case BOOLEAN:

			value = rs.getBoolean(dbField);

			break;

		case DATE:

			// DATE shares the IntegerValue column with INTEGER and is stored as epoch
			// milliseconds.
			value = new Date(rs.getLong(dbField));

			break;

		case URI:
			try (InputStream uriStream = rs.getBinaryStream(dbField)) {
				if (uriStream != null && !rs.wasNull()) {
					Object res = StreamTools.fromInputStream(uriStream);
					// Any deserialised object that is not a URI is rejected, as is an unknown
					// class.
					if (res instanceof URI uri) {
						value = uri;
					} else {
						String msg = "Object in database is not of type URI as it should be.";
						throw new InternalServiceException(msg);
					}
				}
			} catch (ClassNotFoundException e) {
				String msg = "Object in database is not of type URI as it should be.";
				throw new InternalServiceException(msg, e);
			} catch (IOException e) {
				String msg = "IOException occurred.";
				throw new InternalServiceException(msg, e);
			}
			break;

		case USERDEFINED:

			String udtName = rs.getString("udtName");

			try (InputStream udtStream = rs.getBinaryStream(dbField)) {
				InputStream is = null;
				// A missing UDT BLOB is read as an empty stream so the value object can still be
				// built with its type name.
				if (udtStream != null && !rs.wasNull()) {
					is = udtStream;

				} else {
					is = new ByteArrayInputStream(new byte[0]);
				}
				value = new ADEPT2UDTValue(is, udtName);
			} catch (IOException e) {
				String msg = "IOException occurred.";
				throw new InternalServiceException(msg, e);
			}

			break;

		default:
			// Any type outside the handled ones is treated as a programming error.
			throw new AssertionError(type);
		}

		// wasNull refers to the last column read, which is the value column for every type. For
		// USERDEFINED the udtName read comes before it, so it does not affect this flag.
		boolean isNull = rs.wasNull();

		// necessary to handle nullable UDTs
		if (isNull && AdeptDataType.USERDEFINED != type) {
			value = null;
		}

		return new Pair<Boolean, Serializable>(isNull, value);
	}

	/**
	 * Helper method to simplify setting parameters to a prepared statement dependent on the expected type of the data element.
	 * Note that any (data element) value not having the expected type will be set to NULL in the database.
	 *
	 * @param value Value to be set.
	 * @param expectedType Expected type of the data element.
	 * @param insertElemStmt Prepared statement for which to set parameters.
	 * @param offset Position from which to start shifting.
	 * @param setUdtType Determines whether to set UDT type name as well when value is of UDT type.
	 * @return ID of the BLOB value (if UDT is stored in the BLOB pool) or {@code null}, otherwise.
	 * @throws SQLException
	 * @throws IOException
	 */
	protected Long setParametersForValue(Object value, AdeptDataType expectedType, ExtendedPreparedStatement insertElemStmt, int offset, boolean setUdtType) throws SQLException, IOException {

		Long blobId = null;

		// Every slot is always bound, to a value or to NULL, so a reused statement never carries
		// parameters from an earlier row. A value whose Java type does not fit expectedType ends
		// up NULL in all slots.
		if (expectedType == AdeptDataType.BOOLEAN && value instanceof Boolean) {
			// Parameter index is offset plus the slot constant. For example, with offset 3 the
			// Boolean goes to 3, the BLOB ID to 8 and the UDT type name to 9.
			insertElemStmt.setBoolean(offset + BOOLEANVALUE, (Boolean) value);
		} else {
			insertElemStmt.setNull(offset + BOOLEANVALUE);
		}

		if (expectedType == AdeptDataType.INTEGER && value instanceof Long) {
			insertElemStmt.setLong(offset + INTEGERVALUE, (Long) value);
		} else if (expectedType == AdeptDataType.DATE && value instanceof Date) {
			// A Date is stored in the same integer slot as INTEGER values, as milliseconds from
			// getTime().
			insertElemStmt.setLong(offset + INTEGERVALUE, ((Date) value).getTime());
		} else {
			insertElemStmt.setNull(offset + INTEGERVALUE, Types.BIGINT);
		}

		if (expectedType == AdeptDataType.FLOAT && value instanceof Double) {
			insertElemStmt.setDouble(offset + FLOATVALUE, (Double) value);
		} else {
			insertElemStmt.setNull(offset + FLOATVALUE, Types.DOUBLE);
		}
		if (expectedType == AdeptDataType.STRING && value instanceof String) {
			insertElemStmt.setString(offset + STRINGVALUE, (String) value);
		} else {
			insertElemStmt.setNull(offset + STRINGVALUE, Types.VARCHAR);
		}
		if (AdeptDataType.URI == expectedType && value instanceof URI) {
			insertElemStmt.setBytes(offset + URIVALUE, StreamTools.toByteArray((Serializable) value));
		} else {
			insertElemStmt.setNull(offset + URIVALUE);
		}
		if (AdeptDataType.USERDEFINED == expectedType && value instanceof UDTValue udt) {
			// Passing -1 as the default size means "unknown". The pooled BLOB ID is both bound and
			// returned to the caller.
			blobId = insertOrRetrieveBlobValue(insertElemStmt.getConnection(), udt.getInputStream(), udt.getSize(-1L));
			insertElemStmt.setLong(offset + BLOB_ID, blobId);

			if (setUdtType) {
				// could be null, but that is OK
				insertElemStmt.setString(offset + UDT_TYPE_NAME, udt.getUserDefinedType());
			}
		} else {
			insertElemStmt.setNull(offset + BLOB_ID, Types.BIGINT);
		}

		// The UDT type slot exists only when setUdtType is true. In that case it is nulled for
		// every non-UDT value, so callers without it must not expect a seventh slot.
		if (setUdtType && !(expectedType == AdeptDataType.USERDEFINED && value instanceof UDTValue)) {
			insertElemStmt.setNull(offset + UDT_TYPE_NAME, Types.VARCHAR);
		}

		return blobId;
	}

	/**
	 * Insert a value as a pooled BLOB into the database, if it is not present there, yet and returns its ID or retrieves the
	 * ID of the already existing BLOB.
	 *
	 * @param con Database connection to use for checking for an already poled BLOB.
	 * @param value Byte array of which to get the ID for.
	 * @return ID of the BLOB from the data manager BLOB pool.
	 * @throws IOException When writing the BLOB to the temporary storage failed.
	 * @throws SQLException
	 */
	protected long insertOrRetrieveBlobValue(ExtendedConnection con, byte[] value) throws IOException, SQLException {

		long blobId;

		// An empty array maps to ID 0 without touching the database.
		if (value.length == 0) {
			blobId = DbDataManager.EMPTY_BLOB_ID;
		} else {
			try (InputStream is = new ByteArrayInputStream(value)) {
				blobId = insertOrRetrieveBlobValue(con, is, value.length);
			}
		}

		return blobId;
	}

	/**
	 * Insert a value as a pooled BLOB into the database, if it is not present there, yet and returns its ID or retrieves the
	 * ID of the already existing BLOB.
	 * Consider providing the size if known by using {@link #insertOrRetrieveBlobValue(ExtendedConnection, InputStream, long)}.
	 *
	 * @param con Database connection to use for checking for an already poled BLOB.
	 * @param value Input stream of which to get the ID for.
	 * @return ID of the BLOB from the data manager BLOB pool.
	 * @throws IOException When writing the BLOB to the temporary storage failed.
	 * @throws SQLException
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected long insertOrRetrieveBlobValue(ExtendedConnection con, InputStream value) throws IOException, SQLException {
		// A size of -1 tells the pooling method that the stream length is unknown.
		return insertOrRetrieveBlobValue(con, value, -1);
	}

	/**
	 * Insert a value as a pooled BLOB into the database, if it is not present there, yet and returns its ID or retrieves the
	 * ID of the already existing BLOB.
	 * 
	 * @param con Database connection to use for checking for an already poled BLOB.
	 * @param value Input stream of which to get the ID for. Note that the stream is closed from the outside!
	 * @param size Size of the stream in bytes. Use -1 if not known.
	 * @return ID of the BLOB from the data manager BLOB pool.
	 * @throws IOException When writing the BLOB to the temporary storage failed.
	 * @throws SQLException
	 */
	protected long insertOrRetrieveBlobValue(ExtendedConnection con, InputStream value, long size) throws IOException, SQLException {

		// Long.MIN_VALUE marks "no pooled row found yet"; the insert-or-update branch below relies
		// on no pooled BLOB ever having this ID.
		long blobId = Long.MIN_VALUE;

		RereadableContent rc;
		// The content is buffered so that it can be read twice, once for the SHA-512 hash and once
		// for the insert. The builder is closed right after build, and the built content is closed
		// by the next try block.
		try (RereadableContentBuilder rcb = new RereadableContentBuilder(size)) {
			rc = rcb.tempFileTag(dataManager.getUniqueNodeName()).data(value).build();
		}

		try (RereadableContent tempInput = rc) {
			// Empty content is never pooled or locked and always maps to the reserved ID 0,
			// matching the byte-array overload.
			if (0L == tempInput.getSize()) {

				blobId = DbDataManager.EMPTY_BLOB_ID;
			} else {
				// ByteArrayWrapper wraps the hash value to override equals and hash code, since only in that way one can
				// use an object lock manager
				final byte[] hash = tempInput.getSHA512Hash();
				final ByteArrayWrapper baw = new ByteArrayWrapper(hash);

				// Since we want to pool BLOB values, we cannot transactionally lock the entry, because the corresponding
				// row in DM_blobPool does not exist before. So we have to lock using an additional locking structure.
				try {
					// The lock is keyed by content hash, so threads storing the same bytes run one
					// at a time while different content runs in parallel. The lock manager is an
					// instance field, so this only coordinates threads that share this
					// DbDataAccess instance.
					blobPoolSynchronisation.getLockForObject(true, baw);
					try {
						try (IoTools.Quiet<PreparedStatement> qsb = IoTools.quiet(logger, con.prepareStatement("SELECT ID_, hash, blob FROM DM_BlobPool WHERE hash = ?"))) {
							PreparedStatement selBlb = qsb.getWrapped();
							// Only one row is read per hash, so equal content always maps to the
							// first matching pool entry.
							selBlb.setMaxRows(1);
							selBlb.setBytes(1, hash);

							try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, selBlb.executeQuery())) {
								ResultSet rs = qrs.getWrapped();
								if (rs.next()) {
									blobId = rs.getLong("ID_");
								}
							}

							// Insert BLOB if not already existing, else update the "last stored" column, only.
							if (Long.MIN_VALUE == blobId) {
								blobId = con.nextID("DM_BlobId");
								try (IoTools.Quiet<PreparedStatement> qib = IoTools.quiet(logger, con.prepareStatement("INSERT INTO DM_BlobPool(ID_, hash, blob, lastStored) VALUES(?, ?, ?, CURRENT_TIMESTAMP)"))) {
									PreparedStatement insBlb = qib.getWrapped();
									try (InputStream is = tempInput.getInputStream()) {
										insBlb.setLong(1, blobId);
										insBlb.setBytes(2, hash);
										insBlb.setBinaryStream(3, is, tempInput.getSize());
										insBlb.executeUpdate();
									}
								}
							} else {
								try (IoTools.Quiet<PreparedStatement> qub = IoTools.quiet(logger, con.prepareStatement("UPDATE DM_BlobPool SET lastStored = CURRENT_TIMESTAMP WHERE ID_ = ?"))) {
									PreparedStatement updBlb = qub.getWrapped();
									updBlb.setLong(1, blobId);
									updBlb.executeUpdate();
								}
							}
						}

						// Commits while still holding the hash lock, so the next thread waiting on
						// the same hash sees the new row and reuses it instead of inserting a
						// duplicate. This also commits any other pending work on the caller's
						// connection.
						con.commit();
					} finally {
						// Always ensure that the lock is unlocked, even upon failures.
						try {
							blobPoolSynchronisation.unlockObject(true, baw);
						} catch (LockException le) {
							String msg = "Cannot unlock the following hash, since apparently the current thread does not have the lock. This is a programming error, since the thread acquired the lock recently.\n";
							msg += baw.toString();
							throw new InternalServiceException(msg, le);
						}
					}
				} catch (InterruptedException ie) {
					String msg = "Interrupted while waiting to lock for inserting/retrieving a pooled BLOB.";
					throw new InternalServiceException(msg, ie);
				}
			}
		}

		return blobId;
	}

	/**
	 * Checks if a data element exists in the database with the expected type.
	 *
	 * @param con The database connection to use.
	 * @param instanceID The UUID of the instance to check.
	 * @param instanceLogID The ID of the instance log to check.
	 * @param dataElementID The ID of the data element that should be checked.
	 * @param expectedType The expected type of the data element.
	 * @return {@code true}, if a data element exists in the database with the expected type, {@code false} otherwise.
	 * @throws InvalidDataTypeException
	 */
	protected boolean checkDataElementAndType(Connection con, UUID instanceID, UUID instanceLogID, int dataElementID, AdeptDataType expectedType) throws InvalidDataTypeException {

		boolean ret = false;

		try {
			// The statement is created per call and closed right after the check.
			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement("SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?"))) {
				ret = checkDataElementAndType(qps.getWrapped(), instanceID, instanceLogID, dataElementID, expectedType);
			}
		} catch (SQLException e) {
			String msg = "Database access failed when checking data element and type.";
			throw new InternalServiceException(msg, e);
		}

		return ret;
	}

	/**
	 * Checks if a data element exists in the database with the expected type.
	 *
	 * @param stmt Query to retrieve the data type.
	 * @param instanceID The UUID of the instance to check.
	 * @param instanceLogID The ID of the instance log to check.
	 * @param dataElementID The ID of the data element that should be checked.
	 * @param expectedType The expected type of the data element.
	 * @return {@code true}, if a data element exists in the database with the expected type, {@code false} otherwise.
	 * @throws InvalidDataTypeException
	 */
	protected boolean checkDataElementAndType(PreparedStatement stmt, UUID instanceID, UUID instanceLogID, int dataElementID, AdeptDataType expectedType) throws InvalidDataTypeException {

		try {
			// The key columns are bound from instanceLogID's high and low bits. instanceID is only
			// used in the exception.
			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());
			stmt.setInt(3, dataElementID);

			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
				ResultSet rs = qrs.getWrapped();

				boolean exists = rs.next();
				// A type mismatch throws instead of returning false, so false always means the
				// data element does not exist.
				if (exists) {
					AdeptDataType actualType = AdeptDataType.valueOf(rs.getInt("dataType"));
					if (actualType != expectedType) {
						throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualType);
					}
					return true;
				} else {
					return false;
				}
			}
		} catch (SQLException e) {
			String msg = "Database access failed when checking data element and type.";
			throw new InternalServiceException(msg, e);
		}
	}

	/**
	 * Creates a new savepoint, something like sp_[node]:[iteration].
	 *
	 * @param session Ảdept2 session
	 * @param con Connection to use.
	 * @param savepoint Savepoint to overwrite. If {@code null}, the unnamed savepoint will be addressed.
	 * @param instanceLogId ID of the instance log for the newly created savepoint.
	 * @param nodeId ID of the node in the instance schema for which the new savepoint is set.
	 * @param iteration Number of iterations of the corresponding loop.
	 * @return Savepoint ID and whether the savepoint existed already.
	 * @throws SQLException
	 */
	protected Pair<Long, Boolean> createSavepoint(SessionToken session, ExtendedConnection con, String savepoint, UUID instanceLogId, int nodeId, int iteration) throws SQLException {

		// Unnamed savepoints need a separate query, because "savepointName = ?" bound to null
		// never matches in SQL. Both variants pick the newest savepoint by createTime. All three
		// statements are closed in reverse order after use.
		try (IoTools.Quiet<PreparedStatement> qSelSp = savepoint != null ? IoTools.quiet(logger, con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ? ORDER BY sp.createTime DESC")) : IoTools.quiet(logger, con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL ORDER BY sp.createTime DESC"))) {
			try (IoTools.Quiet<PreparedStatement> qInsSp = IoTools.quiet(logger, con.prepareStatement("INSERT INTO DM_Savepoint (ID_,  instanceID_hi, instanceID_lo, nodeID, iteration, createTime, agent, orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)"))) {
				try (IoTools.Quiet<PreparedStatement> qUpdSp = IoTools.quiet(logger, con.prepareStatement("UPDATE DM_Savepoint SET createTime = ?, agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?"))) {

					PreparedStatement selSp = qSelSp.getWrapped();
					PreparedStatement insSp = qInsSp.getWrapped();
					PreparedStatement updSp = qUpdSp.getWrapped();

					return createSavepoint(session, con, selSp, insSp, updSp, savepoint, instanceLogId, nodeId, iteration);
				}
			}
		}
	}

	/**
	 * Creates a new savepoint, something like sp_[node]:[iteration].
	 *
	 * @param session Ảdept2 session
	 * @param con Connection to use.
	 * @param selSp Query to check whether a given savepoint already exists.
	 * @param insertSp Statement to use when persisting a new savepoint in the database.
	 * @param updateSp Statement to use when "updating" an existing savepoint with the same name.
	 * @param savepoint Savepoint to overwrite. If {@code null}, the unnamed savepoint will be used.
	 * @param instanceLogId ID of the instance log for the newly created savepoint.
	 * @param nodeId ID of the node in the instance schema for which the new savepoint is set.
	 * @param iteration Number of iterations of the corresponding loop.
	 * @return Savepoint ID and whether the savepoint existed already.
	 * @throws SQLException
	 */
	protected Pair<Long, Boolean> createSavepoint(SessionToken session, ExtendedConnection con, PreparedStatement selSp, PreparedStatement insertSp, PreparedStatement updateSp, String savepoint, UUID instanceLogId, int nodeId, int iteration) throws SQLException {

		QualifiedAgent agent = dataManager.getTopLevelAgent(session);
		Timestamp now = new Timestamp(System.currentTimeMillis());

		selSp.setLong(1, instanceLogId.getMostSignificantBits());
		selSp.setLong(2, instanceLogId.getLeastSignificantBits());
		selSp.setInt(3, nodeId);
		selSp.setInt(4, iteration);
		// Only the named-savepoint query has a fifth parameter, so it must not be bound for the
		// unnamed one.
		if (null != savepoint) {
			selSp.setString(5, savepoint);
		}
		selSp.setMaxRows(1);

		// Query existing savepoint, if present
		try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, selSp.executeQuery())) {
			ResultSet rs = qrs.getWrapped();

			long id;
			boolean exists = rs.next();
			// An existing savepoint keeps its ID but gets a new time, agent and org position, and
			// is reset to invalid (valid = 0), just like a freshly inserted one.
			if (exists) {
				id = rs.getLong(1);

				// Timestamps are written with a UTC calendar so stored times do not depend on the
				// JVM time zone.
				updateSp.setTimestamp(1, now, JDBCTools.createUTCCalendar());
				updateSp.setLong(2, agent.getAgentID());
				updateSp.setLong(3, agent.getOrgPositionID());
				updateSp.setLong(4, id);

				updateSp.executeUpdate();
			} else {
				id = con.nextID("DM_SavepointId");

				insertSp.setLong(1, id);
				insertSp.setLong(2, instanceLogId.getMostSignificantBits());
				insertSp.setLong(3, instanceLogId.getLeastSignificantBits());
				insertSp.setInt(4, nodeId);
				insertSp.setInt(5, iteration);
				insertSp.setTimestamp(6, now, JDBCTools.createUTCCalendar());
				insertSp.setLong(7, agent.getAgentID());
				insertSp.setLong(8, agent.getOrgPositionID());
				insertSp.setString(9, savepoint);

				insertSp.executeUpdate();
			}
			// Commits in both branches on the connection the statements belong to. The pair
			// returned is (savepoint ID, whether it already existed).
			insertSp.getConnection().commit();

			return new Pair<Long, Boolean>(id, exists);
		}
	}

	/**
	 * Returns the name of the database field in which the value for a data element of the given
	 * type is stored.
	 *
	 * @param type the type of the data element.
	 * @return database field name.
	 */
	protected String getDBField(AdeptDataType type) {

		// Unknown types yield null. INTEGER and DATE share the IntegerValue column.
		String ret = null;

		switch (type) {
		case INTEGER:
		case DATE:

			ret = "IntegerValue";

			break;

		case FLOAT:

			ret = "FloatValue";

			break;

		case STRING:

			ret = "StringValue";

			break;

		case BOOLEAN:

			ret = "BooleanValue";

			break;

		case URI:

			ret = "uriValue";

			break;

		case USERDEFINED:

			ret = "blob";

			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * Returns a String representation for the given data type.
	 *
	 * @param type the type of the corresponding data read link.
	 * @return String representation for data type; if no valid type is given,
	 *         null is returned.
	 */
	protected static String getTypeRepresentation(AdeptDataType type) {

		switch (type) {
		case INTEGER:
			return "Integer";
		case FLOAT:
			return "Float";
		case STRING:
			return "String";
		case BOOLEAN:
			return "Boolean";
		case DATE:
			return "Date";
		case URI:
			return "URI";
		default:
			// USERDEFINED has no string form and returns null here, so getType maps every unknown
			// string back to USERDEFINED.
			return null;
		}
	}

	/**
	 * Returns the type represented by the specified string.
	 *
	 * @param typeRepresentation string representation of the type.
	 * @return type; if no known type representation is given, the user-defined
	 *         type is returned.
	 */
	protected static AdeptDataType getType(String typeRepresentation) {

		// Fails on a null argument. Comparison is exact and case-sensitive, so "integer" would
		// come back as USERDEFINED.
		if (typeRepresentation.equals(getTypeRepresentation(BOOLEAN))) {
			return BOOLEAN;
		} else if (typeRepresentation.equals(getTypeRepresentation(FLOAT))) {
			return FLOAT;
		} else if (typeRepresentation.equals(getTypeRepresentation(INTEGER))) {
			return INTEGER;
		} else if (typeRepresentation.equals(getTypeRepresentation(STRING))) {
			return STRING;
		} else if (typeRepresentation.equals(getTypeRepresentation(DATE))) {
			return DATE;
		} else if (typeRepresentation.equals(getTypeRepresentation(URI))) {
			return URI;
		} else {
			// either is a UDT or a programming error, so we return UDT here
			return USERDEFINED;
		}
	}

}
