/*
 * Forms the root of the web service hierarchy. Every web service keeps the service or handler it
 * wraps, together with the ServiceMetaData it shares with its root service. It reaches the log
 * service, the session factory and the export URIs through that meta data. A sub-service is built
 * from a parent and takes over the parent's meta data, so a root service and all its children see
 * the same settings.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.ilm.model.common.AbstractIteratorHandler;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Base class of all web services: wraps a service (or a handler) and gives access to the shared
 * {@link ServiceMetaData} of the root web service it belongs to.
 *
 * @param <S> The wrapped service
 */
public abstract class AbstractSubResourceWebService<S> {

	/** The wrapped service. */
	private final S service;

	/** The meta data shared by the root web service and all its sub-services. */
	private final ServiceMetaData serviceMetaData;

	/** Logger of the concrete class. */
	private final Logger logger;

	/**
	 * Creates a sub-service of the given parent; it shares the parent's meta data.
	 *
	 * @param service the wrapped service
	 * @param parent the parent web service
	 */
	public AbstractSubResourceWebService(S service, AbstractSubResourceWebService<?> parent) {
		// The parent goes through the argument check before its meta data is read, which means a
		// parent must be fully constructed first.
		this(service, ArgChecks.notNull(parent, "parent").getServiceMetaData());
	}

	/**
	 * Creates a web service for the given meta data.
	 *
	 * @param service the wrapped service
	 * @param smd the meta data
	 */
	protected AbstractSubResourceWebService(S service, ServiceMetaData smd) {
		this.service = ArgChecks.notNull(service, "service");
		this.serviceMetaData = ArgChecks.notNull(smd, "smd");
		// getClass() gives the runtime class, so the logger is named after the concrete subclass.
		// smd is used only after the null check on the line above.
		this.logger = smd.getLogger(getClass());
	}

	/**
	 * Releases the resources of this web service. A wrapped iterator handler is shut down, which
	 * closes its remaining iterators.
	 */
	public void shutdown() {
		// Only wrapped iterator handlers are shut down; any other service is left alone.
		// Subclasses that own further sub-services override this method to reach them as well.
		if (service instanceof AbstractIteratorHandler) {
			((AbstractIteratorHandler<?, ?, ?>) service).shutdown();
		}
	}

	/**
	 * @return the wrapped service
	 */
	protected S getService() {
		return service;
	}

	/**
	 * @return the meta data shared with the root web service
	 */
	public ServiceMetaData getServiceMetaData() {
		return serviceMetaData;
	}

	/**
	 * @return the log service
	 */
	public LogService getLogService() {
		return serviceMetaData.getLogService();
	}

	/**
	 * @return the class specific logger
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * @return the current session factory
	 */
	protected SessionFactory getSessionFactory() {
		// The factory is read from the meta data on every call rather than cached, so each request
		// uses whatever factory the meta data holds at that moment.
		return serviceMetaData.get();
	}

	/**
	 * @return the URIs of the exported service
	 */
	protected URI[] getServiceUris() {
		return serviceMetaData.getUris();
	}
}
