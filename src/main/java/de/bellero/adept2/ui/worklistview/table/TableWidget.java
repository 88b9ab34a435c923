/*
 * A composite wraps a JFace table whose columns, cell texts, images, colors, fonts, widths, order
 * and sort state all come from a TableWidgetProvider, and whose context menu is built from an
 * ActionProvider's actions plus entries for managing columns. Data flows from the provider into
 * the viewer through the nested content and label providers. User changes to column width, order,
 * sorting and visibility flow back to the provider through listeners the widget registers on every
 * column it creates. Provider notifications are moved onto the UI thread before columns, menu and
 * viewer are refreshed. Columns are tied to the provider only by the column name stored as each
 * TableColumn's data, so the columns must be rebuilt whenever names or visibility change.
 */
package de.bellero.adept2.ui.worklistview.table;

import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.columnsort.TableColumnSortManager;
import de.bellero.adept2.ui.worklistview.dialogs.AddParameterColumnDialog;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The widget is its own listener for provider notifications, viewer selection and double clicks,
 * and for resize, move and header clicks on each column.
 */
public class TableWidget extends Composite implements TableWidgetProviderListener, ISelectionChangedListener,
		IDoubleClickListener, ControlListener, SelectionListener {

	protected final Logger logger = LoggerTools.getLogger(this);
	Messages messages;
	/**
	 * Created once in the constructor and kept for the widget's lifetime; setProvider only swaps
	 * its providers and input.
	 */
	final TableViewer tableViewer;
	TableWidgetProvider provider;
	private ActionProvider actionProvider;
	private FormToolkit toolkit;
	private String actionSet;
	private TableColumnSortManager tableSortManager;
	private IWorkbenchPartSite site;

	/**
	 * Lets controlMoved queue at most one deferred evaluation for a burst of move events; the
	 * queued runnable sets it back to true when it finishes.
	 */
	boolean installColumnUpdater = true;

	/**
	 * Appended to the context menu after the show/hide submenu; the whole menu is rebuilt whenever
	 * this list changes.
	 */
	List<IAction> additionalContextMenuActions = new ArrayList<IAction>();

	/**
	 * Guarded by its own monitor; notification works on a copy so listeners can be added or
	 * removed while an event is being delivered.
	 */
	private final List<WorklistTableFilterChangedListener> filterChangeListeners;

	/**
	 * Created lazily on the first copy and disposed together with the widget.
	 */
	protected Clipboard clipboard;

	/**
	 * Set each time the context menu is about to show, from the cell under the mouse pointer; it
	 * is null when the menu opens outside any cell.
	 */
	private ViewerCell selectedCell;

	/**
	 * The order of steps matters. The sort manager must exist before updateColumns registers
	 * columns with it. The menu and columns are built before the content and label providers and
	 * the input are set. The site gets the viewer as its selection provider only when a site is
	 * given and isSelectionProvider is true.
	 */
	public TableWidget(Composite parent, int style, final TableWidgetProvider provider, IWorkbenchPartSite site,
			boolean isSelectionProvider, ActionProvider actionProvider, String actionSet, Messages messages) {
		super(parent, style);

		this.site = site;
		this.actionSet = actionSet;
		this.actionProvider = actionProvider;
		this.provider = provider;
		this.messages = messages;

		provider.addListener(this);

		toolkit = new FormToolkit(parent.getDisplay());
		toolkit.setBackground(null);

		setLayout(new FillLayout());

		Table table = toolkit.createTable(this, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.FLAT);
		tableViewer = new TableViewer(table);
		tableViewer.getTable().setHeaderVisible(true);

		tableViewer.addSelectionChangedListener(this);
		tableViewer.addDoubleClickListener(this);

		tableSortManager = new TableColumnSortManager(tableViewer, new LabelColumnComparator());

		buildContextMenu();
		updateColumns();

		tableViewer.setContentProvider(new TableWidgetContentProvider());
		tableViewer.setLabelProvider(new TableWidgetLabelProvider(provider, tableViewer));
		tableViewer.setInput(provider);

		if ((this.site != null) && isSelectionProvider) {
			this.site.setSelectionProvider(tableViewer);
		}

		filterChangeListeners = new ArrayList<WorklistTableFilterChangedListener>(10);
	}

	/**
	 * Returns without any menu when site or action provider is missing. Each call builds a new
	 * manager and replaces the table's menu. The entries are: visible actions, add-parameter
	 * entry, remove-parameter submenu, show/hide submenu, additional actions, copy-cell entry,
	 * then the "additions" group.
	 */
	void buildContextMenu() {
		if ((site == null) || (actionProvider == null)) {
			return;
		}
		final MenuManager menuMgr = new MenuManager("#ContextMenu");

		// Add columns menu
		MenuManager colMenuMgr = new MenuManager(localize("ShowHideColumns"));
		// Every provider column is listed, hidden ones included, each checked when currently
		// visible.
		for (String colName : provider.getColumnNames()) {
			boolean visibility = provider.isColumnVisible(colName);
			colMenuMgr.add(new ShowHideColumnsAction(colName, visibility));
		}

		for (AbstractTableItemAction action : actionProvider.getVisibleActions(actionSet)) {
			menuMgr.add(action);
		}

		menuMgr.add(new Separator());
		menuMgr.add(new AddParameterDataContextColumnAction());

		// Remove columns
		final MenuManager remColMenuMgr = new MenuManager(localize("RemoveParameterColumn"));
		for (String colName : provider.getColumnNames()) {
			// Only names with the "P_" prefix count as parameter columns, so only those can be
			// removed; "P_amount" is shown as "amount" because localize strips the prefix.
			if (colName.startsWith("P_")) {
				remColMenuMgr.add(new RemoveParameterDataContextColumnAction(colName));
			}
		}
		menuMgr.add(remColMenuMgr);

		menuMgr.add(new Separator());

		menuMgr.add(colMenuMgr);

		for (IAction action : additionalContextMenuActions) {
			menuMgr.add(action);
		}

		menuMgr.add(new Separator());

		final CopyCellTextAction copyCellTextAction = new CopyCellTextAction();
		menuMgr.add(copyCellTextAction);

		// Registering with the site lets other contributions be merged into this menu.
		site.registerContextMenu(menuMgr, tableViewer);
		Menu menu = menuMgr.createContextMenu(tableViewer.getTable());
		tableViewer.getTable().setMenu(menu);
		/*
		 * to make contributions possible without disturbing the existing plug-in
		 */
		menuMgr.add(new org.eclipse.jface.action.Separator("additions"));

		IMenuListener contextMenuListener = new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				// The global cursor location is converted to table coordinates so the cell under
				// the pointer can be found.
				Point point = tableViewer.getTable().toControl(Display.getCurrent().getCursorLocation());
				selectedCell = tableViewer.getCell(point);
				String cellTextAction;
				if (selectedCell != null) {
					// The cell's column index is in creation order, which is the order getColumns
					// returns, so the header text matches even after columns were dragged.
					Item column = tableViewer.getTable().getColumns()[selectedCell.getColumnIndex()];
					cellTextAction = messages.getFormattedString("CopyCellText", new Object[] { column.getText() });
				} else {
					cellTextAction = messages.getFormattedString("CopyCellTextNoValue", new Object[] {});
				}
				copyCellTextAction.setText(cellTextAction);
			}
		};

		menuMgr.addMenuListener(contextMenuListener);

	}

	/**
	 * Rebuilding right away makes the new entry appear the next time the menu opens.
	 */
	public void addAdditionalContextMenuEntry(IAction action) {
		additionalContextMenuActions.add(action);
		this.buildContextMenu();
	}

	/**
	 * The menu is rebuilt even when the action was not in the list.
	 */
	public void removeAdditionalContextMenuEntry(IAction action) {
		additionalContextMenuActions.remove(action);
		this.buildContextMenu();
	}

	/**
	 * May be called off the UI thread, so the work is queued with asyncExec; the table is checked
	 * again inside because the widget can be disposed before the runnable runs. A changed active
	 * agent can change the column set, so columns and menu are rebuilt before the refresh. The
	 * final selectionChanged call updates the action states against the refreshed items.
	 */
	public void itemsChanged(final boolean activeAgentChanged) {
		if (!isDisposed()) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!tableViewer.getTable().isDisposed()) {
						if (activeAgentChanged) {
							updateColumns();
							buildContextMenu();
						}
						tableViewer.refresh();
						selectionChanged(null);
					}
				}
			});
		}
	}

	public void itemChanged(ClientWorklistItem item) {
	}

	/**
	 * The event is ignored and the viewer's current selection is read instead, which is why
	 * itemsChanged can pass null. All actions of the set get the selection, not only the visible
	 * ones.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		if (actionProvider == null || actionSet == null) {
			return;
		}
		ISelection sel = tableViewer.getSelection();
		if (!(sel instanceof StructuredSelection)) {
			return;
		}
		for (AbstractTableItemAction action : actionProvider.getActions(actionSet)) {
			action.updateState(((StructuredSelection) sel).toList());
		}
	}

	@SuppressWarnings("unchecked")
	public void doubleClick(DoubleClickEvent event) {
		if (actionProvider == null) {
			return;
		}
		// Every default action of the set is run in the order returned; the current selection is
		// not checked here.
		for (AbstractTableItemAction action : actionProvider.getDefaultActions(actionSet)) {
			action.run();
		}
	}

	public void reloadItems() {
		tableViewer.refresh();
	}

	/**
	 * Rebuilds all columns from scratch: existing ones are disposed, then one column is created
	 * for each visible name in provider order. A width of -1 means the column is packed to fit its
	 * content. Columns without a provider comparator use the sort manager's default label
	 * comparator. The sort indicator is restored only when the provider's sorting column is among
	 * the visible ones.
	 */
	void updateColumns() {
		// Cleared first so the table does not keep a disposed column as its sort column.
		tableViewer.getTable().setSortColumn(null);

		// First: Remove present columns
		for (TableColumn col : tableViewer.getTable().getColumns()) {
			col.dispose();
		}

		TableColumn sortingColumn = null;

		for (String name : provider.getColumnNames()) {
			if (!provider.isColumnVisible(name)) {
				continue; // Skip invisible columns
			}

			TableColumn col = new TableColumn(tableViewer.getTable(), SWT.NONE);
			col.setText(localize(name));
			col.setMoveable(true);
			// The raw provider name is stored here; every lookup from a column back to the
			// provider uses it.
			col.setData(name);
			if (name.equals(provider.getSortingColumn())) {
				sortingColumn = col;
			}

			int width = provider.getColumnWidth(name);
			if (width == -1) {
				col.pack();
			} else {
				col.setWidth(width);
			}

			if (provider.getComparator(name) == null) {
				tableSortManager.addColumn(col);
			} else {
				tableSortManager.addColumn(col, provider.getComparator(name));
			}
			// Resizes and moves go to controlResized and controlMoved, and header clicks go to
			// widgetSelected.
			col.addControlListener(this);
			col.addSelectionListener(this);
		}

		if (sortingColumn != null) {
			tableViewer.getTable().setSortColumn(sortingColumn);
			tableViewer.getTable().setSortDirection(provider.getSortingDirection());
		}

		tableViewer.refresh();
	}

	/**
	 * Hides without a full rebuild: the provider is updated and only the matching column is
	 * disposed. The sort column is cleared first when it is the one being removed.
	 */
	public void hideColumn(String columnName) {
		provider.visibilityChanged(columnName, false);

		for (TableColumn col : tableViewer.getTable().getColumns()) {
			if (col.getData().equals(columnName)) {
				if (tableViewer.getTable().getSortColumn() == col) {
					tableViewer.getTable().setSortColumn(null);
				}

				col.dispose();
			}
		}
	}

	public void showColumn(String columnName) {
		// Unknown names and columns that are already visible are ignored.
		if (!provider.getColumnNames().contains(columnName) || provider.isColumnVisible(columnName)) {
			return;
		}

		provider.visibilityChanged(columnName, true);
		// A full rebuild is needed because the new column's position comes from the provider's
		// column order.
		updateColumns();
		// Queues an asynchronous refresh and an update of the action states.
		itemsChanged(false);
	}

	public void setProvider(TableWidgetProvider provider) {
		// Listener registration moves only when a different instance is passed; the same instance
		// is never registered twice.
		if (provider != this.provider) {
			this.provider.removeListener(this);
			provider.addListener(this);
		}
		this.provider = provider;
		buildContextMenu();
		updateColumns();
		// New content and label providers are bound to the new provider, and it becomes the viewer
		// input.
		tableViewer.setContentProvider(new TableWidgetContentProvider());
		tableViewer.setLabelProvider(new TableWidgetLabelProvider(provider, tableViewer));
		tableViewer.setInput(provider);
		tableViewer.refresh();
	}

	public void setHeaderVisible(boolean visible) {
		tableViewer.getTable().setHeaderVisible(visible);
	}

	public boolean isHeaderVisible() {
		return (tableViewer.getTable().getHeaderVisible());
	}

	/**
	 * Turns a column name into a header or menu text. "Error with the order" is returned
	 * unchanged, "P_amount" becomes "amount", and other names are looked up in messages, or
	 * returned unchanged when there are no messages.
	 */
	protected String localize(String string) {
		if (string.equals("Error with the order")) {
			return string;
		}
		// Parameter columns are shown with their plain parameter name
		if (string.startsWith("P_")) {
			return string.substring(2);
		}
		if (messages != null) {
			return messages.getString(string);
		}
		return string;
	}

	public void widgetDefaultSelected(SelectionEvent event) {
	}

	/**
	 * Triggered by a header click. It reports the table's current sort column name and direction
	 * to the provider, and reports nothing while no sort column is set.
	 */
	public void widgetSelected(SelectionEvent e) {
		TableColumn sortingCol = tableViewer.getTable().getSortColumn();
		if (sortingCol == null) {
			return;
		}
		int sortDir = tableViewer.getTable().getSortDirection();
		provider.sortingChanged((String) sortingCol.getData(), sortDir);
	}

	/**
	 * One drag can make several columns report a move, so only the first event queues a runnable
	 * and the rest are dropped until it has run.
	 */
	public void controlMoved(ControlEvent e) {
		if (!(e.widget instanceof TableColumn)) {
			return;
		}

		if (!installColumnUpdater) {
			return;
		}
		installColumnUpdater = false;

		// Evaluate the new column order once after all pending move events
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				Table table = tableViewer.getTable();
				if (table.isDisposed()) {
					return;
				}

				Map<String, Integer> newPositions = new HashMap<String, Integer>();
				List<String> colNames = provider.getColumnNames();
				boolean hasChanged = false;
				// getColumnOrder()[newPos] is the creation index of the column shown at newPos.
				// Any position whose name differs from the provider's list marks a change. For
				// example, with names [A,B,C] all visible and C dragged to the front, the order is
				// [2,0,1], position 0 holds C instead of A, and the map becomes {C:0, A:1, B:2}.
				for (int newPos = 0; newPos < table.getColumnOrder().length; newPos++) {
					int index = table.getColumnOrder()[newPos];
					TableColumn col = table.getColumns()[index];
					if (!colNames.get(newPos).equals(col.getData())) {
						hasChanged = true;
					}
					newPositions.put((String) col.getData(), newPos);
				}

				if (hasChanged) {
					provider.orderChanged(newPositions);
					// Rebuilding in the provider's new order makes display order and creation
					// order match again, so the next comparison starts from equal lists.
					updateColumns();
				}

				installColumnUpdater = true;
			}
		});
	}

	/**
	 * Each column's new width is stored in the provider under the column's name; events from
	 * widgets other than columns are ignored.
	 */
	public void controlResized(ControlEvent e) {
		if (!(e.widget instanceof TableColumn)) {
			return;
		}

		TableColumn col = (TableColumn) e.widget;
		String colName = (String) col.getData();
		int width = col.getWidth();
		provider.columnWidthChanged(colName, width);
	}

	/**
	 * The toolkit and the lazily created clipboard are released before the composite and its table
	 * are disposed.
	 */
	public void dispose() {
		if (toolkit != null) {
			toolkit.dispose();
			toolkit = null;
		}

		if (clipboard != null) {
			clipboard.dispose();
		}

		super.dispose();
	}

	/**
	 * Casts the provider to WorklistTableWidgetProvider. After removal, columns and menu are
	 * rebuilt so the submenu no longer lists the column.
	 */
	private final class RemoveParameterDataContextColumnAction extends Action {

		private final String colName;

		RemoveParameterDataContextColumnAction(String colName) {
			this.colName = colName;
			setText(localize(colName));
		}

		@Override
		public void run() {
			WorklistTableWidgetProvider prov = (WorklistTableWidgetProvider) provider;
			prov.removeParameterColumn(colName);
			updateColumns();
			buildContextMenu();
		}
	}

	private final class AddParameterDataContextColumnAction extends Action {

		AddParameterDataContextColumnAction() {
			setText(messages.getString("AddParameterColumn"));
		}

		@Override
		public void run() {
			// Stays null when nothing is selected or the first selected item has no parameter data
			// context, and in that case the dialog gets no list.
			List<String> parameterNames = null;
			ISelection selection = getTableViewer().getSelection();
			if (!selection.isEmpty() && (selection instanceof IStructuredSelection)) {
				ClientWorklistItem item = (ClientWorklistItem) ((IStructuredSelection) selection).getFirstElement();
				WorklistTableWidgetProvider prov = (WorklistTableWidgetProvider) provider;
				ParameterDataContext pdc = prov.getParameterDataContext(item);
				if (pdc != null) {
					parameterNames = new LinkedList<String>(pdc.getParameters().keySet());
					Collections.sort(parameterNames);
					// Candidates are the context's parameter names sorted alphabetically, minus
					// those already shown as columns; parameters {b,a,c} with a column for a give
					// [b,c].
					parameterNames.removeAll(prov.getParameterColumnParameterNames());
				}
			}
			AddParameterColumnDialog dialog = new AddParameterColumnDialog(getShell(), parameterNames);
			int res = dialog.open();
			// A cancelled dialog changes nothing.
			if (res != Dialog.OK) {
				return;
			}
			String parameterName = dialog.getParameterName();
			WorklistTableWidgetProvider prov = (WorklistTableWidgetProvider) provider;
			prov.addParameterColumn(parameterName);
			// The rebuild shows the new column and adds it to the remove submenu.
			updateColumns();
			buildContextMenu();
		}
	}

	/**
	 * Elements are fetched from the provider on every refresh. Any input other than a
	 * TableWidgetProvider throws, so the viewer input must always be the provider.
	 */
	private static class TableWidgetContentProvider implements IStructuredContentProvider {

		public TableWidgetContentProvider() {
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof TableWidgetProvider) {
				return ((TableWidgetProvider) inputElement).getElements().toArray();
			}
			throw new RuntimeException("Unexpected input element: " + inputElement);
		}

	}

	/**
	 * Maps a column index to a provider column name through the TableColumn's data. Images are
	 * shown only in the first column and come from a resource manager tied to the table control,
	 * so they are released together with the table.
	 */
	private class TableWidgetLabelProvider extends LabelProvider
			implements ITableLabelProvider, ITableColorProvider, ITableFontProvider {

		private TableWidgetProvider tableWidgetProvider;
		private TableViewer viewer;
		ResourceManager imageManager;

		public TableWidgetLabelProvider(TableWidgetProvider provider, TableViewer viewer) {
			this.tableWidgetProvider = provider;
			this.viewer = viewer;
			imageManager = new LocalResourceManager(JFaceResources.getResources(), viewer.getControl());
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return columnIndex == 0 ? getImage(element) : null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Table table = viewer.getTable();
			// An index past the current column count yields a visible marker text instead of an
			// exception.
			if (columnIndex >= table.getColumnCount()) {
				return "! Column index out of bounds: " + columnIndex + " !";
			}

			TableColumn column = table.getColumn(columnIndex);
			return tableWidgetProvider.getText(element, (String) column.getData());
		}

		public Image getImage(Object element) {
			ImageDescriptor desc = tableWidgetProvider.getImage(element);
			if (desc == null) {
				return null;
			}
			// The resource manager creates the image for a descriptor and reuses it for later
			// requests with an equal descriptor.
			Object res = imageManager.get(desc);
			if (res instanceof Image) {
				return (Image) res;
			}
			return null;
		}

		/**
		 * Colors and fonts come from the widget's current provider field, not from the provider
		 * passed to this label provider.
		 */
		public Color getBackground(Object element, int columnIndex) {
			return provider.getBackground(element, (String) viewer.getTable().getColumn(columnIndex).getData());
		}

		public Color getForeground(Object element, int columnIndex) {
			return provider.getForeground(element, (String) viewer.getTable().getColumn(columnIndex).getData());
		}

		public Font getFont(Object element, int columnIndex) {
			return provider.getFont(element, (String) viewer.getTable().getColumn(columnIndex).getData());
		}

	}

	/**
	 * Copies the text of the cell that was under the pointer when the menu opened. Null or empty
	 * text copies nothing, and the clipboard is created only on the first real copy.
	 */
	protected class CopyCellTextAction extends Action {

		public CopyCellTextAction() {
			this.setImageDescriptor(SharedPlatformImages.getDescriptor("IMG_TOOL_COPY"));
			this.setDisabledImageDescriptor(
					SharedPlatformImages.getDescriptor("IMG_TOOL_COPY_DISABLED"));
		}

		@Override
		public void run() {
			String cellText = "";

			if ((selectedCell != null) && (selectedCell.getText() != null) && (selectedCell.getText().length() > 0)) {
				cellText = selectedCell.getText();

				if (clipboard == null) {
					clipboard = new Clipboard(tableViewer.getControl().getDisplay());
				}
				clipboard.setContents(new Object[] { cellText }, new Transfer[] { TextTransfer.getInstance() });
			}
			super.run();
		}
	}

	private class ShowHideColumnsAction extends Action {

		private String columnName;

		public ShowHideColumnsAction(String columnName, boolean checked) {
			this.columnName = columnName;
			setText(localize(columnName));
			setChecked(checked);
		}

		@Override
		public void run() {
			// Unchecking hides the column only once a second visible column has been counted, so
			// the last visible column cannot be hidden. With a single visible column the loop ends
			// with a count of 1 and the check mark is restored.
			if (!isChecked()) {
				int visibleCols = 0;
				for (String colName : provider.getColumnNames()) {
					if (provider.isColumnVisible(colName)) {
						visibleCols++;
						if (visibleCols == 2) {
							provider.visibilityChanged(columnName, false);
							hideColumn(columnName);
							return;
						}
					}
				}
				setChecked(true);
				super.run();
				return;
			}

			// Checking a column shows it; showColumn already rebuilds the columns and schedules a
			// refresh.
			showColumn(columnName);
			provider.visibilityChanged(columnName, true);
			super.run();
			return;
		}

	}

	private TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Each filter method applies the change to the viewer first and then notifies the filter
	 * listeners.
	 */
	public void removeFilter(ViewerFilter activeFilter) {
		getTableViewer().removeFilter(activeFilter);
		fireWorklistTableFilterChangedEvent();
	}

	public void setFilters(ViewerFilter[] filters) {
		getTableViewer().setFilters(filters);
		fireWorklistTableFilterChangedEvent();
	}

	public void resetFilters() {
		getTableViewer().resetFilters();
		fireWorklistTableFilterChangedEvent();
	}

	public void addFilterChangeListener(WorklistTableFilterChangedListener listener) {
		synchronized (filterChangeListeners) {
			filterChangeListeners.add(listener);
		}
	}

	public void removeFilterChangedListener(WorklistTableFilterChangedListener listener) {
		synchronized (filterChangeListeners) {
			filterChangeListeners.remove(listener);
		}
	}

	/**
	 * The listeners are copied under the lock and called outside it, so a listener can unregister
	 * itself during notification.
	 */
	protected void fireWorklistTableFilterChangedEvent() {
		List<WorklistTableFilterChangedListener> listeners;
		synchronized (filterChangeListeners) {
			listeners = new ArrayList<WorklistTableFilterChangedListener>(filterChangeListeners);
		}
		for (WorklistTableFilterChangedListener listener : listeners) {
			listener.worklistTableFilterChanged();
		}
	}

	public interface WorklistTableFilterChangedListener {

		void worklistTableFilterChanged();
	}

}
