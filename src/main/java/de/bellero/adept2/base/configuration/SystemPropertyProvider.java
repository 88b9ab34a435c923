/*
 * Feeds the JVM's system properties, optionally overlaid with values from the caller, into a
 * ConfigurationPropertyProvider as a string map. The map is a snapshot taken when the constructor
 * runs, so later System.setProperty calls are not seen.
 */
package de.bellero.adept2.base.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link ConfigurationPropertyProvider} reading the system properties of this JVM.
 */
public class SystemPropertyProvider extends ConfigurationPropertyProvider {

    /**
     * @see ConfigurationPropertyProvider#ConfigurationPropertyProvider(Map, boolean, boolean)
     */
    public SystemPropertyProvider(boolean systemProperties, boolean useDefDsForRtConf) throws ConfigurationException {
        // Passing null skips the overlay; both flags go unchanged to the superclass.
        super(systemProperties(null), systemProperties, useDefDsForRtConf);
    }

    /**
     * Reads the runtime configurations from the data source that the root configuration names.
     *
     * @see #SystemPropertyProvider(boolean, boolean)
     */
    public SystemPropertyProvider(boolean systemProperties) throws ConfigurationException {
        this(systemProperties, true);
    }

    /**
     * @param properties
     *        Properties that replace system properties of the same name.
     */
    public SystemPropertyProvider(Map<String, String> properties) throws ConfigurationException {
        super(systemProperties(properties));
    }

    /**
     * Only properties whose key and value are both strings are copied, because stringPropertyNames
     * returns just those; entries in overrides replace copied values with the same key.
     */
    private static Map<String, String> systemProperties(Map<String, String> overrides) {
        Map<String, String> ret = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            ret.put(name, System.getProperty(name));
        }
        if (overrides != null) {
            ret.putAll(overrides);
        }
        return ret;
    }
}
