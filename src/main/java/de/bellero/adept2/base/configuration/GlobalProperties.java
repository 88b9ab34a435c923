/*
 * Static accessors for two JVM-wide values: the fixed UTF-8 charset and the operating system name,
 * which is read from the system properties on each call.
 */
package de.bellero.adept2.base.configuration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Properties of the JVM that the whole platform uses.
 */
public final class GlobalProperties {

    private GlobalProperties() {
    }

    /**
     * @return The charset UTF-8.
     */
    public static Charset getUtf8Charset() {
        return StandardCharsets.UTF_8;
    }

    /**
     * @return The name of the operating system (system property <tt>os.name</tt>), or an empty string.
     */
    public static String getOsName() {
        // With the empty-string default, callers never get null, even when os.name is unset.
        return System.getProperty("os.name", "");
    }
}
