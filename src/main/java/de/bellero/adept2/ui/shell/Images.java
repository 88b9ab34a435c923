/*
 * Resolves this bundle's images by resource path, with descriptors taken from a provider bound to
 * this class and images taken from the plug-in activator.
 */
package de.bellero.adept2.ui.shell;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings("unused")
public final class Images
{
    private static final ImageProvider provider = new ImageProvider(Images.class);

    /**
     * ConsoleFactory uses this path for the console's icon.
     */
    public static final String         SHELL_EDITOR = "/images/editor.gif";

    public static ImageDescriptor getDescriptor(String imageName)
    {
        return provider.getDescriptor(imageName);
    }

    public static Image getImage(String imageName)
    {
        return Activator.getDefault().getImage(Images.class, imageName);
    }
}
