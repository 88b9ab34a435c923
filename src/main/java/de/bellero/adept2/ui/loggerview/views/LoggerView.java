/*
 * Shows java.util.logging records in an Eclipse view table, with sorting, filtering, copying,
 * clearing and a details dialog. The handler from the activator calls publish, which moves to the
 * UI thread. There it adds records to both logContent and the viewer, trims the oldest entries to
 * maxEntryCount, updates the level counters and refreshes the info line. init must run before
 * createPartControl. init loads preferences and fills the memento with defaults for column widths,
 * sort column, sort directions and filters, and createTable then reads those widths. saveState
 * writes the same keys back. Column index i ties together column_names, column_size, column_order
 * and comparators.
 */
package de.bellero.adept2.ui.loggerview.views;

import de.bellero.adept2.ui.loggerview.Activator;
import de.bellero.adept2.ui.loggerview.Images;
import de.bellero.adept2.ui.loggerview.LoggerViewHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

/**
 * JFace View, which displays a range of log elements in a table. It has buttons
 * and menu entries which provide some basic functions. The buttons can be used
 * to clear all log records and other menu options allow the customization of
 * the appearance of log records. This class is designed to be used with the
 * {@link LoggerViewHandler} which is a customized handler instance.
 * 
 * The table can be sorted by each of its columns and the displayed log records
 * can be restricted by filters.
 */
public class LoggerView extends ViewPart implements SelectionListener, ISelectionChangedListener, IDoubleClickListener, IPropertyChangeListener {

   public static final String         ID              = "de.bellero.adept2.ui.loggerview.views.LoggerView";

   public static final String         ROOT_LOGGER     = "";

   ////////////////////////////////////////////////////////////////////////////////
   // table and info information
   ////////////////////////////////////////////////////////////////////////////////

   protected TableViewer              viewer;

   /**
    * The SWT table wrapped by the viewer; its columns are created in column_names order, so a
    * column's position equals its index in the parallel arrays.
    */
   private Table                      table;

   /**
    * Status label whose text is rebuilt by updateInfoLine after every publish, clear or filter
    * change.
    */
   private Label                      infoLine;

   /**
    * Header texts also serve as identifiers: getColumnIndex maps a clicked header back to its
    * index by text, and memento keys are built from them, e.g. "width_Message" or
    * "sortColumnTime".
    */
   static final String[]              column_names    = new String[] { "Message", "Logger", "Time", "Level" };

   /**
    * Default pixel widths, used by initializeMemento when the memento holds no width or a
    * non-positive one.
    */
   static final int[]                 column_size     = new int[] { 400, 200, 100, 50 };

   /**
    * Per-column sort sign, 1 or -1 after initializeMemento. The comparators multiply their result
    * by it, and clicking the already sorted column negates it.
    */
   protected int[]                    column_order    = new int[LoggerView.column_names.length];

   /**
    * Index into column_names of the column the table is sorted by; defaults to 2 (Time). publish
    * auto-reveals new records only when this is 2.
    */
   protected int                      sort_column;                                                           //i-th column number
   /**
    * Loaded from the "scrollLock" preference; when true, publish does not scroll to the newest
    * record.
    */
   boolean                            scrollLock;

   ////////////////////////////////////////////////////////////////////////////////
   // log records
   ////////////////////////////////////////////////////////////////////////////////

   protected Comparator<LogRecord>    currentComparator;

   /**
    * Created in createPartControl on the table's display and disposed in dispose.
    */
   private Clipboard                  clipboard;

   /**
    * Obtained at construction. The view registers itself with it at the end of createPartControl
    * and unregisters in dispose.
    */
   protected LoggerViewHandler        handler;

   /**
    * Static, so the limit is shared by every instance. loadPrefSettings sets it to -1 when the
    * limit is disabled, and publish skips trimming unless it is positive.
    */
   static int                         maxEntryCount   = 2000;

   /**
    * Every record currently held, whether or not a filter hides it. The content provider serves
    * this list, and publish and clear keep the viewer in step with it.
    */
   protected final List<LogRecord>    logContent      = new ArrayList<LogRecord>(LoggerView.maxEntryCount);

   ////////////////////////////////////////////////////////////////////////////////
   // actions
   ////////////////////////////////////////////////////////////////////////////////

   private Action                     filtersAction;

   /**
    * One instance shared by the pull-down menu, the toolbar and the popup menu.
    */
   Action                             clearAction;

   /**
    * Enabled only while the viewer selection is non-empty (see handleSelectionChanged).
    */
   Action                             copyAction;

   Action                             preferences;

   private Action                     scrollLockAction;

   /**
    * Receives currentComparator again before each use, because the sort order can change while the
    * view is open.
    */
   protected MessageDetailsDialogAction messageDetailsAction;

   ////////////////////////////////////////////////////////////////////////////////
   // counter, just for informational purpose
   ////////////////////////////////////////////////////////////////////////////////

   protected int                      totalCount      = 0;

   /**
    * The severe, warning and info counters track records currently held; trimming decrements them
    * and clear zeroes them. totalCount is never reduced, and levels other than these three appear
    * only in totalCount.
    */
   protected int                      severeCount     = 0;

   protected int                      warningCount    = 0;

   protected int                      infoCount       = 0;

   /**
    * Filtering criteria applied to the viewer by updateFilters; filled from the memento in init
    * and replaced by the filter dialog.
    */
   List<ViewerFilter>                 filters;

   ////////////////////////////////////////////////////////////////////////////////
   // persistence
   ////////////////////////////////////////////////////////////////////////////////

   private IMemento                   memento;

   /**
    * One comparator per column, indexed like column_names, created lazily by
    * initializeViewerSorter.
    */
   private Comparator<?>[]            comparators;

   /**
    * Memento key prefix for a column width, followed by the column name.
    */
   private static final String        P_WIDTH         = "width_";
   /**
    * Used alone as the key for the sorted column's index, and as a prefix plus column name for
    * that column's sort sign.
    */
   private static final String        P_ORDER         = "sortColumn";
   /**
    * Memento child type under which each filter's state is stored.
    */
   private static final String        P_FILTER        = "filters";

   /**
    * Feeds the viewer directly from logContent; the input object passed to setInput is not
    * consulted.
    */
   class LoggerViewContentProvider implements IStructuredContentProvider {

      @Override
      public void inputChanged(Viewer v, Object oldInput, Object newInput) {}

      @Override
      public void dispose() {}

      @Override
      public Object[] getElements(Object parent) {
         // Returns a fresh array of all held records, so filters and the sorter operate on a
         // snapshot.
         return LoggerView.this.logContent.toArray();
      }

      /**
       * Reports the size of the whole list, not the number of rows left after filtering.
       */
      public int getElementCount() {
         return LoggerView.this.logContent.size();
      }
   }

   /**
    * The filter list starts empty. restoreFilters fills it during init, and adds a default filter
    * if nothing was restored.
    */
   public LoggerView() {
      this.handler = Activator.getSpecificDefault().getHandler();
      this.filters = new ArrayList<ViewerFilter>();
   }

   /**
    * Removes the preference listener and unregisters from the handler so later publish calls no
    * longer reach this view, then releases the clipboard, which createPartControl created.
    */
   @Override
   public void dispose() {
      super.dispose();
      Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
      this.handler.setLoggerView(null);
      this.clipboard.dispose();
      this.clipboard = null;
   }

   /**
    * The memento is stored before restoreState reads it. loadPrefSettings runs before makeActions,
    * which is why it tolerates a null scrollLockAction.
    */
   @Override
   public void init(IViewSite site, IMemento memento) throws PartInitException {
      super.init(site, memento);
      this.memento = memento;
      Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
      loadPrefSettings();
      restoreState();
   }

   /**
    * Order matters here. createTable reads column widths from the memento, so the memento is
    * nulled only afterwards. The actions must exist before contributeToActionBars uses them. The
    * view registers with the handler last, because publish uses the viewer, the info line and
    * messageDetailsAction.
    */
   @Override
   public void createPartControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(1, true);
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      composite.setLayout(layout);

      createInfoLine(composite);
      createTable(composite);
      initializeViewer();
      updateFilters();
      this.clipboard = new Clipboard(this.table.getDisplay());
      makeActions();
      contributeToActionBars();
      updateInfoLine();
      // After this point restoreState data is no longer needed, since saveState reads live widths
      // and settings.
      this.memento = null; // null the memento for GC
      // From here on the handler may call publish, so every field publish touches is already
      // initialised.
      this.handler.setLoggerView(this); // establish handler
   }

   /**
    * The input is the record list itself, and the content provider reads logContent directly.
    */
   private void initializeViewer() {
      this.viewer.setContentProvider(new LoggerViewContentProvider());
      this.viewer.setLabelProvider(new LoggerViewLabelProvider());
      this.viewer.setInput(this.logContent);

      initializeViewerSorter();
   }

   /**
    * Sets the sorter from sort_column and column_order. Comparators are built only once and read
    * column_order on every compare, so a direction change takes effect when a new sorter is
    * installed here. A sign of 1 shows the SWT.UP indicator.
    */
   private void initializeViewerSorter() {
      if (this.comparators == null) {
         createComparators();
      }
      this.currentComparator = (Comparator<LogRecord>) this.comparators[this.sort_column];
      ViewerSorter sorter = getViewerSorter(this.currentComparator);
      this.viewer.setSorter(sorter);
      this.table.setSortColumn(this.table.getColumn(this.sort_column));
      this.table.setSortDirection(this.column_order[this.sort_column] == 1 ? SWT.UP : SWT.DOWN);
   }

   /**
    * A fixed 15-pixel height hint keeps the status line from taking more space in the
    * single-column grid.
    */
   private void createInfoLine(Composite composite) {
      this.infoLine = new Label(composite, SWT.NONE);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.heightHint = 15;
      this.infoLine.setLayoutData(gridData);
   }

   /**
    * Enables or disables the copy and details actions from the new selection, and lets an enabled
    * details action pick up the changed selection.
    */
   @Override
   public void selectionChanged(SelectionChangedEvent event) {
      handleSelectionChanged(event.getSelection());
      if (this.messageDetailsAction.isEnabled()) {
         this.messageDetailsAction.resetSelection();
      }
   }

   /**
    * Refreshes the comparator first so the details dialog steps through records in the table's
    * current order.
    */
   @Override
   public void doubleClick(DoubleClickEvent event) {
      this.messageDetailsAction.setComparator(this.currentComparator);
      this.messageDetailsAction.run();
   }

   /**
    * Both actions require at least one selected record.
    */
   protected void handleSelectionChanged(ISelection selection) {
      this.messageDetailsAction.setEnabled(!selection.isEmpty());
      this.copyAction.setEnabled(!selection.isEmpty());
   }

   /**
    * Column widths come from the memento, which initializeMemento guarantees contains a width for
    * every column name. This method therefore needs the memento set by init.
    */
   private void createTable(Composite parent) {
      this.table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

      TableColumn tc;
      for (String name : column_names) {
         tc = new TableColumn(this.table, SWT.LEFT);
         tc.setText(name);
         tc.setWidth(this.memento.getInteger(P_WIDTH + name));
         tc.addSelectionListener(this);
      }

      this.table.setLinesVisible(true);
      this.table.setHeaderVisible(true);
      this.table.setLayoutData(new GridData(GridData.FILL_BOTH));

      this.viewer = new TableViewer(this.table);
      this.viewer.setColumnProperties(column_names);
      this.viewer.addSelectionChangedListener(this);
      this.viewer.addDoubleClickListener(this);

   }

   @Override
   public void widgetDefaultSelected(SelectionEvent e) { /*unused*/ }

   /**
    * Example: if the table is sorted by Time (2) with sign 1, clicking Time sets the sign to -1
    * and reverses the order. Clicking Level instead moves sort_column to 3 and keeps Level's own
    * stored sign.
    */
   @Override
   public void widgetSelected(SelectionEvent e) {
      if (!(e.getSource() instanceof TableColumn)) {
         return;
      }
      int index = getColumnIndex((TableColumn) e.getSource());

      if (this.sort_column == index) {
         this.column_order[this.sort_column] *= -1;
      } else {
         this.sort_column = index;
      }

      initializeViewerSorter();
      // Keeps the details dialog's navigation order in line with the new sorting.
      this.messageDetailsAction.setComparator(this.currentComparator);
   }

   /**
    * Finds a column's index by comparing its header text with column_names. An unknown header
    * throws a RuntimeException.
    */
   private int getColumnIndex(TableColumn column) {
      for (int i = 0; i < column_names.length; i++) {
         if (column_names[i].equals(column.getText())) {
            return i;
         }
      }
      throw new RuntimeException("Cannot find column index. Programming error.");
   }

   /**
    * Contributes the actions to the pull down menu and the tool bar of this view.
    */
   private void contributeToActionBars() {
      IActionBars bars = getViewSite().getActionBars();
      fillLocalPullDown(bars.getMenuManager());
      fillLocalToolBar(bars.getToolBarManager());
   }

   /**
    * Filter, scroll lock and preferences entries, then clear, with an additions group left for
    * other contributions.
    */
   private void fillLocalPullDown(IMenuManager manager) {
      manager.add(this.filtersAction);
      manager.add(this.scrollLockAction);
      manager.add(this.preferences);
      manager.add(new Separator());
      manager.add(this.clearAction);
      manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
   }

   /**
    * Toolbar holds copy, clear and filters, followed by an additions group.
    */
   private void fillLocalToolBar(IToolBarManager manager) {
      manager.add(this.copyAction);
      manager.add(this.clearAction);
      manager.add(new Separator());
      manager.add(this.filtersAction);
      manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
   }

   /**
    * Builds every action plus the table's context menu. It needs the viewer, the table and
    * currentComparator to exist, so it runs after initializeViewer.
    */
   private void makeActions() {
      this.filtersAction = new Action("Configure filters", Images.getDescriptor("/images/filter_ps.gif")) {
         @Override
         public void run() {
            LoggerView.this.showFilterDialog(LoggerView.this.getSite().getShell());
         }
      };
      this.filtersAction.setToolTipText("Filters...");

      this.clearAction = new Action("Clear log", Images.getDescriptor("/images/delete_edit.gif")) {
         @Override
         public void run() {
            LoggerView.this.clear();
         }
      };
      this.clearAction.setToolTipText("Removes all entries in the log");

      // Copies only the first element of a multi-row selection.
      this.copyAction = new Action("Copy", Images.getDescriptor("IMG_TOOL_COPY")) {
         @Override
         public void run() {
            if (LoggerView.this.viewer.getSelection().isEmpty()) {
               return;
            }

            LogRecord entry = (LogRecord) ((IStructuredSelection) LoggerView.this.viewer.getSelection()).getFirstElement();
            copyToClipboard(entry);
         }
      };
      this.copyAction.setToolTipText("Copy to Clipboard");
      this.copyAction.setEnabled(false);

      this.preferences = new Action("Preferences") {
         @Override
         public void run() {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(LoggerView.this.getSite().getShell(),
                  "de.bellero.adept2.ui.loggerview.preferences.LoggerViewPreferencesPage", null, null);
            dialog.open();
         }
      };
      this.preferences.setToolTipText("Set the Preferences");

      // currentComparator is already set because initializeViewerSorter ran before this.
      this.messageDetailsAction = new MessageDetailsDialogAction(getSite().getShell(), this.viewer, this.currentComparator);
      this.messageDetailsAction.setImageDescriptor(Images.getDescriptor("/images/properties.gif"));
      this.messageDetailsAction.setEnabled(false);

      // Toggling stores the state in the field that publish reads and in the plugin preferences.
      this.scrollLockAction = new Action("Scroll Lock") {
         @Override
         public void run() {
            LoggerView.this.scrollLock = isChecked();
            Activator.getDefault().getPluginPreferences().setValue("scrollLock", isChecked());
         }
      };
      this.scrollLockAction.setChecked(this.scrollLock);

      //hook for popup menu
      IMenuListener listener = new IMenuListener() {
         @Override
         public void menuAboutToShow(IMenuManager manager) {
            manager.add(LoggerView.this.copyAction);
            manager.add(new Separator());
            manager.add(LoggerView.this.clearAction);
            manager.add(new Separator());
            LoggerView.this.messageDetailsAction.setComparator(LoggerView.this.currentComparator);
            manager.add(LoggerView.this.messageDetailsAction);
            manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
         }
      };

      MenuManager popupMenuManager = new MenuManager("de.bellero.adept2.ui.loggerview.views.LoggerView#PopupMenu");
      popupMenuManager.addMenuListener(listener);
      // The menu is emptied before every showing and refilled by the listener above, so the items
      // are never duplicated.
      popupMenuManager.setRemoveAllWhenShown(true);
      // Registering with the site lets other contributions add items to the additions group.
      this.getSite().registerContextMenu(popupMenuManager, this.getSite().getSelectionProvider());

      //tie in the menu
      Menu menu = popupMenuManager.createContextMenu(this.table);
      this.table.setMenu(menu);
   }

   /**
    * Uses the handler's text format and leaves the clipboard unchanged if the formatted text is
    * blank.
    */
   protected void copyToClipboard(LogRecord entry) {
      String textVersion = LoggerViewHandler.formatLogRecord(entry);

      if (textVersion.trim().length() > 0) {
         this.clipboard.setContents(new Object[] { textVersion }, new Transfer[] { TextTransfer.getInstance() });
      }
   }

   /**
    * Each comparator compares right against left, so a positive sign puts larger values first.
    * Example: left SEVERE (1000) and right INFO (800) give 800 - 1000 = -200; with sign 1 the
    * result is negative, so SEVERE sorts above INFO. A sign of -1 reverses that.
    */
   private void createComparators() {
      this.comparators = new Comparator<?>[column_names.length];
      this.comparators[0] = new Comparator<LogRecord>() {
         @Override
         public int compare(LogRecord left, LogRecord right) {
            return Integer.signum(LoggerView.this.column_order[0]) * right.getMessage().compareTo(left.getMessage());
         }
      };
      this.comparators[1] = new Comparator<LogRecord>() {
         @Override
         public int compare(LogRecord left, LogRecord right) {
            return Integer.signum(LoggerView.this.column_order[1]) * right.getLoggerName().compareTo(left.getLoggerName());
         }
      };
      this.comparators[2] = new Comparator<LogRecord>() {
         @Override
         public int compare(LogRecord left, LogRecord right) {
            // Long.signum turns the millisecond difference into -1, 0 or 1, so the int result
            // cannot overflow.
            return Integer.signum(LoggerView.this.column_order[2]) * Long.signum(right.getMillis() - left.getMillis());
         }
      };
      this.comparators[3] = new Comparator<LogRecord>() {
         @Override
         public int compare(LogRecord left, LogRecord right) {
            return Integer.signum(LoggerView.this.column_order[3]) * (right.getLevel().intValue() - left.getLevel().intValue());
         }
      };
   }

   /**
    * A null comparator yields a null sorter, which leaves the viewer unsorted.
    */
   protected ViewerSorter getViewerSorter(final Comparator<LogRecord> comparator) {
      if (comparator == null) {
         return null;
      }

      return new ViewerSorter() {
         @Override
         public int compare(Viewer viewer, Object o1, Object o2) {
            return comparator.compare((LogRecord) o1, (LogRecord) o2);
         }
      };
   }

   @Override
   public void setFocus() {
      this.viewer.getControl().setFocus();
   }

   /**
    * This method is executed every time the {@link LoggerViewHandler} handles
    * LogRecords. It adds the LogRecords to the internal record list, removes
    * old ones (records below WARNING first), if there are too many, and reveals
    * the newest record if the table is sorted by time and scroll lock is off.
    * 
    * The decisive point is that a certain count of LogRecords will be hold in a
    * list, which is in sync with the the viewer. Modifications on that list have
    * to be done on corresponding structures of the viewer.
    */
   public void publish(final LogRecord[] records) {
      // Null or empty arrays are ignored before any UI work is scheduled.
      if ((records == null) || (records.length == 0)) {
         return;
      }

      Display display = PlatformUI.getWorkbench().getDisplay();

      if (display.isDisposed()) {
         return; // display disposed, nothing works anymore
      }

      // The update is queued on the UI thread because SWT widgets may only be touched there; the
      // records array is captured for the later run.
      display.asyncExec(new Runnable() {
         @Override
         public void run() {
            // check again if table still exists
            if (LoggerView.this.viewer.getControl().isDisposed()) {
               return;
            }
            // The viewer places the new elements according to its sorter and filters without a
            // full refresh.
            LoggerView.this.viewer.add(records);

            // updating counters
            for (LogRecord record : records) {
               LoggerView.this.logContent.add(record);
               if (record.getLevel().equals(Level.SEVERE)) {
                  LoggerView.this.severeCount++;
               } else if (record.getLevel().equals(Level.WARNING)) {
                  LoggerView.this.warningCount++;
               } else if (record.getLevel().equals(Level.INFO)) {
                  LoggerView.this.infoCount++;
               }
            }
            LoggerView.this.totalCount += records.length;

            // updating cached list and viewer list
            if ((LoggerView.this.logContent.size() > LoggerView.maxEntryCount) && (LoggerView.maxEntryCount > 0)) {
               // Collects removed records so the viewer is updated in one call after the loop.
               Set<LogRecord> recordsToBeRemoved = new HashSet<LogRecord>();
               int i = 0;
               while (LoggerView.this.logContent.size() > LoggerView.maxEntryCount) {
                  Level level = LoggerView.this.logContent.get(i).getLevel();
                  if (!level.equals(Level.WARNING) && !level.equals(Level.SEVERE)) {
                     recordsToBeRemoved.add(LoggerView.this.logContent.remove(i));
                     if (level.equals(Level.INFO)) {
                        LoggerView.this.infoCount--;
                     }
                     // After a removal, i can point past the shortened list; stepping back keeps
                     // the next get in range.
                     if (i >= (LoggerView.this.logContent.size() - 1)) {
                        i--;
                     }
                  } else if (i >= (LoggerView.this.logContent.size() - 1)) {
                     LogRecord rec = LoggerView.this.logContent.remove(0);
                     // Removing index 0 shifts every element left, so i is decremented to stay on
                     // the same record.
                     i--;
                     recordsToBeRemoved.add(rec);
                     if (rec.getLevel().equals(Level.SEVERE)) {
                        LoggerView.this.severeCount--;
                     } else if (rec.getLevel().equals(Level.WARNING)) {
                        LoggerView.this.warningCount--;
                     }
                  } else {
                     i++;
                  }
               }
               LoggerView.this.viewer.remove(recordsToBeRemoved.toArray());
            }

            // Auto-scrolling happens only under time sorting, where the last published record sits
            // at a predictable end.
            if ((LoggerView.this.sort_column == 2) && !LoggerView.this.scrollLock) {
               LoggerView.this.viewer.reveal(records[records.length - 1]);
            }
            updateInfoLine();

            // update local details dialog, if currently open and add or remove actions have been carried out
            LoggerView.this.messageDetailsAction.resetDialogButtons();
            LoggerView.this.messageDetailsAction.resetSelection();
         }
      });
   }

   /**
    * The filtered count is the number of rows in the table; the held count is the size of
    * logContent.
    */
   protected void updateInfoLine() {
      this.infoLine.setText(String.format("%d severe, %d warnings, %d info, (Filter matched %d of %d items) (%d items logged totally)", this.severeCount, this.warningCount, this.infoCount, this.viewer.getTable().getItemCount(), this.logContent.size(), this.totalCount));
   }

   /**
    * The viewer is refreshed from the now empty list. totalCount is kept, so the info line still
    * shows the lifetime total.
    */
   protected void clear() {
      this.logContent.clear();
      this.viewer.refresh();
      this.severeCount = this.warningCount = this.infoCount = 0;
      updateInfoLine();
      this.messageDetailsAction.resetDialogButtons();
      this.messageDetailsAction.resetSelection();
   }

   /**
    * Adds all filters to the viewer
    */
   private void updateFilters() {
      if (this.viewer != null) {
         this.viewer.resetFilters();
         for (ViewerFilter f : this.filters) {
            this.viewer.addFilter(f);
         }
      }
   }

   /**
    * The dialog starts from the current filter list. On OK that list is replaced and the viewer
    * and info line are updated. Any exception is printed and the old filters stay in place.
    */
   public void showFilterDialog(Shell shell) {
      try {
         LoggerViewFilterDialog dialog = new LoggerViewFilterDialog(shell);
         dialog.setFilter(this.filters);
         if (dialog.open() == Window.OK) {
            this.filters = (List<ViewerFilter>) dialog.getFilters();
            updateFilters();
            updateInfoLine();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A disabled limit sets maxEntryCount to -1, which publish treats as unlimited. The action's
    * check mark is updated only once makeActions has created it.
    */
   private void loadPrefSettings() {
      IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();

      if (preferenceStore.getBoolean("entryLimitEnabled")) {
         maxEntryCount = preferenceStore.getInt("entryLimit");
      } else {
         maxEntryCount = -1;
      }

      this.scrollLock = preferenceStore.getBoolean("scrollLock");
      if (this.scrollLockAction != null) {
         this.scrollLockAction.setChecked(this.scrollLock);
      }
   }

   /**
    * Reloads settings only for the three preference keys this view uses and ignores other changes.
    */
   @Override
   public void propertyChange(PropertyChangeEvent event) {
      if ((event.getProperty().equals("entryLimitEnabled")) || (event.getProperty().equals("entryLimit")) || (event.getProperty().equals("scrollLock"))) {
         loadPrefSettings();
      }
   }

   /**
    * Writes column widths, the sort state and the filters into a "LOGGERVIEW" memento and passes
    * it to the workbench state through putMemento.
    */
   @Override
   public void saveState(IMemento state) {
      if (state == null) {
         return;
      }
      IMemento memento = XMLMemento.createWriteRoot("LOGGERVIEW");
      saveLayout(memento);
      saveViewerSorting(memento);
      saveFilterSettings(memento);
      state.putMemento(memento);
   }

   /**
    * Defaults are filled in first, so the getInteger results unboxed in restoreViewerSorting are
    * never null.
    */
   private void restoreState() {
      this.memento = initializeMemento(this.memento);
      restoreViewerSorting(this.memento);
      restoreFilters(this.memento);
   }

   private void saveLayout(IMemento memento) {
      for (TableColumn column : this.table.getColumns()) {
         memento.putInteger(P_WIDTH + column.getText(), column.getWidth());
      }
   }

   /**
    * Example for a first start with no memento: widths become 400, 200, 100 and 50, every sort
    * sign becomes 1, and the sorted column becomes 2 (Time). Signs other than 1 or -1 are also
    * reset to 1; the stored column index is not range-checked.
    */
   private IMemento initializeMemento(IMemento memento) {
      if (memento == null) {
         memento = XMLMemento.createWriteRoot("LOGGERVIEW");
      }
      for (int i = 0; i < column_names.length; i++) {
         Integer width = memento.getInteger(P_WIDTH + column_names[i]);
         if ((width == null) || (width <= 0)) {
            memento.putInteger(P_WIDTH + column_names[i], column_size[i]);
         }
         Integer order = memento.getInteger(P_ORDER + column_names[i]);
         if ((order == null) || ((order != 1) && (order != -1))) {
            memento.putInteger(P_ORDER + column_names[i], 1);
         }
      }
      Integer orderType = memento.getInteger(P_ORDER);
      if (orderType == null) {
         memento.putInteger(P_ORDER, 2); //sort after time per default
      }
      return memento;
   }

   /**
    * Reads the values that initializeMemento guaranteed, straight into sort_column and
    * column_order.
    */
   private void restoreViewerSorting(IMemento memento) {
      this.sort_column = memento.getInteger(P_ORDER);
      for (int i = 0; i < column_names.length; i++) {
         this.column_order[i] = memento.getInteger(P_ORDER + column_names[i]);
      }
   }

   /**
    * Stores the sorted column index and each column's sign under the keys restoreViewerSorting
    * reads.
    */
   private void saveViewerSorting(IMemento memento) {
      memento.putInteger(P_ORDER, this.sort_column);
      for (int i = 0; i < column_names.length; i++) {
         memento.putInteger(P_ORDER + column_names[i], this.column_order[i]);
      }
   }

   /**
    * Filters that LoggerViewFilter.readFilter cannot rebuild (null) are skipped. If none survive,
    * the default filter is added, so the list is never empty after init.
    */
   private void restoreFilters(IMemento memento) {
      IMemento[] filterMementos = memento.getChildren(P_FILTER);
      if ((filterMementos != null) && (filterMementos.length > 0)) {
         for (IMemento filterMemento : filterMementos) {
            ViewerFilter filter = LoggerViewFilter.readFilter(filterMemento);
            if (filter != null) {
               this.filters.add(filter);
            }
         }
      }
      if (this.filters.size() == 0) {
         ViewerFilter filter = LoggerView.this.createDefaultFilter();
         this.filters.add(filter);
      }
   }

   /**
    * Creates the default filter for the LoggerView, which is used if no filters
    * could be restored. Subclasses may override this to provide an individual
    * default filter.
    * 
    * @return new LoggerViewFilter named "DEFAULT"
    */
   protected ViewerFilter createDefaultFilter() {
      ViewerFilter filter = new LoggerViewFilter("DEFAULT");
      return filter;
   }

   /**
    * Each filter is cast to LoggerViewFilter to save its state in its own child memento, so every
    * entry in the list must be of that type.
    */
   private void saveFilterSettings(IMemento memento) {
      for (ViewerFilter f : this.filters) {
         IMemento filterMemento = memento.createChild(P_FILTER);
         ((LoggerViewFilter) f).saveState(filterMemento);
      }
   }
}
