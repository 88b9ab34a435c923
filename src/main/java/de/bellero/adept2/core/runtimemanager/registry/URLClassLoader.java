package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.net.URL;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * BelleRo specific {@link java.net.URLClassLoader} that delegates shared classes to a native library sharing
 * classloader or the BelleRo classloader before loading from its own classpath.
 */
public class URLClassLoader extends java.net.URLClassLoader {

  /** The logger of this arista flow classloader instance. */
  protected final Logger logger;

  /** A classloader used to load classes shared with the native library. */
  protected final NatLibSharingLoader natLibSharer;

  /** Tells whether the classpath was already added to the native library sharing classloader. */
  protected volatile boolean loadedNatLibSharing = false;

  /** A classloader used to load shared classes as a delegate. */
  protected final ClassLoader arFlowClassLoader;


  /**
   * Creates an instance of {@link URLClassLoader}.
   *
   * @param urls
   *          the URLs from which to load classes and resources
   * @param arFlowClassLoader
   *          the classloader to delegate shared classes to
   * @param natLibSharer
   *          the classloader for classes shared with the native library
   * @param type
   *          different more finely grained types or identifiers that reflect this classloaders context.
   */
  protected URLClassLoader(URL[] urls, ClassLoader arFlowClassLoader, NatLibSharingLoader natLibSharer, String type) {
    // A null parent means super.loadClass consults only the bootstrap loader and then this
    // loader's own URLs. All other delegation is explicit below.
    super(urls, null);
    ArgChecks.noNulls(urls, "urls");
    // Every lookup asks natLibSharer, so it must be present. arFlowClassLoader is stored as given.
    ArgChecks.notNull(natLibSharer, "natLibSharer");
    this.arFlowClassLoader = arFlowClassLoader;
    this.natLibSharer = natLibSharer;
    String typeString = String.format("%s ", type);
    logger = LoggerTools.getLogger(this);
    logger.finer(String.format("Created a %sclassloader with classpath: '%s'.", (type == null ? "" : typeString),
        Arrays.toString(urls)));
  }

  /**
   * Creates an instance of {@link URLClassLoader} of type "system".
   *
   * @param urls
   *          the URLs from which to load classes and resources
   * @param arFlowClassLoader
   *          the classloader to delegate shared classes to
   * @param natLibSharer
   *          the classloader for classes shared with the native library
   */
  public URLClassLoader(URL[] urls, ClassLoader arFlowClassLoader, NatLibSharingLoader natLibSharer) {
    this(urls, arFlowClassLoader, natLibSharer, "system");
  }


  /* (non-Javadoc)
   * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean) */
  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

    String msg = String.format("Could not load class '%s' by the ComponentClassLoader.", name);
    ClassNotFoundException cnfe = new ClassNotFoundException(msg);

    Class<?> ret = findLoadedClass(name);

    //if the class is shared with the native library, then we search the native library sharing classloader
    if (ret == null && natLibSharer.classNeedsSharing(name)) {
      try {

        // The method already holds this monitor, and the nested block re-enters it. Checking and
        // setting the flag under one lock hands the classpath to the sharer only once.
        synchronized (this) { //to ensure that the addURLs from the natlibsharer happens only once
          if (!loadedNatLibSharing) {
            // Only the URLs present at the first shared lookup are copied here. Later ones are
            // forwarded by addURLs once the flag is set.
            URL[] urls = getURLs(); //get the urls of the classpath
            if (urls != null && urls.length > 0)
              natLibSharer.addURLs(urls); //add classpath(s) to allow for loading of natlib classes
            // The flag is set even for an empty classpath, so this copy is never repeated. A URL
            // added afterwards reaches the sharer through addURLs.
            loadedNatLibSharing = true; //mark that adding was done already...do not use a flag of the AF-classloader, since the synchronized block is not available there
          }
        }

        // The sharer has a null parent, so a shared class comes from the bootstrap loader or from
        // the copied URLs, never from this loader. Both sides then see the same Class object.
        ret = natLibSharer.loadClass(name);
        msg = String.format("'%s' needs sharing. Delegated to Native Library Sharing ClassLoader.", name);
        logger.fine(msg);
      } catch (ClassNotFoundException cnfex) {
        cnfe = cnfex;
      }
    }

    // This step runs for any class not found so far, shared or not. A class present both in
    // arFlowClassLoader and on this classpath is therefore taken from arFlowClassLoader.
    if (ret == null) {
      try {
        ret = arFlowClassLoader.loadClass(name);
        msg = String.format("'%s' is shared. Delegated to BelleRo-Classloader.", name);
        logger.fine(msg);
      } catch (ClassNotFoundException cnfex) {
        cnfe = cnfex;
      }
    }

    // This loader's own classpath is the last resort. A failure here decides which exception is
    // thrown.
    if (ret == null) {
      try {
        ret = super.loadClass(name, false);
      } catch (ClassNotFoundException cnfex) {
        cnfe = cnfex;
      }
    }

    if (ret != null) {
      ClassLoader loader = DoPrivileged.getClassLoader(ret);
      if (loader == null) {
        msg = String.format("Class '%1$s' was loaded by the SystemClassLoader!", name);
        logger.finest(msg);
      } else if (loader.equals(natLibSharer)) {
        msg = String.format("Class '%1$s' was loaded by the Native Library Sharing ClassLoader '%2$s'.", name, loader);
        logger.fine(msg);
      } else if (loader.equals(this)) {
        msg = String.format("Class '%1$s' was loaded directly by the system environment classloader '%2$s'.", name, loader);
        logger.fine(msg);
      } else {
        msg = String.format("Class '%1$s' was loaded by the ClassLoader '%2$s'.", name, loader);
        logger.fine(msg);
      }

      if (resolve)
        resolveClass(ret);
      return ret;
    }
    throw cnfe;
  }


  /**
   * Adds the given classpaths to this classloader and, if already in use, to the native library sharing classloader.
   */
  protected synchronized void addURLs(URL[] classPaths) {
    for (URL classPath : classPaths)
      addURL(classPath);

    logger.finer(String.format("Added classpaths to classloader: '%1$s'.", Arrays.toString(classPaths)));

    // Before the first shared lookup, getURLs already covers these URLs. After it, they must be
    // forwarded. Either way each URL reaches the sharer exactly once.
    if (loadedNatLibSharing) {
      natLibSharer.addURLs(classPaths);
      logger.finer(String.format("Added classpaths to native library sharing classloader: '%1$s'.", Arrays.toString(classPaths)));
    }
  }


}
