/*
 * Static helpers that load this bundle's images. Descriptors and raw image data come from an
 * ImageProvider bound to this class. Plain and scaled SWT images are made through the activator,
 * and the scaled one is sized to a given scrollable.
 */
package de.bellero.adept2.ui.eclipseguimanager;

import de.bellero.adept2.ui.images.ImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Scrollable;

public final class Images {

	private static final ImageProvider provider = new ImageProvider(Images.class);
	
	public static final String GUI_MANAGER_WELCOME = "/images/welcome-center.jpg";
	
	public static ImageDescriptor getDescriptor(String path){
		return provider.getDescriptor(path);
	}
	
	public static Image getImage(String path) {
		 return Activator.getDefault().getImage(Images.class, path);
	}
	
	public static Image getScaledImage(String path, Scrollable scrollable){
		return Activator.getDefault().getScaledImage(provider.getImageData(path, 100), scrollable);
	}
	
}
