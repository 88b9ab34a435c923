package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.ConfigurationTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.tree.DefaultExpressionEngine;

/**
 * A {@link ConfigurationManager}, which can handle hierarchical properties file
 * configurations. It allows configuration files to be located in different
 * directories. Configuration names have to be <b>valid file names</b>
 *
 * @param <T>
 *            the type of the initialisation data
 */
public abstract class FileBasedConfigurationManager<T> extends ConfigurationManager<T> {
    /**
     * Searched in list order, and the first directory holding a property wins. Only
     * setConfigurationDirectories assigns it, and loadConfigurationFromFile iterates it, so it
     * must be set before any file is loaded.
     */
    protected List<File> configDirectories;

    /**
     * Initialize this {@link FileBasedConfigurationManager} from the given
     * initialisation data.
     */
    protected FileBasedConfigurationManager(T initialisationData) throws ConfigurationException {
        super(initialisationData);

        /*
         * By default, there exists an attributeEnd. It needs to get unset,
         * otherwise it will get appended to an attribute name. Index markers
         * are unset as well.
         */
        DefaultExpressionEngine expressionEngine = new DefaultExpressionEngine();
        expressionEngine.setAttributeEnd(null);
        expressionEngine.setIndexStart("");
        expressionEngine.setIndexEnd("");
        // The default engine is static. This changes key parsing for every
        // HierarchicalConfiguration in the JVM that does not set its own engine, not only for this
        // manager's.
        HierarchicalConfiguration.setDefaultExpressionEngine(expressionEngine);
    }

    /**
     * Initialize this {@link FileBasedConfigurationManager} with the given
     * root configuration and configuration directories.
     */
    protected FileBasedConfigurationManager(Configuration rootConfiguration, String[] confDirs)
            throws ConfigurationException {
        super(rootConfiguration, null);
        setConfigurationDirectories(confDirs);
    }

    @Override
    protected abstract Configuration initRootConfiguration(T initialisationData) throws ConfigurationException;

    /**
     * Retrieve the flag for bundle configuration file loading. If enabled, the
     * configuration can also be found as a resource in the package (or JAR).
     * This enables users to put the configuration into the <code>src</code>
     * directory, e.g. for JUnit tests.
     *
     * @return <code>true</code> if configuration files shall also be loaded
     *         from the package (or JAR).
     * @throws ConfigurationException
     *             in case of problems with the configuration mechanism.
     */
    protected abstract boolean getLoadBundleConfig() throws ConfigurationException ;

    /**
     * Retrieve the flag for eager configuration loading. If set, all
     * configurations from external files are added to a huge
     * CombinedConfiguration. This allows for centralized access at the cost of
     * properties being overwritten without any warning. If the flag isn't set,
     * nested / external configuration files are loaded lazily, meaning they're
     * only loaded if they're asked for, just like all sub-configurations at
     * service level.
     *
     * @return <code>true</code> if all configurations (referenced by nested
     *         configuration) shall be loaded at startup. <code>false</code> otherwise.
     * @throws ConfigurationException
     *             in case of problems with the configuration mechanism.
     */
    protected abstract boolean getEagerConfigurationLoading() throws ConfigurationException;

    /**
     * Initializes the ConfigurationManager by adding the given configuration
     * directories to the searchPaths used by loadConfigurationFromFile.
     *
     * @param confDirs
     *            The configuration directories
     * @throws ConfigurationException
     *             if the manager could not be initialized.
     */
    protected void setConfigurationDirectories(String[] confDirs) throws ConfigurationException {
        // arrays of paths
        configDirectories = new ArrayList<File>(confDirs.length);
        logger.fine("Adding configuration directories.");

        // Array order is kept and defines precedence. A null array throws NullPointerException. An
        // entry that is invalid, missing or not a directory aborts with ConfigurationException,
        // and the entries before it stay added.
        for (int i = 0; i < confDirs.length; i++) {
            String confDirString = confDirs[i];

            File confDir = getDir(confDirString, true);
            logger.fine(String.format("Adding configuration directory '%1$s'.", confDir));
            configDirectories.add(confDir);
        }

        // Every entry must exist, so this branch is reached only for an empty array.
        if (configDirectories.size() == 0) {
            logger.info("No configuration directory found! Using default configurations.");
        } else {
            String message = "Configurations will be loaded from following directories, in order "
                    + "(previous ones take precedence): " + configDirectories.toString();
            logger.fine(message);
        }
    }

    /**
     * A convenience method to get a directory.
     *
     * @param path
     *            the path of the directory
     * @param hasToExist
     *            whether the directory has to exist
     * @return a {@link File} object pointing to a directory specified by
     *         <code>path</code>.
     * @throws ConfigurationException
     *             if path points to a non-existent directory, or if it is
     *             pointing to a non-directory file.
     */
    public static File getDir(String path, boolean hasToExist) throws ConfigurationException {
        if (ConfigurationTools.stringValid(path) == false) {
            String msg = String.format("'%s' is not a valid directory.", path);
            throw new ConfigurationException(msg);
        }

        File ret = new File(path);
        try {
            if (hasToExist && !ret.exists()) {
                String msg = String.format("Directory '%s' does not exist.", path);
                throw new ConfigurationException(msg);
            }
            // This check also applies when hasToExist is false: a missing path is accepted, but an
            // existing non-directory is rejected.
            if (ret.exists() && !ret.isDirectory()) {
                String msg = String.format("File '%s' exists, but it is not a directory.", path);
                throw new ConfigurationException(msg);
            }
        } catch (SecurityException e) {
            if (hasToExist) {
                // in this case, the directory should exist (which needs to
                // verify file access rights) and there is something wrong with
                // our Java SecurityManager
                String msg = String.format("Cannot access '%s'.", path);
                throw new ConfigurationException(msg);
            }
            // else ignore the missing access rights
        }

        return ret;
    }

    /**
     * Reads the service instance's configuration from a configuration file
     *
     * @param instanceName
     *            the name of the instance for which the configuration should be loaded
     * @return a {@link Configuration} object which contains the service
     *         instance configuration
     */
    @Override
    protected Configuration getConfiguration(String instanceName) throws ConfigurationException {
        // For instance "Foo" this reads the key "Foo.ConfigFile". If that key is absent,
        // subset("Foo") is returned, in which "Foo.port" is visible as "port".
        String configurationFile = getRootConfiguration().getString(instanceName + "." + "ConfigFile");

        Configuration ret;
        if (configurationFile != null) {
            // load service configuration
            ret = loadConfigurationFromFile(configurationFile);
            logger.finer(String.format("Loaded configuration for instance '%1$s'.", instanceName));
        } else {
            logger.info(String.format("No configuration found for instance '%1$s', using root configuration.",
                    instanceName));
            // use default configuration for service
            ret = getRootConfiguration().subset(instanceName);
            logger.finer(String.format("Extracted properties from configuration, removed prefix '%1$s'.", instanceName));
        }
        return ret;
    }

    /**
     * Builds a new Configuration, which is a union of all referenced
     * configurations.
     *
     * @param rootConfiguration
     *            The hierarchical configuration, which defines, which
     *            configurations are referenced.
     * @return A Configuration, which is a union of all referenced
     *         configurations.
     * @throws ConfigurationException
     *             if some of the referenced configurations cannot be loaded.
     */
    protected AbstractConfiguration loadReferencedConfigurations(AbstractConfiguration rootConfiguration)
            throws ConfigurationException {
        CombinedConfiguration ret = new CombinedConfiguration(new ConfigurationTools.InverseOverrideCombiner());

        ret.addConfiguration(rootConfiguration);

        // keys of configuration files have to be explicitly removed at the end,
        // otherwise the configuration file will be loaded multiple times
        Set<String> confFileKeys = new HashSet<String>();

        // until all configuration files are loaded
        List<Configuration> toLoad = new LinkedList<Configuration>();
        toLoad.add(rootConfiguration);
        List<String> toLoadPrefixes = new LinkedList<String>();
        toLoadPrefixes.add("");
        while (toLoad.size() > 0) {
            // Breadth-first: each loaded file is queued so that its own *.ConfigFile keys are
            // followed as well.
            Configuration current = toLoad.remove(0);
            String base = toLoadPrefixes.remove(0);
            // look for names ending with ".ConfigFile"
            String suffix = String.format(".%s", "ConfigFile");
            for (Iterator<String> keys = current.getKeys(); keys.hasNext();) {
                String key = keys.next();
                if (key.endsWith(suffix)) {
                    // Example: the key "Worklist.ConfigFile" gives the prefix "Worklist". The file
                    // is mounted there, so its key "port" is read as "Worklist.port".
                    String prefix = base + key.substring(0, key.length() - suffix.length());

                    String configurationFile = current.getString(key);
                    if (configurationFile != null) {
                        AbstractConfiguration instConf = loadConfigurationFromFile(configurationFile);
                        ret.addConfiguration(instConf, null, prefix);

                        // add this configuration to the ones which we still need
                        // to load
                        toLoad.add(instConf);
                        toLoadPrefixes.add(prefix + ".");
                        // don't forget to remove the *.ConfigFile properties
                        confFileKeys.add(base + key);
                        String msg = "Eagerly loaded configuration for '%s' from external file '%s'.";
                        logger.finer(String.format(msg, prefix, configurationFile));
                    }
                }
            }

            // remove the configuration file keys collected so far
            for (Iterator<String> confFileKey = confFileKeys.iterator(); confFileKey.hasNext();) {
                ret.clearProperty(confFileKey.next());
            }
        }

        return ret;
    }

    /**
     * Loads a configuration file from any configuration directory. If the
     * flag 'getLoadBundleConfig' is active, the configuration file is also
     * searched as a ressource from the package or JAR, in the folder
     * '/conf'. This mechanism allows users to put configurations into the
     * <code>src</code> directory, e.g. for JUnit tests.
     *
     * If there are multiple occurrences of the same property, the occurrence
     * from the configuration found first takes precedence.
     *
     * @param fileName
     *            the file name of the specific configuration file
     * @return a CompositeConfiguration, which contains all configuration files,
     *         which have been found in the configuration directories and the package / JAR
     * @throws ConfigurationException
     *             if the configuration could not be loaded or if no
     *             configuration could be found.
     */
    protected CompositeConfiguration loadConfigurationFromFile(String fileName) throws ConfigurationException {
        // CompositeConfiguration answers from the first added configuration that has the key.
        // Earlier directories therefore override later ones, and all directories override the
        // bundled resource.
        CompositeConfiguration ret = new CompositeConfiguration();

        // search and load configuration file in all given conf directories
        for (File configDirectory : configDirectories) {
            File path = new File(configDirectory, fileName);
            logger.info("Loading file '" + path + "'.");
            try {
                AbstractFileConfiguration configuration = new PropertiesConfiguration();
                configuration.load(path);
                ret.addConfiguration(configuration);
            } catch (org.apache.commons.configuration.ConfigurationException ce) {
                // A file missing from one directory is expected. Other load errors are also only
                // logged, so a broken file is skipped and the load is not aborted.
                if (ce.getCause() instanceof FileNotFoundException) {
                    logger.info(String.format("File not found: '%1$s'. Searching other directories.", path));
                } else {
                    logger.log(Level.WARNING, String.format("Problems loading configuration '%s'. "
                            + "Please check the path, the encoding and escape sequences.", path),
                            ce);
                }
            } catch (IllegalArgumentException iae) {
                logger.log(Level.WARNING, String.format("IllegalArgumentException while loading "
                        + "configuration '%1$s'. Please check the encoding and escape sequences.",
                        path), iae);
            }
        }

        // if enabled, also search the configuration as a resource in the package / JAR
        if (getLoadBundleConfig()) {
            // The leading slash makes this an absolute class path lookup of "/conf/<fileName>",
            // independent of the package of the concrete subclass.
            URL packageURL = getClass().getResource("/conf/" + fileName);
            if (packageURL != null) {
                logger.info("Loading (package) URL '" + packageURL + "'.");
                try {
                    InputStream is = packageURL.openStream();
                    try {
                        AbstractFileConfiguration configuration = new PropertiesConfiguration();
                        configuration.load(is);
                        ret.addConfiguration(configuration);
                    } finally {
                        // The stream is closed even when parsing fails.
                        is.close();
                    }
                } catch (org.apache.commons.configuration.ConfigurationException ce) {
                    logger.log(Level.WARNING, String.format("Problems loading the configuration file "
                            + "'%1$s' from package / JAR.", fileName), ce);
                } catch (IOException e) {
                    logger.log(Level.WARNING, String.format("IOException while loading configuration "
                            + "file '%1$s' from package / JAR.", fileName), e);
                }
            }
        }

        // Thrown only if no location produced a configuration. A file that exists but failed to
        // load everywhere is reported as not found.
        if (ret.getNumberOfConfigurations() <= 1) {
            String msg = "The specified configuration file '%s' could not be found at any of "
                    + "the searched locations!";
            msg = String.format(msg, fileName);
            logger.log(Level.SEVERE, msg);
            throw new ConfigurationException(msg);
        }

        return ret;
    }
}
