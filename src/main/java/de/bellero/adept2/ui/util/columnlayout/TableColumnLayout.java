/*
 * Lays out the columns of an SWT Table through the base column layout, which computes the widths
 * while this class reads, measures and sets them. After the base pass, each live column gets its
 * user-resizable flag from its ColumnData, and the record of disposed columns is emptied.
 */
package de.bellero.adept2.ui.util.columnlayout;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;

public class TableColumnLayout extends ColumnLayout<TableColumn> {

    public TableColumnLayout() {
    }

    @Override
    protected void layout(final Composite columnContainer, final boolean flushCache) {

        // The base pass runs first, so widths are applied before the resizable flags. It returns
        // at once if a width update is already under way.
        super.layout(columnContainer, flushCache);

        final Table table = (Table) columnContainer;

        for (int i = 0; i < table.getColumnCount(); i++) {
            final Item column = getColumn(columnContainer, i);
            if (!this.disposedColumns.contains(column)) {
                final ColumnData data = getLayoutData(columnContainer, i);
                table.getColumn(i).setResizable(data.isUserResizable());
            }
        }
        // The list is cleared only after both loops have skipped disposed columns, so the next
        // layout starts with an empty record.
        this.disposedColumns.clear();
    }

    @Override
    protected int getColumnCount(final Composite columnContainer) {
        final Table table = (Table) columnContainer;
        return table.getColumnCount();
    }

    @Override
    protected Item getColumn(final Composite columnContainer, final int columnIndex) {
        return ((Table) columnContainer).getColumn(columnIndex);
    }

    @Override
    protected boolean isLastColumn(final Widget column) {
        final Composite columnContainer = ((TableColumn) column).getParent();
        // With three columns, only index 2 counts as last. The base resize listener uses this on
        // GTK.
        if (((Table) columnContainer).indexOf((TableColumn) column) == ((Table) columnContainer).getColumnCount() - 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int getColumnWidth(final Composite columnContainer, final int columnIndex) {
        final Table table = (Table) columnContainer;
        return table.getColumn(columnIndex).getWidth();
    }

    @Override
    protected int getPackedWidth(final Composite columnContainer, final int columnIndex) {
        final Table table = (Table) columnContainer;
        final TableColumn column = table.getColumn(columnIndex);

        // Redraw is off on the parent so the packed width is never shown before the old width is
        // restored.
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
        final Table table = (Table) columnContainer;
        final int columnCount = table.getColumnCount();

        // The array needs exactly one entry per column, as the base pass sizes it from
        // getColumnCount.
        if (columnCount != columnWidths.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < columnCount; ++i) {
            final int width = columnWidths[i];
            final TableColumn column = table.getColumn(i);
            // A negative entry leaves the column at its current width.
            if (width > -1) {
                column.setWidth(width);
            }
        }
    }

    @Override
    protected void columnResized(final TableColumn column) {
        // Passing true makes the base pass measure packed widths again instead of using the cached
        // ones.
        layout(column.getParent(), true);
    }

}
