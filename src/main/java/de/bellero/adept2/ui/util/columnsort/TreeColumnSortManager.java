/*
 * Tree counterpart of TableColumnSortManager. Sort column and direction live on the SWT Tree,
 * which draws the header arrow from them, and clicks arrive through listeners on each TreeColumn.
 * The constructors pass their arguments on unchanged.
 */
package de.bellero.adept2.ui.util.columnsort;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Manages the sort state of the columns of a {@link Tree}.
 */
public class TreeColumnSortManager extends ColumnSortManager<TreeColumn> {

    public TreeColumnSortManager(ColumnViewer columnViewer) {
        super(columnViewer);
    }

    public TreeColumnSortManager(ColumnViewer columnViewer, ColumnComparator defaultColumnComparator) {
        super(columnViewer, defaultColumnComparator);
    }

    public TreeColumnSortManager(ColumnViewer columnViewer, ViewerComparator defaultViewerComparator,
            ColumnComparator defaultColumnComparator) {
        super(columnViewer, defaultViewerComparator, defaultColumnComparator);
    }

    protected Tree getTree() {
        // The cast requires a viewer whose control is a Tree, as with a TreeViewer; a table viewer
        // throws a ClassCastException on first use.
        return (Tree) columnViewer.getControl();
    }

    @Override
    public TreeColumn getSortColumn() {
        return getTree().getSortColumn();
    }

    @Override
    protected void setSortColumn(TreeColumn column) {
        // Passing null clears the sort column, so no header shows an arrow.
        getTree().setSortColumn(column);
    }

    @Override
    protected int getSortDirection() {
        return getTree().getSortDirection();
    }

    @Override
    protected void setSortDirection(int sortDirection) {
        getTree().setSortDirection(sortDirection);
    }

    @Override
    protected void addSelectionListener(TreeColumn column, SelectionListener listener) {
        column.addSelectionListener(listener);
    }

    @Override
    protected void removeSelectionListener(TreeColumn column, SelectionListener listener) {
        column.removeSelectionListener(listener);
    }
}
