/* Stand-in for the KTable SWT table widget (de.kupzog.ktable, not served by Maven Central): only the members the generated forms call. */
package de.kupzog.ktable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** A canvas that paints the cells of its model row by row with the model's renderers. */
public class KTable extends Canvas {

    private KTableModel model;

    public KTable(Composite parent, int style) {
        super(parent, style & (SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER));
        addPaintListener(e -> paint(e.gc));
    }

    public KTableModel getModel() {
        return model;
    }

    public void setModel(KTableModel model) {
        this.model = model;
        redraw();
    }

    private void paint(GC gc) {
        if (model == null)
            return;
        // Every row and column is painted from the top-left corner with no scroll offset in this
        // stub, unlike KTable, which scrolls its non-fixed cells.
        int y = 0;
        for (int row = 0; row < model.getRowCount(); row++) {
            int height = Math.max(model.getRowHeight(row), model.getRowHeightMinimum());
            int x = 0;
            for (int col = 0; col < model.getColumnCount(); col++) {
                int width = model.getColumnWidth(col);
                boolean fixed = row < model.getFixedHeaderRowCount() || col < model.getFixedHeaderColumnCount();
                KTableCellRenderer renderer = model.getCellRenderer(col, row);
                if (renderer != null)
                    renderer.drawCell(gc, new Rectangle(x, y, width, height), col, row, model.getContentAt(col, row), fixed, model);
                x += width;
            }
            y += height;
        }
    }
}
