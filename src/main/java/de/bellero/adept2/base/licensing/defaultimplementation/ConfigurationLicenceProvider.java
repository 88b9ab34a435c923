/*
 * Reads the licence and activation documents from the configuration, each as a Base64 string that
 * is decoded to UTF-8 text.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.configuration2.Configuration;

/**
 * Provides the licence and the activation data that the configuration of the licence manager holds
 * ({@value DefaultLicenceManager#CONF_LICENCE_BASE64}, {@value DefaultLicenceManager#CONF_ACTIVATION_DATA_BASE64}: the
 * XML documents as UTF-8, Base64-encoded, possibly in lines). {@link LicenceLoader} calls <tt>loadLicence</tt> and
 * <tt>loadActivation</tt> and verifies what they return.
 */
class ConfigurationLicenceProvider {

    private final Configuration configuration;

    ConfigurationLicenceProvider(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return The licence XML, or <tt>null</tt> if none is configured.
     */
    public String loadLicence() {
        return decode(DefaultLicenceManager.CONF_LICENCE_BASE64);
    }

    /**
     * @return The activation XML, or <tt>null</tt> if none is configured.
     */
    public String loadActivation() {
        return decode(DefaultLicenceManager.CONF_ACTIVATION_DATA_BASE64);
    }

    private String decode(String key) {
        // A missing key yields null here instead of an exception.
        String value = configuration.getString(key, null);
        // A blank value counts as not configured, so callers get null both for an absent key and
        // for whitespace.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // The MIME decoder skips line separators, so the value may be split over lines; characters
        // outside the Base64 alphabet are skipped as well, and malformed padding throws
        // IllegalArgumentException.
        return new String(Base64.getMimeDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }
}
