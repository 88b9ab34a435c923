/*
 * Controls how ResourceBundle finds and builds bundles. Properties files are decoded as UTF-8.
 * Class bundles are created through their no-arg constructor. An optional fixed format list
 * replaces the default formats. The fallback-locale search can be switched off.
 * ResourceBundle.getBundle asks getFormats, calls newBundle for each candidate locale and format,
 * and consults getFallbackLocale when nothing was found.
 */
package de.bellero.adept2.util.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A {@link ResourceBundle.Control} with the following properties:
 * <ul>
 * <li>Properties bundles are always read as UTF-8.</li>
 * <li>If <code>noFallback</code> is set, a fallback {@link Locale} is never used, e.g., if the {@link ResourceBundle}
 * is missing for the given {@link Locale}.</li>
 * </ul>
 * 
 * @deprecated Scheduled for removal.
 */
@Deprecated(since = "11.0.0", forRemoval = true)
public class Utf8ResourceBundleControl extends ResourceBundle.Control {

    /**
     * Null means the superclass formats apply; otherwise an unmodifiable copy fixed at
     * construction.
     */
    protected final List<String> formats;
    protected final boolean noFallback;

    public Utf8ResourceBundleControl() {
        this(false);
    }

    public Utf8ResourceBundleControl(boolean noFallback) {
        formats = null;
        this.noFallback = noFallback;
    }

    public Utf8ResourceBundleControl(List<String> formats) {
        this(formats, false);
    }

    public Utf8ResourceBundleControl(List<String> formats, boolean noFallback) {
        // Copying detaches the list from later changes by the caller; a null list throws
        // NullPointerException here.
        this.formats = Collections.unmodifiableList(new ArrayList<>(formats));
        this.noFallback = noFallback;
    }

    @Override
    public List<String> getFormats(String baseName) {
        final List<String> ret;
        // A null baseName goes to the superclass, which throws NullPointerException for it, even
        // when custom formats are set.
        if (baseName == null || formats == null) {
            ret = super.getFormats(baseName);
        }
        else {
            ret = formats;
        }
        return ret;
    }

    // Loads properties bundles using UTF-8.
    @Override
    @SuppressWarnings("unchecked")
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
        throws IllegalAccessException, InstantiationException, IOException {

        // For example, base "msgs" and locale de_DE give "msgs_de_DE".
        String bundleName = toBundleName(baseName, locale);
        ResourceBundle bundle = null;
        if (format.equals("java.class")) {
            try {
                Class<? extends ResourceBundle> bundleClass = (Class<? extends ResourceBundle>) loader.loadClass(bundleName);

                // A registered resource bundle must be a subclass of
                // ResourceBundle and have a public no-arg constructor.
                if (ResourceBundle.class.isAssignableFrom(bundleClass)) {
                    // The class needs an accessible no-arg constructor; otherwise the declared
                    // IllegalAccessException or InstantiationException propagates.
                    bundle = bundleClass.newInstance();
                }
                else {
                    throw new ClassCastException(bundleClass.getName() + " cannot be cast to ResourceBundle");
                }
            }
            catch (ClassNotFoundException e) {
                // Ignore ClassNotFoundException; just try the next format
            }
        }
        else if (format.equals("java.properties")) {
            // The bundle name's dots become slashes, so "a.msgs_de" maps to
            // "a/msgs_de.properties".
            final String resourceName = toResourceName0(bundleName, "properties");
            if (resourceName != null) {
                InputStream stream = null;
                try {
                    // The lookup runs as a privileged action, and checked failures come back
                    // wrapped in PrivilegedActionException.
                    stream = AccessController.doPrivileged(new GetResource(loader, resourceName, reload));
                }
                catch (PrivilegedActionException e) {
                    // GetResource.run declares only IOException as a checked exception, so the
                    // wrapped cause is always one.
                    throw (IOException) e.getException();
                }
                if (stream != null) {
                    // Try-with-resources closes the reader, and with it the stream, after parsing,
                    // also when parsing fails.
                    try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                        bundle = new PropertyResourceBundle(reader);
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException("unknown format: " + format);
        }
        // Null tells ResourceBundle that this format found nothing, so the next format or
        // candidate is tried.
        return bundle;
    }

    // Returns null for bundle names containing a protocol, otherwise the resource name.
    private String toResourceName0(String bundleName, String suffix) {
        // application protocol check
        if (bundleName.contains("://")) {
            // Null makes the properties branch load nothing, so newBundle returns null for such
            // names.
            return null;
        }
        else {
            return toResourceName(bundleName, suffix);
        }
    }

    /**
     * Opens a resource stream for the privileged call. On reload it disables URL connection
     * caching, so changed content is read again.
     */
    private final static class GetResource implements PrivilegedExceptionAction<InputStream> {

        private final ClassLoader classLoader;
        private final String resourceName;
        private final boolean reload;

        GetResource(ClassLoader classLoader, String resourceName, boolean reload) {
            this.classLoader = classLoader;
            this.resourceName = resourceName;
            this.reload = reload;
        }

        @Override
        public InputStream run() throws IOException {
            InputStream is = null;
            if (reload) {
                URL url = classLoader.getResource(resourceName);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        // Disable caches to get fresh data for
                        // reloading.
                        connection.setUseCaches(false);
                        is = connection.getInputStream();
                    }
                }
            }
            else {
                is = classLoader.getResourceAsStream(resourceName);
            }
            return is;
        }
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        // Returning null ends the search at the requested locale instead of continuing with the
        // default locale; the null checks keep the NullPointerException the superclass raises for
        // null arguments.
        if (this.noFallback) {
            if (baseName == null || locale == null) {
                throw new NullPointerException();
            }
            return null;
        }
        else {
            return super.getFallbackLocale(baseName, locale);
        }
    }
}
