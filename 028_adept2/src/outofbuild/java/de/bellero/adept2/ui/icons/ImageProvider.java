/*
 * Hands out ImageDescriptors for classpath resources that are looked up relative to one class, and
 * caches them by name. A missing resource is logged as a warning and cached as the JFace
 * missing-image descriptor, so later lookups of that name return it without logging again.
 */
package de.bellero.adept2.ui.icons;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;

public class ImageProvider {

	protected final ConcurrentMap<String, ImageDescriptor> descriptors;

	protected final Class<?> loadingClass;

	protected final Logger logger;

	public ImageProvider(Class<?> loadingClass) {
		ArgChecks.notNull(loadingClass, "loadingClass");
		this.descriptors = new ConcurrentHashMap<String, ImageDescriptor>();
		this.loadingClass = loadingClass;
		this.logger = LoggerTools.getLogger(loadingClass);
	}

	protected ImageDescriptor loadDescriptorFromFile(String fileName) {
		ImageDescriptor loaded;
		// getResource is only used to test whether the file exists; a leading slash makes the name
		// absolute from the classpath root.
		if (null != this.loadingClass.getResource(fileName)) {
			loaded = ImageDescriptor.createFromFile(this.loadingClass, fileName);
		} else {
			String msg = "Image file '%s' cannot be found by class '%s'. The default image for a missing image will be used.";
			msg = String.format(msg, fileName, this.loadingClass);
			this.logger.warning(msg);
			loaded = ImageDescriptor.getMissingImageDescriptor();
		}
		// If two threads load the same name at once, both return whichever descriptor was stored
		// first.
		ImageDescriptor cached = this.descriptors.putIfAbsent(fileName, loaded);
		if (null == cached) {
			cached = loaded;
		}
		return cached;
	}

	public ImageDescriptor getDescriptor(String name) {
		// The loader always stores a non-null descriptor, so the get that follows finds one.
		if (!this.descriptors.containsKey(name)) {
			loadDescriptorFromFile(name);
		}
		return this.descriptors.get(name);
	}

}
