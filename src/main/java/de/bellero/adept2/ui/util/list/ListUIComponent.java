/*
 * Wraps a JFace table or tree viewer in a component whose columns are declared up front as keyed
 * definitions and then shown, hidden, reordered, sized and sorted by key. Definitions live in
 * columnDefs in registration order. shownColumns maps the keys of columns that currently exist as
 * widgets, and each widget carries its key as widget data so display positions can be turned back
 * into keys. Subclasses register columns in registerColumns, which the constructor calls, and the
 * columns appear on initColumns or on the first setInput. A shared move listener reverts drags of
 * fixed columns, and two context menus, chosen by whether the click hit the header, offer copying
 * and column configuration.
 */
package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Filter;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.ColumnLayout;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.columnsort.ColumnSortManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class ListUIComponent extends UIComponent {

   /**
    * Names of menu groups that fillContextMenu and fillHeaderContextMenu create as separators, so
    * subclasses can add their own items into a known group.
    */
   public static final String CONTEXT_GROUP_LIST_CONFIG = "listConfigGroup";
   public static final String CONTEXT_GROUP_COLUMN_CONFIG = "columnConfigGroup";
   public static final String CONTEXT_GROUP_COPY = "listCopy";

   /**
    * Widget-data keys on each column Item: the first holds the column key so positions can be
    * mapped back to keys, the second holds the creation index of a column that may not be dragged,
    * or null for a moveable one.
    */
   protected static final String WIDGETDATA_COLUMNKEY = ListUIComponent.class.getName() + "#columnKey";
   protected static final String WIDGETDATA_FIXEDPOS = ListUIComponent.class.getName() + "#fixedPos";

   /**
    * Hides the difference between Table and Tree; every widget operation on columns, layout and
    * sorting goes through it.
    */
   protected final ColumnContainerAdapter cca;
   /**
    * Shared by every shown column as its SWT.Move listener; it remembers the last order it saw so
    * it can tell columns being added or removed apart from a user drag.
    */
   private Listener columnMoveListener = new Listener() {

      // Starts empty so the first event always takes the reinitialize branch.
      int[] previousOrder = new int[0];

      @Override
      public void handleEvent( Event event ) {
         Item movedColumn = (Item) event.widget;

         int[] newOrder = cca.getColumnOrder();
         // A length change means columns were created or disposed since the last event, so the
         // fixed positions are recalculated from the current creation indices instead of judging a
         // move.
         if (newOrder.length != previousOrder.length) {
            // Initialize WIDGETDATA_FIXEDPOS flags
            Item[] columns = cca.getColumns();
            for (int i = 0; i < columns.length; i++) {
               Item column = columns[i];
               if (cca.columnGetMoveable(column)) {
                  column.setData(WIDGETDATA_FIXEDPOS, null);
               } else {
                  column.setData(WIDGETDATA_FIXEDPOS, i);
               }
            }
         }
         else
         if (!Arrays.equals(previousOrder, newOrder)) {
            Integer fixedPos = (Integer) movedColumn.getData(WIDGETDATA_FIXEDPOS);
            if (fixedPos != null) {
               // movedColumn is not allowed to be moved
               if (newOrder[fixedPos] != fixedPos) {
                  // prevent moving of movedColumn
                  cca.setColumnOrder(previousOrder);
                  // Keeps previousOrder unchanged after a revert, so the next event compares
                  // against the restored order.
                  newOrder = previousOrder;
               }
            }

            // The refresh is deferred until after the move event has been handled; the disposal
            // check covers the control being disposed in between.
            getColumnControl().getDisplay().asyncExec(new Runnable() {
               @Override
               public void run() {
                  if (!getColumnViewer().getControl().isDisposed()) {
                     getColumnViewer().refresh();
                  }
               }
            });
         }

         // Remembered even when only the length changed, so the next drag is compared against the
         // current column set.
         previousOrder = newOrder;
      }
   };

   /**
    * Registration order is kept by the LinkedHashMap and defines the default column order;
    * shownColumns holds only keys whose widget currently exists.
    */
   protected final Map<String, ColumnDef> columnDefs;
   protected final Map<String, Item> shownColumns;
   /**
    * Stays false until initColumns has run; until then registerColumn only records the definition.
    */
   protected boolean columnsInitialized = false;

   protected MenuManager contextMenu;
   protected MenuManager headerContextMenu;
   protected MenuManager columnsContextMenu;
   /**
    * Created on the first copy and disposed in dispose.
    */
   protected Clipboard clipboard;

   protected final Messages messages;

   public ListUIComponent(Composite parent, int style) {
      this(Table.class, parent, style);
   }

   /**
    * Only Table and Tree containers are accepted; any other class throws IllegalArgumentException.
    */
   public ListUIComponent(Class<? extends Control> columnContainerClass, Composite parent, int style) {
      super();

      ArgChecks.notNull(parent, "parent");

      columnDefs = new LinkedHashMap<String, ColumnDef>();
      shownColumns = new HashMap<String, Item>();
      columnsInitialized = false;
      
      // build Messages object using the agents locale
      Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
      messages = GlobalMessagesLoader.forLocale(locale);

      // A subclass may supply a different composite, which then becomes both the parent of the
      // column container and the control passed to initControl.
      Composite parentReplacement = getParentReplacement(parent);

      if (parentReplacement != null) {
         parent = parentReplacement;
      }

      if (columnContainerClass == Table.class) {
         cca = new TableAdapter(parent, style);
      } else if (columnContainerClass == Tree.class) {
         cca = new TreeAdapter(parent, style);
      } else {
         throw new IllegalArgumentException(columnContainerClass.getName() + " not supported!");
      }

      if (parentReplacement != null) {
         initControl(parentReplacement);
      }
      else {
         initControl(cca.getControl());
      }
      cca.setHeaderVisible(true);
      
      // Menus are hooked after the container exists, since both are attached to its control.
      createAndHookContextMenus();

      // Runs last and from inside this constructor, so a subclass override executes before the
      // subclass's own field initializers and constructor body and must not rely on them.
      registerColumns();
   }
   
   /**
    * Hook for subclasses; returning null keeps the given parent.
    */
   protected Composite getParentReplacement(Composite parent) {
      return null;
   }

   private void createAndHookContextMenus() {
      // Both menus are emptied on every show and rebuilt by the fill methods, so their items
      // always reflect the current column state.
      contextMenu = new MenuManager("#ContextMenu"); //$NON-NLS-1$
      contextMenu.setRemoveAllWhenShown(true);
      contextMenu.addMenuListener(new IMenuListener() {
         @Override
         public void menuAboutToShow(IMenuManager manager) {
            fillContextMenu(contextMenu);
         }
      });
      // Both SWT menus are created for the same control; the MenuDetect listener below decides
      // which one is attached before it opens.
      final Menu menu = contextMenu.createContextMenu(getColumnControl());

      headerContextMenu = new MenuManager("#HeaderContextMenu"); //$NON-NLS-1$
      headerContextMenu.setRemoveAllWhenShown(true);
      headerContextMenu.addMenuListener(new IMenuListener() {
         @Override
         public void menuAboutToShow(IMenuManager manager) {
            fillHeaderContextMenu(headerContextMenu);
         }
      });
      final Menu headerMenu = headerContextMenu.createContextMenu(getColumnControl());

      getColumnControl().addListener(SWT.MenuDetect, new Listener() {
         @Override
         public void handleEvent(Event event) {
            // Event coordinates are in display space and are mapped into the control before being
            // compared with its client area.
            Point pt = getColumnControl().getDisplay().map(null, getColumnControl(), new Point(event.x, event.y));
            Rectangle clientArea = getColumnControl().getClientArea();
            // A point counts as header when its y lies in a band of header height starting at the
            // client area's top. Example: client area y 0 and header height 20: y 10 picks the
            // header menu, y 25 the row menu.
            boolean header = pt.y >= clientArea.y && pt.y < clientArea.y + cca.getHeaderHeight();
            getColumnControl().setMenu(header ? headerMenu : menu);
         }
      });
   }

   /**
    * Builds the columns submenu; it also empties itself on every show and is refilled by
    * addColumnsMenuItemsTo.
    */
   private MenuManager createColumnsMenu() {
      ImageDescriptor imageDescriptor;
      boolean rap = true;
      if (rap) {
         imageDescriptor = Filter.getDescriptor("/images/filter/columns.png"); //$NON-NLS-1$
      } else {
         imageDescriptor = Filter.getDescriptor("/images/filter/columns-old.png"); //$NON-NLS-1$
      }
      final MenuManager columnsMenu = new MenuManager(messages.getString("ListUIComponent.Columns"), imageDescriptor, "configColumns"); //$NON-NLS-1$ //$NON-NLS-2$
      columnsMenu.setRemoveAllWhenShown(true);

      columnsMenu.addMenuListener(new IMenuListener() {
         @Override
         public void menuAboutToShow(IMenuManager manager) {
            addColumnsMenuItemsTo(manager);
         }
      });
      return columnsMenu;
   }

   /**
    * Adds the column configuration entries to the given manager; used both for the columns submenu
    * and directly inside the header menu.
    */
   protected void addColumnsMenuItemsTo(IMenuManager manager) {
      boolean hasOptionalColumns = false;
      // Counts the moveable definitions; the count is only compared against zero below.
      int hasMoveableColumns = 0;
      for (String columnKey : columnDefs.keySet()) {
         ColumnDef columnDef = columnDefs.get(columnKey);
         if (!columnDef.isMandatory) {
            hasOptionalColumns = true;
         }
         if (columnDef.isMoveable) {
            hasMoveableColumns++;
         }
      }

      if (columnDefs.size() > 0) {
         // Show/hide checkboxes appear only when at least one column is optional; with every
         // column mandatory they would all be disabled.
         if (hasOptionalColumns) {
            // add show/hide actions for the registered columns
            for (String columnKey : columnDefs.keySet()) {
               ColumnDef columnDef = columnDefs.get(columnKey);
               String columnTitle = columnDef.title;
               // A column without a title is listed by its key in angle brackets, and one whose
               // header title is hidden by its title in angle brackets. Example: key "id" with
               // title "" is listed as "<id>".
               if (columnDef.title == null || columnDef.title.equals("")) { //$NON-NLS-1$
                  columnTitle = "<" + columnKey + ">"; //$NON-NLS-1$ //$NON-NLS-2$
               } else {
                  if (columnDef.isTitleHidden) {
                     columnTitle = "<" + columnDef.title + ">"; //$NON-NLS-1$ //$NON-NLS-2$
                  }
               }
               manager.add(new ShowHideColumnAction(columnKey, columnTitle));
            }
            manager.add(new Separator());
            manager.add(new ShowAllColumnsAction());
            manager.add(new Separator());
         }
         // Restoring the order is offered when columns can be moved, or when hiding and reshowing
         // may have changed the creation order.
         if (hasOptionalColumns || hasMoveableColumns > 0) {
            manager.add(new RestoreDefaultColumnOrderAction());
         }
         manager.add(new RestoreDefaultColumnWidths());
      } else {
         // Disabled placeholder, so the submenu is not empty when no column is registered.
         manager.add(new Action("No Columns available", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
            {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * Called on every show of the row menu because it is rebuilt each time. The named separators
    * act as groups that subclasses can target when overriding.
    */
   protected void fillContextMenu(MenuManager contextMenu) {
      contextMenu.add(new Separator("additions")); //$NON-NLS-1$
      contextMenu.add(new Separator(CONTEXT_GROUP_COPY));
      contextMenu.add(new CopyCellTextAction());
      contextMenu.add(new Separator(CONTEXT_GROUP_LIST_CONFIG));
      // The cached submenu instance is added anew on each rebuild.
      contextMenu.add(getColumnsContextMenu());
   }

   /**
    * Unlike the row menu, the header menu lists the column entries inline rather than in a
    * submenu.
    */
   protected void fillHeaderContextMenu(MenuManager headerContextMenu) {
      headerContextMenu.add(new Separator("additions")); //$NON-NLS-1$
      headerContextMenu.add(new Separator(CONTEXT_GROUP_COLUMN_CONFIG));
      headerContextMenu.add(new HideColumnAction());
      headerContextMenu.add(new Separator(CONTEXT_GROUP_LIST_CONFIG));
      addColumnsMenuItemsTo(headerContextMenu);
   }

   /**
    * Hook run once from the constructor; subclasses register their columns here.
    */
   protected void registerColumns() {
   }

   /**
    * Should only be called after ListUIComponent is fully initialized (registerColumns() must be called!)
    */
   public void initColumns(String[] columnOrder, String[] hiddenColumns, String sortColumn, boolean sortAscending) {
      // Creates the column widgets in the requested order, so the creation order itself carries
      // the order. Redrawing of the parent is paused while columns are created and resumed at the
      // end.
      getColumnControl().getParent().setRedraw(false);

      List<String> initHiddenColumnsList;
      // A null hidden list means every registered column is shown.
      if (hiddenColumns == null) {
         initHiddenColumnsList = Collections.<String>emptyList();
      }
      else {
         initHiddenColumnsList = Arrays.asList(hiddenColumns);
      }

      // first, show registered columns as given by columnOrder
      List<String> remainingColumns = new ArrayList<String>(columnDefs.keySet());
      // Collects the keys in the order they were handled, for the viewer's column properties.
      List<String> actualColumnOrder = new ArrayList<String>(columnDefs.size());
      if (columnOrder != null) {
         for (String columnKey : columnOrder) {
            // Unknown keys in the saved order are skipped. Mandatory columns are shown even when
            // listed as hidden; a listed hidden key is still appended to actualColumnOrder but
            // stays in remainingColumns.
            if (isColumnRegistered(columnKey)) {
               if (columnDefs.get(columnKey).isMandatory || !initHiddenColumnsList.contains(columnKey)) {
                  showColumn(columnKey);
                  remainingColumns.remove(columnKey);
               }
               actualColumnOrder.add(columnKey);
            }
         }
      }

      // second, show columns not given by columnOrder 
      for (String columnKey : remainingColumns) {
         // Columns missing from columnOrder follow in registration order unless listed as hidden.
         // Example: registered a, b, c with columnOrder [c, a] and nothing hidden gives c, a, b.
         if (!initHiddenColumnsList.contains(columnKey)) {
            showColumn(columnKey);
            actualColumnOrder.add(columnKey);
         }
      }

      // sort by the given column, if provided
      if (sortColumn != null) {
         // Runs after the columns exist, since setSortColumn ignores a column that is not shown.
         setSortColumn(sortColumn, sortAscending);
      }

      // set columnOrder as it was determined
      getColumnViewer().setColumnProperties(actualColumnOrder.toArray(new String[actualColumnOrder.size()]));

      // From here on, registerColumn shows new columns at once and setInput no longer calls this
      // method.
      columnsInitialized = true;
      getColumnControl().getParent().setRedraw(true);
   }

   public void initDefaultToolTipSupport() {
      // JFace tooltip support shows the tooltips that the columns' label providers supply.
      ColumnViewerToolTipSupport.enableFor(getColumnViewer());
   }

   public ColumnViewer getColumnViewer() {
      return cca.getViewer();
   }

   public Composite getColumnControl() {
      return cca.getControl();
   }

   public MenuManager getContextMenu() {
      return contextMenu;
   }

   public MenuManager getHeaderContextMenu() {
      return headerContextMenu;
   }

   /**
    * Created lazily and then reused, because fillContextMenu adds it again on every show.
    */
   protected MenuManager getColumnsContextMenu() {
      if (columnsContextMenu == null) {
         columnsContextMenu = createColumnsMenu();
      }
      return columnsContextMenu;
   }

   /**
    * Defaults to a moveable, optional column without editing support.
    */
   public void registerColumn(String columnKey, String title, int style, ColumnData layoutData,
      CellLabelProvider labelProvider, ColumnComparator viewerComparator) {
      registerColumn(columnKey, title, style, layoutData, labelProvider, viewerComparator, null);
   }

   public void registerColumn(String columnKey, String title, int style, ColumnData layoutData,
      CellLabelProvider labelProvider, ColumnComparator viewerComparator, EditingSupport editingSupport) {
      // Columns registered through this overload are moveable and optional.
      registerColumn(columnKey, title, style, true, false, layoutData, labelProvider, viewerComparator, editingSupport);
   }

   public void registerColumn(String columnKey, String title, int style, boolean isMoveable, boolean isMandatory,
      ColumnData layoutData, CellLabelProvider labelProvider, ColumnComparator viewerComparator,
      EditingSupport editingSupport) {
      // The title is never marked hidden on this path.
      registerColumn(new ColumnDef(columnKey, title, false, style, isMoveable, isMandatory, layoutData, labelProvider,
         viewerComparator, editingSupport));
   }

   public void registerColumn(ColumnDef columnDef) {
      // Key, title and label provider must be non-null; a duplicate key throws
      // IllegalArgumentException.
      ArgChecks.notNull(columnDef.key, "columnDef.key"); //$NON-NLS-1$
      ArgChecks.notNull(columnDef.title, "columnDef.title"); //$NON-NLS-1$
      ArgChecks.notNull(columnDef.labelProvider, "columnDef.labelProvider"); //$NON-NLS-1$

      if (columnDefs.containsKey(columnDef.key)) {
         String msg = "Column with key '%s' already registered."; //$NON-NLS-1$
         msg = String.format(msg, columnDef.key);
         throw new IllegalArgumentException(msg);
      }

      // Stores a copy of the definition's fields, so later setter calls on a ColumnDefBuilder
      // passed in do not change the registered column; the providers and comparator objects are
      // shared, not copied.
      columnDefs.put(columnDef.key, new ColumnDef(columnDef));

      // Before initColumns the column only waits in columnDefs; afterwards its widget is created
      // at once.
      if (columnsInitialized) {
         showColumn(columnDef.key);
      }
   }

   public void deregisterColumn(String columnKey) {
      // hideColumn throws for an unregistered key, so deregistering an unknown key fails before
      // anything is removed.
      hideColumn(columnKey);
      columnDefs.remove(columnKey);
   }

   public boolean isColumnRegistered(String columnKey) {
      return columnDefs.containsKey(columnKey);
   }

   /**
    * Creates and wires up the widget for a registered column; unknown keys throw, and an already
    * shown key returns without change.
    */
   public void showColumn(String columnKey) {
      ArgChecks.notNull(columnKey, "key"); //$NON-NLS-1$

      ColumnDef columnDef = columnDefs.get(columnKey);
      if (columnDef == null) {
         String msg = "Column with key '%s' does not exist!"; //$NON-NLS-1$
         msg = String.format(msg, columnKey);
         throw new IllegalArgumentException(msg);
      }
      
      if (shownColumns.containsKey(columnKey)) {
         return;
      }

      // A hidden title gives the header an empty text; the definition keeps its title for the
      // menus.
      ViewerColumn viewerColumn = cca.createColumn(columnDef.style,
         columnDef.isTitleHidden ? "" : columnDef.title, columnDef.isMoveable); //$NON-NLS-1$
      if (columnDef.labelProvider != null) {
         viewerColumn.setLabelProvider(columnDef.labelProvider);
      }
      if (columnDef.editingSupport != null) {
         viewerColumn.setEditingSupport(columnDef.editingSupport);
      }
      // The move listener lets the shared listener revert drags of fixed columns, and the key in
      // the widget data lets positions be mapped back to keys.
      final Item column = cca.getColumnWidget(viewerColumn);
      column.addListener(SWT.Move, columnMoveListener);
      column.setData(WIDGETDATA_COLUMNKEY, columnDef.key);

      if (!columnDef.isMoveable) {
         // A fixed column remembers the index it was created at, which the move listener compares
         // against.
         column.setData(WIDGETDATA_FIXEDPOS, cca.indexOf(column));
      }

      // Refreshing makes the viewer fill the new column's cells from its label provider.
      getColumnViewer().refresh();

      ColumnLayout<Item> columnLayout = cca.getColumnLayout();
      columnLayout.setColumnData(column, columnDef.columnLayoutData);
      cca.layout();

      // Registers the column with its comparator so the sort manager can sort by it.
      ColumnSortManager<Item> columnSortManager = cca.getColumnSortManager();
      columnSortManager.addColumn(column, columnDef.viewerComparator);

      shownColumns.put(columnKey, column);

      // The dispose listener keeps shownColumns in step whenever a column widget is disposed,
      // including disposal of the whole control.
      final String columnKey2 = columnKey;
      column.addDisposeListener(new DisposeListener() {
         @Override
         public void widgetDisposed(DisposeEvent e) {
            shownColumns.remove(columnKey2);
         }
      });
   }

   public void hideColumn(String columnKey) {
      ArgChecks.notNull(columnKey, "key"); //$NON-NLS-1$

      ColumnDef columnDef = columnDefs.get(columnKey);
      if (columnDef == null) {
         String msg = "Column with key '%s' does not exist!"; //$NON-NLS-1$
         msg = String.format(msg, columnKey);
         throw new IllegalArgumentException(msg);
      }
      // Mandatory columns cannot be hidden; the call returns silently.
      if (columnDef.isMandatory) {
         return;
      }

      Item column = shownColumns.get(columnKey);
      if (column == null) {
         // column is already hidden
         return;
      }

      // Disposing the widget fires the dispose listener added in showColumn, which already removes
      // the map entry; the explicit remove below then finds nothing left.
      column.dispose();
      shownColumns.remove(columnKey);

      // Lays out the remaining columns again.
      cca.layout();
   }

   public boolean isColumnShown(String columnKey) {
      return shownColumns.containsKey(columnKey);
   }

   /**
    * Registered keys minus shown keys; the HashSet gives the result no particular order.
    */
   public String[] getHiddenColumns() {
      Set<String> hiddenColumns = new HashSet<String>();
      hiddenColumns.addAll(columnDefs.keySet());
      hiddenColumns.removeAll(shownColumns.keySet());
      return hiddenColumns.toArray(new String[hiddenColumns.size()]);
   }

   /**
    * Every registered column ends up shown unless it is optional and listed; listed keys that are
    * not registered are ignored.
    */
   public void setHiddenColumns(String[] columnKeys) {
      ArgChecks.notNull(columnKeys, "hiddenColumns"); //$NON-NLS-1$

      List<String> hiddenColumnsList = Arrays.asList(columnKeys);

      for (String columnKey : columnDefs.keySet()) {
         if (columnDefs.get(columnKey).isMandatory || !hiddenColumnsList.contains(columnKey)) {
            showColumn(columnKey);
         } else {
            hideColumn(columnKey);
         }
      }
   }

   /**
    * The default order is registration order restricted to shown columns, expressed through each
    * column's current creation index. Example: a, b, c registered, and b was hidden and shown
    * again so it now sits at index 2 (a=0, c=1): the order becomes [0, 2, 1], displaying a, b, c.
    */
   public void restoreDefaultColumnOrder() {
      // create default column order
      List<Integer> defaultColumnOrderList = new ArrayList<Integer>();
      for (String columnKey : columnDefs.keySet()) {
         Item column = shownColumns.get(columnKey);
         if (column == null) {
            // column is hidden
            continue;
         }
         int index = cca.indexOf(column);
         defaultColumnOrderList.add(index);
      }
      // Copied by hand because setColumnOrder takes a primitive int array.
      int[] defaultColumnOrder = new int[defaultColumnOrderList.size()];
      for (int i = 0; i < defaultColumnOrderList.size(); i++) {
         defaultColumnOrder[i] = defaultColumnOrderList.get(i);
      }

      // apply default column order
      cca.setColumnOrder(defaultColumnOrder);
   }

   /**
    * Walks the display order and turns each creation index back into its key via the widget data;
    * columns without a String key are left out.
    */
   public String[] getColumnOrder() {
      List<String> columnOrder = new ArrayList<String>();
      int[] columnOrderIndices = cca.getColumnOrder();
      for (int i = 0; i < columnOrderIndices.length; i++) {
         Object data = cca.getColumn(columnOrderIndices[i]).getData(WIDGETDATA_COLUMNKEY);
         if (data instanceof String) {
            columnOrder.add((String) data);
         }
      }
      return columnOrder.toArray(new String[columnOrder.size()]);
   }

   public void setColumnOrder(String[] columnKeys) {
      ArgChecks.notNull(columnKeys, "columnKeys"); //$NON-NLS-1$

      // Tracks shown keys not yet placed, which also drops duplicates from columnKeys.
      List<String> remainingColumns = new ArrayList<String>(shownColumns.keySet());

      // One slot per existing column; listed keys fill the first slots in the given order.
      int[] columnOrder = new int[cca.getColumnCount()];
      int i = 0;
      for (String columnKey : columnKeys) {
         // Duplicate, hidden and unregistered keys are skipped.
         if (!remainingColumns.contains(columnKey)) {
            // column already set or columnKey not a shownColumn
            continue;
         }
         Item column = shownColumns.get(columnKey);
         if (column == null) {
            continue;
         }
         columnOrder[i] = cca.indexOf(column);
         remainingColumns.remove(columnKey);
         i++;
      }

      // Shown columns not listed follow in HashMap iteration order, which is unspecified. Example:
      // shown a=0, b=1, c=2 and keys [c, x, c] put 2 first, followed by a and b in map order.
      for (String columnKey : remainingColumns) {
         columnOrder[i] = cca.indexOf(shownColumns.get(columnKey));
         i++;
      }

      cca.setColumnOrder(columnOrder);
   }

   public void setDefaultViewerComparator(ViewerComparator defaultViewerComparator) {
      cca.getColumnSortManager().setDefaultViewerComparator(defaultViewerComparator);
   }

   public void setDefaultColumnComparator(ColumnComparator defaultColumnComparator) {
      cca.getColumnSortManager().setDefaultColumnComparator(defaultColumnComparator);
   }

   /**
    * Translates the sort manager's current column back to its key, or null when there is none.
    */
   public String getSortColumn() {
      Item column = cca.getColumnSortManager().getSortColumn();
      if (column == null) {
         return null;
      }
      return (String) column.getData(WIDGETDATA_COLUMNKEY);
   }

   public boolean getSortAscending() {
      return cca.getColumnSortManager().getSortAscending();
   }

   /**
    * Returns -1 for a hidden or unregistered key.
    */
   public int getColumnWidth(String key) {
      if (isColumnShown(key)) {
         return cca.columnGetWidth(shownColumns.get(key));
      }
      return -1;
   }

   /**
    * Ignored for columns that are not shown, so a width set before the column exists is not kept.
    */
   public void setColumnWidth(String key, int width) {
      if (isColumnShown(key)) {
         cca.columnSetWidth(shownColumns.get(key), width);
      }
   }

   /**
    * Unknown keys throw IllegalArgumentException; a registered but hidden column is ignored and
    * the current sort stays.
    */
   public void setSortColumn(String columnKey, boolean sortAscending) {
      ArgChecks.notNull(columnKey, "columnKey"); //$NON-NLS-1$

      Item column = null;
      if (columnKey != null) {
         if (!columnDefs.containsKey(columnKey)) {
            String msg = "Column with key '%s' does not exist!"; //$NON-NLS-1$
            msg = String.format(msg, columnKey);
            throw new IllegalArgumentException(msg);
         }
         column = shownColumns.get(columnKey);
         if (column == null) {
            // columnKey exists, but column is hidden
            return;
         }
      }

      ColumnSortManager<Item> columnSortManager = cca.getColumnSortManager();
      columnSortManager.setSortColumn(column, sortAscending);
   }

   /**
    * The first input triggers default initialization when initColumns has not been called: every
    * registered column shown in registration order, with no sort column set.
    */
   public void setInput(Object input) {
      if (!columnsInitialized) {
         initColumns(null, null, null, true);
      }
      getColumnViewer().setInput(input);
      cca.layout();
   }

   @Override
   public boolean setFocus() {
      return getColumnControl().setFocus();
   }

   /**
    * Releases the menus and the clipboard this component created; the submenu and clipboard exist
    * only if they were used.
    */
   @Override
   public void dispose() {
      contextMenu.dispose();
      headerContextMenu.dispose();
      if (columnsContextMenu != null) {
         columnsContextMenu.dispose();
      }
      
      if (clipboard != null) {
         clipboard.dispose();
      }

      super.dispose();
   }

   /**
    * Checkbox entry for one column; its checked state is read from the current column state when
    * the menu is built, and mandatory columns get a disabled entry.
    */
   protected class ShowHideColumnAction extends Action {

      private String columnKey;

      public ShowHideColumnAction(String columnKey, String columnTitle) {
         super(columnTitle, IAction.AS_CHECK_BOX);

         this.columnKey = columnKey;
         setChecked(isColumnShown(columnKey));
         if (columnDefs.get(columnKey).isMandatory) {
            setEnabled(false);
         }
      }

      @Override
      public void run() {
         if (isChecked()) {
            showColumn(columnKey);
         } else {
            // Hiding is refused with an information dialog when this is the only shown column, so
            // the list never ends up with no columns.
            if (shownColumns.size() == 1) {
               String title = "Cannot Hide Column"; //$NON-NLS-1$
               String msg = "You cannot hide the last visible column. Show another column first before hiding this column."; //$NON-NLS-1$
               MessageDialog.openInformation(getColumnControl().getShell(), title, msg);
               return;
            }
            hideColumn(columnKey);
         }
      }
   }

   protected class ShowAllColumnsAction extends Action {

      public ShowAllColumnsAction() {
         super(messages.getString("ListUIComponent.ShowAllColumns"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
      }

      @Override
      public void run() {
         // showColumn returns early for columns already shown, so only hidden ones are created.
         for (String columnKey : columnDefs.keySet()) {
            showColumn(columnKey);
         }
      }
   }

   protected class RestoreDefaultColumnOrderAction extends Action {

      public RestoreDefaultColumnOrderAction() {
         super(messages.getString("ListUIComponent.RestoreDefaultColumnOrder"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
      }

      @Override
      public void run() {
         restoreDefaultColumnOrder();
      }
   }

   protected class RestoreDefaultColumnWidths extends Action {

      public RestoreDefaultColumnWidths() {
         super(messages.getString("ListUIComponent.RestoreDefaultColumnWidths"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
      }

      @Override
      public void run() {
         // Resets widths through the column layout, which holds each column's ColumnData set in
         // showColumn.
         cca.getColumnLayout().resetLayout(cca.getControl());
      }
   }

   /**
    * Copies the text of the cell under the menu, using the column, row and columnIndex fields that
    * AbstractColAction provides.
    */
   protected class CopyCellTextAction extends AbstractColAction<ListUIComponent> {

      private String cellText;

      public CopyCellTextAction() {
         super(ListUIComponent.this, "", IAction.AS_PUSH_BUTTON);

         boolean rap = true;
         if (rap) {
            setImageDescriptor(Filter.getDescriptor("/images/filter/copy.png")); //$NON-NLS-1$
         } else {
            setImageDescriptor(SharedPlatformImages.getDescriptor("IMG_TOOL_COPY")); //$NON-NLS-1$
            setDisabledImageDescriptor(SharedPlatformImages.getDescriptor("IMG_TOOL_COPY_DISABLED")); //$NON-NLS-1$
         }

         // The cell text is read when the action is created, while the menu is being built, and
         // run copies that captured value.
         String columnTitle = null;
         if (column != null && row != null) {
            cellText = cca.cellGetText(row, columnIndex);
            columnTitle = column.getText();
         }

         // Blank or missing text gives a disabled entry with the no-value label.
         if (cellText != null && cellText.trim().length() > 0) {
            setText(messages.getFormattedString("ListUIComponent.CopyCellText", columnTitle, cellText));
         } else {
            setText(messages.getString("ListUIComponent.CopyCellTextNoValue"));
            setEnabled(false);
         }
      }

      @Override
      public void run() {
         // Created once and shared by later copies; dispose releases it.
         if (clipboard == null) {
            clipboard = new Clipboard(getControl().getDisplay());
         }

         // Puts the text on the clipboard as plain text only.
         clipboard.setContents(new Object[] { cellText }, new Transfer[] { TextTransfer.getInstance() });
      }
   }

   /**
    * Header entry that hides the column under the menu; it is disabled when no column key was
    * found or the column is mandatory.
    */
   protected class HideColumnAction extends AbstractColAction<ListUIComponent> {

      public HideColumnAction() {
         super(ListUIComponent.this, "", IAction.AS_PUSH_BUTTON);

         if (column != null) {
            setText(messages.getFormattedString("ListUIComponent.HideColumnName", column.getText()));
         } else {
            setText(messages.getString("ListUIComponent.HideColumn"));
         }
         setEnabled(columnKey != null && !columnDefs.get(columnKey).isMandatory);
      }

      @Override
      public void run() {
         if (columnKey != null) {
            hideColumn(columnKey);
         }
      }
   }

   /**
    * Column definition; fields are package-visible so ColumnDefBuilder can set them and the
    * enclosing class can read them directly.
    */
   public static class ColumnDef {

      String key;
      String title;
      boolean isTitleHidden;
      int style;
      boolean isMoveable;
      boolean isMandatory;
      ColumnData columnLayoutData;
      CellLabelProvider labelProvider;
      ColumnComparator viewerComparator;
      EditingSupport editingSupport;

      /**
       * Leaves every field at its Java default; used by ColumnDefBuilder.
       */
      protected ColumnDef() {
      }

      /**
       * Copy constructor used by registerColumn; copies references, not the objects they point to.
       */
      protected ColumnDef(ColumnDef columnDef) {
         this(columnDef.key, columnDef.title, columnDef.isTitleHidden, columnDef.style, columnDef.isMoveable, columnDef.isMandatory,
            columnDef.columnLayoutData, columnDef.labelProvider, columnDef.viewerComparator, columnDef.editingSupport);
      }

      public ColumnDef(String key, String title, boolean isTitleHidden, int style, boolean isMoveable, boolean isMandatory,
         ColumnData columnLayoutData, CellLabelProvider labelProvider, ColumnComparator viewerComparator,
         EditingSupport editingSupport) {
         super();

         this.key = key;
         this.title = title;
         this.isTitleHidden = isTitleHidden;
         this.style = style;
         this.isMoveable = isMoveable;
         this.isMandatory = isMandatory;
         this.columnLayoutData = columnLayoutData;
         this.labelProvider = labelProvider;
         this.viewerComparator = viewerComparator;
         this.editingSupport = editingSupport;
      }

      public String getKey() {
         return key;
      }

      public String getTitle() {
         return title;
      }

      public boolean isTitleHidden() {
         return isTitleHidden;
      }

      public int getStyle() {
         return style;
      }

      public boolean isMoveable() {
         return isMoveable;
      }

      public boolean isMandatory() {
         return isMandatory;
      }

      public ColumnData getColumnLayoutData() {
         return columnLayoutData;
      }

      public CellLabelProvider getLabelProvider() {
         return labelProvider;
      }

      public ColumnComparator getViewerComparator() {
         return viewerComparator;
      }

      public EditingSupport getEditingSupport() {
         return editingSupport;
      }
   }

   /**
    * Mutable definition with chained setters that can be passed straight to registerColumn, which
    * stores a copy. Unset fields keep Java defaults, so a built column is not moveable, not
    * mandatory and has style 0 unless set, unlike the registerColumn overloads that default to
    * moveable.
    */
   public static final class ColumnDefBuilder extends ColumnDef {

      public ColumnDefBuilder setKey(String key) {
         this.key = key;
         return this;
      }

      public ColumnDefBuilder setTitle(String title) {
         this.title = title;
         return this;
      }

      /**
       * Sets the title and whether the header shows it in one call.
       */
      public ColumnDefBuilder setTitle(String title, boolean hidden) {
         this.title = title;
         this.isTitleHidden = hidden;
         return this;
      }

      public ColumnDefBuilder setTitleHidden(boolean titleHidden) {
         this.isTitleHidden = titleHidden;
         return this;
      }

      public ColumnDefBuilder setStyle(int style) {
         this.style = style;
         return this;
      }

      public ColumnDefBuilder setMoveable(boolean isMoveable) {
         this.isMoveable = isMoveable;
         return this;
      }

      public ColumnDefBuilder setMandatory(boolean isMandatory) {
         this.isMandatory = isMandatory;
         return this;
      }

      public ColumnDefBuilder setColumnLayoutData(ColumnData columnLayoutData) {
         this.columnLayoutData = columnLayoutData;
         return this;
      }

      public ColumnDefBuilder setLabelProvider(CellLabelProvider labelProvider) {
         this.labelProvider = labelProvider;
         return this;
      }

      public ColumnDefBuilder setViewerComparator(ColumnComparator viewerComparator) {
         this.viewerComparator = viewerComparator;
         return this;
      }

      public ColumnDefBuilder setEditingSupport(EditingSupport editingSupport) {
         this.editingSupport = editingSupport;
         return this;
      }
   }
}
