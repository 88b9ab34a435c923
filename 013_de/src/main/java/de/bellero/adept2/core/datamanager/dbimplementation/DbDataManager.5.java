package de.bellero.adept2.core.datamanager.dbimplementation;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.io.IoTools;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Persists data containers across several tables. A container row in DM_InstanceDataContainer is
 * keyed by a sequence ID, and the savepoint, parameter, user attribute and plugin rows refer to it
 * through that ID.
 */
@ConfigurationDescription(
        properties = {
                // General
                @Property(
                        name = "DeleteData",
                        type = Type.BOOLEAN,
                        defaultValue = "true",
                        description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and "
                                + "will not get moved to the archive database."),
                @Property(
                        name = "CacheSize",
                        type = Type.LONG,
                        defaultValue = "100000",
                        description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching "
                                + "will be used. Whether caching applies and how the size is used(for instance the size specifies the whole cache or the "
                                + "size per cached object type) depends on the used storage implementation."),
                @Property(
                        name = "InitialServerStreamAliveTime",
                        type = Type.LONG,
                        defaultValue = "80000",
                        description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without "
                                + "accessing it. The server stream holds a wrapped input stream open."),
                @Property(
                        name = "ServerStreamAliveTimeExtension",
                        type = Type.LONG,
                        defaultNull = true,
                        restrictions = "range: 0 to x",
                        description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. If this is not "
                                + "configured, the initial alive time will be used for extension."),

                // Authorization configuration
                @Property(
                        name = "RetrieveDataValuesSar",
                        defaultValue = "Role(name='Supervisor')",
                        description = "The SAR specifying the users that may retrieve the data values of all instances."),

                // BLOB pool configuration
                @Property(name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}",
                          description = "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within "
                                  + "the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you are "
                                  + "doing!"),
                @Property(name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}",
                          description = "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what "
                                  + "you are doing!"),
                @Property(name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}",
                          description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right after "
                                  + "a BLOB value has been moved to the pool, it will be removed from the originating table. Do not use this unless "
                                  + "you know what you are doing!"),
                @Property(name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}",
                          description = "The amount of concurrent BLOB value table migrations. The default is 1. Do not use this unless you know "
                                  + "what you are doing!"),
                @Property(name = "MaxCleanupPoolSize", type = Type.INT, defaultValue = "10",
                          description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."),
                @Property(
                        name = "GeneralCleanupPoolPeriod",
                        type = Type.INT,
                        defaultValue = "3600",
                        description = "The time in seconds between two runs of the general BLOB pool cleanup. A cleanup for a specific BLOB will be "
                                + "unaffected and run immediately. General cleanups are triggered in case one or several BLOB values are potentially "
                                + "no longer required but the concrete value cannot be determined. Setting this value too low will fire a lot of "
                                + "complex SQL updates, setting it too high may lead to the updates running very long due to deleting many rows."), })
public class DbDataManager extends AbstractAuthenticatedService implements DataManager{

    /**
     * Provides methods to access the session states and parameters.
     */
    protected DbSessionStateManager sessionStateManager;

    /**
     * Retrieves the data element IDs for the specified instance identifier.
     *
     * @param instanceLogID
     *            The instance identifier.
     * @param con
     *            The database connection.
     * @return Returns the data element IDs.
     */
    private Set<Integer> getDataElements(UUID instanceLogID, Connection con) {
        try {
            Set<Integer> dataElements = new HashSet<>();

            try (IoTools.Quiet<PreparedStatement> quietStatement = IoTools
                    .quiet(logger, con.prepareStatement("SELECT dataElementID, dataType, udtName FROM dataElements WHERE instanceID_hi = ? AND "
                            + "instanceID_lo = ?"))) {
                PreparedStatement pstmt = quietStatement.getWrapped();
                // This only hints at the row count fetched per round trip; it does not limit the
                // result.
                pstmt.setFetchSize(50);
                // UUIDs are stored as two 64-bit columns, with the most significant bits in _hi
                // and the least significant in _lo.
                pstmt.setLong(1, instanceLogID.getMostSignificantBits());
                pstmt.setLong(2, instanceLogID.getLeastSignificantBits());
                try (IoTools.Quiet<ResultSet> quietResultSet = IoTools.quiet(logger, pstmt.executeQuery())) {
                    ResultSet rs = quietResultSet.getWrapped();

                    while (rs.next()) {
                        // getInt reads an SQL NULL as 0.
                        Integer value = rs.getInt("dataElementID");

                        // Duplicate IDs collapse in the set. If no rows match, the result is an
                        // empty set rather than null.
                        dataElements.add(value);
                    }
                }
            }
            catch (SQLException e) {
                throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
            }
            return dataElements;
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Persists one DataContainer for the specified instance.
     *
     * @param instanceLogID
     *            The ID of the instance.
     * @param dataContainer
     *            The container for the instance state.
     * @param con
     *            The database connection.
     * @throws SQLException
     *             Thrown if some DB operation fails.
     * @throws IOException
     *             Thrown if an IO error occurs.
     */
    private void storeInstanceDataContainer(UUID instanceLogID, DataContainer dataContainer, ExtendedConnection con) throws SQLException, IOException {
        // The container row, savepoints, parameters, user attributes and plugin data are written
        // in this order because every later table refers to dcId.
        try {
            long dcId;
            boolean isIdc;
            try (IoTools.Quiet<ExtendedPreparedStatement> quietStatement = IoTools.quiet(logger, con.prepareStatement(
                    "INSERT INTO DM_InstanceDataContainer(ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo,"
                            + "nodeId, nodeIteration, readOnly, isIdc) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {
                ExtendedPreparedStatement pstmt = quietStatement.getWrapped();
                // The ID is taken from the sequence before the insert because the savepoint,
                // parameter, user attribute and plugin rows all reference it as idc_ID.
                dcId = con.nextID("DM_InstDataContId");
                isIdc = dataContainer instanceof InstanceDataContainer;
                pstmt.setLong(1, dcId);
                pstmt.setLong(2, instanceLogID.getMostSignificantBits());
                pstmt.setLong(3, instanceLogID.getLeastSignificantBits());
                // Instance data containers are stored without instance, node and iteration. Only
                // the other containers fill columns 4 to 7.
                if (isIdc) {
                    pstmt.setNull(4, Types.BIGINT);
                    pstmt.setNull(5, Types.BIGINT);
                    pstmt.setNull(6, Types.INTEGER);
                    pstmt.setNull(7, Types.INTEGER);
                }
                else {
                    pstmt.setLong(4, dataContainer.getInstanceID().getMostSignificantBits());
                    pstmt.setLong(5, dataContainer.getInstanceID().getLeastSignificantBits());
                    pstmt.setInt(6, dataContainer.getNodeID());
                    pstmt.setInt(7, dataContainer.getNodeIteration());
                }
                pstmt.setBoolean(8, dataContainer.isReadOnly());
                // This flag is stored so the row can be told apart as an instance data container,
                // because columns 4 to 7 are null for those.
                pstmt.setBoolean(9, isIdc);

                pstmt.executeUpdate();
            }

            // Store the unsaved savepoints of all containers that are no instance data containers.
            if (!isIdc) {
                // This runs after the container row has been inserted, since the savepoint rows
                // reference dcId.
                storeUnsavedSavepoints(dataContainer, dcId, con);
            }

            // Store parameters within one IDC.
            {
                // Callers must pass an ArchiveDataContainer here, including the non-instance
                // containers handled above. Any other DataContainer fails this cast with a
                // ClassCastException after the container row and its savepoints have already been
                // inserted.
                ArchiveDataContainer adc = (ArchiveDataContainer) dataContainer;
                try (IoTools.Quiet<ExtendedPreparedStatement> quietStatement = IoTools
                        .quiet(logger, con.prepareStatement("INSERT INTO DM_IdcParameter(idc_ID, paramName, inputParam, dataType, "
                                + "BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, udtType) "
                                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {
                    ExtendedPreparedStatement pstmt = quietStatement.getWrapped();
                    // Store input parameters.
                    Map<String, AdeptDataType> types = adc.getInputParameterTypes();
                    Map<String, Serializable> values = adc.getInputParameterValues();
                    storeParameters(pstmt, dcId, true, types, values);
                    // The input rows are sent before the same statement is refilled with output
                    // rows. Each batch holds one row per parameter type.
                    pstmt.executeBatch();

                    // Store output parameters.
                    types = adc.getOutputParameterTypes();
                    values = adc.getOutputParameterValues();
                    storeParameters(pstmt, dcId, false, types, values);
                    pstmt.executeBatch();
                }
            }

            // Store user attributes.
            try (IoTools.Quiet<ExtendedPreparedStatement> quietStatement = IoTools.quiet(logger,
                    con.prepareStatement("INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue) " + "VALUES(?, ?, ?)"))) {
                ExtendedPreparedStatement pstmt = quietStatement.getWrapped();
                for (Entry<String, String> ua : dataContainer.getUserAttributes().entrySet()) {
                    pstmt.setLong(1, dcId);
                    pstmt.setString(2, ua.getKey());
                    pstmt.setString(3, ua.getValue());
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            }

            // Store plugin data
            try (IoTools.Quiet<ExtendedPreparedStatement> quietStatement = IoTools.quiet(logger,
                    con.prepareStatement("INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, dataKey, dataValue) "
                            + "VALUES(?, ?, ?, ?, ?)"))) {
                ExtendedPreparedStatement pstmt = quietStatement.getWrapped();
                // Rows are written per extension point and then per plugin. A plugin listed under
                // several extension points gets its data rows once for each of them.
                for (Entry<String, Set<String>> pluginExtensionPoint : dataContainer.getSupportedPlugins().entrySet()) {
                    for (String pluginID : pluginExtensionPoint.getValue()) {
                        PluginData data = dataContainer.getPluginData(pluginID);
                        Map<String, String> dataMap;
                        if (data != null) {
                            dataMap = data.getPluginData();
                        }
                        else {
                            // A plugin without data still gets exactly one row, with a null
                            // dataKey and dataValue, so that its support is recorded.
                            dataMap = new HashMap<>();

                            // Add a null entry so that the plugin still gets a row.
                            dataMap.put(null, null);
                        }
                        for (Entry<String, String> dataRow : dataMap.entrySet()) {
                            pstmt.setLong(1, dcId);
                            pstmt.setString(2, pluginID);
                            pstmt.setString(3, pluginExtensionPoint.getKey());
                            pstmt.setString(4, dataRow.getKey());
                            pstmt.setString(5, dataRow.getValue());
                            pstmt.addBatch();
                        }
                    }
                }
                pstmt.executeBatch();
            }
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Stores all unsaved savepoints of the data container along with all their parameters.
     * 
     * @param dataContainer
     *            The respective data container.
     * @param dcId
     *            The data container ID.
     * @param con
     *            The DB connection.
     * @throws SQLException
     *             Thrown on any SQL errors.
     * @throws IOException
     *             Thrown on any IO errors.
     */
    private void storeUnsavedSavepoints(DataContainer dataContainer, long dcId, ExtendedConnection con) throws SQLException, IOException {
        try {
            List<String> sps = dataContainer.getUnsavedSavepoints();

            try (IoTools.Quiet<PreparedStatement> quietStatement = IoTools.quiet(logger,
                    con.prepareStatement("INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, blob_ID) VALUES(?, ?, ?, ?)"));
                    IoTools.Quiet<ExtendedPreparedStatement> quietSpParam = IoTools.quiet(logger, con
                            .prepareStatement("INSERT INTO DM_IdcSpParameter(sp_ID, paramName, dataType, BooleanValue, IntegerValue, "
                                    + "FloatValue, StringValue, uriValue, blob_ID, udtType) " + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {

                PreparedStatement insSp = quietStatement.getWrapped();
                ExtendedPreparedStatement insSpParam = quietSpParam.getWrapped();

                for (String sp : sps) {
                    byte[] sessState = dataContainer.getUnsavedSessionState(sp);
                    // Every savepoint gets its own ID from the sequence, in the order of the
                    // unsaved savepoint list, even when its name is null.
                    long spId = con.nextID("DM_IdcSpId");

                    insSp.setLong(1, spId);
                    insSp.setLong(2, dcId);
                    // A null savepoint name is stored as SQL NULL, and the row is still inserted.
                    if (sp != null) {
                        insSp.setString(3, sp);
                    }
                    else {
                        insSp.setNull(3, Types.VARCHAR);
                    }
                    if (sessState != null) {
                        // The session state itself goes to the BLOB pool. The savepoint row keeps
                        // only the returned pool ID.
                        long blobId = sessionStateManager.insertOrRetrieveBlobValue(con, sessState);
                        insSp.setLong(4, blobId);
                    }
                    else {
                        insSp.setNull(4, Types.BIGINT);
                    }
                    insSp.executeUpdate();

                    // A savepoint without a name still gets its savepoint row, but no parameter
                    // rows are written for it.
                    if (sp != null) {
                        Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters(sp);
                        Map<String, AdeptDataType> types = dataContainer.getUnsavedTypes();
                        Map<String, Serializable> values = dataContainer.getUnsavedValues(sp);

                        // Only parameters that are ignored or have an unsaved value are stored.
                        for (Entry<String, AdeptDataType> type : types.entrySet()) {
                            if (!ignored.contains(type.getKey()) && !values.containsKey(type.getKey())) {
                                continue;
                            }

                            insSpParam.setLong(1, spId);
                            insSpParam.setString(2, type.getKey());
                            // A parameter without a type is stored with a NULL data type code.
                            if (type.getValue() != null) {
                                insSpParam.setInt(3, type.getValue().getCode());
                            }
                            else {
                                insSpParam.setNull(3, Types.INTEGER);
                            }
                            // Ignored takes precedence over a present value: a parameter that is
                            // both ignored and has an unsaved value is stored with a null value.
                            if (ignored.contains(type.getKey())) {
                                sessionStateManager.setParametersForValue(null, type.getValue(), insSpParam, 4, true);
                            }
                            else if (values.containsKey(type.getKey())) {
                                sessionStateManager.setParametersForValue(values.get(type.getKey()), type.getValue(), insSpParam, 4, true);
                            }
                            insSpParam.addBatch();
                        }
                    }
                }
                // Savepoint rows are inserted one by one as the loop runs, while parameter rows
                // are only batched and sent here once. Every DM_IdcSavepoint row therefore exists
                // before any DM_IdcSpParameter row that refers to its ID.
                insSpParam.executeBatch();
            }
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Stores several parameters.
     *
     * @param pstmt
     *            The statement.
     * @param id
     *            The ID of the respective destination entry.
     * @param input
     *            Whether the storage happens for input parameters.
     * @param types
     *            The map with all types.
     * @param values
     *            The map with all values.
     * @throws SQLException
     *             Thrown on any SQL errors.
     * @throws IOException
     *             Thrown on any IO errors.
     */
    private void storeParameters(ExtendedPreparedStatement pstmt, long id, boolean input, Map<String, AdeptDataType> types,
            Map<String, Serializable> values) throws SQLException, IOException {
        // One row is written per entry of types, not of values. For example, types {a, b} and
        // values {a, c} give a row for a with its value and a row for b with a null value, while c
        // is not stored at all.
        for (Entry<String, AdeptDataType> entry : types.entrySet()) {
            pstmt.setLong(1, id);
            pstmt.setString(2, entry.getKey());
            pstmt.setBoolean(3, input);

            AdeptDataType type = entry.getValue();
            if (type != null) {
                pstmt.setInt(4, type.getCode());
            }
            else {
                pstmt.setNull(4, Types.INTEGER);
            }

            Serializable value = values.get(entry.getKey());
            // The value columns start at index 5 here because index 4 holds the data type. The
            // savepoint parameter statement passes 4 instead, since it has no inputParam column.
            // The offset must match the column order of the statement.
            sessionStateManager.setParametersForValue(value, type, pstmt, 5, true);

            pstmt.addBatch();
        }
    }
}
