/* Stand-in for the KTable SWT table widget (de.kupzog.ktable, not served by Maven Central): only the members the generated forms call. */
package de.kupzog.ktable;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/** Draws the content of one cell. */
public interface KTableCellRenderer {

    void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean fixed, KTableModel model);
}
