package de.bellero.adept2.extensions.scripting.ext;

import de.bellero.adept2.extensions.scripting.common.LibDirAware;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Allows to load {@link ScriptingExtension}s based on a specific {@link ClassLoader}. They should subsequently be shutdown via
 * {@link #shutdown()}.
 */
public class ExtensionLoader {

	/**
	 * Each jar or directory on the class path can carry its own file of this name; all of them are
	 * read.
	 */
	protected static final String EXT_DEFINITION = "ScriptingExtension.properties";

	/**
	 * Suffix that marks a property whose value is an implementation class. Everything before it is
	 * the extension name.
	 */
	protected static final String IMPL_KEY = ".Implementation";

	protected final Logger logger;

	/**
	 * Extension name to instance. It is filled only during construction and emptied by shutdown().
	 */
	protected final Map<String, ScriptingExtension> extensions;

	/**
	 * @param libDir
	 *            should be the location of the ADEPT2 library files.
	 * @param logger
	 *            for logging
	 * @throws IOException
	 *             if some resources for the context class loader cannot be found
	 */
	public ExtensionLoader(String libDir, Logger logger) throws IOException {

		this(Thread.currentThread().getContextClassLoader(), libDir, logger);
	}

	/**
	 * @param classLoader
	 *            defines which script extensions are included
	 * @param libDir
	 *            should be the location of the ADEPT2 library files.
	 * @param logger
	 *            for logging
	 * @throws IOException
	 *             if some resources for the given {@code classLoader} cannot be found
	 */
	public ExtensionLoader(ClassLoader classLoader, String libDir, Logger logger) throws IOException {

		ArgChecks.notNull(classLoader, "classLoader");
		ArgChecks.notEmpty(libDir, "libDir");
		ArgChecks.notNull(logger, "logger");

		this.logger = logger;
		this.extensions = new HashMap<>();

		init(classLoader, libDir);
	}

	/**
	 * Reads every definition file visible to the class loader and instantiates each named class
	 * once. An unreadable file or a failing class is logged and skipped, never thrown. A failure
	 * caught by the outer handlers also skips the rest of that file's keys. A missing dependency
	 * (NoClassDefFoundError) only skips that one key.
	 */
	protected void init(ClassLoader classLoader, String libDir) throws IOException {

		Enumeration<URL> urls = classLoader.getResources(EXT_DEFINITION);

		String name = null;
		String clsName = null;
		// Remembers which file each name came from, for the conflict warning.
		Map<String, URL> loadedFromUrl = new HashMap<>();

		while (urls.hasMoreElements()) {

			URL extUrl = urls.nextElement();

			try {
				Configuration extDetails = ConfigurationTools.newPropertiesConfiguration(extUrl);

				Iterator<String> keys = extDetails.getKeys();
				while (keys.hasNext()) {

					String key = keys.next();

					// All keys with a pattern like <extensionName>.Implementation must contain the full classname as value.
					if (key.endsWith(IMPL_KEY)) {

						// For example, "mailer.Implementation" has length 21. Removing the
						// 15-character suffix leaves "mailer". A bare ".Implementation" key yields
						// an empty name.
						name = key.substring(0, key.length() - IMPL_KEY.length());
						clsName = extDetails.getString(key);

						// The first implementation registered under a name wins over a different
						// class of that name. A second file naming the same class is not rejected.
						// It creates a new instance, which replaces the stored one.
						ScriptingExtension alreadyRegisteredScriptingExtension = extensions.get(name);
						if (alreadyRegisteredScriptingExtension != null
						    && !alreadyRegisteredScriptingExtension.getClass().getName().equals(clsName)) {

							String msg = "The scripting extension name '%s' is used for at least two different implementations: '%s' (from '%s') and '%s' (from '%s'). One of them must use a different extension name.";
							msg = String.format(msg, name, alreadyRegisteredScriptingExtension.getClass().getName(),
							    loadedFromUrl.get(name), clsName, extUrl);
							logger.log(Level.WARNING, msg);
							continue;
						}

						// asSubclass throws ClassCastException for a class that is not a
						// ScriptingExtension. That case is logged as SEVERE below.
						Class<? extends ScriptingExtension> cls = classLoader.loadClass(clsName).asSubclass(ScriptingExtension.class);

						try {
							ScriptingExtension ext = cls.getDeclaredConstructor().newInstance();
							// The lib dir is set before the instance is stored, so every stored
							// extension already has it.
							if (ext instanceof LibDirAware) {
								((LibDirAware) ext).setLibDir(libDir);
							}
							extensions.put(name, ext);
							loadedFromUrl.put(name, extUrl);
						} catch (NoClassDefFoundError ex) {
							String msg = "Could not instantiate class '%s' of scripting extension '%s' from configuration file '%s'. It seems not all dependencies are available. Ignoring extension.";
							msg = String.format(msg, clsName, name, extUrl);
							logger.log(Level.INFO, msg, ex);
						}
					}
				}
			} catch (ConfigurationException ce) {
				String msg = "Could not load configuration file '%s' for scripting extension. Ignoring file.";
				logger.log(Level.INFO, String.format(msg, extUrl), ce);
			} catch (ClassNotFoundException cnfe) {
				String msg = "Could not load class '%s' for scripting extension '%s' from configuration file '%s'. Ignoring extension.";
				msg = String.format(msg, clsName, name, extUrl);
				logger.log(Level.INFO, msg, cnfe);
			} catch (NoSuchMethodException | IllegalAccessException e) {
				String msg = "Could not access constructor of class '%s' of scripting extension '%s' from configuration file '%s'. Ignoring extension.";
				msg = String.format(msg, clsName, name, extUrl);
				logger.log(Level.INFO, msg, e);
			} catch (InstantiationException | InvocationTargetException ie) {
				String msg = "Could not instantiate class '%s' of scripting extension '%s' from configuration file '%s'. Ignoring extension.";
				msg = String.format(msg, clsName, name, extUrl);
				logger.log(Level.INFO, msg, ie);
			} catch (ClassCastException ex) {
				String msg = "The class '%s' is not an implementation of %s. Ignoring extension.";
				msg = String.format(msg, clsName, ScriptingExtension.class.getSimpleName());
				logger.log(Level.SEVERE, msg, ex);
			}
		}
	}

	/**
	 * @return the available extensions.
	 */
	public Map<String, ScriptingExtension> getExtensions() {

		// Returns a copy, so callers cannot add to or remove from the registry.
		return new HashMap<>(extensions);
	}

	/**
	 * @param name
	 *            of the requested extension
	 * @return the requested extension if it could be found or null otherwise.
	 */
	public ScriptingExtension getExtension(String name) {

		return extensions.get(name);
	}

	/**
	 * Shutdown extension loader. Will call {@link ScriptingExtension#shutdown()} on every extension.
	 */
	public void shutdown() {

		// Each entry is removed only after its shutdown returns. If a shutdown throws, that
		// extension and all later ones stay registered.
		Iterator<Map.Entry<String, ScriptingExtension>> it = this.extensions.entrySet().iterator();
		while (it.hasNext()) {

			it.next().getValue().shutdown();
			it.remove();
		}
	}

	/**
	 * Returns the scripting extensions defined for a given {@link ActivityConfiguration}.
	 * 
	 * @param extLoader
	 *            an {@link ExtensionLoader} instance, which is used to obtain the extension instances.
	 * @param actConf
	 *            the activity configuration
	 * @param ignoreMissing
	 *            if set to {@code true}, missing extensions are simply skipped. Otherwise a {@link ScriptEnvironmentException} is
	 *            thrown.
	 * @return a Map or extension names to {@link ScriptingExtension} instances.
	 * @throws ScriptEnvironmentException
	 *             if {@code ignoreMissing = false} and if a configured scripting extension is not available or another problem
	 *             occurred.
	 */
	public static Map<String, ScriptingExtension> getScriptingExtensions(ExtensionLoader extLoader, ActivityConfiguration actConf, boolean ignoreMissing) throws ScriptEnvironmentException {

		// Returns an empty map when nothing is configured, or when the loader is null and
		// ignoreMissing is set.
		Map<String, ScriptingExtension> extensions = new HashMap<>();

		// Get configured extension ids.
		String extensionsString = actConf.getString("Extensions");
		if (StringTools.hasValue(extensionsString) && extLoader != null) {
			// There are ScriptingExtensions defined, so get the corresponding implementations from the ExtensionLoader.
			String[] extensionIds = extensionsString.trim().split("\\s*,\\s*");
			for (String extensionId : extensionIds) {
				extensionId = extensionId.trim();
				if (!extensionId.isEmpty()) { // In case of accidental comma ("xy,,abc").
					ScriptingExtension extension = extLoader.getExtension(extensionId);
					if (extension != null) {
						// Add extension under the declared scripting name.
						extensions.put(extensionId, extension);
					} else {
						// Throws at the first missing ID, so later IDs are not looked up. A
						// repeated ID maps to the same entry.
						if (!ignoreMissing) {
							String msg = "No scripting extension with ID '%s' found.";
							msg = String.format(msg, extensionId);
							throw new ScriptEnvironmentException(msg);
						}
					}
				}
			}
		} else if (extLoader == null && StringTools.hasValue(extensionsString) && !ignoreMissing) {
			String msg = "No extension loader provided but extension required.";
			throw new ScriptEnvironmentException(msg);
		}
		return extensions;
	}
}
