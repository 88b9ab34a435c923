/*
 * Wraps a JFace tree viewer so that list code can drive it through the ColumnContainerAdapter API
 * as a flat, table-like list. The constructor creates the viewer, then installs a column layout on
 * the tree and a sort manager bound to the viewer. It also sets a content provider that turns the
 * input into top-level rows without children. Expanding or collapsing flushes the layout cache.
 * The remaining methods forward to the Tree or cast the given Item to TreeColumn or TreeItem, so
 * passing items from another widget type fails with a ClassCastException.
 */
package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.ui.util.columnlayout.TreeColumnLayout;
import de.bellero.adept2.ui.util.columnsort.TreeColumnSortManager;

import java.util.Collection;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

	/**
	 * An adapter for {@link TreeViewer} in order to transform it to the {@link ColumnContainerAdapter} API
	 */
	class TreeAdapter implements ColumnContainerAdapter
	{
		private TreeViewer treeViewer;

		private Tree tree;

		private TreeColumnLayout treeColumnLayout;

		private TreeColumnSortManager treeColumnSortManager;

		public TreeAdapter(Composite parent, int style)
		{
			// SWT.CHECK is a single positive bit, so a nonzero mask means it was requested; for
			// example SWT.CHECK | SWT.BORDER yields a CheckboxTreeViewer, and SWT.BORDER alone
			// yields a plain TreeViewer.
			if((style & SWT.CHECK) > 0)
			{
				treeViewer = new CheckboxTreeViewer(parent, style);
			} else
			{
				treeViewer = new TreeViewer(parent, style);
			}
			tree = treeViewer.getTree();
			// The layout is set on the tree itself, and the same instance is returned by
			// getColumnLayout and flushed by the expansion listener below.
			treeColumnLayout = new TreeColumnLayout();
			tree.setLayout(treeColumnLayout);
			treeColumnSortManager = new TreeColumnSortManager(treeViewer);

			// emulate table
			treeViewer.setContentProvider(new ITreeContentProvider()
			{
				@Override
				public void inputChanged(Viewer v, Object oldInput, Object newInput)
				{
				}

				@Override
				public Object[] getElements(Object inputElement)
				{
					// An array input is returned unchanged, so its elements become the rows in
					// array order.
					if(inputElement instanceof Object[])
						return (Object[])inputElement;
					if(inputElement instanceof Collection)
						return ((Collection< ? >)inputElement).toArray();
					// Any other input type is rejected. A null input matches neither check and
					// fails with a NullPointerException on getClass instead.
					throw new IllegalArgumentException("The default content provider of the ListUIComponent only supports arrays and collections, found: "
							+ inputElement.getClass());
				}

				@Override
				public boolean hasChildren(Object element)
				{
					// With no children reported, no row shows an expand control, which keeps the
					// tree looking like a table.
					return false;
				}

				@Override
				public Object[] getChildren(Object parentElement)
				{
					return new Object[]{};
				}

				@Override
				public Object getParent(Object element)
				{
					// Rows have no parent because every element is a root element.
					return null;
				}

				@Override
				public void dispose()
				{
				}
			});
			
			// flush the column layout cache whenever tree items are expanded or collapsed
			treeViewer.addTreeListener(new ITreeViewerListener()
			{
				@Override
				public void treeCollapsed(TreeExpansionEvent event)
				{
					treeColumnLayout.flushCache(tree);
				}

				@Override
				public void treeExpanded(TreeExpansionEvent event)
				{
					treeColumnLayout.flushCache(tree);
				}
			});
		}

		@Override
		public TreeViewer getViewer()
		{
			return treeViewer;
		}

		@Override
		public Tree getControl()
		{
			return tree;
		}

		@Override
		public TreeColumnLayout getColumnLayout()
		{
			return treeColumnLayout;
		}

		@Override
		public TreeColumnSortManager getColumnSortManager()
		{
			return treeColumnSortManager;
		}

		@Override
		public boolean getHeaderVisible()
		{
			return tree.getHeaderVisible();
		}

		@Override
		public void setHeaderVisible(boolean show)
		{
			tree.setHeaderVisible(show);
		}

		@Override
		public int getColumnCount()
		{
			return tree.getColumnCount();
		}

		@Override
		public TreeColumn[] getColumns()
		{
			return tree.getColumns();
		}

		@Override
		public TreeColumn getColumn(int index)
		{
			return tree.getColumn(index);
		}

		@Override
		public int indexOf(Item column)
		{
			// The cast requires a column of this tree's widget type; getColumns and getColumn
			// return such columns.
			return tree.indexOf((TreeColumn)column);
		}

		@Override
		public TreeItem getItem(Point point)
		{
			return tree.getItem(point);
		}

		@Override
		public int getHeaderHeight()
		{
			return tree.getHeaderHeight();
		}

		@Override
		public int[] getColumnOrder()
		{
			// The returned array maps display positions to creation indices, which is the same
			// form that setColumnOrder accepts.
			return tree.getColumnOrder();
		}

		@Override
		public void setColumnOrder(int[] columnOrder)
		{
			tree.setColumnOrder(columnOrder);
		}

		@Override
		public void layout()
		{
			tree.layout();
		}

		@Override
		public TreeViewerColumn createColumn(int style, String title, boolean isMovable)
		{
			// Each call appends a new column to the viewer. The caller still has to attach a label
			// provider and give the column a width, either directly or through the column layout.
			TreeViewerColumn viewerColumn = new TreeViewerColumn(treeViewer, style);
			TreeColumn treeColumn = viewerColumn.getColumn();
			treeColumn.setText(title);
			treeColumn.setMoveable(isMovable);
			return viewerColumn;
		}

		@Override
		public TreeColumn getColumnWidget(ViewerColumn viewerColumn)
		{
			// Accepts only viewer columns created by createColumn or otherwise belonging to a
			// TreeViewer.
			return ((TreeViewerColumn)viewerColumn).getColumn();
		}

		@Override
		public int columnGetWidth(Item column)
		{
			return ((TreeColumn)column).getWidth();
		}

		@Override
		public void columnSetWidth(Item column, int width)
		{
			((TreeColumn)column).setWidth(width);
		}

		@Override
		public boolean columnGetMoveable(Item column)
		{
			return ((TreeColumn)column).getMoveable();
		}

		@Override
		public void columnSetMoveable(Item column, boolean moveable)
		{
			((TreeColumn)column).setMoveable(moveable);
		}

		@Override
		public Rectangle itemGetBounds(Item item)
		{
			return ((TreeItem)item).getBounds();
		}

		@Override
		public Rectangle cellGetBounds(Item item, int columnIndex)
		{
			// columnIndex is a creation index, not a display position, so reordered columns still
			// address the same cell.
			return ((TreeItem)item).getBounds(columnIndex);
		}

		@Override
		public String cellGetText(Item item, int columnIndex)
		{
			return ((TreeItem)item).getText(columnIndex);
		}
	}
