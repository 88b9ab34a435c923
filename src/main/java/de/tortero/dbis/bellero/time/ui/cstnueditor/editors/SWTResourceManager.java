/*
 * Lets editors share fonts by caching them in a static map keyed by name, height and style. Each
 * new font is scheduled for disposal with its display, and a cached font that is already disposed
 * is replaced on the next request. Colors come straight from the current display's system colors.
 * Both methods rely on Display.getCurrent(), so they must run on a UI thread.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shares the fonts and colors of the editors. Fonts are created once per name, size and style
 * and live as long as the display; colors are the display's system colors.
 */
final class SWTResourceManager {

	/**
	 * Holds at most one font per key, with no locking.
	 */
	private static final Map<String, Font> FONTS = new HashMap<String, Font>();

	private SWTResourceManager() {
	}

	/**
	 * @param name
	 *            - Schriftname
	 * @param height
	 *            - Größe in Punkt
	 * @param style
	 *            - SWT.NORMAL, SWT.BOLD und/oder SWT.ITALIC
	 * @return die gemeinsame Schrift
	 */
	static Font getFont(String name, int height, int style) {
		// For example, "Sans", 10 and style 1 give "Sans|10|1"; the separators keep "Sans1" at
		// height 0 apart from "Sans" at height 10.
		String key = name + '|' + height + '|' + style;
		Font font = FONTS.get(key);
		// A font disposed with an earlier display stays in the map, so it is recreated here
		// instead of being returned.
		if (font == null || font.isDisposed()) {
			final Display display = Display.getCurrent();
			font = new Font(display, new FontData(name, height, style));
			FONTS.put(key, font);
			// An effectively final copy that the anonymous Runnable can capture.
			final Font created = font;
			display.disposeExec(new Runnable() {
				@Override
				public void run() {
					created.dispose();
				}
			});
		}
		return font;
	}

	/**
	 * @param systemColorID
	 *            - eine SWT.COLOR_* Konstante
	 * @return die Systemfarbe
	 */
	static Color getColor(int systemColorID) {
		// System colors belong to the display, so callers must not dispose them.
		return Display.getCurrent().getSystemColor(systemColorID);
	}
}
