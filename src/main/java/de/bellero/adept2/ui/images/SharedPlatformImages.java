/*
 * Looks up the workbench's shared images and their descriptors by name. Both methods fetch
 * ISharedImages from the running workbench on every call, so they can only be used once the
 * workbench has been created.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Access to the images shared by the workbench, by their {@link ISharedImages} names (e.g.
 * <code>"IMG_OBJS_ERROR_TSK"</code>). The images belong to the workbench and must not be disposed.
 */
public final class SharedPlatformImages {

	private SharedPlatformImages() {
	}

	/**
	 * @return the shared image of the given name or null if the workbench has no image of that
	 *         name
	 */
	public static Image getImage(String name) {
		return getSharedImages().getImage(name);
	}

	/**
	 * @return the descriptor of the shared image of the given name or null if the workbench has
	 *         no image of that name
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return getSharedImages().getImageDescriptor(name);
	}

	/**
	 * Fetched anew on every call; no reference is kept in a field.
	 */
	private static ISharedImages getSharedImages() {
		return PlatformUI.getWorkbench().getSharedImages();
	}
}
