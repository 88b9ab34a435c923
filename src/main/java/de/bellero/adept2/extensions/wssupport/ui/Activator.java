package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.util.types.Triple;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 * 
 */
public class Activator extends AbstractActivator {

  private String libDir;
  protected String dtConvPath;

  /* (non-Javadoc)
   * @see de.bellero.adept2.AbstractActivator#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext inContext) throws Exception {
    super.start(inContext);

    // The bundle of this name, or the application's bundle that holds this part; without it,
    // dtConvPath stays null.
    for (Bundle b : inContext.getBundles()) {
      if ("de.bellero.adept2.extensions.wssupport".equals(b.getSymbolicName()) || b == inContext.getBundle()) {
        URL u = b.getEntry("");
        URL uRes = FileLocator.resolve(u);
        URL uFile = FileLocator.toFileURL(u);
        dtConvPath = uRes.getPath();
        // Equal URLs mean the bundle is an unpacked directory, so the converter jar is taken from
        // its lib folder. For other protocols the resolved path is kept unchanged.
        if (uRes.equals(uFile)) {
          dtConvPath += "lib/de.bellero.adept2.extensions.wssupport.tools.jar";
        } else if ("jar".equals(uRes.getProtocol())) {
          // remove scheme as you are probably only interested in the path
          String searched = "file:";
          if (dtConvPath.startsWith(searched)) {
            dtConvPath = dtConvPath.substring(searched.length());
          }
          // trim away nested jar if existing
          searched = ".jar";
          // The first ".jar" counts, e.g. "/p/wssupport.jar!/" becomes "/p/wssupport.jar". A
          // ".jar" inside a directory name would cut the path there.
          int i = dtConvPath.indexOf(searched);
          if (i >= 0) {
            dtConvPath = dtConvPath.substring(0, i + searched.length());
          }
        }
      }
    }
  }

  /**
   * Returns the plug-in specific shared instance.
   * 
   * @return The activator instance.
   */
  public static Activator getSpecificDefault() {
    return getActivator(Activator.class);
  }

  /**
   * Returns the plug-in shared instance.
   * 
   * @return The activator instance.
   */
  public static AbstractActivator getDefault() {
    return getActivatorOrFallback(Activator.class);
  }

  /**
   * Returns the complete path to the data type converter jar.
   * 
   * @return The path to the data type converter jar.
   */
  public String getDataTypeConverterPath() {
    return dtConvPath;
  }

  @Override
  public String getLibDir() {
    // Cached after the first successful lookup. If the global dirs are unavailable it stays null
    // and is looked up again on the next call.
    if (libDir == null) {
      Triple<String, String, String> dirs = retrieveGlobalDirs();
      if (dirs != null) {
        libDir = dirs.getThird();
      }
    }
    return libDir;
  }
}
