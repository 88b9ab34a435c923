package de.bellero.adept2.ui.processvisualisation;

import de.bellero.adept2.ui.images.ActivityTypes;
import de.bellero.adept2.ui.images.ImageProvider;

import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Provides the images in this bundle.
 */
public final class Images {

    /** Bundle Image Provider */
    private static final ImageProvider provider = new ImageProvider(Images.class);

    /**
     * @param imageName
     *            the file path
     * @return the image descriptor
     */
    public static ImageDescriptor getDescriptor(String imageName) {
        return provider.getDescriptor(imageName);
    }

    /**
     * 
     * @param key
     *            the image key
     * @return the image
     */
    public static Image getImage(String key) {
        return Activator.getDefault().getImage(Images.class, key);
    }

    /**
     * Lazy creates the icons for the process visualization palette; these have
     * the same content with different key, thus separately stored per size.
     * 
     * @param symbolicName
     *            the base key of the icon
     * @param imgDesc
     *            the descriptor providing the image data
     * @param compress
     *            whether to create the compressed (1 pixel wide) icon
     * @return the icon
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static Image getNodeIcon(String symbolicName, ImageDescriptor imgDesc, boolean compress) {

        // The key is the name, then "1" when compressed, then "16". For example, "LWP" gives
        // "LWP116" compressed and "LWP16" otherwise.
        String key = String.format("%s%s16", symbolicName, compress ? 1 : "");
        // The data is read at 100% zoom and scaled to 1x16 pixels when compressed, or 16x16
        // otherwise.
        return Activator.getDefault().getImageOrFromData(key, () -> imgDesc.getImageData(100).scaledTo(compress ? 1 : 16, 16));
    }

    /**
     * Lazy creates the icons for the process visualization palette; these have
     * the same content with different key, thus separately stored per size.
     * 
     * @param key
     *            the base key of the icon
     * @param imgDesc
     *            supplies the image data
     * @param compress
     *            whether to create the compressed (1 pixel wide) icon
     * @return the icon
     */
    public static Image getNodeIcon(String key, Supplier<ImageData> imgDesc, boolean compress) {

        String k = String.format("%s%s16", key, compress ? 1 : "");
        // A null from the supplier is passed on as null instead of being scaled.
        return Activator.getDefault().getImageOrFromData(k,
                () -> Optional.ofNullable(imgDesc.get()).map(i -> i.scaledTo(compress ? 1 : 16, 16)).orElse(null));
    }

    /**
     * Lazy creates the icons for the process visualization palette; these have
     * the same content with different key, thus separately stored per size.
     * 
     * @param typeName
     *            the activity type
     * @param compress
     *            whether to create the compressed (1 pixel wide) icon
     * @return the icon
     */
    public static Image getActivityTypeIcon(String typeName, boolean compress) {

        // This uses the same key scheme as getNodeIcon, so a type name equal to a node key maps to
        // the same stored icon.
        String k = String.format("%s%s16", typeName, compress ? 1 : "");
        // The 16-pixel icon data of the type is scaled like the node icons. Missing data yields
        // null, not an exception.
        return Activator.getDefault().getImageOrFromData(k,
                () -> Optional.ofNullable(ActivityTypes.getImageData(typeName, ImageProvider.IconSize.x16)).map(i -> i.scaledTo(compress ? 1 : 16, 16)).orElse(null));
    }

    public static final String PVP_VIRTUAL = "/images/virt.png";

    /**
     * See also AF UI Images
     */
    public static final String //
            PVP_EVENT_NODE_PREFIX_SYMBOLIC_NAME = "de.bellero.events"//
            , PVP_LWP_NODE_SYMBOLIC_NAME = "LWP"//
            , PVP_LWP_FORKED_NODE_SYMBOLIC_NAME = "LWP.forked"//
            , PVP_LWP_REFERENCE_NODE_SYMBOLIC_NAME = "LWP.referenced"//
            , PVP_LWP_EMBEDDED_NODE_SYMBOLIC_NAME = "LWP.embedded"//
            , PVP_VARPAR_LWP_NODE_SYMBOLIC_NAME = "VarParLWP"//
            , PVP_VARPAR_LWP_FORKED_NODE_SYMBOLIC_NAME = "VarParLWP.forked"//
            , PVP_VARPAR_LWP_REFERENCE_NODE_SYMBOLIC_NAME = "VarParLWP.referenced"//
            , PVP_VARPAR_LWP_EMBEDDED_NODE_SYMBOLIC_NAME = "VarParLWP.embedded"//
            , PVP_GROUP_NODE_SYMBOLIC_NAME = "de.bellero.ActivityGroupReference"//
            , PVP_EMPTY_NODE_SYMBOLIC_NAME = "EMPTY"//
    ;
}
