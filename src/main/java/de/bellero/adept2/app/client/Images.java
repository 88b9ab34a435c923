package de.bellero.adept2.app.client;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Interface for accessing images that are in the app bundle.
 */
public final class Images {

   /**
    * Resolves the paths below against the bundle containing this class.
    */
   private static final ImageProvider PROVIDER = new ImageProvider(Images.class);

   /**
    * All paths are absolute from the bundle root and are meant as arguments to getDescriptor and
    * getImage.
    */
   public static final String CLIENT_ICON = "/images/client.png";

   public static final String CLIENT_ICON_GIF = "/images/client.gif";

   public static final String CLIENT_ICON_16_GIF = "/images/client16.gif";

   public static final String CLIENT_ICON_16_HI = "/images/client16hi.bmp";

   public static final String CLIENT_ICON_16_LO = "/images/client16lo.bmp";

   public static final String CLIENT_ICON_32_GIF = "/images/client32.gif";

   public static final String CLIENT_ICON_32_HI = "/images/client32hi.bmp";

   public static final String CLIENT_ICON_32_LO = "/images/client32lo.bmp";

   public static final String CLIENT_ICON_48_GIF = "/images/client48.gif";

   public static final String CLIENT_ICON_48_HI = "/images/client48hi.bmp";

   public static final String CLIENT_ICON_48_LO = "/images/client48lo.bmp";

   public static final String CLIENT_ICON_48_XPM = "/images/client48.xpm";

   public static final String CLIENT_TRAY_ICON = "/images/trayicon.gif";

   public static final String CLIENT_FAV_ICON = "/images/favicon.ico";

   public static final String CLIENT_BACKGROUND = "/images/background.jpg";

   public static final String CLIENT_ABSENCE = "/images/absence.png";

   public static final String CLIENT_FILL = "/images/fill.jpg";

   public static final String CLIENT_INFORMATION = "/images/information.png";

   public static final String CLIENT_LEFT_BANNER = "/images/left.jpg";

   public static final String CLIENT_LEFT_RIGHT_ARROWS = "/images/left_right_arrows.png";

   public static final String CLIENT_LOGOUT = "/images/logout.png";

   public static final String CLIENT_RICH_CLIENT = "/images/richclient.jpg";

   public static final String CLIENT_SETTINGS = "/images/settings.png";

   /**
    * Returns the descriptor for the image.
    * 
    * @param path
    *           to the image (one of the string constants in this interface).
    * @return the image descriptor.
    */
   public static ImageDescriptor getDescriptor(String path) {
      // Unlike getImage this does not go through the Activator; it yields only a descriptor.
      return PROVIDER.getDescriptor(path);
   }


   /**
    * Getter for image on the specified path.
    * 
    * @param path
    *           to the image (one of the string constants in this interface).
    * @return the image.
    */
   public static Image getImage(String path) {
      // Images are looked up by this class and the path, as the window advisor does for the arrow
      // icon.
      return Activator.getDefault().getImage(Images.class, path);
   }
}
