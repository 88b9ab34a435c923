package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveExternalValue;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

@ConfigurationDescription(properties = {
		@Property(name = "DeleteData", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."),
		@Property(name = "CacheSize", type = Property.Type.LONG, defaultValue = "100000", description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used(for instance the size specifies the whole cache or the size per cached object type) depends on the used storage implementation."),
		@Property(name = "InitialServerStreamAliveTime", type = Property.Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without accessing it. The server stream holds a wrapped input stream open."),
		@Property(name = "ServerStreamAliveTimeExtension", type = Property.Type.LONG, defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."),
		@Property(name = "RetrieveDataValuesSar", defaultValue = "Role(name='Supervisor')", description = "The SAR specifying the users that may retrieve the data values of all instances."),
		@Property(name = "UseBlobDataWithoutPool", defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}", description = "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you are doing!"),
		@Property(name = "MigrateBlobInMemory", defaultValue = "${arflow:confVar.MigrateBlobInMemory}", description = "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what you are doing!"),
		@Property(name = "DeleteBlobDataWhileMigrating", defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}", description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. Do not use this unless you know what you are doing!"),
		@Property(name = "ConcurrentBlobDataMigrations", defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}", description = "The amount of concurrent BLOB value table migrations. The default is 1. Do not use this unless you know what you are doing!"),
		@Property(name = "MaxCleanupPoolSize", type = Property.Type.INT, defaultValue = "10", description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."),
        @Property(name = "GeneralCleanupPoolPeriod", type = Property.Type.INT, defaultValue = "3600", description = "The time in seconds between two runs of the general BLOB pool cleanup. A cleanup for a specific BLOB will be unaffected and run immediately. General cleanups are triggered in case one or several BLOB values are potentially no longer required but the concrete value cannot be determined. Setting this value too low will fire a lot of complex SQL updates, setting it too high may lead to the updates running very long due to deleting many rows.")
})
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {

    protected LogManager dataLogManager;
    protected DbSessionStateManager sessionStateManager;

    /** Cache of instance ID to instance log ID mapping. */
    protected Cache<UUID, UUID> instanceLogIdMapping;

    // Anchor for the periodic cleanup schedule, in the same millisecond base as
    // System.currentTimeMillis().
    protected final long startTime;
    // Used as a millisecond period against System.currentTimeMillis() and must be positive.
    protected final long blobPoolCleanupPeriod;

    protected final ScheduledObjectOneWorkExecutor<Long> blobPoolCleanup;

    protected AtomicBoolean terminateMigration;

    // Reads all external values of one data element of an instance log into a list. The list is
    // empty if there are no rows, and SQL failures surface as InternalServiceException.
    private List<DbArchiveExternalValue> readExternalValues(UUID instanceLogID, int dataElementID,
                                                            ProcessConstants.AdeptDataType type, PreparedStatement externalValuesStmt) {
        Object value;
        List<DbArchiveExternalValue> dataValues = new ArrayList<DbArchiveExternalValue>();

        try {
            externalValuesStmt.clearParameters();

            // Parameter order is log ID high bits, log ID low bits, data element ID. The statement
            // is reused across calls, so all three are set on every call.
            externalValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
            externalValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
            externalValuesStmt.setLong(3, dataElementID);
            // Rows are read in batches of 50 as a driver hint. The result set is closed even when
            // reading fails.
            externalValuesStmt.setFetchSize(50);

            try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, externalValuesStmt.executeQuery())) {
                ResultSet rs = qrs.getWrapped();
                while (rs.next()) {
                    // read meta data
                    Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
                    int agent = rs.getInt("agent");
                    int orgPosition = rs.getInt("orgPosition");

                    // The null flag comes from its own column, not from the value read below,
                    // because primitive getters return 0 or false for SQL NULL.
                    boolean isNull = rs.getBoolean("isNull_");

                    value = readValue(rs, type);

                    // construct data value
                    DbArchiveExternalValue dataValue = new DbArchiveExternalValue(createTime, agent, orgPosition, isNull, value);
                    dataValues.add(dataValue);
                }
            }
        } catch (SQLException e) {
            throw new InternalServiceException("SQLException occurred while reading data values.", e);
        }

        return dataValues;
    }

    // Reads all values of one data element, including node, iteration and validity, in query
    // order. The list is empty if there are no rows.
    private List<DbArchiveDataValue> readDataValues(UUID instanceLogID, int dataElementID,
                                                    ProcessConstants.AdeptDataType type, PreparedStatement dataValuesStmt) {
        Object value;
        List<DbArchiveDataValue> dataValues = new ArrayList<>();

        try {
            dataValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
            dataValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
            dataValuesStmt.setLong(3, dataElementID);
            dataValuesStmt.setFetchSize(50);

            try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, dataValuesStmt.executeQuery())) {
                ResultSet rs = qrs.getWrapped();
                while (rs.next()) {
                    // read meta data
                    int nodeID = rs.getInt("nodeID");
                    int iteration = rs.getInt("iteration");
                    Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
                    int agent = rs.getInt("agent");
                    int orgPosition = rs.getInt("orgPosition");
                    boolean valid = rs.getBoolean("valid");
                    boolean isNull = rs.getBoolean("isNull_");

                    value = readValue(rs, type);

                    // construct data value
                    DbArchiveDataValue dataValue = new DbArchiveDataValue(nodeID, iteration, createTime, agent, orgPosition,
                            isNull, valid, value);
                    dataValues.add(dataValue);
                }
            }
        } catch (SQLException e) {
            throw new InternalServiceException("SQLException occurred while reading data values. ", e);
        }

        return dataValues;
    }

    private Object readValue(ResultSet rsValues, ProcessConstants.AdeptDataType type) {
        Object value = null;

        String dbField = sessionStateManager.getDBField(type);

        try {
            // read the value from the field matching the data type
            switch (type) {
                // Dates are stored as long values in the same field type as integers.
                case INTEGER:
                case DATE:
                    value = rsValues.getLong(dbField);
                    break;
                case FLOAT:
                    value = rsValues.getDouble(dbField);
                    break;
                case STRING:
                    value = rsValues.getString(dbField);
                    break;
                case BOOLEAN:
                    value = rsValues.getBoolean(dbField);
                    break;
                case URI:
                    // URI values are stored as serialized Java objects. Anything that deserializes
                    // to another type is rejected rather than returned. The stream is closed on
                    // every path.
                    try (ObjectInputStream ois = new ObjectInputStream(rsValues.getBinaryStream(dbField))) {
                        value = ois.readObject();
                        if (!(value instanceof URI)) {
                            throw new InternalServiceException("Value should be of type URI but is not.");
                        }
                    } catch (IOException e) {
                        throw new InternalServiceException("IOException occurred while reading URI from database. ", e);
                    } catch (ClassNotFoundException e) {
                        throw new InternalServiceException("URI could not be read from database.", e);
                    }
                    break;
                case USERDEFINED:
                    // A non-null terminateMigration is the only sign that a BLOB migration is
                    // running. Outside a migration the fallback below is skipped and a null value
                    // stays null.
                    boolean migrationRunning = terminateMigration != null;
                    value = rsValues.getBytes(dbField);
                    // while migrating, the value may still be in the other field
                    if (migrationRunning && rsValues.wasNull()) {
                        byte[] blobValue = rsValues.getBytes(sessionStateManager.getDBField(ProcessConstants.AdeptDataType.URI));
                        // The fallback is used only if the URI field is not null. If both fields
                        // are null, value stays null from the first read.
                        if (!rsValues.wasNull()) {
                            value = blobValue;
                        }
                    }
                    break;
                // Unknown types are only logged, and null is returned to the caller.
                default:
                    String msg = String.format("Unexpected data type '%s' occurred!", type);
                    logger.warning(msg);
                    break;
            }

            return value;
        } catch (SQLException e) {
            throw new InternalServiceException("Value could not be read.", e);
        }
    }

    // Schedules the periodic general cleanup for the next period boundary.
    protected void cleanupBlobPool() {
        cleanupBlobPool(Long.MIN_VALUE);
    }

    // Long.MIN_VALUE + 1 requests an immediate general cleanup and Long.MIN_VALUE a periodic one;
    // any other value is a single BLOB ID. The executor is keyed by blobId, so the immediate
    // general run uses a different key from the periodic run even though both BlobCleanups get
    // Long.MIN_VALUE.
    protected void cleanupBlobPool(final long blobId) {
        if (Long.MIN_VALUE + 1 == blobId) {
            // General cleanup, run immediately
            Runnable blobCleanup = new BlobCleanup(Long.MIN_VALUE);
            blobPoolCleanup.execute(blobId, blobCleanup);
        } else if (Long.MIN_VALUE == blobId) {
            // Periodic general cleanup, delayed until the next multiple of the cleanup period since the start time
            Runnable blobCleanup = new BlobCleanup();
            // The delay falls in (0, period], so runs stay aligned to startTime. Example: period
            // 3600000, 5000000 ms since start, 5000000 % 3600000 = 1400000, delay 2200000. An
            // exact multiple gives a full period, not 0. A period of 0 throws ArithmeticException
            // here.
            long delay = blobPoolCleanupPeriod - ((System.currentTimeMillis() - startTime) % blobPoolCleanupPeriod);
            blobPoolCleanup.schedule(blobId, blobCleanup, delay);
        } else {
            // Cleanup just a single BLOB and run immediately
            Runnable blobCleanup = new BlobCleanup(blobId);
            blobPoolCleanup.execute(blobId, blobCleanup);
        }
    }

    @Override
    public InstanceDataContainer createInstanceDataContainer(SessionToken session, Template template) {
        Logger lgr = getClassSpecificJulLogger(InstanceDataContainer.class);
        return new DefaultInstanceDataContainer(template, lgr);
    }

    @Override
    public URI[] getDataLogManager(SessionToken session) {
        return dataLogManager.getURIs();
    }

    // Maps an instance log ID to an instance ID, keeping the instanceIDMapping table and the cache
    // consistent. UUIDs are stored as two long columns, most significant bits in _hi.
    void updateLogIDForInstanceID(Connection con, UUID instanceID, UUID instanceLogID) throws SQLException {
        String sql = "SELECT instanceID_hi, instanceID_lo, instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping WHERE instanceLogID_hi = ? AND instanceLogID_lo = ?";

        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE))) {
            PreparedStatement stmt = qps.getWrapped();
            stmt.setMaxRows(2);

            stmt.setLong(1, instanceLogID.getMostSignificantBits());
            stmt.setLong(2, instanceLogID.getLeastSignificantBits());

            try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
                ResultSet rs = qrs.getWrapped();
                if (rs.next()) {
                    // update existing entry
                    long oldInstanceID_hi = rs.getLong("instanceID_hi");
                    long oldInstanceID_lo = rs.getLong("instanceID_lo");
                    UUID oldInstanceID = new UUID(oldInstanceID_hi, oldInstanceID_lo);

                    // The cache entry of the previous instance ID is dropped first, so a re-mapped
                    // or deleted instance never resolves to this log ID from the cache.
                    this.instanceLogIdMapping.remove(oldInstanceID);

                    // A null instanceID removes the mapping. If no row exists and instanceID is
                    // null, neither the table nor the cache changes.
                    if (instanceID != null) {
                        this.instanceLogIdMapping.put(instanceID, instanceLogID);

                        // Column indices follow the SELECT order: 1 and 2 are instanceID_hi and
                        // instanceID_lo, 3 and 4 are the log ID halves.
                        rs.updateLong(1, instanceID.getMostSignificantBits());
                        rs.updateLong(2, instanceID.getLeastSignificantBits());
                        rs.updateRow();
                    } else {
                        // delete entry
                        rs.deleteRow();
                    }
                } else if (instanceID != null) {
                    // no exiting entry->create new
                    rs.moveToInsertRow();
                    rs.updateLong(1, instanceID.getMostSignificantBits());
                    rs.updateLong(2, instanceID.getLeastSignificantBits());
                    rs.updateLong(3, instanceLogID.getMostSignificantBits());
                    rs.updateLong(4, instanceLogID.getLeastSignificantBits());
                    rs.insertRow();

                    // The cache is filled only after insertRow succeeded.
                    this.instanceLogIdMapping.put(instanceID, instanceLogID);
                }
            }
        }
    }

    // Resolves an instance ID to its log ID, cache first and then the database. An unknown ID
    // throws InternalServiceException, never returns null.
    UUID getLogIDForInstanceID(Connection con, UUID instanceID) throws SQLException {
        UUID instanceLogID = this.instanceLogIdMapping.get(instanceID);

        if (instanceLogID == null) {
            // not in cache, so look it up
            String sql = "SELECT instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping WHERE instanceID_hi = ? AND instanceID_lo = ?";
            try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement(sql))) {
                PreparedStatement stmt = qps.getWrapped();
                stmt.setMaxRows(1);

                stmt.setLong(1, instanceID.getMostSignificantBits());
                stmt.setLong(2, instanceID.getLeastSignificantBits());

                try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = qrs.getWrapped();
                    if (rs.next()) {
                        instanceLogID = new UUID(rs.getLong("instanceLogID_hi"), rs.getLong("instanceLogID_lo"));
                        // update cache
                        this.instanceLogIdMapping.put(instanceID, instanceLogID);
                    } else {
                        String msg = "The instance ID '%s' is unknown to this data manager!";
                        msg = String.format(msg, instanceID);
                        throw new InternalServiceException(msg);
                    }
                }
            }
        }

        return instanceLogID;
    }

}
