/*
 * Reads JVM system properties once per class loader into static fields and two static maps that
 * every instance of every subclass shares, and builds the root configuration from them. The
 * getters for system properties, substituted variables, the bundle flag and the eager-loading flag
 * take the class lock and fill these fields on first use, using a null systemProperties as the
 * "not yet read" marker. initRootConfiguration then installs the collected configuration
 * directories in reverse order and hands off to the abstract initFileBasedRootConfiguration hook
 * that subclasses implement. So initialiseProperties has to run before initRootConfiguration.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public abstract class SystemPropertyConfigurationManager<T> extends FileBasedConfigurationManager<T> {
    
    /**
     * Holds only arflow.datadir and arflow.libdir, the same values that are also put into
     * systemProperties.
     */
    protected static Map<String, String> substitutedVariables = null;//key=>value
    /**
     * Values are stored under the arflow.* names even when they were read from the adept2.*
     * fallback property, so readers only need the new names.
     */
    protected static Map<String, String> systemProperties = null;//key=>value
    
    // Configuration properties
    protected static boolean debugConfig;
    /**
     * Stays null when neither log-directory property is set, while logDirDefault is always
     * userDir/logs, so callers can fall back to it.
     */
    protected static File logDir;
    protected static File logDirDefault;
    /**
     * Holds the entries from the confdir property, followed by the user's .bellero directory when
     * that one could be resolved.
     */
    protected static String[] confDirs;
    protected static File userDir;
    protected static boolean loadBundleConfig;
    protected static boolean loadConfigEagerly;
    
    protected static boolean getDebugConfig() {
        return debugConfig;
    }
    
    protected static File getLogDir() {
        return logDir;
    }
    
    protected static File getLogDirDefault() {
        return logDirDefault;
    }
    
    protected static String[] getConfDirs() {
        return confDirs;
    }
    
    protected static File getUserDir() {
        return userDir;
    }
    
    protected SystemPropertyConfigurationManager(T initialisationData) throws ConfigurationException {
        super(initialisationData);
    }
    
    protected SystemPropertyConfigurationManager(Configuration rootConfiguration, String[] configDirectories)
            throws ConfigurationException {
        super(rootConfiguration, configDirectories);
    }
    
    @Override
    protected final Configuration initRootConfiguration(T initialisationData) throws ConfigurationException {
        // Assumes initialiseProperties has already filled confDirs. The user directory is appended
        // last there, so reversing puts it first, e.g. ["./conf", "/home/u/.bellero"] becomes
        // ["/home/u/.bellero", "./conf"].
        setConfigurationDirectories(ArrayTools.reverse(confDirs));
        return initFileBasedRootConfiguration(initialisationData);
    }
    
    /**
     * Subclasses build the actual root configuration here; by the time it is called, the
     * configuration directories have already been set.
     */
    protected abstract Configuration initFileBasedRootConfiguration(T initialisationData) throws ConfigurationException;
    
    @Override
    protected Map<String, String> getSystemProperties() throws ConfigurationException {
        // The lock is on the class object, not on this, because the guarded fields are static and
        // shared across instances.
        synchronized (SystemPropertyConfigurationManager.class) {
            if (systemProperties == null) {
                initialiseProperties();
            }
        }
        return systemProperties;
    }

    @Override
    protected synchronized Map<String, String> getSubstitutedVariables() throws ConfigurationException {
        synchronized (SystemPropertyConfigurationManager.class) {
            if (substitutedVariables == null) {
                initialiseProperties();
            }
        }
        return substitutedVariables;
    }

    
    @Override
    protected boolean getLoadBundleConfig() throws ConfigurationException {
        // The check uses systemProperties as the initialisation marker, because loadBundleConfig
        // is a primitive and has no null state.
        synchronized (SystemPropertyConfigurationManager.class) {
            if (systemProperties == null) {
                initialiseProperties();
            }
        }
        return loadBundleConfig;
    }
    
    @Override
    protected boolean getEagerConfigurationLoading() throws ConfigurationException {
        synchronized (SystemPropertyConfigurationManager.class) {
            if (systemProperties == null) {
                initialiseProperties();
            }
        }
        return loadConfigEagerly;
    }
    
    /**
     * Reads each setting in a fixed order and repeats the null check under the class lock, so
     * concurrent first callers read the properties only once. A ConfigurationException from getDir
     * for user.dir, or from the data-directory checks, propagates to the caller.
     */
    protected void initialiseProperties() throws ConfigurationException {
        synchronized (SystemPropertyConfigurationManager.class) {
            if (systemProperties == null) {
                systemProperties = new HashMap<String, String>(4);
                substitutedVariables = new HashMap<>(2);
                
                // If os.name is unset, a null value is stored under the key.
                String propertyName = "os.name";
                systemProperties.put(propertyName, System.getProperty(propertyName));
                
                // get and check user's dir
                propertyName = "user.dir";
                String propertyValue = System.getProperty(propertyName);
                userDir = getDir(propertyValue, true);
                
                // get configuration directories
                propertyName = "arflow.confdir";
                propertyValue = System.getProperty(propertyName);
                // An empty value counts as unset, and the arflow name takes precedence over the
                // older adept2 name. The same pattern is used for the other directory and flag
                // properties.
                if (propertyValue == null || propertyValue.equals("")) {
                    // old name
                    propertyValue = System.getProperty("adept2.confdir");
                }
                
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = "./conf";// default value
                }
                
                // The value is split on the platform path separator, e.g. "./conf:/opt/conf" on
                // Unix gives ["./conf", "/opt/conf"].
                confDirs = ConfigurationTools.parseCSVString(propertyValue, File.pathSeparator);
                
                // get user configuration directory
                propertyName = "user.home";
                propertyValue = System.getProperty(propertyName);
                
                // If getDir throws a ConfigurationException, the home directory is only logged at
                // fine level and confDirs keeps its parsed entries.
                try {
                    File confDir = getDir(propertyValue + File.separatorChar + ".bellero", true);
                    
                    String msg = String.format("Adding user configuration directory ('%1$s').", confDir.getAbsolutePath());
                    
                    logger.info(msg);
                    
                    // Arrays cannot grow, so the directory is added by copying into an array that
                    // is one element longer and putting it in the last slot.
                    String[] newConfDirs = new String[confDirs.length + 1];
                    
                    System.arraycopy(confDirs, 0, newConfDirs, 0, confDirs.length);
                    
                    newConfDirs[confDirs.length] = confDir.getAbsolutePath();
                    
                    confDirs = newConfDirs;
                } catch (ConfigurationException exception) {
                    String msg = String.format("User configuration directory ('%s') does not exist or is not defined, ignoring.",
                            propertyValue);
                    logger.fine(msg);
                }
                
                // get and check log directory
                propertyName = "arflow.logdir";
                propertyValue = System.getProperty(propertyName);
                if (propertyValue == null || propertyValue.equals("")) {
                    // old name
                    propertyValue = System.getProperty("adept2.logdir");
                }
                
                // Unlike the other directories, only null means "undefined" here; an empty
                // adept2.logdir value is still passed to getDir.
                if (propertyValue == null) {
                    // log directory is not defined
                    logDir = null;
                } else {
                    // On Windows the regex "\\\\" matches one backslash, so "C:\logs" becomes
                    // "C:/logs" before it is checked.
                    if (File.separatorChar == '\\') {
                        propertyValue = propertyValue.replaceAll("\\\\", "/");
                    }
                    logDir = getDir(propertyValue, false);
                }
                logDirDefault = new File(userDir, "logs");
                
                // get and check data directory
                propertyName = "arflow.datadir";
                propertyValue = System.getProperty(propertyName);
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = System.getProperty("adept2.datadir");
                }
                
                // With no data directory given, ./examples is created if it is missing. A failed
                // mkdirs or a SecurityException becomes a ConfigurationException that aborts
                // initialisation.
                if (propertyValue == null || propertyValue.equals("")) {
                    // if data directory is not defined, fall back to
                    // the default directory ./examples
                    File f = new File("./examples");
                    
                    try {
                        if (!f.exists()) {
                            boolean success = f.mkdirs();
                            if (!success) {
                                String msg = String
                                        .format("The data-directory '%s' could not be created! Aborting initialisation.",
                                                f.getAbsolutePath());
                                throw new ConfigurationException(msg);
                            }
                        }
                    } catch (SecurityException e) {
                        String msg = String.format(
                                "The log-directory '%s' could not be accessed! Aborting initialisation.",
                                f.getAbsolutePath());
                        throw new ConfigurationException(msg);
                    }
                    
                    // The relative string is stored, not f's absolute path, so it resolves against
                    // the working directory wherever it is used.
                    propertyValue = "./examples";
                } else if (File.separatorChar == '\\') {
                    propertyValue = propertyValue.replaceAll("\\\\", "/");
                }
                
                systemProperties.put(propertyName, propertyValue);
                substitutedVariables.put(propertyName, propertyValue);
                
                // get and check libs directory
                propertyName = "arflow.libdir";
                propertyValue = System.getProperty(propertyName);
                
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = System.getProperty("adept2.libdir");
                }
                
                // The ./lib default is neither checked nor created, unlike the ./examples data
                // directory.
                if (propertyValue == null || propertyValue.equals("")) {
                    // try to initialise a valid value
                    propertyValue = "./lib";
                } else if (File.separatorChar == '\\') {
                    propertyValue = propertyValue.replaceAll("\\\\", "/");
                }
                
                systemProperties.put(propertyName, propertyValue);
                substitutedVariables.put(propertyName, propertyValue);
                
                // should we try to load default configuration from our jar bundle?
                propertyName = "arflow.configuration.bundle";
                propertyValue = System.getProperty(propertyName);
                if (propertyValue == null || propertyValue.equals("")) {
                    // old name
                    propertyValue = System.getProperty("adept2.configuration.bundle");
                }
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = Boolean.FALSE.toString();
                }
                // parseBoolean yields true only for "true" in any letter case, so a value such as
                // "yes" or "1" disables bundle loading. This flag is kept in a field, not in
                // systemProperties.
                loadBundleConfig = Boolean.parseBoolean(propertyValue);
                
                // is debug information for configuration requested?
                propertyName = "arflow.debug.configuration";
                propertyValue = System.getProperty(propertyName);
                if (propertyValue == null || propertyValue.equals("")) {
                    // old name
                    propertyValue = System.getProperty("adept2.debug.configuration");
                }
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = Boolean.FALSE.toString();
                }
                debugConfig = Boolean.parseBoolean(propertyValue);
                // The debug flag goes into systemProperties but not into substitutedVariables.
                systemProperties.put(propertyName, propertyValue);
                
                // This flag has no adept2.* fallback name.
                propertyName = "arflow.configuration.loadEagerly";
                propertyValue = System.getProperty(propertyName);
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = Boolean.FALSE.toString();
                }
                loadConfigEagerly = Boolean.parseBoolean(propertyValue);
                
                propertyName = "arflow.useSignedObject";
                propertyValue = System.getProperty(propertyName);
                if (propertyValue == null || propertyValue.equals("")) {
                    propertyValue = Boolean.FALSE.toString();
                }
                // Only the string value is stored here; unlike the other flags, it is not parsed
                // into a field.
                systemProperties.put(propertyName, propertyValue);
            }
        }
    }
    
}
