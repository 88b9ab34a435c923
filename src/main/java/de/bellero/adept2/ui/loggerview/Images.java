package de.bellero.adept2.ui.loggerview;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * This class provides the image keys which are in the images directory
 */
public final class Images
{

	/**
	 * Resolves the path keys below relative to this class.
	 */
	private static final ImageProvider	provider	= new ImageProvider( Images.class );

	public static final String	LOGGER_VIEW_DELETE					= "/images/delete_edit.gif";
	public static final String	LOGGER_VIEW_NEXT					= "/images/event_next.gif";
	public static final String	LOGGER_VIEW_PREV					= "/images/event_prev.gif";
	/**
	 * A workbench shared-image name, not a path, so it never goes through the provider.
	 */
	public static final String	LOGGER_VIEW_COPY_SYMBOLIC_NAME		= "IMG_TOOL_COPY";
	public static final String	LOGGER_VIEW_FILTER					= "/images/filter_ps.gif";
	public static final String	LOGGER_VIEW_PROPERTIES				= "/images/properties.gif";
	public static final String	LOGGER_VIEW_ERROR					= "/images/error_obj.gif";
	public static final String	LOGGER_VIEW_WARNING					= "/images/warning_obj.gif";
	public static final String	LOGGER_VIEW_INFO					= "/images/info_obj.gif";

	/**
	 * @param imageKey
	 * @return the descriptor of a given image
	 */
	public static ImageDescriptor getDescriptor( String imageKey )
	{
		// Only the copy key is looked up in the workbench, which must therefore be running; every
		// other key is treated as a resource path.
		if ( Images.LOGGER_VIEW_COPY_SYMBOLIC_NAME.equals( imageKey ) ) // the copy image comes from the workbench's shared images
		{
			return PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor( Images.LOGGER_VIEW_COPY_SYMBOLIC_NAME );
		}
		else
		{
			return provider.getDescriptor( imageKey );
		}
	}

	/**
	 * @param imageKey
	 * @return the image of a given key
	 */
	public static Image getImage( String imageKey )
	{
		if ( Images.LOGGER_VIEW_COPY_SYMBOLIC_NAME.equals( imageKey ) ) // the copy image comes from the workbench's shared images
		{
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage( Images.LOGGER_VIEW_COPY_SYMBOLIC_NAME );
		}
		else
		{
			// getDefault may hand back a fallback activator, so images still load when the plug-in
			// instance is not registered.
			return Activator.getDefault().getImage( Images.class, imageKey );
		}
	}

}
