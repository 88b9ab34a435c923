package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationLookup;
import org.apache.commons.configuration2.interpol.Lookup;

/**
 * Responsible for providing configurations valid in the context of this manager.
 *
 */
public abstract class ConfigurationManager
{

    /** The suffix to a configuration key that indicates that the configured value should be used to load an external configuration file. */
    protected static final String REFERENCED_CONFIG_FILE_SUFFIX = ".ConfigFile";

    private final LoggerManager loggerManager;

    private Configuration rootConfiguration;

    /**
     * A cache of combined instance configurations, keyed by instance name only.
     */
    private final Map<String, Configuration> instanceConfigurations;

    private List<URL> beforeConfigPaths;

    private List<URL> afterConfigPaths;

    private final Map<String, String> lookupMap;

    private final Lookup lookup;

    /**
     * Keyed by directory URL string. A null value means the directory was searched and had no root
     * file.
     */
    private final Map<String, Configuration> rootConfigurations;

    protected final Configuration providedConfiguration;

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * Creates a configuration manager with the given file for the root configuration.
     * 
     * @param rootConfFileName
     *            the name of the file for the root configuration
     * @param providedConfiguration
     *            the additional configuration provided
     * @param eager
     *            whether to load all configuration files for instance configurations immediately
     * @param provider
     *            the provider of properties like paths to configuration files
     * @param loggerManager
     *            the logger manager responsible for logging
     * @throws ConfigurationException
     *             to be thrown if an exception occurs during the initialisation of the configuration manager
     */
    public ConfigurationManager( String rootConfFileName, Configuration providedConfiguration, boolean eager,
            ConfigurationPropertyProvider provider, LoggerManager loggerManager ) throws ConfigurationException
    {

        // provider must not be null. It is dereferenced before any check.
        this( providedConfiguration, provider.getSubstitutedVariables(), loggerManager );

        boolean noProvided = ( ( providedConfiguration == null ) || providedConfiguration.isEmpty() );
        if( noProvided && !ConfigurationTools.stringValid( rootConfFileName ) )
        {
            String msg = "Cannot create a ConfigurationManager with no provided configuration and no file name for the root configuration.";
            throw new ConfigurationException( msg );
        }

        setConfigurationDirectories( provider );
        // Checked after setConfigurationDirectories, so a single bundle found on the class path is
        // enough on its own.
        if( noProvided && ( beforeConfigPaths.size() <= 0 ) && ( afterConfigPaths.size() <= 0 ) )
        {
            String msg = "Cannot create a ConfigurationManager with no provided configuration and no configuration directories set.";
            throw new ConfigurationException( msg );
        }

        this.rootConfiguration = initRootConfiguration( rootConfFileName, eager, provider );
    }

    /**
     * Creates a configuration manager as a child of the given parent, that is, with an alternative root configuration and alternative provided
     * configuration based on the parent's configuration directories but maintaining the variable map and the logger manager of the parent.
     * 
     * @param rootConfiguration
     *            the root configuration of the new manger (already loaded)
     * @param providedConfiguration
     *            the provided configuration for the new manager
     * @param parent
     *            the parent manager
     */
    protected ConfigurationManager( Configuration rootConfiguration, Configuration providedConfiguration,
            ConfigurationManager parent )
    {
        this( providedConfiguration, parent.lookupMap, parent.loggerManager );
        // The directory lists are shared, not copied. This relies on them being unmodifiable.
        // rootConfigurations is not shared, so the child starts with an empty map.
        this.beforeConfigPaths = parent.beforeConfigPaths;
        this.afterConfigPaths = parent.afterConfigPaths;
        this.rootConfiguration = rootConfiguration;
    }

    private ConfigurationManager( Configuration providedConfiguration, Map<String, String> substitutedVariables,
            LoggerManager loggerManager )
    {
        // The variables are copied, so the confVar entries added in initRootConfiguration never
        // reach the provider's map. A child gets a snapshot of its parent's map and does not see
        // entries the parent adds later.
        this.lookupMap = new HashMap<>( substitutedVariables );
        this.lookup = new ConfigurationLookup( ConfigurationTools.newMapConfiguration( lookupMap ) );
        this.loggerManager = loggerManager;
        this.instanceConfigurations = new HashMap<>();
        this.rootConfigurations = new HashMap<>();

        this.providedConfiguration = BelleRoExpressionEngine.setExpressionEngine( providedConfiguration );
    }

    /**
     * @return the root configuration with information to load instance and AC configurations
     */
    public Configuration getRootConfiguration()
    {
        return this.rootConfiguration;
    }

    /**
     * Needs to be called when the associated engine is terminated.
     */
    public void terminate()
    {
        if( this.loggerManager != null )
        {
            // Undoes the console and file logging set up in initRootConfiguration.
            this.loggerManager.resetLogger();
        }
    }

    /**
     * Computes the configuration directories to load configurations from.
     * 
     * @param provider
     *            the provider of properties like paths to configuration files
     */
    protected void setConfigurationDirectories( ConfigurationPropertyProvider provider ) throws ConfigurationException
    {
        this.logger.fine( "Adding configuration directories." );

        List<URL> allConfDirs = provider.getConfDirs();
        this.beforeConfigPaths = new ArrayList<>( provider.getBeforeConfDirs() );
        this.afterConfigPaths = new ArrayList<>( provider.getAfterConfDirs() );

        // Check whether a bundle configuration should be loaded
        String confBundleRoot = provider.getBundleConfigSubdir();
        if( confBundleRoot != null )
        {
            try
            {
                confBundleRoot = ConfigurationConstants.getConfigurationBundleRoot( confBundleRoot );
                Enumeration<URL> resources = ConfigurationManager.class.getClassLoader().getResources( confBundleRoot );
                List<URL> bundles = new ArrayList<>();
                while( resources.hasMoreElements() )
                {
                    bundles.add( resources.nextElement() );
                }

                if( bundles.size() == 1 )
                {
                    URL bundleUrl = bundles.get( 0 );
                    String msg = "Adding bundle configuration URL '%s'.";
                    this.logger.fine( String.format( msg, bundleUrl ) );
                    // Appended last, so a single bundle has the lowest precedence of all
                    // directories.
                    this.afterConfigPaths.add( bundleUrl );
                }
                else if( bundles.size() > 1 )
                {
                    // Several bundles are only accepted if each of them is covered by the configured directories
                    Set<String> confDirUrls = new HashSet<>( allConfDirs.size() );

                    for( URL confDir : allConfDirs )
                    {
                        // Bundle and directory are compared as URL strings, so each directory must
                        // resolve to exactly the bundle's URL. When every bundle is covered, none
                        // is added, because each of them is already a configuration directory.
                        confDirUrls.add( new URL( confDir, "ADEPT2.properties" ).toString() );
                    }

                    for( URL bundleUrl : bundles )
                    {
                        if( !confDirUrls.contains( bundleUrl.toString() ) )
                        {
                            String msg = "Found several configuration bundles, the order of '%s' cannot be determined relative to other bundle configurations. "
                                    + "Do not use configuration bundles ('arflow.configuration.bundle'), "
                                    + "use only one configuration bundle or provide an order via 'arflow.confurl'.";
                            throw new ConfigurationException( String.format( msg, bundleUrl ) );
                        }
                    }
                }
                else
                {
                    String msg = "A bundle configuration should be loaded ('arflow.configuration.bundle')"
                            + " but no configuration has been found.";
                    this.logger.info( msg );
                }
            }
            catch( MalformedURLException mue )
            {
                String msg = "Several configuration bundles have been found and should be loaded ('arflow.configuration.bundle')."
                        + " However, their order cannot be determined due to a problem when comparing with the set configuration directories"
                        + " ('arflow.confurl' or 'arflow.confdir').";
                throw new ConfigurationException( msg, mue );
            }
            catch( IOException ioe )
            {
                String msg = "A bundle configuration should be loaded ('arflow.configuration.bundle')"
                        + " but there have been problems finding the configuration bundle.";
                this.logger.log( Level.WARNING, msg, ioe );
            }
        }

        // Make unmodifyable
        this.beforeConfigPaths = Collections.unmodifiableList( this.beforeConfigPaths );
        // From here on the lists must not change, since children share them.
        this.afterConfigPaths = Collections.unmodifiableList( this.afterConfigPaths );

        // This order matches how getMergedRootConfiguration and loadConfigurationFromFile add
        // configurations. A CompositeConfiguration answers from the first configuration that has
        // the key.
        StringBuilder log = new StringBuilder(
                "Configurations will be loaded from following directories, in order (previous ones take precedence): " );

        // Before
        log.append( this.beforeConfigPaths );

        // Provided
        if( this.providedConfiguration != null )
        {
            log.append( ", <provided configuration>" );
        }

        // After
        if( this.afterConfigPaths.size() > 0 )
        {
            log.append( ", " );
            log.append( this.afterConfigPaths );
        }

        log.append( "." );

        this.logger.fine( log.toString() );
    }

    /**
     * Assigns the root configuration using the root configuration file, possibly with the configurable parameters in the root file loaded eagerly.
     * 
     * @param rootConfFileName
     *            the name of the root file to use
     * @param eager
     *            whether to load all configuration files for instance configurations immediately
     * @param provider
     *            the provider of properties like paths to configuration files
     * @return the effective root configuration that shall be used
     * @throws ConfigurationException
     *             to be thrown if the given configuration could not be loaded
     */
    protected Configuration initRootConfiguration( String rootConfFileName, boolean eager, ConfigurationPropertyProvider provider )
            throws ConfigurationException
    {

        // instanceName null and root=true: there is no runtime configuration, the whole provided
        // configuration is used, and each directory's result is recorded in rootConfigurations.
        Configuration ret = loadConfigurationFromFile( null, rootConfFileName, true );

        // Extract confVar properties for variable lookup
        Iterator<String> keys = ret.getKeys();
        while( keys.hasNext() )
        {
            String key = keys.next();

            if( key.startsWith( "ConfigurationManager.confVar." ) )
            {
                String varName = key.substring( "ConfigurationManager.confVar.".length() );
                // putIfAbsent lets a variable from the provider win over a confVar entry of the
                // same name in the root file. For example, "ConfigurationManager.confVar.home" is
                // stored as "confVar.home" and is referenced as ${arflow:confVar.home}.
                this.lookupMap.putIfAbsent( String.format( "%s.%s", "confVar", varName ),
                        ret.getString( key ) );
            }
        }

        // Initialise console and file logging from the logging part of the root configuration
        Configuration loggerConf = BelleRoExpressionEngine.setExpressionEngine( ret.subset( "Logging" ) );
        // Without a logger manager, the Logging settings of the root file are ignored.
        if( this.loggerManager != null )
        {
            this.loggerManager.initialiseConsoleLogging( loggerConf );
            String logDir = loggerConf.getString( "LogDirectory" );
            if( logDir != null )
            {
                this.loggerManager.initialiseFileLogging( loggerConf, new File( logDir ) );
            }
        }

        // If neither eager nor dumping, the ConfigFile keys stay in place, and their files are
        // loaded per instance in getConfiguration(String).
        ret = loadAndDump( ret, eager, provider.getDebugConfig() );

        return ret;
    }

    /**
     * Eagerly loads the referenced configuration files if configured as eager or in debug mode.
     * 
     * @param conf
     *            the configuration to load the external configuration files for
     * @param eager
     *            whether to load all configuration files for instance configurations immediately
     * @param debug
     *            whether to log debug information to get insight into the applied configuration
     * @return the configuration possibly with more settings
     * @throws ConfigurationException
     *             if the file could not be loaded from the conf dirs
     */
    protected Configuration loadAndDump( Configuration conf, boolean eager, boolean debug ) throws ConfigurationException
    {

        Configuration ret = conf;
        // Dumping needs both the debug flag and FINE enabled, although the dump itself is written
        // at INFO.
        boolean dumpConfig = ( debug && this.logger.isLoggable( Level.FINE ) );

        if( eager || dumpConfig )
        {
            ret = loadReferencedConfigurations( conf );

            if( dumpConfig )
            {
                StringBuilder dump = new StringBuilder( "Complete root configuration of configuration manager:\n" );
                dump.append( ConfigurationTools.getConfigurationDump( ret ) );

                this.logger.info( dump.toString() );
            }
        }

        return ret;
    }

    /**
     * Reads all keys ending with {@link #REFERENCED_CONFIG_FILE_SUFFIX} and loads the file that is referenced in all environments.
     *
     * @param rootConf
     *            the current root configuration where the referenced external configuration file shall be loaded and added
     * @return the merged, final root configuration
     * @throws ConfigurationException
     *             if the file could not be loaded from the conf dirs
     */
    protected Configuration loadReferencedConfigurations( Configuration rootConf ) throws ConfigurationException
    {

        Configuration ret = rootConf;
        Collection<Pair<String, String>> confFiles = getReferencedConfigurationFiles( ret );

        // Iterate until no further referenced configuration file can be found
        while( confFiles.size() > 0 )
        {
            for( Pair<String, String> pair : confFiles )
            {
                String key = pair.getFirst();
                String confFile = pair.getSecond();
                // Strips the suffix: "Worklist.ConfigFile" gives the prefix "Worklist", and the
                // file's key "port" becomes "Worklist.port".
                String prefix = key.substring( 0, key.length() - REFERENCED_CONFIG_FILE_SUFFIX.length() );
                boolean found = loadToRootConfigurations( prefix, confFile, this.beforeConfigPaths );
                // Compound assignment always evaluates the right side, so the file is loaded from
                // every directory in both lists that has it, not just the first.
                found |= loadToRootConfigurations( prefix, confFile, this.afterConfigPaths );
                if( !found )
                {
                    String msg = "The externally referenced file '%s' configured for '%s' could not be found at any of the configuration directories.";
                    throw new ConfigurationException( String.format( msg, confFile, key ) );
                }

                // Remove configured file from composite such that it is not loaded again in an iteration
                ret.clearProperty( key );

                String msg = "Eagerly loaded configuration for '%s' from external file '%s'.";
                this.logger.finer( String.format( msg, prefix, confFile ) );
            }

            // Merge the loaded configurations into a new root configuration
            ret = getMergedRootConfiguration();

            // Seek for additionally keys referencing external configuration files
            confFiles = getReferencedConfigurationFiles( ret );
        }

        return ret;
    }

    /**
     * Loads the configuration referenced by the given key and file name from the given configuration directories if existing.
     *
     * @param prefix
     *            the prefix to use for the additional configuration
     * @param fileName
     *            the file name of the configuration to load
     * @param confDirs
     *            the configuration directories from which the file should be searched
     * @return whether the given file could be found at any of the given configuration directories
     */
    protected boolean loadToRootConfigurations( String prefix, String fileName, List<URL> confDirs )
    {

        boolean ret = false;
        for( URL confDir : confDirs )
        {
            Configuration rootConf = this.rootConfigurations.get( confDir.toString() );
            if( rootConf == null )
            {
                // A directory stored with a null entry by loadFromConfDirs also ends up here, and
                // the null is replaced by a new empty configuration.
                rootConf = initConfiguration( ConfigurationTools.newMapConfiguration( null ) );
                this.rootConfigurations.put( confDir.toString(), rootConf );
            }

            Configuration current = loadFromConfDir( prefix, fileName, confDir );
            if( current != null )
            {
                // Copy relevant settings from current to root configuration of current scope
                copyConfiguration( current, rootConf, prefix );

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Creates a merged root configuration from all three root configurations for before, provided and after.
     * 
     * @return the merged root configuration
     */
    protected Configuration getMergedRootConfiguration()
    {

        CompositeConfiguration ret = initConfiguration( ConfigurationTools.newCompositeConfiguration( null ) );
        for( URL path : this.beforeConfigPaths )
        {
            Configuration current = this.rootConfigurations.get( path.toString() );
            if( current != null )
            {
                ret.addConfiguration( current );
            }
        }

        if( this.providedConfiguration != null )
        {
            ret.addConfiguration( this.providedConfiguration );
        }

        for( URL path : this.afterConfigPaths )
        {
            Configuration current = this.rootConfigurations.get( path.toString() );
            if( current != null )
            {
                ret.addConfiguration( current );
            }
        }

        return ret;
    }

    /**
     * Gets the collection of keys paired with file names that reference external configuration files and should be loaded.
     * 
     * @param conf
     *            the conf to search for external configuration files to be loaded
     * @return the pairs of keys and file names
     */
    protected Collection<Pair<String, String>> getReferencedConfigurationFiles( Configuration conf )
    {

        // A set removes duplicate pairs. Its iteration order is unspecified, so files within one
        // round load in no fixed order.
        Collection<Pair<String, String>> ret = new HashSet<>();

        Iterator<String> keys = conf.getKeys();
        while( keys.hasNext() )
        {
            String key = keys.next();
            if( key.endsWith( REFERENCED_CONFIG_FILE_SUFFIX ) )
            {
                String configFileName = conf.getString( key );
                // Blank values are never loaded and are not cleared, so they stay in the
                // configuration.
                if( ConfigurationTools.stringValid( configFileName ) )
                {
                    ret.add( new Pair<>( key, configFileName ) );

                    String msg = "Found key ('%s') referencing configuration file '%s'. The file will be loaded and the configuration key will be replaced.";
                    this.logger.finest( String.format( msg, key, configFileName ) );
                }
            }
        }

        return ret;
    }

    /**
     * Returns the configuration for the given instance (configured in the file referenced by the key
     * <code>&lt;instanceName&gt;.ConfigFile</code>).
     * 
     * @param instanceName
     *            the configured name of the component instance
     * @param componentType
     *            the component type, e.g. the service worklist handler
     * @return the configuration for the given instance
     * @throws ConfigurationException
     *             thrown if no configuration file exists for the given configuration instance
     */
    public Configuration getConfiguration( String instanceName, String componentType ) throws ConfigurationException
    {

        Configuration ret;
        // The cache is keyed by instance name only, so a later call with a different componentType
        // returns the first result.
        if( this.instanceConfigurations.containsKey( instanceName ) )
        {
            // Ensure to return cached configuration
            ret = this.instanceConfigurations.get( instanceName );
        }
        else
        {
            if( instanceName.equals( componentType ) )
            {
                // When the names are equal, only the component's own configuration is used, with
                // no second lookup.
                ret = getConfiguration( componentType );
            }
            else
            {
                // instanceName != componentType

                ret = getConfiguration( instanceName );
                CompositeConfiguration compRet;

                // Check whether the configuration is already a composite and add to existing composite
                if( ret instanceof CompositeConfiguration )
                {
                    compRet = (CompositeConfiguration) ret;
                }
                else
                {
                    compRet = initConfiguration( ConfigurationTools.newCompositeConfiguration( null ) );
                    compRet.addConfiguration( ret );
                }

                // The recursive call also caches the component type's configuration. Its parts are
                // added after the instance's parts, so instance settings win.
                ret = getConfiguration( componentType, componentType );

                // In case of a CompositeConfiguration add the contained configurations, otherwise add the configuration itself
                if( ret instanceof CompositeConfiguration )
                {
                    CompositeConfiguration compAC = (CompositeConfiguration) ret;
                    // The parts are added individually, which keeps the result a single-level
                    // composite.
                    for( int i = 0; i < compAC.getNumberOfConfigurations(); i++ )
                    {
                        compRet.addConfiguration( compAC.getConfiguration( i ) );
                    }
                }
                else
                {
                    compRet.addConfiguration( ret );
                }
                ret = compRet;
            }
            this.instanceConfigurations.put( instanceName, ret );
        }

        return ret;
    }

    /**
     * Returns the configuration for the given instance (configured in the file referenced by the key
     * <code>&lt;instanceName&gt;.ConfigFile</code>).
     * 
     * @param instanceName
     *            the configured name of the component instance
     * @return the configuration for the given instance
     * @throws ConfigurationException
     *             thrown if no configuration file exists for the given configuration instance
     */
    protected Configuration getConfiguration( String instanceName ) throws ConfigurationException
    {

        String propertyName = String.format( "%s.%s", instanceName, "ConfigFile" );
        // After eager loading this key has been cleared, so the else branch runs and
        // subset(instanceName) picks up the file contents copied under that prefix.
        String configurationFile = getRootConfiguration().getString( propertyName );

        CompositeConfiguration ret;
        if( ConfigurationTools.stringValid( configurationFile ) )
        {
            ret = loadConfigurationFromFile( instanceName, configurationFile, false );
            this.logger.finer( String.format( "Loaded configuration for instance '%1$s'.", instanceName ) );
        }
        else
        {
            this.logger.info(
                    String.format( "No configuration found for instance '%1$s', using root configuration.", instanceName ) );

            ret = initConfiguration( ConfigurationTools.newCompositeConfiguration( null ) );

            // As the in-memory configuration, the runtime configuration receives properties set on
            // the composite.
            ret.addConfiguration( getRuntimeConfiguration( instanceName ), true );
            // subset removes the "<instanceName>." prefix from the keys.
            ret.addConfiguration( BelleRoExpressionEngine.setExpressionEngine( getRootConfiguration().subset( instanceName ) ) );

            this.logger.finer( String.format( "Extracted properties from configuration, removed prefix '%1$s'.", instanceName ) );
        }

        return ret;
    }

    /**
     * Loads a new configuration using the given file and instance name.
     *
     * @param instanceName
     *            the name to use for the given instance
     * @param fileName
     *            the file in which the configuration can be found
     * @param root
     *            whether a root configuration is to be loaded that does not include the runtime or initial configuration
     * @return the loaded configuration
     * @throws ConfigurationException
     *             thrown if the configuration could not be loaded
     */
    protected CompositeConfiguration loadConfigurationFromFile( String instanceName, String fileName, boolean root ) throws ConfigurationException
    {

        CompositeConfiguration ret = initConfiguration( ConfigurationTools.newCompositeConfiguration( null ) );

        if( !root )
        {
            // Only non-root loads include the runtime configuration, registered as the in-memory
            // part.
            ret.addConfiguration( getRuntimeConfiguration( instanceName ), true );
        }

        // Configurations from the before directories take precedence over the provided configuration
        if( ConfigurationTools.stringValid( fileName ) )
        {
            loadFromConfDirs( instanceName, fileName, ret, this.beforeConfigPaths, root );
        }

        if( this.providedConfiguration != null )
        {
            if( instanceName != null )
            {
                // For an instance, only the provided keys under its name are used, with the prefix
                // removed.
                ret.addConfiguration(
                        BelleRoExpressionEngine.setExpressionEngine( this.providedConfiguration.subset( instanceName ) ) );
            }
            else
            {
                ret.addConfiguration( this.providedConfiguration );
            }
        }

        if( ConfigurationTools.stringValid( fileName ) )
        {
            loadFromConfDirs( instanceName, fileName, ret, this.afterConfigPaths, root );
        }

        // This happens when no directory had the file and there was neither a provided nor a
        // runtime configuration.
        if( ret.getNumberOfConfigurations() <= 0 )
        {
            String msg = "The specified configuration file '%s' for instance '%s' could not be found at any of the searched locations "
                    + "including provided andruntime configuration!";
            throw new ConfigurationException( String.format( msg, fileName, instanceName ) );
        }

        return ret;
    }

    /**
     * Loads the configuration for instance with the given name from the given file and adds this configuration to the given composite.
     * 
     * @param instanceName
     *            the name of the instance for which the configuration should be loaded
     * @param fileName
     *            the name of the file containing the confiuration properties
     * @param conf
     *            the composite configuration where all sub-configurations are added
     * @param confDirs
     *            the configuration directories
     * @param root
     *            whether a root configuration is to be loaded that does not include the runtime or initial configuration
     */
    protected void loadFromConfDirs( String instanceName, String fileName, CompositeConfiguration conf, List<URL> confDirs, boolean root )
    {

        // Callers already check the name. This guard keeps the method usable on its own.
        if( fileName != null )
        {
            for( URL confDir : confDirs )
            {
                Configuration current = loadFromConfDir( instanceName, fileName, confDir );

                // current could be null (not found)
                if( current != null )
                {
                    conf.addConfiguration( current );
                }

                if( root )
                {
                    // Add also null configuration to indicate that one has looked
                    this.rootConfigurations.put( confDir.toString(), current );
                }
            }
        }
    }

    /**
     * Loads the configuration for instance with the given name from the given file and configuration directory.
     * 
     * @param instanceName
     *            the name of the instance for which the configuration should be loaded
     * @param fileName
     *            the name of the file containing the configuration properties
     * @param confDir
     *            the dircectory from which the file should be read from
     * @return the loaded configuration or <code>null</code> if it could not be loaded
     */
    protected Configuration loadFromConfDir( String instanceName, String fileName, URL confDir )
    {

        Configuration ret = null;
        try
        {
            // The file name is resolved against the directory as a relative URL. "file:/opt/conf/"
            // plus "a.properties" gives "file:/opt/conf/a.properties". Without the trailing slash
            // the result is "file:/opt/a.properties". An absolute file URL ignores confDir.
            URL url = new URL( confDir, fileName );
            String msg = "Loading configuration from '%1$s' for instance '%2$s'.";
            this.logger.info( String.format( msg, url, instanceName ) );

            // Register the lookup so that references in the file can be resolved
            ret = initConfiguration( ConfigurationTools.newPropertiesConfiguration( url ) );
        }
        catch( MalformedURLException mue )
        {
            String msg = "Cannot create a valid URL for configuration '%2$s' and directory '%3$s' for instance '%1$s'. Searching other directories.";
            msg = String.format( msg, instanceName, fileName, confDir );
            this.logger.log( Level.INFO, msg, mue );
        }
        catch( org.apache.commons.configuration2.ex.ConfigurationException ce )
        {
            // A missing file is only logged as info
            if( ce.getCause() instanceof FileNotFoundException )
            {
                String msg = "Configuration '%2$s' for instance '%1$s' not found or not accessible in directory '%3$s'. Searching other directories.";
                msg = String.format( msg, instanceName, fileName, confDir );
                this.logger.info( msg );
            }
            // Other problems are logged as warning including the stack trace
            else
            {
                String msg = "Problems loading configuration '%2$s' from directory '%3$s' for instance '%1$s'. "
                        + "Please check the path, the encoding and escape sequences.";
                msg = String.format( msg, instanceName, fileName, confDir );
                this.logger.log( Level.WARNING, msg, ce );
            }
        }
        catch( IllegalArgumentException iae )
        {
            String msg = "IllegalArgumentException while loading configuration '%2$s' from directory '%3$s' for instance '%1$s'. "
                    + "Please check the encoding and escape sequences.";
            msg = String.format( msg, instanceName, fileName, confDir );
            this.logger.log( Level.WARNING, msg, iae );
        }

        return ret;
    }

    /**
     * Returns the runtime configuration for the given instance.
     * 
     * @param instanceName
     *            the configured name of the component instance
     * @return the runtime configuration for the given instance
     * @throws ConfigurationException
     *             to be thrown if an exception occurs during the loading of the configuration
     */
    protected abstract Configuration getRuntimeConfiguration( String instanceName ) throws ConfigurationException;

    /**
     * Loads the referenced configurations and dumps the complete root configuration.
     * 
     * @throws ConfigurationException
     *             if the configuration could not be loaded
     */
    public void dumpConfiguration() throws ConfigurationException
    {
        // This forces a reload of the referenced files even when the manager was not eager, but
        // only if FINE is enabled. Instance configurations cached earlier are not rebuilt.
        this.rootConfiguration = loadAndDump( getRootConfiguration(), false, true );
    }

    /**
     * Replaces all variables of the form <code>${arflow:name}</code> in the given entries by their values.
     * 
     * @param classPath
     *            the entries in which the variables are replaced
     */
    public void replaceVariables( List<String> classPath )
    {
        // Entries are replaced in place, so the list must support set.
        for( int i = 0; i < classPath.size(); i++ )
        {
            String entry = classPath.get( i );
            for( Map.Entry<String, String> substitution : this.lookupMap.entrySet() )
            {
                // Quoting is needed because "$", "{" and "}" are regex metacharacters. Key
                // "confVar.home" matches the literal text ${arflow:confVar.home}.
                String variableName = Pattern.quote( String.format( "${%s:%s}",
                        "arflow", substitution.getKey() ) );

                // quoteReplacement keeps "$" and "\" in values, such as Windows paths, literal.
                entry = entry.replaceAll( variableName, Matcher.quoteReplacement( substitution.getValue() ) );
            }
            classPath.set( i, entry );
        }
    }

    /**
     * Initialises a child configuration manager for the component with the given instance name using this as the parent.
     * 
     * @param instanceName
     *            the instance name of the component for which a configuration manager shall be instantiated
     * @param componentType
     *            the component type, e.g. the service worklist handler
     * @return the child configuration manager for that instance
     * @throws ConfigurationException
     *             to be thrown if an exception occurs during instarting the child configuration
     */
    public abstract ConfigurationManager createChild( String instanceName, String componentType ) throws ConfigurationException;

    /**
     * @param conf
     *            the configuration to clones
     * @return the cloned configuration object
     */
    public Configuration cloneConfiguration( Configuration conf )
    {

        // Copy into a new map configuration with the lookup registered
        AbstractConfiguration ret = (AbstractConfiguration) initConfiguration(
                ConfigurationTools.newMapConfiguration( null ) );
        // The copy gets this manager's lookup, so ${arflow:...} references resolve against this
        // manager's variables.
        ret.copy( conf );

        return ret;
    }

    /**
     * Copies all properties from the source configuration to the target configuration with a prefix.
     * 
     * @param from
     *            the configuration to copy the properties from
     * @param to
     *            the configuration to copy the properties to
     * @param prefix
     *            the prefix to use for all keys, i.e. to access a value with key key1 using the key prefix.key1
     */
    public static void copyConfiguration( Configuration from, Configuration to, String prefix )
    {

        // The prefix must not be blank. Otherwise every key would start with ".".
        ArgChecks.notBlank( prefix, "prefix" );
        // With the prefix "Worklist", the template is "Worklist.%s".
        String prefixedKeyTemplate = String.format( "%s.%%s", prefix );

        Iterator<String> keys = from.getKeys();
        while( keys.hasNext() )
        {
            String key = keys.next();
            // setProperty replaces any existing value of the prefixed key in the target.
            to.setProperty( String.format( prefixedKeyTemplate, key ), from.getProperty( key ) );
        }
    }

    /**
     * Initialises a configuration by setting the lookup namespace.
     * 
     * @param conf
     *            the configuration to initialise
     *
     * @param <C>
     *            the type of the given configuration
     * 
     * @return the configuration once its initialised
     */
    public <C extends Configuration> C initConfiguration( C conf )
    {
        // Registers the "arflow" prefix, so ${arflow:name} in any configuration created here
        // resolves against lookupMap.
        conf.getInterpolator().registerLookup( "arflow", this.lookup );
        return conf;
    }
}
