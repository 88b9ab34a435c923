/*
 * Builds a service that lives inside a parent service and borrows the parent's configuration,
 * registry, activity state, URIs and session creation. The constructors copy configuration and
 * registry from the parent into the base service, while isActive and init read the parent at call
 * time, so the parent must be initialised before init runs. Session requests climb the chain of
 * parents to the first authenticated service.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * A part of a service (its parent) that is a service of its own, sharing the
 * configuration and the registry of the parent. Sessions are created through
 * the parent.
 *
 * @param <T>
 *            The type of the parent service.
 */
public class AbstractSubService<T extends AbstractADEPT2Service> extends AbstractADEPT2Service
{
	/**
	 * The parent service.
	 */
	protected final T service;

	/**
	 * Creates a sub service without own required services.
	 *
	 * @param service
	 *            The parent service.
	 */
	public AbstractSubService(T service)
	{
		// Empty arrays rather than null, so the base service gets no required services for start
		// or runtime.
		this(new String[0], new String[0], service);
	}

	/**
	 * Creates a sub service.
	 *
	 * @param startupRequiredServices
	 *            The services required for the start.
	 * @param runtimeRequiredServices
	 *            The services required at runtime.
	 * @param service
	 *            The parent service.
	 */
	public AbstractSubService(String[] startupRequiredServices, String[] runtimeRequiredServices, T service)
	{
		// The parent is read before any field is set, so a null parent fails here with a
		// NullPointerException; the parent's class, not this class, goes to the base constructor.
		super(service.configuration, service.registry, startupRequiredServices, runtimeRequiredServices, service.getClass());
		this.service = service;
	}

	/**
	 * A sub service is active while its parent is: the parent's start is signalled by the registry, the sub
	 * service's own never.
	 */
	@Override
	public boolean isActive()
	{
		return this.service.isActive();
	}

	/**
	 * @return The parent service.
	 */
	/**
	 * Initialises this sub-service with the URIs of its parent service, which must have been initialised before.
	 * 
	 * @throws AbortServiceException
	 *             If the initialisation fails.
	 */
	public void init() throws AbortServiceException
	{
		// Both URI sets are read from the parent at this moment, so this service takes whatever
		// the parent holds then.
		init(this.service.getLocalUris(), this.service.getURIs());
	}

	/**
	 * Shuts this sub-service down regularly.
	 */
	public void shutdown()
	{
		shutdown(false);
	}

	/**
	 * Shuts this sub-service down in an emergency.
	 */
	public void emergencyShutdown()
	{
		shutdown(true);
	}

	protected T getService()
	{
		return this.service;
	}

	/**
	 * @return The registry of the parent service.
	 */
	protected Registry getRegistry()
	{
		// The inherited field, which the constructor filled with the parent's registry.
		return this.registry;
	}

	/**
	 * @return A new top-level session created by the parent service.
	 */
	protected SessionToken createSession()
	{
		return authenticatedParent().createSession();
	}

	/**
	 * @param parentSession
	 *            The parent session.
	 * @return A new child session created by the parent service.
	 */
	protected SessionToken createChildSession(SessionToken parentSession)
	{
		return authenticatedParent().createChildSession(parentSession);
	}

	/**
	 * Walks up the parents: for sub service A under sub service B under authenticated service C, A
	 * asks B and B returns C. A parent of neither kind ends the walk with the exception below.
	 */
	private AbstractAuthenticatedService authenticatedParent()
	{
		if (this.service instanceof AbstractAuthenticatedService)
		{
			return (AbstractAuthenticatedService) this.service;
		}
		if (this.service instanceof AbstractSubService)
		{
			return ((AbstractSubService<?>) this.service).authenticatedParent();
		}
		throw new InvalidServiceUsageException("The parent service does not create sessions: " + this.service.getClass().getName());
	}
}
