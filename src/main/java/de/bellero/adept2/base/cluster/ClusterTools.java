package de.bellero.adept2.base.cluster;

import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Convenience methods for implementation of the cluster service.
 * 
 */
public final class ClusterTools {

	/**
	 * Keeps strong references to the configured loggers. java.util.logging holds loggers only
	 * weakly, so without this a logger could be collected and lose its level and handler.
	 */
	private static final Collection<Logger> configuredLogger = new HashSet<>();

	public static final String KEY_CLUSTER_BOOTSTRAP_LOGGING = "arflow.logging.clusterbootstrap.level";

	public static final String KEY_SERVICE_AVAILABILITY_POOL_SIZE = "arflow.polling.serviceavailability.poolsize";

	public static final String KEY_SERVICE_AVAILABILITY_POLL_RATE = "arflow.polling.serviceavailability.pollrate";

	/**
	 * Sets up the level of the passed class's loggers configured as defined by {@link #KEY_CLUSTER_BOOTSTRAP_LOGGING}. If
	 * not present or not parsable, the {@code WARNING} level is used. If multiple classes are given, all their loggers
	 * are configured and this method may be called multiple times with possibly distinct log levels configurations.
	 * 
	 * The first logger configured using this method is returned.
	 * 
	 * @param classes The classes to derive the logger names from.
	 * @return The first logger configured using this method.
	 */
	public static Logger setupClusterLogger(Class<?>... classes) {
		String msg = null;
		Throwable t = null;
		Logger ret = null;

		String stringLevel = System.getProperty(KEY_CLUSTER_BOOTSTRAP_LOGGING);
		// Used when the property is missing or is not a valid level name.
		Level level = Level.WARNING;
		if (ConfigurationTools.stringValid(stringLevel)) {
			try {
				level = Level.parse(stringLevel);
			}
			catch (IllegalArgumentException iae) {
				t = iae;
				msg = "Invalid log level set for cluster bootstrap logger (%s). Using default log level %s.";
				msg = String.format(msg, KEY_CLUSTER_BOOTSTRAP_LOGGING, level);
			}
		}

		for (Class<?> cls : classes) {
			Logger logger = LoggerTools.getLogger(cls);
			logger.setLevel(level);
			// Every call adds another console handler, so a logger configured twice writes each
			// record twice.
			Handler handler = new ConsoleHandler();
			handler.setLevel(level);
			logger.addHandler(handler);
			if (ret == null) {
				ret = logger;
			}
			configuredLogger.add(logger);
		}

		// Log the invalid level only after a logger has been configured.
		if (t != null && ret != null) {
			ret.log(Level.WARNING, msg, t);
		}

		return ret;
	}

	/**
	 * The pool size and poll rate configured by the respective system properties, defaulting to 3 and 20000
	 * respectively.
	 * 
	 * @return The pool size and poll rate configured by the respective system properties.
	 */
	public static Pair<Integer, Long> getServiceAvailConfiguration() {
		// A non-numeric value throws NumberFormatException. A missing property gives 3 and 20000.
		int ret1 = Optional.ofNullable(System.getProperty(KEY_SERVICE_AVAILABILITY_POOL_SIZE)).map(Integer::parseInt)
				.orElse(3);

		long ret2 = Optional.ofNullable(System.getProperty(KEY_SERVICE_AVAILABILITY_POLL_RATE)).map(Long::parseLong)
				.orElse(20000l);
		
		return new Pair<>(ret1, ret2);
	}

}
