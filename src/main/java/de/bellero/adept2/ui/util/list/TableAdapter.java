/*
 * Wraps a JFace TableViewer and its SWT Table behind the ColumnContainerAdapter API, so
 * column-handling code can work with a table without knowing its widget type. The constructor
 * builds the viewer, puts a TableColumnLayout on the table and creates a TableColumnSortManager
 * for the viewer, each once. The getters then hand out these same instances. Every other method
 * forwards to the table, its columns or its items, casting the generic Item arguments to
 * TableColumn or TableItem, so callers must pass widgets that belong to a table.
 */
package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.ui.util.columnsort.TableColumnSortManager;

import java.util.Collection;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

	/**
	 * An adapter for {@link TableViewer} in order to transform it to the {@link ColumnContainerAdapter} API
	 */
	class TableAdapter implements ColumnContainerAdapter
	{
		private TableViewer tableViewer;

		private Table table;

		private TableColumnLayout tableColumnLayout;

		private TableColumnSortManager tableColumnSortManager;

		public TableAdapter(Composite parent, int style)
		{
			// The SWT.CHECK bit selects CheckboxTableViewer so callers can use the checkbox API on
			// the viewer.
			if((style & SWT.CHECK) > 0)
			{
				// CheckboxTableViewer needs a ready-made Table, so one is created here with the
				// full style; the other branch lets TableViewer create its own table from parent
				// and style.
				tableViewer = new CheckboxTableViewer(new Table(parent, style));
			} else
			{
				tableViewer = new TableViewer(parent, style);
			}
			// Both branches leave the table inside the viewer, so reading it back gives the widget
			// for either kind of viewer.
			table = tableViewer.getTable();
			tableColumnLayout = new TableColumnLayout();
			// This instance is installed as the table's layout and is the same one that
			// getColumnLayout returns.
			table.setLayout(tableColumnLayout);
			tableColumnSortManager = new TableColumnSortManager(tableViewer);

			// Arrays are returned as they are and collections as a new array in iteration order;
			// any other input type throws IllegalArgumentException naming its class.
			tableViewer.setContentProvider(new IStructuredContentProvider()
			{
				// Nothing is cached from the input, so there is nothing to update when the input
				// changes and nothing to release on dispose.
				@Override
				public void inputChanged(Viewer v, Object oldInput, Object newInput)
				{
				}

				@Override
				public Object[] getElements(Object inputElement)
				{
					if(inputElement instanceof Object[])
						return (Object[])inputElement;
					if(inputElement instanceof Collection)
						return ((Collection< ? >)inputElement).toArray();
					throw new IllegalArgumentException("The default content provider of the ListUIComponent only supports arrays and collections, found: "
							+ inputElement.getClass());
				}

				@Override
				public void dispose()
				{
				}
			});
		}

		@Override
		public TableViewer getViewer()
		{
			return tableViewer;
		}

		@Override
		public Table getControl()
		{
			return table;
		}

		@Override
		public TableColumnLayout getColumnLayout()
		{
			return tableColumnLayout;
		}

		@Override
		public TableColumnSortManager getColumnSortManager()
		{
			return tableColumnSortManager;
		}

		@Override
		public boolean getHeaderVisible()
		{
			return table.getHeaderVisible();
		}

		@Override
		public void setHeaderVisible(boolean show)
		{
			table.setHeaderVisible(show);
		}

		@Override
		public int getColumnCount()
		{
			return table.getColumnCount();
		}

		@Override
		public TableColumn[] getColumns()
		{
			return table.getColumns();
		}

		@Override
		public TableColumn getColumn(int index)
		{
			return table.getColumn(index);
		}

		/**
		 * Any Item that is not a TableColumn throws ClassCastException before the lookup; a column
		 * of another table gives -1.
		 */
		@Override
		public int indexOf(Item column)
		{
			return table.indexOf((TableColumn)column);
		}

		@Override
		public TableItem getItem(Point point)
		{
			return table.getItem(point);
		}

		@Override
		public int getHeaderHeight()
		{
			return table.getHeaderHeight();
		}

		/**
		 * The array holds creation indices in display order, e.g. {2, 0, 1} shows the third
		 * created column first.
		 */
		@Override
		public int[] getColumnOrder()
		{
			return table.getColumnOrder();
		}

		@Override
		public void setColumnOrder(int[] columnOrder)
		{
			table.setColumnOrder(columnOrder);
		}

		@Override
		public void layout()
		{
			table.layout();
		}

		@Override
		public TableViewerColumn createColumn(int style, String title, boolean isMovable)
		{
			// Creating the TableViewerColumn appends a new TableColumn to the viewer's table; only
			// its title and movability are set here, and its width is left unset.
			TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, style);
			TableColumn tableColumn = viewerColumn.getColumn();
			tableColumn.setText(title);
			tableColumn.setMoveable(isMovable);
			return viewerColumn;
		}

		@Override
		public TableColumn getColumnWidget(ViewerColumn viewerColumn)
		{
			// Only TableViewerColumns, such as those made by createColumn, may be passed; any
			// other viewer column fails the cast.
			return ((TableViewerColumn)viewerColumn).getColumn();
		}

		@Override
		public int columnGetWidth(Item column)
		{
			return ((TableColumn)column).getWidth();
		}

		@Override
		public void columnSetWidth(Item column, int width)
		{
			((TableColumn)column).setWidth(width);
		}

		@Override
		public boolean columnGetMoveable(Item column)
		{
			return ((TableColumn)column).getMoveable();
		}

		@Override
		public void columnSetMoveable(Item column, boolean moveable)
		{
			((TableColumn)column).setMoveable(moveable);
		}

		@Override
		public Rectangle itemGetBounds(Item item)
		{
			return ((TableItem)item).getBounds();
		}

		@Override
		public Rectangle cellGetBounds(Item item, int columnIndex)
		{
			// columnIndex counts columns in creation order, not in the display order set by
			// setColumnOrder.
			return ((TableItem)item).getBounds(columnIndex);
		}

		@Override
		public String cellGetText(Item item, int columnIndex)
		{
			return ((TableItem)item).getText(columnIndex);
		}
	}
