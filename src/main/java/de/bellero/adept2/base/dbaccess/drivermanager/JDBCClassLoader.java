/*
 * Builds one class loader per library directory and makes each of them define its own private copy
 * of the driver manager implementation class, instead of sharing the copy that the parent loader
 * would return. getInstance caches loaders by the exact libDir string and creates them in a
 * privileged action. The class path is the lib dir's "jdbc4" folder plus every ".jar" file in it.
 * loadClass intercepts the one implementation name, reads the class bytes through the normal
 * resource lookup (parent first, then this loader's URLs) and defines them here.
 * getJDBCDriverManager then instantiates that class reflectively once per loader. Because this
 * loader is the defining loader, every class the implementation references is resolved through
 * this loader and its jars.
 */
package de.bellero.adept2.base.dbaccess.drivermanager;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class loader for the JDBC drivers in the lib/jdbc4 directory which defines its own copy of the
 * driver manager implementation.
 *
 */
class JDBCClassLoader extends URLClassLoader {

    /**
     * Compared as a plain string in loadClass, so this must stay equal to the implementation's
     * fully qualified name.
     */
    private static final String DRIVER_MANAGER_IMPL = "de.bellero.adept2.base.dbaccess.drivermanager.DriverManagerImpl";

    /**
     * Resource path of that class, e.g.
     * "de/bellero/adept2/base/dbaccess/drivermanager/DriverManagerImpl.class".
     */
    private static final String DRIVER_MANAGER_IMPL_PATH = DRIVER_MANAGER_IMPL.replace('.', '/') + ".class";

    /**
     * Creating a class loader can require a permission under a security manager, so construction
     * is wrapped here and run through AccessController.doPrivileged.
     */
    private static class JDBCClassLoaderPrivilegedAction implements PrivilegedAction<JDBCClassLoader> {

        protected final String libDir;

        protected final ClassLoader parent;

        JDBCClassLoaderPrivilegedAction(String libDir, ClassLoader parent) {
            this.libDir = libDir;
            this.parent = parent;
        }

        @Override
        public JDBCClassLoader run() {
            return new JDBCClassLoader(libDir, parent);
        }

    }

    /**
     * Keyed by the libDir string exactly as passed, so two spellings of the same directory yield
     * two loaders. Entries are never removed. Access is guarded by the synchronized getInstance.
     */
    private static Map<String, JDBCClassLoader> classLoaders = new HashMap<>();

    /**
     * Set lazily by getJDBCDriverManager and then reused, one instance per loader.
     */
    private DriverManager jdbcDriverManager;

    JDBCClassLoader(String libDir, ClassLoader parent) {
        super(prepareClassPath(libDir), parent);
    }

    /**
     * For libDir "/opt/app/lib" the result is the URL of "/opt/app/lib/jdbc4" followed by each jar
     * in it. If that folder is missing, the array is empty, and the parent alone supplies classes
     * and the implementation's bytes.
     */
    private static URL[] prepareClassPath(String libDir) {
        List<URL> urls = new ArrayList<>();

        File jdbcLibDir = new File(libDir, "jdbc4").getAbsoluteFile();

        try {
            if (jdbcLibDir.isDirectory()) {
                urls.add(jdbcLibDir.toURI().toURL());
                addJars(jdbcLibDir, urls);
            } else {
                String msg = "The lib/jdbc4 directory ('%s') could not be found. Trying to find class file of '%s' via parent classloader and load it with this classloader.";
                msg = String.format(msg, jdbcLibDir, DRIVER_MANAGER_IMPL);
                LoggerTools.getLogger(JDBCClassLoader.class).log(Level.INFO, msg);
            }
        } catch (MalformedURLException ex) {
            String msg = "The lib/jdbc4 directory has a malformed path: '%s'. Trying to find class file of '%s' via parent classloader and load it with this classloader. Nonetheless please check the provided lib dir.";
            msg = String.format(msg, jdbcLibDir.getPath(), DRIVER_MANAGER_IMPL);
            LoggerTools.getLogger(JDBCClassLoader.class).log(Level.SEVERE, msg, ex);
        }

        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * The filter ignores case, so "Driver.JAR" is accepted. Jars are added in whatever order
     * listFiles returns them.
     */
    private static void addJars(File dir, List<URL> classPathUrls) {
        File[] classPath = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase(Locale.ENGLISH).endsWith(".jar");
            }

        });

        // listFiles returns null when the directory cannot be read; in that case no jars are
        // added.
        if (classPath != null) {
            for (File classPathEntry : classPath) {
                if (classPathEntry != null) {
                    try {
                        classPathUrls.add(classPathEntry.toURI().toURL());
                    } catch (MalformedURLException ex) {
                        String msg = "The jar file '%s' could not be added to the JDBC class loader.";
                        msg = String.format(msg, classPathEntry.getPath());
                        LoggerTools.getLogger(JDBCClassLoader.class).log(Level.WARNING, msg, ex);
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent callers with the same libDir get the same loader instead of
     * two racing instances.
     */
    public static synchronized JDBCClassLoader getInstance(String libDir) {
        JDBCClassLoader ret = classLoaders.get(libDir);

        if (ret == null) {
            ClassLoader cl = JDBCClassLoader.class.getClassLoader();
            ret = AccessController.doPrivileged(new JDBCClassLoaderPrivilegedAction(libDir, cl));
            classLoaders.put(libDir, ret);
        }

        return ret;
    }

    /**
     * findLoadedClass makes repeated requests return the class already defined, because a second
     * defineClass for the same name in one loader throws LinkageError. The method is synchronized
     * so two threads cannot both pass that check.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (DRIVER_MANAGER_IMPL.equals(name)) {
            // Always define our own version of the class instead of delegating to the parent.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                Logger logger = LoggerTools.getLogger(JDBCClassLoader.class);
                // The Quiet wrapper closes the stream when the block ends. A null stream means
                // neither the parent nor this loader's URLs hold the class file.
                try (IoTools.Quiet<InputStream> q = IoTools.quiet(logger, super.getResourceAsStream(DRIVER_MANAGER_IMPL_PATH))) {
                    if (q.getWrapped() == null) {
                        throw new ClassNotFoundException(name);
                    }

                    byte[] classDef = StreamTools.copyStreamToByteArray(q.getWrapped());
                    // Defining the class here, rather than delegating, makes it distinct from any
                    // same-named class in the parent loader.
                    c = defineClass(DRIVER_MANAGER_IMPL, classDef, 0, classDef.length);
                } catch (IOException ex) {
                    throw new ClassNotFoundException(name, ex);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        // All other classes are loaded as usual.
        return super.loadClass(name, resolve);
    }

    /**
     * asSubclass checks the defined class against DriverManager, which this loader obtains by
     * normal parent delegation, so both sides see the same interface type. Every reflective
     * failure is logged and rethrown as an Error, so callers never receive a null manager.
     */
    public DriverManager getJDBCDriverManager() {
        if (jdbcDriverManager == null) {
            try {
                Class<? extends DriverManager> driverManagerClass = loadClass(DRIVER_MANAGER_IMPL).asSubclass(DriverManager.class);
                Constructor<? extends DriverManager> constructor = driverManagerClass.getDeclaredConstructor();
                // Lets a non-public no-argument constructor be invoked.
                constructor.setAccessible(true);
                jdbcDriverManager = constructor.newInstance();
            } catch (ClassNotFoundException ex) {
                String msg = "The JDBC driver manager could not be created.";
                LoggerTools.getLogger(this).log(Level.SEVERE, msg, ex);
                throw new Error(msg, ex);
            } catch (InstantiationException ex) {
                String msg = "The JDBC driver manager could not be created.";
                LoggerTools.getLogger(this).log(Level.SEVERE, msg, ex);
                throw new Error(msg, ex);
            } catch (IllegalAccessException ex) {
                String msg = "The JDBC driver manager could not be created.";
                LoggerTools.getLogger(this).log(Level.SEVERE, msg, ex);
                throw new Error(msg, ex);
            } catch (NoSuchMethodException ex) {
                String msg = "The JDBC driver manager could not be created.";
                LoggerTools.getLogger(this).log(Level.SEVERE, msg, ex);
                throw new Error(msg, ex);
            } catch (InvocationTargetException ex) {
                String msg = "The JDBC driver manager could not be created.";
                LoggerTools.getLogger(this).log(Level.SEVERE, msg, ex);
                throw new Error(msg, ex);
            }
        }

        return jdbcDriverManager;
    }

}
