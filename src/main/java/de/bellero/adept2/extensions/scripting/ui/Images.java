/*
 * Image resource paths for the scripting UI plus a cached icon for data-node access.
 * getNodeAccessIcon chooses read and/or write overlays, plain or optional, and builds a cache key
 * from the same choice. The activator's image cache runs the supplier that composes base node
 * image and overlays only when that key is first requested. Paths resolve through an ImageProvider
 * bound to this class.
 */
package de.bellero.adept2.extensions.scripting.ui;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings("nls")
public final class Images {

  /**
   * Resolves the path constants below against this class's resources.
   */
  private static final ImageProvider provider = new ImageProvider(Images.class);

  public static final String SCRIPT_EXT_ANNO_ERROR = "/images/annot_error.png";
  public static final String SCRIPT_EXT_ANNO_WARNING = "/images/annot_warning.png";
  public static final String SCRIPT_EXT_TESTEXEC_UNTESTED = "/images/scriptmsg_untested.png";
  public static final String SCRIPT_EXT_TESTEXEC_SUCCESS = "/images/scriptmsg_success.png";
  public static final String SCRIPT_EXT_TESTEXEC_WARNING = "/images/scriptmsg_warning.png";
  public static final String SCRIPT_EXT_TESTEXEC_ERROR = "/images/scriptmsg_error.png";
  public static final String SCRIPT_EXT_SCRIPT_EXECUTE = "/images/script_execute.png";

  public static final String SCRIPT_EXT_NODE = "/images/node.png";
  public static final String SCRIPT_EXT_OVR_READ = "/images/node_ovr_read.png";
  public static final String SCRIPT_EXT_OVR_READOPT = "/images/node_ovr_readopt.png";
  public static final String SCRIPT_EXT_OVR_WRITE = "/images/node_ovr_write.png";
  public static final String SCRIPT_EXT_OVR_WRITEOPT = "/images/node_ovr_writeopt.png";

  public static final String SCRIPT_EXT_FIND_FORWARD = "/images/find_forward.png";
  public static final String SCRIPT_EXT_FIND_BACKWARD = "/images/find_backward.png";
  public static final String SCRIPT_EXT_FIND_REPLACE = "/images/find_replace.png";
  public static final String SCRIPT_EXT_FIND_CLOSE = "/images/find_close.png";

  /**
   * Example: read=true, optionalRead=false, write=true, optionalWrite=true gives key
   * "scriptWizard_node_read_writeOpt" with overlays [read, writeOpt]. An optional flag counts only
   * when its access flag is set, so the keys take nine distinct values.
   */
  public static Image getNodeAccessIcon(boolean read, boolean optionalRead, boolean write,
      boolean optionalWrite) {

    // Stays null when neither read nor write is set, and the plain node image is then returned.
    ImageDescriptor[] overlays = null;
    StringBuilder name = new StringBuilder("scriptWizard_node");

    if (read && !write) {
      String overlay;
      if (optionalRead) {
        overlay = SCRIPT_EXT_OVR_READOPT;
        name.append("_readOpt");
      } else {
        overlay = SCRIPT_EXT_OVR_READ;
        name.append("_read");
      }

      overlays = new ImageDescriptor[] { getDescriptor(overlay) };
    } else if (!read && write) {
      String overlay;
      if (optionalWrite) {
        overlay = SCRIPT_EXT_OVR_WRITEOPT;
        name.append("_writeOpt");
      } else {
        overlay = SCRIPT_EXT_OVR_WRITE;
        name.append("_write");
      }

      overlays = new ImageDescriptor[] { getDescriptor(overlay) };
    } else if (read && write) {
      // In a JFace DecorationOverlayIcon, index 0 is the top-left quadrant and index 1 the
      // top-right, so read marks sit left of write marks.
      overlays = new ImageDescriptor[2];

      String overlay;
      if (optionalRead) {
        overlay = SCRIPT_EXT_OVR_READOPT;
        name.append("_readOpt");
      } else {
        overlay = SCRIPT_EXT_OVR_READ;
        name.append("_read");
      }
      overlays[0] = getDescriptor(overlay);

      if (optionalWrite) {
        overlay = SCRIPT_EXT_OVR_WRITEOPT;
        name.append("_writeOpt");
      } else {
        overlay = SCRIPT_EXT_OVR_WRITE;
        name.append("_write");
      }
      overlays[1] = getDescriptor(overlay);
    }

    // The lambda needs an effectively final copy, and overlays is reassigned above.
    ImageDescriptor[] finalOverlays = overlays;
    AbstractActivator activator = Activator.getDefault();
    // The key must vary exactly with the overlays chosen, or a cached icon with the wrong
    // decoration would be reused.
    return activator.getImage(name.toString(), () -> {
      Image ret = activator.getImage(Images.class, SCRIPT_EXT_NODE);
      if (finalOverlays != null) {
        DecorationOverlayIcon combined = new DecorationOverlayIcon(ret, finalOverlays);
        // createImage makes a new Image on the base image's device, and the combined image
        // replaces the base as the result.
        ret = combined.createImage(ret.getDevice());
      }

      return ret;
    });
  }

  public static ImageDescriptor getDescriptor(String name) {
    return provider.getDescriptor(name);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static Image getImage(String name) {
    // Delegates to the activator's image cache, with this class as the resource owner.
    return Activator.getDefault().getImage(Images.class, name);
  }

}
