package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.util.StringTools;

import java.util.HashMap;
import java.util.Map;

/**
 * A property provider specific to a node in the cluster.
 */
public class ClusterNodePropertyProvider extends ConfigurationPropertyProvider {

	/**
	 * @param server
	 *            true if and only if this is a server node, false if it is a client node.
	 * @throws ConfigurationException
	 *             if a problem with the configuration occurs.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ClusterNodePropertyProvider(boolean server) throws ConfigurationException {
		// System properties are a Map<Object, Object>, so the raw double cast is needed to pass
		// them as strings. The prefix "server/" or "client/" keeps server and client configuration
		// apart.
		super(distinguish(server, (Map<String, String>) (Map) System.getProperties()), server ? "server/" : "client/", true);
	}

	/**
	 * Properties of the form arflow.propname will be applied to all nodes in the cluster.<br>
	 * If a property arflow.server.propname or arflow.client.propname was set, it is removed and its value overrides the more general property.<br>
	 * The distinguished properties will be added without the server/client infix.<br>
	 * Supports the properties: arflow.serverconfurl, arflow.clientconfurl, arflow.serverconfdir, arflow.clientconfdir, arflow.serverconfdir.runtime,
	 * arflow.clientconfdir.runtime, arflow.serverconfiguration.bundle and arflow.clientconfiguration.bundle.
	 * 
	 * @param server
	 *            true if and only if this is a server node, false if it is a client node.
	 * @param properties
	 *            the system properties.
	 * @return the distinguished property map.
	 */
	protected static Map<String, String> distinguish(boolean server, Map<String, String> properties) {
		// Works on a copy so that removing keys below never changes the system properties
		// themselves.
		Map<String, String> ret = new HashMap<String, String>(properties);
		String kind = server ? "server." : "client.";
		String[] propertyNames = { "arflow.%sconfurl", "arflow.%sconfdir", "arflow.%sconfdir.runtime", "arflow.%sconfiguration.bundle" };
		for (String propertyName : propertyNames) {
			// The specific key is always removed, even when blank. Only a non-blank value
			// overrides the general key: on a server, arflow.server.confurl=x becomes
			// arflow.confurl=x.
			String propertyValue = ret.remove(String.format(propertyName, kind));
			if (StringTools.hasValue(propertyValue))
				ret.put(String.format(propertyName, ""), propertyValue);
		}
		return ret;
	}

}
