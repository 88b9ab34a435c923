/*
 * Lets a column comparator be written for ascending order only. compare calls compareAscending and
 * negates its result when the ascending flag is false; the sort manager switches that flag.
 */
package de.bellero.adept2.ui.util.columnsort;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * A {@link ViewerComparator} of a sortable column. Subclasses compare in ascending order; the
 * {@link ColumnSortManager} sets the direction.
 */
public abstract class ColumnComparator extends ViewerComparator {

    protected boolean ascending = true;

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // The cast requires a ColumnViewer; any other viewer throws a ClassCastException.
        return adaptResultToSortDirection(compareAscending((ColumnViewer) viewer, e1, e2));
    }

    /**
     * Compares two elements in ascending order. By default the labels are compared as done by
     * {@link ViewerComparator}.
     */
    protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
        return super.compare(viewer, e1, e2);
    }

    /**
     * @return the result of an ascending comparison, reversed if the sort is descending
     */
    protected int adaptResultToSortDirection(int result) {
        // For example, an ascending result of 3 becomes -3 when descending, which swaps the two
        // elements.
        return ascending ? result : -result;
    }
}
