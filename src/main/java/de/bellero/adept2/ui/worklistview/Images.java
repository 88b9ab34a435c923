/*
 * Supplies images for the worklist view: action icons are named by resource-path keys, descriptors
 * come from a shared ImageProvider, and images come from the plugin Activator. Activity-type icons
 * are requested under a 24-pixel name, with a supplier that can build them from ActivityTypes
 * image data.
 */
package de.bellero.adept2.ui.worklistview;

import de.bellero.adept2.ui.images.ActivityTypes;
import de.bellero.adept2.ui.images.ImageProvider;

import java.util.Optional;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class Images
{

    /**
     * Descriptors are resolved relative to this class, the same class that getImage passes to the
     * Activator.
     */
    private static final ImageProvider provider = new ImageProvider(Images.class);

    /**
     * Keys for getDescriptor and getImage; each one is an absolute resource path.
     */
    public static final String WLV_ABORT_ACTION = "/images/actions/abort.png";
    public static final String WLV_FINISH_ACTION = "/images/actions/finish.png";
    public static final String WLV_KILL_ACTION = "/images/actions/kill.png";
    public static final String WLV_REFRESH_ACTION = "/images/actions/refresh.png";
    public static final String WLV_RESET_ACTION = "/images/actions/reset.png";
    public static final String WLV_SELECT_ACTION = "/images/actions/select.png";
    public static final String WLV_SHOW_INSTANCE_ACTION = "/images/actions/showInstance.png";
    public static final String WLV_START_ACTION = "/images/actions/start.png";
    public static final String WLV_SUSPEND_ACTION = "/images/actions/suspend.png";

    public static ImageDescriptor getDescriptor(String key)
    {
        return provider.getDescriptor(key);
    }

    public static Image getImage(String key)
    {
        return Activator.getDefault().getImage(Images.class, key);
    }

    /**
     * Returns the activity-type icon at 24x24, built from image data the first time it is needed.
     */
    public static Image getActivityTypeIcon(String type)
    {
        // Lookup name for the 24-pixel variant, e.g. type "form" gives "form24".
        String scaledName = String.format("%s24", type);

        // The supplier returns null when ActivityTypes has no image data for the type. Otherwise
        // it scales the data to exactly 24x24, even though the x24 size was already requested.
        return Activator.getDefault().getImageOrFromData(
                scaledName,
                () -> Optional
                        .ofNullable(ActivityTypes.getImageData(type, ImageProvider.IconSize.x24))
                        .map(d -> d.scaledTo(24, 24))
                        .orElse(null));
    }

}
