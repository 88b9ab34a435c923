/*
 * Resolves images and descriptors by name. The two symbolic names map to the workbench's shared
 * info and error task icons. Other names go to an ImageProvider bound to this class for
 * descriptors, and to the plug-in activator for images.
 */
package de.bellero.adept2.ui.login;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public final class Images {

	private static final ImageProvider provider = new ImageProvider(Images.class);
	public static final String LOGON_INFO_SYMBOLIC_NAME = "IMG_OBJS_INFO_TSK";
	public static final String LOGON_ERROR_SYMBOLIC_NAME = "IMG_OBJS_ERROR_TSK";

	public static ImageDescriptor getDescriptor(String name) {
		ImageDescriptor ret;
		if (LOGON_INFO_SYMBOLIC_NAME.equals(name)) {
			ret = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK);
		} else if (LOGON_ERROR_SYMBOLIC_NAME.equals(name)) {
			ret = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
		} else {
			ret = provider.getDescriptor(name);
		}
		return ret;
	}

	public static Image getImage(String name) {
		Image ret;
		if (LOGON_INFO_SYMBOLIC_NAME.equals(name)) {
			ret = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);
		} else if (LOGON_ERROR_SYMBOLIC_NAME.equals(name)) {
			ret = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		} else {
			// Unlike getDescriptor, other names are looked up through the activator rather than
			// the static provider, so the two methods may resolve a name through different
			// sources.
			ret = Activator.getDefault().getImage(Images.class, name);
		}
		return ret;
	}

}
