/*
 * Lays out the columns of an SWT Tree through the base column layout, which works out the widths
 * while this class reads, packs and sets them on TreeColumns. Each layout applies the widths, then
 * sets each live column's resizable flag from its ColumnData and clears the disposed-column
 * record.
 */
package de.bellero.adept2.ui.util.columnlayout;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;

public class TreeColumnLayout extends ColumnLayout<TreeColumn> {

    public TreeColumnLayout() {

    }

    @Override
    protected void layout(final Composite columnContainer, final boolean flushCache) {
        // Widths are set by the base pass before the resizable flags below. That pass does nothing
        // if a width update is already running.
        super.layout(columnContainer, flushCache);
        final Tree tree = (Tree) columnContainer;
        for (int i = 0; i < tree.getColumnCount(); i++) {
            final Item column = getColumn(columnContainer, i);
            if (!this.disposedColumns.contains(column)) {
                final ColumnData data = getLayoutData(columnContainer, i);
                tree.getColumn(i).setResizable(data.isUserResizable());
            }
        }
        // This is cleared last, after both loops have skipped columns disposed since the previous
        // layout.
        this.disposedColumns.clear();
    }

    @Override
    protected int getColumnCount(final Composite columnContainer) {
        final Tree tree = (Tree) columnContainer;
        return tree.getColumnCount();
    }

    @Override
    protected Item getColumn(final Composite columnContainer, final int columnIndex) {
        return ((Tree) columnContainer).getColumn(columnIndex);
    }

    @Override
    protected boolean isLastColumn(final Widget column) {
        final Composite columnContainer = ((TreeColumn) column).getParent();
        // For a tree with four columns, the one at index 3 is last. GTK resize handling in the
        // base class checks this.
        if (((Tree) columnContainer).indexOf((TreeColumn) column) == ((Tree) columnContainer).getColumnCount() - 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int getColumnWidth(final Composite columnContainer, final int columnIndex) {
        final Tree tree = (Tree) columnContainer;
        return tree.getColumn(columnIndex).getWidth();
    }

    @Override
    protected int getPackedWidth(final Composite columnContainer, final int columnIndex) {

        final Tree tree = (Tree) columnContainer;
        final TreeColumn column = tree.getColumn(columnIndex);

        // Turning redraw off on the parent hides the brief packed width between pack and restore.
        columnContainer.getParent().setRedraw(false);

        final int width = column.getWidth();
        column.pack();
        final int packedWidth = column.getWidth();
        column.setWidth(width);

        columnContainer.getParent().setRedraw(true);

        return packedWidth;

    }

    @Override
    protected void setColumnWidths(final Composite columnContainer, final int[] columnWidths) {
        final Tree tree = (Tree) columnContainer;
        final int columnCount = tree.getColumnCount();

        // The base pass builds the array with one slot per column, so a different length is
        // rejected.
        if (columnCount != columnWidths.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < columnCount; ++i) {
            final int width = columnWidths[i];
            final TreeColumn column = tree.getColumn(i);
            // A negative width is not applied, and the column keeps its width.
            if (width > -1) {
                column.setWidth(width);
            }
        }
    }

    @Override
    protected void columnResized(final TreeColumn column) {
        // The flushed layout measures packed widths anew rather than reading the cached values.
        layout(column.getParent(), true);
    }

}
