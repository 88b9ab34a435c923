package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.ArgChecks;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A caching API wrapper around Java's {@link ResourceBundle} API.
 *
 * @param <T>
 *            the type to provide
 */
public abstract class ResourceBundleProvider<T> implements Function<Locale, T> {

    /**
     * The Locale depending cache. It will be filled when the {@link #forLocale(Locale)} method is called.
     */
    protected final ConcurrentMap<Locale, T> cache;
    /**
     * The base name. It will be used when getting a {@link ResourceBundle} in the {@link #forLocale(Locale)} method.
     */
    protected final String baseName;
    /**
     * The class loader. It will be used when getting a {@link ResourceBundle} in the {@link #forLocale(Locale)} method.
     */
    protected final ClassLoader classLoader;
    /**
     * The control. It will be used when getting a {@link ResourceBundle} in the {@link #forLocale(Locale)} method.
     */
    protected final ResourceBundle.Control control;

    /**
     * Creates a new instance.
     * 
     * @param loadingClass
     *            used as a start point to find the message bundles
     * @param bundleFormat
     *            An optional list of strings that identify the formats to load resource bundles. If <code>null</code>
     *            the default format ("java.class", "java.properties") is used.
     */
    protected ResourceBundleProvider(Class<?> loadingClass, List<String> bundleFormat) {
        // Bundles are looked up under the loading class's full name with its class loader. For
        // example, class a.b.C reads a/b/C.properties, a/b/C_de.properties and so on.
        ArgChecks.notNull(loadingClass, "loadingClass");
        cache = new ConcurrentHashMap<>();
        baseName = loadingClass.getName();
        classLoader = loadingClass.getClassLoader();
        if (bundleFormat == null) {
            bundleFormat = ResourceBundle.Control.FORMAT_DEFAULT;
        }
        // The no-fallback control never tries the default locale when the requested one is
        // missing. Only the requested locale's candidate chain down to the base bundle is
        // searched.
        control = ResourceBundle.Control.getNoFallbackControl(bundleFormat);
    }

    /**
     * Returns the object for the given {@link Locale}.
     * <p>
     * The default locale will be used if <code>null</code> is passed in.
     * 
     * @param locale
     *            The locale.
     */
    public T forLocale(Locale locale) {
        if (locale == null) {
            // The cache key is the default locale at call time, so changing the default later
            // creates a separate entry.
            locale = Locale.getDefault();
        }
        T ret = cache.get(locale);
        if (ret == null) {
            // If no bundle is found at all, this throws MissingResourceException and nothing is
            // cached.
            ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, classLoader, control);
            ret = convert(locale, bundle);
            // Concurrent first calls may each load and convert a bundle. Only the first stored
            // value is kept, and it is returned to all of them.
            T ret2 = cache.putIfAbsent(locale, ret);
            // resolve multi-threading issues
            // e.g., keep one (and only one!) instance of each bundle:
            ret = (ret2 == null) ? ret : ret2;
        }
        return ret;
    }

    /**
     * Convert the resource bundle to the actual returned object value.
     * 
     * @param l
     *            The locale.
     * @param rb
     *            The locale's bundle.
     * @return the value to cache and return.
     */
    protected abstract T convert(Locale l, ResourceBundle rb);

    @Override
    public T apply(Locale l) {
        return forLocale(l);
    }
}
