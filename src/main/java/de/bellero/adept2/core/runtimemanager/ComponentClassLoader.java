package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.util.ArrayTools;

import java.net.URL;
import java.util.Arrays;

/**
 * Implements custom class loading mechanics. Classes in forbidden packages are loaded from the own classpath unless they are shared with the
 * {@link #adeptClassLoader}; all other classes are asked from the {@link #adeptClassLoader} first. Some packages and classes are shared with the adept class loader
 * (adept core bundles) to allow access to classes of adept core bundles and to keep classes implementing {@link GUIContext} identical to those of the adept core
 * bundles.
 */
public class ComponentClassLoader extends URLClassLoader
{
    static final String statForbiddenPackage = "de.bellero";

    protected String[] forbiddenPackages;

    //@formatter:off
    // packages shared by default
    static final String[] statSharedAdeptPackages = {
        "de.bellero.adept2.model", 
        "de.bellero.adept2.extensions.generatedforms",
        "de.bellero.adept2.extensions.generatedforms2",
        "de.bellero.adept2.extensions.testexecutionenvironment",
        "de.bellero.adept2.extensions.testexecutionenvironment2",
        "de.bellero.adept2.extensions.datatypes",
        "de.bellero.adept2.util" 
    };
    //@formatter:on

    protected String[] sharedAdeptPackages;

    // classes shared although they are in a forbidden package
    static String[] statSharedAdeptClasses = {
        "de.bellero.adept2.base.sessionmanagement.ClientSessionFactory",
        "de.bellero.adept2.base.sessionmanagement.QualifiedAgent",
        "de.bellero.adept2.base.sessionmanagement.RichAgent",
        "de.bellero.adept2.base.sessionmanagement.SessionToken",
        "de.bellero.adept2.base.sessionmanagement.SignedSecurityToken",
        "de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException",
        
        "de.bellero.adept2.core.runtimemanager.executionenvironments.NullExecution",
        "de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment" };

    protected String[] sharedAdeptClasses;

    // classes in shared packages that are not shared
    protected static String[] statSharedAdeptClassesExceptions =
    { "de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory" };

    protected String[] sharedAdeptClassesExceptions;

    protected final ClassLoader adeptClassLoader;

    /**
     * Create the component classloader using a specified adept classloader (that should be the classloader of the core-extensions).
     * <p>
     * To mark forbidden packages (and partially shared parts of those packages) from the adept classloader, add them here.
     *
     * @param urls                       an array of locations where to find classes and which should be loaded by this.
     * @param adeptLoader                the classloader that is asked first for shared classes.
     * @param addForbiddenPackages       a list of packages, which are forbidden to be loaded by the adept classloader.
     * @param addSharedPackages          to allow sharing custom forbidden packages, add them here.
     * @param addSharedClasses           to allow sharing custom forbidden classes, add them here.
     * @param addSharedClassesExceptions to disable sharing the provided shared classes, add them here.
     */
    public ComponentClassLoader(URL[] urls, ClassLoader adeptLoader, String[] addForbiddenPackages, String[] addSharedPackages, String[] addSharedClasses, String[] addSharedClassesExceptions)
    {
        super(urls);
        this.adeptClassLoader = adeptLoader;
        logger.finer(String.format("Created a component classloader with classpath: '%s'.", Arrays.toString(urls)));
        // Defaults always come first and additions only extend them. The adept2 prefix is
        // therefore forbidden in every instance.
        this.forbiddenPackages = ArrayTools.join(new String[][] {{statForbiddenPackage}, addForbiddenPackages});
        this.sharedAdeptPackages = ArrayTools.join(new String[][] {statSharedAdeptPackages, addSharedPackages});
        this.sharedAdeptClasses = ArrayTools.join(new String[][] {statSharedAdeptClasses, addSharedClasses});
        this.sharedAdeptClassesExceptions = ArrayTools.join(new String[][] {statSharedAdeptClassesExceptions, addSharedClassesExceptions});
    }

    /**
     * Order matters: already loaded, then the adept loader for shared names, then only this
     * loader's own URLs. The parent loader is never asked, and the method is synchronized on this
     * loader.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // First, check if the class has already been loaded
        Class<?> c = findLoadedClass(name);

        // shared classes are loaded by the adept classloader
        if (c == null)
        {
            if (this.isSharedClass(name))
            {
                try
                {
                    // A shared class missing in the adept loader is not an error; it falls through
                    // to the own classpath.
                    c = adeptClassLoader.loadClass(name);
                }
                catch (ClassNotFoundException cnfe)
                {
                    // not found, load it from the own classpath below
                }
            }
            if (c != null)
            {
                ClassLoader loader = DoPrivileged.getClassLoader(c);

                // A null loader means the bootstrap loader, as for JDK classes.
                if (loader == null)
                {
                    logger.finest(String.format("Class '%1$s' was loaded by the SystemClassLoader!", name));
                }
                else if (loader.equals(this.adeptClassLoader))
                {
                    String msg = String.format("Class '%1$s' was loaded directly by the ADEPT-ClassLoader '%2$s'.", name, loader);
                    logger.finer(msg);
                }
                else
                {
                    String msg = String.format("Class '%1$s' was loaded by the ClassLoader '%2$s'.", name, loader);
                    logger.fine(msg);
                }
            }
        }

        // otherwise load it from the own classpath
        if (c == null)
        {
            // Throws ClassNotFoundException if the class is not on the own URLs; there is no
            // further fallback.
            c = findClass(name);
            ClassLoader loader = DoPrivileged.getClassLoader(c);
            if (loader == null)
            {
                String loaderIsNullMessage = String.format("At this time of the loading process the Class '%1$s' must not be loaded by the system loader any more.", name);
                logger.severe(loaderIsNullMessage);
                // With assertions disabled this is only logged, and the class is still returned.
                assert false : loaderIsNullMessage;
            }
            else if (loader.equals(this))
            {
                String msg = String.format("Class '%1$s' was loaded directly by the  ComponentClassLoader '%2$s'.", name, loader);
                logger.fine(msg);
            }
            else
            {
                String loaderIsNotThisClassLoaderErrorMessage = String.format("Class '%s' shouldn't be loaded by the ClassLoader '%s'. Should be loaded with this one: %s", name, loader, this);
                logger.severe(loaderIsNotThisClassLoaderErrorMessage);
                assert false : loaderIsNotThisClassLoaderErrorMessage;
            }
        }

        if (resolve)
        {
            resolveClass(c);
        }

        return c;
    }

    /**
     * Names outside all forbidden prefixes are shared. Inside one, the class is shared if it is an
     * exact shared class, or falls under a shared package and is not an exception. Failing both,
     * it is shared if its top-level class is a GUIContext.
     */
    protected boolean isSharedClass(String name)
    {
        boolean ret = true;

        boolean forbiddenPackageMatched = false;
        for (String forbiddenPackage : forbiddenPackages)
        {
            if (name.startsWith(forbiddenPackage))
            {
                forbiddenPackageMatched = true;
                break;
            }
        }

        if (forbiddenPackageMatched)
        {
            ret = false;

            for (String sharedClass : sharedAdeptClasses)
            {
                if (name.equals(sharedClass))
                {
                    ret = true;
                    break;
                }
            }

            if (!ret)
            {
                // Only the first matching shared package decides; later prefixes are not checked.
                packageLoop: for (String sharedPackage : sharedAdeptPackages)
                {
                    if (name.startsWith(sharedPackage))
                    {

                        // Example:
                        // "de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory"
                        // matches the package "de.bellero.adept2.model" but is listed here, so
                        // it is not shared. It still reaches the GUIContext check below.
                        for (String notSharedClass : sharedAdeptClassesExceptions)
                        {
                            if (name.equals(notSharedClass))
                            {
                                ret = false;
                                break packageLoop;
                            }
                        }

                        ret = true;
                        break;
                    }
                }
            }

            // else allow sharing of inner classes of shared classes like GUIContext if the parent is a GUIContext
            if (!ret)
            {
                // Everything from the first '$' is cut off, e.g. "a.B$C$D" becomes "a.B".
                int index = name.indexOf('$');
                String tlClassName = name;
                if (index >= 0)
                {
                    tlClassName = name.substring(0, index);
                }

                try
                {
                    // This loads the top-level class in the adept loader even when the result is
                    // "not shared".
                    Class<?> c = adeptClassLoader.loadClass(tlClassName);
                    // Shared so that GUIContext implementations and their inner classes stay
                    // identical to the adept core's types.
                    ret = GUIContext.class.isAssignableFrom(c);
                }
                catch (@SuppressWarnings("unused") ClassNotFoundException cnfe)
                {
                    // not shared, the class is loaded from the own classpath
                }
            }
        }

        return ret;
    }
}
