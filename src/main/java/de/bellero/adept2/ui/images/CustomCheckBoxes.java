/*
 * Draws 13-pixel check box images on demand and caches them per display in a static map guarded by
 * the class lock. The first request for a display creates a four-slot array and registers a
 * disposeExec callback that disposes every drawn image and drops the entry when the display goes
 * away. Slots are filled lazily, so only requested states are ever drawn. Callers share the
 * returned images and must not dispose them.
 */
package de.bellero.adept2.ui.images;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Check box images for table cells, drawn once per display and state. The images are disposed
 * with their display.
 */
public final class CustomCheckBoxes {

	/** Width and height of the images in pixels. */
	public static final int SIZE = 13;

	/** Images by display, indexed by {@link #index(boolean, boolean)}. */
	private static final Map<Display, Image[]> images = new HashMap<>();

	private CustomCheckBoxes() {
	}

	/**
	 * Returns the check box image for the given state.
	 *
	 * @param display
	 *            the display of the image, null for the current or default display
	 * @param checked
	 *            whether the check box is checked
	 * @param disabled
	 *            whether the check box is drawn disabled (greyed)
	 */
	public static synchronized Image getCustomCheckbox(Display display, boolean checked, boolean disabled) {
		// A null display falls back to Display.getDefault(), so the cache key is never null.
		final Display d = display != null ? display : Display.getDefault();
		Image[] forDisplay = images.get(d);
		if (forDisplay == null) {
			forDisplay = new Image[4];
			images.put(d, forDisplay);
			// This is the same array the map holds, so images drawn into it later are disposed
			// too.
			final Image[] toDispose = forDisplay;
			d.disposeExec(() -> {
				synchronized (CustomCheckBoxes.class) {
					for (Image img : toDispose) {
						if (img != null) {
							img.dispose();
						}
					}
					images.remove(d);
				}
			});
		}
		// Example: checked and disabled gives slot 3, unchecked and enabled gives slot 0.
		int i = index(checked, disabled);
		if (forDisplay[i] == null) {
			forDisplay[i] = draw(d, checked, disabled);
		}
		return forDisplay[i];
	}

	private static int index(boolean checked, boolean disabled) {
		return (checked ? 1 : 0) + (disabled ? 2 : 0);
	}

	private static Image draw(Display display, boolean checked, boolean disabled) {
		Image image = new Image(display, SIZE, SIZE);
		GC gc = new GC(image);
		try {
			Color frame = display.getSystemColor(disabled ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_WIDGET_DARK_SHADOW);
			Color fill = display.getSystemColor(disabled ? SWT.COLOR_WIDGET_BACKGROUND : SWT.COLOR_LIST_BACKGROUND);
			Color mark = display.getSystemColor(disabled ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_LIST_FOREGROUND);
			gc.setBackground(fill);
			gc.fillRectangle(0, 0, SIZE, SIZE);
			gc.setForeground(frame);
			gc.drawRectangle(0, 0, SIZE - 1, SIZE - 1);
			if (checked) {
				gc.setForeground(mark);
				gc.setLineWidth(2);
				// Two segments form the tick, from (3,6) down to (5,9), then up to (10,3), inside
				// the 13-by-13 frame.
				gc.drawPolyline(new int[] { 3, 6, 5, 9, 10, 3 });
			}
		} finally {
			// Only the GC is released here; the image goes to the cache, which disposes it with
			// its display.
			gc.dispose();
		}
		return image;
	}
}
