/*
 * Gives access to this bundle's images by path: descriptors come from an ImageProvider bound to
 * this class, while ready images are fetched through the plug-in's shared activator.
 */
package de.bellero.adept2.ui.instancedataview;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class Images {

    public static final String IDV_ACTION_REFRESH = "/images/action_refresh.png";

    private static final ImageProvider provider = new ImageProvider(Images.class);

    public static ImageDescriptor getDescriptor(String shortName) {
        return provider.getDescriptor(shortName);
    }

    public static Image getImage(String shortName) {
        return Activator.getDefault().getImage(Images.class, shortName);
    }

}
