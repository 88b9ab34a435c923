/*
 * Maps image ids, which are the resource paths declared below, to JFace descriptors through a
 * class-bound ImageProvider and to SWT images through the plugin Activator.
 */
package de.bellero.adept2.ui.workhistoryview;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * This class provides the image handling functionality for this plugin.
 *
 */
public final class Images {

	private static final ImageProvider provider = new ImageProvider(Images.class);

	public static ImageDescriptor getDescriptor(String id) {
		return provider.getDescriptor(id);
	}

	/**
	 * Unlike getDescriptor, this goes through the Activator singleton rather than the provider
	 * field, handing it Images.class together with the id.
	 */
	public static Image getImage(String id) {
		return Activator.getDefault().getImage(Images.class, id);
	}

	public static final String WHV_TABLE_SPPORTS_VIEW_ONLY = "/images/table_supportsViewOnly.png";

	public static final String WHV_ACTION_REFRESH = "/images/action_refreshWorkHistory.png";
	public static final String WHV_ACTION_VIEW_ENTRY = "/images/action_viewWorkHistoryEntry.png";
	public static final String WHV_ACTION_VIEW_INSTANCE = "/images/action_viewInstance.png";

}
