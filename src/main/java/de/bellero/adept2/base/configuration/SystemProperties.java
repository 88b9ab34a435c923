package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.LoggerTools;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This class contains fields for retrieving system properties.
 *
 */
public final class SystemProperties {
	private static final Logger logger = LoggerTools.getLogger(SystemProperties.class);

	/**
	 * Operating system where the application runs on.
	 */
	private static String osName;

	/**
	 * Enables or disabled debugging for the configuration.
	 */
	private static boolean debugConfig;

	/**
	 * Path of the lib directory.
	 */
	private static String libDir;

	/**
	 * Path of the data directory containing non-compiled resource files.
	 */
	private static String dataDir;

	/**
	 * Enables or disabled signed object in communication classes.
	 */
	private static boolean useSignedObject;

	/**
	 * Returns the operating system name.
	 *
	 * @return the name of the operating system
	 */
	public static String getOsName() {
		return SystemProperties.osName;
	}

	/**
	 * Returns whether debugging for the configuration is active.
	 *
	 * @return true if debugging of the configuration is active, false
	 *         otherwise
	 */
	public static boolean getDebugConfig() {
		return SystemProperties.debugConfig;
	}

	/**
	 * Returns the path of the lib directory.
	 *
	 * @return lib directory path
	 */
	public static String getLibDir() {
		return SystemProperties.libDir;
	}

	/**
	 * Returns the path of the data directory containing non-compiled resource
	 * files.
	 *
	 * @return data directory path
	 */
	public static String getDataDir() {
		return SystemProperties.dataDir;
	}

	/**
	 * Returns whether signed object in communication classes are enabled or
	 * disabled.
	 *
	 * @return false if signed object in communication classes are disabled and
	 *         true otherwise
	 */
	public static boolean useSignedObject() {
		return SystemProperties.useSignedObject;
	}

	/**
	 * Sets the system properties of the run-time environment.
	 *
	 * @param properties
	 *            the available system properties of the run-time environment
	 */
	static void initialise(final Map<String, String> properties) {
		// A key missing from the map leaves the corresponding value null.
		SystemProperties.osName = properties.get("os.name");
		SystemProperties.libDir = properties.get("arflow.libdir");
		SystemProperties.dataDir = properties.get("arflow.datadir");

		// read flag for debugging of the configuration from system properties
		String debugConfigProperty = properties.get("arflow.debug.configuration");
		// A missing or empty value yields false. Boolean.parseBoolean is true only for "true" in
		// any letter case, so "yes" or "1" also yield false.
		if (debugConfigProperty != null && !debugConfigProperty.equals("")) {
			SystemProperties.debugConfig = Boolean.parseBoolean(debugConfigProperty);
		} else {
			SystemProperties.debugConfig = false;
		}
		
		// read flag for signed objects from system properties
		String signedObjectProperty = properties.get("arflow.useSignedObject");
		// Same rules as for debugConfig: missing, empty or anything other than "true" yields
		// false.
		if (signedObjectProperty != null && !signedObjectProperty.equals("")) {
			SystemProperties.useSignedObject = Boolean.parseBoolean(signedObjectProperty);
		} else {
			SystemProperties.useSignedObject = false;
		}

		logger.info("System properties set:");
		logger.info(String.format("OS: '%s'", SystemProperties.osName));
		logger.info(String.format("libDir: '%s'", SystemProperties.libDir));
		logger.info(String.format("dataDir: '%s'", SystemProperties.dataDir));
		logger.info(String.format("debugConfig: '%s'", SystemProperties.debugConfig));
		logger.info(String.format("useSignedObject: '%s'", SystemProperties.useSignedObject));
	}
}
