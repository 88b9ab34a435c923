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

/**
 * The defaults of the deprecated BLOB settings are configuration variable references rather than
 * literal values. For this reason the constructor reads them as strings and parses them leniently
 * instead of using typed getters.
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

	public static final long EMPTY_BLOB_ID = 0L;

	// Configured as a thread count, but the constructor raises any value below 2 to 2.
	public static final String CONF_BLOB_CLEANUP_MAX_POOL_SIZE = "MaxCleanupPoolSize";
	// Configured in seconds and converted to milliseconds in the constructor.
	public static final String CONF_BLOB_CLEANUP_PERIOD = "GeneralCleanupPoolPeriod";

	/** Configured cache size */
	protected final long CACHE_SIZE;

	/** Configured deletion of data */
	protected final boolean DELETE_DATA;

	/** Configured alive time of a server stream in milliseconds */
	protected final long INITIAL_SERVER_STREAM_ALIVE_TIME;

	/** Server stream alive time extension in milliseconds */
	protected final long SERVER_STREAM_ALIVE_TIME_EXTENSION;

	/** Whether BLOB tables are continued to be used even with BLOB pool */
	@Deprecated
	protected final boolean USE_BLOB_DATA_WO_POOL;

	/** Whether BLOB data is migrated in memory */
	@Deprecated
	protected final boolean MIGRATE_BLOB_MEMORY;

	/** Name of the node used */
	protected final String uniqueNodeName;

	/** Whether BLOB values get deleted from their originating table while migrating */
	@Deprecated
	protected final boolean DELETE_BLOB_DATA_WHILE_MIGRATING;

	/** Number of concurrent BLOB data migrations */
	@Deprecated
	protected final int CONCURRENT_BLOB_DATA_MIGRATIONS;

	/** The DataSource for JDBC */
	protected JDBCDataSource dataSource;

	/** The common model factory */
	protected CommonModelFactory cmf;

	/** The LogManager of data */
	protected LogManager dataLogManager;

	/** The DataManager for process-aware accesses */
	protected ProcessAwareAccess processAwareAccess;

	/** The DataManager for process-unaware accesses */
	protected ProcessUnawareAccess processUnawareAccess;

	/** The storage for session state objects */
	protected DbSessionStateManager sessionStateManager;

	/** Executor of UDF */
	protected UDFExecution udfExecution;

	/** Manager for UDT */
	protected UDTManager udfManager;

	/** DataMonitor for the DataManager */
	protected DataMonitor dataMonitor;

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
	/** Executor for the BLOB migration */
	protected ObjectOneWorkExecutor<Integer> blobMigrationExecutor;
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
		// Registers this service under the DataManager interface and names the JDBC data source,
		// log manager and org model manager services it relies on. No optional services are
		// listed.
		super(config, registry, new String[] { "JDBCDataSource", "LogManager",
				"OrgModelManager" }, new String[] {}, DataManager.class);
		// A cache size of 0 or less disables caching of the instance ID to instance log ID
		// mapping.
		CACHE_SIZE = config.getLong(CONF_CACHE_SIZE);
		DELETE_DATA = config.getBoolean(CONF_DELETE_DATA);
		INITIAL_SERVER_STREAM_ALIVE_TIME = config.getLong(CONF_INITIAL_SERVER_STREAM_ALIVE_TIME);

		// The extension is optional and has no default, so it is read as a plain object with null
		// for "not configured". When it is absent, the initial alive time is used for each
		// extension as well, so with the defaults every access keeps a stream alive another 80000
		// ms. A configured value is expected to arrive as a Long.
		Object stapObj = config.get(Object.class, CONF_SERVER_STREAM_ALIVE_TIME_EXTENSION, null);
		if (stapObj != null)
			SERVER_STREAM_ALIVE_TIME_EXTENSION = (Long) stapObj;
		else
			SERVER_STREAM_ALIVE_TIME_EXTENSION = INITIAL_SERVER_STREAM_ALIVE_TIME;

		// These deprecated settings default to configuration variables that may be unset or
		// unparsable. They are read as strings, and a null parse result counts as false, so any
		// unclear value switches the feature off.
		Boolean bool = ConfigurationTools.parseBoolean(config.getString(CONF_MIGRATE_BLOB_MEMORY));
		MIGRATE_BLOB_MEMORY = bool != null && bool;

		bool = ConfigurationTools.parseBoolean(config.getString(CONF_DELETE_BLOB_DATA_WHILE_MIGRATING));
		DELETE_BLOB_DATA_WHILE_MIGRATING = bool != null && bool;

		bool = ConfigurationTools.parseBoolean(config.getString(CONF_USE_BLOB_DATA_WO_POOL));
		// Deleting BLOB values from their originating table while migrating leaves nothing in the
		// old tables to keep using, so that setting overrides this one. This must come after
		// DELETE_BLOB_DATA_WHILE_MIGRATING has been assigned.
		USE_BLOB_DATA_WO_POOL = bool != null && bool && !DELETE_BLOB_DATA_WHILE_MIGRATING;

		// An unset or unparsable value gives one migration at a time. The parsed Long is narrowed
		// to int, so only values within int range survive unchanged.
		Long lng = ConfigurationTools.parseInteger(config.getString(CONF_CONCURRENT_BLOB_DATA_MIGRATIONS));
		CONCURRENT_BLOB_DATA_MIGRATIONS = lng != null ? lng.intValue() : 1;

		uniqueNodeName = registry.getUniqueNodeName();

		// The pool size is never allowed below 2, so a configured 0 or 1 still gives 2 threads.
		// This is the lower bound stated in the property description.
		int cleanupMaxPoolSize = Math.max(config.getInt(CONF_BLOB_CLEANUP_MAX_POOL_SIZE), 2);
		// Records the time this data manager was constructed, in milliseconds since the epoch.
		startTime = System.currentTimeMillis();
		// The period is configured in seconds and stored in milliseconds. Multiplying by 1000L
		// keeps the product in long arithmetic, so large values do not overflow int. For example,
		// the default 3600 becomes 3600000 ms, one hour.
		blobPoolCleanupPeriod = config.getInt(CONF_BLOB_CLEANUP_PERIOD) * 1000L;
		Logger tfLogger = getClassSpecificJulLogger(ObjectOneWorkExecutor.class);
		Adept2ThreadFactory tf = new Adept2ThreadFactory("BlobPoolCleanup", tfLogger);
		// The pool maximum passed here is the floored value from above, so it is at least 2.
		// Threads come from a factory named "BlobPoolCleanup", which makes them identifiable in
		// thread dumps and logs.
		blobPoolCleanup = new ScheduledObjectOneWorkExecutor<>(false, 2, cleanupMaxPoolSize, 1, tf);
	}

}
