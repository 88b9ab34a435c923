/*
 * Holds classpath paths of miscellaneous icons, such as status markers, model objects and names
 * ending in _OV. It serves their descriptors and pixel data through one ImageProvider anchored at
 * this class. Descriptors are cached per path after the first request. A missing file logs a
 * warning and falls back to the JFace missing-image descriptor. Constant names and file names do
 * not always match, so a file is best found through its path string.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public final class Misc {

	/**
	 * Shared by both getters, so descriptor and image data for one path come from the same cached
	 * descriptor.
	 */
	private static final ImageProvider provider = new ImageProvider(Misc.class);

	public static final String MISC_ERROR = "/images/misc/error_tsk.gif";

	public static final String MISC_WARNING = "/images/misc/warning_tsk.gif";

	public static final String MISC_INFO = "/images/misc/info_tsk.gif";

	public static final String MISC_CATEGORY = "/images/misc/problem_category.gif";

	public static final String MISC_TEMPLATE = "/images/misc/template.gif";

	public static final String MISC_INSTANCE = "/images/misc/instance.gif";

	public static final String MISC_AD_HOC = "/images/misc/adhoc.gif";

	public static final String MISC_DATA_ELEMENT = "/images/misc/dataelement.gif";

	public static final String MISC_PLUS = "/images/misc/plus.gif";

	public static final String MISC_MINUS = "/images/misc/minus.gif";

	public static final String MISC_RECYCLE = "/images/misc/recycle.gif";

	/**
	 * These three paths are .png while most neighbours are .gif, so any code that swaps extensions
	 * would break them.
	 */
	public static final String MISC_HUMAN_SAR = "/images/misc/person.png";

	public static final String MISC_AUTOMATIC_CLIENT_SAR = "/images/misc/automaticclient.png";

	public static final String MISC_NO_SAR = "/images/misc/nosar.png";

	public static final String MISC_DESC = "/images/misc/desc.gif";

	public static final String MISC_NO_DESC = "/images/misc/nodesc.png";

	public static final String MISC_CALENDAR = "/images/misc/calendar.png";

	public static final String MISC_REPOSITORY = "/images/misc/repository.gif";

	public static final String MISC_REPOSITORY_OV = "/images/misc/repository_ov.gif";

	public static final String MISC_TEMPLATE2 = "/images/misc/template2.gif";

	public static final String MISC_EDITED_OV = "/images/misc/edited_ov.gif";

	public static final String MISC_VALID_OV = "/images/misc/valid_ov.gif";

	public static final String MISC_LOCKED_OV = "/images/misc/locked_ov.gif";

	/**
	 * Its file name lacks the _ov part that the other _OV files carry, so a search by that suffix
	 * misses it.
	 */
	public static final String MISC_EMPTY_OV = "/images/misc/empty.gif";

	public static final String MISC_RELEASED_OV = "/images/misc/released_ov.gif";

	/**
	 * Points at deleted_ov.gif, so the constant name and the file name differ.
	 */
	public static final String MISC_OUTDATED_OV = "/images/misc/deleted_ov.gif";

	public static final String MISC_NOT_INSTANTIABLE_OV = "/images/misc/not_instantiable_ov.gif";

	public static final String MISC_ADD_OV = "/images/misc/add_ov.gif";

	public static final String MISC_DELETE_TEXT_CONTENT = "/images/misc/deleteTextContent.png";

	public static final String MISC_ARROW_RIGHT = "/images/misc/arrow_right.png";

	/**
	 * Never returns null; for a missing file it returns the missing-image descriptor.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

	/**
	 * @param zoom
	 *            the zoom in percent, 100 for the image as stored
	 */
	public static ImageData getImageData(String name, int zoom) {
		// A missing file yields the missing-image descriptor's data, because this goes through the
		// default lookup.
		return provider.getImageData(name, zoom);
	}

}
