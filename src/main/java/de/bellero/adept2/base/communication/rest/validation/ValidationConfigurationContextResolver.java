/*
 * Supplies Jersey's bean-validation configuration with a message interpolator fixed to one locale.
 * On the first call, the locale is read from the application property "ValidationLocale", falling
 * back to English, and then cached in the field. Each call builds a new ValidationConfig, but all
 * of them use the cached locale.
 */
package de.bellero.adept2.base.communication.rest.validation;

import java.util.Locale;
import java.util.Map;

import javax.validation.MessageInterpolator;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.server.validation.ValidationConfig;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;

/**
 * The ValidationConfigurationContextResolver updates the locale for
 * default error messages, according to the locale passed during application startup.
 * The default value is English.
 */
public class ValidationConfigurationContextResolver implements ContextResolver<ValidationConfig> {

    public static final String VALIDATION_LOCALE = "ValidationLocale";

    @javax.ws.rs.core.Context
    protected Application app;

    protected Locale locale;

    @Override
    public ValidationConfig getContext(Class<?> type) {
        ValidationConfig ret = new ValidationConfig();
        if (this.locale == null) {
            Map<String, Object> properties = this.app.getProperties();
            // The property must hold a Locale object; another type makes this cast fail.
            this.locale = (Locale) properties.get(VALIDATION_LOCALE);
            if (this.locale == null) {
                this.locale = Locale.ENGLISH;
            }
        }
        ret.messageInterpolator(new LocaleSpecificMessageInterpolator(locale));
        return ret;
    }

    protected static class LocaleSpecificMessageInterpolator extends ResourceBundleMessageInterpolator {

        protected final Locale locale;

        protected LocaleSpecificMessageInterpolator(Locale locale) {
            this.locale = locale;
        }

        @Override
        public String interpolate(String message, MessageInterpolator.Context context) {
            // The fixed locale replaces the default locale that the one-locale interpolate would
            // otherwise use.
            return super.interpolate(message, context, this.locale);
        }
    }
}
