package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

@ConfigurationDescription(
        properties = {
                @Property(
                        name = "DeleteData",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "true",
                        description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."
                ),
                @Property(
                        name = "CacheSize",
                        type = Property.Type.LONG,
                        defaultValue = "100000",
                        description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. Whether caching applies and how the size is used"
                                      + "(for instance the size specifies the whole cache or the size per cached object type) depends on the used storage implementation."
                ),
                @Property(
                        name = "InitialServerStreamAliveTime",
                        type = Property.Type.LONG,
                        defaultValue = "80000",
                        description = "The time in milliseconds to keep server streams of the data manager alive after creating it and without accessing it. The server stream holds a wrapped input stream open."
                ),
                @Property(
                        name = "ServerStreamAliveTimeExtension",
                        type = Property.Type.LONG,
                        defaultNull = true,
                        restrictions = "range: 0 to x",
                        description = "The time in milliseconds to extend the time a server stream will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."
                ),
                @Property(
                        name = "RetrieveDataValuesSar",
                        defaultValue = "Role(name='Supervisor')",
                        description = "The SAR specifying the users that may retrieve the data values of all instances."
                ),
                @Property(
                        name = "UseBlobDataWithoutPool",
                        defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}",
                        description = "The configuration value enforcing the usage of old BLOB values, that continue using the BLOB values within the tables even after the BLOB pool has been created and filled. Do not use this unless you know what you are doing!"
                ),
                @Property(
                        name = "MigrateBlobInMemory",
                        defaultValue = "${arflow:confVar.MigrateBlobInMemory}",
                        description = "The configuration value enforcing the BLOB migration within memory. Do not use this unless you know what you are doing!"
                ),
                @Property(
                        name = "DeleteBlobDataWhileMigrating",
                        defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}",
                        description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB pool, that is, right after a BLOB value has been moved to the pool, it will be removed from the originating table. Do not use this unless you know what you are doing!"
                ),
                @Property(
                        name = "ConcurrentBlobDataMigrations",
                        defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}",
                        description = "The amount of concurrent BLOB value table migrations. The default is 1. Do not use this unless you know what you are doing!"
                ),
                @Property(
                        name = "MaxCleanupPoolSize",
                        type = Property.Type.INT,
                        defaultValue = "10",
                        description = "The maximum number of executor threads for cleaning up the BLOB pool. At least 2 will be used."
                ),
                @Property(
                        name = "GeneralCleanupPoolPeriod",
                        type = Property.Type.INT,
                        defaultValue = "3600",
                        description = "The time in seconds between two runs of the general BLOB pool cleanup. A cleanup for a specific BLOB will be unaffected and run immediately. General cleanups are triggered in case one or several BLOB values are potentially no longer required but the concrete value cannot be determined. Setting this value too low will fire a lot of complex SQL updates, setting it too high may lead to the updates running very long due to deleting many rows."
                )
        }
)
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {


    @Deprecated(
            since = "16.0.0",
            forRemoval = true
    )
    static void createDb(ExtendedConnection eCon, boolean createArchive) throws SQLException, IOException {
        // Delegates to the three-argument variant, logging through this class's logger.
        createDb(eCon, createArchive, LoggerTools.getLogger(DbDataManager.class));
    }


    // Creates the data manager schema. The generic script runs first, then an optional
    // DBMS-specific script, then the type script and, if requested, the archive schema. Finally
    // the empty BLOB pool entry with ID 0 is inserted, so the pool tables must already exist at
    // that point.
    static void createDb(ExtendedConnection eCon, boolean createArchive, Logger logger) throws SQLException, IOException {
        SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-create.sql"));

        // Execute the DBMS-specific creation script, if there is one
        DatabaseName dbName = eCon.getDatabaseName();
        // Lower-casing uses Locale.ENGLISH so the resource name does not depend on the JVM default
        // locale; a database name of FOO looks up sqlscripts/dm-create-foo.sql.
        String specificScript = String.format("sqlscripts/dm-create-%s.sql", dbName.toString().toLowerCase(Locale.ENGLISH));
        // A missing DBMS-specific script is not an error; only the generic scripts are then
        // applied.
        if (DbDataManager.class.getResource(specificScript) != null) {
            SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream(specificScript));
        }

        SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-types.sql"));
        if (createArchive) {
            SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-arc-create.sql"));
        }

        // Create the empty BLOB pool entry with ID 0
        byte[] blob = new byte[0];
        String sql = "INSERT INTO %1$s(ID_, hash, blob, lastStored) VALUES (?, ?, ?, CURRENT_TIMESTAMP)";
        sql = String.format(sql, "DM_BlobPool");
        byte[] hash;
        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, eCon.prepareStatement(sql))) {
            PreparedStatement stmt = qps.getWrapped();
            try (InputStream is = new ByteArrayInputStream(blob)) {
                // The stored hash is the SHA-512 digest of zero bytes, so entry 0 has a hash like
                // every other pool row.
                hash = StreamTools.getSHA512DigestAndClose(is);
            } catch (NoSuchAlgorithmException nsae) {
                // A JVM without SHA-512 cannot create the pool, so this is rethrown unchecked
                // instead of being declared.
                throw new RuntimeException(nsae);
            }
            stmt.setLong(1, 0);
            stmt.setBytes(2, hash);
            stmt.setBytes(3, blob);
            stmt.executeUpdate();
        }

        // The archive pool gets the same ID 0 entry with the hash computed above; it has no
        // lastStored column.
        if (createArchive) {
            sql = String.format("INSERT INTO %1$s(ID_, hash, blob) VALUES(?, ?, ?)", "DMArch_BlobPool");
            try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, eCon.prepareStatement(sql))) {
                PreparedStatement stmt = qps.getWrapped();
                stmt.setLong(1, 0);
                stmt.setBytes(2, hash);
                stmt.setBytes(3, blob);

                stmt.executeUpdate();
            }
        }
    }


    @Deprecated
    protected final boolean MIGRATE_BLOB_MEMORY;


    protected final String uniqueNodeName;


    @Deprecated
    protected final int CONCURRENT_BLOB_DATA_MIGRATIONS;


    protected JDBCDataSource dataSource;


    protected LogManager dataLogManager;


    protected ProcessAwareAccess processAwareAccess;


    protected ProcessUnawareAccess processUnawareAccess;


    protected DbSessionStateManager sessionStateManager;


    protected UDFExecution udfExecution;


    protected final ScheduledObjectOneWorkExecutor<Long> blobPoolCleanup;


    protected ObjectOneWorkExecutor<Integer> blobMigrationExecutor;


    protected AtomicBoolean terminateMigration;


    private static volatile int[] $SWITCH_TABLE$de$bellero$adept2$base$dbaccess$DatabaseName;


    // Starts the background migration of inline BLOB values into the BLOB pool, one task per table
    // and column, and returns the future of the final cleanup task. If no connection is given, one
    // is opened here and the cleanup task is told that it owns it.
    protected Future<Boolean> migrateBlobs(int priority, ExtendedConnection eCon, ExecutionFactory execFact, PolicyResolution polRes) throws SQLException {
        Adept2ThreadFactory tf = new Adept2ThreadFactory("DbDataManager-BLOBMigration_17-18", priority, getClassSpecificJulLogger(TableMigration.class));
        this.blobMigrationExecutor = new ObjectOneWorkExecutor<>(false, CONCURRENT_BLOB_DATA_MIGRATIONS, CONCURRENT_BLOB_DATA_MIGRATIONS, tf);
        // These arrays are parallel and indexed by table. idCols, blobCols, pks, pkTypes and
        // partLimits must keep the same order and length as tables, and so must the queries from
        // getRetrievalSql(false, ...). Each pkTypes entry has one type character per column of the
        // matching pks entry.
        String[] tables = {"DM_DataValue", "externalDataValues", "DM_SessionState", "DM_IdcParameter",
                "DM_IdcSavepoint", "DM_IdcSpParameter"};
        String[] idCols = {"blob_ID", "blob_ID", "blob_ID", "blob_ID", "blob_ID", "blob_ID"};
        String[] blobCols = {"uriValue", "uriValue", "sessionState", "uriValue", "sessionState", "uriValue"};
        String[][] pks = {{"savepoint_ID", "dataElementID"}, {"instanceID_hi", "instanceID_lo", "dataElementID", "createTime"},
                {"savepoint_ID"}, {"idc_ID", "paramName", "inputParam"}, {"ID_"}, {"sp_ID", "paramName"}};
        char[][] pkTypes = {{'l', 'i'}, {'l', 'l', 'i', 't'}, {'l'}, {'l', 's', 'b'}, {'l'}, {'l', 's'}};

        // Parallel arrays for the archive tables, aligned with getRetrievalSql(true, ...).
        // dataElementsArchive appears twice because it holds two BLOB columns.
        String[] arcTables = {"dataElementsArchive", "dataElementsArchive",
                "dataValuesArchive", "externalDataValuesArchive"};
        String[] arcIdCols = {"latestBlob_ID", "externalBlob_ID", "blob_ID", "blob_ID"};
        String[] arcBlobCols = {"latestUriValue", "externalUriValue", "uriValue", "uriValue"};
        // All archive limits stay 0; the archive retrieval queries take no range parameters.
        long[] arcPartLimits = new long[arcTables.length];
        String[][] arcPks = {{"instanceID_hi", "instanceID_lo", "dataElementID"}, {"instanceID_hi", "instanceID_lo", "dataElementID"},
                {"instanceID_hi", "instanceID_lo", "dataElementID", "nodeID", "iteration"}, {"instanceID_hi", "instanceID_lo", "dataElementID", "createTime"}};
        char[][] arcPkTypes = {{'l', 'l', 'i'}, {'l', 'l', 'i'}, {'l', 'l', 'i', 'i', 'i'}, {'l', 'l', 'i', 't'}};

        boolean connCreated = false;
        if (null == eCon) {
            eCon = this.dataSource.getConnection(false);
            connCreated = true;
        }

        // The next IDs are the upper limits of the rows to migrate
        long dmSavepointId = eCon.nextID("DM_SavepointId");
        long dmIdcId = eCon.nextID("DM_InstDataContId");
        long dmIdcSpId = eCon.nextID("DM_IdcSpId");

        // Index 1 (externalDataValues) gets 0 because its retrieval query has no range parameters.
        // DM_DataValue and DM_SessionState share the savepoint limit, and both IDC savepoint
        // tables share the IDC savepoint limit.
        long[] partLimits = {dmSavepointId, 0, dmSavepointId, dmIdcId, dmIdcSpId, dmIdcSpId};
        String hashCalc = null;

        // Calculate the hash within the database if the DBMS supports it
        DatabaseMetaData md = eCon.getMetaData();
        DatabaseName dbName = eCon.getDatabaseName();
        // With in-memory migration forced, no hash expression is chosen, and hashing happens in
        // Java for every row.
        if (!MIGRATE_BLOB_MEMORY) {
            try {
                // Picks a SQL hash expression per DBMS. Some cases require a minimum server
                // version and otherwise leave hashCalc null, which means hashing in Java.
                switch ($SWITCH_TABLE$de$bellero$adept2$base$dbaccess$DatabaseName()[dbName.ordinal()]) {
                    case 2:
                        hashCalc = "hash(CAST(%1$s AS VARCHAR), 3)";
                        break;
                    case 3:
                        // Accepts 12.1 and later: for example, 12.1 and 13.0 pass, but 12.0 does
                        // not.
                        if (12 < md.getDatabaseMajorVersion()
                                || (12 == md.getDatabaseMajorVersion() && 1 <= md.getDatabaseMinorVersion())) {
                            hashCalc = "STANDARD_HASH(%1$s, 'SHA512')";
                        }
                        break;
                    case 4:
                    case 5:
                        hashCalc = "HASHBYTES('SHA2_512', %1$s)";
                        break;
                    case 6:
                        if (11 <= md.getDatabaseMajorVersion()) {
                            hashCalc = "sha512(%1$s)";
                        }
                        break;
                    case 8:
                        if (2 <= md.getDatabaseMajorVersion()) {
                            hashCalc = "HASH('SHA-512', %1$s, 1)";
                        }
                        break;
                    default:
                        break;
                }

            } catch (SQLException sqle) {
                // If metadata access fails, hashCalc stays null, so migration still runs, only via
                // Java hashing.
                if (this.logger.isLoggable(Level.WARNING)) {
                    String msg = "Cannot determine the used DBMS and its version. Falling back to BLOB migration " +
                            "via Java. This may take a lot of time.";
                    msg = String.format(msg, "DM_Blob_Migration");
                    this.logger.log(Level.WARNING, msg, sqle);
                }
            }
        }

        if (this.logger.isLoggable(Level.FINER)) {
            String msg = "BLOB-Migration: Using part limits of %1$,d, %2$,d, %3$,d and hash function '%4$s'.";
            msg = String.format(msg, dmSavepointId, dmIdcId, dmIdcSpId, hashCalc);
            this.logger.finer(msg);
        }

        // Use a bigger window when the hash is calculated by the database
        int windowSize = (null != hashCalc ? 50 : 20);

        BlobPoolInserter[] bpInserter = new BlobPoolInserter[2];
        @SuppressWarnings("unchecked")
        Future<Boolean>[] futures = (Future<Boolean>[]) new Future[tables.length + arcTables.length];
        // Each task is submitted with its array index as key; the futures array keeps that index,
        // so results line up with the table arrays.
        for (int i = 0; tables.length > i; ++i) {
            bpInserter[0] = new BlobPoolInserter(eCon, false, this.logger);

            String[] retrievalSql = getRetrievalSql(false, hashCalc);
            Callable<Boolean> tm = new TableMigration(bpInserter[0], null != hashCalc, tables[i], idCols[i], blobCols[i],
                    partLimits[i], retrievalSql[i], pks[i], pkTypes[i], windowSize);
            futures[i] = this.blobMigrationExecutor.submit(i, tm);
        }

        for (int i = 0; arcTables.length > i; ++i) {
            bpInserter[1] = new BlobPoolInserter(eCon, true, this.logger);

            String[] retrievalSql = getRetrievalSql(true, hashCalc);
            Callable<Boolean> tm = new TableMigration(bpInserter[1], null != hashCalc, arcTables[i], arcIdCols[i], arcBlobCols[i],
                    arcPartLimits[i], retrievalSql[i], arcPks[i], arcPkTypes[i], windowSize);
            // Archive futures follow the live-table ones at offset tables.length, for example
            // index 6 for the first archive table.
            futures[tables.length + i] = this.blobMigrationExecutor.submit(tables.length + i, tm);
        }

        // The cleanup task receives all futures and both inserters, and the connCreated flag tells
        // it whether it has to close eCon.
        Callable<Boolean> cleanup = new MigrationCleanup(eCon, connCreated, bpInserter, futures, execFact, polRes);

        // The first element of submitAndFlush is the cleanup future, which is what callers wait on
        // for overall completion.
        return (Future<Boolean>) this.blobMigrationExecutor.submitAndFlush(false, cleanup).getFirst();
    }


    // Builds the per-table retrieval queries in the same order as the table arrays in
    // migrateBlobs. The first selected column is either the hash computed in the database or the
    // raw BLOB column, followed by the primary key columns. Queries with two '?' take the
    // inclusive lower bound and the exclusive upper bound of the ID range.
    protected String[] getRetrievalSql(boolean archive, String hashCalc) {
        // Without a hash expression the identity pattern selects the raw BLOB column itself; with
        // "sha512(%1$s)" the DM_DataValue query selects "sha512(dv.uriValue)".
        if (!StringTools.hasValue(hashCalc)) {
            hashCalc = "%1$s";
        }

        String[] ret;

        if (!archive) {
            ret = new String[] {
                    String.format("SELECT %1$s, dv.savepoint_ID, dv.dataElementID FROM DM_DataValue dv JOIN DM_Savepoint sp ON " +
                            "dv.savepoint_ID = sp.ID_ JOIN dataElements de ON dv.dataElementID = de.dataElementID AND " +
                            "sp.instanceID_hi = de.instanceID_hi AND sp.instanceID_lo = de.instanceID_lo " +
                            "WHERE ? <= dv.savepoint_ID AND ? > dv.savepoint_ID AND dv.blob_ID IS NULL AND " +
                            "dv.uriValue IS NOT NULL AND de.dataType = 7",
                            String.format(hashCalc, "dv.uriValue")),
                    String.format("SELECT %1$s, edv.instanceID_hi, edv.instanceID_lo, edv.dataElementID, " +
                            "edv.createTime FROM externalDataValues edv JOIN dataElements de ON " +
                            "edv.dataElementID = de.dataElementID AND edv.instanceID_hi = de.instanceID_hi AND" +
                            " edv.instanceID_lo = de.instanceID_lo WHERE " +
                            "edv.blob_ID IS NULL AND edv.uriValue IS NOT NULL AND de.dataType = 7",
                            String.format(hashCalc, "edv.uriValue")),
                    String.format("SELECT %1$s, ss.savepoint_ID FROM DM_SessionState ss WHERE ? <= ss.savepoint_ID AND ? > ss.savepoint_ID AND ss.blob_ID IS NULL " +
                            "AND ss.sessionState IS NOT NULL",
                            String.format(hashCalc, "ss.sessionState")),
                    String.format("SELECT %1$s, ip.idc_ID, ip.paramName, ip.inputParam FROM DM_IdcParameter ip WHERE ? <= ip.idc_ID AND ? > ip.idc_ID " +
                            "AND ip.blob_ID IS NULL AND ip.uriValue IS NOT NULL AND ip.dataType = 7",
                            String.format(hashCalc, "ip.uriValue")),
                    String.format("SELECT %1$s, isp.ID_ FROM DM_IdcSavepoint isp WHERE ? <= isp.ID_ AND ? > isp.ID_ AND isp.blob_ID IS NULL " +
                            "AND isp.sessionState IS NOT NULL",
                            String.format(hashCalc, "isp.sessionState")),
                    String.format("SELECT %1$s, ispp.sp_ID, ispp.paramName FROM DM_IdcSpParameter ispp WHERE ? <= ispp.sp_ID AND ? > ispp.sp_ID " +
                            "AND ispp.blob_ID IS NULL AND ispp.uriValue IS NOT NULL AND ispp.dataType = 7",
                            String.format(hashCalc, "ispp.uriValue"))
            };

        } else {
            ret = new String[] {
                    String.format("SELECT %1$s, dea.instanceID_hi, dea.instanceID_lo, dea.dataElementID FROM dataElementsArchive dea " +
                            "WHERE dea.latestBlob_ID IS NULL AND dea.latestUriValue IS NOT NULL AND dea.dataType = 7",
                            String.format(hashCalc, "dea.latestUriValue")),
                    String.format("SELECT %1$s, dea.instanceID_hi, dea.instanceID_lo, dea.dataElementID FROM " +
                            "dataElementsArchive dea WHERE dea.externalBlob_ID IS NULL AND dea.externalUriValue IS NOT NULL AND dea.dataType = 7",
                            String.format(hashCalc, "dea.externalUriValue")),
                    String.format("SELECT %1$s, dva.instanceID_hi, dva.instanceID_lo, dva.dataElementID, dva.nodeID, dva.iteration FROM dataValuesArchive dva " +
                            "JOIN dataElementsArchive dea ON dva.instanceID_hi = dea.instanceID_hi AND dva.instanceID_lo = dea.instanceID_lo AND " +
                            "dva.dataElementID = dea.dataElementID WHERE dva.blob_ID IS NULL AND dva.uriValue IS NOT NULL AND dea.dataType = 7",
                            String.format(hashCalc, "dva.uriValue")),
                    String.format("SELECT %1$s, edva.instanceID_hi, edva.instanceID_lo, edva.dataElementID, edva.createTime FROM externalDataValuesArchive edva JOIN " +
                            "dataElementsArchive dea ON edva.instanceID_hi = dea.instanceID_hi AND edva.instanceID_lo = dea.instanceID_lo AND " +
                            "edva.dataElementID = dea.dataElementID WHERE edva.blob_ID IS NULL AND edva.uriValue IS NOT NULL AND dea.dataType = 7",
                            String.format(hashCalc, "edva.uriValue"))
            };
        }

        return ret;
    }


    // Stops the migration and then the BLOB pool cleanup. The data source is cleared only after
    // both executors have terminated.
    @Override
    public void shutdown(boolean emergency) {
        // The flag is set before the executor shuts down so that running migration tasks can see
        // it and stop. terminateMigration is only non-null once a migration was set up.
        if (null != this.terminateMigration) {
            this.terminateMigration.set(true);
            this.blobMigrationExecutor.shutdown();
            ExecutorTools.awaitTermination(this.blobMigrationExecutor);
        }

        // The cleanup executor stops accepting work before the superclass shuts down, but it is
        // awaited only afterwards, so running cleanups can finish in parallel.
        this.blobPoolCleanup.shutdown();

        super.shutdown(emergency);

        ExecutorTools.awaitTermination(this.blobPoolCleanup);
        this.dataSource = null;
    }


    protected String getUniqueNodeName() {
        return this.uniqueNodeName;
    }


    protected JDBCDataSource getDataSource() {
        return this.dataSource;
    }


    protected LogManager getDataLogManager() {
        return this.dataLogManager;
    }


    @Override
    public ProcessAwareAccess getProcessAwareAccess() {
        return this.processAwareAccess;
    }


    @Override
    public ProcessUnawareAccess getProcessUnawareAccess() {
        return this.processUnawareAccess;
    }


    @Override
    public DbSessionStateManager getSessionStateManager() {
        return this.sessionStateManager;
    }


    @Override
    public UDFExecution getUDFExecution() {
        return this.udfExecution;
    }


}
