/*
 * Reads and writes the values of data elements of process instances, outside the control flow of
 * any process, in two separate stores: an append-only history of external values in
 * externalDataValues, and the savepoint-based values in DM_Savepoint and DM_DataValue, where only
 * savepoints marked valid count. Every public method brackets its work between
 * dataManager.sessionActive and dataManager.sessionFinished, and every query first maps the
 * instance ID to its log ID, whose two 64-bit halves key the rows. The typed public getters and
 * setters are thin wrappers: they pass an AdeptDataType to retrieveExternalValue,
 * storeValueExternal or retrieveLatestValue and cast what comes back. The two bulk methods,
 * getPublicDataContext and getInputDataContainer, prepare their statements once on one connection
 * and reuse them for each data element before building a container from the collected types and
 * values.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import static de.bellero.adept2.base.dbaccess.JDBCTools.createUTCCalendar;
import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of the process-unaware data context.
 *
 */
public class DbProcessUnAwareAccess extends DbDataAccess implements ProcessUnawareAccess {

	/**
	 * Factory used only by getPublicDataContext to build the returned ParameterDataContext.
	 */
	protected final ExecutionFactory exFact;

	public DbProcessUnAwareAccess(DbDataManager dataManager, ExecutionFactory exFact) {
		super(dataManager, ProcessUnawareAccess.class);
		this.exFact = exFact;
	}

	/**
	 * Reports whether the newest external value of the element was stored as NULL, reading only
	 * the isNull_ flag and not the value columns.
	 */
	@Override
	public boolean isExternalValueNull(SessionToken session, UUID instanceID, int dataElementID) {
		dataManager.sessionActive(session);

		try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(true))) {
			ExtendedConnection con = qCon.getWrapped();
			// Rows are keyed by the log ID, not the instance ID; its most significant bits go into
			// instanceID_hi and its least significant bits into instanceID_lo.
			UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			// prepare statement and get results
			String sql = "SELECT isNull_ AS nullVal FROM externalDataValues ev WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ? ORDER BY createTime DESC";

			boolean result;
			try (Quiet<PreparedStatement> qps = quiet(logger, con.prepareStatement(sql))) {
				PreparedStatement stmt = qps.getWrapped();
				// Together with ORDER BY createTime DESC, only the newest row is read; for rows
				// stored at times t1 < t2 the t2 row decides the answer.
				stmt.setMaxRows(1);
				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.setInt(3, dataElementID);

				try (Quiet<ResultSet> qrs = quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qrs.getWrapped();

					// Here a missing row is an error, while isLatestValueNull treats a missing row
					// as NULL.
					if (!rs.next()) {
						throw new InternalServiceException("Data element does not exist.");
					}

					result = rs.getBoolean("nullVal");
				}
			}
			// The read runs in a transaction that is committed before the connection closes; an
			// exception skips this commit.
			con.commit();
			return result;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving external NULL.", sqlException);
		} finally {
			// Runs on success and on every exception, so each sessionActive call above is matched
			// even when the query fails.
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * All typed external getters share this shape: fetch the newest external value for the
	 * expected type, then cast it.
	 */
	@Override
	public boolean retrieveExternalBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.BOOLEAN);

			// retrieveExternalValue never returns null, since it throws IllegalStateException for
			// a NULL or never-stored value, so this test only rejects a value of an unexpected
			// class.
			if (!(obj instanceof Boolean)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Boolean) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public Date retrieveExternalDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.DATE);

			if (!(obj instanceof Date)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Date) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public double retrieveExternalFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.FLOAT);

			if (!(obj instanceof Double)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Double) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public long retrieveExternalIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.INTEGER);

			if (!(obj instanceof Long)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Long) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public String retrieveExternalStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.STRING);

			if (!(obj instanceof String)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (String) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public UDTValue retrieveExternalUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.USERDEFINED);

			if (!(obj instanceof UDTValue)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (UDTValue) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Wraps the newest external UDT value in a ServerUDTInputStream using the data manager's
	 * initial alive time and extension.
	 */
	@Override
	public ServerUDTInputStream retrieveExternalUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		// The session bracket is taken by this inner call, so this method does not call
		// sessionActive itself.
		UDTValue value = retrieveExternalUDTValue(session, instanceID, dataElementID);

		// The try-with-resources closes the UDTValue when the block exits, on success as well; an
		// IOException from building the stream or from closing is wrapped with the UDT name, the
		// element ID in grouped form (12345 prints as 12,345) and the instance ID.
		try (UDTValue closeMe = value) {
			return new ServerUDTInputStream(closeMe, dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME, dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION);
		} catch (IOException ioe) {
			String msg = "Failed to retrieve input stream for the external value of the UDT '%1$s' (data element %2$,d, process instance %3$s).";
			msg = String.format(msg, value.getUserDefinedType(), dataElementID, instanceID);
			throw new InternalServiceException(msg, ioe);
		}
	}

	@Override
	public URI retrieveExternalURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.URI);

			if (!(obj instanceof URI)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (URI) obj;
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Records NULL by appending a new history row, so earlier external values stay in the table
	 * but are no longer the newest.
	 */
	@Override
	public void setNullExternal(SessionToken session, UUID instanceID, int dataElementID) {
		dataManager.sessionActive(session);

		// Writing methods request their connection with false and reading methods with true.
		try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(false))) {
			ExtendedConnection con = qCon.getWrapped();
			UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			// prepare statement, execute and persist
			String sql = "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, createTime, agent, orgPosition, "
					+ "isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID) "
					+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			try (Quiet<ExtendedPreparedStatement> qps = quiet(logger, con.prepareStatement(sql))) {
				ExtendedPreparedStatement stmt = qps.getWrapped();
				// Each history row records the top-level agent of the session and its
				// organisational position.
				QualifiedAgent qa = dataManager.getTopLevelAgent(session);
				Timestamp now = new Timestamp(System.currentTimeMillis());

				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.setInt(3, dataElementID);
				// createTime is written through a UTC calendar; reads pick the newest row by this
				// column.
				stmt.setTimestamp(4, now, createUTCCalendar());
				stmt.setLong(5, qa.getAgentID());
				stmt.setLong(6, qa.getOrgPositionID());
				// The NULL flag together with empty value columns 8 to 13 makes
				// retrieveExternalValue throw IllegalStateException for this element until a
				// non-null value is stored again.
				stmt.setBoolean(7, true);
				stmt.setNull(8);
				stmt.setNull(9, Types.BIGINT);
				stmt.setNull(10, Types.DOUBLE);
				stmt.setNull(11, Types.VARCHAR);
				stmt.setNull(12);
				stmt.setNull(13, Types.BIGINT);
				stmt.executeUpdate();
			}
			con.commit();
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when setting external NULL.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * The typed external setters differ only in the AdeptDataType passed on; storeValueExternal
	 * checks the element against that type before inserting.
	 */
	@Override
	public void storeBooleanExternal(SessionToken session, UUID instanceID, int dataElementID, boolean value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			// Primitive values are boxed to Object here; the columns to fill are then chosen by
			// the AdeptDataType argument.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.BOOLEAN, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeDateExternal(SessionToken session, UUID instanceID, int dataElementID, Date value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.DATE, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeFloatExternal(SessionToken session, UUID instanceID, int dataElementID, double value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.FLOAT, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeIntegerExternal(SessionToken session, UUID instanceID, int dataElementID, long value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.INTEGER, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeStringExternal(SessionToken session, UUID instanceID, int dataElementID, String value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.STRING, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeUDTExternal(SessionToken session, UUID instanceID, int dataElementID, UDTValue value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.USERDEFINED, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeURIExternal(SessionToken session, UUID instanceID, int dataElementID, URI value) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.URI, value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Reports whether the element's value in the newest valid savepoint is NULL; an element
	 * without any such value also counts as NULL.
	 */
	@Override
	public boolean isLatestValueNull(SessionToken session, UUID instanceID, int dataElementID) {
		dataManager.sessionActive(session);

		try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(true))) {
			ExtendedConnection con = qCon.getWrapped();

			String sql = "SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC";
			boolean ret;
			try (Quiet<PreparedStatement> qps = quiet(logger, con.prepareStatement(sql))) {
				// Passing a null log ID makes the helper resolve it through the statement's own
				// connection.
				ret = isLatestValueNull(qps.getWrapped(), instanceID, /*instanceLogID=*/null, dataElementID);
			}
			con.commit();
			return ret;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving whether the latest value is NULL.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Runs a prepared NULL query whose three parameters are the log ID halves and the element ID
	 * in that order; the bulk methods reuse one such statement for many elements.
	 */
	private boolean isLatestValueNull(PreparedStatement isNullStmt, UUID instanceID, UUID instanceLogID, int dataElementID) throws SQLException {
		if (instanceLogID == null) {
			instanceLogID = dataManager.getLogIDForInstanceID(isNullStmt.getConnection(), instanceID);
		}

		// Only the newest valid savepoint row is fetched, because the query sorts by sp.createTime
		// descending.
		isNullStmt.setMaxRows(1);
		isNullStmt.setLong(1, instanceLogID.getMostSignificantBits());
		isNullStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		isNullStmt.setInt(3, dataElementID);

		try (Quiet<ResultSet> qrs = quiet(logger, isNullStmt.executeQuery())) {
			ResultSet rs = qrs.getWrapped();
			// Defaults to true, so an element whose value appears in no valid savepoint is
			// reported as NULL rather than raising an error.
			boolean isNull = true;

			if (rs.next()) {
				isNull = rs.getBoolean("nullVal");
			}

			return isNull;
		}
	}

	/**
	 * All typed latest-value getters share this shape, reading from the newest valid savepoint
	 * instead of the external history.
	 */
	@Override
	public boolean retrieveLatestBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			// With no connection, no check statement and no log ID, retrieveLatestValue opens its
			// own connection, looks up the log ID and commits itself.
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.BOOLEAN);

			if (!(obj instanceof Boolean)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Boolean) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public Date retrieveLatestDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.DATE);

			if (!(obj instanceof Date)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Date) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public double retrieveLatestFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.FLOAT);

			if (!(obj instanceof Double)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Double) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public long retrieveLatestIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.INTEGER);

			if (!(obj instanceof Long)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (Long) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public String retrieveLatestStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.STRING);

			if (!(obj instanceof String)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (String) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public UDTValue retrieveLatestUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.USERDEFINED);

			if (!(obj instanceof UDTValue)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (UDTValue) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Same as the external variant: the UDTValue is closed when the block exits, and IOExceptions
	 * are wrapped with the UDT name, element ID and instance ID.
	 */
	@Override
	public ServerUDTInputStream retrieveLatestUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		UDTValue value = retrieveLatestUDTValue(session, instanceID, dataElementID);

		try (UDTValue closeMe = value) {
			return new ServerUDTInputStream(closeMe, dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME, dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION);
		} catch (IOException ioe) {
			String msg = "Failed to retrieve input stream for the latest value of the UDT '%1$s' (data element %2$,d, process instance %3$s).";
			msg = String.format(msg, value.getUserDefinedType(), dataElementID, instanceID);
			throw new InternalServiceException(msg, ioe);
		}
	}

	@Override
	public URI retrieveLatestURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);

		try {
			Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.URI);

			if (!(obj instanceof URI)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}

			return (URI) obj;
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving latest value.", sqlException);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Collects every public data element of the instance's template with its declared type, and
	 * the latest value of each that is not NULL, into a ParameterDataContext.
	 */
	@Override
	public ParameterDataContext getPublicDataContext(SessionToken session, Instance instance) {
		dataManager.sessionActive(session);

		try {
			Template template;
			Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			UUID instanceID = instance.getID();
			// The log ID is taken from the instance, so neither helper has to look it up again for
			// each element.
			UUID instanceLogID = instance.getLogID();
			Map<String, AdeptDataType> parameterTypes = new HashMap<>();
			
			try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(true))) {
				ExtendedConnection con = qCon.getWrapped();

				// prepare statements for checking data elements and NULL values
				String deSQL = "SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?";

				// Both statements are prepared once and reused for each element; the data element
				// statement is used only when an element has no savepoint value.
				try (Quiet<PreparedStatement> qde = quiet(logger, con.prepareStatement(deSQL)); 
					 Quiet<PreparedStatement> qnull = quiet(logger, con
								.prepareStatement("SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC"))) {
					template = instance.getTemplate();

					for (DataElement dataElement : template.getDataElements()) {
						if (dataElement.isPublic()) {
							String paramName = dataElement.getName();
							// The type is recorded even when the value is NULL, so the context
							// knows the parameter but holds no value for it.
							parameterTypes.put(paramName, dataElement.getDataType());

							if (!isLatestValueNull(qnull.getWrapped(), instanceID, instanceLogID, dataElement.getID())) {
								Serializable value;

								try {
									value = retrieveLatestValue(con, qde.getWrapped(), instanceID, instanceLogID, dataElement.getID(), dataElement.getDataType());
								} catch (InvalidDataTypeException invalidType) {
									// A single type mismatch aborts building the whole context,
									// unlike getInputDataContainer, which skips that element.
									throw new RuntimeException("InvalidDataTypeException while trying to create a data context.", invalidType);
								}

								parameters.put(paramName, value);
							}
						}
					}
				}

				con.commit();

				Logger lgr = dataManager.getClassSpecificJulLogger(ParameterDataContext.class);
				return exFact.createParameterDataContext(parameterTypes, parameters, null, null, null, lgr);
			} catch (SQLException sqlException) {
				throw new InternalServiceException("Database access failed when retrieving public data container.", sqlException);
			} finally {
				// This finally block runs after the return expression has been evaluated, so the
				// collected values are closed once the context has been created, and also when an
				// exception occurs.
				IoTools.closeLogged(logger, parameters.values());
			}
		} finally {
			dataManager.sessionFinished(session);
		}
		
	}

	/**
	 * Builds an input container for the requested element IDs only, looking each ID up in the
	 * instance's template.
	 */
	@Override
	public InputDataContainer getInputDataContainer(SessionToken session, Instance instance, Set<Integer> dataElementIDs) {
		dataManager.sessionActive(session);
		
		try {
			Template template = instance.getTemplate();
			// Both maps are sized to the number of requested IDs, each of which contributes at
			// most one entry to each map.
			Map<String, AdeptDataType> parameterTypes = new HashMap<String, AdeptDataType>(dataElementIDs.size());
			Map<String, Serializable> parameterValues = new HashMap<String, Serializable>(dataElementIDs.size());
			
			try {
				UUID instanceID = instance.getID();
				UUID instanceLogID = instance.getLogID();

				try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(true))) {
					ExtendedConnection con = qCon.getWrapped();

					String deSQL = "SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?";

					try (Quiet<PreparedStatement> qde = quiet(logger, con.prepareStatement(deSQL)); 
							Quiet<PreparedStatement> qnull = quiet(logger, con.prepareStatement("SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1 ORDER BY sp.createTime DESC"))) {
						for (Integer id : dataElementIDs) {
							DataElement dataElement = template.getDataElement(id);

							try {
								// A value is read only when the NULL check finds a non-NULL entry;
								// a NULL element contributes only its type.
								if (!isLatestValueNull(qnull.getWrapped(), instanceID, instanceLogID, id)) {
									Serializable value = retrieveLatestValue(con, qde.getWrapped(), instanceID, instanceLogID, id, dataElement.getDataType());
									parameterValues.put(dataElement.getName(), value);
								}

								// The type is added after the value read, so an element whose
								// stored type differs from its declared type ends up in neither
								// map.
								parameterTypes.put(dataElement.getName(), dataElement.getDataType());
							} catch (InvalidDataTypeException invalidType) {
								String msg = "The data type '%s' of data element '%s' (%d) does not match the stored type '%s'. Ignoring this data element.";
								msg = String.format(msg, dataElement.getDataType(), dataElement.getName(), id, invalidType.getActualDataType());
								// The mismatch is logged as a warning with the declared and stored
								// types, and the loop continues with the next ID.
								logger.log(Level.WARNING, msg, invalidType);
							}
						}
					}

					con.commit();

					Logger lgr = dataManager.getClassSpecificJulLogger(InputDataContainer.class);
					return new SimpleInputDataContainer(parameterTypes, parameterValues, lgr);
				} catch (SQLException sqlException) {
					throw new InternalServiceException("Database access failed when retrieving input data container.", sqlException);
				}
			} finally {
				// Closes each collected value after the container has been built or after an
				// exception, as in getPublicDataContext.
				IoTools.closeLogged(logger, parameterValues.values());
			}
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * Fetches the newest external value of an element and checks its declared type; it returns
	 * only a non-null value and otherwise throws.
	 */
	private Object retrieveExternalValue(UUID instanceID, int dataElementID, AdeptDataType expectedType) throws InvalidDataTypeException {
		try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(true))) {
			ExtendedConnection con = qCon.getWrapped();
			UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			// prepare statement and get results
			String sql = "SELECT ev.isNull_, ev.BooleanValue, ev.IntegerValue, ev.FloatValue, ev.StringValue, ev.uriValue, bp.blob, de.dataType, de.udtName "
					+ "FROM dataElements de JOIN externalDataValues ev ON de.instanceID_hi = ev.instanceID_hi AND de.instanceID_lo = ev.instanceID_lo AND de.dataElementID = ev.dataElementID "
					+ "LEFT OUTER JOIN DM_BlobPool bp ON ev.blob_ID = bp.ID_ "
					+ "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ? ORDER BY createTime DESC";

			// The inner join with dataElements supplies the declared type and UDT name, and the
			// left outer join with DM_BlobPool keeps rows that reference no blob, leaving the blob
			// column NULL.
			try (Quiet<PreparedStatement> qps = quiet(logger, con.prepareStatement(sql))) {
				PreparedStatement stmt = qps.getWrapped();
				stmt.setMaxRows(1);
				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.setInt(3, dataElementID);

				try (Quiet<ResultSet> qrs = quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qrs.getWrapped();
					Object result = null;

					// With no row, the check separates an element that was never stored externally
					// from one that does not pass the check; a false result is reported as a
					// missing element.
					if (!rs.next()) {
						if (!checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
							throw new InternalServiceException("Data element does not exist.");
						}
					} else {
						// The integer type code in dataElements is mapped to an AdeptDataType and
						// compared with the type the caller asked for.
						AdeptDataType actualDataType = AdeptDataType.valueOf(rs.getInt("dataType"));

						if (actualDataType != expectedType) {
							throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
						}
						if (!rs.getBoolean("isNull_")) {
							// getValueFrom returns a pair whose second part is the value read from
							// the columns that match the expected type.
							result = getValueFrom(rs, expectedType).getSecond();
						}
					}

					// Reached with a null result both for a stored NULL and for an existing
					// element that has no external row yet.
					if (result == null) {
						throw new IllegalStateException("Data element value is null and cannot be returned.");
					}

					// The commit happens only on this success path; any exception leaves the
					// connection closed without it.
					con.commit();
					return result;
				}
			}
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when retrieving external value.", sqlException);
		}
	}

	/**
	 * Appends a non-NULL external value after checking the element against the expected type; the
	 * insert is committed on success.
	 */
	private void storeValueExternal(UUID instanceID, int dataElementID, QualifiedAgent agent, AdeptDataType expectedType, Object value) throws InvalidDataTypeException {
		// NULL cannot be stored through this path; setNullExternal writes explicit NULLs.
		ArgChecks.notNull(value, "value");

		try (Quiet<ExtendedConnection> qCon = quiet(logger, getDataSource().getConnection(false))) {
			ExtendedConnection con = qCon.getWrapped();
			UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			// check if data element exists and if it is of the expected type
			if (!checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
				// A false check is reported as a type mismatch with no actual type, whether the
				// element is missing or has a different declared type.
				throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, null);
			}

			// prepare statement, execute and persist
			String sql = "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, createTime, agent, orgPosition, "
					+ "isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID) "
					+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (Quiet<ExtendedPreparedStatement> qps = quiet(logger, con.prepareStatement(sql))) {
				ExtendedPreparedStatement stmt = qps.getWrapped();
				Timestamp now = new Timestamp(System.currentTimeMillis());

				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.setInt(3, dataElementID);
				stmt.setTimestamp(4, now, createUTCCalendar());
				stmt.setLong(5, agent.getAgentID());
				stmt.setLong(6, agent.getOrgPositionID());
				// The row is flagged non-NULL, and setParametersForValue fills the value columns
				// from index 8 onward according to expectedType.
				stmt.setBoolean(7, false);
				setParametersForValue(value, expectedType, stmt, 8, false);
				stmt.executeUpdate();
			}
			con.commit();
		} catch (SQLException sqlException) {
			throw new InternalServiceException("Database access failed when storing external value.", sqlException);
		} catch (IOException ioException) {
			// IOExceptions raised while the parameters are set or the insert is run are reported
			// as internal service failures.
			throw new InternalServiceException("IOException occurred.", ioException);
		}
	}

	/**
	 * Reads the element's value from the newest valid savepoint, either on a connection the caller
	 * passes in or on one it opens; a null instanceLogID or checkDe makes it resolve or prepare
	 * these itself.
	 */
	private Serializable retrieveLatestValue(ExtendedConnection con, PreparedStatement checkDe, UUID instanceID, UUID instanceLogID, int dataElementID, AdeptDataType expectedType)
			throws InvalidDataTypeException, SQLException {
		Serializable result = null;

		// an existing connection is used but not closed
		try (Quiet<ExtendedConnection> qCon = con == null
				? quiet(logger, getDataSource().getConnection(true))
				: quiet(logger, () -> false, con)) {
			ExtendedConnection eCon = qCon.getWrapped();
			// The log ID is looked up only when the caller did not supply it, which the bulk
			// methods avoid by passing the instance's log ID.
			if (instanceLogID == null) {
				instanceLogID = dataManager.getLogIDForInstanceID(eCon, instanceID);
			}

			// prepare statement and get results
			String sql = "SELECT dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue, bp.blob, de.dataType,de.udtName "
					+ "FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
					+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID "
					+ "LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_ " + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1 "
					+ "ORDER BY sp.createTime DESC";
			try (Quiet<PreparedStatement> qps = quiet(logger, eCon.prepareStatement(sql))) {
				PreparedStatement stmt = qps.getWrapped();
				// No row limit is set; only the first row, which belongs to the newest valid
				// savepoint, is read through rs.next.
				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.setInt(3, dataElementID);

				try (Quiet<ResultSet> qrs = quiet(logger, stmt.executeQuery())) {
					ResultSet rs = qrs.getWrapped();

					if (!rs.next()) {
						boolean deExists;

						// A caller's prepared data element statement is reused when given;
						// otherwise the check prepares its own query on the connection.
						if (checkDe != null) {
							deExists = checkDataElementAndType(checkDe, instanceID, instanceLogID, dataElementID, expectedType);
						} else {
							deExists = checkDataElementAndType(eCon, instanceID, instanceLogID, dataElementID, expectedType);
						}

						if (!deExists) {
							throw new InternalServiceException("Data element does not exist.");
						}
					} else {
						AdeptDataType actualDataType = AdeptDataType.valueOf(rs.getInt("dataType"));

						if (actualDataType != expectedType) {
							throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
						}

						// A NULL flag leaves result null, which the check below turns into an
						// IllegalStateException.
						if (!rs.getBoolean("isNull_")) {
							result = getValueFrom(rs, expectedType).getSecond();
						}
					}

					if (result == null) {
						throw new IllegalStateException("Data element value is null and cannot be returned.");
					}
				}
			}

			// A caller's connection is not committed here, so its transaction stays under the
			// caller's control, as in the bulk methods that commit after their loop.
			if (con == null) {
				eCon.commit();
			}
		} catch (SQLException sqlException) {
			// SQL failures from the caller's connection or its own are wrapped as
			// InternalServiceException.
			throw new InternalServiceException("Database access failed when retrieving external value.", sqlException);
		}

		// Always non-null here, since every path that leaves result null has thrown.
		return result;
	}
}
