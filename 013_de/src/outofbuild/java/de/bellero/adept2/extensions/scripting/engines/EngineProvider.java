/*
 * Builds a name-keyed registry of script engine adapters and their wizard support once, inside the
 * constructor. It probes the class loader for the BeanShell, Groovy and Rhino marker classes and
 * loads each matching adapter by reflection. It then adds one JSR-223 adapter per
 * ScriptEngineManager factory unless that factory already lists the name of a registered adapter.
 * Once both maps are complete, libDir is handed to every LibDirAware adapter; after that the maps
 * only change through the protected fields, and the getters return read-only views or single
 * lookups.
 */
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
import de.bellero.adept2.util.LoggerTools;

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
 * This class provides access to all registered ScriptEngineAdapters that are
 * available in the classpath.
 */
public class EngineProvider {

    /**
     * Used for the class probes, for loading the specific adapters and as the loader given to
     * every JSR-223 adapter.
     */
    private final ClassLoader classLoader;

    private final Logger logger;

    /**
     * Available script engine adapters mapped to their script engine name.
     */
    protected final Map<String, ScriptEngineAdapter> adapters;

    /**
     * Available wizard support.
     */
    protected final Map<String, ScriptWizardSupport> wizardSupport;

    public EngineProvider(String libDir, Logger logger) {
        this(libDir, null, logger);
    }

    public EngineProvider(String libDir, ClassLoader classLoader, Logger logger) {
        ArgChecks.notNull(libDir, "libDir");
        // When no class loader is passed, the loader that loaded EngineProvider is used.
        this.classLoader = classLoader != null ? classLoader : this.getClass().getClassLoader();
        this.logger = ArgChecks.notNull(logger, "logger");

        // 4 is only the initial capacity; the maps grow with the number of JSR-223 factories
        // found.
        this.adapters = new HashMap<>(4);
        this.wizardSupport = new HashMap<>(4);

        // register adapters

        if (classFound("bsh.Interpreter")) {
            // The probe only checks that the engine library is present; the adapter class itself
            // is loaded by name in loadScriptEngineAdapter.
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

        Jsr223ScriptWizardSupport jsr223WizardSupport = new Jsr223ScriptWizardSupport();
        // The no-argument ScriptEngineManager finds factories through the thread context class
        // loader, not through this.classLoader.
        ScriptEngineManager engineManager = new ScriptEngineManager();
        for (ScriptEngineFactory factory : engineManager.getEngineFactories()) {
            List<String> engineShortNames = factory.getNames();

            // do not load JSR-223 if there is a specific adapter available
            boolean foundOverride = false;
            // A factory is skipped when any of its names equals a registered key, for example a
            // factory named "groovy" once the Groovy adapter is present. JSR-223 keys carry the
            // "jsr223-" prefix, so they only match a factory that lists such a name.
            for (String adapterName : adapters.keySet()) {
                if (engineShortNames.contains(adapterName)) {
                    foundOverride = true;
                    break;
                }
            }

            if (!foundOverride) {
                // use the first name if there are several
                String engineName = "jsr223-" + engineShortNames.get(0);

                // All JSR-223 entries share one Jsr223ScriptWizardSupport instance.
                adapters.put(engineName, new Jsr223ScriptEngineAdapter(this.classLoader, logger, factory));
                wizardSupport.put(engineName, jsr223WizardSupport);
            }
        }

        // apply lib dir

        this.adapters.values().forEach(adapter -> {
            // Runs after all registration, so specific and JSR-223 adapters both receive libDir.
            if (adapter instanceof LibDirAware) {
                ((LibDirAware) adapter).setLibDir(libDir);
            }
        });
    }

    /**
     * Returns an unmodifiable map with all available script engine adapters.
     *
     * @return available script engine adapters mapped to their script engine name
     */
    public Map<String, ScriptEngineAdapter> getScriptEngineAdapters() {
        // The view rejects changes but still reflects any later changes made to the protected map.
        return Collections.unmodifiableMap(adapters);
    }

    /**
     * Returns the script engine adapter for the specified scripting engine name or
     * <code>null</code> it does not exists.
     *
     * @param name the name of the scripting engine
     *
     * @return the script engine adapter or <code>null</code>
     */
    public ScriptEngineAdapter getScriptEngineAdapter(String name) {
        return adapters.get(name);
    }

    /**
     * Returns an unmodifiable map with all available script wizard support
     * implementations.
     *
     * @return available script wizard support implementations mapped to their
     *         script engine name
     */
    public Map<String, ScriptWizardSupport> getScriptWizardSupport() {
        return Collections.unmodifiableMap(wizardSupport);
    }

    /**
     * Returns the script wizard support for the specified scripting engine name or
     * <code>null</code> it does not exists.
     *
     * @param name the name of the scripting engine
     *
     * @return the script wizard support or <code>null</code>
     */
    public ScriptWizardSupport getScriptWizardSupport(String name) {
        return wizardSupport.get(name);
    }

    private boolean classFound(String className) {
        try {
            // initialize is false, so only presence is checked and the class's static initialisers
            // do not run.
            Class.forName(className, false, classLoader);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private boolean loadScriptEngineAdapter(String engineName, String implementationClass) {
        try {
            Class<?> loadClass = classLoader.loadClass(implementationClass);
            // The adapter needs a public constructor taking (ClassLoader, Logger), because
            // getConstructor only finds public constructors.
            ScriptEngineAdapter scriptEngineAdapter = (ScriptEngineAdapter) loadClass.getConstructor(ClassLoader.class, Logger.class).newInstance(classLoader, logger);

            adapters.put(engineName, scriptEngineAdapter);

            return true;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException ex) {
            String msg = "Failed to load ScriptEngineAdapter implementation '%s'.";
            msg = String.format(msg, implementationClass);
            // Logged through LoggerTools rather than the injected logger, and the engine is then
            // left out of adapters.
            LoggerTools.getLogger(getClass()).log(Level.SEVERE, msg, ex);

            return false;
        }
    }
}
