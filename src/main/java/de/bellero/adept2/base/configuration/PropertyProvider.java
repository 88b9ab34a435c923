package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reads the "arflow." settings once at construction, filling in defaults for missing or blank
 * values.
 */
public abstract class PropertyProvider {

	protected final Logger logger;

	private Map<String, String> substitutedVariables;
	private boolean useSunSecProvider;
	private boolean usePre300Security;
	private int totalMemPerthousandStreamThreshold;

	protected PropertyProvider(Map<String, String> properties) throws ConfigurationException {
		this.logger = LoggerTools.getLogger(this);

		initialiseProperties(properties);
		// Must follow initialiseProperties, which replaces this field with a new map; an override
		// that leaves it null makes unmodifiableMap throw a NullPointerException.
		this.substitutedVariables = Collections.unmodifiableMap(this.substitutedVariables);
	}

	public Map<String, String> getSubstitutedVariables() {
		// Returns a modifiable copy, so callers' changes do not reach this provider.
		return new HashMap<>(substitutedVariables);
	}

	public boolean getUseSunSecurityProviders() {
		return useSunSecProvider;
	}

	public boolean getUsePre300Security() {
		return usePre300Security;
	}

	public int getTotalMemPerthousandStreamThreshold() {
		return totalMemPerthousandStreamThreshold;
	}

	/**
	 * @return The configured value of the skip-closing flag.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public boolean getSkipClosing() {
		return skipClosing;
	}

	@Deprecated(since = "15.0.0", forRemoval = true)
	private boolean skipClosing;

	/**
	 * Load and parse a property map
	 * 
	 * Default behavior:
	 * <dl>
	 * <dt>arflow.logdir</dt><dd>The path to the log-directory. Missing or
	 * blank paths will 'fallback' to the default relative folder './logs'.</dd>
	 * <dt>arflow.datadir</dt><dd>The path to the data directory. Missing or
	 * blank paths will 'fallback' to the default relative folder './examples'.</dd>
	 * <dt>arflow.libdir</dt><dd>The path to the library directory. Missing or
	 * blank paths will 'fallback' to the default relative folder './lib'</dd>
	 * </dl>
	 * 
	 * This method will also create the default log and data directories if they
	 * do not exist yet.
	 * 
	 * @param properties the properties.
	 * 
	 * @throws ConfigurationException if the log- or data-directory cannot be
	 *           created or the log-directory cannot be accessed
	 */
	protected void initialiseProperties(Map<String, String> properties) throws ConfigurationException {
		this.substitutedVariables = new HashMap<>(3);

		String propertyName = String.format("%1$s.%2$s", "arflow", "logdir");
		String propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			File f = new File("./logs");
			try {
				if (!f.exists()) {
					boolean success = f.mkdirs();
					if (!success) {
						String msg = String.format("The log-directory '%s' could not be created! Aborting initialisation.", f.getAbsolutePath());
						throw new ConfigurationException(msg);
					}
				}
			}
			catch (SecurityException e) {
				String msg = String.format("The log-directory '%s' could not be accessed! Aborting initialisation.", f.getAbsolutePath());
				throw new ConfigurationException(msg);
			}
			// The relative path is stored, not the absolute path shown in the error messages.
			propertyValue = "./logs";
		}
		else {
			if (File.separatorChar == '\\') {
				// Only given paths are rewritten, and only where the separator is a backslash. The
				// regex matches one backslash, so "C:\logs" becomes "C:/logs".
				propertyValue = propertyValue.replaceAll("\\\\", "/");
			}
		}
		this.substitutedVariables.put(propertyName, propertyValue);

		propertyName = String.format("%1$s.%2$s", "arflow", "datadir");
		propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			File f = new File("./examples");
			if (!f.exists()) {
				boolean success = f.mkdirs();
				if (!success) {
					String msg = String.format("The data-directory '%s' could not be created! Aborting initialisation.", f.getAbsolutePath());
					throw new ConfigurationException(msg);
				}
			}
			propertyValue = "./examples";
		}
		else {
			if (File.separatorChar == '\\') {
				propertyValue = propertyValue.replaceAll("\\\\", "/");
			}
		}
		this.substitutedVariables.put(propertyName, propertyValue);

		propertyName = String.format("%1$s.%2$s", "arflow", "libdir");
		propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			// Unlike the log and data directories, the default library directory is not created.
			propertyValue = "./lib";
		}
		else {
			if (File.separatorChar == '\\') {
				propertyValue = propertyValue.replaceAll("\\\\", "/");
			}
		}
		this.substitutedVariables.put(propertyName, propertyValue);

		propertyName = String.format("%1$s.%2$s", "arflow", "useSunSecProvider");
		propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			propertyValue = Boolean.FALSE.toString();
		}
		// Any value other than "true", ignoring case, gives false.
		this.useSunSecProvider = Boolean.parseBoolean(propertyValue);

		propertyName = String.format("%1$s.%2$s", "arflow", "usePre300Security");
		propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			propertyValue = Boolean.FALSE.toString();
		}
		this.usePre300Security = Boolean.parseBoolean(propertyValue);

		propertyName = String.format("%1$s.%2$s", "arflow", "totalMemPerthousandStreamThreshold");
		propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			propertyValue = Integer.toString(40);
		}
		// A value that is not an integer throws NumberFormatException, which is not wrapped in a
		// ConfigurationException.
		this.totalMemPerthousandStreamThreshold = Integer.parseInt(propertyValue);

		propertyName = String.format("%1$s.%2$s", "arflow", "skipClosing");
		propertyValue = properties.get(propertyName);
		if (!StringTools.hasValue(propertyValue)) {
			propertyValue = Boolean.FALSE.toString();
		}
		this.skipClosing = Boolean.parseBoolean(propertyValue);

		// model / configuration variables
		int arFlowPrefixLength = "arflow".length() + 1;
		propertyName = String.format("%1$s.%2$s", "arflow", "confVar");
		for (Map.Entry<String, String> property : properties.entrySet()) {
			if (property.getKey().startsWith(propertyName)) {
				// Strips "arflow." (7 characters), so "arflow.confVar.x" is stored as "confVar.x".
				// Any key starting with "arflow.confVar" matches, even without a following dot.
				substitutedVariables.put(property.getKey().substring(arFlowPrefixLength), property.getValue());
			}
		}
	}
}
