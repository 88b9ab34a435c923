/* Stand-in for the KTable SWT table widget (de.kupzog.ktable, not served by Maven Central): only the members the generated forms call. */
package de.kupzog.ktable.renderers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableModel;

/** Draws header cells (fixed) and content cells as text in a bordered box. */
public class DefaultCellRenderer implements KTableCellRenderer {

    /** Draws the text of one kind of cell; the alignment takes the SWT.LEFT, SWT.CENTER and SWT.RIGHT bits. */
    public static class TextPainter {

        private int alignment = SWT.LEFT;

        public void setAlignment(int alignment) {
            this.alignment = alignment;
        }

        void draw(GC gc, Rectangle rect, Object content, int background) {
            gc.setBackground(gc.getDevice().getSystemColor(background));
            gc.fillRectangle(rect);
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
            gc.drawRectangle(rect.x, rect.y, rect.width - 1, rect.height - 1);
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
            String text = content == null ? "" : content.toString();
            Point extent = gc.textExtent(text);
            int x = rect.x + 2;
            if ((alignment & SWT.RIGHT) != 0)
                x = rect.x + rect.width - extent.x - 2;
            else if ((alignment & SWT.CENTER) != 0)
                x = rect.x + (rect.width - extent.x) / 2;
            gc.setClipping(rect);
            gc.drawText(text, x, rect.y + 2, true);
            gc.setClipping((Rectangle) null);
        }
    }

    protected final TextPainter m_FixedRenderer = new TextPainter();

    protected final TextPainter m_TextRenderer = new TextPainter();

    protected final int style;

    public DefaultCellRenderer(int style) {
        this.style = style;
    }

    @Override
    public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean fixed, KTableModel model) {
        // The style given to the constructor is never read, so style flags change nothing in this
        // stub, unlike KTable, whose renderers draw according to their style flags.
        if (fixed)
            m_FixedRenderer.draw(gc, rect, content, SWT.COLOR_WIDGET_BACKGROUND);
        else
            m_TextRenderer.draw(gc, rect, content, SWT.COLOR_LIST_BACKGROUND);
    }
}
