package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.base.configuration.SystemPropertyConfigurationManager;

import java.util.Iterator;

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
 * The {@link StandAloneFileConfigurationManager} supports the following operations:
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
public class StandAloneFileConfigurationManager extends SystemPropertyConfigurationManager<String>
{

    /**
     * Private constructor that may only be called by the
     * {@link StandAloneFileConfigurationManager#initialiseConfigurationManager(String)} method.
     * 
     * @param rootConfigurationFile
     *  the root configuration file
     * @throws ConfigurationException
     *  if the root configuration cannot be loaded or if the boot-configuration manager has already been
     *  set.<br>
     */
    private StandAloneFileConfigurationManager(String rootConfigurationFile) throws ConfigurationException
    {
        super(rootConfigurationFile);

        // check boot-configuration manager
        if (getBootConfigurationManager() != this)
            throw new ConfigurationException(
                    "The boot configuration manager has already been set and must not be created a second time. Aborting creation of it.");

        // ------------------------------------------------------------------------------------------------------------
        // Initialise Logger
        // ------------------------------------------------------------------------------------------------------------
        Configuration loggerConfiguration = getRootConfiguration().subset("Logging");
        // Console and file logging are configured from the "Logging" subset of the loaded root
        // configuration. Until then, output goes only to whatever initialiseDebugLogging left on
        // the root logger.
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
            // Debug configuration forces referenced configurations to load even without eager
            // loading, so the dump below covers all of them.
            ret = loadReferencedConfigurations(rootConfiguration);

            // ------------------------------------------------------------------------------------------------------------
            // Dump of configuration.
            if (SystemProperties.getDebugConfig())
            {
                // Every key is logged at INFO level with its getProperty value, one "key = value"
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
            // Only the root file is loaded here; referenced configurations stay unloaded.
            ret = rootConfiguration;
        }

        return ret;
    }

    /**
     * Creates a file-based configuration manager.
     * 
     * @param rootConfigurationFile
     *  the root configuration file
     * @return the new {@link ConfigurationManager} instance.
     * @throws ConfigurationException
     *  if initialisation fails.
     */
    public static ConfigurationManager<String> initialiseConfigurationManager(String rootConfigurationFile)
            throws ConfigurationException
    {
        // Handlers are reset to match the debug flag before the manager is constructed, so the
        // bootstrap messages already use them.
        LoggerInitialisation.initialiseDebugLogging(getDebugConfig());

        return new StandAloneFileConfigurationManager(rootConfigurationFile);
    }

    @Override
    public ConfigurationManager<? extends Configuration> createChild(Configuration configuration)
            throws ConfigurationException
    {
        // Children are FileConfigurationManager instances sharing this manager's directory paths,
        // not stand-alone managers. They are built from the given configuration, not from a file.
        String[] configDirectories = new String[this.configDirectories.size()];
        for (int i = 0; i < configDirectories.length; i++)
            configDirectories[i] = this.configDirectories.get(i).getPath();

        return new FileConfigurationManager(configuration, configDirectories);
    }

}
