/*
 * Abstract base for services whose configuration can change at runtime but which do not
 * authenticate themselves. Subclasses must name the keys that may change and apply new values.
 * Unlike the authenticated variant, it has no default for either method and offers no
 * getConfigurationValue, so both decisions rest entirely with the subclass.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * A service whose configuration can partly be changed at runtime: it names
 * the changeable keys and accepts new values for them.
 */
public abstract class AbstractConfigurableService extends AbstractADEPT2Service
{
	/**
	 * Creates a service without required services.
	 *
	 * @param configuration
	 *            The configuration of the service.
	 * @param registry
	 *            The registry.
	 * @param cls
	 *            The class naming the logger.
	 */
	public AbstractConfigurableService(Configuration configuration, Registry registry, Class<?> cls)
	{
		// Passes empty arrays, not null, for the startup and runtime required services.
		this(configuration, registry, new String[0], new String[0], cls);
	}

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
	public AbstractConfigurableService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices, Class<?> cls)
	{
		// Passes everything unchanged to AbstractADEPT2Service, whose configuration and registry
		// fields the subclasses use.
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, cls);
	}

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The keys of the configuration entries that can be changed at
	 *         runtime.
	 */
	public abstract List<String> getChangeableConfigurationKeys(SessionToken session);

	/**
	 * Changes a configuration entry at runtime.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param key
	 *            The key of a changeable entry.
	 * @param value
	 *            The new value, an empty string removes the entry.
	 * @throws ConfigurationException
	 *             If the key is not changeable or the value is invalid.
	 */
	public abstract void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException;
}
