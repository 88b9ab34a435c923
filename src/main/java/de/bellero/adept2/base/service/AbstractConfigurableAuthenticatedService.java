/*
 * Authenticated service with defaults for configuration access at runtime: no key is changeable,
 * setting a value does nothing, and any key except the service password can be read from the
 * service configuration. Callers learn from getChangeableConfigurationKeys what may be set and
 * then call setConfigurationValue, while getConfigurationValue reads any key.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * A service whose configuration can partly be changed at runtime: it names
 * the changeable keys and accepts new values for them.
 */
public abstract class AbstractConfigurableAuthenticatedService extends AbstractAuthenticatedService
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
	public AbstractConfigurableAuthenticatedService(Configuration configuration, Registry registry, Class<?> cls)
	{
		// Passes empty arrays rather than null to the five-argument constructor.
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
	public AbstractConfigurableAuthenticatedService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices, Class<?> cls)
	{
		// Only forwards to AbstractAuthenticatedService; no configuration is read here.
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, cls);
	}

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The keys of the configuration entries that can be changed at
	 *         runtime.
	 */
	public List<String> getChangeableConfigurationKeys(SessionToken session)
	{
		// By default no configuration value can be changed at runtime.
		return Collections.emptyList();
	}

	/**
	 * @param session
	 *            The session of the caller.
	 * @param key
	 *            The key of a configuration entry.
	 * @return The current value of the entry, <code>null</code> if it is not
	 *         set or is the service password.
	 */
	public String getConfigurationValue(SessionToken session, String key)
	{
		// The constant comes first, so a null key fails the check without a NullPointerException.
		// The password key yields null even when a password is configured.
		if (CONF_SERVICE_AUTH_PASSWORD.equals(key))
		{
			return null;
		}
		// Any other key is read as a string with null as the default, so to the caller an unset
		// key and the password key look alike.
		return this.configuration.getString(key, null);
	}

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
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException
	{
		// By default no configuration value can be changed at runtime, so there is nothing to set.
	}
}
