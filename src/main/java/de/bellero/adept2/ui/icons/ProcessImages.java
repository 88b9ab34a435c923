/*
 * Loads eleven fixed process-state icons into a registry when the class is first used, locating
 * each file next to the process ProcessImages interface, and getImage hands out the registry's
 * image for a key.
 */
package de.bellero.adept2.ui.icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * @exclude
 */
public class ProcessImages implements de.bellero.adept2.ui.icons.process.ProcessImages
{
	private static ImageRegistry images = new ImageRegistry();

	static {
		// Each file name doubles as its registry key, so callers ask for "running.png", not
		// "running".
		for(String img : new String[] {"false_signaled.png", "true_signaled.png", "activated.png", "completed.png", "enquired.png", "failed.png", "running.png", "selected.png", "skipped.png", "suspended.png", "empty.png"}) {
			ImageDescriptor id = ImageDescriptor.createFromFile(de.bellero.adept2.ui.icons.process.ProcessImages.class, img);
			images.put(img, id);
		}
	}

	public static Image getImage(String key) {
		// A key that was never registered returns null.
		return images.get(key);
	}

}
