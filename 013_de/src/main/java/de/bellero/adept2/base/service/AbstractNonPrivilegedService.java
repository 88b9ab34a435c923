package de.bellero.adept2.base.service;

import org.apache.commons.configuration2.Configuration;

/**
 * A service that does not authenticate itself privileged at the security
 * manager; it works with the sessions of its callers or of its own clients.
 */
public class AbstractNonPrivilegedService extends AbstractADEPT2Service
{
	/**
	 * Creates a service.
	 *
	 * @param configuration
	 *            The configuration of the service.
	 * @param registry
	 *            The registry.
	 * @param startupRequiredServices
	 *            The services required for the start.
	 * @param runtimeRequiredServices
	 *            The services required at runtime.
	 * @param cls
	 *            The class naming the logger.
	 */
	public AbstractNonPrivilegedService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices, Class<?> cls)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, cls);
	}
}
