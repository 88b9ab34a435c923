package de.bellero.adept2.ui.activityrepositorybrowser;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Image paths and loaders for the repository browser; paths are resolved relative to this class.
 */
public final class Images
{
	private static final ImageProvider provider = new ImageProvider(Images.class);

	/** Image for new components. */
	public static final String AR_BROWSER_COMPONENT_NEW		= "/images/component_new.gif";

	/** Image for deployed components. */
	public static final String AR_BROWSER_COMPONENT_PRODUCTION	= "/images/component_production.gif";

	/** Image for components marked for removal. */
	public static final String AR_BROWSER_COMPONENT_REMOVAL	= "/images/component_removal.gif";

	/** Image for components under construction. */
	public static final String AR_BROWSER_COMPONENT_CONSTRUCTION = "/images/component_under_construction.gif";

	/** Image for new configurations. */
	public static final String AR_BROWSER_COMPONENT_CONFIGURATION_NEW = "/images/component_configuration_new.gif";

	/** Default image for component configurations. */
	public static final String AR_BROWSER_COMPONENT_CONFIGURATION = "/images/component_configuration.gif";

	/** Default image for new operations. */
	public static final String AR_BROWSER_OPERATION_NEW		= "/images/operation_new.gif";

	/** Default image for operations. */
	public static final String AR_BROWSER_OPERATION			= "/images/operation.gif";

	/** Image for new ATDs. */
	public static final String AR_BROWSER_ACTIVITY_TEMPLATE_DEFINITION_NEW = "/images/activity_template_definition_new.gif";

	/** Default image for ATDs. */
	public static final String AR_BROWSER_ACTIVITY_TEMPLATE_DEFINITION =
		"/images/activity_template_definition.gif";

	/** Default image for refresh-action. */
	public static final String AR_BROWSER_REFRESH_REMOTE	= "/images/refresh_remote.gif";

	public static final String AR_BROWSER_REPOSITORY		= "/images/repository.gif";

	public static final String AR_BROWSER_DELETE_OBJECT		= "/images/delete_obj.gif";

	public static final String AR_BROWSER_DIRTY_OVERLAY	= "/images/dirty_overlay.gif";

	/**
	 * Chooses the image variant drawn for an entity: plain, greyed or with a dirty overlay.
	 */
	public enum EntityState
	{
		NORMAL,
		OUTDATED,
		DIRTY;
	}

	/**
	 * Gives a descriptor rather than a loaded image, so it can be combined into overlay icons.
	 */
	public static ImageDescriptor getDescriptor(final String filename)
	{
		return provider.getDescriptor(filename);
	}

	/**
	 * Returns the image with the specified filename, loaded relative to this class.
	 *
	 * @param filename
	 *            The filename of the image to be loaded.
	 * @return The image.
	 */
	public static Image getImage(final String filename)
	{
		return Activator.getDefault().getImage(Images.class, filename);
	}

	/**
	 * Returns the image for the filename in the given state; each variant is built once and then
	 * cached under its own key.
	 */
	public static Image getOverlayedImage(final String filename, final EntityState entityState)
	{
		Image ret;
		AbstractActivator activator = Activator.getDefault();
		// The state name is appended so each variant gets its own cache key, e.g.
		// "/images/operation.gif" + DIRTY gives "/images/operation.gifDIRTY".
		String complName = filename + entityState;

		switch (entityState)
		{
			// The overlay is composed from descriptors, with the dirty marker in the bottom-right
			// corner of the base image.
			case DIRTY:
				ret = activator.getImageOrFromDesc(complName,
					() ->
					{
						ImageDescriptor base = getDescriptor(filename);
						ImageDescriptor overlay = getDescriptor(AR_BROWSER_DIRTY_OVERLAY);

						return new DecorationOverlayIcon(base, overlay, IDecoration.BOTTOM_RIGHT);
					});
				break;
			case OUTDATED:
				// The grey copy is made from the plain image, loaded under its unsuffixed key, and
				// created on that image's device.
				ret = activator.getImage(complName,
					() ->
					{
						Image outdtd = activator.getImage(Images.class, filename);

						return new Image(outdtd.getDevice(), outdtd, SWT.IMAGE_GRAY);
					});
				break;
			// NORMAL uses the plain filename key, so it shares its cache entry with getImage.
			default:
				ret = activator.getImage(Images.class, filename);
				break;
		}

		return ret;
	}

}
