package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.SystemPropertyConfigurationManager;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Class used for configuration management, taking the system properties from a configuration map
 * instead of the Java system properties where applicable.
 * <p>
 * The configuration directory must have a specific structure (see also ADEPT2 "Administrator Guide".):
 * <ul>
 * <li>all XML-configuration files (except configuration definition, bundles and templates) should be in the
 * "configuration" folder</li>
 * <li>all definition files (*.def) should be in the "definitions" folder</li>
 * <li>all bundle files (*.zip) should be in the "bundles" folder</li>
 * <li>templates should be in the "templates" folder</li>
 * </ul>
 * </p>
 * <p>
 * The {@link MapBasedConfigurationManager} supports the following operations:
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
 */
public abstract class MapBasedConfigurationManager<T> extends SystemPropertyConfigurationManager<T>
{

    // ----------------------------------------------------------------------------------------------------
    // Variables
    // ----------------------------------------------------------------------------------------------------

    /**
     * The configuration map
     */
    private static Map<String, String> configMap;

    // ----------------------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     * 
     * @param initialisationData
     *  the initialisation data of type <em>T</em>
     * @throws ConfigurationException
     *  if the configuration loading fails
     */
    protected MapBasedConfigurationManager(final T initialisationData) throws ConfigurationException
    {
        super(initialisationData);
    }

    /**
     * Constructor.
     * <p>
     * Forwards the parameters to the super constructor.
     * </p>
     * 
     * @param rootConfiguration
     *  The root configuration
     * @param confDirs
     *  The possible file-based configuration directories
     * @throws ConfigurationException
     *  if the configuration loading fails
     */
    protected MapBasedConfigurationManager(Configuration rootConfiguration, String[] confDirs)
            throws ConfigurationException
    {
        super(rootConfiguration, confDirs);
    }

    /**
     * Sets the configuration map providing the system properties. Only the first map set is used.
     * 
     * @param map
     *  the configuration map
     */
    protected static synchronized void setConfigMap(Map<String, String> map)
    {
        // Later calls are ignored, so the first map stays in effect for every subclass, since the
        // field is static.
        if (MapBasedConfigurationManager.configMap == null)
            MapBasedConfigurationManager.configMap = map;
    }

    /**
     * Initialises the system properties.
     * <ul>
     * <li>Initialise the system properties map.</li>
     * <li>Set the operating system name.</li>
     * <li>Set the user directory.</li>
     * <li>Set configuration directories.
     * <ul>
     * <li>First the directory name given by the "arflow.confdir" entry of the configuration map is used.</li>
     * <li>If this is not set, "./conf" will be used as configuration directory name.</li>
     * <li>If the user configuration directory exists, the user configuration directory will be added to the
     * configuration directories. It is expected to be "~/.bellero/".</li>
     * </ul>
     * </li>
     * <li>Set the log directory of the ADEPT2 components from "arflow.logdir".</li>
     * <li>Set the data directory of this instance.</li>
     * <li>Set the library directory of this instance.</li>
     * <li>Set "arflow.configuration.bundle", which indicates if the a bundle base configuration is to be
     * loaded</li>
     * <li>Set "arflow.debug.configuration", which indicates if the ADEPT2 debug logging output is to be
     * activated</li>
     * <li>Set "arflow.configuration.loadEagerly", which indicates if the configuration is to be loaded
     * eagerly</li>
     * </ul>
     * 
     * @throws ConfigurationException
     *  if a required directory cannot be determined or created
     */
    @Override
    protected void initialiseProperties() throws ConfigurationException
    {
        // Locks on the superclass' class object and fills the properties only while
        // systemProperties is null. Once they are set, further calls change nothing.
        synchronized (SystemPropertyConfigurationManager.class)
        {
            if (systemProperties == null)
            {
                // ------------------------------------------------------------------------------------------------------------
                // Initialise the system properties map.
                // ------------------------------------------------------------------------------------------------------------
                systemProperties = new HashMap<String, String>(4);
                substitutedVariables = new HashMap<String, String>(2);

                // ------------------------------------------------------------------------------------------------------------
                // Set the operating system name.
                // ------------------------------------------------------------------------------------------------------------
                String propertyName = "os.name";
                // os.name comes from the Java system properties, not from the configuration map.
                systemProperties.put(propertyName, System.getProperty(propertyName));

                // ------------------------------------------------------------------------------------------------------------
                // Set the user directory.
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "user.dir";
                String propertyValue = System.getProperty(propertyName);
                userDir = getDir(propertyValue, true);

                // ------------------------------------------------------------------------------------------------------------
                // Set configuration directories.
                // ------------------------------------------------------------------------------------------------------------
                // First the directory name given by the "arflow.confdir" entry of the configuration map is used.
                propertyName = "arflow.confdir";
                // configMap is used without a null check, so setConfigMap must have been called
                // with a non-null map before this runs. Otherwise a NullPointerException results.
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);

                // If this is not set, "conf" will be used as configuration directory name.
                if (propertyValue == null || propertyValue.equals(""))
                    propertyValue = "./conf";

                // The value is split at File.pathSeparator (';' on Windows, ':' elsewhere), so
                // several configuration directories can be given.
                confDirs = ConfigurationTools.parseCSVString(propertyValue, File.pathSeparator);

                // If the user configuration directory exists, the user configuration directory will be
                // added to the configuration directories.
                // It is expected to be "~/.bellero/".
                propertyName = "user.home";
                propertyValue = System.getProperty(propertyName);

                try
                {
                    // try to get the user specific config directory
                    File confDir = getDir(propertyValue + File.separatorChar + ".bellero", true);
                    logger.info(String.format("Adding user configuration directory ('%1$s').",
                                              confDir.getAbsolutePath()));
                    // The user directory is appended after the configured directories and never
                    // replaces them.
                    String[] newConfDirs = new String[confDirs.length + 1];
                    System.arraycopy(confDirs, 0, newConfDirs, 0, confDirs.length);
                    newConfDirs[confDirs.length] = confDir.getAbsolutePath();
                    confDirs = newConfDirs;
                }
                catch (ConfigurationException e)
                {
                    // A missing user configuration directory is not an error; only a fine-level
                    // message is logged.
                    String msg = String.format("User configuration directory ('%s') does not exist "
                                               + "or is not defined, ignoring.", propertyValue);
                    logger.fine(msg);
                }

                // ------------------------------------------------------------------------------------------------------------
                // Set the log directory of the ADEPT2 components from "arflow.logdir".
                // -------------------------------------------------------------------------
                // Independent of this parameter, the default log directory is "logs" in the user directory.
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "arflow.logdir";
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);
                // A missing value leaves logDir null. File logging then tries
                // FileLogger.LogDirectory and finally logDirDefault.
                if (propertyValue == null)
                    logDir = null;
                else
                {
                    // normalise Windows path separators
                    if (File.separatorChar == '\\')
                        propertyValue = propertyValue.replaceAll("\\\\", "/");

                    logDir = getDir(propertyValue, false);
                }
                // The default log directory is always userDir/logs, and it is set even when
                // arflow.logdir is given.
                logDirDefault = new File(userDir, "logs");

                // ------------------------------------------------------------------------------------------------------------
                // Set the data directory of this instance.
                // ------------------------------------------------------------------------------------------------------------
                // Note: If the default data directory cannot be created, an exception is raised.
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "arflow.datadir";
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);

                // The default data directory "./examples" is relative to the working directory and
                // is created at once. Failure to create it aborts initialisation.
                if (propertyValue == null || propertyValue.equals(""))
                {
                    File f = new File("./examples");
                    if (!f.exists())
                    {
                        boolean success = f.mkdirs();
                        if (!success)
                        {
                            String msg = String.format("The data-directory '%s' could not be created! "
                                                       + "Aborting initialisation.", f.getAbsolutePath());
                            throw new ConfigurationException(msg);
                        }
                    }
                    // The relative string is stored, not an absolute path.
                    propertyValue = "./examples"; // set the default as fallback for missing properties
                }
                else
                {
                    if (File.separatorChar == '\\')
                        propertyValue = propertyValue.replaceAll("\\\\", "/"); // see above
                }

                // The data and library directories go into substitutedVariables as well as
                // systemProperties. os.name and arflow.debug.configuration go into
                // systemProperties only.
                systemProperties.put(propertyName, propertyValue);
                substitutedVariables.put(propertyName, propertyValue);

                // ------------------------------------------------------------------------------------------------------------
                // Set the library directory of this instance.
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "arflow.libdir";
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);

                // Unlike the data directory, the default library directory is neither created nor
                // checked.
                if (propertyValue == null || propertyValue.equals(""))
                    propertyValue = "./lib"; // fallback for missing property
                else
                {
                    if (File.separatorChar == '\\')
                        propertyValue = propertyValue.replaceAll("\\\\", "/"); // see above
                }

                systemProperties.put(propertyName, propertyValue);
                substitutedVariables.put(propertyName, propertyValue);

                // ------------------------------------------------------------------------------------------------------------
                // Set the property "arflow.configuration.bundle", which indicates if the a bundle
                // base configuration is to be loaded
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "arflow.configuration.bundle";
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);

                // If this is not set, false is used per default
                if (propertyValue == null || propertyValue.equals(""))
                    propertyValue = Boolean.FALSE.toString();
                // Boolean.parseBoolean is true only for "true" in any letter case; "yes" or "1"
                // yield false.
                loadBundleConfig = Boolean.parseBoolean(propertyValue);

                // ------------------------------------------------------------------------------------------------------------
                // Set the property "arflow.debug.configuration", which indicates if the default
                // logger is to be configured for debugging
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "arflow.debug.configuration";
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);

                // If this is not set, false is used per default
                if (propertyValue == null || propertyValue.equals(""))
                    propertyValue = Boolean.FALSE.toString();
                debugConfig = Boolean.parseBoolean(propertyValue);
                // Only the debug flag is also kept in systemProperties. The bundle and
                // eager-loading flags live in fields alone.
                systemProperties.put(propertyName, propertyValue);

                // ------------------------------------------------------------------------------------------------------------
                // Set the property "arflow.configuration.loadEagerly"
                // ------------------------------------------------------------------------------------------------------------
                propertyName = "arflow.configuration.loadEagerly";
                propertyValue = MapBasedConfigurationManager.configMap.get(propertyName);

                // If this is not set, false is used per default
                if (propertyValue == null || propertyValue.equals(""))
                    propertyValue = Boolean.FALSE.toString();
                loadConfigEagerly = Boolean.parseBoolean(propertyValue);
            }
        }

    }

}
