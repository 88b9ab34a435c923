package de.bellero.adept2.app.monitor;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * This helper class simplifies access to frequently used images.
 */
final public class Images {
	/**
	 * The image provider for the monitor images.
	 */
	private static final ImageProvider provider = new ImageProvider(Images.class);

	/**
	 * The path to the 16 pixel GIF icon of the Monitor.
	 */
	public static final String MONITOR_ICON_16_GIF = "/images/monitor16.gif";
	/**
	 * The path to the 16 pixel high colour icon of the Monitor.
	 */
	public static final String MONITOR_ICON_16_HI = "/images/monitor16hi.bmp";
	/**
	 * The path to the 16 pixel low colour icon of the Monitor.
	 */
	public static final String MONITOR_ICON_16_LO = "/images/monitor16lo.bmp";
	/**
	 * The path to the 32 pixel GIF icon of the Monitor.
	 */
	public static final String MONITOR_ICON_32_GIF = "/images/monitor32.gif";
	/**
	 * The path to the 32 pixel high colour icon of the Monitor.
	 */
	public static final String MONITOR_ICON_32_HI = "/images/monitor32hi.bmp";
	/**
	 * The path to the 32 pixel low colour icon of the Monitor.
	 */
	public static final String MONITOR_ICON_32_LO = "/images/monitor32lo.bmp";
	/**
	 * The path to the 48 pixel GIF icon of the Monitor.
	 */
	public static final String MONITOR_ICON_48_GIF = "/images/monitor48.gif";
	/**
	 * The path to the 48 pixel high colour icon of the Monitor.
	 */
	public static final String MONITOR_ICON_48_HI = "/images/monitor48hi.bmp";
	/**
	 * The path to the 48 pixel low colour icon of the Monitor.
	 */
	public static final String MONITOR_ICON_48_LO = "/images/monitor48lo.bmp";
	/**
	 * The path to the 48 pixel XPM icon of the Monitor.
	 */
	public static final String MONITOR_ICON_48_XPM = "/images/monitor48.xpm";
	/**
	 * The path to the Abort icon.
	 */
	public static final String MONITOR_ABORT = "/images/abortinstance-16.png";
	/**
	 * The path to the Check and Fix icon.
	 */
	public static final String MONITOR_CHECK = "/images/checknfix-16.png";
	/**
	 * The path to the 'Delete' icon.
	 */
	public static final String MONITOR_DELETE = "/images/delete-16.gif";
	/**
	 * The path to the main icon of the instance watch editor.
	 */
	public static final String MONITOR_INSTANCE_WATCH_EDITOR = "/images/InstanceWatchEditorIcon.gif";
	/**
	 * The path to a horizontal 'first' icon.
	 */
	public static final String MONITOR_H_FIRST = "/images/page_hfirst.png";
	/**
	 * The path to a horizontal 'last' icon.
	 */
	public static final String MONITOR_H_LAST = "/images/page_hlast.png";
	/**
	 * The path to a horizontal 'next' icon.
	 */
	public static final String MONITOR_H_NEXT = "/images/page_hnext.png";
	/**
	 * The path to a horizontal 'previous' icon.
	 */
	public static final String MONITOR_H_PREV = "/images/page_hprev.png";
	/**
	 * The path to a vertical 'first' icon.
	 */
	public static final String MONITOR_V_FIRST = "/images/page_vfirst.png";
	/**
	 * The path to a vertical 'last' icon.
	 */
	public static final String MONITOR_V_LAST = "/images/page_vlast.png";
	/**
	 * The path to a vertical 'next' icon.
	 */
	public static final String MONITOR_V_NEXT = "/images/page_vnext.png";
	/**
	 * The path to a vertical 'previous' icon.
	 */
	public static final String MONITOR_V_PREV = "/images/page_vprev.png";
	/**
	 * The path to a 'refresh' icon.
	 */
	public static final String MONITOR_REFRESH = "/images/refresh.gif";
	/**
	 * The path to a 'Reset' icon.
	 */
	public static final String MONITOR_RESET = "/images/reset-16.png";
	/**
	 * The path to a 'Sample' icon.
	 */
	public static final String MONITOR_SAMPLE = "/images/sample.gif";
	/**
	 * The path to a 'Search' icon.
	 */
	public static final String MONITOR_SEARCH = "/images/search.gif";
	/**
	 * The path to a 'Search scoped' icon.
	 */
	public static final String MONITOR_SEARCH_SCOPED = "/images/search_scoped.gif";
	/**
	 * The path to a 'Search by type' icon.
	 */
	public static final String MONITOR_SEARCH_TYPE = "/images/search_type.gif";
	/**
	 * The path to a 'Start' icon.
	 */
	public static final String MONITOR_START = "/images/start-16.png";
	/**
	 * The path to a 'Suspend' icon.
	 */
	public static final String MONITOR_SUSPEND = "/images/suspend-16.png";

	/**
	 * This method returns an image descriptor for the image file identified by the
	 * specified name.
	 * 
	 * @param name
	 *            The name of the image file.
	 * @return The descriptor for the specified name.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		// Only builds a descriptor for the given path constant, such as MONITOR_SEARCH. Creating
		// an image from it, and disposing that image, is up to the caller.
		return provider.getDescriptor(name);
	}

	/**
	 * Returns the image managed under the given name for the Monitor.
	 * 
	 * @param name
	 *              the name to lookup
	 * 
	 * @return the image associated with the specified name
	 */
	public static Image getImage(String name) {
		// Unlike getDescriptor, this returns an image held by the activator, keyed by this class
		// and the name. Repeated calls with the same name go through the activator rather than
		// creating a new image here.
		return Activator.getDefault().getImage(Images.class, name);
	}
}
