/*
 * Derives from a property map where the configuration lives. It holds two ordered lists of
 * directory URLs, split around the provided configuration, plus the runtime configuration
 * directory and the bundle and debug flags. All values are computed once in the constructor via
 * initialiseConfDirs and are only read afterwards. Directories come either from the ';'-separated
 * URL property or, when that is empty, from the path-separated directory property plus an optional
 * hidden directory in the user's home.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides the properties a {@link ConfigurationManager} needs to find the configuration, read from a map of
 * properties (usually the system properties):
 * <ul>
 * <li><tt>arflow.confurl</tt>: URLs of configuration directories, separated by ';'. The entry
 * {@value ConfigurationConstants#CONFIG_PROVIDED_POSITION} marks where a provided configuration ranks: directories before
 * it take precedence over the provided configuration, directories after it don't. Without the mark, the provided
 * configuration takes precedence over all directories.</li>
 * <li><tt>arflow.confdir</tt>: configuration directories, separated by the path separator of the platform, used where
 * no URL is given (default <tt>./conf</tt>); the directory <tt>.bellero</tt> in the home of the user is added last if
 * it exists.</li>
 * <li><tt>arflow.confdir.runtime</tt>: directory of the runtime configuration files (default: the first configuration
 * directory).</li>
 * <li><tt>arflow.configuration.bundle</tt>: whether the configuration bundled in the class path is loaded.</li>
 * <li><tt>arflow.debug.configuration</tt>: whether the loaded configuration is dumped to the log.</li>
 * </ul>
 * plus the directories and variables of {@link PropertyProvider}.
 */
public class ConfigurationPropertyProvider extends PropertyProvider {

    /**
     * Directories that outrank a provided configuration; filled only when the URL list contains
     * the mark.
     */
    private List<URL> beforeConfDirs;

    private List<URL> afterConfDirs;

    private File runtimeConfDir;

    /**
     * Stays null when bundle loading is off; it is the empty string when bundle loading is on but
     * no sub directory was given.
     */
    private String bundleConfigSubdir;

    private boolean debugConfig;

    private final boolean useDefDsForRtConf;

    /**
     * Reads the given system properties; the runtime configurations are read from the default data source where the
     * root configuration names one.
     */
    public ConfigurationPropertyProvider(Map<String, String> properties) throws ConfigurationException {
        // Treats the map as this JVM's properties and passes no bundle sub directory.
        this(properties, true, true);
    }

    /**
     * @param systemProperties
     *        Whether the properties are the ones of this JVM, which then also set {@link SystemProperties}.
     * @param useDefDsForRtConf
     *        Whether the runtime configurations are read from the data source that the root configuration names
     *        (<tt>Instances.JDBCDataSource</tt>) instead of from files.
     */
    public ConfigurationPropertyProvider(Map<String, String> properties, boolean systemProperties, boolean useDefDsForRtConf)
            throws ConfigurationException {
        this(properties, null, systemProperties, useDefDsForRtConf);
    }

    /**
     * @param bundleConfigSubdir
     *        The sub directory of the bundled configuration to load (if the bundle is loaded at all).
     */
    public ConfigurationPropertyProvider(Map<String, String> properties, String bundleConfigSubdir, boolean useDefDsForRtConf)
            throws ConfigurationException {
        this(properties, bundleConfigSubdir, true, useDefDsForRtConf);
    }

    private ConfigurationPropertyProvider(Map<String, String> properties, String bundleConfigSubdir, boolean systemProperties,
            boolean useDefDsForRtConf) throws ConfigurationException {
        // The parent receives the same map first; the logger used below for the home directory
        // message comes from the parent.
        super(properties);
        this.useDefDsForRtConf = useDefDsForRtConf;
        if (systemProperties) {
            // Only for maps that are this JVM's properties, so that a foreign map never overwrites
            // the global SystemProperties.
            SystemProperties.initialise(properties);
        }
        initialiseConfDirs(properties, bundleConfigSubdir);
    }

    private void initialiseConfDirs(Map<String, String> properties, String subdir) throws ConfigurationException {
        List<URL> before = new ArrayList<>();
        List<URL> after = new ArrayList<>();
        File firstDir = null;

        // Two passes over the URL list: the first only finds whether the mark occurs, which picks
        // the list that entries before it go into. With "a;<mark>;b", a goes to before and b to
        // after; with "a;b", both go to after.
        String confUrls = properties.get("arflow.confurl");
        if (StringTools.hasValue(confUrls)) {
            // Without the mark all directories rank after the provided configuration.
            boolean hasMark = false;
            for (String url : confUrls.split(";")) {
                if (ConfigurationConstants.CONFIG_PROVIDED_POSITION.equals(url.trim())) {
                    hasMark = true;
                }
            }
            List<URL> current = hasMark ? before : after;
            for (String url : confUrls.split(";")) {
                url = url.trim();
                // Skips blanks, such as the one left by a trailing ';'.
                if (url.isEmpty()) {
                    continue;
                }
                if (ConfigurationConstants.CONFIG_PROVIDED_POSITION.equals(url)) {
                    current = after;
                    continue;
                }
                URL dirUrl = toDirectoryUrl(url);
                current.add(dirUrl);
                // The runtime directory default is taken from the first file URL only; http and
                // similar URLs never set it.
                if (firstDir == null && "file".equalsIgnoreCase(dirUrl.getProtocol())) {
                    try {
                        // An opaque URL such as "file:conf/" has no path, only a scheme-specific part.
                        URI dirUri = dirUrl.toURI();
                        firstDir = new File(dirUri.isOpaque() ? dirUri.getSchemeSpecificPart() : dirUri.getPath());
                    } catch (URISyntaxException use) {
                        // Falls back to the raw URL path when the URL cannot be turned into a URI.
                        firstDir = new File(dirUrl.getPath());
                    }
                }
            }
        } else {
            String confDirs = properties.get("arflow.confdir");
            if (!StringTools.hasValue(confDirs)) {
                confDirs = "./conf";
            }
            // The default "./conf" applies only when the directory property is absent or has no
            // value. Every non-blank entry becomes an absolute file URL in the after list.
            for (String dir : confDirs.split(File.pathSeparator)) {
                if (!dir.trim().isEmpty()) {
                    File f = new File(dir.trim());
                    if (firstDir == null) {
                        firstDir = f;
                    }
                    after.add(toUrl(f));
                }
            }
            // The home directory is read from the given map, not from the JVM, and its hidden
            // directory is added last, and only if it exists as a directory.
            String home = properties.get("user.home");
            if (home != null) {
                File userConfDir = new File(home, ".bellero");
                if (userConfDir.isDirectory()) {
                    logger.info(String.format("Adding user configuration directory ('%1$s').", userConfDir.getAbsolutePath()));
                    after.add(toUrl(userConfDir));
                }
            }
        }
        // The lists are wrapped read-only, so the getters can hand them out directly.
        this.beforeConfDirs = Collections.unmodifiableList(before);
        this.afterConfDirs = Collections.unmodifiableList(after);

        String runtimeDir = properties.get("arflow.confdir.runtime");
        if (StringTools.hasValue(runtimeDir)) {
            this.runtimeConfDir = new File(runtimeDir);
        } else {
            // When no file directory was found, e.g. when only http URLs were given, "./conf" is
            // used.
            this.runtimeConfDir = firstDir != null ? firstDir : new File("./conf");
        }

        // Boolean.parseBoolean yields false for a missing value, so bundleConfigSubdir then stays
        // null.
        if (Boolean.parseBoolean(properties.get("arflow.configuration.bundle"))) {
            this.bundleConfigSubdir = subdir != null ? subdir : "";
        }
        this.debugConfig = Boolean.parseBoolean(properties.get("arflow.debug.configuration"));
    }

    /**
     * Appending '/' turns "file:/opt/conf" into "file:/opt/conf/". A string that is not a URL,
     * such as "conf", falls back to a file path built from the original, unslashed text.
     */
    private static URL toDirectoryUrl(String url) throws ConfigurationException {
        // A directory URL must end with '/' so that files are resolved within it.
        String u = url.endsWith("/") ? url : url + "/";
        try {
            return new URL(u);
        } catch (MalformedURLException mue) {
            // Not a URL: taken as a file path.
            return toUrl(new File(url));
        }
    }

    /**
     * Relative paths are made absolute against the working directory before conversion.
     */
    private static URL toUrl(File dir) throws ConfigurationException {
        try {
            return dir.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException mue) {
            throw new ConfigurationException(String.format("The configuration directory '%s' is no valid path.", dir), mue);
        }
    }

    /**
     * @return All configuration directories, the ones ranking before the provided configuration first.
     */
    public List<URL> getConfDirs() {
        // Builds a new list on each call, before entries first, so callers may change the result.
        List<URL> ret = new ArrayList<>(beforeConfDirs);
        ret.addAll(afterConfDirs);
        return ret;
    }

    /**
     * @return The configuration directories that take precedence over a provided configuration.
     */
    public List<URL> getBeforeConfDirs() {
        return beforeConfDirs;
    }

    /**
     * @return The configuration directories that a provided configuration takes precedence over.
     */
    public List<URL> getAfterConfDirs() {
        return afterConfDirs;
    }

    /**
     * @return The directory of the runtime configuration files.
     */
    public File getRuntimeConfDir() {
        return runtimeConfDir;
    }

    /**
     * @return The sub directory of the bundled configuration to load, or <tt>null</tt> if no bundled configuration is
     *         loaded.
     */
    public String getBundleConfigSubdir() {
        return bundleConfigSubdir;
    }

    public boolean getDebugConfig() {
        return debugConfig;
    }

    public boolean getUseDefDsForRtConf() {
        return useDefDsForRtConf;
    }
}
