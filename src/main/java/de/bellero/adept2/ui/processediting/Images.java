package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Class for accessing icons of this project.
 * 
 */
public final class Images {

	/**
	 * Descriptors come from this provider, which resolves paths relative to this class.
	 */
	private static final ImageProvider provider = new ImageProvider(Images.class);

	/**
	 * Each constant is an absolute path inside this project, as expected by getDescriptor and
	 * getImage.
	 */
	public static final String CH_OPS_CHANGE_OP_VIEW = "/images/changeopview.gif";

	public static final String CH_OPS_EDITOR = "/images/editor.gif";

	public static final String CH_OPS_TEMPLATE_MANAGER_VIEW = "/images/tempmanview.gif";

	public static final String CH_OPS_TEMPLATE = "/images/template.gif";

	public static final String CH_OPS_NOTHING = "/images/nothing.png";

	public static final String CH_OPS_ARROW = "/images/arrow.png";

	/**
	 * @param name
	 *            absolute path of an image in this project
	 * @return ImageDescriptor of defined image
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

	/**
	 * @param name
	 *            absolute path of an image in this project
	 * @return Image of defined image
	 */
	public static Image getImage(String name) {
		// Images are obtained through the plugin activator, not through the provider used for
		// descriptors.
		return Activator.getDefault().getImage(Images.class, name);
	}
}
