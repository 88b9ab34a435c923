package de.bellero.adept2.ui.nodeview;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** class containing all image descriptors and images of the nodeview. SWT can be used. */
@SuppressWarnings("javadoc")
public final class Images {
  /**
   * Serves only getDescriptor; getImage goes through the activator instead.
   */
  private static final ImageProvider provider = new ImageProvider(Images.class);

  public static final String NODE           = "/images/node.png";
  public static final String NODE_READ      = "/images/node_read.png";
  public static final String NODE_WRITE     = "/images/node_write.png";
  public static final String NODE_READWRITE = "/images/node_readwrite.png";

  /**
   * returns the ImageDescriptor.
   *
   * @param name
   *          the path of the image.
   * @return the image descriptor
   */
  public static ImageDescriptor getDescriptor(String name) {
    return provider.getDescriptor(name);
  }

  /**
   * returns the Image.
   *
   * @param name
   *          the path of the image.
   * @return the image
   */
  public static Image getImage(String name) {
    // Unlike getDescriptor, this is looked up through the activator, keyed by this class and the
    // path.
    return Activator.getDefault().getImage(Images.class, name);
  }
}
