package de.bellero.adept2.core.processmanager.sqlprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.cachingstorage.CachingStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.SQLXMLStorage;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;

import org.apache.commons.configuration.Configuration;

/**
 * The default process manager implementation using a sql database for persistence with XML
 * serialisations of the instances and templates.
 *
 */
public class SQLXMLProcessManager extends AbstractProcessManager {

	/**
	 * Constructor
	 * 
	 * @param config The configuration for this manager. This object will be provided by the service
	 *               configuration file of the core.
	 * @param registry The registry for inter service communication.
	 */
	public SQLXMLProcessManager(Configuration config, Registry registry) {
		// The "JDBCDataSource" entry names the same service type that init later requests from the
		// registry.
		super(config, registry, new String[] {"JDBCDataSource"}, new String[0]);
	}

	@Override
	public void init(URI[] exportedURIs) throws AbortServiceException {
		// Start time for the fine-level log line at the end. The measured time includes the
		// consistency checks when they run.
		long t0 = System.nanoTime();
		super.init(exportedURIs);

		// The checks are taken with an empty template array and handed to the SQL storage.
		ProcessTemplateCheck[] checks = getChecks(sessionFactory.getSessionToken(exportedURIs), new Template[0]);

		// use the SQL services
		JDBCDataSource dataSource = this.registry.getServiceOfType(sessionFactory.getSessionToken(getURIs()),
				"JDBCDataSource", JDBCDataSource.class);

		SQLXMLStorage persitentStorage = new SQLXMLStorage(this.registry, dataSource, checks);
		this.templateStorage = persitentStorage.getTemplateStorage();
		this.instanceStorage = persitentStorage.getInstanceStorage();

		// With a positive CACHE_SIZE, a cache wraps both storages and the fields are pointed at
		// the caching views. With zero or a negative value, the SQL storages are used directly.
		if (CACHE_SIZE > 0) {
			ProcessManagerStorage cachingStorage = new CachingStorage(this.templateStorage, this.instanceStorage, CACHE_SIZE);
			this.templateStorage = cachingStorage.getTemplateStorage();
			this.instanceStorage = cachingStorage.getInstanceStorage();
		}

		// This must stay after the caching block, so the SQL storage gets the same template
		// storage the manager itself uses, which is the caching one when it is enabled.
		persitentStorage.setTemplateStorage(this.templateStorage);

		// run consistency check only if allowed
		if (!SKIP_CHECKS) {
			persitentStorage.runChecks();
		}

		// Rebuild the locks
		try {
			// The locks are read through the final storages. A DataSourceException here aborts the
			// initialisation as an InternalServiceException.
			this.templateUpdateLocks = this.templateStorage.getUpdateLocks();
			this.instanceChangeLocks = this.instanceStorage.getChangeLocks();
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}

		// %,d groups digits by locale, e.g. 1234567 prints as 1,234,567.
		String msg = String.format("The initialisation of the SQLXMLProcessManager needed %,d nano seconds", System.nanoTime() - t0);
		this.logger.fine(msg);
	}

}
