package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.SystemProperties;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;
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
 * The {@link StandAloneMapBasedFileConfigurationManager} supports the following operations:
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
 * <p>
 * This configuration manager implementation can be used in stand-alone clients, if they have the possibility
 * to store their configuration locally.
 */
public class StandAloneMapBasedFileConfigurationManager extends MapBasedConfigurationManager<String>
{

    /**
     * Private constructor that may only be called by the
     * {@link StandAloneMapBasedFileConfigurationManager#initialiseConfigurationManager(String, Map)} method.
     * 
     * @param rootConfigurationFile
     *  the root configuration file
     * @throws ConfigurationException
     *  if the root configuration cannot be loaded or if the boot-configuration manager has already been
     *  set.<br>
     */
    private StandAloneMapBasedFileConfigurationManager(String rootConfigurationFile)
            throws ConfigurationException
    {
        // The root configuration file path goes to the superclass; the boot check and logging
        // setup follow only once that has succeeded.
        super(rootConfigurationFile);

        // check boot-configuration manager
        if (getBootConfigurationManager() != this)
            throw new ConfigurationException(
                    "The boot configuration manager has already been set and must not be created a second time. Aborting creation of it.");

        // ------------------------------------------------------------------------------------------------------------
        // Initialise Logger
        // ------------------------------------------------------------------------------------------------------------
        Configuration loggerConfiguration = getRootConfiguration().subset("Logging");
        // Console handling comes before file logging, both read from the "Logging" subset of the
        // loaded root configuration, which exists only after the superclass constructor.
        LoggerInitialisation.initialiseConsoleHandler(loggerConfiguration);
        LoggerInitialisation.initialiseFileLogging(loggerConfiguration, getLogDir(), getLogDirDefault());

        logger.info("\n"
                    + "---------------------------------------------------------------------\n"
                    + "-----------    Bootstrapping initialised successfully.    -----------\n"
                    + "---------------------------------------------------------------------");
    } // end Constructor()

    /*
     * Loads the root configuration file and, if loading eagerly or debugging the configuration, all
     * referenced configurations.
     */
    @Override
    protected Configuration initFileBasedRootConfiguration(String rootConfigurationFile)
            throws ConfigurationException
    {
        Configuration ret;

        // ------------------------------------------------------------------------------------------------------------
        // Load root configuration file.
        AbstractConfiguration rootConfiguration = loadConfigurationFromFile(rootConfigurationFile);

        // ------------------------------------------------------------------------------------------------------------
        // Load all referenced configuration files.
        if (getEagerConfigurationLoading() || SystemProperties.getDebugConfig())
        {
            // Eager loading or debug configuration pulls in every referenced configuration, so the
            // dump below shows the complete set.
            ret = loadReferencedConfigurations(rootConfiguration);

            // ------------------------------------------------------------------------------------------------------------
            // Dump of configuration.
            if (SystemProperties.getDebugConfig())
            {
                // Each key is logged at INFO level with its getProperty value, one "key = value"
                // line per key.
                StringBuilder confDump = new StringBuilder("Configuration Dump:\n");
                Iterator<String> keys = ret.getKeys();
                String key;
                while (keys.hasNext())
                {
                    key = keys.next();
                    confDump.append(key);
                    confDump.append(" = ");
                    confDump.append(ret.getProperty(key));
                    confDump.append('\n');
                }
                logger.info(confDump.toString());
            }
        }
        else
        {
            // Without eager loading or debugging, only the root file is used.
            ret = rootConfiguration;
        }

        return ret;
    }

    /**
     * Creates a map-based-file configuration manager.
     * 
     * @param rootConfigurationFile
     *  the root configuration file
     * @param configMap
     *  The configuration Map
     * @return the new {@link ConfigurationManager} instance.
     * @throws ConfigurationException
     *  if initialisation fails.
     */
    public static ConfigurationManager<String> initialiseConfigurationManager(
                                                                              String rootConfigurationFile,
                                                                              Map<String, String> configMap)
            throws ConfigurationException
    {
        // The root handlers are reset before the configuration map is set and before construction.
        LoggerInitialisation.initialiseDebugLogging(getDebugConfig());

        // The map must be in place before construction, since initialiseProperties dereferences
        // it. Only the first map ever set is kept; later ones are ignored.
        MapBasedConfigurationManager.setConfigMap(configMap);

        return new StandAloneMapBasedFileConfigurationManager(rootConfigurationFile);
    }

    @Override
    public ConfigurationManager<? extends Configuration> createChild(Configuration configuration)
            throws ConfigurationException
    {
        String[] configDirectories = new String[this.configDirectories.size()];
        for (int i = 0; i < configDirectories.length; i++)
            configDirectories[i] = this.configDirectories.get(i).getPath();

        // Children are MapBasedFileConfigurationManager instances built from the given
        // configuration and this manager's directory paths. They do not load a root file
        // themselves.
        return new MapBasedFileConfigurationManager(configuration, configDirectories);
    }

}
