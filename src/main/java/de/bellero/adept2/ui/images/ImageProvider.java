/*
 * Loads ImageDescriptors of classpath resources relative to one class and caches them by name in a
 * concurrent map. For a missing file, callers choose the log level and the fallback descriptor. A
 * non-null fallback is cached under the missing name, so later lookups return it without logging.
 * A null fallback is not cached, so each lookup checks the file again and logs again. IconSize
 * supplies pixel sizes and the file-name suffix that callers append.
 */
package de.bellero.adept2.ui.images;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class ImageProvider {

	public enum IconSize {
		x16(16), x24(24), x32(32), x48(48);

		private final int size;

		IconSize(int size) {
			this.size = size;
		}

		/**
		 * @return the size
		 */
		public int getSize() {
			return size;
		}

		public String getSuffix() {
			// The suffix is the bare number; for example, x24 gives "24", not "x24".
			return Integer.toString(size);
		}
	}

	protected final ConcurrentMap<String, ImageDescriptor> descriptors;

	protected final Class<?> loadingClass;

	protected final Logger logger;

	public ImageProvider(Class<?> loadingClass) {
		ArgChecks.notNull(loadingClass, "loadingClass");
		this.descriptors = new ConcurrentHashMap<String, ImageDescriptor>();
		this.loadingClass = loadingClass;
		this.logger = LoggerTools.getLogger(loadingClass);
	}

	protected ImageDescriptor loadDescriptorFromFile(String fileName, Level level, ImageDescriptor defDesc) {
		ImageDescriptor loaded;
		if (null != this.loadingClass.getResource(fileName)) {
			loaded = ImageDescriptor.createFromFile(this.loadingClass, fileName);
		} else {
			String msg = "Image file '%s' cannot be found by %s. The provided default image will be used: %s.";
			msg = String.format(msg, fileName, this.loadingClass, defDesc);
			this.logger.log(level, msg);
			loaded = defDesc;
		}
		ImageDescriptor result;
		if (null != loaded) {
			// If another thread stored this name first, its descriptor is returned instead, so all
			// callers share one instance.
			result = this.descriptors.putIfAbsent(fileName, loaded);
			if (null == result) {
				result = loaded;
			}
		} else {
			// Reached only when the file is missing and defDesc is null, so the result is null and
			// nothing is cached.
			result = defDesc;
		}
		return result;
	}

	/**
	 * Uses WARNING and the missing-image descriptor. Since that fallback is non-null and only
	 * non-null values are cached, the result is never null.
	 */
	public ImageDescriptor getDescriptor(String name) {
		final ImageDescriptor ret;
		if (this.descriptors.containsKey(name)) {
			ret = this.descriptors.get(name);
		} else {
			ret = loadDescriptorFromFile(name, Level.WARNING, ImageDescriptor.getMissingImageDescriptor());
		}
		return ret;
	}

	/**
	 * The level and default only matter on the first miss for a name. For example, asking for
	 * "/x.png" (missing) with INFO and A caches A, and a later call with FINE and B returns A
	 * without logging.
	 */
	public ImageDescriptor getDescriptor(String name, Level level, ImageDescriptor defDesc) {
		final ImageDescriptor ret;
		if (this.descriptors.containsKey(name)) {
			ret = this.descriptors.get(name);
		} else {
			ret = loadDescriptorFromFile(name, level, defDesc);
		}
		return ret;
	}

	/**
	 * @param zoom
	 *            the zoom in percent, 100 for the image as stored
	 * @return the image data of the named image, or null if the descriptor has none
	 */
	public ImageData getImageData(String name, int zoom) {
		// Uses the default lookup, so a missing file gives the missing-image descriptor's data
		// rather than failing on null.
		return getDescriptor(name).getImageData(zoom);
	}

}
