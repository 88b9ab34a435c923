package de.bellero.adept2.core.runtimemanager;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class is to be used in order to process/handle privileged actions.
 * <p>
 * See {@link AccessController#doPrivileged(PrivilegedAction)}.
 */
public class DoPrivileged
{
    /**
     * Creates a plain loader whose parent is the loader that loaded this class.
     */
    private static class URLClassLoaderPrivilegedAction implements PrivilegedAction<URLClassLoader>
    {
        protected final URL[] urlClassPaths;

        /**
         * @param urlClassPaths the classPaths for the {@link URLClassLoader} that is to be created.
         */
        URLClassLoaderPrivilegedAction(URL[] urlClassPaths)
        {
            this.urlClassPaths = urlClassPaths;
        }

        @Override
        public URLClassLoader run()
        {
            // getClass() may be the subclass, but both are nested here and share one loader.
            return new URLClassLoader(this.urlClassPaths, this.getClass().getClassLoader());
        }
    }

    /**
     * This method essentially does:<br>
     *
     * <pre>
     * <code>
     * PrivilegedAction<ClassLoader> pa = new PrivilegedAction<ClassLoader>()
     * {
     *     public ClassLoader run()
     *     {
     *         return cls.getClassLoader();
     *     }
     * };
     * return AccessController.doPrivileged(pa);
     * </code>
     * </pre>
     *
     * @param cls the target class
     * @return the class loader of <code>cls</code>
     */
    public static ClassLoader getClassLoader(final Class<?> cls)
    {
        // cls must not be null, otherwise run throws a NullPointerException. A null result means
        // the bootstrap loader.
        PrivilegedAction<ClassLoader> pa = new PrivilegedAction<ClassLoader>()
        {
            @Override
            public ClassLoader run()
            {
                return cls.getClassLoader();
            }
        };
        // Runs with this class's permissions, so callers lacking the permission to get a class
        // loader still succeed under a security manager.
        return AccessController.doPrivileged(pa);
    }

    /**
     * See {@link AccessController#doPrivileged(PrivilegedAction)}.
     *
     * @param urlClassPaths the classPaths for the {@link URLClassLoader} that is to be created.
     * @return The result of {@code PrivilegedAction#run()}
     */
    public static URLClassLoader getURLClassloader(URL[] urlClassPaths)
    {
        PrivilegedAction<URLClassLoader> pa = new URLClassLoaderPrivilegedAction(urlClassPaths);

        // Creating a class loader needs a permission under a security manager; the privileged
        // block supplies this class's own.
        return AccessController.doPrivileged(pa);
    }

    /**
     * See {@link AccessController#doPrivileged(PrivilegedAction)}.
     *
     * @param urlClassPaths           the classPaths for the {@link URLClassLoader} that is to be created.
     * @param forbiddenPackages       a list of packages, which are forbidden to load from the adept class-loader to inner or extension components.
     * @param sharedPackages          to share more packages from the adept classloader to inner or extension components, these forbidden packages can be shared
     *                                    partially or fully with this parameter.
     * @param sharedClasses           to share classes from the adept classloader to inner or extension components, these forbidden classes that are in forbidden
     *                                    packages can be shared here.
     * @param sharedClassesExceptions to deactivate the above sharedPackages as shared for some specific classes, the names of the classes which are not shared
     *                                    can be defined here.
     * @return The result of {@code PrivilegedAction#run()}
     */
    public static URLClassLoader getComponentClassloader(URL[] urlClassPaths,
        String[] forbiddenPackages, String[] sharedPackages, String[] sharedClasses,
        String[] sharedClassesExceptions)
    {
        // The arrays are kept by reference until run creates the loader.
        PrivilegedAction<URLClassLoader> pa = new ComponentClassLoaderPrivilegedAction(urlClassPaths,
            forbiddenPackages, sharedPackages, sharedClasses,
            sharedClassesExceptions);

        return AccessController.doPrivileged(pa);
    }

    private static class ComponentClassLoaderPrivilegedAction extends URLClassLoaderPrivilegedAction
    {
        protected final String[] addForbiddenPackages;
        protected final String[] addSharedPackages;
        protected final String[] addSharedClasses;
        protected final String[] addSharedClassesExceptions;

        ComponentClassLoaderPrivilegedAction(URL[] urlClassPaths,
            String[] forbiddenPackages, String[] sharedPackages, String[] sharedClasses,
            String[] sharedClassesExceptions)
        {
            super(urlClassPaths);
            this.addForbiddenPackages = forbiddenPackages;
            this.addSharedPackages = sharedPackages;
            this.addSharedClasses = sharedClasses;
            this.addSharedClassesExceptions = sharedClassesExceptions;
        }

        @Override
        public URLClassLoader run()
        {
            // The adept loader is this class's loader, so shared classes resolve against the
            // runtime manager's own loader.
            return new ComponentClassLoader(this.urlClassPaths, this.getClass().getClassLoader(),
                addForbiddenPackages, addSharedPackages, addSharedClasses, addSharedClassesExceptions);
        }
    }
}
