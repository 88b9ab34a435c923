package de.bellero.adept2.base.cluster;

import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class makes it easier to use a logger in the cluster bootstrap process.
 */
public final class ClusterTools {

	/** The configuration property key for the desired log level of logging the cluster bootstrap to the console {@value} . */
	public static final String KEY_CLUSTER_BOOTSTRAP_LOGGING = "arflow.logging.clusterbootstrap.level"; //$NON-NLS-1$

	/**
	 * Sets up a {@link ConsoleHandler console logger} for all specified classes to also get logs to the console during cluster
	 * bootstrap.
	 * 
	 * @param stringLevel
	 *            The level to set for the logger. If the value is no valid log level, uses the default and prints a warning to it.
	 * @param classes
	 *            The classes to set up loggers for.
	 * @return the first instantiated logger object.
	 */
	public static Logger setupClusterLogger(String stringLevel, Class<?>... classes) {
		String msg = null;
		Throwable t = null;
		Logger ret = null;

		// Default level, kept when no level is given or the given one cannot be parsed.
		Level level = Level.WARNING;
		if (ConfigurationTools.stringValid(stringLevel)) {
			try {
				level = Level.parse(stringLevel); // may result in IllegalArgumentException
			} catch (IllegalArgumentException iae) {
				// The warning is only recorded here and logged after the loop, because no logger
				// exists yet.
				t = iae;
				msg = "Invalid log level set for cluster bootstrap logger (%s). Using default log level %s."; //$NON-NLS-1$
				msg = String.format(msg, ClusterTools.KEY_CLUSTER_BOOTSTRAP_LOGGING, level);
			}
		}

		for (Class<?> cls : classes) {
			Logger logger = LoggerTools.getLogger(cls);
			logger.setLevel(level);
			// Every call adds a further console handler, so calling again for the same class
			// repeats each console line.
			Handler handler = new ConsoleHandler(); // to console
			handler.setLevel(level);
			logger.addHandler(handler);
			if (ret == null)
				ret = logger;
		}
		// With no classes there is no logger to report through, so null is returned and the
		// warning is dropped.
		if (t != null && ret != null) {
			ret.log(Level.WARNING, msg, t);
		}
		return ret;
	}

}
