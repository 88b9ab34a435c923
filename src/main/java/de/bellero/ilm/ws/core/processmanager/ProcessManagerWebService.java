/*
 * Exports a process manager and builds the web services of its template and instance managers
 * once, at construction. The constructor first reads the remote iterator alive times from the
 * manager's configuration, through a session taken from the service metadata. Only then does it
 * create the sub-services, which read those times from this object. Shutdown passes on to both
 * sub-services.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.constraints.NotNull;

import org.apache.commons.configuration2.Configuration;

/**
 * Web service for a {@link ProcessManager}. Provides access to its sub-services
 * {@link TemplateManagerWebService} and {@link InstanceManagerWebService}.
 */
public class ProcessManagerWebService extends AbstractRootResourceWebService<ProcessManager> {

	/**
	 * Configuration parameter name for the remote iterator's initial alive time in ms.
	 */
	public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";

	/**
	 * The remote iterator's initial alive time in ms.
	 */
	protected final long REM_IT_INIT_ALIVE_TIME;

	/**
	 * Configuration parameter name for the remote iterator's alive time extension in ms.
	 */
	public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

	/**
	 * The remote iterator's alive time extension in ms.
	 */
	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	/**
	 * Created in the constructor and shut down together with this service.
	 */
	private final TemplateManagerWebService tm;

	private final InstanceManagerWebService im;

	/**
	 * @param service the wrapped service
	 * @param smd the meta data of the export
	 * @throws ServiceNotKnownException if a model factory of the sub-services is not known
	 */
	public ProcessManagerWebService(ProcessManager service, ServiceMetaData smd) throws ServiceNotKnownException {
		super(service, smd);

		// The configuration is read under the session that the metadata gives for the export's
		// URIs.
		SessionToken session = smd.get().getSessionToken(smd.getUris());
		Configuration pmConf = service.getConfiguration(session);
		// The initial alive time is mandatory, the extension falls back to it.
		REM_IT_INIT_ALIVE_TIME = pmConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
		// With only RemItInitAliveTime=60000 configured, the extension is 60000 as well; the plain
		// getLong for the initial time throws if its key is missing, which aborts construction.
		REM_IT_ALIVE_TIME_EXTENSION = pmConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);

		// The alive times are read by the sub-services, so they are set before.
		tm = new TemplateManagerWebService(service.getTemplateManager(), this);
		im = new InstanceManagerWebService(service.getInstanceManager(), this);
	}

	/**
	 * This service shuts down first, then the template manager and instance manager services.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		tm.shutdown();
		im.shutdown();
	}

	/**
	 * @return the web service of the template manager
	 */
	@NotNull
	public TemplateManagerWebService getTemplateManager() {
		return tm;
	}

	/**
	 * @return the web service of the instance manager
	 */
	@NotNull
	public InstanceManagerWebService getInstanceManager() {
		return im;
	}
}
