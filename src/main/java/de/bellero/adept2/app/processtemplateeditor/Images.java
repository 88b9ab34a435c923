package de.bellero.adept2.app.processtemplateeditor;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Helper class containing constants for the images used in Process Template Editor UI.
 * 
 */
public final class Images {

  /**
   * Resolves the path constants below for getDescriptor. getImage goes through the activator
   * instead.
   */
  private static final ImageProvider provider = new ImageProvider(Images.class);

  /** the xpm highres icon image */
  public static final String PTE_ICON_XPM = "/images/editor.xpm";

  /** the own colored dvc16 icon, 16x16 pixel, gif image */
  public static final String PTE_ICON_16_GIF = "/images/editor16.gif";

  /** the own colored dvc16 icon, 16x16 pixel, high res image */
  public static final String PTE_ICON_16_HI = "/images/editor16hi.bmp";

  /** the own colored dvc16 icon, 16x16 pixel, low res image */
  public static final String PTE_ICON_16_LO = "/images/editor16lo.bmp";

  /** the own colored dvc32 icon, 32x32 pixel, gif image */
  public static final String PTE_ICON_32_GIF = "/images/editor32.gif";

  /** the own colored dvc32 icon, 32x32 pixel, high res image */
  public static final String PTE_ICON_32_HI = "/images/editor32hi.bmp";

  /** the own colored dvc32 icon, 32x32 pixel, low res image */
  public static final String PTE_ICON_32_LO = "/images/editor32lo.bmp";

  /** the own colored dvc48 icon, 48x48 pixel, gif image */
  public static final String PTE_ICON_48_GIF = "/images/editor48.gif";

  /** the own colored dvc48 icon, 48x48 pixel, high res image */
  public static final String PTE_ICON_48_HI = "/images/editor48hi.bmp";

  /** the own colored dvc48 icon, 48x48 pixel, low res image */
  public static final String PTE_ICON_48_LO = "/images/editor48lo.bmp";

  /** high resolution 48x48 XPM icon */
  public static final String PTE_ICON_48_XPM = "/images/editor48.xpm";

  /** a file / navigator icon */
  public static final String PTE_FILE_NAVIGATOR = "/images/filenav_nav.gif";

  /** the palette view image */
  public static final String PTE_PALETTE_VIEW = "/images/palette_view.gif";

  /** the properties page image */
  public static final String PTE_PROPERTIES = "/images/prop_ps.gif";

  /** the add process image */
  public static final String PTE_ADD_TEMPLATE = "/images/template2add.gif";

  /*************************************************************************************************
   * HELPER METHODS
   *************************************************************************************************/

  /** Returns the descriptor to the plugin-specific image at the specified path. */
  public static ImageDescriptor getDescriptor(String path) {
    // An Image created from this descriptor belongs to the caller, who must dispose of it. Use
    // getImage for shared images.
    return provider.getDescriptor(path);
  }

  /** Returns the plugin-specific image at the specified path. */
  public static Image getImage(String path) {
    // The image is looked up by the pair (Images.class, path), so the same path always yields the
    // activator's image.
    return Activator.getDefault().getImage(Images.class, path);
  }
}
