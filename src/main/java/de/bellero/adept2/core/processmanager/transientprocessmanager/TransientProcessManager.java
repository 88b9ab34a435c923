package de.bellero.adept2.core.processmanager.transientprocessmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.abstractimplementation.AbstractProcessManager;
import de.bellero.adept2.core.processmanager.storage.transientstorage.TransientPmMXBean;
import de.bellero.adept2.core.processmanager.storage.transientstorage.TransientStorage;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * This variant of the ProcessManager component provides a storage that does not persist anything.
 * </p>
 * <p>
 * The TransientProcessManager manages process templates and process instances <b>transiently</b>. This means that
 * <b>this ProcessManager will lose all data if its service is restarted</b>. Hence, this specific implementation of a
 * ProcessManager is not suitable for the management of mission critical data!
 * </p>
 */

public class TransientProcessManager extends AbstractProcessManager implements MBeanProvider {

	/**
	 * This is null until init runs. getMBean called before init would hand a null storage to the
	 * bean.
	 */
	private TransientStorage ts;

	/**
	 * @see AbstractProcessManager#AbstractProcessManager(Configuration, Registry)
	 */
	public TransientProcessManager(final Configuration configuration, final Registry registry) throws ConfigurationException {
		super(configuration, registry);
	}

	/**
	 * Creates a new ProcessManager instance.
	 * 
	 * @see AbstractProcessManager#AbstractProcessManager(Configuration, Registry, String[], String[])
	 */
	public TransientProcessManager(Configuration configuration, Registry registry, String[] startupRequiredServices,
			String[] runtimeRequiredServices) throws ConfigurationException {
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices);
	}

	@Override
	public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// Created only after super.init. Both the template and instance storage come from this one
		// transient storage, which the MXBean also reads.
		this.ts = new TransientStorage(this.registry, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, this);
		this.templateStorage = ts.getTemplateStorage();
		this.instanceStorage = ts.getInstanceStorage();

		try {
			// restore locks for templates/instances that are currently edited/changed
			this.templateUpdateLocks = this.templateStorage.getUpdateLocks();
			// putAll merges into the existing change lock map. The template update locks, however,
			// are replaced.
			this.instanceChangeLocks.putAll(this.instanceStorage.getChangeLocks());
		} catch (final DataSourceException dse) {
			throw new InternalServiceException("Failed to restore the persistent locks from the storage.", dse);
		}
	}

	@Override
	public ProcessManagerMXBean getMBean() {
		ProcessManagerMXBean ret = null;
		// Returns null when EnableMXBean is false. Otherwise a new bean is created on every call,
		// all sharing the same storage.
		if (this.configuration.getBoolean("EnableMXBean")) {
			ret = new TransientPmMXBean(this, this.ts);
		}
		return ret;
	}
}
