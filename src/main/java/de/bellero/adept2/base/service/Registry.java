package de.bellero.adept2.base.service;

import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The registry as seen by one service instance: it knows the name of the
 * instance and resolves the services, plugins and model factories configured
 * for it.
 */
public interface Registry extends ServiceAccess, NameResolution, ModelViewerProvider
{
	/**
	 * @return The hierarchical instance name of the service using this
	 *         registry.
	 */
	String getInstanceName();

	/**
	 * @return The name of the cluster, may be <code>null</code>.
	 */
	String getClusterName();

	/**
	 * @return The unique name of the node (process) the registry runs in.
	 */
	String getUniqueNodeName();

	/**
	 * @return The release (version and build) of the platform.
	 */
	SerialisablePair<String, String> getRelease();

	/**
	 * @return Whether the service using this registry is started before the
	 *         global security manager is available.
	 */
	boolean isEarlyService();

	/**
	 * @return Whether the registry is active.
	 */
	boolean registryActive();

	/**
	 * @return The security manager to authenticate at.
	 */
	SecurityManager getSecurityManager();

	/**
	 * @param seqName
	 *            The name of the sequence.
	 * @return The node-wide sequence of that name.
	 */
	AtomicLong getGlobalSequence(String seqName);

	/**
	 * Returns the (anonymous) plugin of the given type configured for the
	 * using instance.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param usingInstance
	 *            The object using the plugin.
	 * @param pluginTypeName
	 *            The plugin type.
	 * @param pluginType
	 *            The interface of the plugin.
	 * @return The plugin, <code>null</code> if none is configured.
	 * @throws ServiceNotKnownException
	 *             If the plugin cannot be created (the cause tells why).
	 */
	<T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException;

	/**
	 * Returns the named plugin of the given type configured for the using
	 * instance.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param usingInstance
	 *            The object using the plugin.
	 * @param pluginTypeName
	 *            The plugin type.
	 * @param pluginType
	 *            The interface of the plugin.
	 * @param pluginInstanceName
	 *            The simple name of the plugin instance.
	 * @return The plugin, <code>null</code> if none is configured.
	 * @throws ServiceNotKnownException
	 *             If the plugin cannot be created (the cause tells why).
	 */
	<T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType, String pluginInstanceName) throws ServiceNotKnownException;

	/**
	 * Returns all plugins of the given type configured for the using
	 * instance.
	 *
	 * @param session
	 *            The session of the caller.
	 * @param usingInstance
	 *            The object using the plugins.
	 * @param pluginTypeName
	 *            The plugin type.
	 * @param pluginType
	 *            The interface of the plugins.
	 * @return The plugins by their simple instance names.
	 * @throws ServiceNotKnownException
	 *             If a plugin cannot be created (the cause tells why).
	 */
	<T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException;
}
