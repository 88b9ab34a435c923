package de.bellero.adept2.extensions.scripting.engines;

import de.bellero.adept2.extensions.scripting.common.LibDirAware;
import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.engines.bsh.BshScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.engines.groovy.GroovyScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.engines.javascript.JavaScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.engines.jsr223.Jsr223ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.engines.jsr223.Jsr223ScriptWizardSupport;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/**
 * This component loads and provides instances of {@code ScriptEngineAdapter} implementations. In general, {@code ScriptEngineAdapter} implementations are optional and this
 * component will only load available implementations.
 */
public class EngineProvider implements Closeable {

	private final ClassLoader classLoader;
	private final Logger logger;
	protected final Map<String, ScriptEngineAdapter> adapters;
	protected final Map<String, ScriptWizardSupport> wizardSupport;
	protected transient Cleanup<IOException> cleanup;

	/**
	 * Creates a new instance.
	 *
	 * @param libDir absolute lib dir of the installed scripting app
	 * @param logger the logger for the engine adapters
	 */
	public EngineProvider(String libDir, Logger logger) {
		this(libDir, null, logger);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param libDir      absolute suffix of lib dir
	 * @param classLoader the classLoader used to load the adapter classes and will be passed to adapters
	 * @param logger      the logger for the engine adapters
	 */
	public EngineProvider(String libDir, ClassLoader classLoader, Logger logger) {
		ArgChecks.notNull(libDir, "libDir");
		this.classLoader = classLoader != null ? classLoader : getClass().getClassLoader();
		this.logger = ArgChecks.notNull(logger, "logger");

		adapters = new HashMap<>(4);
		wizardSupport = new HashMap<>(4);

		// Dedicated adapters are only registered when their library class can be loaded, so a
		// missing library just leaves that language out.
		if (classFound("bsh.Interpreter")) {
			// This must run before the JSR-223 loop below, because that loop skips any factory
			// whose names include a key already in adapters.
			loadScriptEngineAdapter("bsh", "de.bellero.adept2.extensions.scripting.engines.bsh.BshScriptEngineAdapter");
			wizardSupport.put("bsh", new BshScriptWizardSupport());
		}
		if (classFound("groovy.lang.GroovySystem")) {
			loadScriptEngineAdapter("groovy", "de.bellero.adept2.extensions.scripting.engines.groovy.GroovyScriptEngineAdapter");
			wizardSupport.put("groovy", new GroovyScriptWizardSupport());
		}
		if (classFound("org.mozilla.javascript.Context")) {
			loadScriptEngineAdapter("javascript", "de.bellero.adept2.extensions.scripting.engines.javascript.JavaScriptEngineAdapter");
			wizardSupport.put("javascript", new JavaScriptWizardSupport());
		}

		// register JSR-223 engines not already covered by a dedicated adapter
		Jsr223ScriptWizardSupport jsr223WizardSupport = new Jsr223ScriptWizardSupport();
		ScriptEngineManager engineManager = new ScriptEngineManager();
		// Labelled so the inner check can skip the whole factory: a factory that also answers to
		// "groovy" is not added again when the dedicated Groovy adapter loaded.
		engines:
		for (ScriptEngineFactory factory : engineManager.getEngineFactories()) {
			List<String> engineShortNames = factory.getNames();
			for (String adapterName : adapters.keySet()) {
				if (engineShortNames.contains(adapterName)) {
					continue engines;
				}
			}
			// Requires at least one name per factory, since get(0) throws on an empty list. The
			// first name is the key suffix: a factory named "python" first becomes
			// "jsr223-python".
			String engineName = new StringBuilder("jsr223-").append(engineShortNames.get(0)).toString();

			// Two factories with the same first name share one key, and the later one replaces the
			// earlier. All JSR-223 entries share one wizard support instance.
			adapters.put(engineName, new Jsr223ScriptEngineAdapter(this.classLoader, logger, factory));
			wizardSupport.put(engineName, jsr223WizardSupport);
		}

		// set lib dir location in all adapters that involve lib files
		adapters.values().forEach(adapter -> {
			if (adapter instanceof LibDirAware) {
				((LibDirAware) adapter).setLibDir(libDir);
			}
		});

		cleanup = Cleanup.register(this, IOException.class);
		// Closing this provider closes every adapter in the map, reached through the map's live
		// values view.
		cleanup.addTask(new Cleanup.CollectionCloseTask("EngineProviderClosing", logger, adapters.values()));
	}


	/**
	 * Gets an immutable view on all successfully loaded {@code ScriptEngineAdapter} implementations instances. Note that depending on the classpath, not all implementations might
	 * be available.
	 *
	 * @return the list of all successfully loaded {@code ScriptEngineAdapter} implementations
	 */
	public Map<String, ScriptEngineAdapter> getScriptEngineAdapters() {
		// Read-only view that reflects the underlying map rather than a snapshot.
		return Collections.unmodifiableMap(adapters);
	}

	/**
	 * Gets the a ScriptEngineAdapter.
	 *
	 * @param name the name of the engine (key from configuration)
	 * @return a ScriptEngineAdapter
	 */
	public ScriptEngineAdapter getScriptEngineAdapter(String name) {
		// Returns null for a name with no loaded adapter.
		return adapters.get(name);
	}

	/**
	 * Gets an immutable view on all successfully loaded {@code ScriptWizardSupport} implementations instances. Note that depending on the classpath, not all implementations might
	 * be available.
	 *
	 * @return the list of all successfully loaded {@code ScriptWizardSupport} implementations
	 */
	public Map<String, ScriptWizardSupport> getScriptWizardSupport() {
		return Collections.unmodifiableMap(wizardSupport);
	}

	/**
	 * Gets the a ScriptWizardSupport.
	 *
	 * @param name the name of the engine (key from configuration)
	 * @return a ScriptWizardSupport
	 */
	public ScriptWizardSupport getScriptWizardSupport(String name) {
		return wizardSupport.get(name);
	}

	/**
	 * Check if a specific class is available
	 *
	 * @param className full class name
	 * @return true if class found, otherwise false
	 */
	private boolean classFound(String className) {
		try {
			// Passing false checks presence without running the class's static initialisers.
			Class.forName(className, false, classLoader);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Load a ScriptEngineAdapter with reflection
	 *
	 * @param engineName        name of the scripting engine
	 * @param implementationClass implementation class of the ScriptEngineAdapter
	 * @return true if loading succeeded, otherwise false
	 */
	private boolean loadScriptEngineAdapter(String engineName, String implementationClass) {
		try {
			// The cast is unchecked. A class that does not implement ScriptEngineAdapter fails
			// only when the new instance is assigned, with a ClassCastException caught below.
			@SuppressWarnings("unchecked") Class<? extends ScriptEngineAdapter> loadClass = (Class<? extends ScriptEngineAdapter>)
					classLoader.loadClass(implementationClass);
			// The adapter class needs a public constructor taking (ClassLoader, Logger).
			ScriptEngineAdapter scriptEngineAdapter = loadClass.getConstructor(ClassLoader.class, Logger.class).newInstance(classLoader, logger);
			adapters.put(engineName, scriptEngineAdapter);
			return true;
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException ex) {
			String msg = "Failed to load ScriptEngineAdapter implementation '%s'.";
			msg = String.format(msg, implementationClass);
			LoggerTools.getLogger(getClass()).log(Level.SEVERE, msg, ex);
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		cleanup.clean();
	}

}
