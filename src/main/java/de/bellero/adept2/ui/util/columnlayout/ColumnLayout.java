package de.bellero.adept2.ui.util.columnlayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Column layout for trees and tables. It also supports extending the columns to the full
 * available width.
 *
 */
public abstract class ColumnLayout<C extends Item> extends Layout {

    /**
     * Keys carry this class name as a prefix so they don't collide with other data stored on the
     * same column item.
     */
    protected static final String WIDGETDATA_LISTENER_REGISTERED = ColumnLayout.class.getName()
            + "#ListenerRegistered";
    protected static final String WIDGETDATA_LAYOUT_DATA = ColumnLayout.class.getName()
            + "#ColumnLayoutData";
    protected static final String WIDGETDATA_CACHED_PACKED_WIDTH = ColumnLayout.class.getName()
            + "#ColumnCachedPackedWidth";

    private boolean extendToAvailableWidth = true;

    /**
     * Set while layout runs so that Resize events from packing or setting widths are not taken as
     * user resizes and don't start a nested layout.
     */
    private boolean isUpdatingColumnWidths = false;

    //Marks a column as resized by the user and lays out the columns again
    private final Listener resizeListener = new Listener() {
        @Override
        public void handleEvent(final Event event) {
            // Only resizes that happen outside of layout count as user resizes.
            if (!isUpdatingColumnWidths) {
                final ColumnData layoutData = (ColumnData) event.widget.getData(WIDGETDATA_LAYOUT_DATA);

                //On GTK a resize of the last column doesn't mark it as resized by the user.
                if (!SWT.getPlatform().equals("gtk") || !isLastColumn(event.widget)) {
                    layoutData.resizedByUser = true;
                }

                final C column = (C) event.widget;
                columnResized(column);
            }
        }
    };

    //Columns that have been disposed since the last layout
    protected final List<Item> disposedColumns = new ArrayList<Item>();

    //Listener recording columns that have been disposed
    private final Listener disposeListener = new Listener() {
        @Override
        public void handleEvent(final Event event) {
            // Layout skips the columns recorded here. The subclasses clear the list after each
            // layout.
            disposedColumns.add((Item) event.widget);
        }
    };

    private final Comparator<ColumnData> sortIndexComparator = new Comparator<ColumnData>() {
        @Override
        public int compare(final ColumnData ld1, final ColumnData ld2) {
            // Ascending order puts the columns with the least room to grow per unit of weight
            // first.
            return Float.compare(ld1.temp_sortIndex, ld2.temp_sortIndex);
        }
    };

    /**
     * Creates the layout.
     */
    public ColumnLayout() {

    }

    @Override
    protected Point computeSize(final Composite columnContainer, final int wHint, final int hHint,
            final boolean flushCache) {
        // The layout asks for no size of its own. The hints come back unchanged, so SWT.DEFAULT
        // stays -1.
        return new Point(wHint, hHint);
    }

    @Override
    protected void layout(final Composite columnContainer, final boolean flushCache) {
        // Guards against re-entry from events fired while widths are being applied.
        if (this.isUpdatingColumnWidths) {
            return;
        }
        final int columnCount = getColumnCount(columnContainer);
        // Entries for disposed columns stay 0.
        final int[] widths = new int[columnCount];
        final int[] maxWidths = new int[columnCount];

        this.isUpdatingColumnWidths = true;

        for (int i = 0; i < columnCount; ++i) {
            final Item column = getColumn(columnContainer, i);
            //if the column has been disposed of then don't do anything to it!
            if (!this.disposedColumns.contains(column)) {
                final ColumnData data = getLayoutData(columnContainer, i);

                //Add the listeners to each column
                if (column.getData(WIDGETDATA_LISTENER_REGISTERED) == null) {

                    column.addListener(SWT.Resize, this.resizeListener);

                    column.addListener(SWT.Dispose, this.disposeListener);
                    column.setData(WIDGETDATA_LISTENER_REGISTERED, Boolean.TRUE);
                }

                int width;
                // A width chosen by the user is kept as is, and the column takes no share of free
                // space.
                if (data.resizedByUser) {
                    width = getColumnWidth(columnContainer, i);
                } else {
                    // Packing is only needed when min, pref or max is -1, meaning "use the packed
                    // width". Otherwise packedWidth stays -1 and is not used.
                    int packedWidth = -1;

                    //Caching calculation of packed width
                    if (data.getMinWidth() == -1 || data.getPrefWidth() == -1
                            || data.getMaxWidth() == -1) {
                        // A flushing layout ignores the cache and packs again.
                        if (!flushCache) {
                            final Integer temp = (Integer) column
                                    .getData(WIDGETDATA_CACHED_PACKED_WIDTH);
                            if (temp != null) {
                                packedWidth = temp.intValue();
                            }
                        }
                        if (packedWidth == -1) {
                            packedWidth = getPackedWidth(columnContainer, i);

                            // Nothing is cached while the container has no size or the pack gave
                            // 0, so a later layout with real bounds measures again.
                            if (columnContainer.getBounds().isEmpty() || packedWidth == 0) {
                                column.setData(WIDGETDATA_CACHED_PACKED_WIDTH, null);
                            } else {
                                column.setData(WIDGETDATA_CACHED_PACKED_WIDTH, packedWidth);
                            }
                        }
                    }

                    int minWidth = data.getMinWidth();
                    if (minWidth == -1) {
                        minWidth = packedWidth;
                    }

                    int prefWidth = data.getPrefWidth();
                    if (prefWidth == -1) {
                        prefWidth = packedWidth;
                    }

                    int maxWidth = data.getMaxWidth();
                    if (maxWidth == -1) {
                        maxWidth = packedWidth;
                    }

                    // Kept for the free-space pass. User-resized and disposed columns leave 0
                    // here.
                    maxWidths[i] = maxWidth;

                    width = prefWidth;

                    //is this really equivalent to adjusting the min and max values?
                    width = Math.max(width, minWidth);
                    // Clamps pref into [min, max]. If min exceeds max, max wins. For example, pref
                    // 50, min 80 and max 70 give 70.
                    width = Math.min(width, maxWidth);
                }

                widths[i] = width;
            }
        }

        if (this.extendToAvailableWidth) {
            final int availableWidth = columnContainer.getClientArea().width;
            // spread the free width over the columns
            int totalUsedWidth = 0;
            for (final int width : widths) {
                if (width > -1) {
                    totalUsedWidth += width;
                }
            }

            int freeWidth = (availableWidth - totalUsedWidth);

            // Only positive free space is spread. Columns are never shrunk to fit.
            if (0 < freeWidth) {
                // Collect the growing columns and their weights as those must
                // be authoritative for division of free space
                final List<ColumnData> growingColumns = new ArrayList<ColumnData>();
                float weightSum = 0.0f;

                for (int i = 0; i < columnCount; i++) {
                    final Item column = getColumn(columnContainer, i);

                    if (!this.disposedColumns.contains(column)) {
                        final ColumnData data = getLayoutData(columnContainer, i);

                        if (!data.resizedByUser) {
                            // Columns with a weight of 0 or less never grow.
                            if (data.getWeight() > 0.0f) {
                                weightSum += data.getWeight();

                                final int maxWidth = maxWidths[i];

                                // Room left before reaching max, per unit of weight.
                                data.temp_sortIndex = (maxWidth - widths[i]) / data.getWeight();
                                data.temp_columnIndex = i;
                                growingColumns.add(data);
                            }
                        }
                    }
                }

                // Serving the columns that hit their max first lets their unused share pass to
                // later columns, because weightSum and freeWidth shrink by what each column took.
                // For example, with 100 free and columns A and B of weight 1 with room 10 and 200,
                // A gets min(50, 10) = 10 and then B gets min(90, 200) = 90.
                Collections.sort(growingColumns, this.sortIndexComparator);

                for (final ColumnData data : growingColumns) {
                    if (data.resizedByUser) {
                        continue;
                    }
                    final float ratio = 1.0f / weightSum;
                    final int maxWidth = maxWidths[data.temp_columnIndex];
                    final int width = widths[data.temp_columnIndex];

                    // The int cast drops fractions of a pixel.
                    final int bonus = Math.min((int) (freeWidth * (data.getWeight() * ratio)),
                            maxWidth - width);

                    widths[data.temp_columnIndex] = Math.min(width + bonus, maxWidth);
                    weightSum -= data.getWeight();
                    freeWidth -= bonus;
                }
            }
        }
        setColumnWidths(columnContainer, widths);

        columnContainer.update();//just in case
        // Cleared only after widths are applied and the container is updated, so events from both
        // are ignored.
        this.isUpdatingColumnWidths = false;
    }

    /**
     * Returns the columns ColumnLayoutData. If no valid ColumnLayoutData is
     * present in the columns WIDGETDATA_LAYOUT_DATA key then a new one is
     * created, set into the key and returned.
     *
     * @param columnContainer
     *            The columns container.
     * @param columnIndex
     *            The index of the column for which to return the data.
     * @return The columns ColumnLayoutData.
     */
    protected ColumnData getLayoutData(final Composite columnContainer, final int columnIndex) {
        final Item column = getColumn(columnContainer, columnIndex);
        // Default data is created lazily, so every column has data after its first lookup.
        ColumnData layoutData = (ColumnData) column.getData(WIDGETDATA_LAYOUT_DATA);
        if (layoutData == null) {
            layoutData = new ColumnData();
            column.setData(WIDGETDATA_LAYOUT_DATA, layoutData);
        }
        return layoutData;
    }

    protected abstract int getColumnCount(final Composite columnContainer);

    protected abstract Item getColumn(Composite columnContainer, int columnIndex);

    protected abstract boolean isLastColumn(Widget column);

    protected abstract int getColumnWidth(Composite columnContainer, int columnIndex);

    protected abstract int getPackedWidth(Composite columnContainer, int columnIndex);

    protected abstract void setColumnWidths(Composite columnContainer, int[] columnWidths);

    protected abstract void columnResized(C column);

    /**
     * Set whether the columns should be extended to the available width or not.
     *
     * @param extendToAvailableWidth
     *            True if the columns should be extended, false otherwise.
     */
    public void setExtendToAvailableWidth(final boolean extendToAvailableWidth) {
        this.extendToAvailableWidth = extendToAvailableWidth;
    }

    public void setColumnData(final C column, final ColumnData data) {
        column.setData(WIDGETDATA_LAYOUT_DATA, data);
    }

    /**
     * Flush cached column widths.
     *
     * @param columnContainer
     *            The column container.
     */
    public void flushCache(final Composite columnContainer) {
        // The next layout packs these columns again.
        for (int i = 0; i < getColumnCount(columnContainer); i++) {
            getColumn(columnContainer, i).setData(WIDGETDATA_CACHED_PACKED_WIDTH, null);
        }
    }

    /**
     * Reset the layout/columns and layout the container.
     *
     * @param columnContainer
     *            The column container object to layout.
     */
    public void resetLayout(final Composite columnContainer) {
        for (int i = 0; i < getColumnCount(columnContainer); i++) {
            // The next layout computes these widths from the layout data again.
            getLayoutData(columnContainer, i).resizedByUser = false;
        }
        columnContainer.layout();
    }

}
