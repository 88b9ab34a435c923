/*
 * Runs a process manager whose templates and instances live in SQL tables. The constructor
 * declares its required services and reads the statement length limit. init builds an SQLStorage
 * and takes its template and instance storages, optionally wraps both in a CachingStorage, and
 * points the SQL storage back at the resulting template storage. It then runs the template checks
 * unless they are skipped and reloads the persisted update and change locks. getMBean offers a
 * counting management bean if the configuration enables it.
 */
package de.bellero.adept2.core.processmanager.sqlprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.cachingstorage.CachingStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLInstanceStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SqlPmMXBean;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * The ProcessManager that persists the templates and instances in the tables of a SQL database, which
 * it accesses through the JDBCDataSource and GlobalTransactionManager services.
 */
@ConfigurationDescription(properties = {
		@Property(name = SQLProcessManager.CONF_MAXIMUM_STATEMENT_LENGTH, type = Property.Type.INT, defaultValue = "1000", description = "The "
				+ "maximum number of values in one statement (e.g. in an IN clause)."),
		@Property(name = SQLProcessManager.CONF_ENABLE_MXBEAN, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the "
				+ "management bean counting the nodes and instances is provided.") })
public class SQLProcessManager extends AbstractProcessManager implements MBeanProvider {

	// Configuration key for the limit on values per statement, read once in the constructor.
	public static final String CONF_MAXIMUM_STATEMENT_LENGTH = "MaximumStatementLength";

	// Configuration key checked on every getMBean call.
	public static final String CONF_ENABLE_MXBEAN = "EnableMXBean";

	/** The maximum number of values in one statement. */
	protected final int MAXIMUM_STATEMENT_LENGTH;

	/**
	 * This is null until init runs.
	 */
	private SQLStorage sqlStorage;

	/**
	 * @see AbstractProcessManager#AbstractProcessManager(Configuration, Registry, String[], String[])
	 */
	public SQLProcessManager(Configuration configuration, Registry registry) {
		// The manager requires the JDBCDataSource and GlobalTransactionManager services; the
		// second array is empty.
		super(configuration, registry, new String[] { "JDBCDataSource", "GlobalTransactionManager" }, new String[0]);
		// The fallback 1000 matches the default declared in the annotation.
		this.MAXIMUM_STATEMENT_LENGTH = configuration.getInt(CONF_MAXIMUM_STATEMENT_LENGTH, 1000);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// The checks are fetched in a new session before the storage exists. They run only later,
		// and only when SKIP_CHECKS is false.
		ProcessTemplateCheck[] checks = getChecks(createSession(), new Template[0]);

		this.sqlStorage = new SQLStorage(this.registry, getSessionFactory(), getURIs(), REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION,
				MAXIMUM_STATEMENT_LENGTH, this);
		this.templateStorage = this.sqlStorage.getTemplateStorage();
		this.instanceStorage = this.sqlStorage.getInstanceStorage();

		// with a positive cache size, the templates are read through a cache
		if (CACHE_SIZE > 0) {
			// With caching, both the manager's template storage and its instance storage are the
			// caching views over the SQL storages.
			ProcessManagerStorage cachingStorage = new CachingStorage(this.templateStorage, this.instanceStorage, CACHE_SIZE);
			this.templateStorage = cachingStorage.getTemplateStorage();
			this.instanceStorage = cachingStorage.getInstanceStorage();
		}
		// the SQL storage reads the templates through the same storage as the manager
		this.sqlStorage.setTemplateStorage(this.templateStorage);

		if (!SKIP_CHECKS) {
			// Runs after setTemplateStorage, so any template reads during the checks go through
			// the cache when one is configured.
			this.sqlStorage.runChecks(checks);
		}

		try {
			// restore locks for templates/instances that are currently edited/changed
			this.templateUpdateLocks.putAll(this.templateStorage.getUpdateLocks());
			// Both lock maps are filled from the storage in use, so locks held before a restart
			// are kept.
			this.instanceChangeLocks.putAll(this.instanceStorage.getChangeLocks());
		} catch (DataSourceException dse) {
			// Rethrown with the cause attached; init fails instead of continuing without the
			// locks.
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

	@Override
	public ProcessManagerMXBean getMBean() {
		ProcessManagerMXBean ret = null;
		// The flag defaults to false, in which case null is returned. Otherwise a new bean is
		// built on each call. It uses the SQL storage's own instance storage rather than the
		// cached one, so init must have run first.
		if (this.configuration.getBoolean(CONF_ENABLE_MXBEAN, false)) {
			ret = new SqlPmMXBean(this, (SQLInstanceStorage) this.sqlStorage.getInstanceStorage());
		}
		return ret;
	}
}
