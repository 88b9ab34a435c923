package de.bellero.adept2.core.runtimemanager.registry;

import java.net.URL;

/**
 * A {@link java.net.URLClassLoader} that is able to load classes that are shared between a client and the native library in
 * order to allow for communication that goes both ways.
 */
public class NatLibSharingLoader extends java.net.URLClassLoader {

  /** The packages that need to be shared between the BelleRoClassLoader and the Native Library. */
  protected final String[] sharedPackages;

  /** The classes that need to be shared between the BelleRoClassLoader and the Native Library. */
  protected final String[] sharedClasses;

  /**
   * Creates an instance of {@link NatLibSharingLoader}.<br>
   *
   * This will set the parent classloader to null, so that it is a top level loader. It starts without any classpath;
   * classpaths are added later via {@link #addURLs(URL[])}.
   *
   * @param sharedPkgs
   *          The packages shared between the client and the native library.
   * @param sharedClasses
   *          The classes shared between the client and the native library.
   */
  protected NatLibSharingLoader(String[] sharedPkgs, String[] sharedClasses) {
    // A null parent makes this a top-level loader, so only the bootstrap loader is consulted
    // before its own URLs. The URL list starts empty and is filled later through addURLs.
    super(new URL[0], null);
    // Both arrays are cloned so that later changes to the caller's arrays cannot alter which names
    // count as shared.
    this.sharedPackages = sharedPkgs.clone();
    this.sharedClasses = sharedClasses.clone();
  }


  /**
   * Tells whether the class with the given name is shared between the native library and other classloaders.
   *
   * @param name
   *          the fully qualified name of the class
   * @return true if it needs to be shared, otherwise false
   */
  public boolean classNeedsSharing(String name) {

    // This is a plain prefix test with no separator added. An entry "a.b" therefore also matches
    // "a.bc.X".
    for (String sharingPackage : sharedPackages) {
      if (name.startsWith(sharingPackage))
        return true;
    }

    // Class entries must equal the full binary name. A nested class only matches through its own
    // entry or a package prefix.
    for (String sharingClass : sharedClasses) {
      if (name.equals(sharingClass))
        return true;
    }

    return false;
  }


  /**
   * Adds the given classpaths to this classloader.
   */
  protected synchronized void addURLs(URL[] classPaths) {
    for (URL classPath : classPaths)
      addURL(classPath);
  }


}
