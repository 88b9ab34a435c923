package de.bellero.adept2.ui.icons;

import de.bellero.adept2.ui.icons.worklist.WorklistImages;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class holds an image descriptor for every available type.
 */
public final class TypeImages implements WorklistImages
{
    public enum IconSize
    {
        x16,
        x24
    }

    /**
     * Keyed by type plus size without extension, for example "task16". Fallback results are cached
     * too, so a file added later for that key is never picked up.
     */
    private static Map<String, ImageDescriptor> typeImages = new HashMap<String, ImageDescriptor>();

    /**
     * Returns the image descriptor for the given type and icon size, falling
     * back to the generic icon if no specific one exists.
     * 
     * @param type
     *            - the type name
     * @param iconSize
     *            - the size of the icon
     * @return the image descriptor
     */
    public static ImageDescriptor getDescriptor(String type, IconSize iconSize)
    {
        ArgChecks.checkForNull(type, "type");
        ArgChecks.checkForNull(iconSize, "iconSize");
        
        String iconName;
        switch (iconSize)
        {
            case x16:
                iconName = type + "16";
                break;
                
            case x24:
                iconName = type + "24";
                break;

            default:
                // Reachable only if IconSize gains a value that this switch does not handle.
                throw new AssertionError();
        }
        
        // lookup icon in cache
        if (typeImages.containsKey(iconName))
        {
            // containsKey is used rather than a null check, so a cached null is returned as well,
            // without a new search.
            return typeImages.get(iconName);
        }

        // search icon in resource stream
        ImageDescriptor typeImage = null;
        String iconFileName;        

        // For type "task" at x16 the lookup tries "task16.png", then "task.png", then
        // "sample.png". At x24 there is no "task24.png" lookup, so it tries "task.png" and then
        // "sample.png".
        if (iconSize == IconSize.x16)
        {
            iconFileName = iconName + ".png";
            typeImage = getIcon(iconFileName);
        }

        if (typeImage == null)
        {
            iconFileName = type + ".png";
            typeImage = getIcon(iconFileName);
        }

        if (typeImage == null) // if icon is still not found, revert to generic image
        {
            typeImage = getIcon("sample.png");
        }

        // save icon to cache
        typeImages.put(iconName, typeImage);
        return typeImage;
    }

    /**
     * Returns the image descriptor for the given file name if the file exists.
     * 
     * @param iconFileName
     *            - the file name
     * @return the image descriptor or null if the file does not exist
     */
    private static ImageDescriptor getIcon(String iconFileName)
    {
        // createFromFile does not check that the file exists, so this probe is what makes the
        // fallbacks above possible.
        if (WorklistImages.class.getResource(iconFileName) != null)
        {
            return ImageDescriptor.createFromFile(WorklistImages.class, iconFileName);
        }
        else
        {
            return null;
        }
    }
}
