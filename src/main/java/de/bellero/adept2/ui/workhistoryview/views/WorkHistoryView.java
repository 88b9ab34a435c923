/*
 * Shows the active agent's work history as a sortable, filterable table inside an Eclipse view,
 * and lets the user open an entry's activity in view-only mode or show its process instance. Each
 * reload builds an ExecHistReader from the current session, the active agent, the shared
 * ExecutionHistory and the spinner's entry limit. It then hands that reader to a DisplayExecutor,
 * whose consumer puts the resulting list into the table. Actions live in a map keyed by id, and
 * the toolbar, the context menu and the selection and double-click listeners all fetch them from
 * it. So createPartControl must register them before wiring anything that looks them up. The view
 * listens for active-agent changes from the constructor until dispose, and stores the spinner
 * value in the memento between sessions.
 */
package de.bellero.adept2.ui.workhistoryview.views;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.extraview.ExtraView;
import de.bellero.adept2.ui.loadedinstancesview.actions.ShowInstanceAction;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.execution.DisplayExecutor;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.ui.workhistoryview.Activator;
import de.bellero.adept2.ui.workhistoryview.Images;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.threading.ConsumingRunnable;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.WorkHistoryViewMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * ViewPart displaying the work history.
 * 
 */
public class WorkHistoryView extends BelleRoViewPart implements ClientService.ActiveAgentChangedListener, ExtraView {

	/**
	 * Used for the PERFLOG timing messages in _reload and handed to the DisplayExecutor.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Chosen once from the active agent's locale in the constructor; the field is final, so later
	 * agent changes do not switch it.
	 */
	final Messages messages;

	/**
	 * Returned by getID.
	 */
	public static final String ID = (Activator.getDefault().getPluginID() + ".views.WorkHistoryView"); //$NON-NLS-1$

	/**
	 * This id and the two below are the keys under which the actions are stored in the actions map
	 * and fetched with getAction.
	 */
	static final String ACTION_ID_REFRESH = (Activator.getDefault().getPluginID() + ".actions.Refresh"); //$NON-NLS-1$

	static final String ACTION_ID_VIEW = (Activator.getDefault().getPluginID() + ".actions.View"); //$NON-NLS-1$

	static final String ACTION_ID_SHOW_INSTANCE = (Activator.getDefault().getPluginID() + ".actions.ShowInstance"); //$NON-NLS-1$

	/**
	 * Memento passed to init; may be null, which makes the spinner fall back to its default of
	 * 100.
	 */
	IMemento previousState;

	/**
	 * Fetched once in the constructor and passed to every ExecHistReader built by _reload.
	 */
	private final ExecutionHistory execHist;

	/** Spinner for setting the maximum number of log entries retrieved. */
	Spinner sp_maxEntries;

	/**
	 * getAction returns null for any id not yet registered, so createActions has to run before
	 * code that reads from this map.
	 */
	private Map<String, IAction> actions = new HashMap<>();

	/**
	 * Created in createPartControl; the reload consumer, the actions and the listeners all read
	 * its viewer selection or set its input.
	 */
	WorkHistoryListUIComponent workHistoryList;

	/**
	 * Medium date with short time, used for timestamps that do not fall on today's local date.
	 */
	final DateTimeFormatter dataTimeFormatter;

	/**
	 * Short time only, used for timestamps on today's local date.
	 */
	final DateTimeFormatter dataTimeFormatter_today;

	/**
	 * Created in createPartControl, so _reload can only run once the part control exists.
	 */
	DisplayExecutor workHistoryReloader;

	private Form form;

	public WorkHistoryView() {
		// set the ExecutionHistory from the LocalExecutionService in the
		// activator
		LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();

		// The listener added here is removed again in dispose.
		execHist = lecService.getExecutionHistory();
		lecService.addActiveAgentListener(this);

		// This one locale drives both the message bundle and the two formatters below.
		Locale locale = lecService.getActiveAgent().getLocale();
		messages = WorkHistoryViewMessages.forLocale(locale);
		DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
		dataTimeFormatter = dtf.withLocale(locale);
		dtf = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
		dataTimeFormatter_today = dtf.withLocale(locale);
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Kept before super.init so the spinner, created later, can restore its saved value from
		// it.
		previousState = memento;
		super.init(site, memento);
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		// Written under the same "maxEntries" key that the spinner reads back when it is created.
		memento.putInteger("maxEntries", sp_maxEntries.getSelection());
	}

	@Override
	public void dispose() {
		// remove listeners, clean up things
		Activator.getDefault().getLocalExecutionClientService().removeActiveAgentListener(this);

		super.dispose();
	}

	/**
	 * Stores the given IAction{@literal s} by their id.
	 * <p>
	 * Should only be called once per IAction during instantiation of the view, as otherwise actions might be leaked.
	 * 
	 * @param action
	 *            The action to be stored.
	 */
	protected void registerAction(final IAction action) {
		// A second action with the same id replaces the first in the map.
		actions.put(action.getId(), action);
	}

	/**
	 * Returns the stored IAction identified by its id as String or <code>null</code>, if it does not exist.
	 * 
	 * @param actionId
	 *            Identifier of the requested IAction.
	 * @return The requested IAction or <code>null</code>.
	 */
	protected IAction getAction(final String actionId) {
		return actions.get(actionId);
	}

	@Override
	public void createPartControl(final Composite parent) {
		// The form and its heading host both the table and the toolbar that hookUpWithWorkbench
		// fills.
		FormToolkit toolkit = new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));
		form = toolkit.createForm(parent);
		toolkit.decorateFormHeading(form);

		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		// FillLayout makes the single list component take the whole form body.
		body.setLayout(new FillLayout());

		// Joins the UI display with the service's executor; _reload uses it to fetch entries and
		// deliver them back as a list.
		workHistoryReloader = new DisplayExecutor("Work history view reloader", parent.getDisplay(),
				Activator.getDefault().getLocalExecutionClientService().getExecutorService(), logger);

		workHistoryList = new WorkHistoryListUIComponent(body, SWT.NONE);
		// Keeps the View action enabled only while the first selected entry supports view-only
		// mode.
		workHistoryList.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (selectedWorkHistoryEntrySupportsViewOnly()) {
					getAction(ACTION_ID_VIEW).setEnabled(true);
				} else {
					getAction(ACTION_ID_VIEW).setEnabled(false);
				}
			}
		});

		// Must come after the list exists, because the actions read its selection. It must also
		// come before hookUpWithWorkbench and any selection event, because otherwise getAction
		// would return null there.
		createActions();

		// Runs the View action even when it is disabled; showWorkHistoryEntrySelection then
		// returns early for entries without view-only support.
		workHistoryList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				getAction(ACTION_ID_VIEW).run();
			}
		});

		hookUpWithWorkbench();

		// Reload (on the UI thread) for the first time.
		Display.getCurrent().asyncExec(new Runnable() {

			@Override
			public void run() {
				// Posted with asyncExec, so the first load runs after createPartControl returns
				// and reads the spinner value then.
				_reload();
			}
		});

		// Goes through the override below, which also writes the title into the form heading.
		setPartName(messages.getString("WHVTitle")); //$NON-NLS-1$
	}

	@Override
	protected void setPartName(final String partName) {
		super.setPartName(partName);
		form.setText(partName);
	}

	/**
	 * Registers the context menu of the workHistoryList at the site, adds the defined actions and the spinner for the maximum number of
	 * entries to the toolbar of the form and updates the toolbar
	 */
	private void hookUpWithWorkbench() {
		// Lets other contributions add to the list's context menu for this viewer.
		getSite().registerContextMenu(workHistoryList.getContextMenu(), workHistoryList.getColumnViewer());
		IToolBarManager toolBarManager = form.getToolBarManager();

		toolBarManager.add(getAction(ACTION_ID_VIEW));
		toolBarManager.add(getAction(ACTION_ID_SHOW_INSTANCE));
		toolBarManager.add(new Separator());
		toolBarManager.add(getAction(ACTION_ID_REFRESH));

		// Places the entry-limit spinner in the form toolbar; SWT creates its control when the
		// toolbar is built.
		ControlContribution cc_maxEntries = new ControlContribution("maxEntries") {
			@Override
			protected Control createControl(final Composite parent) {
				sp_maxEntries = new Spinner(parent, SWT.BORDER);
				// An SWT Spinner defaults to a maximum of 100 and clamps setSelection to its
				// range. Raising the limit first means a saved value such as 500 is restored as
				// 500, not 100.
				sp_maxEntries.setMaximum(99999);

				int maxEntries;

				// getInteger yields null when the key was never saved, as on the view's first
				// opening.
				if ((previousState != null) && (previousState.getInteger("maxEntries") != null)) {
					maxEntries = previousState.getInteger("maxEntries");
				} else {
					maxEntries = 100;
				}
				sp_maxEntries.setSelection(maxEntries);

				// Reloads only on default selection, such as pressing Enter, so changing the value
				// with the arrows does not fetch the history each time.
				sp_maxEntries.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetDefaultSelected(final SelectionEvent e) {
						reload();
					}

				});
				return sp_maxEntries;
			}
		};
		toolBarManager.add(cc_maxEntries);

		form.updateToolBar();
	}

	private void createActions() {
		// create all actions
		registerAction(new RefreshAction());
		registerAction(new ViewAction());
		registerAction(new ShowInstanceActionFromWorkHistory());

	}

	/**
	 * Passing the focus request to the viewer's control.
	 *
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		// Gives the focus to the list component.
		workHistoryList.setFocus();
	}

	/**
	 * Reloads the displayed work history data. Calls _reload while making sure, that it is done on the UI thread.
	 * 
	 * @see #_reload()
	 */
	public void reload() {
		// A non-null current Display means the caller is already on the UI thread. Otherwise
		// syncExec blocks the caller until the UI thread has reloaded, and with no site nothing
		// happens.
		if (Display.getCurrent() != null) {
			_reload();
		} else if (getSite() != null) {
			getSite().getShell().getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					_reload();

				}
			});
		}
	}

	/**
	 * Reloads the displayed work history data. Should only be called on the UI thread.
	 */
	void _reload() {
		// Start time in nanoseconds for the PERFLOG duration below.
		long start = System.nanoTime();
		String msg = String.format("PERFLOG: Start _reload at %,d.", start);
		logger.fine(msg);

		LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
		SessionToken session = lecService.getSessionToken();
		RichAgent activeAgent = lecService.getActiveAgent();
		// Takes a snapshot of the session, the agent and the spinner limit at call time; a later
		// spinner change needs another reload.
		ExecHistReader producer = new ExecHistReader(session, activeAgent, execHist, sp_maxEntries.getSelection());
		// Results replace the table input; a failure is reported as an error status with the
		// localized data-source message.
		ConsumingRunnable<List<WorkHistoryEntry>, ? super DataSourceException> consumer = new ConsumingRunnable<List<WorkHistoryEntry>, Exception>() {

			@Override
			public void consumeResult(final List<WorkHistoryEntry> result) {
				workHistoryList.setInput(result);
			}

			@Override
			public void consumeException(final Exception e) {
				String msg = messages.getString("WHVDataSrcErrMsg");
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
			}
		};
		// Hands the producer and consumer to the reloader; the timing below spans this whole call.
		workHistoryReloader.runSynchronously(producer, consumer);
		// Converts the elapsed nanoseconds to milliseconds by integer division, for example
		// 2,500,000,000 ns gives 2,500 ms. The finish time and the duration each read nanoTime
		// separately.
		msg = String.format("PERFLOG: Finish _reload at %,d (in %,d milli seconds).", System.nanoTime(), ((System.nanoTime() - start) / (1000000)));
		logger.fine(msg);
	}

	/**
	 * Reloads the work history if there is a new active agent.
	 * 
	 */
	@Override
	public void activeAgentChanged(RichAgent oldAgent, SessionToken oldSession, RichAgent newAgent, SessionToken newSession) {
		// A null new agent leaves the current table contents in place.
		if (newAgent != null) {
			reload();
		}
	}

	/**
	 * Shows the first selected work history entry by starting its activity in VIEW_ONLY mode, if the entry supports this.
	 */
	void showWorkHistoryEntrySelection() {
		IStructuredSelection selection = (IStructuredSelection) workHistoryList.getColumnViewer().getSelection();

		//get first selected workHistoryEntry
		WorkHistoryEntry entry = (WorkHistoryEntry) selection.getFirstElement();

		// Checks for an empty selection before asking the entry for view-only support; the cast
		// above yields null in that case.
		if ((selection.getFirstElement() == null) || (!entry.getSupportViewOnly())) {
			//Do nothing
			return;
		}

		UUID instanceLogID = entry.getInstanceLogID();
		int nodeID = entry.getNodeID();
		int iteration = entry.getNodeIteration();
		URI[] executionManagerURIs = entry.getExecutionManagerURIs();

		// Only the ids and execution manager URIs of the entry are passed on; the instance is
		// looked up again from them.
		showWorkHistoryEntry(instanceLogID, nodeID, iteration, executionManagerURIs);
	}

	/**
	 * Finds the process manager for the instance log id, maps that log id to the logical instance
	 * id and loads the instance. It then reads the node's executable process and, if that is a
	 * view-only Activity, starts it in VIEW_ONLY mode.
	 */
	void showWorkHistoryEntry(final UUID instanceLogID, final int nodeID, final int iteration, final URI[] executionManagerURIs) {
		LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();

		SessionToken session = lecService.getSessionToken();

		try {

			ProcessManager pm = lecService.getProcessManagerForInstanceLogId(executionManagerURIs, instanceLogID);
			UUID instanceID = null;
			InstanceManager im = null;

			// With no process manager, instanceID stays null and the not-found error below is
			// shown.
			if (pm != null) {
				im = pm.getInstanceManager();
				instanceID = im.getLogicalInstanceID(session, instanceLogID);
			}

			if (instanceID == null) {
				// The message pattern gets the instance log id as its argument.
				String msg = String.format(messages.getString("WHVInstNotFoundErrMsg"), instanceLogID);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, null);
				return;
			}

			// im is non-null here because instanceID can only be set after a process manager was
			// found.
			Instance instance = im.getInstance(session, instanceID);

			Node node = instance.getTemplate().getNode(nodeID);
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

			boolean supportsViewOnly = false;

			// Any other executable process kind leaves supportsViewOnly false, and then the method
			// does nothing further.
			if (ebp instanceof Activity) {
				supportsViewOnly = ((Activity) ebp).supportsViewOnly();
			}

			if (supportsViewOnly) {

				// The reference combines the process type, the instance ids and base template with
				// this node, iteration and the execution manager URIs.
				final EBPInstanceReference activity = lecService.getProcessModelFactory().createEBPInstanceReference(ebp.getType(), instance.getID(),
						instance.getLogID(), instance.getBaseTemplateID(), nodeID, iteration, executionManagerURIs);

				// Starting runs on the service's executor, away from the UI thread.
				lecService.getExecutorService().execute(new Runnable() {
					// Resolved on the calling thread when the runnable is created, so failures
					// there reach the RuntimeException handler below.
					final ActivityStarting activityStarting = lecService.getActivityStarting(activity);

					@Override
					public void run() {
						try {
							// Each checked start failure is reported as an error status with an
							// empty message.
							activityStarting.startActivity(session, activity, ProcessConstants.ExecutionMode.VIEW_ONLY);
						} catch (InvalidActivityStateException e) {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "", e);
						} catch (InvalidInstanceStateException e) {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "", e);
						} catch (WrongAgentException wae) {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "", wae);
						} catch (AgentUnknownException aue) {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "", aue);
						}
					}
				});
			}

		} catch (RuntimeException ex) {
			// Only covers the lookups on the calling thread; exceptions thrown later inside the
			// executor's run are not seen here.
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "", ex);
		}
	}

	/**
	 * Determines if the first selected work history entry supports the execution of ExecutableBusinessProcess in VIEW_ONLY mode
	 * 
	 * @return <code>true</code> if and only if the first selected work history entry supports the execution of ExecutableBusinessProcess in VIEW_ONLY mode
	 */
	boolean selectedWorkHistoryEntrySupportsViewOnly() {
		// Same first-element rule as showWorkHistoryEntrySelection, so the View action's enabled
		// state matches what it will do.
		IStructuredSelection selection = (IStructuredSelection) workHistoryList.getColumnViewer().getSelection();
		//get first selected workHistoryEntry
		WorkHistoryEntry entry = (WorkHistoryEntry) selection.getFirstElement();

		if (entry == null) {
			return false;
		}

		// Read from the entry itself, so the instance is not loaded.
		return entry.getSupportViewOnly();
	}

	/**
	 * Action to refresh (reload) workHistory.
	 *
	 */
	class RefreshAction extends Action {
		/**
		 * run calls _reload directly, because actions run on the UI thread.
		 */
		public RefreshAction() {
			super(messages.getString("Action.Refresh"), Images.getDescriptor("/images/action_refreshWorkHistory.png")); //$NON-NLS-1$
			this.setId(ACTION_ID_REFRESH);
		}

		@Override
		public void run() {
			_reload();
		}
	} // class RefreshAction

	/**
	 * Action to start selected executableBusinessProcess of the selected entry (in VIEW_ONLY mode)
	 * 
	 */
	class ViewAction extends Action {
		/**
		 * Labelled with the localized "Action.ShowEntry" text and its own icon.
		 */
		public ViewAction() {
			super(messages.getString("Action.ShowEntry"), Images.getDescriptor("/images/action_viewWorkHistoryEntry.png")); //$NON-NLS-1$ 

			this.setId(ACTION_ID_VIEW);
		}

		@Override
		public void run() {
			showWorkHistoryEntrySelection();
		}

	} // class ViewAction

	/**
	 * Opens the process instance of the first selected entry. The instance is looked up through
	 * the process manager of the service viewed as AdministrationService, not through the
	 * URI-based lookup that showWorkHistoryEntry uses.
	 */
	class ShowInstanceActionFromWorkHistory extends Action {
		public ShowInstanceActionFromWorkHistory() {
			super(messages.getString("Action.ShowInstance"), Images.getDescriptor("/images/action_viewInstance.png")); //$NON-NLS-1

			this.setId(ACTION_ID_SHOW_INSTANCE);
		}

		@Override
		public void run() {
			IStructuredSelection selection = (IStructuredSelection) workHistoryList.getColumnViewer().getSelection();
			//get first selected workHistoryEntry
			WorkHistoryEntry entry = (WorkHistoryEntry) selection.getFirstElement();

			// An empty selection leaves the action without effect.
			if (entry == null) {
				//Do nothing
				return;
			}

			UUID instanceLogID = entry.getInstanceLogID();
			URI[] executionManagerURIs = entry.getExecutionManagerURIs();

			LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
			SessionToken session = lecService.getSessionToken();
			// The service is cast to AdministrationService to reach its process manager.
			InstanceManager instanceManager = ((AdministrationService) lecService).getProcessManager().getInstanceManager();
			UUID instanceID = instanceManager.getLogicalInstanceID(session, instanceLogID);
			// A null id means the log id could not be mapped to an instance; the error then
			// carries both a title and the formatted message.
			if (instanceID != null) {
				Instance instance = instanceManager.getInstance(session, instanceID);
				Action action = new ShowInstanceAction(instance, executionManagerURIs);
				action.run();
			} else {
				String title = messages.getString("WHVInstNotFoundErrTitle");
				String msg = String.format(messages.getString("WHVInstNotFoundErrMsg"), instanceLogID);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), title, msg, null);
			}

		}

	}

	/**
	 * List UI-component for the work history entries.
	 * 
	 */
	class WorkHistoryListUIComponent extends FilteredListUIComponent {

		/**
		 * FULL_SELECTION is added to the caller's style so that a click selects the whole row.
		 */
		public WorkHistoryListUIComponent(final Composite parent, final int style) {
			super(parent,
					style | SWT.FULL_SELECTION,
					new FilterProvider() {

						String[] columns = new String[] { "instanceName", "nodeName", "templateName" };

						@Override
						public ViewerFilter getFilter(final String searchString, final String searchKey) {

							// Pattern.quote makes the search text literal, for example "a.b"
							// matches only a real dot, and the surrounding ".*" turns matches()
							// into a substring test. With CASE_INSENSITIVE, "inv" matches "Invoice
							// Approval".
							String patternString = ".*" + Pattern.quote(searchString) + ".*";
							// A single Matcher is built per filter and reset for every field
							// checked.
							final Matcher matcher = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE).matcher("");

							return new ViewerFilter() {

								@Override
								public boolean select(final Viewer viewer, final Object parentElement, final Object element) {

									WorkHistoryEntry entry = (WorkHistoryEntry) element;

									// Checks template, instance and node names in that order and
									// skips null ones; an entry with no matching name is hidden.
									if ((entry.getTemplateName() != null) && matcher.reset(entry.getTemplateName()).matches()) {
										return true;
									}

									if ((entry.getInstanceName() != null) && matcher.reset(entry.getInstanceName()).matches()) {
										return true;
									}

									if ((entry.getNodeName() != null) && matcher.reset(entry.getNodeName()).matches()) {
										return true;
									}

									return false;

								}
							};
						}

					});
		}

		@Override
		protected void fillContextMenu(MenuManager contextMenu) {
			super.fillContextMenu(contextMenu);
			// Adds a separator group at the start of "additions" and puts the View and Show
			// Instance actions in it.
			contextMenu.prependToGroup("additions", new Separator("workHistoryEntry"));
			contextMenu.appendToGroup("workHistoryEntry", getAction(ACTION_ID_VIEW));
			contextMenu.appendToGroup("workHistoryEntry", getAction(ACTION_ID_SHOW_INSTANCE));
		}

		@Override
		protected void registerColumns() {
			String columnKey = "icon";

			// An image-only column: it has no header text and no cell text, and shows an icon just
			// for entries that support view-only mode.
			registerColumn(columnKey, "", SWT.LEFT, false, true, new ColumnData(), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					return null;
				}

				@Override
				public Image getImage(final Object element) {

					WorkHistoryEntry entry = (WorkHistoryEntry) element;

					if (entry.getSupportViewOnly()) {
						return de.bellero.adept2.ui.workhistoryview.Activator.getDefault().getImage(Images.class, "/images/table_supportsViewOnly.png");
					} else {
						return null;
					}
				}
			}, null, null);

			columnKey = "activationTime";
			// Right-aligned timestamp column, sorted numerically by activation time.
			registerColumn(columnKey, messages.getString(columnKey), SWT.RIGHT, new ColumnData(), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					WorkHistoryEntry entry = (WorkHistoryEntry) element;

					// Epoch milliseconds are shown in the system time zone. An entry from 09:15
					// today shows only the short time, while one from yesterday also shows the
					// date.
					Instant i = Instant.ofEpochMilli(entry.getActivationTime());
					LocalDateTime actTime = LocalDateTime.ofInstant(i, ZoneId.systemDefault());
					// Taken for each cell, so "today" follows the clock at render time.
					LocalDateTime now = LocalDateTime.now();

					DateTimeFormatter f;
					if (actTime.toLocalDate().equals(now.toLocalDate())) {
						f = dataTimeFormatter_today;
					} else {
						f = dataTimeFormatter;
					}

					return f.format(actTime);
				}
			}, new ColumnComparator() {

				@Override
				protected int compareAscending(final ColumnViewer viewer, final Object e1, final Object e2) {
					WorkHistoryEntry entry1 = (WorkHistoryEntry) e1;
					WorkHistoryEntry entry2 = (WorkHistoryEntry) e2;

					// The sign of the difference orders the entries, for example 1000 minus 3000
					// gives -2000, which becomes -1, so the earlier entry sorts first.
					return Long.signum(entry1.getActivationTime() - entry2.getActivationTime());
				}
			});

			columnKey = "completionTime";
			registerColumn(columnKey, messages.getString(columnKey), SWT.RIGHT, new ColumnData(), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					WorkHistoryEntry entry = (WorkHistoryEntry) element;

					// Same rule as the activation column: the short time for today, otherwise date
					// and time.
					Instant i = Instant.ofEpochMilli(entry.getCompletionTime());
					LocalDateTime complTime = LocalDateTime.ofInstant(i, ZoneId.systemDefault());
					LocalDateTime now = LocalDateTime.now();

					DateTimeFormatter f;
					if (complTime.toLocalDate().equals(now.toLocalDate())) {
						f = dataTimeFormatter_today;
					} else {
						f = dataTimeFormatter;
					}

					return f.format(complTime);
				}
			}, new ColumnComparator() {

				@Override
				protected int compareAscending(final ColumnViewer viewer, final Object e1, final Object e2) {
					WorkHistoryEntry entry1 = (WorkHistoryEntry) e1;
					WorkHistoryEntry entry2 = (WorkHistoryEntry) e2;

					// Orders by completion time with the same sign-of-difference rule as the
					// activation column.
					return Long.signum(entry1.getCompletionTime() - entry2.getCompletionTime());
				}
			});

			columnKey = "instanceName";
			// Has no comparator of its own, as do the node and template name columns.
			registerColumn(columnKey, messages.getString(columnKey), SWT.LEFT, new ColumnData(1f), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					WorkHistoryEntry entry = (WorkHistoryEntry) element;
					return entry.getInstanceName();
				}

			}, null);

			columnKey = "nodeName";
			registerColumn(columnKey, messages.getString(columnKey), SWT.LEFT, new ColumnData(1f), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					WorkHistoryEntry entry = (WorkHistoryEntry) element;
					return entry.getNodeName();
				}

			}, null);

			columnKey = "iteration";
			registerColumn(columnKey, messages.getString(columnKey), SWT.RIGHT, new ColumnData(), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					WorkHistoryEntry entry = (WorkHistoryEntry) element;
					// Shown as plain decimal text.
					return Integer.toString(entry.getNodeIteration());
				}
			}, new ColumnComparator() {

				@Override
				protected int compareAscending(final ColumnViewer viewer, final Object e1, final Object e2) {
					WorkHistoryEntry entry1 = (WorkHistoryEntry) e1;
					WorkHistoryEntry entry2 = (WorkHistoryEntry) e2;
					// Integer difference, for example iteration 2 against 5 gives -3, so 2 sorts
					// first.
					return entry1.getNodeIteration() - entry2.getNodeIteration();
				}
			});

			columnKey = "templateName";
			registerColumn(columnKey, messages.getString(columnKey), SWT.LEFT, new ColumnData(1f), new ColumnLabelProvider() {

				@Override
				public String getText(final Object element) {
					WorkHistoryEntry entry = (WorkHistoryEntry) element;
					return entry.getTemplateName();
				}

			}, null);

			// Installed after every column is registered.
			setDefaultColumnComparator(new LabelColumnComparator());
		}
	} // class WorkHistoryListUIComponent

	@Override
	public String getID() {
		return WorkHistoryView.ID;
	}

	@Override
	public String getLinkText(final Locale locale) {
		// The locale argument is not used; the text comes from the bundle chosen in the
		// constructor.
		return messages.getString("WHVLinkLabel"); //$NON-NLS-1$
	}

	@Override
	public String getLinkImage() {
		// Resource path of the link icon.
		return "/images/extraview/completedtasks.png"; //$NON-NLS-1$
	}

	@Override
	public BelleRoViewPart getViewPart() {
		// The view is its own view part.
		return this;
	}

	@Override
	public void linkActivated(final TypedEvent event) {
		// Activating the link reloads the history, marshalled onto the UI thread by reload.
		reload();
	}

	@Override
	public boolean isVisible() {
		// The link is always reported as visible.
		return true;
	}

}
