/*
 * Chooses which instance of a used component type a using instance gets.
 * getUsedComponentInstanceNameForInstance checks the plug-in types declared for the using
 * instance, then the declarations kept by renewConfiguration, then the default instances;
 * getInstanceForInstance creates the plug-in through the inherited getConfiguredPlugin and turns
 * configuration failures into unchecked exceptions.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;

import java.util.List;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * A plug-in registry that hands each using instance the instance of a plug-in type configured for it (or the default
 * instance of that type): the model factories of a service, for example.
 * <p>
 * Which instance of a component type an instance uses is declared by <tt>&lt;InstanceName&gt;.&lt;ComponentTypeName&gt;</tt>
 * or for all instances of its type by <tt>&lt;ComponentTypeName&gt;.&lt;ComponentTypeName&gt;</tt>, each naming one
 * instance; without declaration the default instance of the type is used.
 */
public abstract class InstanceToInstanceRegistry extends PluginRegistry {

    /**
     * The registry configuration the declarations are read from.
     */
    private volatile Configuration metaConfiguration;

    /**
     * Takes the configuration manager first, as registries marked ConfMgrRegistry are built.
     */
    protected InstanceToInstanceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
            throws ConfigurationException {
        super(confMgr, configuration, registry);
    }

    @Override
    protected void renewConfiguration(Configuration conf) throws ConfigurationException {
        // Kept in a volatile field so that lookups on other threads see the newest configuration;
        // it is stored before the superclass processes the same configuration.
        this.metaConfiguration = conf;
        super.renewConfiguration(conf);
    }

    /**
     * @return The hierarchical name of the instance of the component type that the using instance uses, or
     *         <tt>null</tt> if the type is a plug-in type of the using instance.
     * @throws ConfigurationException
     *         If more than one instance is declared.
     */
    protected String getUsedComponentInstanceNameForInstance(String usingInstanceName, String usedComponentType)
            throws ConfigurationException {
        // A type that is a declared plug-in type of the using instance is not resolved here; null
        // tells the caller so.
        Set<String> pluginTypes = declaredPluginTypes.get(usingInstanceName);
        if (pluginTypes != null && pluginTypes.contains(usedComponentType)) {
            return null;
        }
        // Read once into a local so the whole lookup uses one configuration even if it is renewed
        // meanwhile.
        Configuration conf = this.metaConfiguration;
        if (conf != null) {
            // The instance-specific key is tried before the type-wide key, and the first key
            // present decides; for instance X of type T using F, X.F wins over T.F.
            for (String prefix : new String[] { getSimpleInstanceName(usingInstanceName), getComponentType(usingInstanceName) }) {
                String key = String.format("%s.%s", prefix, usedComponentType);
                if (ConfigurationTools.propertyValuePresent(conf, key)) {
                    List<String> names = ConfigurationTools.getList(conf, key);
                    // Any count other than exactly one name throws, an empty list included.
                    if (names.size() != 1) {
                        String msg = "More than one instance of '%s' is declared for '%s' ('%s').";
                        throw new ConfigurationException(String.format(msg, usedComponentType, usingInstanceName, key));
                    }
                    return getHierarchicalInstanceName(usedComponentType, names.get(0));
                }
            }
        }
        // Without a declaration, the configured default instance of the type is used, else an
        // instance named like the type itself.
        String ret = defaultInstances == null ? null : defaultInstances.get(usedComponentType);
        return ret != null ? ret : getHierarchicalInstanceName(usedComponentType, usedComponentType);
    }

    /**
     * @param usingInstanceName
     *        The hierarchical name of the instance that uses the plug-in.
     * @param typeName
     *        The plug-in type.
     * @return The instance of the plug-in type configured for the using instance.
     * @throws IllegalStateException
     *         If no instance of the type is configured or it can't be created.
     */
    public <T> T getInstanceForInstance(String usingInstanceName, String typeName, Class<T> type) {
        // Each call creates its own session for creating the plug-in.
        SessionToken session = createSession();
        try {
            return getConfiguredPlugin(session, usingInstanceName, null, typeName, type);
        } catch (ConfigurationException ce) {
            String msg = "No instance of '%s' is available for '%s'.";
            // The configuration error is kept as the cause of the unchecked exception, so callers
            // need no checked handling.
            throw new IllegalStateException(String.format(msg, typeName, usingInstanceName), ce);
        }
    }
}
