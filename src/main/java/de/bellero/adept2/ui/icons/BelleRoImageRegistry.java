package de.bellero.adept2.ui.icons;

import de.bellero.adept2.ui.icons.banner.BelleRoImages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * This class manages a registry for all <i>BelleRo</i> images.
 */
public class BelleRoImageRegistry implements BelleRoImages
{
    /** The registry that maps image names to descriptors. */
    private static final ImageRegistry imageRegistry = new ImageRegistry();

    /**
     * Runs on first use of the class. The no-argument ImageRegistry takes the current thread's SWT
     * display, so that first use must happen on a thread that has one.
     */
    static
    {
        registerImage("bellero-logo.png");
        registerImage("bellero-bannerleft.png");
        registerImage("bellero-fill.png");
        registerImage("arflow-right-slim.png");
        registerImage("arflow-left-slim.png");
        registerImage("arflow-fill-slim.png");
    }

    /**
     * Registers an image with the registry and creates a descriptor for it.
     */
    private static void registerImage(String image)
    {
        // Check if already registered
        if (imageRegistry.getDescriptor(image) == null)
        {
            ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(BelleRoImages.class, image);
            // ImageRegistry.put rejects a key that is already present, which is why the check
            // above comes first.
            imageRegistry.put(image, imageDescriptor);
        }
    }

    /**
     * Returns an image descriptor for a given key.
     * 
     * @param key
     *            A key.
     * @return The image descriptor.
     */
    public static ImageDescriptor getImageDescriptor(String key)
    {
        return imageRegistry.getDescriptor(key);
    }
    
    /**
     * Returns an image for a given key.
     * 
     * @param key
     *            A key.
     * @return The image
     */
    public static Image getImage(String key)
    {
        // The image is created on the first request and owned by the registry, so callers must not
        // dispose it. Keys are file names with extension; unknown keys give null.
        return imageRegistry.get(key);
    }
}
