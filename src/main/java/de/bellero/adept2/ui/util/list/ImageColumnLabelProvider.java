/*
 * Supplies each element's image through getColumnImage, which subclasses override per element;
 * getImage only forwards to it. The default image is created once in the constructor and shared by
 * every element.
 */
package de.bellero.adept2.ui.util.list;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * A {@link ColumnLabelProvider} that shows an image per element, given by
 * {@link #getColumnImage(Object)}. By default every element gets the image of the descriptor
 * passed on construction; that image is created once and disposed with the control.
 */
public class ImageColumnLabelProvider extends ColumnLabelProvider {

	protected final Image defaultImage;

	/**
	 * @param defaultImageDescriptor
	 *            the descriptor of the image shown for each element, may be null for none
	 * @param control
	 *            the control of the column; the default image is disposed with it
	 */
	public ImageColumnLabelProvider(ImageDescriptor defaultImageDescriptor, Control control) {
		if (defaultImageDescriptor != null) {
			final Image image = defaultImageDescriptor.createImage(control.getDisplay());
			// Disposal is tied to the control, so the image is freed when the column's control
			// goes away and the provider needs no dispose step of its own.
			control.addDisposeListener(e -> image.dispose());
			this.defaultImage = image;
		} else {
			this.defaultImage = null;
		}
	}

	/**
	 * @return the image of the element in this column, null for none
	 */
	public Image getColumnImage(Object element) {
		// This is null when no descriptor was given, and the column then shows no image.
		return defaultImage;
	}

	@Override
	public Image getImage(Object element) {
		return getColumnImage(element);
	}
}
