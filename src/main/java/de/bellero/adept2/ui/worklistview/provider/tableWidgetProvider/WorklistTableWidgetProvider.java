package de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.ui.images.States;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.Images;
import de.bellero.adept2.ui.worklistview.table.DefaultTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.TableWidgetProviderListener;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.WorklistViewMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Default implementation of a table widget provider for a worklist.
 */
public class WorklistTableWidgetProvider extends DefaultTableWidgetProvider implements ClientWorklistListener, ClientService.ActiveAgentChangedListener {

  private final LocalisationFactory localisationFactory = Activator.getDefault().getFullService().getLocalisationFactory();

  /**
   * Placeholder for column positions that have not been assigned a column.
   */
  public static final String COL_EMPTY = "Error with the order";

  // config keys
  /**
   * Config key for the name of the column to sort by.
   */
  private static final String WORKLIST_SORTING_COLUMN_KEY = "WorklistSortingColumn";
  /**
   * Config key for the direction of the sorting.
   */
  private static final String WORKLIST_SORTING_DIRECTION_KEY = "WorklistSortingDirection";
  /**
   * Config key for the display width of columns (e.g. {@code WorklistColumnWidthWTWPItemName}).
   */
  private static final String WORKLIST_COLUMN_WIDTH_KEY = "WorklistColumnWidth";
  /**
   * Config key for the order of columns (e.g. {@code WorklistColumnOrderWTWPItemName}).
   */
  private static final String WORKLIST_COLUMN_ORDER_KEY = "WorklistColumnOrder";
  /**
   * Config key for the visibility of columns (e.g. {@code WorklistColumnVisibilityWTWPItemName}).
   */
  private static final String WORKLIST_COLUMN_VISIBILITY_KEY = "WorklistColumnVisibility";
  /**
   * Config key for whether to aggregate groups.
   */
  private static final String WORKLIST_AGGREGATE_GROUPS_CONFIG_KEY = "WorklistAggregateGroups";
  /**
   * Config key for whether to show the time-shifted resubmission items (e.g. {@code WorklistShowResubmission}).
   */
  private static final String WORKLIST_SHOW_RESUBMISSION_CONFIG_KEY = "WorklistShowResubmission";
  /**
   * Config key for the number of additional data context parameter columns; followed by an index it is the key of the respective column (e.g. {@code WorklistAdditionalParameterColumns2}).
   */
  private static final String WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY = "WorklistAdditionalParameterColumns";
  /**
   * The prefix for the column key of data context parameter columns. The complete column key is this prefix followed by the parameter name, e.g. "P_myInteger".
   */
  private static final String PDC_COLUMN_KEY_PREFIX = "P_";

  /**
   * Column ID for the item name
   */
  private static final String WTWP_ITEM_NAME = "WTWPItemName";
  /**
   * Column ID for the process template name
   */
  private static final String WTWP_PROCESS_TEMPLATE_NAME = "WTWPProcessTemplateName";
  /**
   * Column ID for the instance name
   */
  private static final String WTWP_INSTANCE_NAME = "WTWPInstanceName";
  /**
   * Column ID for the org position name
   */
  private static final String WTWP_NAME_OF_THE_ORG_POS = "WTWPNameOfTheOrgPos";
  /**
   * Column ID for the activation date
   */
  private static final String WTWP_ACTIVATION_DATE = "WTWPActivationDate";
  /**
   * Column ID for the assignment date
   */
  private static final String WTWP_ASSIGNMENT_DATE = "WTWPAssignmentDate";
  /**
   * Column ID for the priority
   */
  private static final String WTWP_PRIORITY = "WTWPPriority";
  /**
   * Column ID for the original priority
   */
  private static final String WTWP_ORIGINAL_PRIORITY = "WTWPOriginalPriority";
  /**
   * Column ID for the individual priority
   */
  private static final String WTWP_INDIVIDUAL_PRIORITY = "WTWPIndividualPriority";
  /**
   * Column ID for the due date
   */
  private static final String WTWP_DUE_DATE = "WTWPDueDate";
  /**
   * Column ID for the original due date
   */
  private static final String WTWP_ORIGINAL_DUE_DATE = "WTWPOriginalDueDate";
  /**
   * Column ID for the individual due date
   */
  private static final String WTWP_INDIVIDUAL_DUE_DATE = "WTWPIndividualDueDate";
  /**
   * Column ID for the delegator
   */
  private static final String WTW_DELEGATOR = "WTWDelegator";
  /**
   * Column ID for the comment of the delegator
   */
  private static final String WTW_DELEGATOR_COMMENT = "WTWDelegatorComment";
  /**
   * Column ID for the substitution originators
   */
  private static final String WTWP_SUBSTITUTION_ORIGINATORS = "WTWPSubstitutionOriginators";

  protected final Logger logger;
  private final Messages messages;
  /**
   * Locks access to the worklist and its updates.
   */
  protected final ReadWriteLock worklistLock;
  /**
   * The client worklist displayed by this provider.
   */
  protected ClientWorklist worklist;
  private UUID worklistID;

  private RichAgent currentAgent;
  private volatile WLMReconnect reconnector;
  private Map<String, String> worklistConfiguration;
  private Map<String, ColumnComparator> comparators;
  private final Map<UUID, ClientWorklistItem> originalItems;
  private final WorklistManager worklistManager;
  private final FilterFactory ff;
  private final WorklistModelFactory wmf;
  private Color colorLate;
  private Color colorReallyLate;
  private Font boldFont;
  private Color colourHighPriority;
  /**
   * A cache for the parameter data contexts of the worklist items.
   */
  private final Map<UUID, ParameterDataContext> parameterDataContextCache;
  /**
   * The IDs of worklist items known to have no attached parameter data context.
   */
  private final Set<UUID> itemsWithoutDataContext = ConcurrentHashMap.newKeySet();
  private List<String> allColums;
  private List<String> allColumsOrder;
  private Map<String, String> allColsDefaultOrder;
  private Map<String, String> allColsDefaultVisibility;
  private SessionToken currentSession;
  private Display display;
  /**
   * Holds and manages cleanup tasks that have to be executed when this object is disposed.
   */
  protected final Cleanup<RuntimeException> cleanup;

  /**
   * Calls {@link #WorklistTableWidgetProvider(Logger) WorklistTableWidgetProvider(null)}.
   * 
   * @deprecated create the logger on your own and use {@link #WorklistTableWidgetProvider(Logger)} instead
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public WorklistTableWidgetProvider() {
    this(null);
  }

  /**
   * Creates a new object, uses {@link LoggerTools#getLogger(Object)} if {@code logger == null}.
   * 
   * @param logger the logger to use
   */
  public WorklistTableWidgetProvider(Logger logger) {
    this.logger = (logger != null ? logger : LoggerTools.getLogger(this));
    worklistLock = new ReentrantReadWriteLock();
    currentAgent = null;
    reconnector = null;
    // Written by the fetcher job on a worker thread and read on the UI thread, so it is a
    // concurrent map.
    parameterDataContextCache = new ConcurrentHashMap<>();

    // Display.getCurrent() is only non-null on a UI thread, so this provider must be constructed
    // there. The session lookups, the lazily created colours and fonts, and the job's
    // notifications all use this display.
    display = Display.getCurrent();

    allColums = new ArrayList<>(20);
    allColumsOrder = new ArrayList<>(20);
    allColsDefaultOrder = new HashMap<>(20);
    allColsDefaultVisibility = new HashMap<>(20);
    // Runs before comparators, messages and the services are assigned, so an override of
    // initColumnConstants must not depend on them.
    initColumnConstants();

    comparators = new HashMap<>();
    comparators.put(WTWP_DUE_DATE, new DateComparator(WTWP_DUE_DATE));
    comparators.put(WTWP_INDIVIDUAL_DUE_DATE, new DateComparator(WTWP_INDIVIDUAL_DUE_DATE));
    comparators.put(WTWP_ACTIVATION_DATE, new DateComparator(WTWP_ACTIVATION_DATE));
    comparators.put(WTWP_ASSIGNMENT_DATE, new DateComparator(WTWP_ASSIGNMENT_DATE));
    comparators.put(WTWP_PRIORITY, new IntegerComparator(WTWP_PRIORITY));

    final ADEPT2ClientService service = Activator.getDefault().getFullService();
    final RichAgent agent = service.getActiveAgent();
    messages = WorklistViewMessagesLoader.forLocale(agent.getLocale());

    originalItems = new HashMap<>();
    worklistManager = service.getWorklistManager();
    ff = service.getFilterFactory();
    wmf = service.getWorklistModelFactory();
    // The initial registration goes through the same path as a later agent switch. With no old
    // session, the unregister step does nothing.
    activeAgentChanged(null, null, service.getActiveAgent(), service.getSessionToken());
    // The listener is added only after the first registration has completed.
    service.addActiveAgentListener(this);

    this.cleanup = Cleanup.register(this);
    // values() is a live view of the cache, so the contexts still cached when cleanup runs are the
    // ones closed.
    this.cleanup.addTask(new Cleanup.CollectionCloseTask("WorkistTablePdcCacheClosing", logger, parameterDataContextCache.values()));
  }

  protected void initColumnConstants() {
    addColumnConstant(WTWP_ITEM_NAME, 0, true);
    addColumnConstant(WTWP_PROCESS_TEMPLATE_NAME, 1, true);
    addColumnConstant(WTWP_INSTANCE_NAME, 2, true);
    addColumnConstant(WTWP_NAME_OF_THE_ORG_POS, 3, true);
    addColumnConstant(WTWP_ACTIVATION_DATE, 4, true);
    addColumnConstant(WTWP_ASSIGNMENT_DATE, 5, true);
    addColumnConstant(WTWP_PRIORITY, 6, true);
    addColumnConstant(WTWP_ORIGINAL_PRIORITY, 7, false);
    addColumnConstant(WTWP_INDIVIDUAL_PRIORITY, 8, false);
    addColumnConstant(WTWP_DUE_DATE, 9, true);
    addColumnConstant(WTWP_ORIGINAL_DUE_DATE, 10, false);
    addColumnConstant(WTWP_INDIVIDUAL_DUE_DATE, 11, false);
    addColumnConstant(WTW_DELEGATOR, 12, true);
    addColumnConstant(WTW_DELEGATOR_COMMENT, 13, false);
    addColumnConstant(WTWP_SUBSTITUTION_ORIGINATORS, 14, true);

    // The collections become unmodifiable here. An override must add its columns through
    // addColumnConstant before this point, because a later add throws
    // UnsupportedOperationException.
    allColums = Collections.unmodifiableList(allColums);
    allColumsOrder = Collections.unmodifiableList(allColumsOrder);
    allColsDefaultOrder = Collections.unmodifiableMap(allColsDefaultOrder);
    allColsDefaultVisibility = Collections.unmodifiableMap(allColsDefaultVisibility);
  }

  protected void addColumnConstant(String columnName, int defaultOrder, boolean visible) {
    allColums.add(columnName);

    final String orderKey = WORKLIST_COLUMN_ORDER_KEY + columnName;
    allColumsOrder.add(orderKey);
    allColsDefaultOrder.put(orderKey, defaultOrder + "");

    final String visibilityKey = WORKLIST_COLUMN_VISIBILITY_KEY + columnName;
    // Only hidden columns get a visibility entry. isColumnVisible treats a missing key as visible.
    if (!visible) {
      allColsDefaultVisibility.put(visibilityKey, "false");
    }
  }

  /* @see de.bellero.adept2.core.client.ClientService.ActiveAgentChangedListener#activeAgentChanged(de.bellero.adept2.base.sessionmanagement.RichAgent,
   * de.bellero.adept2.base.sessionmanagement.SessionToken, de.bellero.adept2.base.sessionmanagement.RichAgent,
   * de.bellero.adept2.base.sessionmanagement.SessionToken) */
  @Override
  public void activeAgentChanged(RichAgent oldAgent, SessionToken oldSession, RichAgent newAgent, SessionToken newSession) {
    // Passing false keeps the reconnector registered across an agent change. It is only created
    // while it is null, so it keeps the session and agent it was first created with.
    unregister(oldSession, false);
    currentAgent = newAgent;
    currentSession = newSession;
    if (newAgent != null) {
      worklistID = worklistManager.logon(newSession);
      // Forces the next configuration access to load the new agent's settings.
      worklistConfiguration = null;

      WorklistUpdateConfiguration configuration = getUpdateConfiguration();

      // The write lock is reentrant, so the nested updateWorklist call inside this block takes it
      // again on the same thread without blocking. Creating the worklist, applying the initial
      // update, setting aggregation and registering for push updates all happen under one lock, so
      // readers never see a half-registered worklist.
      worklistLock.writeLock().lock();
      try {
        WorklistUpdateManager wum = worklistManager.getWorklistUpdateManager();
        worklist = wum.createClientWorklist(newSession, worklistID, configuration, true);
        // it is important to access the update for the newly registered
        // worklist initially
        updateWorklist(newSession);
        worklist.setAggregateGroups(getAggregateGroups());
        wum.addUpdateableClientWorklist(newSession, worklist);

        if (getNumberOfParameterColumns(getWorklistConfiguration()) > 0) {
          // Data contexts are fetched in the background only when parameter columns are
          // configured, so plain worklists never request them.
          new ParameterDataContextFetcherJob(worklist.getWorklistItems()).schedule();
        }

        worklist.addWorklistListener(this);
      } finally {
        worklistLock.writeLock().unlock();
      }

      if (reconnector == null) {
        reconnector = new WLMReconnect(worklistManager, this, newSession, newAgent.getQualifiedAgent());
        Activator.getDefault().getFullService().addServiceStateListener(worklistManager, reconnector);
      }
    }

    // Runs even when the new agent is null, so the view refreshes after the old worklist has been
    // dropped.
    performUpdate(true);
  }

  /**
   * Updates the worklist to match all underlying changed since the last update.
   * 
   * @param session the session token to use for the update; passing <code>null</code> causes the method to grab a token on its own
   *
   * @see ClientWorklist#getRevision()
   */
  public void updateWorklist(SessionToken session) {
    try {
      worklistLock.writeLock().lock();

      try {
        if (session == null) {
          session = getSessionToken(null);
        }
        WorklistUpdateManager wum = worklistManager.getWorklistUpdateManager();
        // Fetches only the changes since the worklist's current revision, using the worklist's own
        // filter. Try-with-resources closes the incremental update even when applying it fails.
        try (IncrementalWorklistUpdate incUpdate = wum.getWorklistUpdatesIncrementally(session, worklistID, worklist.getRevision(), worklist.getWorklistUpdateConfiguration().getWorklistFilter())) {
          worklist.updateWorklist(incUpdate);
        } catch (WorklistUpdateFailedException wufe) {
          String msg = "Updating client worklist '%s'. Have a look at the corresponding severe messages in the worklist model log.";
          msg = String.format(msg, worklist.getID());
          logger.log(Level.INFO, msg, wufe);
        }
      } finally {
        worklistLock.writeLock().unlock();
      }
    } catch (Throwable t) {
      // Rethrows whatever escaped, unchanged and unwrapped, so the method needs no throws clause
      // for checked exceptions.
      throw rethrow(t);
    }
  }

  /**
   * Unregister from the worklist manager.
   * 
   * @param session the session token the current worklist was registered with
   * @deprecated use {@link #unregister(SessionToken, boolean)} instead
   */
  @Deprecated(since = "14.0.0", forRemoval = true)
  protected void unregister(SessionToken session) {
    unregister(session, true);
  }

  /**
   * Unregister from the worklist manager.
   * 
   * @param session the session token the current worklist was registered with
   * @param logoff whether to logoff the user
   */
  protected void unregister(SessionToken session, boolean logoff) {
    worklistLock.writeLock().lock();
    try {
      if (worklist != null) {
        // The reconnector is stopped only on a real logoff. An agent switch leaves it in place.
        if (reconnector != null && logoff) {
          Activator.getDefault().getFullService().removeServiceStateListener(worklistManager, reconnector);
          reconnector.terminate();
          reconnector = null;
        }
        worklist.updateWorklist(null);
        // Without a session the worklist is not removed from the update manager, but it is still
        // detached locally.
        if (session != null) {
          worklistManager.getWorklistUpdateManager().removeUpdateableClientWorklist(session, worklist);
        }
        worklist.removeWorklistListener(this);
        worklist = null;
        worklistID = null;
        currentAgent = null;
      }
    } finally {
      worklistLock.writeLock().unlock();
    }
  }

  @Override
  public void widgetDisposed() {
    Activator.getDefault().getFullService().removeActiveAgentListener(this);
    // The agent listener is removed first, so no agent switch can arrive during teardown.
    unregister(getSessionToken(currentAgent.getQualifiedAgent()), true);

    // Colours and fonts are created lazily and hold native resources, so any that were created are
    // disposed here. The cleanup then closes the cached data contexts.
    if (boldFont != null) {
      boldFont.dispose();
    }
    if (colorLate != null) {
      colorLate.dispose();
    }
    if (colorReallyLate != null) {
      colorReallyLate.dispose();
    }
    if (colourHighPriority != null) {
      colourHighPriority.dispose();
    }
    cleanup.clean();
  }

  @Override
  public List<String> getColumnNames() {
    // collect column names
    Map<String, String> conf = getWorklistConfiguration();
    fixParameterColumnNameConsistency(conf);
    int numberOfParameterColumns = getNumberOfParameterColumns(conf);

    List<String> parameterColumnNames = getParameterColumnNames(conf);

    // Compares the order keys of the built-in columns with the stored configuration. If even one
    // is missing, putAll overwrites the order and the hidden-state defaults of every built-in
    // column, not only the missing ones.
    final Set<String> missingOrderKeys = new HashSet<>(allColumsOrder);
    missingOrderKeys.removeAll(conf.keySet());

    if (missingOrderKeys.size() > 0) {
      conf.putAll(allColsDefaultOrder);
      conf.putAll(allColsDefaultVisibility);
      setWorklistConfiguration(conf);
    }

    // collect the order information for each column name
    List<String> res = new ArrayList<>();
    int numberOfColumns = allColums.size();
    numberOfColumns += numberOfParameterColumns;

    // Every slot starts as COL_EMPTY. With 15 built-in columns and 2 parameter columns there are
    // 17 slots.
    for (int i = 0; i < numberOfColumns; i++) {
      res.add(COL_EMPTY);
    }

    List<String> allColumnsIncludingDataColumns = new LinkedList<>(allColums);
    allColumnsIncludingDataColumns.addAll(parameterColumnNames);

    for (String colName : allColumnsIncludingDataColumns) {
      int order = getOrderFromConf(conf, colName);

      // Orders that are out of range, or -1 because they are missing or unparsable, leave their
      // slot empty. When two columns share an order, the later one in list order takes the slot.
      if (order >= 0 && order < res.size()) {
        res.set(order, colName);
      }
    }

    // find all indices that are not set, this time with size+number of parameters
    List<Integer> indicesNotSet = new ArrayList<>();
    for (int i = 0; i < numberOfColumns; i++) {
      if (res.get(i).equals(COL_EMPTY)) {
        indicesNotSet.add(i);
      }
    }

    // fix it
    if (indicesNotSet.size() > 0) {
      logger.warning(String.format("There are %s indices not set (%s), trying to fix.", indicesNotSet.size(), indicesNotSet));

      // find the columns that are not in the right position
      List<String> columnsPositionedWrong = new ArrayList<>();
      for (String colName : allColumnsIncludingDataColumns) {
        int index = getOrderFromConf(conf, colName);

        if (index >= res.size() || index < 0 || !res.get(index).equals(colName)) {
          String colAtPosition = index >= res.size() || index < 0 ? "(out of range)" : res.get(index);
          logger.warning(String.format("Column %s does not have the right position, index is %s, size is %s, column at index is %s.", colName, index, res.size(), colAtPosition));
          columnsPositionedWrong.add(colName);
        }
      }

      int nextNewIndex = 0;
      for (String colName : columnsPositionedWrong) {
        int newIndex = indicesNotSet.get(nextNewIndex++);
        res.set(newIndex, colName);
        // actually save it
        conf.put(WORKLIST_COLUMN_ORDER_KEY + colName, Integer.toString(newIndex));
      }

      setWorklistConfiguration(conf);

      return res;
    }

    return res;
  }

  /**
   * @param conf the configuration to use
   * @param colName the name of the column to get the order index for
   * @return the index for the column or {@code -1}
   */
  private int getOrderFromConf(Map<String, String> conf, String colName) {
    String key = WORKLIST_COLUMN_ORDER_KEY + colName;
    try {
      // A missing key reaches parseInt as null, which also throws NumberFormatException, so absent
      // and malformed orders both give -1.
      return Integer.parseInt(conf.get(key));
    } catch (NumberFormatException e) {
      logger.log(Level.WARNING, "Invalid index for column key, invalidating: " + key, e);
      return -1;
    }
  }

  @Override
  public List<ClientWorklistItem> getElements() {
    worklistLock.readLock().lock();
    try {
      // Before registration, or after unregister, an empty list is returned.
      if (worklist == null) {
        return new ArrayList<>();
      }
      List<ClientWorklistItem> ids = new ArrayList<>();
      // Rebuilt on every call, so updateItem only accepts items returned by the most recent call.
      originalItems.clear();

      Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
      for (ClientWorklistItem item : worklist.getWorklistItems()) {
        // Items whose resubmission date is still in the future are hidden unless resubmissions are
        // shown.
        if (!isShowResubmission() && item.getResubmissionDate() >= System.currentTimeMillis()) {
          continue;
        }
        originalItems.put(item.getID(), item);

        // The table receives a localised view. The unwrapped original is kept so edits can be
        // written back to it.
        item = localisationFactory.createLocalisedView(ClientWorklistItem.class, item, locale);
        ids.add(item);
      }
      return ids;
    } finally {
      worklistLock.readLock().unlock();
    }
  }

  public void updateItem(ClientWorklistItem item) {
    if (worklist == null) {
      return;
    }
    // Throws for an item that the last getElements call did not return.
    if (!originalItems.containsKey(item.getID())) {
      throw new IllegalArgumentException("Item not found!");
    }
    ClientWorklistItem originalItem = originalItems.get(item.getID());
    originalItem.setIndividualTitle(item.getIndividualTitle());
    originalItem.setIndividualDescription(item.getIndividualDescription());
    originalItem.setIndividualPriority(item.getIndividualPriority());
    originalItem.setIndividualDueDate(item.getIndividualDueDate());
    originalItem.setIndividualEscalation(item.getIndividualEscalationDate(), item.getIndividualEscalationHandlingProcedureID());
    originalItem.setResubmissionDate(item.getResubmissionDate());

    final Map<String, String> origUa = originalItem.getIndividualUserAttributes();
    final Map<String, String> itemUa = item.getIndividualUserAttributes();
    // User attributes are synchronised only when both maps differ. Keys missing from the edited
    // item are removed, and changed values are set, including null where the original had a value.
    if (origUa != null && !origUa.equals(itemUa)) {
      // remove deleted UserAttributes
      final Collection<String> remove = new HashSet<>(origUa.keySet());
      remove.removeAll(itemUa.keySet());
      for (String remKey : remove) {
        originalItem.removeUserAttributeValue(remKey);
      }

      // add and change
      for (Map.Entry<String, String> ua : itemUa.entrySet()) {
        if (ua.getValue() == null && origUa.get(ua.getKey()) != null || (ua.getValue() != null) && !ua.getValue().equals(origUa.get(ua.getKey()))) {
          originalItem.setUserAttributeValue(ua.getKey(), ua.getValue());
        }
      }
    }

    for (PluginData pd : item.getIndividualPluginDatas().values()) {
      originalItem.setIndividualPluginData(pd);
    }

    SessionToken session = getSessionToken(currentAgent.getQualifiedAgent());
    // The individual settings are sent to the server, not only applied locally.
    worklistManager.getWorklistUpdateManager().updateIndividualSettings(session, originalItem);
  }

  @Override
  public String getText(Object element, String columnName) {
    if (!(element instanceof ClientWorklistItem)) {
      throw new RuntimeException("WorklistTableWidgetProvider.getText: element is no ClientWorklistItem!");
    }
    ClientWorklistItem item = (ClientWorklistItem) element;
    String res = messages.getString("WTWPColumnNotFound");
    long date;
    if (columnName == null) {
      res = "! Missing col name !";
    } else if (columnName.startsWith(PDC_COLUMN_KEY_PREFIX)) {
      Object value = getParameterDataContextValue(item, columnName.substring(PDC_COLUMN_KEY_PREFIX.length()));
      res = formatParameterValue(value);
    } else if (WTWP_PROCESS_TEMPLATE_NAME.equals(columnName)) {
      res = item.getProcessTemplateName();
    } else if (WTWP_INSTANCE_NAME.equals(columnName)) {
      res = item.getProcessInstanceName();
    } else if (WTWP_ITEM_NAME.equals(columnName)) {
      // An empty individual title falls back to the item title.
      res = (item.getIndividualTitle() != null) && (item.getIndividualTitle().length() > 0) ? item.getIndividualTitle() : item.getTitle();
    } else if (WTWP_NAME_OF_THE_ORG_POS.equals(columnName)) {
      worklistLock.readLock().lock();
      try {
        res = worklist.getAgent().getOrgPositionName();
      } finally {
        worklistLock.readLock().unlock();
      }
    } else if (WTWP_ACTIVATION_DATE.equals(columnName)) {
      date = item.getActivationDate();
      res = getDateString(date);
    } else if (WTWP_ASSIGNMENT_DATE.equals(columnName)) {
      date = item.getAssignmentDate();
      res = getDateString(date);
    } else if (WTWP_PRIORITY.equals(columnName)) {
      final int prio1 = item.getPriority();
      final int prio2 = item.getIndividualPriority();
      // Shows the larger of the original and individual priorities.
      res = WorklistConstants.Priority.toString(prio1 > prio2 ? prio1 : prio2, messages.getLocale());
    } else if (WTWP_ORIGINAL_PRIORITY.equals(columnName)) {
      res = WorklistConstants.Priority.toString(item.getPriority(), messages.getLocale());
    } else if (WTWP_INDIVIDUAL_PRIORITY.equals(columnName)) {
      res = WorklistConstants.Priority.toString(item.getIndividualPriority(), messages.getLocale());
    } else if (WTWP_DUE_DATE.equals(columnName)) {
      final long dDate = item.getDueDate();
      final long indDate = item.getIndividualDueDate();
      // The effective due date is the individual one when it is set and earlier than the original,
      // or when the original is unset. Example: original 100, individual 50 gives 50; individual 0
      // gives 100; original 0, individual 70 gives 70.
      res = getDateString((0 < indDate) && ((indDate < dDate) || (0 >= dDate)) ? indDate : dDate);

    } else if (WTWP_ORIGINAL_DUE_DATE.equals(columnName)) {
      date = item.getDueDate();
      res = getDateString(date);
    } else if (WTWP_INDIVIDUAL_DUE_DATE.equals(columnName)) {
      date = item.getIndividualDueDate();
      res = getDateString(date);
    } else if (WTW_DELEGATOR.equals(columnName)) {
      final WorklistItem.Delegation delegation = item.getCurrentDelegation();
      if (delegation != null) {
        final QualifiedAgent agent = delegation.getDelegator();
        res = getQAString(agent);
      } else {
        res = "";
      }
    } else if (WTW_DELEGATOR_COMMENT.equals(columnName)) {
      final WorklistItem.Delegation delegation = item.getCurrentDelegation();
      if (delegation != null) {
        res = item.getCurrentDelegation().getComment();
        res = StringTools.replaceTabsAndNewlines(res, " ");
        res = StringTools.trim(res);
        if (res == null) {
          res = "";
        }
      } else {
        res = "";
      }
    } else if (WTWP_SUBSTITUTION_ORIGINATORS.equals(columnName)) {
      res = "";
      if (isShowSubstitutedFrom(item)) {
        final Set<QualifiedAgent> substitutedFrom = item.getSubstitutedFrom();
        final StringBuilder b = new StringBuilder();
        boolean first = true;
        for (QualifiedAgent qualifiedAgent : substitutedFrom) {
          if (first) {
            first = false;
          } else {
            b.append(", ");
          }
          b.append(qualifiedAgent.getAgentUserName()).append("(").append(qualifiedAgent.getOrgPositionName()).append(")");
        }
        res = b.toString();
      }
    }
    return res;
  }

  /**
   * Checks whether the substitution originators of the given item are to be shown.
   * 
   * @param item the work list item
   * @return whether the item has substitution originators and is not delegated to the current agent
   */
  private boolean isShowSubstitutedFrom(ClientWorklistItem item) {
    // True only when the item has substitution originators and is not currently delegated to the
    // current agent.
    return !((item.getCurrentDelegation() != null) && item.getCurrentDelegation().getRecipients().contains(currentAgent.getQualifiedAgent()) || item.getSubstitutedFrom() == null);
  }

  /**
   * Formats a parameter data context value to display it in a table view.
   * 
   * @param value the value to format
   * @return a string representation of the value
   */
  private String formatParameterValue(Object value) {
    String res;
    if (value == null) {
      res = messages.getString("WTWPNotSet");
    } else if (value instanceof Date) {
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
      res = dateFormat.format((Date) value);
    } else {
      res = value.toString();
    }
    return res;
  }

  /**
   * Gets the value of a parameter from a worklist item's cached parameter data context.
   * 
   * @param item the worklist item to get the PDC from
   * @param parameterName the name of the parameter
   * @return the parameter value or {@code null}, e.g. the data context is not cached, the parameter is not set or does not exist
   */
  protected Object getParameterDataContextValue(ClientWorklistItem item, String parameterName) {
    // Only the cache is consulted, without asking the server, so drawing and sorting never block
    // on a fetch.
    ParameterDataContext pdc = parameterDataContextCache.get(item.getID());
    if (pdc == null) {
      return null;
    }

    ProcessConstants.AdeptDataType dataType = null;
    Map<String, ProcessConstants.AdeptDataType> parameters = pdc.getParameters();
    for (Map.Entry<String, ProcessConstants.AdeptDataType> entry : parameters.entrySet()) {
      if (entry.getKey().equals(parameterName)) {
        dataType = entry.getValue();
        break;
      }
    }
    if (dataType == null) {
      return null;
    }

    Object res;
    try {
      // A parameter that is explicitly null yields null. formatParameterValue renders that as "not
      // set".
      if (pdc.isNull(parameterName)) {
        return null;
      }

      switch (dataType) {
        case INTEGER:
          res = pdc.retrieveIntegerParameterValue(parameterName);
          break;
        case FLOAT:
          res = pdc.retrieveFloatParameterValue(parameterName);
          break;
        case STRING:
          res = pdc.retrieveStringParameterValue(parameterName);
          break;
        case BOOLEAN:
          res = pdc.retrieveBooleanParameterValue(parameterName);
          break;
        case DATE:
          res = pdc.retrieveDateParameterValue(parameterName);
          break;
        case URI:
          res = pdc.retrieveURIParameterValue(parameterName);
          break;
        case USERDEFINED:
          res = pdc.retrieveUDTParameterValue(parameterName);
          break;
        default:
          res = null;
          break;
      }
    } catch (InvalidDataTypeException e) {
      e.printStackTrace();
      res = null;
    } catch (NoSuchParameterException e) {
      e.printStackTrace();
      res = null;
    }

    return res;
  }

  /**
   * Returns the parameter data context for the given worklist item. If the data context is not found in the local cache, the server is sent a request for the data. If the worklist item does not have an
   * attached data context, {@code null} is returned.
   * 
   * @param item a worklist item for which a data context is requested
   * @return the data context or {@code null}
   */
  public ParameterDataContext getParameterDataContext(ClientWorklistItem item) {
    UUID itemID = item.getID();
    ParameterDataContext res = parameterDataContextCache.get(itemID);
    // On a cache miss, the context is requested from the server for the item ID and stored under
    // that ID; an item that has none is remembered and not requested again.
    if (res == null && !itemsWithoutDataContext.contains(itemID)) {
      res = worklistManager.getWorklistUpdateManager().getAttachedDataContext(currentSession, itemID);
      if (res != null) {
        parameterDataContextCache.put(itemID, res);
      } else {
        itemsWithoutDataContext.add(itemID);
      }
    }
    return res;
  }

  /**
   * Retrieves the display string for given time stamp.
   * 
   * @param date time stamp to display
   * @return the string to display the given time stamp
   */
  private String getDateString(final long date) {
    final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Activator.getDefault().getFullService().getActiveAgent().getLocale());
    // A time stamp of 0 or less is shown as "not set".
    return (date <= 0) ? messages.getString("WTWPNotSet") : formatter.format(new Date(date));
  }

  /**
   * Retrieves a user name and role for given qualified agent
   * 
   * @param agent the qualified agent
   * @return the display name for the agent
   */
  private static String getQAString(QualifiedAgent agent) {
    return String.format("%s @ %s", agent.getAgentUserName(), agent.getOrgPositionName());
  }

  @Override
  public ImageDescriptor getImage(Object element) {
    if (!(element instanceof ClientWorklistItem)) {
      throw new RuntimeException("WorklistTableWidgetProvider.getText: element is no ClientWorklistItem!");
    }

    ClientWorklistItem item = (ClientWorklistItem) element;

    Image type; // activity type
    String activityReferenceType = item.getActivityReference().getActivityReferenceType();
    if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference")) {
      ADEPT2EBPReference ebpReference = (ADEPT2EBPReference) item.getActivityReference();
      type = Images.getActivityTypeIcon(ebpReference.getExecutableComponentName());
    } else if (activityReferenceType.equals("de.bellero.LWPActivityReference")) {
      type = Images.getActivityTypeIcon("LWP");
    } else if (activityReferenceType.equals("de.bellero.TLPInstanceReference")) {
      type = Images.getActivityTypeIcon("TLPI");
    } else if (activityReferenceType.equals("de.bellero.ActivityGroupReference")) {
      type = Images.getActivityTypeIcon("de.bellero.ActivityGroupReference");
    } else {
      // unknown activity reference
      type = Images.getActivityTypeIcon("unknown");
    }

    // The four slots are the JFace overlay quadrants: top left is the state, top right is
    // delegation, bottom left is enquiry and bottom right is substitution. A null slot draws no
    // overlay.
    ImageDescriptor[] states = new ImageDescriptor[4];
    if (WorklistConstants.WorklistItemState.AVAILABLE == item.getState()) {
      states[0] = States.getDescriptor("/images/worklist/stopped.png");
    } else if (item.getState() == WorklistConstants.WorklistItemState.STARTED) {
      states[0] = States.getDescriptor("/images/worklist/running.png");
    } else if (item.getState() == WorklistConstants.WorklistItemState.SUSPENDED) {
      states[0] = States.getDescriptor("/images/worklist/suspended.png");
    } else if (item.getState() == WorklistConstants.WorklistItemState.ASSIGNED) {
      states[0] = States.getDescriptor("/images/worklist/assigned.png");
    }

    if (item.getCurrentDelegation() != null) {
      states[1] = States.getDescriptor("/images/worklist/delegated.png");
    }
    if (item.getCurrentEnquiry() != null || item.getRepliedEnquiry() != null) {
      states[2] = States.getDescriptor("/images/worklist/enquired.png");
    }
    if (isShowSubstitutedFrom(item)) {
      states[3] = States.getDescriptor("/images/worklist/substituted.png");
    }

    return new DecorationOverlayIcon(type, states);
  }

  /**
   * Called for pushed updates. lockInterruptibly lets the calling thread be interrupted while it
   * waits, in which case the update is only logged and dropped.
   */
  @Override
  public void worklistUpdated(ClientWorklist clientWorklist, WorklistUpdate worklistUpdate) {
    try {
      worklistLock.writeLock().lockInterruptibly();
      try {
        // An update that arrives after unregister has set the worklist to null does not bring it
        // back.
        if (worklist != null) {
          worklist = clientWorklist;
          updateParameterDataContextCacheForUpdate(worklistUpdate);
        }
      } finally {
        worklistLock.writeLock().unlock();
      }
      // Runs outside the lock so the view refresh does not hold up other worklist access.
      performUpdate(false);
    } catch (InterruptedException e) {
      String msg = "Interrupted while trying to update worklist '%s' of agent '%s' (%s) with update %s. Ignoring update.";
      final QualifiedAgent agent = clientWorklist.getAgent();
      msg = String.format(msg, clientWorklist.getID(), agent.getAgentUserName(), agent.getOrgPositionName(), worklistUpdate);
      logger.info(msg);
    }
  }

  /**
   * Updates the parameter data context cache if there are new (removed) items. New items are added and, if there are additional parameter data context columns, fetched. Removed items result in the
   * corresponding data context being removed.
   * 
   * @param worklistUpdate the update of the worklist, may be {@code null}
   */
  protected void updateParameterDataContextCacheForUpdate(WorklistUpdate worklistUpdate) {
    if (worklistUpdate == null) {
      return;
    }

    Collection<WorklistItemUpdate<ClientWorklistItem>> all = worklistUpdate.getAll();
    List<ClientWorklistItem> addedItems = new LinkedList<>();
    for (WorklistItemUpdate<ClientWorklistItem> worklistItemUpdate : all) {
      WorklistConstants.WorklistItemUpdateType type = worklistItemUpdate.getUpdateType();
      ClientWorklistItem item = worklistItemUpdate.getWorklistItem();
      // Removed items lose their cached context. Added items are collected so they can be fetched
      // in a single job.
      switch (type) {
        case ADDED:
          addedItems.add(item);
          break;
        case REMOVED:
          parameterDataContextCache.remove(item.getID());
          itemsWithoutDataContext.remove(item.getID());
          break;
        default:
          String msg = String.format("The update type %s does not affect the parameter data context and will be ignored.", type);
          logger.finest(msg);
          break;
      }
    }

    // The job is scheduled even when no items were added, and then it fetches nothing.
    if (getNumberOfParameterColumns(getWorklistConfiguration()) > 0) {
      new ParameterDataContextFetcherJob(addedItems).schedule();
    }
  }

  public ClientWorklist getWorklist() {
    return worklist;
  }

  @Override
  public ColumnComparator getComparator(String columnName) {
    // Parameter columns get a new comparator on every call. Built-in columns without a comparator
    // get null.
    if (columnName.startsWith(PDC_COLUMN_KEY_PREFIX)) {
      return new ParameterColumnComparator(columnName);
    }
    if (!comparators.containsKey(columnName)) {
      return null;
    } else {
      return comparators.get(columnName);
    }
  }

  /**
   * Retrieves, if resubmitted items shall be shown in this worklist. The actual setting is retrieved from the worklist configuration. If it does not exist there, a default value (false) is
   * inserted and returned.
   * 
   * @return If resubmitted items shall be shown
   */
  public boolean isShowResubmission() {
    return getWorklistConfValue(WORKLIST_SHOW_RESUBMISSION_CONFIG_KEY, false);
  }

  /**
   * Sets whether resubmitted items shall be shown and saves it to the worklist configuration.
   * 
   * @param showResubmission Value to set.
   */
  public void setShowResubmission(boolean showResubmission) {
    setWorklistConfValue(WORKLIST_SHOW_RESUBMISSION_CONFIG_KEY, showResubmission);
  }

  /**
   * Retrieves, if items from groups shall be displayed in a single group view for this worklist. The actual setting is retrieved from the worklist configuration. If it does not exist there, a default
   * value (true) is inserted and returned.
   * 
   * @return If groups shall be aggregated
   */
  public boolean getAggregateGroups() {
    return getWorklistConfValue(WORKLIST_AGGREGATE_GROUPS_CONFIG_KEY, true);
  }

  /**
   * Sets whether groups shall be aggregated. This saves the value to the worklist configuration and updates the client worklist accordingly IF it is already registered.
   * 
   * @param aggregateGroups Value to set.
   */
  public void setAggregateGroups(boolean aggregateGroups) {
    setWorklistConfValue(WORKLIST_AGGREGATE_GROUPS_CONFIG_KEY, aggregateGroups);

    // The client worklist is only touched when the value actually changes.
    if (worklist != null && aggregateGroups != worklist.getAggregateGroups()) {
      worklist.setAggregateGroups(aggregateGroups);
    }
  }

  /**
   * Gets a boolean value from the worklist configuration, sets it to the given default value if it does not exist yet.
   * 
   * @param confKey the configuration key to use
   * @param defValue the default value to use if the key does not exist in the configuration
   * @return the value for the key or the default value
   */
  protected boolean getWorklistConfValue(String confKey, boolean defValue) {
    boolean ret = defValue;
    // Without a registered worklist, the default is returned and nothing is stored. Otherwise a
    // missing key is filled with the default and saved.
    if (worklist != null) {
      Map<String, String> conf = getWorklistConfiguration();
      if (!conf.containsKey(confKey)) {
        conf.put(confKey, Boolean.toString(defValue));
        setWorklistConfiguration(conf);
      }
      ret = Boolean.parseBoolean(conf.get(confKey));
    }
    return ret;
  }

  /**
   * Sets and saves a boolean value to the worklist configuration.
   * 
   * @param confKey the configuration key to use
   * @param confValue the value to set for the key
   */
  protected void setWorklistConfValue(String confKey, boolean confValue) {
    if (worklist != null) {
      Map<String, String> conf = getWorklistConfiguration();
      conf.put(confKey, Boolean.toString(confValue));
      setWorklistConfiguration(conf);
    }
  }

  /**
   * Creates the push update configuration for this worklist which excludes top level instances.
   * 
   * @return the update configuration for this worklist
   */
  protected WorklistUpdateConfiguration getUpdateConfiguration() {
    Filter worklistFilter = WorklistFilters.noTopLevelInstances(ff);
    WorklistUpdateConfiguration configuration = wmf.createPushWorklistConfiguration(1000, worklistFilter);
    return configuration;
  }

  /**
   * Returns the cached map itself, so a caller's puts change the cache right away. Without a
   * registered worklist, a fresh empty map is returned and any edits to it are discarded.
   */
  private Map<String, String> getWorklistConfiguration() {
    if (worklistID == null) {
      return new HashMap<>();
    }
    // Loaded lazily once per agent. activeAgentChanged clears the cache so the new agent's
    // configuration is read.
    if (worklistConfiguration == null) {
      SessionToken session = getSessionToken(currentAgent.getQualifiedAgent());
      worklistConfiguration = worklistManager.getWorklistConfiguration(session, worklistID);
    }
    return worklistConfiguration;
  }

  private void setWorklistConfiguration(Map<String, String> config) {
    // Saving is silently skipped until the configuration has been loaded and while no worklist ID
    // is set.
    if (worklistConfiguration == null) {
      return;
    }
    if (worklistID == null) {
      return;
    }

    // Keeps a copy as the cache, while the caller's map is what gets sent to the worklist manager.
    worklistConfiguration = new HashMap<>(config);

    SessionToken session = getSessionToken(currentAgent.getQualifiedAgent());
    worklistManager.setWorklistConfiguration(session, worklistID, config);
  }

  @Override
  public int getColumnWidth(String columnName) {
    Map<String, String> conf = getWorklistConfiguration();
    // Without a stored width, -1 is returned.
    if (conf.containsKey(WORKLIST_COLUMN_WIDTH_KEY + columnName)) {
      return Integer.parseInt(conf.get(WORKLIST_COLUMN_WIDTH_KEY + columnName));
    }
    return -1;
  }

  @Override
  public boolean isColumnVisible(String columnName) {
    Map<String, String> conf = getWorklistConfiguration();
    // A missing visibility key means visible. That is why only hidden defaults are stored.
    if (!conf.containsKey(WORKLIST_COLUMN_VISIBILITY_KEY + columnName)) {
      return true;
    }
    return Boolean.parseBoolean(conf.get(WORKLIST_COLUMN_VISIBILITY_KEY + columnName));
  }

  @Override
  public void columnWidthChanged(String columnName, int newWidth) {
    Map<String, String> conf = getWorklistConfiguration();
    // On Linux, widths of 1 or less are not saved, and the stored width is kept.
    if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("linux") && (1 >= newWidth)) {
      return;
    }
    conf.put(WORKLIST_COLUMN_WIDTH_KEY + columnName, Integer.toString(newWidth));
    setWorklistConfiguration(conf);
  }

  @Override
  public void orderChanged(Map<String, Integer> newPositions) {
    Map<String, String> conf = getWorklistConfiguration();

    // keep all columns, especiall important for columns not visible (and thus not sent from the tv here)
    List<String> orderedCols = new ArrayList<>();
    // Read before the new positions are applied. This call can itself repair and save the order.
    List<String> allColumnNames = getColumnNames();

    int index = 0;
    // Explicitly positioned columns keep the given index. The counter counts entries, not the
    // highest position.
    for (Map.Entry<String, Integer> entry : newPositions.entrySet()) {
      conf.put(WORKLIST_COLUMN_ORDER_KEY + entry.getKey(), entry.getValue().toString());

      orderedCols.add(entry.getKey());
      index++;
    }

    // Columns the viewer did not report, such as hidden ones, are appended after the reported
    // ones. Example: with 17 columns and 12 reported, the other 5 get orders 12 to 16.
    for (String colName : allColumnNames) {
      if (!orderedCols.contains(colName)) {
        conf.put(WORKLIST_COLUMN_ORDER_KEY + colName, Integer.toString(index++));
      }
    }

    setWorklistConfiguration(conf);
  }

  /**
   * Saves the visibility of a single column to the configuration.
   * 
   * @param columnName the name of the column
   * @param visible {@code true} for visible
   */
  @Override
  public void visibilityChanged(String columnName, boolean visible) {
    Map<String, String> conf = getWorklistConfiguration();
    conf.put(WORKLIST_COLUMN_VISIBILITY_KEY + columnName, Boolean.toString(visible));
    setWorklistConfiguration(conf);
  }

  @Override
  public void sortingChanged(String sortingColumnName, int sortingDirection) {
    Map<String, String> conf = getWorklistConfiguration();
    conf.put(WORKLIST_SORTING_COLUMN_KEY, sortingColumnName);
    conf.put(WORKLIST_SORTING_DIRECTION_KEY, Integer.toString(sortingDirection));
    setWorklistConfiguration(conf);
  }

  @Override
  public String getSortingColumn() {
    return getWorklistConfiguration().get(WORKLIST_SORTING_COLUMN_KEY);
  }

  @Override
  public int getSortingDirection() {
    return Integer.parseInt(getWorklistConfiguration().get(WORKLIST_SORTING_DIRECTION_KEY));
  }

  /**
   * Get the number of items shown by this view currently.
   * 
   * @return The integer number of items currently visible.
   */
  public int getNumberOfItemsShown() {
    return getElements().size();
  }

  @Override
  public Color getBackground(Object element, String column) {
    Color res = null;
    if (!(element instanceof ClientWorklistItem)) {
      return res;
    }
    ClientWorklistItem cwi = (ClientWorklistItem) element;
    long dueDate = cwi.getIndividualDueDate();
    // Unlike the due date column, a set individual due date replaces the original one here, even
    // if it is later.
    if (dueDate <= 0) {
      dueDate = cwi.getDueDate();
    }
    boolean doColorLate = false;

    // try to predict if it will be too late until the due date is hit
    if (dueDate > 0 && cwi.getComplexity() > 0) {
      long time = System.currentTimeMillis();
      if (dueDate - cwi.getComplexity() < time && time < dueDate) {
        doColorLate = true;
      }
    }

    // too late already
    boolean doColorReallyLate = false;
    if (dueDate > 0) {
      final long time = System.currentTimeMillis();
      if (cwi.getComplexity() > 0) {
        // just estimate here -> best heuristic half of complexity
        if (time >= dueDate - cwi.getComplexity() / 2) {
          doColorReallyLate = true;
          doColorLate = false;
        }
      } else if (time >= dueDate) {
        doColorReallyLate = true;
      }
    }

    // really determine the color when needed
    if (doColorLate) {
      if (colorLate == null) {
        colorLate = new Color(display, 255, 244, 170);
      }
      res = colorLate;
    } else if (doColorReallyLate) {
      if (colorReallyLate == null) {
        colorReallyLate = new Color(display, 255, 183, 170);
      }
      res = colorReallyLate;
    }
    return res;
  }

  @Override
  public Font getFont(Object element, String column) {
    Font res = null;
    if (!(element instanceof ClientWorklistItem)) {
      return res;
    }
    ClientWorklistItem cwi = (ClientWorklistItem) element;
    // Prio
    long prio = cwi.getIndividualPriority();
    // The individual priority wins unless it is at or below NOT_SET. Rows from HIGH upward are
    // bold.
    if (prio <= WorklistConstants.Priority.NOT_SET.getPriority()) {
      prio = cwi.getPriority();
    }
    final boolean doColorPrio = prio >= WorklistConstants.Priority.HIGH.getPriority();
    if (doColorPrio) {
      final FontData[] fd = display.getSystemFont().getFontData().clone();
      for (FontData data : fd) {
        data.setStyle(data.getStyle() | SWT.BOLD);
      }

      // The bold font is derived once from the system font and then reused for every row.
      if (boldFont == null) {
        boldFont = new Font(display, fd);
      }
      res = boldFont;
    }
    return res;
  }

  @Override
  public Color getForeground(Object element, String column) {
    Color res = null;
    if (!(element instanceof ClientWorklistItem)) {
      return res;
    }
    ClientWorklistItem cwi = (ClientWorklistItem) element;
    // prio
    long prio = cwi.getIndividualPriority();
    // An individual priority of 0 or less falls back to the original one. Rows from URGENT upward
    // are shown in red.
    if (prio <= 0) {
      prio = cwi.getPriority();
    }
    final boolean doColorPrio = prio >= WorklistConstants.Priority.URGENT.getPriority();
    if (doColorPrio) {
      if (colourHighPriority == null) {
        colourHighPriority = new Color(display, 195, 0, 0);
      }
      res = colourHighPriority;
    }

    return res;
  }

  /**
   * Getter method for the current agent.
   * 
   * @return The current agent.
   */
  public RichAgent getCurrentAgent() {
    return currentAgent;
  }

  public void removeParameterColumn(String key) {
    Map<String, String> conf = getWorklistConfiguration();
    int numberOfParameterColumns = getNumberOfParameterColumns(conf);

    boolean moving = false;
    // Shifts later parameter columns down one index. Example: 0:P_a, 1:P_b, 2:P_c; removing P_b
    // leaves 0:P_a, 1:P_c, and the count drops from 3 to 2.
    for (int i = 0; i < numberOfParameterColumns; i++) {
      String confKeyI = WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY + i;
      String columnKeyI = conf.get(confKeyI);
      if (moving) {
        conf.remove(confKeyI);
        String confKeyIMinus1 = WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY + (i - 1);
        conf.put(confKeyIMinus1, columnKeyI);
      }
      if (columnKeyI.equals(key)) {
        conf.remove(confKeyI);
        moving = true;
      }
    }
    if (!moving) {
      logger.warning(String.format("Column with column key %s not found!", key));
      return;
    }

    // count back
    conf.put(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY, (numberOfParameterColumns - 1) + "");

    // Every remaining column, built-in or parameter, whose order is greater than the removed
    // column's order moves one position left, so the orders stay contiguous.
    int orderIndexOfRemovedColumn = getOrderFromConf(conf, key);
    // also fix the order keys
    Set<String> columns = new HashSet<>(allColums);
    columns.addAll(getParameterColumnNames(conf));
    for (String column : columns) {
      int order = getOrderFromConf(conf, column);
      if (order > orderIndexOfRemovedColumn) {
        conf.put(WORKLIST_COLUMN_ORDER_KEY + column, Integer.valueOf(order - 1).toString());
      }
    }

    // save everything
    setWorklistConfiguration(conf);
  }

  public void addParameterColumn(String parameterName) {
    Map<String, String> conf = getWorklistConfiguration();
    String key = WorklistTableWidgetProvider.PDC_COLUMN_KEY_PREFIX + parameterName;

    List<String> exitingColumns = getParameterColumnNames(conf);
    // Adding the same parameter a second time is a no-op.
    if (exitingColumns.contains(key)) {
      return;
    }

    conf.put(WORKLIST_COLUMN_VISIBILITY_KEY + key, "true");

    int numAdditionalCols = getNumberOfParameterColumns(conf);
    // The new column goes last. With 15 built-in columns and 2 parameter columns it gets order 17,
    // index key 2, and the count becomes 3.
    Integer defaultOrder = allColums.size() + numAdditionalCols;
    conf.put(WORKLIST_COLUMN_ORDER_KEY + key, defaultOrder.toString());
    String msg = String.format("New key: %s, number of addtional cols: %s, default order: %s", key, numAdditionalCols, defaultOrder);
    logger.info(msg);

    conf.put(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY, (numAdditionalCols + 1) + "");
    conf.put(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY + numAdditionalCols, key);
    setWorklistConfiguration(conf);
  }

  /**
   * Get the number of additional columns for the data context parameters from the configuration. If the value in the configuration is missing or invalid, a default of 0 is assumed.
   * 
   * @param conf the configuration to use
   * @return the number of additional columns for data context parameters.
   */
  private int getNumberOfParameterColumns(Map<String, String> conf) {
    // A missing or empty value counts as 0.
    String numAddColsString = StringTools.defaultIfEmpty(conf.get(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY), "0");
    int numAdditionalCols;
    try {
      numAdditionalCols = Integer.parseInt(numAddColsString);
    } catch (NumberFormatException e) {
      logger.log(Level.WARNING, "Could not parse number of additional columns, resetting to 0.", e);
      numAdditionalCols = 0;
    }
    return numAdditionalCols;
  }

  /**
   * @param conf the configuration {@link Map} to process.
   * @return the names of the columns that display parameter values.
   */
  private List<String> getParameterColumnNames(Map<String, String> conf) {
    List<String> res = new LinkedList<>();
    int numberOfParameterColumns = getNumberOfParameterColumns(conf);
    for (int i = 0; i < numberOfParameterColumns; i++) {
      String columnName = conf.get(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY + i);
      if (StringTools.hasValue(columnName)) {
        res.add(columnName);
      } else {
        logger.severe("Additional data context parameter column with # has no name: " + i);
      }
    }
    return res;
  }

  public Set<String> getParameterColumnParameterNames() {
    List<String> parameterColumnNames = getParameterColumnNames(getWorklistConfiguration());
    Set<String> res = new HashSet<>();
    for (String name : parameterColumnNames) {
      res.add(name.substring(PDC_COLUMN_KEY_PREFIX.length()));
    }
    return res;
  }

  /**
   * Method to fix problems with parameter column names in the configuration. If a column without name is found, the parameter column configuration is cleared; inconsistent parameter column keys are
   * removed.
   * 
   * @param conf the configuration to check
   */
  private void fixParameterColumnNameConsistency(Map<String, String> conf) {
    Integer numberOfParameterColumns = getNumberOfParameterColumns(conf);

    // A single unnamed index invalidates the whole list, and the count is reset to 0.
    for (int i = 0; i < numberOfParameterColumns; i++) {
      String columnName = conf.get(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY + i);
      if (!StringTools.hasValue(columnName)) {
        logger.warning(String.format("Column '%s' has no name (key) (%s), clearing configuration!", i, columnName));
        numberOfParameterColumns = 0;
        break;
      }
    }

    conf.put(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY, numberOfParameterColumns.toString());

    // Iterates over a copy of the keys so entries can be removed during the loop. The exact count
    // key is skipped. Any numbered key with an unparsable suffix, an index outside the count, or a
    // value without the "P_" prefix is dropped. Example: with a count of 2,
    // "WorklistAdditionalParameterColumns2" is removed.
    Set<String> keySet = new HashSet<>(conf.keySet());
    for (String key : keySet) {
      if (!key.equals(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY) && key.startsWith(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY)) {
        int i;
        try {
          i = Integer.parseInt(key.replace(WORKLIST_ADDITIONAL_PARAMETER_COLUMNS_CONFIG_KEY, ""));
        } catch (NumberFormatException e) {
          logger.log(Level.WARNING, "Invalid key, removing: " + key, e);
          i = -1;
        }
        if ((i < 0 || i >= numberOfParameterColumns) || !conf.get(key).startsWith(PDC_COLUMN_KEY_PREFIX)) {
          // remove duplicate and legacy entries of this configuration key, e.g. when the number of data columns was decreased
          logger.warning(String.format("Removing inconsistent key %s, i: %s, number of parameter cols: %s", key, i, numberOfParameterColumns));
          conf.remove(key);
        }

      }
    }
  }

  /**
   * Retrieves the session token of the given agent (or the active session token for {@code null}) within the UI thread.
   * 
   * @param qa the agent to get the session token for, may be {@code null}
   * @return the session token
   */
  private SessionToken getSessionToken(QualifiedAgent qa) {
    final SessionToken[] ret = new SessionToken[1];
    // Runs the lookup on the UI thread and blocks the caller until it has finished. The
    // one-element array carries the result out of the lambda, because a captured local must be
    // effectively final. Calling this from a thread other than the one that created the display
    // needs that UI thread to be free to run the task.
    display.syncExec(() -> {
      if (qa == null) {
        ret[0] = Activator.getDefault().getFullService().getSessionToken();
      } else {
        ret[0] = Activator.getDefault().getFullService().getSessionToken(qa);
      }
    });
    return ret[0];
  }

  /**
   * Rethrows the given throwable without the need to declare it.
   * 
   * @param thrown the throwable to rethrow
   * @return never returns normally
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates unchanged, even
    // a checked one. Declaring a RuntimeException return type lets callers write "throw
    // rethrow(t)" so the compiler sees that the path ends.
    throw (T) thrown;
  }

  /**
   * A job for fetching the parameter data contexts of worklist items.
   */
  private class ParameterDataContextFetcherJob extends Job {
    private List<ClientWorklistItem> items;

    /**
     * Convenience constructor that set other job options: user job = {@code false} system job = {@code true} priority = {@link Job#DECORATE}
     */
    protected ParameterDataContextFetcherJob() {
      // A system job at DECORATE priority, so it is not shown to the user and runs after more
      // urgent jobs.
      super("PDC Fetcher");
      setUser(false);
      setSystem(true);
      setPriority(Job.DECORATE);
    }

    /**
     * @param items the worklist items to fetch the parameter data context for
     */
    public ParameterDataContextFetcherJob(List<ClientWorklistItem> items) {
      this();
      this.items = items;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      monitor.beginTask("Fetching...", items.size());
      final List<ClientWorklistItem> changedItems = new LinkedList<>();
      for (ClientWorklistItem item : items) {
        // A cancelled job returns without notifying listeners about the items it has already
        // fetched.
        if (monitor.isCanceled()) {
          logger.info("PDC fetcher job was canceled");
          return Status.CANCEL_STATUS;
        }

        try {
          ParameterDataContext pdc = getParameterDataContext(item);
          if (pdc != null) {
            changedItems.add(item);
          }
        } catch (RuntimeException e) {
          logger.log(Level.WARNING, String.format("Unable to fetch PDC of item %s (%s)", item.getTitle(), item.getID()), e);
        }
        monitor.worked(1);
      }

      // The listeners touch widgets, so they are notified on the UI thread.
      display.asyncExec(new Runnable() {

        @Override
        public void run() {
          for (TableWidgetProviderListener listener : listeners) {
            // More than 10 changed items trigger one full refresh per listener instead of one
            // notification per item.
            if (changedItems.size() > 10) {
              listener.itemsChanged(false);
            } else {
              for (ClientWorklistItem item : changedItems) {
                listener.itemChanged(item);
              }
            }
          }
        }
      });

      return Status.OK_STATUS;
    }

  }

  /**
   * Helper class for comparing parameter values.
   */
  private class ParameterColumnComparator extends ColumnComparator {
    private String columnName;

    /**
     * @param columnName the name of the column to compare
     */
    public ParameterColumnComparator(String columnName) {
      this.columnName = columnName;
    }

    @Override
    protected synchronized int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
      ClientWorklistItem i1 = (ClientWorklistItem) e1;
      ClientWorklistItem i2 = (ClientWorklistItem) e2;

      String parameterName = columnName.substring(PDC_COLUMN_KEY_PREFIX.length());
      Object v1 = getParameterDataContextValue(i1, parameterName);
      Object v2 = getParameterDataContextValue(i2, parameterName);
      // In ascending order, missing values sort first.
      if (v1 == null && v2 == null) {
        return 0;
      }
      if (v1 == null) {
        return -1;
      }
      if (v2 == null) {
        return 1;
      }

      // Values of different types compare equal. URIs are compared by their string form.
      if (v1.getClass() != v2.getClass()) {
        return 0;
      }

      if (v1 instanceof URI) {
        v1 = v1.toString();
        v2 = v2.toString();
      }

      if (v1 instanceof Long) {
        return ((Long) v1).compareTo((Long) v2);
      } else if (v1 instanceof Double) {
        return ((Double) v1).compareTo((Double) v2);
      } else if (v1 instanceof Date) {
        return ((Date) v1).compareTo((Date) v2);
      } else if (v1 instanceof String) {
        return ((String) v1).compareTo((String) v2);
      } else {
        logger.warning(String.format("Unsupported class: %s.", v1.getClass()));
        return 0;
      }
    }

  }

  /**
   * Helper class for comparing integer values.
   */
  private static class IntegerComparator extends ColumnComparator {
    private String columnName;

    /**
     * @param columnName the name of the column to compare
     */
    public IntegerComparator(String columnName) {
      this.columnName = columnName;
    }

    @Override
    protected synchronized int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
      ClientWorklistItem i1 = (ClientWorklistItem) e1;
      ClientWorklistItem i2 = (ClientWorklistItem) e2;

      // Only the priority column is handled, and it compares the original priority. Any other
      // column compares equal.
      if (WorklistTableWidgetProvider.WTWP_PRIORITY.equals(columnName)) {
        return (i1.getPriority() - i2.getPriority());
      }

      return 0;
    }

  }

  /**
   * Helper class for comparing date values.
   */
  private static class DateComparator extends ColumnComparator {
    private String columnName;

    /**
     * @param columnName the name of the column to compare
     */
    public DateComparator(String columnName) {
      this.columnName = columnName;
    }

    @Override
    protected synchronized int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
      ClientWorklistItem i1 = (ClientWorklistItem) e1;
      ClientWorklistItem i2 = (ClientWorklistItem) e2;

      // The due date column compares the original due date.
      if (WTWP_DUE_DATE.equals(columnName)) {
        return Long.signum(i1.getDueDate() - i2.getDueDate());
      } else if (WTWP_ACTIVATION_DATE.equals(columnName)) {
        return Long.signum(i1.getActivationDate() - i2.getActivationDate());
      } else if (WTWP_ASSIGNMENT_DATE.equals(columnName)) {
        return Long.signum(i1.getAssignmentDate() - i2.getAssignmentDate());
      } else if (WTWP_INDIVIDUAL_DUE_DATE.equals(columnName)) {
        return Long.signum(i1.getIndividualDueDate() - i2.getIndividualDueDate());
      }

      return 0;
    }

  }

}
