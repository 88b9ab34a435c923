/*
 * Lists the user interface icons, each backed by a GIF resource loaded relative to this class's
 * package, either as a new SWT Image or as a JFace descriptor.
 */
package de.bellero.adept2.tools.prepdb.icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

/**
 * The icons used in the user interface.
 */
public enum Icon {

	UNIT_CREATE("unit_create.gif"),
	UNIT_DROP("unit_drop.gif"),
	UNIT("unit.gif"),
	GROUP("group.gif");

	private String path;

	public Image create(Device device){
		// Each call builds a new Image, which the caller must dispose.
		return new Image(device, Icon.class.getResourceAsStream(path));
	}
	
	public ImageDescriptor createDescriptor(Device device){
		return ImageDescriptor.createFromFile(Icon.class, getPath());
	}
	
	
	Icon(String path) {
		this.path = path;
	}

	private String getPath() {
		return path;
	}
}
