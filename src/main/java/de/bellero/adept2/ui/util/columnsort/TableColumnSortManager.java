/*
 * Connects the generic ColumnSortManager to an SWT Table. The sort column and direction are stored
 * on the table widget itself, not in fields, so the manager reads back what the header shows.
 * Header clicks reach the manager through listeners on each TableColumn.
 */
package de.bellero.adept2.ui.util.columnsort;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Manages the sort state of the columns of a {@link Table}.
 */
public class TableColumnSortManager extends ColumnSortManager<TableColumn> {

    public TableColumnSortManager(ColumnViewer columnViewer) {
        super(columnViewer);
    }

    public TableColumnSortManager(ColumnViewer columnViewer, ColumnComparator defaultColumnComparator) {
        super(columnViewer, defaultColumnComparator);
    }

    public TableColumnSortManager(ColumnViewer columnViewer, ViewerComparator defaultViewerComparator,
            ColumnComparator defaultColumnComparator) {
        super(columnViewer, defaultViewerComparator, defaultColumnComparator);
    }

    protected Table getTable() {
        // The cast requires the viewer's control to be a Table, as with a TableViewer; a tree
        // viewer here throws a ClassCastException on first use.
        return (Table) columnViewer.getControl();
    }

    @Override
    public TableColumn getSortColumn() {
        return getTable().getSortColumn();
    }

    @Override
    protected void setSortColumn(TableColumn column) {
        getTable().setSortColumn(column);
    }

    @Override
    protected int getSortDirection() {
        return getTable().getSortDirection();
    }

    @Override
    protected void setSortDirection(int sortDirection) {
        // The direction is an SWT constant such as SWT.UP, SWT.DOWN or SWT.NONE, the values
        // Table.setSortDirection accepts.
        getTable().setSortDirection(sortDirection);
    }

    @Override
    protected void addSelectionListener(TableColumn column, SelectionListener listener) {
        column.addSelectionListener(listener);
    }

    @Override
    protected void removeSelectionListener(TableColumn column, SelectionListener listener) {
        column.removeSelectionListener(listener);
    }
}
