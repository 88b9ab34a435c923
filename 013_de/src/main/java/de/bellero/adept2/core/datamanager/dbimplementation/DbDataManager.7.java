package de.bellero.adept2.core.datamanager.dbimplementation;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataElement;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveExternalValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DeleteData defaults to true, so data is removed completely rather than moved to the archive
 * database.
 */
@ConfigurationDescription(properties = {
		@Property(name = "DeleteData", type = Type.BOOLEAN, defaultValue = "true",// to false -> archive
				description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."),
		@Property(name = "CacheSize", type = Type.LONG, defaultValue = "100000",
				description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. "
						+ "If this value is 0 or less, no caching will be used. Whether caching applies "
						+ "and how the size is used(for instance the size specifies the whole cache or the size per cached object type) "
						+ "depends on the used storage implementation."),
		@Property(name = "InitialServerStreamAliveTime", type = Type.LONG, defaultValue = "80000",// 80s
				description = "The time in milliseconds to keep server streams of the data manager "
						+ "alive after creating it and without accessing it. "
						+ "The server stream holds a wrapped input stream open."),
		@Property(name = "ServerStreamAliveTimeExtension", type = Type.LONG, defaultNull = true,
				restrictions = "range: 0 to x",
				description = "The time in milliseconds to extend the time a server stream will be kept "
						+ "alive after each access. If this is not configured, the initial alive time will be used for extension."),
		@Property(name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')",
				description = "The SAR specifying the users that may retrieve the data values of all instances."),
		@Property(name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}",
				description = "The configuration value enforcing the usage of old BLOB values, that continue using "
						+ "the BLOB values within the tables even after the BLOB pool has been created and filled. "
						+ "Do not use this unless you know what you are doing!"),
		@Property(name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}",
				description = "The configuration value enforcing the BLOB migration within memory. "
						+ "Do not use this unless you know what you are doing!"),
		@Property(name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}",
				description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, "
						+ "that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. "
						+ "Do not use this unless you know what you are doing!"),
		@Property(name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}",
				description = "The amount of concurrent BLOB value table migrations. The default is 1. "
						+ "Do not use this unless you know what you are doing!"),
		@Property(name = "MaxCleanupPoolSize", type = Type.INT, defaultValue = "10",
				description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."),
		@Property(name = "GeneralCleanupPoolPeriod", type = Type.INT, defaultValue = "3600",
				description = "The time in seconds between two runs of the general BLOB pool cleanup. "
						+ "A cleanup for a specific BLOB will be unaffected and run immediately. "
						+ "General cleanups are triggered in case one or several BLOB values "
						+ "are potentially no longer required but the concrete value cannot be determined. "
						+ "Setting this value too low will fire a lot of complex SQL updates, "
						+ "setting it too high may lead to the updates running very long due to deleting many rows.")
		}
)
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {

	protected DbSessionStateManager sessionStateManager;

	// Null when no BLOB migration is running. loadUnsavedSavepoints chooses its query based on
	// this.
	protected AtomicBoolean terminateMigration;

	// Loads the savepoints of the instance log together with their BLOBs and parameters. The
	// result holds names in savepoint ID order, BLOBs keyed by name, and parameter maps keyed by
	// savepoint name.
	private Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> loadUnsavedSavepoints(
			UUID logId,
			ExtendedConnection con)
			throws SQLException {
		Map<Long, String> savepointNamesById = new HashMap<>();
		List<String> savepointNames = new ArrayList<>();
		Map<String, byte[]> savepointBlobs = new HashMap<>();
		// Sentinel for "no savepoint seen yet", so the first parameter row always opens a new map,
		// as long as no savepoint ID equals this value.
		long spId = Integer.MIN_VALUE;

		boolean found = false;
		// A non-null terminateMigration is taken to mean a BLOB migration is running. Only then is
		// the older sessionState column selected as well.
		boolean migrationRunning = terminateMigration != null;
		try (IoTools.Quiet<PreparedStatement> qps = migrationRunning
				? IoTools
						.quiet(logger,
								con.prepareStatement(
										"SELECT " +
												"s.ID_, s.savepointName, bp.blob, s.sessionState " +
												"FROM DM_IdcSavepoint s " +
												"JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ " +
												"LEFT OUTER JOIN DM_BlobPool bp ON s.blob_ID = bp.ID_ " +
												"WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? " +
												"ORDER BY s.ID_"))
				: IoTools.quiet(logger,
						con.prepareStatement(
								"SELECT " +
										"s.ID_, s.savepointName, bp.blob " +
										"FROM DM_IdcSavepoint s " +
										"JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ " +
										"LEFT OUTER JOIN DM_BlobPool bp ON s.blob_ID = bp.ID_ " +
										"WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? " +
										"ORDER BY s.ID_"));) {
			PreparedStatement pstmt = qps.getWrapped();
			// Hints the driver to fetch 50 rows per round trip.
			pstmt.setFetchSize(50);
			// The UUID is split into two longs: the most significant bits go to the _hi column,
			// the least significant to the _lo column.
			pstmt.setLong(1, logId.getMostSignificantBits());
			pstmt.setLong(2, logId.getLeastSignificantBits());

			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, pstmt.executeQuery());) {
				ResultSet rs = qrs.getWrapped();
				while (rs.next()) {
					found = true;
					long currSpId = rs.getLong("ID_");
					String sp = SQLTools.getString(rs, "savepointName", null);
					savepointNamesById.put(currSpId, sp);
					// Unnamed savepoints still get their BLOB and parameters stored but are left
					// out of the name list.
					if (sp != null) {
						savepointNames.add(sp);
					}
					byte[] value = rs.getBytes("blob");
					// While migrating, a BLOB that has not yet reached the pool may still sit in
					// sessionState, so that column is used when the pool join yields NULL. If both
					// are NULL the value stays null.
					if (migrationRunning && rs.wasNull()) {
						byte[] blobValue = rs.getBytes("sessionState");
						if (!rs.wasNull()) {
							value = blobValue;
						}
					}
					// The name may be null, which HashMap accepts as a key. A later row with the
					// same name overwrites the earlier BLOB.
					savepointBlobs.put(sp, value);
				}
			}
		}

		// No savepoint rows gives a result whose three parts are all null, not empty collections.
		if (!found) {
			return new Triple<>(null, null, null);
		}

		Map<String, Map<String, Serializable>> savepointParams = new HashMap<>();
		Map<String, Serializable> params = null;
		try (IoTools.Quiet<PreparedStatement> qps = IoTools
				.quiet(logger,
						con.prepareStatement(
								"SELECT " +
										"p.sp_ID, p.paramName, p.dataType, p.udtType AS udtName, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.uriValue, bp.blob " +
										"FROM DM_IdcSpParameter p " +
										"JOIN DM_InstanceDataContainer d ON p.sp_ID = d.ID_ " +
										"LEFT OUTER JOIN DM_BlobPool bp ON p.blob_ID = bp.ID_ " +
										"WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? " +
										"ORDER BY p.sp_ID"));) {
			PreparedStatement pstmt = qps.getWrapped();
			pstmt.setFetchSize(50);
			pstmt.setLong(1, logId.getMostSignificantBits());
			pstmt.setLong(2, logId.getLeastSignificantBits());

			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, pstmt.executeQuery());) {
				ResultSet rs = qrs.getWrapped();
				while (rs.next()) {
					long currSpId = rs.getLong(1);
					// Rows are ordered by sp_ID, so each savepoint's parameters arrive together
					// and one map per ID change is enough. An ID missing from savepointNamesById
					// yields a null key.
					if (currSpId != spId) {
						params = new HashMap<>();
						savepointParams.put(savepointNamesById.get(currSpId), params);
						spId = currSpId;
					}
					String paramName = rs.getString("paramName");

					Serializable value;

					int intType = rs.getInt("dataType");
					// A NULL data type stores the parameter with a null value without decoding any
					// value column.
					if (rs.wasNull()) {
						value = null;
					}
					else {
						AdeptDataType type = AdeptDataType.valueOf(intType);
						Pair<Boolean, Serializable> valuePair = sessionStateManager.getValueFrom(rs, type);
						if (!valuePair.getFirst()) {
							// We found a value
							value = valuePair.getSecond();
						}
						else {
							// Nothing more to be done
							value = null;
						}
					}
					params.put(paramName, value);
				}
			}
		}
		return new Triple<>(savepointNames, savepointBlobs, savepointParams);
	}

	/**
	 * Deletes the instance data container of the designated instance log
	 * together with its parameters, user attributes, plugins and savepoints.
	 */
	private void deleteInstanceDataContainer(UUID instanceLogID, ExtendedConnection con) throws SQLException {
		// Sentinel for "no container found". If several rows match, only the first ID is used.
		long id = Long.MIN_VALUE;
		try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger,
				con.prepareStatement("SELECT ID_ FROM DM_InstanceDataContainer "
						+ "WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?"));) {
			PreparedStatement stmt = qps.getWrapped();
			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());
			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery());) {
				ResultSet rs = qrs.getWrapped();
				if (rs.next()) {
					id = rs.getLong(1);
				}
			}
		}

		// Exit early if nothing is found
		if (Long.MIN_VALUE == id) {
			return;
		}

		// Every delete uses the ID read beforehand, so removing the container row first does not
		// lose the key for the child tables.
		String[] dels = new String[] {
				"DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?",

				"DELETE FROM DM_IdcParameter WHERE idc_ID = ?",
				"DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?",
				"DELETE FROM DM_IdcPlugin WHERE idc_ID = ?",
				"DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?"
		};

		for (String del : dels) {
			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(del));) {
				PreparedStatement stmt = qps.getWrapped();
				stmt.setLong(1, id);
				stmt.executeUpdate();
			}
		}

		// Only reached when a container was found, because the early return skips the pool
		// cleanup.
		cleanupBlobPool();
	}

	// Queues one insert with the log ID halves, the element ID, the type code and the UDT name.
	private void insertDataElement(UUID instanceLogID, DataElement elem, PreparedStatement insertDataElementStmt)
			throws SQLException {
		int dataElementID = elem.getID();

		// Clears the values of the previous batch entry so none carries over into this one.
		insertDataElementStmt.clearParameters();
		insertDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
		insertDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		insertDataElementStmt.setInt(3, dataElementID);
		AdeptDataType type = elem.getDataType();
		insertDataElementStmt.setInt(4, type.getCode());
		// Only user-defined types carry a UDT name. Every other type gets an explicit SQL NULL in
		// parameter 5.
		if (AdeptDataType.USERDEFINED == type) {
			insertDataElementStmt.setString(5, elem.getUDTName());
		}
		else {
			insertDataElementStmt.setNull(5, Types.VARCHAR);
		}

		// The row is only queued. The caller has to execute the batch for it to be written.
		insertDataElementStmt.addBatch();
	}

	private void deleteDataElement(UUID instanceLogID, int dataElementID,
			PreparedStatement deleteDataElementStmt) throws SQLException {

		deleteDataElementStmt.clearParameters();
		deleteDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
		deleteDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		deleteDataElementStmt.setInt(3, dataElementID);

		// The row is only queued. The caller has to execute the batch for the delete to take
		// effect.
		deleteDataElementStmt.addBatch();
	}

	// Reads all data elements of the instance with their savepoint and external value histories,
	// both ordered newest first.
	private List<DbArchiveDataElement> readDataElements(UUID instanceLogID, ExtendedConnection con) {
		try {
			List<DbArchiveDataElement> elements = new ArrayList<>();

			// The three statements are prepared once and reused for every data element found. The
			// value queries return the pool hash under the column name blob, not the BLOB content.
			try (IoTools.Quiet<PreparedStatement> qde = IoTools.quiet(logger,
					con.prepareStatement(
							"SELECT dataElementID, dataType, udtName FROM dataElements "
									+ "WHERE instanceID_hi = ? AND instanceID_lo = ?"));
					IoTools.Quiet<PreparedStatement> qvd = IoTools.quiet(logger,
							con.prepareStatement(
									"SELECT "
											+ "sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, sp.valid, "
											+ "dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue, bp.hash AS blob "
											+ "FROM DM_Savepoint sp "
											+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
											+ "LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_ "
											+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? "
											+ "ORDER BY sp.createTime DESC"));
					IoTools.Quiet<PreparedStatement> qevd = IoTools.quiet(logger,
							con.prepareStatement(
									"SELECT "
											+ "edv.createTime, edv.agent, edv.orgPosition, "
											+ "edv.isNull_, edv.BooleanValue, edv.IntegerValue, edv.FloatValue, edv.StringValue, edv.uriValue, bp.hash AS blob "
											+ "FROM externalDataValues edv "
											+ "LEFT OUTER JOIN DM_BlobPool bp ON edv.blob_ID = bp.ID_ "
											+ "WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ? "
											+ "ORDER BY createTime DESC"));) {
				PreparedStatement dataElementsStmt = qde.getWrapped();
				PreparedStatement dataValuesStmt = qvd.getWrapped();
				PreparedStatement dataExternalValuesStmt = qevd.getWrapped();

				dataElementsStmt.setFetchSize(50);
				dataExternalValuesStmt.setFetchSize(50);

				dataElementsStmt.setLong(1, instanceLogID.getMostSignificantBits());
				dataElementsStmt.setLong(2, instanceLogID.getLeastSignificantBits());

				try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, dataElementsStmt.executeQuery());) {
					ResultSet rs = qrs.getWrapped();
					while (rs.next()) {
						int dataElementID = rs.getInt("dataElementID");
						AdeptDataType type = AdeptDataType.valueOf(rs.getInt("dataType"));
						String userDefinedType = null;
						// The UDT name is read only for user-defined types and stays null for all
						// others.
						if (AdeptDataType.USERDEFINED == type) {
							userDefinedType = rs.getString("udtName");
						}

						// Fill dataValues
						List<DbArchiveDataValue> dataValues = readDataValues(instanceLogID, dataElementID, type, dataValuesStmt);

						// Fill externalValues
						List<DbArchiveExternalValue> externalValues = readExternalValues(instanceLogID, dataElementID, type,
								dataExternalValuesStmt);

						DbArchiveDataElement archiveElement = new DbArchiveDataElement(instanceLogID, dataElementID, type, userDefinedType,
								dataValues,
								externalValues);
						elements.add(archiveElement);
					}
				}
			}
			return elements;
		}
		catch (SQLException e) {
			// SQL failures are rethrown as the service's InternalServiceException. By then
			// try-with-resources has closed all statements and result sets.
			throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
		}
	}
}
