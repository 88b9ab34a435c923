package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;

import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * File based configuration manager.
 * <p>
 * The configuration directory must have a specific structure (see also ADEPT2 "Administrator Guide".):
 * <ul>
 * <li>all XML-configuration files (except configuration definition, bundles and templates) should be in the
 * "configuration" folder</li>
 * <li>all definition files (*.def) should be in the "definitions" folder</li>
 * <li>templates should be in the "templates" folder</li>
 * <li>bundles should be in the "bundles" folder</li>
 * </ul>
 * </p>
 * <p>
 * The {@link MapBasedFileConfigurationManager} supports the following operations:
 * <ul>
 * <li>Determining defined properties and their values. (These may differ from the property exactly as
 * specified in the configuration file as variables are substituted.)
 * <li>Determining defined property prefixes.
 * <li>Determining the current operating system.
 * <li>Determining the virtual machine's current directory.
 * <li>Determining the configuration root directory.
 * <li>Determining the ADEPT2 data directory.
 * <li>Determining the ADEPT2 log directory.
 * <li>Determining the ADEPT2 library directory.
 * </ul>
 * </p>
 * 
 */
public class MapBasedFileConfigurationManager extends MapBasedConfigurationManager<Configuration>
{

    /**
     * Constructor.
     * 
     * @param rootConfiguration
     *  the root configuration
     * @param confDirs
     *  possible file based configuration directories
     * @throws ConfigurationException
     *  if the configuration loading fails
     */
    protected MapBasedFileConfigurationManager(Configuration rootConfiguration, String[] confDirs)
            throws ConfigurationException
    {
        // This constructor is used for child managers. It only calls the superclass constructor,
        // so neither the boot-manager check nor logger initialisation runs.
        super(rootConfiguration, confDirs);
    }

    /**
     * Boot manager constructor, reached only through initialiseConfigurationManager.
     */
    private MapBasedFileConfigurationManager(Configuration rootConfiguration) throws ConfigurationException
    {
        super(rootConfiguration);

        // check boot-configuration manager
        if (getBootConfigurationManager() != this)
            throw new ConfigurationException(
                    "The boot configuration manager has already been set and must not be created a second time. Aborting creation of it.");

        // ------------------------------------------------------------------------------------------------------------
        // Initialise Logger
        // ------------------------------------------------------------------------------------------------------------
        Configuration loggerConfiguration = rootConfiguration.subset("Logging");
        // Console handling is set up before file logging, both from the "Logging" subset. The
        // check above limits this to the boot manager.
        LoggerInitialisation.initialiseConsoleHandler(loggerConfiguration);
        LoggerInitialisation.initialiseFileLogging(loggerConfiguration, getLogDir(), getLogDirDefault());

        logger.info("\n"
                    + "---------------------------------------------------------------------\n"
                    + "-----------    Bootstrapping initialised successfully.    -----------\n"
                    + "---------------------------------------------------------------------");
    } // end Constructor()

    /**
     * Creates a map-based-file configuration manager.
     * 
     * @param configuration
     *  The root Configuration to be used.
     * @param configMap
     *  The configuration map providing the system properties
     * @return the new {@link ConfigurationManager} instance.
     * @throws ConfigurationException
     *  if initialisation fails.
     */
    public static ConfigurationManager<Configuration> initialiseConfigurationManager(
                                                                                     Configuration configuration,
                                                                                     Map<String, String> configMap)
            throws ConfigurationException
    {
        // Root handlers are reset before any manager exists, so console output matches the debug
        // flag from the start.
        LoggerInitialisation.initialiseDebugLogging(getDebugConfig());

        // This must come before construction, because initialiseProperties reads the map without a
        // null check. If a map was set earlier, this one is ignored.
        MapBasedConfigurationManager.setConfigMap(configMap);

        return new MapBasedFileConfigurationManager(configuration);
    }

    /*
     * The given root configuration is used as it is.
     */
    @Override
    protected Configuration initFileBasedRootConfiguration(Configuration rootConfiguration)
            throws ConfigurationException
    {
        return rootConfiguration;
    }

    @Override
    public ConfigurationManager<? extends Configuration> createChild(Configuration configuration)
            throws ConfigurationException
    {
        // Children receive the paths of this manager's configuration directories and are of this
        // same type. They skip the boot check and logger setup.
        String[] configDirectories = new String[this.configDirectories.size()];
        for (int i = 0; i < configDirectories.length; i++)
            configDirectories[i] = this.configDirectories.get(i).getPath();

        return new MapBasedFileConfigurationManager(configuration, configDirectories);
    }

}
