/*
 * Hides whether a list is built on a Table or a Tree, so ListUIComponent can handle columns, items
 * and cells through one set of methods. Column and item operations take a plain SWT Item plus a
 * column index, because TableColumn and TreeColumn have no common column type. The raw
 * ColumnSortManager covers both column kinds.
 */
package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.ui.util.columnlayout.ColumnLayout;
import de.bellero.adept2.ui.util.columnsort.ColumnSortManager;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * The common API of the column containers (table or tree) a {@link ListUIComponent} is built on.
 * Column and item arguments must belong to the adapted container.
 */
@SuppressWarnings("rawtypes")
interface ColumnContainerAdapter
{
	ColumnViewer getViewer();

	Composite getControl();

	ColumnLayout getColumnLayout();

	ColumnSortManager getColumnSortManager();

	boolean getHeaderVisible();

	void setHeaderVisible(boolean show);

	int getColumnCount();

	Item[] getColumns();

	Item getColumn(int index);

	int indexOf(Item column);

	Item getItem(Point point);

	int getHeaderHeight();

	int[] getColumnOrder();

	/**
	 * The order array lists the creation indices of the columns in display order, as on the SWT
	 * widgets.
	 */
	void setColumnOrder(int[] columnOrder);

	void layout();

	/**
	 * Appends a new column to the container.
	 */
	ViewerColumn createColumn(int style, String title, boolean isMovable);

	Item getColumnWidget(ViewerColumn viewerColumn);

	int columnGetWidth(Item column);

	void columnSetWidth(Item column, int width);

	boolean columnGetMoveable(Item column);

	void columnSetMoveable(Item column, boolean moveable);

	Rectangle itemGetBounds(Item item);

	Rectangle cellGetBounds(Item item, int columnIndex);

	String cellGetText(Item item, int columnIndex);
}
