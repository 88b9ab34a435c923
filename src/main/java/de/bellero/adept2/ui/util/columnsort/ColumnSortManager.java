package de.bellero.adept2.ui.util.columnsort;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The abstract base class of a manager, that manages the sort state of a {@link ColumnViewer}'s
 * columns.
 * 
 */
public abstract class ColumnSortManager<C extends Item> {

    /**
     * Its control is always a Table or a Tree; the constructor rejects anything else.
     */
    protected ColumnViewer columnViewer;

    protected ViewerComparator defaultViewerComparator;

    protected ColumnComparator defaultColumnComparator;

    protected boolean rememberSortDirection;

    /**
     * Keyed by column widget. Holds each column's default direction, last used direction and own
     * comparator.
     */
    protected Map<Item, ManagedColumnData> managedColumns = new HashMap<Item, ManagedColumnData>();

    /**
     * Whether the current sort column was reversed by a header click since it became the sort
     * column.
     */
    private boolean sortReversedByClick;

    /**
     * Header click cycle: a new column sorts in its default (or remembered) direction. A second
     * click reverses it. A third click clears sorting.
     */
    private final SelectionListener columnSelectionListener = new SelectionAdapter() {

        @SuppressWarnings ("unchecked")
        public void widgetSelected(SelectionEvent e) {
            C selectedColumn = (C) e.widget;
            ManagedColumnData columnData = managedColumns.get(selectedColumn);
            // Clicks on columns no longer managed are ignored.
            if(columnData == null) {
                return;
            }

            C sortColumn;
            boolean sortAscending;
            boolean reversed = false;

            // Read before setSortColumn replaces it, so the same-column test sees the column
            // clicked last time.
            final C prevSortColumn = (C) getSortColumn();

            if(selectedColumn == prevSortColumn) {
                // same column
                if(!sortReversedByClick) {
                    sortColumn = selectedColumn;
                    sortAscending = !columnData.sortAscending;
                    reversed = true;
                }
                else {
                    // The direction passed with a null column is ignored. The column keeps its
                    // reversed direction, which rememberSortDirection brings back on the next
                    // click.
                    sortColumn = null;
                    sortAscending = columnData.defaultSortAscending;
                }
            }
            else {
                // other column
                if(rememberSortDirection) {
                    sortColumn = selectedColumn;
                    sortAscending = columnData.sortAscending;
                }
                else {
                    sortColumn = selectedColumn;
                    sortAscending = columnData.defaultSortAscending;
                }
            }

            setSortColumn(sortColumn, sortAscending);
            sortReversedByClick = reversed;
        }

    };

    /**
     * Drops a disposed column from the map, so disposed widgets are not kept as keys.
     */
    private final DisposeListener columnDisposeListener = new DisposeListener() {

        @SuppressWarnings ("unchecked")
        public void widgetDisposed(DisposeEvent e) {
            C column = (C) e.widget;
            column.removeDisposeListener(this);
            removeSelectionListener(column, columnSelectionListener);
            managedColumns.remove(column);
        }
    };

    /**
     * @param columnViewer the {@link ColumnViewer} that is managed
     */
    public ColumnSortManager(ColumnViewer columnViewer) {
        this(columnViewer, null, null);
    }

    /**
     * @param columnViewer the {@link ColumnViewer} that is managed
     * @param defaultColumnComparator the default {@link ColumnComparator}
     */
    public ColumnSortManager(ColumnViewer columnViewer, ColumnComparator defaultColumnComparator) {
        this(columnViewer, null, defaultColumnComparator);
    }

    /**
     * @param columnViewer the {@link ColumnViewer} that is managed
     * @param defaultViewerComparator the default {@link ViewerComparator}
     * @param defaultColumnComparator the default {@link ColumnComparator}
     */
    public ColumnSortManager(
        ColumnViewer columnViewer,
        ViewerComparator defaultViewerComparator,
        ColumnComparator defaultColumnComparator) {

        ArgChecks.notNull(columnViewer, "columnViewer");
        Control control = columnViewer.getControl();
        // Only Table and Tree controls have sortable columns.
        if(!(control instanceof Table) && !(control instanceof Tree)) {
            throw new IllegalArgumentException();
        }

        this.columnViewer = columnViewer;
        this.defaultViewerComparator = defaultViewerComparator;
        this.defaultColumnComparator = defaultColumnComparator;

        // A null default leaves the viewer without a comparator until a column is sorted.
        this.columnViewer.setComparator(defaultViewerComparator);
    }

    /**
     * @return the current default {@link ViewerComparator}
     */
    public ViewerComparator getDefaultViewerComparator() {
        return defaultViewerComparator;
    }

    /**
     * @param defaultViewerComparator the new default {@link ViewerComparator}
     */
    public void setDefaultViewerComparator(ViewerComparator defaultViewerComparator) {
        // Unlike the constructor, the setters reject null.
        ArgChecks.notNull(defaultViewerComparator, "defaultViewerComparator");
        this.defaultViewerComparator = defaultViewerComparator;

        // Applied now only while no column is sorted; otherwise it takes effect when sorting is
        // cleared.
        if(getSortColumn() == null) {
            columnViewer.setComparator(defaultViewerComparator);
        }
    }

    /**
     * @return the current default {@link ColumnComparator}
     */
    public ColumnComparator getDefaultColumnComparator() {
        return defaultColumnComparator;
    }

    /**
     * @param defaultColumnComparator the new default {@link ColumnComparator}
     */
    public void setDefaultColumnComparator(ColumnComparator defaultColumnComparator) {
        ArgChecks.notNull(defaultColumnComparator, "defaultColumnComparator");
        // Used the next time a column without its own comparator becomes the sort column.
        this.defaultColumnComparator = defaultColumnComparator;
    }

    /**
     * Adds the {@link TableColumn} to be managed. The column is sorted in ascending order by default.
     * 
     * @param column the {@link TableColumn} to be managed
     */
    public void addColumn(C column) {
        this.addColumn(column, true);
    }

    /**
     * Adds the {@link TableColumn} to be managed. The column is sorted in ascending order by default.
     * 
     * @param column the {@link TableColumn} to be managed
     * @param comparator the {@link ColumnComparator} that will be used for sorting if the column is set
     *            to be sort column
     */
    public void addColumn(C column, ColumnComparator comparator) {
        this.addColumn(column, true, comparator);
    }

    /**
     * Adds the {@link TableColumn} to be managed.
     * 
     * @param column the {@link TableColumn} to be managed
     * @param defaultSortAscending whether the column is sorted in ascending order by default
     */
    public void addColumn(C column, boolean defaultSortAscending) {
        this.addColumn(column, defaultSortAscending, null);
    }

    /**
     * Adds the {@link TableColumn} to be managed.
     * 
     * @param column the {@link TableColumn} to be managed
     * @param defaultSortAscending whether the column is sorted in ascending order by default
     * @param comparator the {@link ColumnComparator} that will be used for sorting if the column is set
     *            to be sort column
     */
    public void addColumn(C column, boolean defaultSortAscending, ColumnComparator comparator) {
        ArgChecks.notNull(column, "column");

        // Adding a registered column again replaces its data, so its direction falls back to the
        // default.
        this.addSelectionListener(column, this.columnSelectionListener);
        column.addDisposeListener(this.columnDisposeListener);

        ManagedColumnData managedColumn = new ManagedColumnData(defaultSortAscending, comparator);
        this.managedColumns.put(column, managedColumn);
    }

    /**
     * Removes the {@link TableColumn} from being managed.
     * 
     * @param column the {@link TableColumn} to be removed
     */
    public void removeColumn(C column) {
        ArgChecks.notNull(column, "column");

        // The dispose listener stays attached; on disposal its removals find nothing. A current
        // sort column stays set on the widget.
        this.removeSelectionListener(column, this.columnSelectionListener);
        this.managedColumns.remove(column);
    }

    /**
     * Removes all managed {@link TableColumn}s.
     */
    public void removeAllColumns() {
        // Dispose listeners stay attached here too.
        if(this.columnViewer.getControl() instanceof Table) {
            for(Item column : this.managedColumns.keySet()) {
                ((TableColumn) column).removeSelectionListener(this.columnSelectionListener);
            }

        }
        else if(this.columnViewer.getControl() instanceof Tree) {
            for(Item column : this.managedColumns.keySet()) {
                ((TreeColumn) column).removeSelectionListener(this.columnSelectionListener);
            }

        }
        else {
            // Not reachable while the control is the Table or Tree checked in the constructor.
            throw new AssertionError();
        }

        this.managedColumns.clear();
    }

    /**
     * @param column the {@link TableColumn} to be set as sort column
     * @param sortAscending whether to sort in ascending order
     */
    public void setSortColumn(C column, boolean sortAscending) {
        this.sortReversedByClick = false;
        // Null clears the widget's sort column and restores the default viewer comparator, even if
        // that is null.
        if(column == null) {
            setSortColumn(column);
            this.columnViewer.setComparator(this.defaultViewerComparator);
        }
        else {
            ManagedColumnData columnData = this.managedColumns.get(column);
            if(columnData == null) {
                String msg = "the column is not registered with this column sort manager";
                throw new IllegalArgumentException(msg);
            }

            ColumnComparator comparator = getViewerComparator(column);
            // With no column comparator and no default, the call does nothing, and the previous
            // sort column and direction stay.
            if(comparator == null) {
                return;
            }

            // The widget's sort column and direction are set before the comparator is applied,
            // because comparators such as LabelColumnComparator read the sort column from the
            // control.
            setSortColumn(column);
            columnData.sortAscending = sortAscending;

            int sortDirection = (sortAscending) ? SWT.UP : SWT.DOWN;
            setSortDirection(sortDirection);
            comparator.setAscending(sortAscending);

            // change comparator
            if(this.columnViewer.getComparator() == comparator) {
                this.columnViewer.refresh();
            }
            this.columnViewer.setComparator(comparator);
        }

    }

    /**
     * Clears the currently set sort column.
     */
    public void clearSortColumn() {
        setSortColumn(null, true);
    }

    /**
     * The column must be registered; setSortColumn checks that before calling.
     */
    private ColumnComparator getViewerComparator(C column) {
        ManagedColumnData columnData = this.managedColumns.get(column);

        if(columnData.comparator != null) {
            return columnData.comparator;
        }
        else {
            return this.defaultColumnComparator;
        }
    }

    /**
     * @return the currently set sort column or null if no column is set
     */
    public abstract Item getSortColumn();

    /**
     * @return whether ascending sort mode is set
     */
    public boolean getSortAscending() {
        // Read from the widget, so any direction other than SWT.UP counts as descending.
        return (getSortDirection() == SWT.UP);
    }

    /**
     * @param column the {@link TableColumn} to be set as sort column.
     */
    protected abstract void setSortColumn(C column);

    /**
     * @return the {@link SWT} sort direction constant.
     */
    protected abstract int getSortDirection();

    /**
     * @param sortDirection the new {@link SWT} sort direction constant.
     */
    protected abstract void setSortDirection(int sortDirection);

    /**
     * @param column the {@link TableColumn} to be registered with the listener
     * @param listener the {@link SelectionListener} to register
     */
    protected abstract void addSelectionListener(C column, SelectionListener listener);

    /**
     * @param column the {@link TableColumn} to be removed from the listener
     * @param listener the {@link SelectionListener} to remove
     */
    protected abstract void removeSelectionListener(C column, SelectionListener listener);

    /**
     * sortAscending starts at the default and changes only when the column becomes the sort
     * column.
     */
    private static class ManagedColumnData {
        boolean defaultSortAscending;

        boolean sortAscending;

        ColumnComparator comparator;

        public ManagedColumnData(boolean defaultSortAscending, ColumnComparator comparator) {
            this.defaultSortAscending = defaultSortAscending;
            this.sortAscending = defaultSortAscending;
            this.comparator = comparator;
        }
    }
}
