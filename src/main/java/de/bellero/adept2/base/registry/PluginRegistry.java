package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * The PluginRegistry extends the semantic of the comma-separated list as
 * follows: The first declared instance is the default instacne of the
 * corresponding component type. If the list is empty, an implicit (default)
 * instance will exist having the same name as the component type, e. g.
 * "C.C". This is called the anonymous instance. One element of the list
 * but not the first one can be "*". This enables</br>
 * <b>dynamic</b> and <b>runtime</b> instances for this component type.
 * Dynamic plugins are declared by separate configuration files being
 * somewhere in the classpath of<br/>
 * this PluginRegistry. The name of the configuration files are the name of
 * the corresponding component/plugin type. The configurations contain the
 * same information as a plugin configuration read by this PluginRegistry. 
 *
 */
@ConfigurationDescription (
        properties = {
                @Property (
                        name          = "Instances.<ComponentTypeName>",
                        documentationOnly = true,
                        description   = "The PluginRegistry extends the " +
                                "semantic of the comma-separated list as " +
                                "follows:\nThe first declared instance is " +
                                "the default instacne of the corresponding " +
                                "component type.\n" +
                                "If the list is empty, an implicit " +
                                "(default) instance will exist having the " +
                                "same name as the component type, e. g. " +
                                "\"C.C\". This is called the anonymous " +
                                "instance.\n" +
                                "One element of the list but not the first " +
                                "one can be \"*\". This enables" +
                                "dynamic and runtime instances for this " +
                                "component type. Dynamic plugins are " +
                                "declared by separate configuration files " +
                                "being somewhere in the classpath of" +
                                "this PluginRegistry. The name of the " +
                                "configuration files are the name of the " +
                                "corresponding component/plugin type. " +
                                "The configurations contain the same " +
                                "information as a plugin configuration read " +
                                "by this PluginRegistry. "
                ),
                @Property (
                        name          = "<InstanceOrComponentTypeName>." +
                                "PluginTypes",
                        documentationOnly = true,
                        description   = "A list of comma-separated component " +
                                "type names that declares these component " +
                                "types as plugin types for the specified " +
                                "component instance or component type. " +
                                "This means, the component instance or all " +
                                "instances of this" +
                                "component type are able to load load and " +
                                "use plugins of the listed component types. " +
                                "For instance \"I1.PluginTypes = PT1, PT2, " +
                                "PT3\" declares \"I1\" as able to load and " +
                                "use instances of the component types " +
                                "\"PT1\", \"PT2\" and \"PT3\". " +
                                "This can also be " +
                                "\"C.PluginTypes = PT1, PT2, PT3\""
                ),
                @Property (
                        name          = "<ComponentTypeName>.PluginClassPath",
                        documentationOnly = true,
                        description   = "A classpath (separated by \";\") " +
                                "which is the classpath of the specified " +
                                "plugin type. This classpaths is used to " +
                                "search for runtime plugin instances (or " +
                                "rather their configurations)."
                ),
                @Property (
                        name          = "<InstanceName>.ClassPath",
                        documentationOnly = true,
                        description   = "A classpath (separated by \";\") " +
                                "which is the classpath of the specified " +
                                "runtime plugin instance."
                )
        },
        validator = PluginRegistry.ConfigurationValidator.class
)
public abstract class PluginRegistry extends AbstractRegistry
{
    /**
     * The Map contains for each component type the default instance. The
     * keys are the component type names, the values are the hierarchical
     * instance names, e.g. "C1.I1" for the default instance of component
     * type "C1".
     */
    protected Map<String, String> defaultInstances;
    /**
     * For every map, the declared plugin types of the using component
     * instance. The keys of the map are the component instances. The
     * plugin types are just component type names.
     */
    protected Map<String, Set<String>> declaredPluginTypes;
    /**
     * For every plugin type, the names of the corresponding
     * instances.</p>
     * {@code key:} plugin type name
     */
    protected Map<String, Collection<String>> pluginInstances;
    /**
     * For every plugin instance the corresponding configuration.</p>
     * {@code key:} the name of the plugin instance (hierarchical)
     */
    protected Map<String, Configuration> dynamicPlugins;
    /**
     * The ClassLoaders for the plugin types.</p>
     * {@code key:} the name of the plugin type
     */
    protected Map<String, URLClassLoader> runtimePluginTypeCLs;
    /**
     * For every plugin instance, the corresponding ClassLoader and the
     * configuration retrieved from the ClassLoader. Even if a plugin
     * instance declares an ad-hoc instance and uses a different
     * configuration and class loader respectively. Instances of a
     * PluginType still only have on ClassLoader.</p>
     * {@code key:} the name of the plugin instance (hierarchical)
     */
    protected Map<String, Pair<URLClassLoader, Configuration>> runtimePlugins;
    /**
     * Singleton instances are kept in this map.</p>
     * {@code key:} the name of the instance that itself
     * points to a map separately for every plugin instance, that contains the
     * singleton plugin instances (but only the singletons); the latter have
     * the plain names (singleton configurations can only be used by one
     * instance)</p>
     * In phase 1, only the maps are created but not the singletons; the
     * singletons are only created if they are asked for.
     */
    protected Map<String, Map<String, Object>> singletonPlugins;

    /**
     * For every component instance a lock that regulates the lifecycle of
     * singletons here.
     */
    private Map<String, Lock> creationLock;

    /**
     * A PrivilegedAction for requesting a new Classloader (has to happen
     * in a PrivilegedAction since no permissions are granted to create a
     * new one other wise).
     *
     */
    protected final class URLClassloaderPrivilegedAction
        implements PrivilegedAction<URLClassLoader>
    {
        private final URL[]   urlClassPaths;
        private final boolean hasParent;
        private final boolean preferOwn;

        /**
         * Create a {@link URLClassLoader} (or {@link OwnResFirstClassLoader}) with the
         * given {@code urlClassPaths} and this {@link PluginRegistry} as {@code parent}
         * if required and declared.
         *
         * @param urlClassPaths the classpaths defining the {@link URLClassLoader}
         * @param hasParent whether the {@link PluginRegistry} should be used as parent
         *                  {@code ClassLoader}
         * @param preferOwn if {@code true} an {@link OwnResFirstClassLoader} will be
         *                  created, else a standard {@link URLClassLoader}
         */
        protected URLClassloaderPrivilegedAction(URL[] urlClassPaths,
                                                 boolean hasParent,
                                                 boolean preferOwn)
        {
            this.urlClassPaths = urlClassPaths;
            this.hasParent = hasParent;
            this.preferOwn = preferOwn;
        }

        /**
         * @return The new {@code ClassLoader}
         */
        @Override
        public URLClassLoader run()
        {
            URLClassLoader ret;

            // With a parent, classes resolve through the registry's own class loader. preferOwn
            // selects a loader that looks at its own URLs first. Without a parent, the loader sees
            // only its URLs and the bootstrap classes.
            if (hasParent)
            {
                ClassLoader parent = PluginRegistry.this.getClass().getClassLoader();
                if (preferOwn)
                {
                    ret = new OwnResFirstClassLoader(urlClassPaths, parent);
                }
                else
                {
                    ret = new URLClassLoader(urlClassPaths, parent);
                }
            }
            else
            {
                ret = new URLClassLoader(urlClassPaths, null);
            }
            return ret;
        }
    }

    /**
     * Standard constructor for all derived Registries.
     *
     * @param confMgr the ConfigurationManager for this Registry
     * @param configuration the initial configuration of this Registry
     * @param parentCEFSRegistry the parent Registry if this is a delegate using one
     * @throws ConfigurationException may be thrown
     */
    protected PluginRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry parentCEFSRegistry)
        throws ConfigurationException
    {
        super(confMgr, configuration, parentCEFSRegistry);
    }

    /**
     * @see Registry#shutdown(boolean)
     */
    @Override
    public void shutdown(boolean emergency)
    {
        try
        {
            // The superclass shutdown runs first, and loaders are closed in finally even if it
            // throws.
            super.shutdown(emergency);
        }
        finally
        {
            // On an emergency shutdown, no class loaders are closed.
            if (!emergency)
            {
                try
                {
                    // The type loaders are closed first. The finally block still closes the
                    // per-instance loaders if that fails.
                    IoTools.closeLogged(logger, runtimePluginTypeCLs.values());
                }
                finally
                {
                    // The per-instance loaders are gathered into an identity set, so a loader
                    // referenced by several entries is closed only once.
                    Collection<Closeable> rtpCls = runtimePlugins.values()
                                                                 .stream()
                                                                 .map(p -> p.getFirst())
                                                                 .collect(Collectors.toCollection(CollectionTools::identitySet));
                    IoTools.closeLogged(logger, rtpCls);
                }
            }
        }
    }

    /**
     * Initialize the additional fields of this registry.
     *
     * @see AbstractRegistry#renewConfiguration(Configuration)
     */
    @Override
    protected void renewConfiguration(Configuration conf)
        throws ConfigurationException
    {
        // All maps are recreated before the super call. The overridden readMetaConfiguration
        // writes into dynamicPlugins, pluginInstances and runtimePluginTypeCLs and must find them
        // present whenever it runs.
        dynamicPlugins       = new HashMap<>();
        runtimePluginTypeCLs = new HashMap<>();
        runtimePlugins       = new HashMap<>();
        defaultInstances     = new HashMap<>();
        declaredPluginTypes  = new HashMap<>();
        pluginInstances      = new HashMap<>();
        singletonPlugins     = new HashMap<>();
        creationLock         = new HashMap<>();
        // Wrapped so single calls are synchronized. The compound get-then-put in
        // getConfiguredPlugin additionally synchronizes on this same map object.
        creationLock         = Collections.synchronizedMap(creationLock);

        super.renewConfiguration(conf);

        // Both steps iterate componentInterfaces and declaredInstances, which the superclass
        // fills, so they must run after super.renewConfiguration. Default instances are read
        // before plugin declarations.
        readDefaultInstances(conf);
        readDeclaredPlugins (conf);
    }

    /**
     * Reads the default instances of all component types.
     *
     * @param conf the configuration for this Registry
     * @throws ConfigurationException may be thrown
     */
    private void readDefaultInstances (Configuration conf)
        throws ConfigurationException
    {
        // read default instance per component type
        for (String componentType : componentInterfaces.keySet())
        {
            final String key = String.format("%s.%s", "Instances", componentType);
            String hierarchicalInstanceName;

            if (!ConfigurationTools.propertyValuePresent(conf, key))
            {
                // anonymous as default
                hierarchicalInstanceName = getHierarchicalInstanceName(componentType, componentType);
            }
            else
            {
                List<String> instances  = ConfigurationTools.getList(conf, key);
                // The first list element is the default instance. It must be a real name and not
                // "*". For example, "Instances.C = I1, *" makes "C.I1" the default for C.
                String       defInstance = instances.get(0);
                if (!ConfigurationTools.stringValid(defInstance) ||
                    "*".equals(defInstance))
                {
                    // declaration of component type does not exist or
                    // invalid for default plugin instance
                    final String msg = "'%s' is not a valid default instance " +
                            "for the component type '%s'. " +
                            "Please provide a valid named instance as " +
                            "first instance in the list '%s'.";
                    throw new ConfigurationException(String.format(msg, defInstance, componentType, key));
                }
                else
                {
                    // it is a valid default instance name
                    hierarchicalInstanceName = getHierarchicalInstanceName(componentType, defInstance);
                }
            }
            // The value is always the hierarchical name. Callers convert it back to the simple
            // name where needed.
            defaultInstances.put(componentType, hierarchicalInstanceName);

            if (logger.isLoggable(Level.FINER))
            {
                logger.finer(String.format("'%1$s' is a default instance.", hierarchicalInstanceName));
            }
        }
    }

    /**
     * Reads all component instances that declare plugin types and
     * registers them in the corresponding maps. In particular, it reads
     * all plugin instances for each plugin type that is declared.
     *
     * @param conf the configuration for this Registry
     * @throws ConfigurationException may be thrown
     */
    private void readDeclaredPlugins (Configuration conf)
        throws ConfigurationException
    {
        // read declared plugins
    	Set<String> undeclaredPlugins = new HashSet<>();
        // The anonymous instances to drop are only collected in this loop and removed afterwards.
        // Removing them while iterating declaredInstances.keySet() would break the iteration.
        for (String usingInstance : declaredInstances.keySet())
        {
            AbstractRegistry.InstanceInformation instInf = getInstanceInformation(usingInstance);

            Set<String> pluginTypes = getDeclaredPluginTypes(usingInstance, instInf.componentType, conf);

            if (pluginTypes != null)
            {
                // instance has plugins
                declaredPluginTypes.put(usingInstance, pluginTypes);

                if (logger.isLoggable(Level.FINER))
                {
                    logger.finer(String.format("'%1$s' has plugin types declared: %2$s.",
                                               usingInstance, pluginTypes));
                }

                for (String pluginTypeName : pluginTypes)
                {
                    Collection<String> instances = getDeclaredPluginInstances(pluginTypeName, configuration);
                    if (instances != null)
                    {
                        // plugins have been configured
                        Collection<String> found = pluginInstances.get(pluginTypeName);
                        if (found != null)
                        {
                            for (String inst : found)
                            {
                                if (!instances.contains(inst))
                                {
                                    instances.add(inst);
                                }
                            }
                        }
                        pluginInstances.put(pluginTypeName, instances);
                    }
                    else
                    {
                    	// It could be that such a plugin (default or not) does not exist separately
                        String anonymousInst = getHierarchicalInstanceName(pluginTypeName, pluginTypeName);
                    	AbstractRegistry.InstanceInformation instInf2 = declaredInstances.get(anonymousInst);
                    	// The anonymous instance of a plugin type without an "Instances" entry is
                    	// dropped only if it is neither instantiated nor given an implementation
                    	// class.
                    	if ((instInf2 != null) && (!instInf2.isInstantiated()) &&
                    		(!StringTools.hasValue(instInf2.getImplementationClass())))
                    	{
                    		undeclaredPlugins.add(anonymousInst);
                    	}
                    }
                }
            }
        }
        
        for (String undeclaredPlugin : undeclaredPlugins)
        {
        	declaredInstances.remove(undeclaredPlugin);
        }
    }

    /**
     * Retrieves the plugin type names of a specified component instance.
     *
     * @param usingInstanceName the component instance
     * @param usingComponentType the type of the component instance
     * @param conf the configuration for this Registry
     * @return a set with the names of the plugin types, or {@code null}
     * @throws ConfigurationException may be thrown
     */
    private Set<String> getDeclaredPluginTypes (String usingInstanceName,
                                                String usingComponentType,
                                                Configuration conf)
        throws ConfigurationException
    {
        Set<String> ret = null;

        // Plugin types declared for the instance (by simple name) and for its component type are
        // merged. For example, "I1.PluginTypes = PT1" and "C.PluginTypes = PT2" give {PT1, PT2}.
        // If neither key exists, null is returned.
        String key = String.format("%s.%s", getSimpleInstanceName(usingInstanceName), "PluginTypes");
        if (ConfigurationTools.propertyValuePresent(conf, key))
        {
            // instance has plugins
            List<String> pluginTypeNames = ConfigurationTools.getList(conf, key);

            ret = new HashSet<>();
            for (String pluginTypeName : pluginTypeNames)
            {
                // Every plugin type must itself be a declared component type, otherwise
                // configuration fails.
                if (!componentInterfaces.containsKey(pluginTypeName))
                {
                    String msg = String.format("The component instance %s defines a plugin type '%s', "
                                             + "but the plugin type has not been declared as component.",
                                               usingInstanceName, pluginTypeName);
                    throw new ConfigurationException(msg);
                }
                ret.add(pluginTypeName);
            }
        }

        key = String.format("%s.%s", usingComponentType, "PluginTypes");
        if (ConfigurationTools.propertyValuePresent(conf, key))
        {
            // component type has plugins
            List<String> pluginTypeNames = ConfigurationTools.getList(conf, key);

            if (ret == null)
            {
                ret = new HashSet<>();
            }
            for (String pluginTypeName : pluginTypeNames)
            {
                if (!componentInterfaces.containsKey(pluginTypeName))
                {
                    String msg = String.format("The component type %s defines a plugin type '%s', "
                                             + "but the plugin type has not been declared as component.",
                                               usingComponentType, pluginTypeName);
                    throw new ConfigurationException(msg);
                }
                ret.add(pluginTypeName);
            }
        }

        return ret;
    }

    /**
     * Retrieves the instance names of a specified plugin type.
     *
     * @param pluginTypeName the plugin type
     * @param conf the configuration for this Registry
     * @return a collection with the names of the plugin instances, or {@code null}
     */
    private Collection<String> getDeclaredPluginInstances (String pluginTypeName, Configuration conf)
    {
        Collection<String> ret = null;

        String key = String.format("%s.%s", "Instances", pluginTypeName);
        if (ConfigurationTools.propertyValuePresent(conf, key))
        {
            // plugins have been configured
            List<String> pluginInstNames = ConfigurationTools.getList(conf, key);

            ret = new ArrayList<>(pluginInstNames.size());
            for (String pluginInstName : pluginInstNames)
            {
                // "*" only enables runtime instances. These are never listed here and are resolved
                // on request.
                if (pluginInstName == null || "*".equals(pluginInstName))
                {
                    continue;
                }
                ret.add(pluginInstName);
            }
        }

        return ret;
    }

    @Override
    protected void readMetaConfiguration(Configuration registryConfiguration, String componentType)
        throws ConfigurationException
    {
        ClassLoader ourCl = getClass().getClassLoader();

        // Every resource with this name on the registry's classpath is read, for example
        // "C.properties" for type "C". Several jars can each contribute instances.
        String typeFile = String.format("%s%s", componentType, ".properties");

        boolean foundInst = false;
        // Find instances
        try
        {
            Enumeration<URL> urls = ourCl.getResources(typeFile);
            while (urls.hasMoreElements())
            {
                URL url = urls.nextElement();
                // Each instance creates a new Configuration (not a sub
                // Configuration)
                PropertiesConfiguration props = null;
                try
                {
                    props = ConfigurationTools.newPropertiesConfiguration(url, url.openStream());
                }
                catch (IOException ioe)
                {
                    String msg = "Could not open stream to load meta configuration for a plugin instance of type '%1$s' from '%2$s'. "
                               + "Ignoring this configuration.";
                    msg = String.format(msg, componentType, url);
                    logger.log(Level.WARNING, msg, ioe);
                    // A file that cannot be read is replaced by an empty configuration. It then
                    // yields no "Implementation" keys and adds no instances.
                    props = ConfigurationTools.newPropertiesConfiguration();
                }
                catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
                {
                    String msg = "Could not load meta configuration for a plugin instance of type '%1$s' from '%2$s. "
                               + "Ignoring this configuration.";
                    msg = String.format(msg, componentType, url);
                    logger.log(Level.WARNING, msg, ce);
                    props = ConfigurationTools.newPropertiesConfiguration();
                }

                // All instances found in one file share this single Configuration object.
                Configuration instConf = configurationManager.initConfiguration(props);

                // there can be more than one instance per file. In order
                // to identify also instances with minimal configuration,
                // we search for an "Implementation" key, which must exist
                // if an instance is configured minimal in this file
                String         impl     = ".Implementation";
                Iterator<String> confKeys = instConf.getKeys();
                while (confKeys.hasNext())
                {
                    String key = confKeys.next();
                    if (key.endsWith(impl))
                    {
                        // For example, the key "I2.Implementation" yields the instance name "I2".
                        String instName = key.substring(0, key.length() - impl.length());
                        super.readMetaConfiguration(instConf, componentType, instName);
                        Collection<String> plugInsts;
                        if (pluginInstances.containsKey(componentType))
                        {
                            plugInsts = pluginInstances.get(componentType);
                        }
                        else
                        {
                            // Instance names are kept in a set here, so the same name found in
                            // several files is recorded once for the type.
                            plugInsts = new HashSet<>();
                            pluginInstances.put(componentType, plugInsts);
                        }
                        plugInsts.add(instName);
                        instName = getHierarchicalInstanceName(componentType, instName);
                        // Keyed by the hierarchical name so getConfiguredPlugin can find it
                        // without a class loader of its own.
                        dynamicPlugins.put(instName, instConf);
                        foundInst = true;
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            if (logger.isLoggable(Level.INFO))
            {
                String msg = "There have been problems finding plugin instance " +
                        "configurations ('%1$s') for plugin type '%2$s'. " +
                        "Ignoring dynamic plugin instances for this " +
                        "plugin type.";
                msg = String.format(msg, typeFile, componentType);
                logger.log(Level.INFO, msg, ioe);
            }
        }

        // Would be the error case but not that interesting, since the
        // creation of a loader would also fail
        String       key             = String.format("%s.%s", componentType, "PluginClassPath");
        List<String> classPathString = ConfigurationTools.getList(registryConfiguration, key);

        StringTools.splitClasspath(classPathString);
        URL[] pathPropertyToURLs = FileTools.pathPropertyToURLs(classPathString, logger);
        // A missing PluginClassPath is an error only if no dynamic instance was found on the
        // registry classpath. Otherwise no type loader is registered, and requests for unknown
        // runtime names later fail as undeclared.
        if (pathPropertyToURLs.length < 1)
        {
            // No valid classpath provided
            if (!foundInst)
            {
                String msg = "The plugin type '%1$s' has declared runtime plugin " +
                        "instances, but it does not have declared a classpath " +
                        "for it ('%1$s.%2$s'). " +
                        "Also there are no appropriate plugin instances found " +
                        "in the current classpath.";
                msg = String.format(msg, componentType, "PluginClassPath");
                throw new ConfigurationException(msg);
            }
        }
        else
        {
            // The type loader has no parent because it serves only to locate resources (instance
            // configuration files) and to hand out its URLs. It never loads plugin classes.
            URLClassLoader classLoader = AccessController.doPrivileged(new URLClassloaderPrivilegedAction(pathPropertyToURLs, false, false));
            runtimePluginTypeCLs.put(componentType, classLoader);
        }
    }

    /**
     * Retrieves the plugin types configured for a component instance.
     *
     * @param session the SessionToken for the session making this call
     * @param usingInstanceName the name of the component instance
     * @return the mapping from the configured plugin types (their names) to
     *            their interfaces
     */
    protected Map<String, Class<?>> getConfiguredPluginTypes(SessionToken session, String usingInstanceName)
    {
        ArgChecks.notEmpty(usingInstanceName, "usingInstanceName");

        super.sessionActive(session);
        try
        {
            Collection<String> pluginTypes = declaredPluginTypes.get(usingInstanceName);
            Map<String, Class<?>> ret;

            if ((pluginTypes == null) || (pluginTypes.isEmpty()))
            {
                // The empty map is immutable.
                ret = Collections.emptyMap();
            }
            else
            {
                ret = new HashMap<>(pluginTypes.size());
                for (String pt : pluginTypes)
                {
                    try
                    {
                        ret.put(pt, getInterfaceForComponentType(pt));
                    }
                    catch (ConfigurationException ce)
                    {
                        // log and ignore it
                        if (logger.isLoggable(Level.INFO))
                        {
                            String msg = "Could not retieve the interface for " +
                                    "component type '%1$s' declared as plugin " +
                                    "type for '%2$s'. Ignoring it.";
                            msg = String.format(msg, pt, usingInstanceName);
                            logger.log(Level.INFO, msg, ce);
                        }
                    }
                }
            }
            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * Return the named configured instance of the given
     * component type. This is only for convenience, if only one instance of
     * the component type is configured.<br/>
     * {@code public <T> T getConfiguredPlugin(Configurable source, String pluginInstanceName, Class<T> componentInterface)}
     * is semantically equivalent to {@code getConfiguredPlugins(source, componentInterface).get(pluginInstanceName)} that returns <code>null</code> if none
     * of the plugin instances has the given name!
     * The instantiation mode is the one declared for the plugin instancegiven
     * by {@code pluginInstanceName}.
     *
     * @param <T>                  Component type (class or interface)
     * @param session the SessionToken for the session making this call
     * @param usingInstanceName  the name of the component instance using the plugin
     * @param usingInstance the component instance using the plugin (parent
     *                             of the plugin instance)
     * @param pluginTypeName The name of the plugin type the instance must
     *                             have to be retrieved
     * @param componentType  Component Type class; it must correspond to
     *                             the declared component type
     * @param pluginInstanceName the name of the plugin instance
     * @return single instance of the given component type; may not be <code>null</code>
     * @throws ConfigurationException if a non-existent plugin type is
     *                             requested for the using instance and, hence,
     *                             no configuration exists for that plugin type;
     *                             never <code>null</code>
     */
    protected <T> T getConfiguredPlugin(SessionToken session,
                                        String       usingInstanceName,
                                        Object       usingInstance,
                                        String       pluginTypeName,
                                        Class<T>     componentType,
                                        String       pluginInstanceName)
        throws ConfigurationException
    {
        super.sessionActive(session);
        try
        {
            // Plugins requested this way get no additional constructor arguments.
            return getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType, pluginInstanceName,
                                       new Class<?>[0], new Object[0]);
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    /**
     * Return the single (the default) configured instance of the given
     * component type. This is only for convenience, if only one instance of
     * the component type is configured.<br/>
     * {@code public <T> T getConfiguredPlugin(Configurable source, String pluginInstanceName, Class<T> componentInterface)}
     * is semantically equivalent to {@code getConfiguredPlugins(source, componentInterface).get(pluginInstanceName)} that returns <code>null</code> if none
     * of the plugin instances has the given name!
     * The instantiation mode is the one declared for the plugin instance
     * given by {@code pluginInstanceName}.
     *
     * @param <T> Component type (class or interface)
     * @param session the SessionToken for the session making this call
     * @param usingInstanceName the name of the using instance
     * @param usingInstance the object (instance of the using instance)
     *            using this plugin
     * @param pluginTypeName the name of the plugin type
     * @param componentType the type of the requested plugin
     * @return single instance of the given component type; may not be <code>null</code>
     * @throws ConfigurationException if a non-existent plugin type is
     *                             requested for the using instance and, hence, no
     *                             configuration exists for that plugin type;
     *                             never <code>null</code>
     */
    protected <T> T getConfiguredPlugin(SessionToken session,
                                        String       usingInstanceName,
                                        Object       usingInstance,
                                        String       pluginTypeName,
                                        Class<T>     componentType)
        throws ConfigurationException
    {
        super.sessionActive(session);
        try
        {
            // Default instances are stored with hierarchical names. The called overload rebuilds
            // the hierarchical name from type and simple name, so it needs the simple one.
            String instanceName = defaultInstances.get(pluginTypeName);

            if (instanceName == null)
            {
                // no default instance declared
                String msg = "No default instance declared for plugin type '%1$s'.";
                throw new ConfigurationException(String.format(msg, pluginTypeName));
            }
            instanceName = getSimpleInstanceName(instanceName);

            return getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType, instanceName,
                                       new Class<?>[0], new Object[0]);
        } finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * Retrieves the plugin instances for a plugin type. The property-names
     * are used as keys.
     * The instantiation mode is the one declared for the plugin instance
     * given by {@code pluginInstanceName}.
     *
     * @param <T> Component type (class or interface)
     * @param session the SessionToken for the session making this call
     * @param usingInstanceName the using instance
     * @param usingInstance the object (instance of using instance) using
     *            this plugin
     * @param pluginTypeName the name of the plugin type
     * @param componentType the type of the requested plugins (all of them
     *            must be assignable to this type)
     * @return the configured plugin instances for the given type; never
     *             <code>null</code>
     * @throws ConfigurationException if the {@code Configuration} is not
     *             set properly; never <code>null</code>
     */
    protected <T> Map<String, T> getConfiguredPlugins(
                                              SessionToken session,
                                              String       usingInstanceName,
                                              Object       usingInstance,
                                              String       pluginTypeName,
                                              Class<T>     componentType)
        throws ConfigurationException
    {
        ArgChecks.notEmpty(usingInstanceName, "usingInstanceName");
        ArgChecks.notNull(usingInstance, "usingInstance");
        ArgChecks.notEmpty(pluginTypeName, "pluginTypeName");

        super.sessionActive(session);
        try
        {
            Map<String, T> ret;

            Set<String> pluginTypes = declaredPluginTypes.get(usingInstanceName);
            // Unlike the single-plugin methods, an undeclared plugin type yields an empty map here
            // instead of an exception.
            if ((pluginTypes == null) || (!pluginTypes.contains(pluginTypeName)))
            {
                ret = Collections.emptyMap();
            }
            else
            {
                Collection<String> plugInsts = pluginInstances.get(pluginTypeName);
                if (plugInsts == null || (plugInsts.size() <= 0))
                {
                    ret = Collections.emptyMap();
                }
                else
                {
                    // A LinkedHashMap keeps the order of the configured plugin instance names.
                    ret = new LinkedHashMap<>(plugInsts.size());
                    for (String plugin : plugInsts)
                    {
                        ret.put(plugin,
                                getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType, plugin));
                    }
                }
            }
            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * Retrieves the named plugin instance for the (declared) plugin type.
     * The plugin type was already requested. The instantiation mode is the
     * one declared for the plugin instance
     * given by {@code pluginInstanceName}.
     *
     * @param <T> Component type (class or interface)
     * @param session the SessionToken for the session making this call
     * @param usingInstanceName the using instance
     * @param usingInstance the instance using this plugin
     * @param pluginTypeName the name of the plugin type
     * @param componentType the type of the requested plugin
     * @param pluginInstanceName the name of the plugin instance
     * @param additionalParameterTypes constructor types for multi plugins
     * @param additionalParameterValues values for multi plugins
     * @return the configured plugin instance
     * @throws ConfigurationException Requested plugin is not declared
     */
    protected <T> T getConfiguredPlugin(SessionToken         session,
                                        String               usingInstanceName,
                                        Object               usingInstance,
                                        String               pluginTypeName,
                                        Class<T>             componentType,
                                        String               pluginInstanceName,
                                        Class<?>[]           additionalParameterTypes,
                                        Object[]             additionalParameterValues)
        throws ConfigurationException
    {
        super.sessionActive(session);
        try
        {
            Set<String> pluginTypes = declaredPluginTypes.get(usingInstanceName);
            String      hierachicalPluginName = getHierarchicalInstanceName(pluginTypeName, pluginInstanceName);
            // The two checks distinguish a using instance without any plugin types from one
            // lacking only the requested type.
            if (pluginTypes == null)
            {
                String msg = "No plugin types declared for the component instance '%1$s' or its type.";
                throw new ConfigurationException(String.format(msg, usingInstanceName));
            }
            if (!pluginTypes.contains(pluginTypeName))
            {
                String msg = "The plugin type '%1$s' is not declared for " +
                        "the component instance '%2$s' or its type.";
                throw new ConfigurationException(String.format(msg, pluginTypeName, usingInstanceName));
            }
            // Runtime plugins are not known in advance. They are prepared only on the first
            // request, and only if their type has a type class loader. Otherwise an unknown name
            // is a configuration error.
            if (!declaredInstances.containsKey(hierachicalPluginName) && !dynamicPlugins.containsKey(hierachicalPluginName))
            {
                if (runtimePluginTypeCLs.containsKey(pluginTypeName))
                {
                    // only now init runtime plugin instances (for performance)
                    prepareRuntimePlugin(pluginTypeName, pluginInstanceName);
                }
                else
                {
                    String msg = "The requested plugin instance '%1$s' of type '%2$s' is not declared.";
                    throw new ConfigurationException(String.format(msg, pluginInstanceName, pluginTypeName));
                }
            }

            // The code expects an entry in declaredInstances at this point for every name that
            // passed the check above, including names that were just prepared as runtime plugins.
            AbstractRegistry.InstantiationMode instMode = declaredInstances.get(hierachicalPluginName).instantiationMode;
            boolean isSingleton = (instMode == AbstractRegistry.InstantiationMode.SINGLETON);

            Lock   singletonLock = null;
            // creationLock is a synchronized map, whose monitor is the map itself. Locking it here
            // makes the get-then-put atomic, so two threads for the same using instance cannot
            // each install their own lock.
            synchronized(creationLock)
            {
                singletonLock = creationLock.get(usingInstanceName);
                if (singletonLock == null)
                {
                    singletonLock = new ReentrantLock();
                    creationLock.put(usingInstanceName, singletonLock);
                }
            }

            // The lock is per using instance. Plugin creation for one using instance is
            // serialised, which keeps the singleton check and store consistent. Different using
            // instances proceed in parallel. The lock is reentrant, so a nested request from the
            // same thread for the same using instance does not block.
            singletonLock.lock();

            T ret;
            try
            {
                Map<String, Object> loadedSingletons;
                if (isSingleton)
                {
                    loadedSingletons = singletonPlugins.get(usingInstanceName);
                    if (loadedSingletons == null)
                    {
                        // creates sub-map for storing all singleton plugins for this instance
                        loadedSingletons = new HashMap<>();
                        singletonPlugins.put(usingInstanceName, loadedSingletons);
                    }
                }
                else
                {
                    // Non-singletons get an immutable empty map. containsKey is then always false
                    // and nothing is ever stored for them.
                    loadedSingletons = Collections.emptyMap();
                }

                if (loadedSingletons.containsKey(hierachicalPluginName))
                {
                    // it is a singleton and already instantiated
                    ret = componentType.cast(loadedSingletons.get(hierachicalPluginName));
                }
                else
                {
                    // create and configure new plugin instance (no singleton or first time)
                    if (dynamicPlugins.containsKey(hierachicalPluginName) || runtimePlugins.containsKey(hierachicalPluginName))
                    {
                        Configuration conf;
                        ClassLoader  cl;
                        // If a name is both dynamic and runtime, the dynamic plugin wins. It is
                        // loaded with the registry's own class loader and its shared file
                        // configuration.
                        if (dynamicPlugins.containsKey(hierachicalPluginName))
                        {
                            // dynamic plugin in classpath of PluginRegistry
                            cl   = getClass().getClassLoader();
                            conf = dynamicPlugins.get(hierachicalPluginName);
                        }
                        else
                        {
                            // runtime plugin in runtime classpath of plugin type
                            Pair<URLClassLoader, Configuration> pair = runtimePlugins.get(hierachicalPluginName);
                            cl   = pair.getFirst();
                            conf = pair.getSecond();
                        }

                        // Constructor signature for dynamic and runtime plugins: Configuration
                        // first, then the class of the using instance, then the additional types.
                        // For example, one additional type gives an array of length 3.
                        Class<?>[] parameterTypes = new Class<?>[additionalParameterTypes.length + 2];
                        parameterTypes[0] = Configuration.class;
                        parameterTypes[1] = usingInstance.getClass();
                        System.arraycopy(additionalParameterTypes, 0, parameterTypes, 2, additionalParameterTypes.length);

                        Object[] parameterValues = new Object[additionalParameterTypes.length + 2];
                        parameterValues[0] = conf;
                        parameterValues[1] = usingInstance;
                        System.arraycopy(additionalParameterValues, 0, parameterValues, 2, additionalParameterValues.length);

                        // Singletons are cached by this registry per using instance in
                        // loadedSingletons, so the object itself is always created in MULTIPLE
                        // mode here. A singleton plugin is therefore single per using instance,
                        // not across the whole registry.
                        instMode = isSingleton ? AbstractRegistry.InstantiationMode.MULTIPLE : instMode;
                        ret = getArbitrarilyNamedObject(hierachicalPluginName, conf, componentType, cl, parameterTypes,
                                                        parameterValues, instMode);
                        if (isSingleton)
                        {
                            loadedSingletons.put(hierachicalPluginName, ret);
                        }
                    }
                    else
                    {
                        // Statically declared plugins get no Configuration argument, so the using
                        // instance comes first. For example, one additional type gives an array of
                        // length 2.
                        Class<?>[] parameterTypes = new Class<?>[additionalParameterTypes.length + 1];
                        parameterTypes[0] = usingInstance.getClass();
                        System.arraycopy(additionalParameterTypes, 0, parameterTypes, 1, additionalParameterTypes.length);

                        Object[] parameterValues = new Object[additionalParameterTypes.length + 1];
                        parameterValues[0] = usingInstance;
                        System.arraycopy(additionalParameterValues, 0, parameterValues, 1, additionalParameterValues.length);

                        instMode = isSingleton ? AbstractRegistry.InstantiationMode.MULTIPLE : instMode;
                        ret = getObjectForInstanceName(hierachicalPluginName, componentType, parameterTypes, parameterValues,
                                                       instMode);
                        if (isSingleton)
                        {
                            loadedSingletons.put(hierachicalPluginName, ret);
                        }
                    }
                }
            }
            finally
            {
                singletonLock.unlock();
            }

            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * Retrieves the runtime plugin instance for the (declared) plugin
     * type. The plugin type was already requested and these method
     * retrieves the details of the plugin. After this method
     * successfully finishes, the instance is ready for instantiation.
     *
     * @param typeName the name of the plugin type
     * @param instanceName the name of the plugin instance
     * @throws ConfigurationException Requested plugin is not declared
     */
    protected void prepareRuntimePlugin(String typeName, String instanceName)
        throws ConfigurationException
    {
        String hierachicalPluginName = getHierarchicalInstanceName(typeName, instanceName);

        URLClassLoader typeLoader = runtimePluginTypeCLs.get(typeName);
        URLClassLoader pluginLoader = null;
        URL[] typeClasspath = typeLoader.getURLs();

        String instFile = String.format("%s%s", instanceName, ".properties");
        String typeFile = String.format("%s%s", typeName, ".properties");

        InputStream confStream = null;
        Configuration pluginConf;
        try
        {
            // First the type classpath is searched for "<instance>.properties", for example
            // "I1.properties". If it is not found, an instance loader is built from the type path
            // plus the instance name and searched for "<type>.properties".
            confStream = typeLoader.getResourceAsStream(instFile);
            if (confStream == null)
            {
                // Allow plugin type initializing instances
                pluginLoader = createPluginLoader(instanceName, typeClasspath);
                confStream = pluginLoader.getResourceAsStream(typeFile);
            }
            // Reaching this point means the first lookup failed, so pluginLoader has been created
            // and its URLs can be reported.
            if (confStream == null)
            {
                String msg = "The runtime plugin instance '%1$s' has neither "
                           + "a configuration file ('%2$s') in the plugin type classpath ('%4$s') "
                           + "nor a corresponding one ('%3$s') in the plugin classpath ('%5$s'). "
                           + "This configuration file is mandatory.";
                msg = String.format(msg, hierachicalPluginName, instFile, typeFile, Arrays.toString(typeClasspath),
                        Arrays.toString(pluginLoader.getURLs()));
                throw new ConfigurationException(msg);
            }

            try
            {
                pluginConf = configurationManager.initConfiguration(ConfigurationTools.newPropertiesConfiguration(confStream));
            }
            catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
            {
                String msg = "The meta configuration for the plugin instance '%1$s' of type '%2$s' could not be loaded (%3$s).";
                msg = String.format(msg, instanceName, typeName, instFile);
                throw new ConfigurationException(msg, ce);
            }
        }
        finally
        {
            try
            {
                if (confStream != null)
                {
                    confStream.close();
                }
            }
            catch (IOException e)
            {
                // Nothing to do
            }
        }

        // The meta configuration is registered before the class path is resolved, so the instance
        // is known even if loading of its own configuration fails later.
        super.readMetaConfiguration(pluginConf, typeName, instanceName);

        // A null pluginLoader means the instance file came from the type classpath. It may name
        // its own class path under "<instance>.ClassPath", for example "I1.ClassPath".
        if (pluginLoader == null)
        {
            // pluginLoader has not been initialized by type configuration
            String key = String.format("%s.%s", instanceName, "ClassPath");
            List<String> classPathString = ConfigurationTools.getList(pluginConf, key);

            StringTools.splitClasspath(classPathString);
            URL[] pathPropertyToURLs = FileTools.pathPropertyToURLs(classPathString, logger);
            // A custom class path gets the registry loader as parent and prefers its own
            // resources, like the derived per-instance loaders.
            if (pathPropertyToURLs.length > 0)
            {
                // custom plugin instance path
                pluginLoader = AccessController.doPrivileged(
                        new URLClassloaderPrivilegedAction(pathPropertyToURLs, true, true));
            }
            else if (logger.isLoggable(Level.INFO))
            {
                // new loader with path of plugin type and instance name appended
                String msg = "The meta configuration of the plugin instance '%1$s' of type '%2$s' "
                           + "does not provide a special class path. The class path of the plugin type appended "
                           + "by the plugin instance name will be used: %3$s";
                msg = String.format(msg, instanceName, typeName, Arrays.toString(typeClasspath));
                logger.info(msg);
            }

            // Without a custom path, the loader is derived from the type class path extended by
            // the instance name.
            if (pluginLoader == null)
            {
                // create plugin directory classpath
                pluginLoader = createPluginLoader(instanceName, typeLoader.getURLs());
            }

            try
            {
                // A "<type>.properties" found in the instance loader replaces the meta
                // configuration as the plugin's configuration. If none is found, pluginConf keeps
                // its current value.
                confStream = pluginLoader.getResourceAsStream(typeFile);
                if (confStream != null)
                {
                    try
                    {
                        pluginConf = configurationManager.initConfiguration(ConfigurationTools.newPropertiesConfiguration(confStream));
                    }
                    catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
                    {
                        String msg = "The configuration for the instance '%1$s' of type '%2$s' could not be loaded.";
                        throw new ConfigurationException(String.format(msg, instanceName, typeName), ce);
                    }
                }
                else if (logger.isLoggable(Level.INFO))
                {
                    String msg = "The runtime plugin instance '%1$s' has no "
                               + "configuration file ('%2$s') in the plugin classpath ('%3$s'). Providing an empty configuration.";
                    msg = String.format(msg, hierachicalPluginName, typeFile, Arrays.toString(pluginLoader.getURLs()));
                    logger.info(msg);
                }
            } finally
            {
                try
                {
                    if (confStream != null)
                    {
                        confStream.close();
                    }
                }
                catch (IOException e)
                {
                    // Nothing to do
                }
            }
        }

        // The loader stored here is closed on a non-emergency shutdown.
        Pair<URLClassLoader, Configuration> pair = new Pair<>(pluginLoader, pluginConf);
        runtimePlugins.put(hierachicalPluginName, pair);
    }

    /**
     * Creates a new ClassLoader for a plugin instance. The ClassLoader has
     * the ClassLoader of this registry as parent and prefers its own
     * resources. The given classpaths of the plugin type are extended by
     * the plugin instance name; if no classpaths are provided, the new
     * ClassLoader has an empty classpath.
     *
     * @param pluginInstanceName the name of the plugin instance
     * @param classpaths classpaths of the plugin type (and plugin
     *            instance)
     * @return a new ClassLoader using the classpaths derived from
     *         {@code classpaths} and {@code pluginInstanceName}; never
     *         <code>null</code>
     */
    protected URLClassLoader createPluginLoader(String pluginInstanceName, URL[] classpaths)
    {
        List<URL> ret;

        if ((classpaths != null) && (classpaths.length > 0))
        {
            // This is only an initial capacity. A directory entry can add any number of URLs.
            ret = new ArrayList<>(2 * classpaths.length);
            for (URL typePath : classpaths) // append plugin instance name and add classpath in this case
            {
                String pathString = typePath.toString();
                try
                {
                    String protocol = typePath.getProtocol();
                    // A jar URL is resolved relative to its root. For example, "jar:file:x.jar!/"
                    // with "I1" gives "jar:file:x.jar!/I1/".
                    if ("jar".equalsIgnoreCase(protocol))
                    {
                        // for URLs of jar-files, special notation is required
                        // jar:file:example.jar!/, pluginInstanceName -> "jar:file:example.jar!/pluginInstanceName/" as classpath
                        pathString = String.format("%s%s%c", typePath, pluginInstanceName, '/');
                        ret.add(new URL(typePath, String.format("%s%c", pluginInstanceName, '/')));
                    }
                    else if ("file".equalsIgnoreCase(protocol))
                    {
                        // append plugin instance name to path
                        // conditional url: typePath + "/" + pluginInstanceName + ".jar" and typePath + "/" + pluginInstanceName + "/"
                        File pathFile = new File(typePath.toURI());
                        try
                        {
                            if (pathFile.exists())
                            {
                                if (pathFile.isDirectory())
                                {
                                    // path can be a regular directory or used as parent directory of directories having the name of a plugin instance
                                    // conditional url: typePath + "/" + pluginInstanceName + ".jar"
                                    File newPath = new File(pathFile, String.format("%s.jar", pluginInstanceName));
                                    URL[] newUrls = FileTools.getAllEntriesForClassPath(newPath.toPath(), logger);
                                    ret.addAll(Arrays.asList(newUrls));

                                    // conditional url: typePath + "/" + pluginInstanceName + "/"
                                    newPath = new File(pathFile, String.format("%s%c", pluginInstanceName, File.separatorChar));
                                    newUrls = FileTools.getAllEntriesForClassPath(newPath.toPath(), logger);
                                    ret.addAll(Arrays.asList(newUrls));
                                }
                                else
                                {
                                    // path is already a jar-file and we use it as it is
                                    ret.add(typePath);
                                }
                            }
                        }
                        catch (SecurityException se)
                        {
                            // log and ignore
                            if (logger.isLoggable(Level.INFO))
                            {
                                String msg = "Could not access classpath '%s' for plugin instance instance '%s'. Ignoring this classpath.";
                                logger.log(Level.INFO, msg, se);
                            }
                        }

                    }
                    else
                    {
                        // unsupported protocol for path extension
                        // but, may be useful for some of these
                        ret.add(typePath);
                    }
                }
                catch (IOException ioe)
                {
                    if (logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Can not transform '%s' to a valid URL/file. Ignoring it and continuing adding further classpaths.";
                        logger.log(Level.WARNING, String.format(msg, pathString), ioe);
                    }
                }
                catch (URISyntaxException urise)
                {
                    if (logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Can not transform the plugin type path '%s' to a valid URI. Ignoring it and continuing adding further classpaths.";
                        logger.log(Level.WARNING, String.format(msg, pathString), urise);
                    }
                }
            }
        }
        else
        {
            // With no type classpath, the loader has no URLs of its own and resolves everything
            // through the registry's loader.
            ret = Collections.emptyList();
        }

        URL []  urlClassPaths = ret.toArray(new URL[ret.size()]);
        // hasParent and preferOwn are both true, which produces an OwnResFirstClassLoader with the
        // registry's class loader as parent.
        return AccessController.doPrivileged(new URLClassloaderPrivilegedAction(urlClassPaths, true, true));
    }

    /**
     * Validates plugin information in the configuration.
     */
    public static class ConfigurationValidator
        extends de.bellero.adept2.base.configuration.ConfigurationValidator
    {
        @Override
        protected void validate (Configuration configuration) throws ConfigurationException
        {
            // check plugin configuration
            checkAllPluginTypes(configuration);
        }

        /**
         * Every key ending in "PluginTypes" is treated as a plugin declaration, whether it belongs
         * to an instance or a component type.
         */
        protected void checkAllPluginTypes (Configuration configuration) throws ConfigurationException
        {
            // note the plugin for the instance, declared in "Components"
            // iterating keys of Configuration and search for "PluginTypes" suffix
            Iterator<?> keys = configuration.getKeys();
            while (keys.hasNext())
            {
                String key = keys.next().toString();
                if (key.endsWith("PluginTypes"))
                {
                    List<String> pluginTypes = ConfigurationTools.getList(configuration, key);
                    // The extra 1 also drops the dot. For example, "I1.PluginTypes" gives "I1".
                    String component = key.substring(0, (key.length() - 1) - "PluginTypes".length());
                    // instance can be instance of component type or array type or component instance name
                    for (String pluginType : pluginTypes)
                    {
                        // Each plugin type must be declared under "Components.<type>".
                        key = String.format("%s.%s", "Components", pluginType);
                        if (!ConfigurationTools.propertyValuePresent(configuration, key))
                        {
                            String msg = String.format("The component instance %s defines a plugin type '%s', "
                                                     + "but the plugin type has not been declared as component.",
                                                       component, pluginType);
                            throw new ConfigurationException(msg);
                        }
                        checkPluginInstances(configuration, pluginType);
                    }
                }
            }
        }

        protected void checkPluginInstances(Configuration configuration, String pluginType) throws ConfigurationException
        {
            // now check every plugin instance
            String key = String.format("%s.%s", "Instances", pluginType);
            if (ConfigurationTools.propertyValuePresent(configuration, key))
            {
                // at least 1 declared plugin instance
                List<String> instances = ConfigurationTools.getList(configuration, key);
                for (String inst : instances)
                {
                    if ("*".equals(inst))
                    {
                        // The class path check runs before the position check. A "*" in first
                        // place with no PluginClassPath is therefore reported as a missing class
                        // path.
                        checkRuntimePluginDeclaration(configuration, pluginType);
                        // declaration of "*" may not be the first instance
                        if (instances.indexOf(inst) == 0)
                        {
                            // invalid declaration of default plugin
                            final String msg = "'%s' is not a valid default instance " +
                                    "for the component type '%s'. " +
                                    "Please provide a valid named instance as " +
                                    "first instance in the list '%s'.";
                            throw new ConfigurationException(String.format(msg, inst, pluginType, key));
                        }
                    }
                    else
                    {
                        checkPluginDeclaration(configuration, pluginType, inst);
                    }
                }
            }
        }

        protected void checkRuntimePluginDeclaration(Configuration configuration, String pluginType) throws ConfigurationException
        {
            // declaration of plugin instances in "wildcard" has to be checked
            String key = String.format("%s.%s", pluginType, "PluginClassPath");
            if (!ConfigurationTools.propertyValuePresent(configuration, key))
            {
                // host component declares runtime plugins,
                // but has not declared a classpath for that
                String msg = "The plugin type '%1$s' has declared runtime "
                           + "plugin instances, but it does not have "
                           + "declared a classpath for it ('%1$s.%2$s')."; 
                msg = String.format(msg, pluginType, "PluginClassPath");
                throw new ConfigurationException(msg);
            }
        }

        protected void checkPluginDeclaration(Configuration configuration, String pluginType, String pluginInstance)
            throws ConfigurationException
        {
            // check now that plugin instance is defined with implementation
            String key = String.format("%s.%s", pluginInstance, "Implementation");
            // Every named (non-"*") plugin instance needs an "<instance>.Implementation" key.
            if (!ConfigurationTools.propertyPresent(configuration, key))
            {
                String msg = "No implementation for the plugin instance '%1$s' "
                           + "of type '%2$s' is in the configuration ("
                           + "%1$s.%3$s).";
                msg = String.format(msg, pluginInstance, pluginType, "Implementation");
                throw new ConfigurationException(msg);
            }
        }
    }
}
