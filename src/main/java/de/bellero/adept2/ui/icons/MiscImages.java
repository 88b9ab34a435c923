package de.bellero.adept2.ui.icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * This class holds images, image descriptors and also an image registry which maps image descriptors to images.
 */
public class MiscImages implements de.bellero.adept2.ui.icons.misc.MiscImages
{
    // registry and registration mechanism ----------------------------------
    
    /** The image registry that maps image names to images. */
    private static final ImageRegistry imageRegistry = new ImageRegistry();

    /**
     * This block must stay above the IMG_ constants below. Static initializers run in textual
     * order, and the constants read their descriptors from the registry. If the block came later,
     * every constant would be null. The registry field must likewise stay above the block.
     */
    static
    {
        registerImage("error_tsk.gif");
        registerImage("warning_tsk.gif");
        registerImage("info_tsk.gif");
        registerImage("problem_category.gif");
        registerImage("template.gif");
        registerImage("instance.gif");
        registerImage("adhoc.gif");
        registerImage("plus.gif");
        registerImage("minus.gif");
        registerImage("recycle.gif");
        registerImage("person.png");
        registerImage("system.png");
        registerImage("nosar.png");
        registerImage("desc.gif");
        registerImage("nodesc.png");
        registerImage("calendar.png");
        registerImage("repository.gif");
        registerImage("repository_ov.gif");
        registerImage("refresh.gif");
        registerImage("start.png");
        registerImage("edited_ov.gif");
        registerImage("valid_ov.gif");
        registerImage("locked_ov.gif");
        registerImage("empty.gif");
        registerImage("released_ov.gif");
        registerImage("template2.gif");
        registerImage("deleted_ov.gif");
        registerImage("not_instantiable_ov.gif");
        registerImage("add_ov.gif");
        registerImage("deleteTextContent.png");
        registerImage("dataelement.gif");
    }

    /**
     * Registers an image with the registry and creates a descriptor for it.
     */
    private static void registerImage(String image)
    {
        // ImageRegistry.put rejects a key that already exists, so a name listed twice is skipped
        // instead of making class initialization fail.
        if (imageRegistry.getDescriptor(image) == null)
        {
            // The fully qualified name is needed because this class shares its simple name with
            // the interface. Files are resolved in that interface's package.
            ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(de.bellero.adept2.ui.icons.misc.MiscImages.class, image);
            imageRegistry.put(image, imageDescriptor);
        }
    }

    // image descriptors ----------------------------------------------------

    // helper method
    private static ImageDescriptor getDescriptor(String name)
    {
        // Only reads the registry and never registers anything. A name missing from the static
        // block gives null, so every constant below needs a matching entry there.
        return imageRegistry.getDescriptor(name);
    }

    /** The ImageDescriptor "error". */
    public static final ImageDescriptor IMG_ERROR = getDescriptor("error_tsk.gif");

    /** The ImageDescriptor "warning". */
    public static final ImageDescriptor IMG_WARNING = getDescriptor("warning_tsk.gif");

    /** The ImageDescriptor "info". */
    public static final ImageDescriptor IMG_INFO = getDescriptor("info_tsk.gif");

    /** The ImageDescriptor "problem_category". */
    public static final ImageDescriptor IMG_CATEGORY = getDescriptor("problem_category.gif");

    /** The ImageDescriptor "template". */
    public static final ImageDescriptor IMG_TEMPLATE = getDescriptor("template.gif");

    /** the new imageDescriptor for template icon */
    public static final ImageDescriptor IMG_TEMPLATE2 = getDescriptor("template2.gif");

    /** the imageDescriptor for dataElement icon */
    public static final ImageDescriptor IMG_DATA_ELEMENT = getDescriptor("dataelement.gif");

    /** The ImageDescriptor "instance". */
    public static final ImageDescriptor IMG_INSTANCE = getDescriptor("instance.gif");

    /** The ImageDescriptor "adhoc". */
    public static final ImageDescriptor IMG_AD_HOC = getDescriptor("adhoc.gif");

    /** The ImageDescriptor "plus.gif". */
    public static final ImageDescriptor IMG_PLUS = getDescriptor("plus.gif");

    /** The ImageDescriptor "minus.gif". */
    public static final ImageDescriptor IMG_MINUS = getDescriptor("minus.gif");

    /** The ImageDescriptor "recycle.gif". */
    public static final ImageDescriptor IMG_RECYCLE = getDescriptor("recycle.gif");

    /** The ImageDescriptor "person.png". */
    public static final ImageDescriptor IMG_HUMAN_SAR = getDescriptor("person.png");
    
    /** The ImageDescriptor "system.png". */
    public static final ImageDescriptor IMG_SYSTEM_SAR = getDescriptor("system.png");

    /** The ImageDescriptor "nosar.png". */
    public static final ImageDescriptor IMG_NO_SAR = getDescriptor("nosar.png");

    /** The ImageDescriptor "desc.gif". */
    public static final ImageDescriptor IMG_DESC = getDescriptor("desc.gif");

    /** The ImageDescriptor "nodesc.png". */
    public static final ImageDescriptor IMG_NO_DESC = getDescriptor("nodesc.png");

    /** The ImageDescriptor "calendar.png". */
    public static final ImageDescriptor IMG_CALENDAR = getDescriptor("calendar.png");

    /** The ImageDescriptor "repository". */
    public static final ImageDescriptor IMG_REPOSITORY = getDescriptor("repository.gif");

    /** The ImageDescriptor "repository_ov". */
    public static final ImageDescriptor IMG_REPOSITORY_OV = getDescriptor("repository_ov.gif");

    /** The ImageDescriptor "refresh.gif". */
    public static final ImageDescriptor IMG_REFRESH = getDescriptor("refresh.gif");
    
    /** The ImageDescriptor "start.png". */
    public static final ImageDescriptor IMG_START = getDescriptor("start.png");
    
    /** The ImageDescriptor "edited_ov.gif". */
    public static final ImageDescriptor IMG_EDITED_OV = getDescriptor("edited_ov.gif");
    
    /** The ImageDescriptor "valid_ov.gif". */
    public static final ImageDescriptor IMG_VALID_OV = getDescriptor("valid_ov.gif");
    
    /** The ImageDescriptor "locked_ov.gif". */
    public static final ImageDescriptor IMG_LOCKED_OV = getDescriptor("locked_ov.gif");

    /** The ImageDescriptor "empty.gif". */
    public static final ImageDescriptor IMG_EMPTY_OV = getDescriptor("empty.gif");
    
    /** The ImageDescriptor "released_ov.gif". */
    public static final ImageDescriptor IMG_RELEASED_OV = getDescriptor("released_ov.gif");

    /** The ImageDescriptor "deleted_ov.gif". */
    public static final ImageDescriptor IMG_OUTDATED_OV = getDescriptor("deleted_ov.gif");

    /** The ImageDescriptor "not_instantiable_ov.gif". */
    public static final ImageDescriptor IMG_NOT_INSTANTIABLE_OV = getDescriptor("not_instantiable_ov.gif");

    /** The ImageDescriptor "add_ov.gif". */
    public static final ImageDescriptor IMG_ADD_OV = getDescriptor("add_ov.gif");

    /** The ImageDescriptor "deleteTextContent.png". */
    public static final ImageDescriptor IMG_DELETE_TEXT_CONTENT = getDescriptor("deleteTextContent.png");

    // misc -----------------------------------------------------------------
    
    /**
     * Returns an image for a given key.
     * 
     * @param key
     *            A key.
     * @return The image
     */
    public static Image getImage(String key)
    {
        // Keys are file names with extension, for example "error_tsk.gif", not the constant names.
        // The image is created on first request and owned by the registry, so it must not be
        // disposed. Unknown keys give null.
        return imageRegistry.get(key);
    }
}
