/*
 * Owner-drawn table cell that paints a checkbox image, chosen from the subclass's isChecked and
 * isDisabled answers, centred in the cell.
 */
package de.bellero.adept2.ui.util;

import de.bellero.adept2.ui.images.CustomCheckBoxes;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

public abstract class CustomCheckBoxLabelProvider extends OwnerDrawLabelProvider {

	protected void measure(Event event, Object element) {
	}

	protected void paint(Event event, Object element) {
		if(element == null) {
			return;
		}
        Image img = getImage(event.item.getDisplay(), element);
        // Assumes the viewer is a table; other item types fail this cast.
        Rectangle bounds = ((TableItem) event.item).getBounds(event.index);
        Rectangle imgBounds = img.getBounds();
        
        // Halves the spare space: a 100-pixel-wide cell and a 16-pixel image give an offset of 42;
        // when the image is larger than the cell the offset is not positive and the image starts
        // at the cell's edge.
        bounds.width = bounds.width / 2 - imgBounds.width / 2;
        bounds.height = bounds.height / 2 - imgBounds.height / 2;
        int x = bounds.width > 0 ? bounds.x + bounds.width : bounds.x;
        int y = bounds.height > 0 ? bounds.y + bounds.height : bounds.y;
        event.gc.drawImage(img, x, y);
	}

	protected void erase(Event event, Object element) {
	}
	
	 private Image getImage(Display display, Object element) {
		 return CustomCheckBoxes.getCustomCheckbox(null, isChecked(element), isDisabled(element));
	 }
	 
	 public abstract boolean isDisabled(Object element);
	 
	 public abstract boolean isChecked(Object element);
}
