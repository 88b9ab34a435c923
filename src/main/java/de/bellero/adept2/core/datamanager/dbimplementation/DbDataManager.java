package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.Column;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager.Update;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.io.IoTools.Quiet;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import static de.bellero.adept2.base.dbaccess.DatabaseName.AZURE;
import static de.bellero.adept2.base.dbaccess.DatabaseName.DB2;
import static de.bellero.adept2.base.dbaccess.DatabaseName.DERBY;
import static de.bellero.adept2.base.dbaccess.DatabaseName.H2;
import static de.bellero.adept2.base.dbaccess.DatabaseName.SQL_SERVER;
import static de.bellero.adept2.base.dbaccess.StatementBuilder.createIndex;
import static de.bellero.adept2.util.ArrayTools.toArray;
import static de.bellero.adept2.util.StreamTools.getSHA512Digest;
import static de.bellero.adept2.util.io.IoTools.quiet;
import static java.lang.String.format;
import static java.sql.Types.BIGINT;
import static java.sql.Types.BINARY;
import static java.sql.Types.BLOB;
import static java.sql.Types.BOOLEAN;
import static java.sql.Types.INTEGER;
import static java.sql.Types.TIMESTAMP;
import static java.sql.Types.TINYINT;
import static java.util.Collections.singleton;
import static java.util.Locale.ENGLISH;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataElement;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbDataManagerArchive;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbDataManagerArchiveBm;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveExternalValue;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.model.processmodel.Template;
import java.io.ObjectInputStream;
import java.sql.Timestamp;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.WARNING;
import java.util.concurrent.ExecutionException;

/**
 * The defaults of the deprecated BLOB settings are configuration variable references rather than
 * literal values. For this reason the constructor reads them as strings and parses them leniently
 * instead of using typed getters.
 * <p>
 * Data manager storing the data of process instances in a relational database.
 * <p>
 * Data manager storing the data elements and data container of process instances in a database,
 * keyed by the instance log ID. On archiving, the data is either moved to the archive database or
 * only deleted, depending on DELETE_DATA.
 * <p>
 * Persists data containers across several tables. A container row in DM_InstanceDataContainer is
 * keyed by a sequence ID, and the savepoint, parameter, user attribute and plugin rows refer to it
 * through that ID.
 * <p>
 * DeleteData defaults to true, so data is removed completely rather than moved to the archive
 * database.
 * <p>
 * DataManager implementation storing its data in a database.
 */
@ConfigurationDescription(properties = {
        @Property(name = DbDataManager.CONF_DELETE_DATA, type = Property.Type.BOOLEAN, defaultValue = "true",
                description = "Whether data should be deleted instead of archived, "
                        + "that is data is removed completely from the database and will not get moved to the archive "
                        + "database."),
        //@formatter:off
        @Property(name = DbDataManager.CONF_CACHE_SIZE, type = Property.Type.LONG, defaultValue = "100000",
                description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. "
                        + "If this value is 0 or less, no caching will be used. "
                        + "Whether caching applies and how the size is used(for instance the size specifies the whole "
                        + "cache or the size per cached object type) depends on the used storage implementation."),
        @Property(name = DbDataManager.CONF_INITIAL_SERVER_STREAM_ALIVE_TIME, type = Property.Type.LONG,
                defaultValue = "80000",
                description = "The time in milliseconds to keep server streams of the data manager alive "
                        + "after creating it and without accessing it. The server stream holds a wrapped "
                        + "input stream open."),
        @Property(name = DbDataManager.CONF_SERVER_STREAM_ALIVE_TIME_EXTENSION, type = Property.Type.LONG,
                defaultNull = true, restrictions = "range: 0 to x",
                description = "The time in milliseconds to extend the time a server stream will be kept alive "
                        + "after each access. If this is not configured, the initial alive time will be used for "
                        + "extension."),
        @Property(name = "RetrieveDataValuesSar",
                defaultValue = "Role(name='Supervisor')",
                description = "The SAR specifying the users that may retrieve the data values of all instances."),
        @Property(name = DbDataManager.CONF_USE_BLOB_DATA_WO_POOL, defaultValue = "${arflow:confVar.UseBlobDataWithoutPool}",
                description = "The configuration value enforcing the usage of old BLOB values, that continue using "
                        + "the BLOB values within the tables even after the BLOB pool has been created and filled. "
                        + "Do not use this unless you know what you are doing!"),
        @Property(name = DbDataManager.CONF_MIGRATE_BLOB_MEMORY, defaultValue = "${arflow:confVar.MigrateBlobInMemory}",
                description = "The configuration value enforcing the BLOB migration within memory. Do not use this "
                        + "unless you know what you are doing!"),
        @Property(name = DbDataManager.CONF_DELETE_BLOB_DATA_WHILE_MIGRATING,
                defaultValue = "${arflow:confVar.DeleteBlobDataWhileMigrating}",
                description = "The configuration value enforcing the deletion of BLOB while migrating to the BLOB "
                        + "pool, that is, right after a BLOB value has been moved to the pool, it will be removed "
                        + "from the originating table. Do not use this unless you know what you are doing!"),
        @Property(name = DbDataManager.CONF_CONCURRENT_BLOB_DATA_MIGRATIONS,
                defaultValue = "${arflow:confVar.ConcurrentBlobDataMigrations}",
                description = "The amount of concurrent BLOB value table migrations. The default is 1. "
                        + "Do not use this unless you know what you are doing!"),

        @Property(name = DbDataManager.CONF_BLOB_CLEANUP_MAX_POOL_SIZE, type = Property.Type.INT, defaultValue = "10",
                description = "The maximum number of executor threads for cleaning up the BLOB pool. "
                        + "At least 2 will be used."),
        @Property(name = DbDataManager.CONF_BLOB_CLEANUP_PERIOD, type = Property.Type.INT, defaultValue = "3600",
                description = "The time in seconds between two runs of the general BLOB pool cleanup. "
                        + "A cleanup for a specific BLOB will be unaffected and run immediately. "
                        + "General cleanups are triggered in case one or several BLOB values are potentially no longer "
                        + "required but the concrete value cannot be determined. Setting this value too low will "
                        + "fire a lot of complex SQL updates, setting it too high may lead to the updates running "
                        + "very long due to deleting many rows."),
        })
//@formatter:on
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {

	/**
	 * The configuration parameter specifying whether the data should be
	 * archived, that is moved to the archived log store or simply deleted.
	 *
	 */
	public static final String CONF_DELETE_DATA = "DeleteData";

	/**
	 * The configuration parameter specifying the cache size of the instance
	 * knowledge.
	 *
	 */
	public static final String CONF_CACHE_SIZE = "CacheSize";

	/**
	 * The parameter specifying the time the stream is kept alive after creating
	 * it without accessing it. A stream object holds a wrapped input stream
	 * opened.
	 */
	public static final String CONF_INITIAL_SERVER_STREAM_ALIVE_TIME = "InitialServerStreamAliveTime";

	/**
	 * The parameter specifying the time to extend the life of a server stream
	 * after each access.
	 */
	public static final String CONF_SERVER_STREAM_ALIVE_TIME_EXTENSION = "ServerStreamAliveTimeExtension";

	/**
	 * This parameter specifies whether data values with BLOBs should continue
	 * using the old BLOB tables even if the BLOB pool has been created.
	 */
	@Deprecated
	public static final String CONF_USE_BLOB_DATA_WO_POOL = "UseBlobDataWithoutPool";

	/**
	 * This parameter specifies whether the BLOB migration should be done
	 * in-memory.
	 */
	@Deprecated
	public static final String CONF_MIGRATE_BLOB_MEMORY = "MigrateBlobInMemory";

	/**
	 * This parameter specifies whether BLOB values should be deleted from their
	 * originating table while migrating.
	 */
	@Deprecated
	public static final String CONF_DELETE_BLOB_DATA_WHILE_MIGRATING = "DeleteBlobDataWhileMigrating";

	/**
	 * This parameter specifies the number of concurrent BLOB migrations.
	 */
	@Deprecated
	public static final String CONF_CONCURRENT_BLOB_DATA_MIGRATIONS = "ConcurrentBlobDataMigrations";

	// Pool ID reserved for the zero-length BLOB, which createDb and the 17-to-18 update insert
	// into both pools; the DM_BlobId sequence created by that update starts at 1, so generated IDs
	// never take this value.
	public static final long EMPTY_BLOB_ID = 0L;

	// Configuration keys for the pool cleanup executor: its maximum thread count and the period in
	// seconds between general cleanups.
	public static final String CONF_BLOB_CLEANUP_MAX_POOL_SIZE = "MaxCleanupPoolSize";
	public static final String CONF_BLOB_CLEANUP_PERIOD = "GeneralCleanupPoolPeriod";

	/** Configured cache size */
	protected final long CACHE_SIZE;

	/** Configured deletion of data */
	protected final boolean DELETE_DATA;

	/** Configured alive time of a server stream in milliseconds */
	protected final long INITIAL_SERVER_STREAM_ALIVE_TIME;

	/** Server stream alive time extension in milliseconds */
	protected final long SERVER_STREAM_ALIVE_TIME_EXTENSION;

	/////////////////////////////
	//       Attributes        //
	/////////////////////////////
	// Constants
	/** Whether BLOB tables are continued to be used even with BLOB pool */
	@Deprecated
	protected final boolean USE_BLOB_DATA_WO_POOL;

	/** Whether BLOB data is migrated in memory */
	@Deprecated
	protected final boolean MIGRATE_BLOB_MEMORY;

	/** Name of the node used */
	protected final String uniqueNodeName;

  /**
   * Whether or not to delete the blob data while migrating to the blob pool.
   *
   * @deprecated Do not set this unless you want to destroy your data. Don't say you haven't been warned!
   */
	/** Whether BLOB values get deleted from their originating table while migrating */
	@Deprecated
	protected final boolean DELETE_BLOB_DATA_WHILE_MIGRATING;

	/** Number of concurrent BLOB data migrations */
	@Deprecated
	protected final int CONCURRENT_BLOB_DATA_MIGRATIONS;

  /**
   * The data source used to access the database.
   */
	/** The DataSource for JDBC */
	protected JDBCDataSource dataSource;

	/** The common model factory */
	protected CommonModelFactory cmf;

	/** The LogManager of data */
	protected LogManager dataLogManager;

	// Members
	/** The DataManager for process-aware accesses */
	protected ProcessAwareAccess processAwareAccess;

	/** The DataManager for process-unaware accesses */
	protected ProcessUnawareAccess processUnawareAccess;

    /**
     * Provides methods to access the session states and parameters.
     */
    // Reads typed parameter values from result rows.
	/** The storage for session state objects */
	protected DbSessionStateManager sessionStateManager;

	/** Executor of UDF */
	protected UDFExecution udfExecution;

	/** Manager for UDT */
	protected UDTManager udfManager;

	/** DataMonitor for the DataManager */
	protected DataMonitor dataMonitor;

    /** Cache of instance ID to instance log ID mapping. */
	/** Cache for InstanceID to InstanceLogID mappings */
	protected Cache<UUID, UUID> instanceLogIdMapping;

	/** Indicates the cleanup should run immediately and be of type general. */
	protected static final long FORCE_GENERAL_CLEANUP = Long.MIN_VALUE + 1;

	/** The start time of the data manager */
	protected final long startTime;

	/** The time between cleanups of the BLOB pool */
	protected final long blobPoolCleanupPeriod;
	/** Executor for cleaning up the BLOB pool */
	protected final ScheduledObjectOneWorkExecutor<Long> blobPoolCleanup;

	/** Name of the table indicating a running BLOB migration */
	protected static final String TABLE_BLOB_MIGRATION_RUNNING = "DM_Blob_Migration";
	// Migration
	/** The executor running the BLOB table migrations. */
	/** Executor for the BLOB migration */
	protected ObjectOneWorkExecutor<Integer> blobMigrationExecutor;
  // The value is null when the BLOB pool is in use, false while a migration runs at startup, and
  // true when old BLOB data is used without the pool.
	// Only checked for null, to choose the archive implementation in archiveInstance.
	// Null when no BLOB migration is running. loadUnsavedSavepoints chooses its query based on
	// this.
  /**
   * Whether the conversion from the blob based representation to the pool based one shall be cancelled.
   */
	/** Whether the migration is to be terminated. If {@code true}, the migration will not be completed. */
	/** Flag to terminate a running BLOB migration */
	protected AtomicBoolean terminateMigration;

	/**
	 * This is the constructor of the class DBDataManager.
	 *
	 * @param config   Configuration
	 * @param registry Registry
	 *
	 * @throws ConfigurationException If there are errors during resolving the
	 *                                ConfigurationProperties.
	 */
	public DbDataManager(Configuration config, Registry registry) throws ConfigurationException {
		// JDBCDataSource, LogManager and OrgModelManager are declared as required services; init
		// looks each of them up by the same name, so the two lists must stay in step.
		super(config, registry, new String[] { "JDBCDataSource", "LogManager",
				"OrgModelManager" }, new String[] {}, DataManager.class);
		// Every setting is read once into a final field here, so later configuration changes do
		// not reach a running instance.
		CACHE_SIZE = config.getLong(CONF_CACHE_SIZE);
		DELETE_DATA = config.getBoolean(CONF_DELETE_DATA);
		INITIAL_SERVER_STREAM_ALIVE_TIME = config.getLong(CONF_INITIAL_SERVER_STREAM_ALIVE_TIME);

		// The extension is optional and has no default, so it is read as a plain object with null
		// for "not configured". When it is absent, the initial alive time is used for each
		// extension as well, so with the defaults every access keeps a stream alive another 80000
		// ms.
		Object stapObj = config.get(Object.class, CONF_SERVER_STREAM_ALIVE_TIME_EXTENSION, null);
		if (stapObj != null)
			SERVER_STREAM_ALIVE_TIME_EXTENSION = config.getLong(CONF_SERVER_STREAM_ALIVE_TIME_EXTENSION);
		else
			SERVER_STREAM_ALIVE_TIME_EXTENSION = INITIAL_SERVER_STREAM_ALIVE_TIME;

		// A null result from parseBoolean counts as false, so only a value that parses as true
		// turns the option on; the same rule applies to the next two flags.
		Boolean bool = ConfigurationTools.parseBoolean(config.getString(CONF_MIGRATE_BLOB_MEMORY));
		MIGRATE_BLOB_MEMORY = bool != null && bool;

		bool = ConfigurationTools.parseBoolean(config.getString(CONF_DELETE_BLOB_DATA_WHILE_MIGRATING));
		DELETE_BLOB_DATA_WHILE_MIGRATING = bool != null && bool;

		bool = ConfigurationTools.parseBoolean(config.getString(CONF_USE_BLOB_DATA_WO_POOL));
		// DELETE_BLOB_DATA_WHILE_MIGRATING overrides this flag: when old BLOB columns are emptied
		// during migration, reading from them without the pool is switched off.
		USE_BLOB_DATA_WO_POOL = bool != null && bool && !DELETE_BLOB_DATA_WHILE_MIGRATING;

		// parseInteger yields a Long; when it yields null the migration falls back to a single
		// concurrent table migration.
		Long lng = ConfigurationTools.parseInteger(config.getString(CONF_CONCURRENT_BLOB_DATA_MIGRATIONS));
		CONCURRENT_BLOB_DATA_MIGRATIONS = lng != null ? lng.intValue() : 1;

		uniqueNodeName = registry.getUniqueNodeName();

		// At least two threads: a configured 0 or 1 becomes 2, while the default 10 stays 10.
		int cleanupMaxPoolSize = Math.max(config.getInt(CONF_BLOB_CLEANUP_MAX_POOL_SIZE), 2);
		// startTime anchors the grid of periodic general cleanups computed in cleanupBlobPool.
		startTime = System.currentTimeMillis();
		// Seconds become milliseconds; the long literal makes the multiplication happen in long
		// arithmetic, so the default 3600 becomes 3,600,000 ms and large settings cannot overflow
		// int.
		blobPoolCleanupPeriod = config.getInt(CONF_BLOB_CLEANUP_PERIOD) * 1000L;
		Logger tfLogger = getClassSpecificJulLogger(ObjectOneWorkExecutor.class);
		Adept2ThreadFactory tf = new Adept2ThreadFactory("BlobPoolCleanup", tfLogger);
		// Runs the BlobCleanup tasks that cleanupBlobPool submits under a BLOB ID key; its threads
		// come from the factory named BlobPoolCleanup.
		blobPoolCleanup = new ScheduledObjectOneWorkExecutor<>(false, 2, cleanupMaxPoolSize, 1, tf);
	}

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
  {
    // Base initialisation runs before any of the service lookups below.
    super.init(localExportedUris, globalExportedUris);
    
    // One session is used for all three registry lookups.
    SessionToken session = createSession();
    this.dataSource = this.registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
    
    this.dataLogManager = this.registry.getServiceOfType(session, "LogManager", LogManager.class);
    this.cmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
    ExecutionFactory execFact = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    PolicyResolution polRes = this.registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class)
                                   .getPolicyResolution();
    // The Bm implementations are installed first; they stay in use while a migration is pending or
    // USE_BLOB_DATA_WO_POOL is set, and are otherwise replaced by the pool-based ones, either
    // further down in init or by MigrationCleanup. udfExecution and udfManager are never replaced.
    this.sessionStateManager = new DbSessionStateManagerBm(this);
    this.processAwareAccess = new DbProcessAwareAccessBm(this, this.sessionStateManager, execFact);
    this.processUnawareAccess = new DbProcessUnAwareAccessBm(this, execFact);
    this.udfExecution = new DbUDFExecution(this);
    this.udfManager = new DbUDTManager(this);
    this.dataMonitor = new DbDataMonitorBm(this.configuration, polRes, this);

    // Shared by getLogIDForInstanceID and updateLogIDForInstanceID, which both fill and evict
    // entries.
    this.instanceLogIdMapping = new Cache<>(this.CACHE_SIZE);

    try
    {
      // Startup fails early when SHA-512 is unavailable, because pool rows are identified by
      // SHA-512 digests and the hashing code further on turns a missing algorithm into a
      // RuntimeException.
      SecurityTools.getSHA512MessageDigest();
    }
    catch (NoSuchAlgorithmException nsae)
    {
      String msg = "The SHA-512 algorithm for hashing BLOB values cannot be found. You may need to adapt your JVM settings.";
      throw new AbortServiceException(msg, nsae);
    }

    // The schema updates run on this connection and are committed at the end of the block; the
    // wrapper closes it quietly afterwards.
    try
      (Quiet<ExtendedConnection> quietCon = quiet(this.logger, getDataSource().getConnection(false));)
    {
      ExtendedConnection con = quietCon.getWrapped();

      // Each registered Update carries a from-version and a to-version; performUpdates further
      // down runs them against this connection.
      DbUpdateManager um = new DbUpdateManager(DataManager.class, this.logger);

      // drop the obsolete tables
      um.registerUpdate(new Update(13, 14)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          // The savepoints and dataValues tables are dropped only if they still exist, so the step
          // also works where one of them is already gone.
          List<String> sqls = new ArrayList<>(2);
          String tableName = "savepoints";
          if (eCon.tableExists(tableName)) sqls.add(new StringBuilder("DROP TABLE ").append(tableName).toString());

          tableName = "dataValues";
          if (eCon.tableExists(tableName)) sqls.add(new StringBuilder("DROP TABLE ").append(tableName).toString());

          List<String> statements = new ArrayList<>(sqls.size());
          for (String rawStatement : sqls) SQLTools.parseSQLStringToStatements(rawStatement, statements);

          SQLTools.executeSQLStatements(eCon, statements, false, true);
        }
      });
      
      // convert the flag columns to BOOLEAN (Derby, DB2) respectively update the time columns (SQL Server)
      um.registerUpdate(new Update(14, 15)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException
        {
          // Derby and DB2 get their flag columns rebuilt, SQL Server only gets column types
          // changed, and any other DBMS needs nothing in this step.
          if (DERBY == eCon.getDatabaseName() || DB2 == eCon.getDatabaseName())
          {
            // tables and cols are parallel: entry i names column cols[i] of tables[i], which is
            // why dataElementsArchive appears three times, once for each of its flag columns.
            String tables[] = { "dataElementsArchive", "dataElementsArchive", "dataElementsArchive",
                                "dataValuesArchive", "externalDataValuesArchive", "DM_DataValue",
                                "externalDataValues", "DM_InstanceDataContainer", "DM_InstanceDataContainer",
                                "DM_IdcParameter", "DM_IdcSpParameter" };
            
            String cols[] = { "isNull_", "latestBooleanValue", "externalBooleanValue", "BooleanValue", "BooleanValue",
                              "BooleanValue", "BooleanValue", "readOnly", "isIdc", "BooleanValue", "BooleanValue" };
            
            DatabaseMetaData md = eCon.getMetaData();
            String catalog = eCon.getCatalog(), schema = eCon.getSchema();
            PrimaryKey pk = null;
            // The update templates map numeric flags to booleans: 0 becomes false and any other
            // number true, so a stored 5 becomes true. %1$s is the table and %2$s the column.
            String type = eCon.getCorrespondingDBType(BOOLEAN),
                   updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0",
                   updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";

            try (Quiet<Statement> quietStmt = quiet(DbDataManager.this.logger, eCon.createStatement());)
            {
              Statement stmt = quietStmt.getWrapped();
              
              // Each column is rebuilt as add new_ column, copy values, drop old column, rename,
              // so the data survives the type change. A NULL in the old column matches neither
              // update and stays NULL. Columns that are already BOOLEAN are skipped, so the step
              // can run again after a partial failure.
              for (int i = 0; tables.length > i; ++i)
              {
                // column type already has been updated, so can be ignored
                if (BOOLEAN == eCon.getColumnType(cols[i], tables[i])) continue;

                eCon.addColumn(tables[i], new StringBuilder("new_").append(cols[i]).toString(), type);
                stmt.executeUpdate(format(updFalse, tables[i], cols[i]));
                stmt.executeUpdate(format(updTrue, tables[i], cols[i]));
                eCon.dropColumn(tables[i], cols[i]);
                eCon.renameColumn(tables[i], new StringBuilder("new_").append(cols[i]).toString(), cols[i]);
              }

              tables = new String[] { "dataValuesArchive", "externalDataValuesArchive", "DM_DataValue",
                                      "DM_IdcParameter", "externalDataValues" };
              
              cols = new String[] { "isNull_", "isNull_", "isNull_", "inputParam", "isNull_" };

              // These columns are added with DEFAULT false NOT NULL, so every row already holds
              // false and only the true update is needed.
              String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";

              for (int i = 0; tables.length > i; ++i)
              {
                // column type already has been updated, so can be ignored
                if (BOOLEAN == eCon.getColumnType(cols[i], tables[i])) continue;

                stmt.executeUpdate(format(add, tables[i], cols[i], type));
                stmt.executeUpdate(format(updTrue, tables[i], cols[i]));

                // Index 3 is DM_IdcParameter.inputParam, which is part of the primary key; the key
                // is read from metadata and dropped before the old column goes away.
                if (3 == i)
                {
                  // the primary key of "DM_IdcParameter" is dropped before replacing the column and restored afterwards
                  pk = MetaDataTools.readPrimaryKey(md, catalog, schema, tables[i], getLogger());
                  String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                  stmt.executeUpdate(sql);
                }
                
                eCon.dropColumn(tables[i], cols[i]);
                eCon.renameColumn(tables[i], new StringBuilder("new_").append(cols[i]).toString(), cols[i]);

                // pk still holds the definition read before the drop, so the recreated key has the
                // same name and columns, now on the renamed BOOLEAN column.
                if (3 == i)
                {
                  String sql = StatementBuilder.addPrimaryKey(md, true, pk);
                  stmt.executeUpdate(sql);
                }
              }
            }
          }
          // SQL Server only needs the type of the time columns to be changed
          else if (SQL_SERVER == eCon.getDatabaseName())
          {
            // On SQL Server only the createTime column changes its type.
            String[] tables = new String[] { "DM_Savepoint", "dataValuesArchive" };
            String colName = "createTime";
            String type = eCon.getCorrespondingDBType(TIMESTAMP);
            for (String table : tables) eCon.updateColumnType(table, colName, type);

            tables = new String[] { "externalDataValues", "externalDataValuesArchive" };
            DatabaseMetaData md = eCon.getMetaData();
            PrimaryKey pk = null;
            String catalog = eCon.getCatalog(), schema = eCon.getSchema();
            try (Quiet<Statement> quietStmt = quiet(getLogger(), eCon.createStatement());)
            {
              Statement stmt = quietStmt.getWrapped();

              // In the external value tables createTime belongs to the primary key, so the key is
              // dropped before the type change and added again afterwards with the definition read
              // from metadata.
              for (String table : tables)
              {
                pk = MetaDataTools.readPrimaryKey(md, catalog, schema, table, getLogger());
                String sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                stmt.executeUpdate(sql);

                eCon.updateColumnType(table, colName, type);

                sql = StatementBuilder.addPrimaryKey(md, true, pk);
                stmt.executeUpdate(sql);
              }
            }
          }
        }
      });
      
      um.registerUpdate(new Update(15, 16)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          DatabaseMetaData md = eCon.getMetaData();
          String indexName = "DM_Savepoint_InstTime_IDX";
          Set<String> indexes = MetaDataTools.readIndexNames(md, eCon.getCatalog(), eCon.getSchema(), "DM_Savepoint", true, getLogger());
          // The index on instance ID and createTime is created only if no index with that name
          // exists; the name is lower-cased with the ENGLISH locale so the lookup does not depend
          // on the platform locale.
          if (!indexes.contains(indexName.toLowerCase(ENGLISH)))
          {
            try (Quiet<Statement> quietStmt = quiet(getLogger(), eCon.createStatement());)
            {
              Index ind = new Index(indexName, "DM_Savepoint", "instanceID_hi", "instanceID_lo", "createTime");
              String sql = createIndex(md, false, ind);
              quietStmt.getWrapped().executeUpdate(sql);
            }
          }
        }
      });
      
      um.registerUpdate(new Update(16, 17)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          // Replaces the string column type with the integer column dataType in both tables; the
          // old text survives only for user-defined types and is renamed to udtName.
          String tables[] = { "dataElements", "dataElementsArchive" };
          DatabaseMetaData md = eCon.getMetaData();
          String schema = eCon.getSchema(), catalog = eCon.getCatalog();
          
          Column dt = new Column("dataType");
          dt.setType(INTEGER);
          
          // dtUpdate also clears type, so once all updates have run, only rows whose text matched
          // no built-in representation still hold a value there.
          String dtUpdateEmpty = "UPDATE %1$s SET dataType = %2$d WHERE type is NULL OR type = ''",
                 dtUpdate = "UPDATE %1$s SET dataType = %2$d, type = NULL WHERE type = '%3$s'",
                 dtUpdateUdt = "UPDATE %1$s SET dataType = %2$d WHERE dataType IS NULL";
          
          List<String> sqls = new ArrayList<>();
          for (String table : tables)
          {
            if (eCon.columnExists("type", table))
            {
              // type must become nullable first, because dtUpdate sets it to NULL.
              eCon.updateColumnsNullable(table, true, "type");
              
              if (!eCon.columnExists(dt.getName(), table))
                sqls.add(StatementBuilder.addColumn(eCon, md, table, dt));
              
              // Statements run in list order: null or blank types become USERDEFINED, each
              // built-in type is matched by its text representation, and every row still lacking a
              // dataType becomes USERDEFINED. A row holding the representation of STRING gets
              // STRING's code and a NULL type, while a row holding MyUdt matches nothing and ends
              // as USERDEFINED with MyUdt kept.
              sqls.add(format(dtUpdateEmpty, table, ProcessConstants.AdeptDataType.USERDEFINED.getCode()));
              for (AdeptDataType adt : AdeptDataType.values())
              {
                if (AdeptDataType.USERDEFINED != adt)
                  sqls.add(format(dtUpdate, table, adt.getCode(), DbDataAccess.getTypeRepresentation(adt)));
              }
              sqls.add(format(dtUpdateUdt, table, ProcessConstants.AdeptDataType.USERDEFINED.getCode()));
            }
          }
          
          String idxName = "DM_DataElementsType_IDX";
          Collection<String> idxNames = MetaDataTools.readIndexNames(md, catalog, schema, "dataElements", true, getLogger());
          if (!idxNames.contains(idxName.toLowerCase(ENGLISH)))
          {
            Index idx = new Index(idxName, "dataElements", dt.getName());
            sqls.add(StatementBuilder.createIndex(md, false, idx));
          }
          
          // Every collected statement runs before dataType is made NOT NULL, so by then each row
          // has a code.
          SQLTools.executeSQLStatements(eCon, sqls, false);
          
          for (String table : tables)
          {
            // Only now can dataType become NOT NULL; the rename is skipped when type is already
            // gone, which keeps repeated runs harmless.
            eCon.updateColumnsNullable(table, false, dt.getName());
            
            if (eCon.columnExists("type", table))
              eCon.renameColumn(table, "type", "udtName");
          }
        }
      });
      
      um.registerUpdate(new Update(17, 18)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
        {
          // Parallel arrays per value table: the old BLOB column to rename (null where there is
          // none), its new name, the foreign key to the pool and the index on blob_ID (null for
          // the archive tables). Entries 6 and 7 are the archive tables and must stay last,
          // because the shared fk is switched to DMArch_BlobPool at index 6 and never switched
          // back.
          String[] tables = { "DM_DataValue", "externalDataValues", "DM_SessionState", "DM_IdcParameter",
                              "DM_IdcSavepoint", "DM_IdcSpParameter", "dataValuesArchive", "externalDataValuesArchive" },
                   oldColNames = { "BLOBValue", "BLOBvalue", null, "BLOBValue", null, "BLOBValue", "BLOBvalue", "BLOBvalue" },
                   newColNames = { "uriValue", "uriValue", null, "uriValue", null, "uriValue", "uriValue", "uriValue" },
                   newFks = { "DM_DataValue_Blob_FK", "extDataValues_Blob_FK", "DM_SessState_Blob_FK",
                              "DM_IdcParam_Blob_FK", "DM_IdcSp_Blob_FK", "DM_IdcSpParam_Blob_FK",
                              "dataValArch_Blob_FK", "extDataValArch_Blob_FK" },
                   newIdx = { "DM_DataValueBlob_IDX", "DM_ExtDataValueBlob_IDX", "DM_SessStateBlob_IDX", 
                              "DM_IdcParameterBlob_IDX", "DM_IdcSpBlob_IDX", "DM_IdcSpParamBlob_IDX", null, null };
          
          // DM_BlobId numbers pool rows from 1, while ID 0 is inserted explicitly below for the
          // empty BLOB; an existing sequence is kept and only reported.
          if (eCon.sequenceExists("DM_BlobId"))
          {
            String msg = "The sequence '%1$s' already exists. Keeping it. The returned numbers may be bigger than expected.";
            msg = format(msg, "DM_BlobId");
            getLogger().warning(msg);
          }
          else eCon.createSequence("DM_BlobId", 1, 1);
          
          DatabaseMetaData md = eCon.getMetaData();
          String schema = eCon.getSchema(), catalog = eCon.getCatalog();
          List<String> sqls = new ArrayList<>(23);
          // t, fk and idx are templates that get mutated for each use, so settings carry over from
          // one use to the next.
          Table t = new Table("DM_BlobPool");
          Column blobRef = new Column("blob_ID");
          blobRef.setType(BIGINT);
          ForeignKey fk = new ForeignKey("changeMe", "changeMe", toArray(new String[] { "blob_ID" }),
                                         "DM_BlobPool", toArray(new String[] { "ID_" }));
          Index idx = new Index("changeMe", "changeMe", "blob_ID");
          
          if (!eCon.tableExists("DM_BlobPool"))
          {
            t.addColumn("ID_").setType(BIGINT).setNotNull(true);
            // hash holds 64 bytes, the length of a SHA-512 digest, and is unique, so there is one
            // pool row per distinct content.
            t.addColumn("hash").setType(BINARY).setSize(64).setNotNull(true);
            t.addColumn("lastStored").setType(TIMESTAMP).setNotNull(true);
            t.addColumn("blob").setType(BLOB);
            t.setPrimaryKey("DM_BlobPool_PK", "ID_");
            t.addUniqueConstraint("DM_BlobPool_hash_UNI", toArray(new String[] { "hash" }));
            
            sqls.add(StatementBuilder.createTable(eCon, md, t));
          }
          
          // The archive pool reuses the same definition, without lastStored and with its key and
          // unique constraint renamed.
          if (!eCon.tableExists("DMArch_BlobPool"))
          {
            t.setName("DMArch_BlobPool");
            t.removeColumn("lastStored");
            t.getPrimaryKey().setName("DMArch_BlobPool_PK");
            t.getUniqueConstraints()[0].setName("DMArch_BlobPool_hash_UNI");
            
            sqls.add(StatementBuilder.createTable(eCon, md, t));
          }
          
          for (int i = 0; tables.length > i; ++i)
          {
            // Renames run at once, while new columns, keys and indexes are collected in sqls and
            // executed together further down; each is guarded by an existence check so the step
            // can be repeated.
            if (null != oldColNames[i] && !eCon.columnExists(newColNames[i], tables[i]))
              eCon.renameColumn(tables[i], oldColNames[i], newColNames[i]);
            
            if (!eCon.columnExists(blobRef.getName(), tables[i]))
              sqls.add(StatementBuilder.addColumn(eCon, md, tables[i], blobRef));

            fk.setTable(tables[i]);
            
            fk.setName(newFks[i]);
            // From here on fk points to the archive pool for the remaining archive tables.
            if (6 == i) fk.setPkTable("DMArch_BlobPool");
            
            if (null == MetaDataTools.getCorrespondingForeignKey(fk, md, catalog, schema, getLogger()))
              sqls.add(StatementBuilder.addForeignKeys(eCon, false, fk)[0]);
            
            String idxName = newIdx[i];
            if (null != idxName)
            {
              Collection<String> idxNames = MetaDataTools.readIndexNames(md, catalog, schema, tables[i], true, getLogger());
              
              if (!idxNames.contains(idxName.toLowerCase(ENGLISH)))
              {
                idx.setName(idxName);
                idx.setTable(tables[i]);
                sqls.add(StatementBuilder.createIndex(md, false, idx));
              }
            }
          }
          
          // now for dataElementsArchive
          String tableName = "dataElementsArchive";
          // dataElementsArchive has two BLOB columns, latest and external; each is renamed and
          // gets its own pool reference column and foreign key by reusing blobRef and fk with new
          // names and columns.
          if (eCon.columnExists("latestBLOBvalue", tableName))
          {
            eCon.renameColumn("dataElementsArchive", "latestBLOBvalue", "latestUriValue");
          }
          
          blobRef.setName("latestBlob_ID");
          if (!eCon.columnExists(blobRef.getName(), tableName))
          {
            sqls.add(StatementBuilder.addColumn(eCon, md, tableName, blobRef));
          }
          
          fk.setTable("dataElementsArchive");
          fk.setName("dataElemArch_Lat_Blob_FK");
          fk.setColumns(toArray(new String[] { "latestBlob_ID" }));
          
          if (null == MetaDataTools.getCorrespondingForeignKey(fk, md, catalog, schema, getLogger()))
            sqls.add(StatementBuilder.addForeignKeys(eCon, false, fk)[0]);
          
          if (eCon.columnExists("externalBLOBvalue", tableName))
          {
            eCon.renameColumn(tableName, "externalBLOBvalue", "externalUriValue");
          }
          
          blobRef.setName("externalBlob_ID");
          if (!eCon.columnExists(blobRef.getName(), tableName))
          {
            sqls.add(StatementBuilder.addColumn(eCon, md, tableName, blobRef));
          }
          
          fk.setName("dataElemArch_Ext_Blob_FK");
          fk.setColumns(toArray(new String[] { "externalBlob_ID" }));
          
          if (null == MetaDataTools.getCorrespondingForeignKey(fk, md, catalog, schema, getLogger()))
            sqls.add(StatementBuilder.addForeignKeys(eCon, false, fk)[0]);
          
          // Runs all collected DDL; clearing sqls lets the list collect the marker-table statement
          // afterwards.
          SQLTools.executeSQLStatements(eCon, sqls, false);
          sqls.clear();
          
          // create the empty BLOB pool data
          byte[] blob = new byte[0], hash = null;
          try (InputStream is = new ByteArrayInputStream(blob);)
          {
            // Digest of the zero-length array. Each pool gets a row with ID 0 for it unless a row
            // with this hash is already present, so a repeated run inserts nothing twice.
            hash = getSHA512Digest(is);
          }
          catch (NoSuchAlgorithmException nsae)
          {
            throw new RuntimeException(nsae);
          }
          
          String exists = "SELECT ID_ FROM %1$s WHERE hash = ?";
          String insert = "INSERT INTO %1$s(ID_, hash, blob%2$s) VALUES (?, ?, ?%3$s)";
          
          try (Quiet<PreparedStatement> quietPs = quiet(getLogger(), eCon.prepareStatement(format(exists, "DM_BlobPool")));)
          {
            PreparedStatement stmt = quietPs.getWrapped();
            
            stmt.setBytes(1, hash);
            
            try (Quiet<ResultSet> quietRs = quiet(getLogger(), stmt.executeQuery());)
            {
              ResultSet rs = quietRs.getWrapped();
              if (!rs.next())
              {
                // Only the live pool has lastStored, so %2$s and %3$s add that column and its
                // value here and are left blank for the archive pool.
                try (Quiet<PreparedStatement> quietPs2 = quiet(getLogger(), eCon.prepareStatement(format(insert, "DM_BlobPool", ", lastStored", ", CURRENT_TIMESTAMP")));)
                {
                  stmt = quietPs2.getWrapped();
                  stmt.setLong(1, EMPTY_BLOB_ID);
                  stmt.setBytes(2, hash);
                  stmt.setBytes(3, blob);
                  stmt.executeUpdate();
                }
              }
            }
          }
          
          try (Quiet<PreparedStatement> quietPs = quiet(getLogger(), eCon.prepareStatement(format(exists, "DMArch_BlobPool")));)
          {
            PreparedStatement stmt = quietPs.getWrapped();
            
            stmt.setBytes(1, hash);
            
            try (Quiet<ResultSet> quietRs = quiet(getLogger(), stmt.executeQuery());)
            {
              ResultSet rs = quietRs.getWrapped();
              if (!rs.next())
              {
                try (Quiet<PreparedStatement> quietPs2 = quiet(getLogger(), eCon.prepareStatement(format(insert, "DMArch_BlobPool", "", "")));)
                {
                  stmt = quietPs2.getWrapped();
                  stmt.setLong(1, EMPTY_BLOB_ID);
                  stmt.setBytes(2, hash);
                  stmt.setBytes(3, blob);
                  stmt.executeUpdate();
                }
              }
            }
          }
          
          // Creating DM_Blob_Migration marks a pending migration: init finds the table after
          // performUpdates and starts migrateBlobs, and MigrationCleanup drops it once every
          // column has migrated without problems.
          if (!eCon.tableExists("DM_Blob_Migration"))
          {
            t = new Table("DM_Blob_Migration");
            t.addColumn("ID_").setType(BIGINT).setNotNull(true);
            sqls.add(StatementBuilder.createTable(eCon, md, t));
            
            SQLTools.executeSQLStatements(eCon, sqls, false);
          }
        }
      });
      
      um.registerUpdate(new Update(18, 19)
      {
        @Override
        @SuppressWarnings("javadoc")
        public void performUpdate(ExtendedConnection eCon) throws SQLException, UpdateException
        {
          // The valid column of two tables becomes TINYINT on every DBMS; H2, SQL Server and Azure
          // need further type changes.
          Collection<String> cols = singleton("valid");
          Map<String, Collection<String>> colMap = Map.of("DM_Savepoint", cols, "dataValuesArchive", cols);
          String dbType = eCon.getCorrespondingDBType(TINYINT);
          eCon.updateColumnsType(colMap, dbType);
          
          if (H2 == eCon.getDatabaseName())
          {
            cols = singleton("hash");
            colMap = Map.of("DM_BlobPool", cols, "DMArch_BlobPool", cols);
            dbType = eCon.getCorrespondingDBType(BINARY, 64);
            eCon.updateColumnsType(colMap, dbType);
          }
          else if (SQL_SERVER == eCon.getDatabaseName() || AZURE == eCon.getDatabaseName())
          {
            // SQL Server and Azure get every flag column re-typed to their BOOLEAN mapping; the
            // map lists the changed columns per table.
            cols = Set.of("isNull_", "BooleanValue");
            colMap = Map.of("dataElementsArchive", Set.of("isNull_", "latestBooleanValue", "externalBooleanValue"),
                            "dataValuesArchive", cols, "externalDataValuesArchive", cols, "DM_DataValue", cols,
                            "externalDataValues", cols, "DM_InstanceDataContainer", Set.of("readOnly", "isIdc"),
                            "DM_IdcParameter", Set.of("inputParam", "BooleanValue"), "DM_IdcSpParameter", Set.of("BooleanValue"));
            dbType = eCon.getCorrespondingDBType(BOOLEAN);
            eCon.updateColumnsType(colMap, dbType);
          }
        }
      });

      // create the database structure if it does not exist yet
      if (!con.tableExists("dataElements"))
      {
        // On a fresh database a single update from -1 straight to the newest registered version
        // builds the whole schema through createDb, so none of the step-by-step updates apply;
        // Math.max keeps the target at 1 or above.
        int latestVersion = Math.max(um.getLatestVersion(), 1);
        um.registerUpdate(new Update(-1, latestVersion)
        {
          @Override
          public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
          {
            getLogger().warning("Creating and initialising database structure for DataManager.");
            createDb(eCon, true, getLogger());
          }
        });
      }
      // an existing database without version is treated as version 13 so that the updates apply
      else um.registerUpdate(new Update(-1, 13)
      {
        @Override
        public void performUpdate(ExtendedConnection eCon)
        { ; }
      });
      
      // Applies the registered updates; a failure lands in the catch blocks below and aborts the
      // service.
      um.performUpdates(con);
      
      // Three cases: the marker table means a migration is still pending; USE_BLOB_DATA_WO_POOL
      // keeps the Bm implementations without migrating; otherwise the pool implementations take
      // over.
      if (con.tableExists("DM_Blob_Migration"))
      {
        logger.warning("BLOB value to pool migration running.");
        this.terminateMigration = new AtomicBoolean(false);
        // Priority 1 for the migration threads and a null connection, so migrateBlobs opens its
        // own; the call returns once the tasks are submitted, and init goes on while they run.
        migrateBlobs(1, null, execFact, polRes);
      }
      else if (this.USE_BLOB_DATA_WO_POOL)
      {
        // terminateMigration is non-null but no migration executor exists, so shutdown skips its
        // migration part, while archiveInstance, loadUnsavedSavepoints and readValue keep their
        // migration-aware behaviour.
        this.terminateMigration = new AtomicBoolean(true);
      }
      else
      {
        // The pool is in use and no migration is pending: the pool-based implementations replace
        // the Bm ones, and a null terminateMigration tells the rest of this class so.
        this.sessionStateManager = new DbSessionStateManager(this);
        this.processAwareAccess = new DbProcessAwareAccess(this, this.sessionStateManager, execFact);
        this.processUnawareAccess = new DbProcessUnAwareAccess(this, execFact);
        this.dataMonitor = new DbDataMonitor(this.configuration, polRes, this);
        this.terminateMigration = null;
      }

      con.commit();
    }
    catch (SQLException sqle)
    {
      throw new AbortServiceException("Could not create or update tables for DataManager.", sqle);
    }
    catch (UpdateException e)
    {
      throw new AbortServiceException("Could not create or update tables for DataManager.", e);
    }

    // Requests the immediate cleanup branch of cleanupBlobPool now that startup has finished.
    cleanupBlobPool(Long.MIN_VALUE + 1);
  }



    // Delegates with a logger for this class, for callers that do not pass one.
    @Deprecated(
            since = "16.0.0",
            forRemoval = true
    )
    static void createDb(ExtendedConnection eCon, boolean createArchive) throws SQLException, IOException {
        createDb(eCon, createArchive, LoggerTools.getLogger(DbDataManager.class));
    }


    static void createDb(ExtendedConnection eCon, boolean createArchive, Logger logger) throws SQLException, IOException {
        // Scripts run in a fixed order: common tables, an optional DBMS-specific script, type
        // data, and the archive tables when createArchive is set.
        SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-create.sql"));

        // Execute the DBMS-specific creation script, if there is one
        DatabaseName dbName = eCon.getDatabaseName();
        // The script name uses the lower-cased database name; a name whose text is H2 leads to
        // sqlscripts/dm-create-h2.sql.
        String specificScript = String.format("sqlscripts/dm-create-%s.sql", dbName.toString().toLowerCase(Locale.ENGLISH));
        // getResource is checked first, so a DBMS without a script of its own is skipped instead
        // of passing a null stream to runSQLScript.
        if (DbDataManager.class.getResource(specificScript) != null) {
            SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream(specificScript));
        }

        SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-types.sql"));
        if (createArchive) {
            SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-arc-create.sql"));
        }

        // Create the empty BLOB pool entry with ID 0
        byte[] blob = new byte[0];
        // The empty BLOB gets the reserved ID 0 in the live pool and, with createArchive, in the
        // archive pool, which has no lastStored column; the digest computed once serves both
        // inserts.
        String sql = "INSERT INTO %1$s(ID_, hash, blob, lastStored) VALUES (?, ?, ?, CURRENT_TIMESTAMP)";
        sql = String.format(sql, "DM_BlobPool");
        byte[] hash;
        try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, eCon.prepareStatement(sql))) {
            PreparedStatement stmt = qps.getWrapped();
            try (InputStream is = new ByteArrayInputStream(blob)) {
                hash = StreamTools.getSHA512DigestAndClose(is);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae);
            }
            stmt.setLong(1, EMPTY_BLOB_ID);
            stmt.setBytes(2, hash);
            stmt.setBytes(3, blob);
            stmt.executeUpdate();
        }

        if (createArchive) {
            sql = String.format("INSERT INTO %1$s(ID_, hash, blob) VALUES(?, ?, ?)", "DMArch_BlobPool");
            try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, eCon.prepareStatement(sql))) {
                PreparedStatement stmt = qps.getWrapped();
                stmt.setLong(1, EMPTY_BLOB_ID);
                stmt.setBytes(2, hash);
                stmt.setBytes(3, blob);

                stmt.executeUpdate();
            }
        }
    }



    // Rethrows any throwable unchanged, checked exceptions included, as lombok's SneakyThrows does.
    private static RuntimeException rethrow$(Throwable thrown) {
        return lombok.Lombok.sneakyThrow(thrown);
    }

    // Starts the BLOB-to-pool migration: one TableMigration per BLOB column of the live and
    // archive tables plus a final MigrationCleanup, all on a new executor. Returns the Future of
    // the cleanup, whose value is true when every column migrated without problems. With a null
    // connection, one is opened here and later committed by MigrationCleanup; a passed connection
    // stays the caller's to commit.
    protected Future<Boolean> migrateBlobs(int priority, ExtendedConnection eCon, ExecutionFactory execFact, PolicyResolution polRes) throws SQLException {
        Adept2ThreadFactory tf = new Adept2ThreadFactory("DbDataManager-BLOBMigration_17-18", priority, getClassSpecificJulLogger(TableMigration.class));
        this.blobMigrationExecutor = new ObjectOneWorkExecutor<>(false, CONCURRENT_BLOB_DATA_MIGRATIONS, CONCURRENT_BLOB_DATA_MIGRATIONS, tf);
        // tables, idCols, blobCols, pks, pkTypes and partLimits are parallel arrays whose order
        // must match the queries from getRetrievalSql(false, ...). pkTypes uses the codes read by
        // setPrimaryKeyVals: l long, i int, s string, b boolean, t timestamp.
        String[] tables = {"DM_DataValue", "externalDataValues", "DM_SessionState", "DM_IdcParameter",
                "DM_IdcSavepoint", "DM_IdcSpParameter"};
        String[] idCols = {"blob_ID", "blob_ID", "blob_ID", "blob_ID", "blob_ID", "blob_ID"};
        String[] blobCols = {"uriValue", "uriValue", "sessionState", "uriValue", "sessionState", "uriValue"};
        String[][] pks = {{"savepoint_ID", "dataElementID"}, {"instanceID_hi", "instanceID_lo", "dataElementID", "createTime"},
                {"savepoint_ID"}, {"idc_ID", "paramName", "inputParam"}, {"ID_"}, {"sp_ID", "paramName"}};
        char[][] pkTypes = {{'l', 'i'}, {'l', 'l', 'i', 't'}, {'l'}, {'l', 's', 'b'}, {'l'}, {'l', 's'}};

        String[] arcTables = {"dataElementsArchive", "dataElementsArchive",
                "dataValuesArchive", "externalDataValuesArchive"};
        String[] arcIdCols = {"latestBlob_ID", "externalBlob_ID", "blob_ID", "blob_ID"};
        String[] arcBlobCols = {"latestUriValue", "externalUriValue", "uriValue", "uriValue"};
        // Every archive limit is zero, so each archive column is read by a single query without a
        // window, just like the external data values with their limit of 0.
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

        // Each limit is the next value of the sequence behind the key the window runs over:
        // savepoint IDs for data values and session states, container IDs for IDC parameters, and
        // IDC savepoint IDs for savepoints and their parameters. Rows created after this point lie
        // above the limit, and drawing the values consumes them from the sequences.
        long[] partLimits = {dmSavepointId, 0, dmSavepointId, dmIdcId, dmIdcSpId, dmIdcSpId};
        String hashCalc = null;

        // Calculate the hash within the database if the DBMS supports it
        DatabaseMetaData md = eCon.getMetaData();
        DatabaseName dbName = eCon.getDatabaseName();
        // MIGRATE_BLOB_MEMORY skips hashing in the database and leaves hashCalc null, so
        // TableMigration hashes the streams in Java.
        if (!MIGRATE_BLOB_MEMORY) {
            try {
                switch (dbName) {
                    case DB2:
                        hashCalc = "hash(CAST(%1$s AS VARCHAR), 3)";
                        break;
                    case ORACLE:
                        // Oracle needs version 12.1 or later, so 12.2 or 19 qualify and 12.0 does
                        // not; Postgres needs major version 11 and H2 major version 2. Any DBMS
                        // not listed, or one below its version, falls back to hashing in Java.
                        if (12 < md.getDatabaseMajorVersion()
                                || (12 == md.getDatabaseMajorVersion() && 1 <= md.getDatabaseMinorVersion())) {
                            hashCalc = "STANDARD_HASH(%1$s, 'SHA512')";
                        }
                        break;
                    case SQL_SERVER:
                    case AZURE:
                        hashCalc = "HASHBYTES('SHA2_512', %1$s)";
                        break;
                    case POSTGRES:
                        if (11 <= md.getDatabaseMajorVersion()) {
                            hashCalc = "sha512(%1$s)";
                        }
                        break;
                    case H2:
                        if (2 <= md.getDatabaseMajorVersion()) {
                            hashCalc = "HASH('SHA-512', %1$s, 1)";
                        }
                        break;
                    default:
                        break;
                }

            } catch (SQLException sqle) {
                // A metadata failure only means hashing in Java; the migration still goes ahead.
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

        // Slot 0 receives inserters for the live pool and slot 1 for the archive pool. Each task
        // gets the inserter created in its own iteration, and MigrationCleanup closes whatever the
        // two slots hold at the end.
        BlobPoolInserter[] bpInserter = new BlobPoolInserter[2];
        @SuppressWarnings("unchecked")
        Future<Boolean>[] futures = (Future<Boolean>[]) new Future[tables.length + arcTables.length];
        // Live tables are submitted under keys 0 to 5 and archive tables under 6 to 9; futures
        // keeps the same order, so MigrationCleanup reads the results by index.
        for (int i = 0; tables.length > i; ++i) {
            bpInserter[0] = new BlobPoolInserter(eCon, false, this.logger);

            // The whole query array is built on each iteration and only entry i is used.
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
            futures[tables.length + i] = this.blobMigrationExecutor.submit(tables.length + i, tm);
        }

        // The cleanup receives the connection, whether it was opened here, the inserters to close
        // and the futures to wait for.
        Callable<Boolean> cleanup = new MigrationCleanup(eCon, connCreated, bpInserter, futures, execFact, polRes);

        // getFirst yields the Future of the cleanup task, which is handed back to the caller.
        return this.blobMigrationExecutor.submitAndFlush(false, cleanup).getFirst();
    }


    // Builds one SELECT per BLOB column, index-aligned with the table arrays in migrateBlobs.
    // Column 1 holds either the digest computed by the database or, with no hash function, the raw
    // BLOB, followed by the key columns named in pks. Windowed queries take two parameters, the
    // lower bound inclusive and the upper bound exclusive; the others take none. The blob_ID IS
    // NULL filters skip rows already migrated, so an interrupted migration resumes where it
    // stopped.
    protected String[] getRetrievalSql(boolean archive, String hashCalc) {
        // Without a hash function the template selects the column itself: sha512(%1$s) turns
        // dv.uriValue into sha512(dv.uriValue), while %1$s leaves plain dv.uriValue.
        if (!StringTools.hasValue(hashCalc)) {
            hashCalc = "%1$s";
        }

        String[] ret;

        if (!archive) {
            // Value columns of data elements and IDC parameters are limited to one data type code,
            // while the session state columns take every non-null row.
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


    @Override
    public void shutdown(boolean emergency) {
        // The flag is set before the executor shuts down so that running migration tasks can see
        // it and stop. The executor exists only once a migration was set up; terminateMigration is
        // also set when the old BLOB data is used without the pool.
        if (null != this.terminateMigration && null != this.blobMigrationExecutor) {
            this.terminateMigration.set(true);
            this.blobMigrationExecutor.shutdown();
            ExecutorTools.awaitTermination(this.blobMigrationExecutor);
        }

        // The cleanup executor stops accepting tasks before the base shutdown; waiting for it to
        // finish comes afterwards.
        this.blobPoolCleanup.shutdown();

        super.shutdown(emergency);

        ExecutorTools.awaitTermination(this.blobPoolCleanup);
        // dataSource is cleared only after the cleanup tasks have ended, because BlobCleanup gets
        // its connections through getDataSource.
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


    // Returns the implementation current at the time of the call; init and MigrationCleanup may
    // replace it, as they also do for the session state manager and data monitor.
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


	@Override
	public UDTManager getUDTManagement() {
		return udfManager;
	}

	@Override
	public DataMonitor getDataMonitor() {
		return dataMonitor;
	}

	// Records the instance-to-log mapping, inserts one dataElements row per data element of the
	// template and stores the optional container, all committed in one transaction. The instance
	// must not have any data elements yet.
	@Override
	public void instanceStarted(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			// The mapping is written first; if a later step fails, the connection is closed
			// without reaching the commit below.
			updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

			Set<DataElement> dataElems = instance.getTemplate().getDataElements();

			Collection<Integer> existingDataElements = this.getDataElements(instance.getLogID(), con);

			// The IllegalStateException is not caught by the handlers below, so it leaves the
			// method as it is; the session is still finished in finally.
			if (!existingDataElements.isEmpty()) {
				throw new IllegalStateException("When starting a process instance,"
						+ "there shouldn't be any already existing data elements for it!");
			}

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con
					.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, dataType, udtName) VALUES(?, ?, ?, ?, ?)"))) {

				PreparedStatement pstmt = qps.getWrapped();

				for (DataElement elem : dataElems) {
					insertDataElement(instance.getLogID(), elem, pstmt);
				}

				// The container is written by its own statements while the data element inserts
				// are still only batched; both reach the database before the single commit.
				if (dataContainer != null) {

					storeInstanceDataContainer(instance.getLogID(), dataContainer, con);

				}

				pstmt.executeBatch();
			}

			con.commit();

		} catch (SQLException sqle) {

			String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);

		} catch (IOException ioe) {

			String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, ioe);

		} finally {

			// Each sessionActive in this class is paired with sessionFinished in a finally block,
			// so the session ends on every exit.
			super.sessionFinished(session);

		}

	}

	// Loads the container stored under the instance's log ID, or null when none exists; the commit
	// only ends the read transaction.
	@Override
	public DataContainer retrieveInstanceDataContainer(SessionToken session, Instance instance) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {

			ExtendedConnection con = qCon.getWrapped();

			DataContainer cont = loadInstanceDataContainer(instance.getLogID(), con);

			con.commit();

			return cont;

		} catch (SQLException e) {

			String msg = "The data container of instance '%s' with ID '%s' / log ID '%s' could not be retrieved properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, e);

		} finally {

			super.sessionFinished(session);

		}

	}

	// Aligns the dataElements rows with the template's current data elements: rows are rewritten
	// for elements still present, added for new ones and removed for the rest.
	@Override
	public void instanceChanged(SessionToken session, Instance instance) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

			Set<DataElement> dataElements = instance.getTemplate().getDataElements();

			Collection<Integer> existingDataElements = this.getDataElements(instance.getLogID(), con);

			try (IoTools.Quiet<PreparedStatement> qdde = IoTools.quiet(logger, con.prepareStatement("DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?"));
					IoTools.Quiet<PreparedStatement> qide = IoTools.quiet(logger, con.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, dataType, udtName) VALUES(?, ?, ?, ?, ?)"))) {

				PreparedStatement deleteStmt = qdde.getWrapped();
				PreparedStatement insertStmt = qide.getWrapped();

				// existing data elements are replaced, new ones inserted
				for (DataElement elem : dataElements) {
					// existingDataElements is typed as a Collection, which has only
					// remove(Object), so the int ID is boxed and removed as a value, and the
					// result tells whether it was present. Stored IDs 1, 2, 3 with template IDs 2
					// and 4 give 2 rewritten, 4 inserted, and 1 and 3 deleted in the loop below.
					boolean exists = existingDataElements.remove(elem.getID());

					if (exists) {
						deleteDataElement(instance.getLogID(), elem.getID(), deleteStmt);
						insertDataElement(instance.getLogID(), elem, insertStmt);
					} else {
						insertDataElement(instance.getLogID(), elem, insertStmt);
					}
				}

				// Remove remaining elements
				for (int dataElementID : existingDataElements) {
					deleteDataElement(instance.getLogID(), dataElementID, deleteStmt);
				}

				// Deletes run before inserts, so a rewritten element loses its old row before the
				// new one arrives.
				deleteStmt.executeBatch();
				insertStmt.executeBatch();
			}
			con.commit();
		} catch (SQLException sqle) {
			String msg = "The data elements of instance '%s' with ID '%s' / log ID '%s' could not be changed accordingly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);
		} finally {

			super.sessionFinished(session);
		}
	}

	// Data elements are updated through the two-argument variant, which commits on a connection of
	// its own; the container is then replaced on a second connection.
	@Override
	public void instanceChanged(SessionToken session, Instance instance, DataContainer changedDataContainer) {

		super.sessionActive(session);

		instanceChanged(session, instance);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			deleteInstanceDataContainer(instance.getLogID(), con);

			if (changedDataContainer != null) {

				// The deletion is committed before the new container is written, so it stays in
				// effect even if storing fails.
				con.commit();

				storeInstanceDataContainer(instance.getLogID(), changedDataContainer, con);

			}

			con.commit();

		} catch (SQLException sqle) {

			String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be deleted and stored again properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);

		} catch (IOException ioe) {

			String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be stored again properly due to serialisation problems of BLOBs.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, ioe);

		} finally {

			super.sessionFinished(session);

		}

	}

	// Replaces any stored container with the final one, or only removes it when dataContainer is
	// null; data elements stay untouched.
	@Override
	public void instanceTerminated(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {

		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			deleteInstanceDataContainer(instance.getLogID(), con);

			if (dataContainer != null) {

				con.commit();

				storeInstanceDataContainer(instance.getLogID(), dataContainer, con);

			}

			con.commit();

		} catch (SQLException sqle) {

			String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, sqle);

		} catch (IOException ioe) {

			String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";

			msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());

			throw new InternalServiceException(msg, ioe);

		} finally {

			super.sessionFinished(session);

		}

	}

	// Removes all data of an instance: unless DELETE_DATA is set, data elements and their values
	// are first copied to the archive; then the container, data elements, mapping row and
	// savepoints are deleted and committed once.
	@Override
	public void archiveInstance(SessionToken session, UUID instanceID) {
		super.sessionActive(session);

		try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {

			ExtendedConnection con = qCon.getWrapped();

			// An unknown instance ID throws InternalServiceException before anything is deleted.
			UUID instanceLogID = getLogIDForInstanceID(con, instanceID);

			if (!DELETE_DATA) {

				// Read on this connection before any deletion, so the archive receives the
				// complete values.
				List<DbArchiveDataElement> dataElements = readDataElements(instanceLogID, con);

				DbDataManagerArchive archive = null;

				if (terminateMigration != null) {
					archive = new DbDataManagerArchiveBm(getDataSource(), this);
				} else {
					archive = new DbDataManagerArchive(getDataSource(), this);
				}

				archive.archiveDataElements(dataElements);

				String msg = "Data elements for instance with ID %s has been archived and will now be deleted.";
				logger.log(Level.INFO, String.format(msg, instanceID));
			}

			// Deleting the container also schedules a pool cleanup, since its BLOB references may
			// now be unused.
			deleteInstanceDataContainer(instanceLogID, con);

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement("DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ?"))) {
				PreparedStatement deleteElementStmt = qps.getWrapped();
				deleteElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
				deleteElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
				deleteElementStmt.executeUpdate();
			}

			// A null instance ID removes both the mapping row and its cache entry.
			updateLogIDForInstanceID(con, null, instanceLogID);

			try (IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?"))) {
				PreparedStatement deleteSavepointsStmt = qps.getWrapped();
				deleteSavepointsStmt.setLong(1, instanceLogID.getMostSignificantBits());
				deleteSavepointsStmt.setLong(2, instanceLogID.getLeastSignificantBits());
				deleteSavepointsStmt.executeUpdate();
			}

			String msg = "Data elements for instance with ID %s has been deleted because they were archived.";
			logger.info(String.format(msg, instanceLogID));

			con.commit();

		} catch (SQLException sqle) {

			throw new InternalServiceException("Could not connect to database.", sqle);

		} finally {

			super.sessionFinished(session);

		}
	}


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
                pstmt.setFetchSize(50);
                pstmt.setLong(1, instanceLogID.getMostSignificantBits());
                pstmt.setLong(2, instanceLogID.getLeastSignificantBits());
                try (IoTools.Quiet<ResultSet> quietResultSet = IoTools.quiet(logger, pstmt.executeQuery())) {
                    ResultSet rs = quietResultSet.getWrapped();

                    while (rs.next()) {
                        // Only the IDs are collected; the set absorbs duplicates.
                        Integer value = rs.getInt("dataElementID");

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
        try {
            long dcId;
            boolean isIdc;
            try (IoTools.Quiet<ExtendedPreparedStatement> quietStatement = IoTools.quiet(logger, con.prepareStatement(
                    "INSERT INTO DM_InstanceDataContainer(ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo,"
                            + "nodeId, nodeIteration, readOnly, isIdc) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {
                ExtendedPreparedStatement pstmt = quietStatement.getWrapped();
                // The ID comes from the DM_InstDataContId sequence and links every child row
                // written below.
                dcId = con.nextID("DM_InstDataContId");
                isIdc = dataContainer instanceof InstanceDataContainer;
                pstmt.setLong(1, dcId);
                pstmt.setLong(2, instanceLogID.getMostSignificantBits());
                pstmt.setLong(3, instanceLogID.getLeastSignificantBits());
                // Instance data containers belong to no instance node, so instance, node and
                // iteration are stored as NULL; loadInstanceDataContainer reads them back only
                // when isIdc is false.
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
                pstmt.setBoolean(9, isIdc);

                pstmt.executeUpdate();
            }

            // Store the unsaved savepoints of all containers that are no instance data containers.
            if (!isIdc) {
                storeUnsavedSavepoints(dataContainer, dcId, con);
            }

            // Store parameters within one IDC.
            {
                // Every container passed here must also be an ArchiveDataContainer; otherwise the
                // cast throws ClassCastException, which rethrow$ passes on unchanged.
                ArchiveDataContainer adc = (ArchiveDataContainer) dataContainer;
                try (IoTools.Quiet<ExtendedPreparedStatement> quietStatement = IoTools
                        .quiet(logger, con.prepareStatement("INSERT INTO DM_IdcParameter(idc_ID, paramName, inputParam, dataType, "
                                + "BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, udtType) "
                                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {
                    ExtendedPreparedStatement pstmt = quietStatement.getWrapped();
                    // Store input parameters.
                    Map<String, AdeptDataType> types = adc.getInputParameterTypes();
                    Map<String, Serializable> values = adc.getInputParameterValues();
                    // Input and output parameters share one statement and are told apart by the
                    // inputParam flag, so the same name can be both an input and an output.
                    storeParameters(pstmt, dcId, true, types, values);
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
                // One row per plugin data entry, repeating the extension point on each row;
                // loadInstanceDataContainer rebuilds the supported plugins and the plugin data
                // from these rows.
                for (Entry<String, Set<String>> pluginExtensionPoint : dataContainer.getSupportedPlugins().entrySet()) {
                    for (String pluginID : pluginExtensionPoint.getValue()) {
                        PluginData data = dataContainer.getPluginData(pluginID);
                        Map<String, String> dataMap;
                        if (data != null) {
                            dataMap = data.getPluginData();
                        }
                        else {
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
                    // Each savepoint gets a fresh ID from DM_IdcSpId, which its parameter rows
                    // reference through sp_ID.
                    long spId = con.nextID("DM_IdcSpId");

                    insSp.setLong(1, spId);
                    insSp.setLong(2, dcId);
                    // A null name is stored as NULL and gets no parameter rows;
                    // loadUnsavedSavepoints maps it back to the null key, whose session state
                    // becomes the container's own.
                    if (sp != null) {
                        insSp.setString(3, sp);
                    }
                    else {
                        insSp.setNull(3, Types.VARCHAR);
                    }
                    if (sessState != null) {
                        // The savepoint row stores only the ID returned by
                        // insertOrRetrieveBlobValue, not the bytes.
                        long blobId = sessionStateManager.insertOrRetrieveBlobValue(con, sessState);
                        insSp.setLong(4, blobId);
                    }
                    else {
                        insSp.setNull(4, Types.BIGINT);
                    }
                    insSp.executeUpdate();

                    if (sp != null) {
                        Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters(sp);
                        // The types map is shared by all savepoints, while ignored parameters and
                        // values are looked up per savepoint.
                        Map<String, AdeptDataType> types = dataContainer.getUnsavedTypes();
                        Map<String, Serializable> values = dataContainer.getUnsavedValues(sp);

                        // Only parameters that are ignored or have an unsaved value are stored.
                        for (Entry<String, AdeptDataType> type : types.entrySet()) {
                            if (!ignored.contains(type.getKey()) && !values.containsKey(type.getKey())) {
                                continue;
                            }

                            insSpParam.setLong(1, spId);
                            insSpParam.setString(2, type.getKey());
                            if (type.getValue() != null) {
                                insSpParam.setInt(3, type.getValue().getCode());
                            }
                            else {
                                insSpParam.setNull(3, Types.INTEGER);
                            }
                            // Ignored parameters take precedence and are stored with a null value
                            // even when a value exists; setParametersForValue fills the value
                            // columns from index 4 onwards.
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

            // A parameter missing from values is stored as null; setParametersForValue fills the
            // columns from index 5, BooleanValue, to udtType.
            Serializable value = values.get(entry.getKey());
            sessionStateManager.setParametersForValue(value, type, pstmt, 5, true);

            pstmt.addBatch();
        }
    }


    // Rebuilds a container from the tables that storeInstanceDataContainer fills. The container
    // row decides between DefaultInstanceDataContainer and DbDataContainer, parameter rows are
    // split into input and output maps, and user attributes and plugin data come from one joined
    // query. Returns null when no container row exists for the log ID.
    private DataContainer loadInstanceDataContainer( UUID instanceLogID, ExtendedConnection con ) throws SQLException
    {
        DataContainer ret = null;

        UUID instId = null;
        // These values stay unchanged for instance data containers, which have no node.
        int nodeId = Integer.MIN_VALUE;
        int iteration = Integer.MIN_VALUE;

        boolean isIdc = false;
        try( IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger,
                con.prepareStatement( "SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?" ) ) )
        {
            PreparedStatement pstmt = qps.getWrapped();
            // Only the first container row is read.
            pstmt.setMaxRows( 1 );
            pstmt.setLong( 1, instanceLogID.getMostSignificantBits() );
            pstmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
            try( IoTools.Quiet<ResultSet> qrs = IoTools.quiet( logger, pstmt.executeQuery() ) )
            {
                ResultSet rs = qrs.getWrapped();
                if( rs.next() )
                {
                    isIdc = rs.getBoolean( "isIdc" );
                    if( !isIdc )
                    {
                        instId = new UUID( rs.getLong( "instanceId_hi" ), rs.getLong( "instanceId_lo" ) );
                        nodeId = rs.getInt( "nodeId" );
                        iteration = rs.getInt( "nodeIteration" );
                    }
                }
                else
                {
                    return null;
                }
            }
        }

        Map<String, ProcessConstants.AdeptDataType> inTypes = new HashMap<>();
        Map<String, Serializable> inValues = new HashMap<>();
        Map<String, ProcessConstants.AdeptDataType> outTypes = new HashMap<>();
        Map<String, Serializable> outValues = new HashMap<>();
        try
        {
            try
            {
                try( IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger,
                        con.prepareStatement( "SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS udtName, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.uriValue, bp.blob FROM "
                                + "DM_IdcParameter p JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ LEFT OUTER JOIN DM_BlobPool bp ON p.blob_ID = bp.ID_ "
                                + "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?" ) ) )
                {
                    PreparedStatement pstmt = qps.getWrapped();
                    pstmt.setFetchSize( 50 );
                    pstmt.setLong( 1, instanceLogID.getMostSignificantBits() );
                    pstmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
                    try( IoTools.Quiet<ResultSet> qrs = IoTools.quiet( logger, pstmt.executeQuery() ) )
                    {
                        ResultSet rs = qrs.getWrapped();
                        while( rs.next() )
                        {
                            String paramName = rs.getString( "paramName" );
                            boolean input = rs.getBoolean( "inputParam" );

                            int intType = rs.getInt( "dataType" );
                            Serializable value;
                            ProcessConstants.AdeptDataType type;
                            // A NULL dataType leaves both the type and the value of the parameter
                            // null.
                            if( rs.wasNull() )
                            {
                                type = null;
                                value = null;
                            }
                            else
                            {
                                type = ProcessConstants.AdeptDataType.valueOf( intType );

                                // A true first element stands for a null value; otherwise the
                                // second element holds the value.
                                Pair<Boolean, Serializable> valuePair = sessionStateManager.getValueFrom( rs, type );
                                if( valuePair.getFirst() )
                                {
                                    value = null;
                                }
                                else
                                {
                                    value = valuePair.getSecond();
                                }
                            }

                            if( input )
                            {
                                inTypes.put( paramName, type );
                                inValues.put( paramName, value );
                            }
                            else
                            {
                                outTypes.put( paramName, type );
                                outValues.put( paramName, value );
                            }
                        }
                    }
                }

                Map<String, String> userAttributes = new HashMap<>();
                Map<String, Set<String>> suppPlugins = new HashMap<>();
                Map<String, Map<String, String>> pluginData = new HashMap<>();

                // the RIGHT join makes sure data is retrieved even when there is only an IDC with no user attributes and no plugins
                try( IoTools.Quiet<PreparedStatement> qps = IoTools.quiet( logger,
                        con.prepareStatement(
                                "SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue FROM DM_IdcUserAttribute u "
                                        + "RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ "
                                        + "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?" ) ) )
                {
                    PreparedStatement pstmt = qps.getWrapped();
                    pstmt.setFetchSize( 50 );
                    pstmt.setLong( 1, instanceLogID.getMostSignificantBits() );
                    pstmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
                    try( IoTools.Quiet<ResultSet> qrs = IoTools.quiet( logger, pstmt.executeQuery() ) )
                    {
                        ResultSet rs = qrs.getWrapped();
                        // The joins repeat rows: two user attributes and three plugin rows give
                        // six result rows, yet the maps end with two attributes and three plugin
                        // entries, because repeated keys are written again with equal values.
                        while( rs.next() )
                        {
                            String uaKey = SQLTools.getString( rs, 1 );
                            // wasNull must directly follow the read it refers to; a NULL key means
                            // the row carries no user attribute.
                            if( !rs.wasNull() )
                            {
                                userAttributes.put( uaKey, SQLTools.getString( rs, 2 ) );
                            }

                            String pluginId = SQLTools.getString( rs, 3 );
                            if( !rs.wasNull() )
                            {
                                String extPointId = SQLTools.getString( rs, 4 );

                                if( !suppPlugins.containsKey( extPointId ) )
                                {
                                    suppPlugins.put( extPointId, new HashSet<>() );
                                }
                                suppPlugins.get( extPointId ).add( pluginId );

                                String dataKey = SQLTools.getString( rs, 5 );
                                // A NULL data key is the placeholder row written for a plugin
                                // without data: the plugin stays in suppPlugins but gets no plugin
                                // data entry.
                                if( !rs.wasNull() )
                                {
                                    if( !pluginData.containsKey( pluginId ) )
                                    {
                                        pluginData.put( pluginId, new HashMap<>() );
                                    }

                                    pluginData.get( pluginId ).put( dataKey, SQLTools.getString( rs, 6 ) );
                                }
                            }
                        }
                    }
                }

                Map<String, PluginData> realPluginData = new HashMap<>();
                for( Map.Entry<String, Map<String, String>> dat : pluginData.entrySet() )
                {
                    realPluginData.put( dat.getKey(), cmf.createPluginData( dat.getKey(), dat.getValue() ) );
                }

                if( isIdc )
                {
                    Logger lgr = getClassSpecificJulLogger( InstanceDataContainer.class );
                    ret = new DefaultInstanceDataContainer( inTypes, inValues, outTypes, outValues, suppPlugins, realPluginData, userAttributes, lgr );
                }
                else
                {
                    // Savepoints are loaded only for containers that are not IDCs; when none are
                    // stored, every element of the triple is null.
                    Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> triple = loadUnsavedSavepoints( instanceLogID, con );
                    try
                    {
                        Map<String, byte[]> sessionStates = triple.getSecond();
                        // The savepoint stored under the null name carries the container's own
                        // session state.
                        byte[] sessionState = sessionStates != null ? sessionStates.get( null ) : null;
                        Logger lgr = getClassSpecificJulLogger( DataContainer.class );
                        ret = new DbDataContainer( instId, nodeId, iteration, inTypes, inValues, outTypes, outValues, sessionState, triple.getFirst(), sessionStates, triple.getThird(), suppPlugins,
                                realPluginData, userAttributes, lgr );
                    }
                    finally
                    {
                        if( triple.getThird() != null )
                        {
                            for( Map<String, Serializable> spv : triple.getThird().values() )
                            {
                                IoTools.closeLogged( logger, spv.values() );
                            }
                        }
                    }
                }
            }
            finally
            {
                // The nested finally blocks hand each loaded value to IoTools.closeLogged, output
                // values before input values, on success as well as on failure.
                IoTools.closeLogged( logger, outValues.values() );
            }
        }
        finally
        {
            IoTools.closeLogged( logger, inValues.values() );
        }
        return ret;
    }


	// Returns the non-null savepoint names in ID order, the session state bytes by savepoint name,
	// and the parameter values by savepoint name; all three are null when the container has no
	// savepoints.
	private Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> loadUnsavedSavepoints(
			UUID logId,
			ExtendedConnection con)
			throws SQLException {
		Map<Long, String> savepointNamesById = new HashMap<>();
		List<String> savepointNames = new ArrayList<>();
		Map<String, byte[]> savepointBlobs = new HashMap<>();
		// Integer.MIN_VALUE only marks that no parameter group has started yet.
		long spId = Integer.MIN_VALUE;

		boolean found = false;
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
			pstmt.setFetchSize(50);
			pstmt.setLong(1, logId.getMostSignificantBits());
			pstmt.setLong(2, logId.getLeastSignificantBits());

			try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, pstmt.executeQuery());) {
				ResultSet rs = qrs.getWrapped();
				while (rs.next()) {
					found = true;
					long currSpId = rs.getLong("ID_");
					String sp = SQLTools.getString(rs, "savepointName", null);
					savepointNamesById.put(currSpId, sp);
					if (sp != null) {
						savepointNames.add(sp);
					}
					// Pool bytes come first; while a migration is pending, a row without a pool
					// entry falls back to its old sessionState column.
					byte[] value = rs.getBytes("blob");
					if (migrationRunning && rs.wasNull()) {
						byte[] blobValue = rs.getBytes("sessionState");
						if (!rs.wasNull()) {
							value = blobValue;
						}
					}
					// Keyed by name, including the null name, so of two savepoints with the same
					// name only the later one's bytes are kept.
					savepointBlobs.put(sp, value);
				}
			}
		}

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
										"JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_ " +
										"JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ " +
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
					// Rows arrive ordered by sp_ID, so a new map starts whenever the ID changes:
					// IDs 5, 5, 7 give one map with two parameters and one with a single
					// parameter, each stored under the savepoint name found by the first query.
					if (currSpId != spId) {
						params = new HashMap<>();
						savepointParams.put(savepointNamesById.get(currSpId), params);
						spId = currSpId;
					}
					String paramName = rs.getString("paramName");

					Serializable value;

					int intType = rs.getInt("dataType");
					// A NULL dataType gives a null value without reading the value columns.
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
		// Long.MIN_VALUE stands for no container row found.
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

		// The container row and its parameter, user attribute, plugin and savepoint rows are
		// removed by ID, each by its own statement.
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

		// The removed rows may have held the last references to pool rows, so a general pool
		// cleanup is scheduled; it runs later on its own connection.
		cleanupBlobPool();
	}

	// Adds one entry to the caller's batch, which the caller executes; udtName is set only for
	// USERDEFINED and is NULL otherwise.
	private void insertDataElement(UUID instanceLogID, DataElement elem, PreparedStatement insertDataElementStmt)
			throws SQLException {
		int dataElementID = elem.getID();

		// Clearing first keeps values of the previous element from carrying over into this entry.
		insertDataElementStmt.clearParameters();
		insertDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
		insertDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		insertDataElementStmt.setInt(3, dataElementID);
		AdeptDataType type = elem.getDataType();
		insertDataElementStmt.setInt(4, type.getCode());
		if (AdeptDataType.USERDEFINED == type) {
			insertDataElementStmt.setString(5, elem.getUDTName());
		}
		else {
			insertDataElementStmt.setNull(5, Types.VARCHAR);
		}

		insertDataElementStmt.addBatch();
	}

	// Adds one delete entry for the element to the caller's batch.
	private void deleteDataElement(UUID instanceLogID, int dataElementID,
			PreparedStatement deleteDataElementStmt) throws SQLException {

		deleteDataElementStmt.clearParameters();
		deleteDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
		deleteDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
		deleteDataElementStmt.setInt(3, dataElementID);

		deleteDataElementStmt.addBatch();
	}

	// Collects every data element of the instance with its savepoint values and external values,
	// newest first, for the archive. The value statements are prepared once and bound again for
	// each element.
	private List<DbArchiveDataElement> readDataElements(UUID instanceLogID, ExtendedConnection con) {
		try {
			List<DbArchiveDataElement> elements = new ArrayList<>();

			// For pool-backed values both value queries return the pool row's hash under the
			// column name blob, not the bytes.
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
						// valueOf maps the stored code back to the type; udtName is read only for
						// USERDEFINED.
						AdeptDataType type = AdeptDataType.valueOf(rs.getInt("dataType"));
						String userDefinedType = null;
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
			throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
		}
	}


    // Binds the shared statement for one element and turns every row into a
    // DbArchiveExternalValue.
    private List<DbArchiveExternalValue> readExternalValues(UUID instanceLogID, int dataElementID,
                                                            ProcessConstants.AdeptDataType type, PreparedStatement externalValuesStmt) {
        Object value;
        List<DbArchiveExternalValue> dataValues = new ArrayList<DbArchiveExternalValue>();

        try {
            externalValuesStmt.clearParameters();

            externalValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
            externalValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
            externalValuesStmt.setLong(3, dataElementID);
            externalValuesStmt.setFetchSize(50);

            try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, externalValuesStmt.executeQuery())) {
                ResultSet rs = qrs.getWrapped();
                while (rs.next()) {
                    // read meta data
                    Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
                    int agent = rs.getInt("agent");
                    int orgPosition = rs.getInt("orgPosition");

                    // The null flag is read on its own, because JDBC getters return 0 or false for
                    // a SQL NULL in numeric or boolean columns.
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

    // Works like readExternalValues for savepoint values, adding node, iteration and the valid
    // flag.
    private List<DbArchiveDataValue> readDataValues(UUID instanceLogID, int dataElementID,
                                                    ProcessConstants.AdeptDataType type, PreparedStatement dataValuesStmt) {
        Object value;
        List<DbArchiveDataValue> dataValues = new ArrayList<>();

        try {
            // All three parameters are set on every call, so nothing from the previous element
            // remains bound.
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

    // Reads one value from the column that getDBField names for the type; an unexpected type
    // yields null after a warning.
    private Object readValue(ResultSet rsValues, ProcessConstants.AdeptDataType type) {
        Object value = null;

        String dbField = sessionStateManager.getDBField(type);

        try {
            // read the value from the field matching the data type
            switch (type) {
                // INTEGER and DATE are both stored as long values.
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
                    // URI values are Java-serialised objects; anything that does not deserialise
                    // to a URI fails with InternalServiceException.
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
                    boolean migrationRunning = terminateMigration != null;
                    value = rsValues.getBytes(dbField);
                    // while migrating, the value may still be in the other field
                    if (migrationRunning && rsValues.wasNull()) {
                        byte[] blobValue = rsValues.getBytes(sessionStateManager.getDBField(ProcessConstants.AdeptDataType.URI));
                        if (!rsValues.wasNull()) {
                            value = blobValue;
                        }
                    }
                    break;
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

    // Requests the delayed periodic general cleanup.
    protected void cleanupBlobPool() {
        cleanupBlobPool(Long.MIN_VALUE);
    }

    // The argument selects the task: Long.MIN_VALUE + 1 an immediate task, Long.MIN_VALUE the
    // periodic general one, and any other value a cleanup of that one BLOB. Each task is handed to
    // the executor under that key.
    protected void cleanupBlobPool(final long blobId) {
        if (Long.MIN_VALUE + 1 == blobId) {
            // General cleanup, run immediately
            Runnable blobCleanup = new BlobCleanup(Long.MIN_VALUE);
            blobPoolCleanup.execute(blobId, blobCleanup);
        } else if (Long.MIN_VALUE == blobId) {
            // Periodic general cleanup, delayed until the next multiple of the cleanup period since the start time
            Runnable blobCleanup = new BlobCleanup();
            // The delay targets the next multiple of the period since start: with a period of
            // 3,600,000 ms and 5,000,000 ms elapsed, the remainder is 1,400,000, so the task runs
            // after 2,200,000 ms, at 7,200,000 ms after start. The period must be greater than
            // zero, since it is the divisor.
            long delay = blobPoolCleanupPeriod - ((System.currentTimeMillis() - startTime) % blobPoolCleanupPeriod);
            blobPoolCleanup.schedule(blobId, blobCleanup, delay);
        } else {
            // Cleanup just a single BLOB and run immediately
            Runnable blobCleanup = new BlobCleanup(blobId);
            blobPoolCleanup.execute(blobId, blobCleanup);
        }
    }

    // Creates a new empty container from the template without touching the database.
    @Override
    public InstanceDataContainer createInstanceDataContainer(SessionToken session, Template template) {
        Logger lgr = getClassSpecificJulLogger(InstanceDataContainer.class);
        return new DefaultInstanceDataContainer(template, lgr);
    }

    // Returns the URIs of the log manager resolved in init.
    @Override
    public URI[] getDataLogManager(SessionToken session) {
        return dataLogManager.getURIs();
    }

    // Keeps the mapping table and the cache in step for one log ID: an existing row gets the new
    // instance ID or is deleted when instanceID is null, a missing row is inserted, and a missing
    // row with a null instance ID changes nothing. instanceLogID must not be null.
    void updateLogIDForInstanceID(Connection con, UUID instanceID, UUID instanceLogID) throws SQLException {
        String sql = "SELECT instanceID_hi, instanceID_lo, instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping WHERE instanceLogID_hi = ? AND instanceLogID_lo = ?";

        // The scrollable, updatable result set lets the found row be changed, deleted or inserted
        // in place.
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

                    // The previous instance ID is evicted first, so the cache can no longer
                    // resolve it to this log ID.
                    this.instanceLogIdMapping.remove(oldInstanceID);

                    if (instanceID != null) {
                        this.instanceLogIdMapping.put(instanceID, instanceLogID);

                        // Column indexes follow the SELECT list: 1 and 2 are instanceID_hi and
                        // instanceID_lo, 3 and 4 the two halves of the log ID.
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

                    this.instanceLogIdMapping.put(instanceID, instanceLogID);
                }
            }
        }
    }

    // Looks in the cache first and then in the mapping table; a mapping found there is cached, and
    // an unknown ID throws InternalServiceException. instanceID must not be null.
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


  /**
   * Takes care of the migration of a single BLOB value column.
   */
  protected class TableMigration implements Callable<Boolean> {

    /**
     * Set once by migrateBlobs: the pool inserter, whether column 1 of the retrieval holds a
     * database digest, the table with its pool ID and BLOB columns, the window limit and size, the
     * retrieval SQL, and the key columns with their type codes.
     */
    protected final BlobPoolInserter bpInserter;
    protected final boolean dbHashed;
    protected final String valueTable, idCol, blobCol;
    protected final long partLimit;
    protected final String retrievalSql;
    protected final String[] pks;
    protected final char[] pkTypes;
    protected final int windowSize;

    protected TableMigration(BlobPoolInserter bpInserter, boolean dbHashed, String valueTable,
        String idCol, String blobCol, long partLimit, String retrievalSql,
        String[] pks, char[] pkTypes, int windowSize) {
      this.bpInserter = bpInserter;
      this.dbHashed = dbHashed;
      this.valueTable = valueTable;
      this.idCol = idCol;
      this.blobCol = blobCol;
      this.partLimit = partLimit;
      this.retrievalSql = retrievalSql;
      this.pks = pks;
      this.pkTypes = pkTypes;
      this.windowSize = windowSize;
    }

    /**
     * Migrates one column on a connection of its own and returns true when a problem occurred;
     * MigrationCleanup then keeps the migration pending.
     */
    @Override
    public Boolean call() throws SQLException {
      boolean ret = true;
      if (logger.isLoggable(FINEST)) {
        String msg = "BLOB-Migration: Starting migration of column '%1$s.%2$s'.";
        msg = String.format(msg, valueTable, blobCol);
        logger.finest(msg);
      }
      try (IoTools.Quiet<ExtendedConnection> conQuiet = quiet(logger, dataSource.getConnection(false))) {
        ExtendedConnection con = conQuiet.getWrapped();

        // Keys savepoint_ID and dataElementID give savepoint_ID = ? AND dataElementID = ?, so the
        // update of the pool ID column takes the ID as parameter 1 and the key values after it.
        String rowSelection = StringTools.join(" AND ", StringTools.suffix(" = ?", pks));

        // Prepare all the statements required to migrate this value column
        // - An update to register the BLOB pool ID on the row of this value column for the new BLOB
        // - A takeover of the BLOB value of a row of this value column into the BLOB pool
        // - A deletion of the old BLOB value
        // - A retrieval of the BLOB values using an administered window
        String updBlb = String.format(
            "UPDATE %1$s SET %2$s = ? WHERE %3$s",
            valueTable, idCol, rowSelection);
        // For DM_DataValue this becomes UPDATE DM_BlobPool SET blob = (SELECT uriValue FROM
        // DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?) WHERE ID_ = ?, so the bytes
        // are copied inside the database, with the key values first and the pool ID last.
        String takeOverBlb = "UPDATE %4$s SET blob = (SELECT %2$s FROM %1$s WHERE %3$s) WHERE ID_ = ?";
        takeOverBlb = String.format(takeOverBlb, valueTable, blobCol, rowSelection, bpInserter.getBlobPoolTable());
        // Clears the old column in every row of this table that points to the given pool ID.
        String nullBlb = String.format(
            "UPDATE %1$s SET %2$s = NULL WHERE %3$s = ?",
            valueTable, blobCol, idCol);

        // Without DELETE_BLOB_DATA_WHILE_MIGRATING the removal wrapper holds null, and
        // migrateBlobs skips the removal when it receives null.
        try (IoTools.Quiet<PreparedStatement> updateIdQuiet = quiet(logger, con.prepareStatement(updBlb));
            IoTools.Quiet<PreparedStatement> takeOverQuiet = quiet(logger, con.prepareStatement(takeOverBlb));
            IoTools.Quiet<PreparedStatement> removeValueQuiet = quiet(logger,
                (DELETE_BLOB_DATA_WHILE_MIGRATING) ? con.prepareStatement(nullBlb) : null);
            IoTools.Quiet<PreparedStatement> retrievalQuiet = quiet(logger, con.prepareStatement(retrievalSql));) {
          try {
            ret = migrateBlobs(con,
                updateIdQuiet.getWrapped(), takeOverQuiet.getWrapped(), removeValueQuiet.getWrapped(),
                retrievalQuiet.getWrapped());
          } catch (SQLException sqle) {
            ret = true; // In case nothing at all could be extracted, run another extraction round later.
            if (logger.isLoggable(WARNING)) {
              String msg = "An exception occurred while migrating the next bunch of BLOBs of table %1$s. "
                  + "Other tables will continue. Retrying the next time the  DataManager starts.";
              msg = String.format(msg, valueTable);
              logger.log(Level.WARNING, msg, sqle);
            }
          }
        }
        // Commits whatever the last window left open, also after a caught failure.
        con.commit();
      }
      if (logger.isLoggable(FINER)) {
        String msg = "BLOB-Migration: Migrated column '%1$s.%2$s' with%3$s problems.";
        msg = String.format(msg, valueTable, blobCol, (ret) ? "" : "out");
        logger.finer(msg);
      }
      return ret;
    }

    /**
     * Does the actual work of migrating the BLOB values.
     *
     * @param conn The database connection to use for the migration.
     * @param updateIdPs The prepared statement updating the data manager BLOB pool ID of a BLOB value.
     * @param updateValuePs The prepared statement inserting the BLOB value into the manager BLOB pool.
     * @param removeValuePs The prepared statement removing the already migrated BLOB value from the original column.
     * @param retrievalPs The prepared statement retrieving the actual BLOB values.
     * @return Whether problems occurred. That is, this returns {@code true} if a table row
     * with an unreadable BLOB has been detected.
     *
     * @throws SQLException if there is any database problem.
     */
    protected boolean migrateBlobs(ExtendedConnection conn,
        PreparedStatement updateIdPs, PreparedStatement updateValuePs, PreparedStatement removeValuePs,
        PreparedStatement retrievalPs) throws SQLException {
      boolean ret = false;

      long startIndex = 0l;
      // Windows cover [startIndex, startIndex + windowSize) of the key: with a limit of 120 and a
      // window of 50 they are 0 to 50, 50 to 100 and 100 to 150, after which startIndex 150
      // exceeds the limit. terminateMigration is checked before each window and each row.
      while (!terminateMigration.get() && partLimit >= startIndex) {
        if (0 < partLimit) {
          retrievalPs.setLong(1, startIndex);
          startIndex += windowSize;
          retrievalPs.setLong(2, startIndex);
        } else {
          // A limit of zero means a query without a window: startIndex jumps past the limit, so
          // the loop runs once without binding any parameters.
          startIndex = partLimit + 1;
        }
        if (logger.isLoggable(FINER)) {
          String msg = "BLOB-Migration: About to migrate BLOBs from column '%1$s.%2$s' starting with row %3$,d, "
              + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finer(msg);
        }
        try (IoTools.Quiet<ResultSet> retrievalQuiet = quiet(logger, retrievalPs.executeQuery());) {
          ResultSet rs = retrievalQuiet.getWrapped();
          // Extract all values within the current window
          while (rs.next() && !terminateMigration.get()) {
            byte[] hash;
            // Column 1 holds either the database digest or the BLOB stream, which is hashed here;
            // an unreadable stream marks a problem and skips the row.
            if (dbHashed) {
              hash = rs.getBytes(1);
            } else {
              try (InputStream blob = rs.getBinaryStream(1)) {
                hash = StreamTools.getSHA512Digest(blob);
              } catch (IOException ioe) {
                ret = true;
                logBlobValueExtractionFailed(valueTable, pks, pkTypes, rs, ioe);
                continue;
              } catch (NoSuchAlgorithmException nsae) { // May NEVER happen! Otherwise: Fatal programming error!
                throw new RuntimeException(nsae);
              }
            }

            // Extract the BLOB pool ID
            try {
              // The inserter reports whether it created the pool row, along with its ID; a hash
              // already present reuses the existing ID.
              Pair<Boolean, Long> idPair = bpInserter.getBlobPoolEntry(hash);
              long id = idPair.getSecond();
              if (logger.isLoggable(FINEST)) {
                String msg = "BLOB-Migration: About to migrate%3$s BLOB with ID %4$,d from column '%1$s.%2$s'";
                msg = String.format(msg, valueTable, blobCol, (idPair.getFirst()) ? "" : " pooled", id);
                logger.finest(msg);
              }

              // Update statement taking over the value into the BLOB pool
              if (idPair.getFirst()) {
                // Only a newly created pool row needs the bytes; later rows with the same hash,
                // even in the same window, only get pointed to the existing ID.
                int paramIndex = setPrimaryKeyVals(updateValuePs, rs, pks, pkTypes, 1);
                updateValuePs.setLong(paramIndex, id);
                updateValuePs.addBatch();
              }

              // Update statement for the BLOB pool ID column
              updateIdPs.setLong(1, id);
              // Here the pool ID is parameter 1 and the key values follow from parameter 2.
              setPrimaryKeyVals(updateIdPs, rs, pks, pkTypes, 2);
              updateIdPs.addBatch();
              if (logger.isLoggable(FINEST)) {
                String msg = "BLOB-Migration: Set updates for%3$s BLOB with ID %4$,d from column '%1$s.%2$s'";
                msg = String.format(msg, valueTable, blobCol, (idPair.getFirst()) ? "" : " pooled", id);
                logger.finest(msg);
              }

              // Update statement removing the replaced value from the value column
              if (null != removeValuePs) {
                removeValuePs.setLong(1, id);
                removeValuePs.addBatch();
                if (logger.isLoggable(FINEST)) {
                  String msg = "BLOB-Migration: Set removal of%3$s BLOB with ID %4$,d from column '%1$s.%2$s'";
                  msg = String.format(msg, valueTable, blobCol, (idPair.getFirst()) ? "" : " pooled", id);
                  logger.finest(msg);
                }
              }
            } catch (SQLException sqle) {
              ret = true;
              logBlobValueExtractionFailed(valueTable, pks, pkTypes, rs, sqle);
            }
          }
        }

        // Invoke the updates
        if (logger.isLoggable(FINEST)) {
          String msg =
              "BLOB-Migration: About to execute updates for BLOBs from column '%1$s.%2$s', "
                  + "window starting with row %3$,d, "
                  + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finest(msg);
        }
        // Batches run in this order because the copy into the pool reads the old column, so it
        // must come before the removal that sets that column to NULL. One commit per window keeps
        // transactions small and makes finished windows durable.
        updateValuePs.executeBatch();
        updateIdPs.executeBatch();
        if (null != removeValuePs) {
          removeValuePs.executeBatch();
        }

        // Commit the current updates
        if (logger.isLoggable(FINEST)) {
          String msg = "BLOB-Migration: About to commit migrated BLOBs from column '%1$s.%2$s', "
              + "window starting with row %3$,d, "
              + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finest(msg);
        }
        conn.commit();
        if (logger.isLoggable(FINER)) {
          String msg = "BLOB-Migration: Committed migrated BLOBs from column '%1$s.%2$s', "
              + "window starting with row %3$,d, "
              + "last row of the table will be %4$,d.";
          msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
          logger.finer(msg);
        }
      }

      if (logger.isLoggable(FINER)) {
        String msg = "BLOB-Migration: Finished migrating BLOBs from column '%1$s.%2$s', "
            + "current window start at row %3$,d, last row of the table is %4$,d.";
        msg = String.format(msg, valueTable, blobCol, startIndex, partLimit);
        logger.finer(msg);
      }

      return ret;
    }

    /**
     * Binds the key values of the current row, read by column name, from startParamIndex on, and
     * returns the next free index: two keys starting at 1 fill 1 and 2 and return 3. An unknown
     * type code throws a RuntimeException.
     */
    private int setPrimaryKeyVals(PreparedStatement ps, ResultSet rs, String[] pk, char[] pkType,
        int startParamIndex) throws SQLException {
      for (int i = 0; pk.length > i; i++) {
        switch (pkType[i]) {
          case 'b':
            ps.setBoolean(startParamIndex++, rs.getBoolean(pk[i]));
            break;
          case 'i':
            ps.setInt(startParamIndex++, rs.getInt(pk[i]));
            break;
          case 'l':
            ps.setLong(startParamIndex++, rs.getLong(pk[i]));
            break;
          case 's':
            ps.setString(startParamIndex++, rs.getString(pk[i]));
            break;
          case 't':
            ps.setTimestamp(startParamIndex++, rs.getTimestamp(pk[i]));
            break;
          default:
            String msg = "'%1$s' is not a valid type for a primary key column.";
            msg = String.format(msg, pkType[i]);
            throw new RuntimeException(msg);
        }
      }
      return startParamIndex;
    }

    /**
     * Logs the key values of the failing row; a value that cannot be read is replaced by marker
     * text, so logging itself never throws.
     */
    protected void logBlobValueExtractionFailed(String table, String[] pk, char[] pkTypes, ResultSet rs, Exception e) {
      if (logger.isLoggable(WARNING)) {
        StringBuilder msg = new StringBuilder();
        msg.append("Extracting the BLOB value from table ").append(table);
        msg.append(" of the row identified via ");
        for (int i = 0; pk.length > i; i++) {
          msg.append('\'').append(pk[i]).append("' = '");
          try {
            switch (pkTypes[i]) {
              case 'b':
                msg.append(rs.getBoolean(pk[i]));
                break;
              case 'i':
                msg.append(rs.getInt(pk[i]));
                break;
              case 'l':
                msg.append(rs.getLong(pk[i]));
                break;
              case 's':
                msg.append(rs.getString(pk[i]));
                break;
              case 't':
                msg.append(rs.getTimestamp(pk[i]));
                break;
              default:
                msg.append("INVALID TYPE: ").append(pkTypes[i]);
            }
          } catch (SQLException valueError) {
            msg.append("CANNOT RETRIEVE VALUE FOR TYPE: ").append(pkTypes[i]);
          }
          msg.append('\'');
        }
        msg.append(" failed. Retrying the next time the DataManager starts.");
        logger.log(Level.WARNING, msg.toString(), e);
      }
    }
  }


	// Final task of a migration: waits for every column task and stops the executor. When nothing
	// failed and no termination was requested, it drops the marker table and switches to the pool
	// implementations. Returns true when no problem occurred.
	protected class MigrationCleanup implements Callable<Boolean> {
		protected ExtendedConnection conn;
		protected final boolean connCreated;
		/**
		 * Typed as AutoCloseable, since closing is all that is done with the inserters here.
		 */
		protected final AutoCloseable[] bpInserter;
		protected final Future<Boolean> results[];
		protected final ExecutionFactory execFact;
		protected final PolicyResolution polRes;

		public MigrationCleanup(ExtendedConnection conn, boolean connCreated, AutoCloseable[] bpInserter, Future<Boolean>[] results, ExecutionFactory execFact,
				PolicyResolution polRes) {
			this.conn = conn;
			this.connCreated = connCreated;
			this.bpInserter = bpInserter;
			this.results = results;
			this.execFact = execFact;
			this.polRes = polRes;
		}

		@Override
		public Boolean call() {
			if (logger.isLoggable(Level.FINER)) {
				String msg = "BLOB-Migration: Cleaning up started.";
				logger.finer(msg);
			}
			boolean problemOccurred = false;
			for (int i = 0; results.length > i; ++i) {
				try {
					if (logger.isLoggable(Level.FINEST)) {
						String msg = "BLOB-Migration: About to retrieve %1$d. result of migration.";
						msg = String.format(msg, i);
						logger.finest(msg);
					}
					// Results are combined with OR, so a single true from any column marks the
					// whole migration as having problems.
					problemOccurred |= results[i].get();
					if (logger.isLoggable(Level.FINER)) {
						String msg = "BLOB-Migration: Retrieved %1$d. result of migration, %2$sproblem occurred.";
						msg = String.format(msg, i, problemOccurred ? "" : "no ");
						logger.finer(msg);
					}
				} catch (final InterruptedException ie) {
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "The migration cleanup thread has been interrupted while waiting for the BLOB migrations to complete. "
								+ "Migration will be retried the next time the DataManager starts. If this happens again, contact BelleRo.";
						logger.log(Level.SEVERE, msg, ie);
					}
					// On interruption the flag is restored and the method returns false at once,
					// skipping the executor shutdown, the marker drop, closing the inserters and
					// the commit.
					Thread.currentThread().interrupt();
					return false;
				} catch (final ExecutionException ee) {
					problemOccurred = true;
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "An exception occurred when creating or closing the statements for migrating the BLOB values. "
								+ "This will be retried the next time the DataManager starts. If this happens again, contact BelleRo.";
						logger.log(Level.SEVERE, msg, ee.getCause());
					}
				}
			}
			blobMigrationExecutor.shutdown();
			if (logger.isLoggable(Level.FINER)) {
				String msg = "BLOB-Migration: Executor has been shut down.";
				logger.finer(msg);
			}
			// Starts BLOB pool cleanup immediately after migration.
			if (!problemOccurred) {
				cleanupBlobPool();
				if (logger.isLoggable(Level.FINER)) {
					String msg = "BLOB-Migration: Started BLOB pool cleanup after migration.";
					logger.finer(msg);
				}
			}

			// Dropping the marker table is what ends the migration; while it exists, the next
			// start runs migrateBlobs again, which only picks up rows still lacking a pool ID.
			if (!terminateMigration.get() && !problemOccurred) {
				try {
					try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, conn.createStatement())) {
						try {
							qs.getWrapped().execute("DROP TABLE DM_Blob_Migration");
							logger.warning("BLOB value to pool migration completed.");
							// With deletion during migration, the old session state columns are
							// dropped entirely.
							if (DELETE_BLOB_DATA_WHILE_MIGRATING) {
								final String colName = "sessionState";
								final String[] ss = {"DM_SessionState", "DM_IdcSavepoint"};
								for (final String ssTable : ss) {
									if (conn.columnExists(colName, ssTable)) {
										conn.dropColumn(ssTable, colName);
									}
								}
								if (logger.isLoggable(Level.FINER)) {
									String msg = "BLOB-Migration: Dropped sessionState columns.";
									logger.finer(msg);
								}
							}
							// A null terminateMigration switches archiveInstance,
							// loadUnsavedSavepoints and readValue to their pool-only behaviour.
							if (!USE_BLOB_DATA_WO_POOL) {
								sessionStateManager = new DbSessionStateManager(DbDataManager.this);
								processAwareAccess = new DbProcessAwareAccess(DbDataManager.this, sessionStateManager, execFact);
								processUnawareAccess = new DbProcessUnAwareAccess(DbDataManager.this, execFact);
								dataMonitor = new DbDataMonitor(configuration, polRes, DbDataManager.this);
								terminateMigration = null;
							}
						} catch (final SQLException sqle) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "An exception occurred when dropping the BLOB migration table '%1$s'. "
										+ "You should drop it manually. Dropping will be retried the next time the DataManager starts.";
								msg = String.format(msg, "DM_Blob_Migration");
								logger.log(Level.WARNING, msg, sqle);
							}
						}
					}
				} catch (final SQLException sqle) {
					if (logger.isLoggable(Level.SEVERE)) {
						String msg = "An exception occurred when creating or closing the statements for migrating the BLOB values. "
								+ "This will be retried the next time the DataManager starts. If this happens again, contact BelleRo.";
						logger.log(Level.SEVERE, msg, sqle);
					}
				}
			}
			// Inserters are closed after the marker drop; a failing close is logged and does not
			// stop the others from closing.
			for (final AutoCloseable ac : bpInserter) {
				try {
					ac.close();
				} catch (final Exception e) {
					if (logger.isLoggable(Level.INFO)) { 
						String msg = "An exception occurred when closing a BLOB pool inserter. Continuing.";
						logger.log(Level.INFO, msg, e);
					}
				}
			}
			if (logger.isLoggable(Level.FINER)) {
				String msg = "BLOB-Migration: Closed BLOB pool insertion SQL.";
				logger.finer(msg);
			}
			// Only a connection opened by migrateBlobs is committed here.
			if (connCreated) {
				try {
					conn.commit();
				} catch (final SQLException sqle) {
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "An exception occurred when closing the connection at the end of the BLOB pool migration. "
								+ "The migration indicating table '%1$s' may still exist and the schema version may be the old one. "
								+ "Each leads to the BLOB migration being restarted the next time the DataManager is started. "
								+ "However, the BLOB values should have been successfully migrated, so re-migration should do nothing.";
						msg = String.format(msg, "DM_Blob_Migration");
						logger.log(Level.WARNING, msg, sqle);
					}
				}
			}
			return !problemOccurred;
		}
	}

	// Finds or creates pool rows by SHA-512 hash, in the live pool or in the archive pool, on the
	// connection it is given.
	protected static class BlobPoolInserter implements AutoCloseable {
		protected final Logger logger;
		protected final ExtendedConnection conn;
		protected final String blobPoolTable;
		protected PreparedStatement createEntry;
		protected PreparedStatement existing;

		@Deprecated(since = "16.0.0", forRemoval = true)
		protected BlobPoolInserter(final ExtendedConnection conn, final boolean archive) throws SQLException {
			this(conn, archive, LoggerTools.getLogger(BlobPoolInserter.class));
		}
		
		protected BlobPoolInserter(final ExtendedConnection conn, final boolean archive, final Logger logger) throws SQLException {
			this.logger = logger;
			this.conn = conn;
			final String blobPoolTable;
			String sql;
			if (!archive) {
				blobPoolTable = "DM_BlobPool";
				// getNextIdString supplies SQL text that draws the next DM_BlobId value inside the
				// INSERT, so the new ID is known only after the row is read back by hash.
				sql = String.format("INSERT INTO %1$s(ID_, hash, lastStored) VALUES(%2$s, ?, CURRENT_TIMESTAMP)",
									blobPoolTable, conn.getNextIdString("DM_BlobId"));
			} else {
				blobPoolTable = "DMArch_BlobPool";
				sql = String.format("INSERT INTO %1$s(ID_, hash) VALUES(%2$s, ?)", blobPoolTable, conn.getNextIdString("DM_BlobId"));
			}
			this.blobPoolTable = blobPoolTable;
			this.createEntry = conn.prepareStatement(sql);
			sql = String.format("SELECT ID_ FROM %1$s WHERE hash = ?", blobPoolTable);
			this.existing = conn.prepareStatement(sql);
			// Hashes are unique in the pool, so a lookup returns at most one row.
			this.existing.setMaxRows(1);
		}
		
		public String getBlobPoolTable() {
			return blobPoolTable;
		}

		/**
		 * Returns (true, new ID) after creating a row and (false, existing ID) otherwise. If
		 * another inserter stores the same hash between the lookup and the insert, the unique
		 * constraint on hash rejects the insert and the SQLException reaches the caller.
		 */
		protected Pair<Boolean, Long> getBlobPoolEntry(final byte[] hash) throws SQLException {
			try {
				final boolean created;
				final long id;
				existing.setBytes(1, hash);
				try (final IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, existing.executeQuery())) {
					final ResultSet rs = qrs.getWrapped();
					if (rs.next()) {
						created = false;
						id = rs.getLong(1);
					} else {
						created = true;
						createEntry.setBytes(1, hash);
						createEntry.executeUpdate();
						// The lookup is repeated to learn the ID the sequence assigned.
						try (final IoTools.Quiet<ResultSet> qrs1 = IoTools.quiet(logger, existing.executeQuery())) {
							final ResultSet rs2 = qrs1.getWrapped();
							rs2.next();
							id = rs2.getLong(1);
						}
					}
				}
				return new Pair<>(created, id);
			} finally {
				// Committing after every call, failures included, makes a new row visible to other
				// connections, such as those of the TableMigration tasks whose copy updates refer
				// to it.
				conn.commit();
			}
		}

		@Override
		public void close() {
			IoTools.closeLogged(logger, existing, createEntry);
		}
	}

	// Deletes pool rows on a connection of its own, using statements from DbDataManagerSQLHelper:
	// a null blobId runs the general statement, and any other value is bound to the statement for
	// a single ID.
	protected final class BlobCleanup implements Runnable {

		protected final Long blobId;

		protected BlobCleanup() {
			this(null);
		}

		protected BlobCleanup(final Long blobId) {
			this.blobId = blobId;
		}

		@Override
		public void run() {
			try (final IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
				final ExtendedConnection con = qCon.getWrapped();
				if (null == blobId) {
					try (final IoTools.Quiet<Statement> qps = IoTools.quiet(logger, con.createStatement())) {
						qps.getWrapped().executeUpdate(DbDataManagerSQLHelper.getDeleteBlobIdGeneral(con));
					}
				} else {
					try (final IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(logger,
							con.prepareStatement(DbDataManagerSQLHelper.getDeleteSpecificBlobId(con)))) {
						final PreparedStatement stmt = qps.getWrapped();
						stmt.setLong(1, blobId);
						stmt.executeUpdate();
					}
				}
				try {
					// A commit failure is only logged, and the deletion may then not take effect.
					con.commit();
				} catch (final SQLException commitFailure) {
					String msg = "Closing resources when cleaning up BLOB%1$s failed. Resources may leak. Continuing.";
					msg = String.format(msg, (null == blobId) ? "s" : " " + blobId);
					logger.info(msg);
				}
			} catch (final SQLException sqle) {
				String msg = "Cleaning up BLOB%1$s failed. No cleanup is running at all, unused BLOB values will remain in the database.";
				msg = String.format(msg, (null == blobId) ? "s" : " " + blobId);
				logger.warning(msg);
			}
		}
	}
}
