package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.base.registry.OwnResFirstClassLoader;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.net.URL;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * {@link de.bellero.adept2.base.registry.OwnResFirstClassLoader} specialized to run AF2 processes.
 */
public class OwnPathFirstClassLoader extends OwnResFirstClassLoader {

  /** The logger. */
  protected final Logger logger;

  /**
   * Whether this classloader is for a system environment, in which case the parent is asked first.
   */
  protected final boolean systemEnvironment;


  /**
   * Creates an instance of {@link OwnPathFirstClassLoader} with the given parent classloader.
   * @param urls
   *          the URLs from which to load classes and resources
   * @param parent
   *          the parent class loader for delegation
   * @param type
   *          different more finely grained types or identifiers that reflect this classloaders context.
   * @param systemEnvironment
   *          if this is true, classes are loaded by the parent first, otherwise from the own classpath first.
   */
  protected OwnPathFirstClassLoader(URL[] urls, ClassLoader parent, String type, boolean systemEnvironment) {
    // The inherited loader gets both the URLs and the parent, and systemEnvironment decides which
    // of the two is asked first.
    super(urls, parent);
    ArgChecks.noNulls(urls, "urls");
    String typeString = String.format("%s ", type);
    logger = LoggerTools.getLogger(this);
    logger.finer(String.format("Created a %sclassloader %swith classpath: '%s'.",
        (type == null ? "" : typeString + " "), (systemEnvironment ? "for a system environment " : ""), Arrays.toString(urls)));
    this.systemEnvironment = systemEnvironment;
  }

  /* (non-Javadoc)
   * @see de.bellero.adept2.base.registry.OwnResFirstClassLoader#loadClass(java.lang.String, boolean) */
  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

    // This default exception is only a placeholder. Whenever a lookup runs and fails, its
    // exception replaces this one, so the one thrown comes from the last failing attempt.
    String msg = String.format("Could not load class '%s' by the ComponentClassLoader.", name);
    ClassNotFoundException cnfe = new ClassNotFoundException(msg);

    // A class this loader already defined is returned at once, without asking the parent again.
    Class<?> ret = findLoadedClass(name);

    if (ret == null) {
      try {
        // For a system environment the inherited lookup runs first. Otherwise findClass searches
        // only this loader's own URLs first.
        if (systemEnvironment) {
          ret = super.loadClass(name, false);
        } else {
          ret = findClass(name);
        }
      } catch (ClassNotFoundException cnfex) {
        cnfe = cnfex;
      }
    }

    // The other source is tried only if the first one found nothing.
    if (ret == null) {
      try {
        if (systemEnvironment) {
          ret = findClass(name);
        } else {
          ret = super.loadClass(name, false);
        }
      } catch (ClassNotFoundException cnfex) {
        cnfe = cnfex;
      }
    }

    if (ret != null) {
      // A null loader means the bootstrap loader, and that case is logged at a finer level.
      ClassLoader loader = DoPrivileged.getClassLoader(ret);
      if (loader == null) {
        msg = String.format("Class '%1$s' was loaded by the SystemClassLoader!", name);
        logger.finest(msg);
      } else {
        msg = String.format("Class '%1$s' was loaded by the ClassLoader '%2$s'.", name, loader);
        logger.fine(msg);
      }
      // Both inner lookups pass resolve=false, so linking happens at most once, here.
      if (resolve)
        resolveClass(ret);
      return ret;
    }
    throw cnfe;
  }


  /**
   * Adds the given classpaths to this classloader.
   */
  protected synchronized void addURLs(URL[] classPaths) {
    // Added URLs are searched after the existing ones. Classes that are already loaded stay as
    // they are.
    for (URL classPath : classPaths)
      addURL(classPath);

    logger.finer(String.format("Added classpaths to classloader: '%1$s'.", Arrays.toString(classPaths)));
  }

}
