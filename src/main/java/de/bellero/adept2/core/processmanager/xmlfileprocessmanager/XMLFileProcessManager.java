package de.bellero.adept2.core.processmanager.xmlfileprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.cachingstorage.TrackingCachingStorage;
import de.bellero.adept2.core.processmanager.storage.simplexmlstorage.SimpleXMLStorage;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * The {@link XMLFileProcessManager} is a variant of the {@link AbstractProcessManager} that uses a
 * {@link TrackingCachingStorage} around a {@link SimpleXMLStorage} as storage for process instances and process templates
 */
@ConfigurationDescription(properties = {@Property(defaultValue = "${arflow:arflow.datadir}/ProcessManagerXMLStorage", name = "StorageDataDir", description = "The directory where to store the process templates of the process manager as XML files.")})
public class XMLFileProcessManager extends AbstractProcessManager {

	/**
	 * Creates a new process manager instance.
	 * 
	 * @see AbstractProcessManager#AbstractProcessManager(Configuration, Registry)
	 */
	public XMLFileProcessManager(final Configuration configuration, final Registry registry) throws ConfigurationException {
		super(configuration, registry);
	}

	@Override
	public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		//get all checks during initialization
		final SessionToken initSession = createSession();
		// The checks are collected with an empty template array, before any storage exists. The
		// same session is used for the whole initialisation.
		final ProcessTemplateCheck[] checks = getChecks(initSession, new Template[0]);

		//create storage
		SimpleXMLStorage pms = new SimpleXMLStorage(this, configuration, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, registry);
		// The XML storage is wrapped by a caching storage. The process manager only uses the
		// caching side.
		ProcessManagerStorage cachingStorage = new TrackingCachingStorage(registry, pms.getTemplateStorage(), pms.getInstanceStorage(), CACHE_SIZE, LOG_CACHE_STACKS, this);

		// From here on, all template and instance access by the process manager goes through the
		// cache.
		this.templateStorage = cachingStorage.getTemplateStorage();
		this.instanceStorage = cachingStorage.getInstanceStorage();
		//change template storage of the XML storage to the caching storage
		pms.setTemplateStorage(this.templateStorage);

		//get execution history
		LogManager lm = registry.getServiceOfType(initSession, "LogManager", LogManager.class);
		// The execution history must be available before the XML storage is initialised, since
		// init takes it as an argument.
		ExecutionHistory executionHistory = lm.getExecutionHistory();

		//init storage
		pms.init(initSession, checks, SKIP_CHECKS, executionHistory);

		try
		{
			// restore locks for templates/instances that are currently edited/changed
			this.templateUpdateLocks = this.templateStorage.getUpdateLocks();
			// Locks are read only after pms.init, through the caching storage. A failure here
			// aborts initialisation with an InternalServiceException.
			this.instanceChangeLocks.putAll(this.instanceStorage.getChangeLocks());
		}
		catch (final DataSourceException dse)
		{
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}
}
