package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.util.StringTools;

import java.util.HashMap;
import java.util.Map;

/**
 * A property provider that distinguishes server and client. This way, both can derive their settings from the
 * same environment but do not interfere with each other.
 * 
 *
 */
public class ClusterNodePropertyProvider extends ConfigurationPropertyProvider {

	/**
	 * Creates a new ClusterNodePropertyProvider.
	 * 
	 * @param server
	 *            {@code true} for the server property provider, and {@code false} for the client
	 *            property provider.
	 * @throws ConfigurationException
	 *             If the creation of a needed configuration object fails.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ClusterNodePropertyProvider(boolean server) throws ConfigurationException {
		// The unchecked cast treats the system properties as String-to-String entries. The
		// configuration prefix is "server/" or "client/", depending on the node kind.
		super(distinguish(server, (Map<String, String>) (Map) System.getProperties()), server ? "server/" : "client/", true);
	}
	
	/**
	 * Returns a copy, so the passed properties are not changed. For example, with server true,
	 * "arflow.server.confdir" replaces "arflow.confdir", while the "arflow.client." keys are left
	 * as they are.
	 */
	protected static Map<String, String> distinguish(boolean server, Map<String, String> properties) {
		Map<String, String> ret = new HashMap<String, String>(properties);
		
		String kind = server ? "server." : "client.";
		
		// Replace the general properties by the ones specific to this node kind
		for (String propertyName : new String[] {"arflow.%sconfurl", "arflow.%sconfdir", "arflow.%sconfdir.runtime", "arflow.%sconfiguration.bundle"}) {
			// The kind-specific key is always removed. The general key is only replaced when the
			// specific value is non-empty, so an empty specific value keeps the general one.
			String propertyValue = ret.remove(String.format(propertyName, kind));
			if (StringTools.hasValue(propertyValue))
				ret.put(String.format(propertyName, ""), propertyValue);
		}
		
		// For example, for a server this gives "arflow.server.confVar" and "arflow.confVar".
		String confVarKindPrefix = String.format("%1$s.%2$s%3$s", "arflow", kind, "confVar");
		String confVarPrefix = String.format("%1$s.%2$s", "arflow", "confVar");
		
		// Take over the config variable properties specific to this node kind as general ones
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(confVarKindPrefix)) {
				ret.remove(key); // remove the one with server./client. version from returned Props
				ret.put(String.format("%1$s%2$s", confVarPrefix, key.substring(confVarKindPrefix.length())), entry.getValue());
			}
		}
		
		return ret;
	}
}
