package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.SystemPropertyConfigurationManager;

import org.apache.commons.configuration.Configuration;

/**
 * ConfigurationManager based on an explicitly given root configuration, using the system property support of
 * {@link SystemPropertyConfigurationManager} for the configuration directories.
 */
public class FileConfigurationManager extends SystemPropertyConfigurationManager<Configuration>
{
	/**
	 * Constructor for new child instances.
	 * 
	 * @param rootConfiguration
	 *            An explicit rootConfiguration
	 * @param configDirectories
	 *            the parent's configuration directories.
	 * @throws ConfigurationException
	 *             in case of some ConfigurationException
	 */
	protected FileConfigurationManager(Configuration rootConfiguration, String[] configDirectories)
			throws ConfigurationException
	{
		// Child constructor: it skips the boot-manager check and the logging setup done by the
		// private constructor.
		super(rootConfiguration, configDirectories);
	}

	/**
	 * Constructor for the first instance of this type. This instance has to be the boot configuration manager,
	 * otherwise the creation is aborted.
	 * 
	 * @param rootConfiguration
	 *            An explicit rootConfiguration
	 * @throws ConfigurationException
	 *             in case of any kind of ConfigurationException
	 * @see ConfigurationManager#getBootConfigurationManager()
	 */
	private FileConfigurationManager(Configuration rootConfiguration) throws ConfigurationException
	{
		// Only the first manager created through this constructor may become the boot
		// configuration manager.
		super(rootConfiguration);

		// A second attempt is rejected here, before the console and file logging would be
		// initialised again.
		if (getBootConfigurationManager() != this)
		{
			String msg = "The boot configuration manager has already been set and must not be created a second time. "
					+ "Aborting creation of it.";
			throw new ConfigurationException(msg);
		}

		/*
		 * Set up the boot logging, i.e. the logging as it is specified in the root configuration file.
		 */
		Configuration loggerConfiguration = rootConfiguration.subset("Logging");

		// Set up the logging to the console.
		LoggerInitialisation.initialiseConsoleHandler(loggerConfiguration);

		// Set up the logging to the log file.
		LoggerInitialisation.initialiseFileLogging(loggerConfiguration, getLogDir(), getLogDirDefault());

		// Logged only after both console and file handlers are configured, so this banner goes
		// through the boot logging setup.
		logger.info("\n---------------------------------------------------------------------\n"
				+ "-----------    Bootstrapping initialised successfully.    -----------\n"
				+ "---------------------------------------------------------------------");
	}

	/**
	 * Generates the boot {@link ConfigurationManager} instance for the given root configuration.
	 * 
	 * @param rootConfiguration
	 *            An explicit rootConfiguration
	 * @return boot configuration manager
	 * @throws ConfigurationException
	 *             in case of any ConfigurationException
	 */
	public static ConfigurationManager<Configuration> initialiseConfigurationManager(Configuration rootConfiguration)
			throws ConfigurationException
	{
		// Initialize the destination of the debugging output.
		LoggerInitialisation.initialiseDebugLogging(getDebugConfig());

		// Debug logging is initialised before the constructor runs; a second call to this method
		// fails inside the constructor with ConfigurationException.
		return new FileConfigurationManager(rootConfiguration);
	}

	/**
	 * Returns the rootConfiguration as-is as configData of this FileConfigurationManager's instance.
	 * 
	 * @param rootConfiguration
	 *            An explicit rootConfiguration
	 * @return the rootConfiguration
	 * @throws ConfigurationException
	 *             none for this type of ConfigurationManager
	 */
	@Override
	protected Configuration initFileBasedRootConfiguration(Configuration rootConfiguration)
			throws ConfigurationException
	{
		// No file is read; the given configuration is used unchanged as this manager's data.
		return rootConfiguration;
	}

	@Override
	public ConfigurationManager<? extends Configuration> createChild(Configuration configuration)
			throws ConfigurationException
	{
		// make sure that the configuration directories are translated properly
		String[] configDirectories = new String[super.configDirectories.size()];
		// The child constructor takes directory paths as strings, so each inherited entry is
		// converted with getPath(); an empty list yields an empty array.
		for (int i = 0; i < configDirectories.length; i++)
		{
			configDirectories[i] = super.configDirectories.get(i).getPath();
		}

		// Children go through the protected constructor and therefore never compete for the
		// boot-manager role.
		return new FileConfigurationManager(configuration, configDirectories);
	}

}
