package de.bellero.adept2.ui.icons;

import de.bellero.adept2.ui.icons.worklist.WorklistImages;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class holds an image descriptor for every available state.
 */
public final class StateImages implements WorklistImages
{
    /**
     * The running image descriptor.
     */
    public static final ImageDescriptor IMG_RUNNING  = getDescriptor("running.png");
    
    /**
     * The stopped image descriptor.
     */
    public static final ImageDescriptor IMG_STOPPED  = getDescriptor("stopped.png");
    
    /**
     * The suspended image descriptor.
     */
    public static final ImageDescriptor IMG_SUSPENDED = getDescriptor("suspended.png");
    
    /**
     * The assigned image descriptor.
     */
    public static final ImageDescriptor IMG_ASSIGNED = getDescriptor("assigned.png");

    /**
     * The delegated image descriptor.
     */
    public static final ImageDescriptor IMG_DELEGATED = getDescriptor("delegated.png");

    /**
     * The enquired image descriptor.
     */
    public static final ImageDescriptor IMG_ENQUIRED = getDescriptor("enquired.png");

    /**
     * Returns the image descriptor for the given file name (file must exist in the
     * folder de.bellero.adept2.ui.icons.worklist).
     * @param name - the file name
     * @return the image descriptor
     */
    private static ImageDescriptor getDescriptor(String name)
    {
        // Resolved in the package of WorklistImages, so files of the same name used by other
        // classes here are different files. A new descriptor is built per call, once for each
        // constant.
        return ImageDescriptor.createFromFile(WorklistImages.class, name);
    }
}
