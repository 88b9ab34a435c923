/*
 * Finds activity-type icons by building "/images/activitytypes/<type><size>.png". The sized file
 * is tried first and its absence is logged only at FINE. If it is missing, the unsized file is
 * tried, and failing that the sample icon is used. For example, type "task" with x16 tries
 * "/images/activitytypes/task16.png" and then "/images/activitytypes/task.png".
 */
package de.bellero.adept2.ui.images;

import de.bellero.adept2.util.ArgChecks;

import java.util.logging.Level;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public final class ActivityTypes {

	private static final ImageProvider provider = new ImageProvider(ActivityTypes.class);

	protected static final String DEFAULT_ICON = "/images/activitytypes/sample.png";

	/**
	 * Loaded at class initialisation through the default lookup, so it depends on provider being
	 * declared above it. A missing sample file yields the missing-image descriptor.
	 */
	protected static final ImageDescriptor DEFAULT_ICON_DESC = provider.getDescriptor(DEFAULT_ICON);

	private static String getImagePath(String type, ImageProvider.IconSize iconSize) {
		String nameTemplate = "/images/activitytypes/%s%s.png";
		// A null size adds no suffix, which gives the unsized path.
		return String.format(nameTemplate, type, null != iconSize ? iconSize.getSuffix() : "");
	}

	public static ImageDescriptor getDescriptor(String type, ImageProvider.IconSize iconSize) {
		ArgChecks.notNull(type, "type");
		String name = getImagePath(type, iconSize);
		// With a null default, a missing sized file is not cached, so every later call checks the
		// resource again and logs at FINE again.
		ImageDescriptor ret = provider.getDescriptor(name, Level.FINE, null);
		if (null == ret) {
			name = getImagePath(type, null);
			// On a miss, DEFAULT_ICON_DESC is cached under the unsized name and logged at INFO
			// only on that first miss. Later calls for the same type return the sample icon from
			// the cache.
			ret = provider.getDescriptor(name, Level.INFO, DEFAULT_ICON_DESC);
		}
		return ret;
	}

	public static ImageDescriptor getDescriptorOrNull(String type, ImageProvider.IconSize iconSize) {
		ArgChecks.notNull(type, "type");
		String name = getImagePath(type, iconSize);
		// Returns null when the sized file is missing; there is no fallback.
		return provider.getDescriptor(name, Level.FINE, null);
	}

	/**
	 * @return the image data of the type icon as by {@link #getDescriptor(String, ImageProvider.IconSize)}, or
	 *         null if there is none
	 */
	public static ImageData getImageData(String type, ImageProvider.IconSize iconSize) {
		ImageDescriptor desc = getDescriptor(type, iconSize);
		// A zoom of 100 gives the image at its stored size.
		return desc == null ? null : desc.getImageData(100);
	}

}
