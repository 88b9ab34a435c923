package de.bellero.adept2.ui.instanceview;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.events.SelectedInstanceChangedEvent;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.instanceview.actions.InstanceReloadAction;
import de.bellero.adept2.ui.instanceview.actions.ZoomAction;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.ProcessEditPartFactory;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.InstanceViewMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view that draws one process instance as a graph and keeps it current through
 * update-manager events, an optional timed refresh and a manual reload action. Several copies can
 * be open at once through ID_WILDCARD; each copy is told apart by its secondary id.
 */
@SuppressWarnings({ "unused" })
public class InstanceView extends ViewPart
		implements ISelectionChangedListener, ChangeListener, SelectedGUIElementChangedListener, MouseListener,
		ISaveablePart, IPerspectiveListener2, ControlListener {

	public final static String ID = "de.bellero.adept2.ui.instanceview.InstanceView";

	/**
	 * Default refresh interval in seconds (for initialisation after creation of
	 * the view).
	 */
	private static final int DEFAULT_SECONDS = 5;

	/**
	 * View id wildcard to allow this view to be opened multiple times into the
	 * same area of the perspective.
	 */
	public static final String ID_WILDCARD = ID + ":*";

	protected final Logger logger;

	protected GraphicalViewer viewer;
	private final UpdateManager updateManager;

	// label for the instance status
	private Label lblState;

	protected Text txtSeconds;

	// helper variables used by auto-refresh task
	protected long timeLeft = 0;
	protected Timer timer = new Timer();
	// A cancelled TimerTask cannot be scheduled again, so enableAutoRefresh always creates a fresh
	// task. This first instance only exists so that disableAutoRefresh has something to cancel.
	protected TimerTask task = new AutoRefreshTask();
	protected ProgressBar refreshProgressBar;
	UISettings uiSettings;
	PropertyChangeListener uiSettingsListener;
	// Null means no instance is shown; the getters below then return null.
	Instance visualisedInstance = null;
	private InstanceStatus instanceStatus;
	private boolean autoZoom; // is instance auto zoom on?
	String autoZoomLevel; // current zoom level (relative to FIT_ALL)
	SelectionManager selectionManager;

	// the hidden attribute indicates whether the view is currently in a non
	// visible state (Fast view)
	private boolean hidden = false;

	MenuManager contextMenuManager;

	List<ZoomAction> zoomActions = new ArrayList<ZoomAction>();

	URI[] executionManagerURIs;

	Label lblRefresh;

	private InstanceManager instanceManager;

	private Messages messages;

	public InstanceView() {
		logger = LoggerTools.getLogger(this);
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		updateManager = admService.getUpdateManager();
		// createPartControl registers this view with the GUI listeners again; dispose removes it
		// only once.
		admService.addGUIListener(this);

		instanceManager = admService.getProcessManager().getInstanceManager();
		Locale locale = admService.getActiveAgent().getLocale();
		messages = InstanceViewMessagesLoader.forLocale(locale);
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);

		getSite().getWorkbenchWindow().addPerspectiveListener(this);
	}

	@Override
	public void createPartControl(Composite parent) {

		GridData gridData;

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(layout);

		// Refresh label in upper left corner
		lblRefresh = new Label(container, SWT.NONE);
		lblRefresh.setText(getRefreshTimeText());
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		lblRefresh.setLayoutData(gridData);

		// instance status label
		lblState = new Label(container, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		lblState.setLayoutData(gridData);

		Composite topRightBarContainer = new Composite(container, SWT.NONE);
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		topRightBarContainer.setLayoutData(gridData);
		GridLayout topRightLayout = new GridLayout(5, false);
		topRightLayout.marginWidth = 0;
		topRightLayout.marginHeight = 0;
		topRightBarContainer.setLayout(topRightLayout);

		// insert Auto-refresh checkbox and the field containing the refresh
		// time in seconds
		final Button autoRefresh = new Button(topRightBarContainer, SWT.CHECK);
		autoRefresh.setText(messages.getString("IVAutorefresh"));
		autoRefresh.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (autoRefresh.getSelection()) {
					enableAutoRefresh();
					// The field is locked while the timer runs because the progress bar maximum
					// was taken from it when the timer was enabled.
					txtSeconds.setEnabled(false);
				} else {
					txtSeconds.setEnabled(true);
					disableAutoRefresh();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		txtSeconds = new Text(topRightBarContainer, SWT.NONE);
		// The leading space is harmless because getDisplayedRefreshTime trims before parsing, so "
		// 5" reads as 5.
		txtSeconds.setText(" " + DEFAULT_SECONDS);

		Label lblSeconds = new Label(topRightBarContainer, SWT.NONE);
		lblSeconds.setText(messages.getString("IVSecondAbbr"));

		refreshProgressBar = new ProgressBar(topRightBarContainer, SWT.HORIZONTAL);
		refreshProgressBar.setMinimum(0);
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gridData.widthHint = 40;
		refreshProgressBar.setLayoutData(gridData);

		// container for the process graph
		Composite instanceContainer = new Composite(container, SWT.DOUBLE_BUFFERED);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		instanceContainer.setLayoutData(gridData);
		instanceContainer.setLayout(new FillLayout());

		viewer = new ScrollingGraphicalViewer();
		uiSettings = new UISettings(viewer);
		uiSettingsListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only these settings change the figures, the hidden nodes or the orientation, so
				// only they rebuild the graph; other settings changes leave it as it is.
				if (evt.getPropertyName().equals("FigureProvider")
						|| evt.getPropertyName().equals("EditorHiddenNodesVisiblePreference")
						|| evt.getPropertyName().equals("GraphOrientationPreference")) {

					reloadInstance(getInstance());
				}
			}
		};
		uiSettings.addUIListener(uiSettingsListener);

		viewer.createControl(instanceContainer);
		// enable the white background for the instance view
		Color white = container.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		viewer.getControl().setBackground(white);
		viewer.getControl().addControlListener(this);

		contributeToActionBars();
		Activator.getDefault().getAdministrationService().addGUIListener(this);

		// handling of the selection
		selectionManager = new SelectionManager(viewer, null, null, uiSettings);
		getSite().setSelectionProvider(selectionManager);

		viewer.getControl().addMouseListener(this);

		// Create Menuemanager and set the context menu
		contextMenuManager = new MenuManager(messages.getString("IVMenu"), ID);
		viewer.getControl().setMenu(contextMenuManager.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(contextMenuManager, selectionManager);

		// Context menu Display options
		contextMenuManager.add(new Separator("additions"));
		contextMenuManager.add(new Action(messages.getString("IVDisplayOptions")) {
			@Override
			public void run() {
				uiSettings.showConfigDialog(getSite().getShell());
			}
		});

		// dispose removes this listener with the same null first argument; keep both calls in
		// sync.
		updateManager.addListener(null, this);
	}

	/**
	 * Sets the instance to visualise.
	 *
	 * @param instance
	 *            The instance.
	 */
	public void setInstance(Instance instance) {

		// This keeps the instance as passed in. The localised view created below is used only for
		// the title and the edit parts.
		visualisedInstance = instance;
		instanceStatus = null;

		// if no instance is given, nothing to do
		if (instance != null) {
			AdministrationService admService = Activator.getDefault().getAdministrationService();
			SessionToken session = admService.getSessionToken();
			// The status is fetched before localising, using the instance's own ID.
			instanceStatus = instanceManager.getInstanceStatus(session, instance.getID());

			lblState.setText(getInstanceStatusText());

			instance = admService.getLocalisationFactory().createLocalisedView(Instance.class, instance,
					uiSettings.getLocale());

			String name = String.format("%s (%s)", instance.getName(), instance.getID());
			if (instance.getParentEBPReference() != null) {
				name = String.format(messages.getString("IVSubprocessOf"), name,
						instance.getParentEBPReference().getInstanceID());
			}
			setPartName(name);
			lblRefresh.setText(getRefreshTimeText());

			ProcessEditPartFactory factory = new ProcessEditPartFactory(updateManager, uiSettings, instance.getTemplate(),
					instance);

			viewer.setEditPartFactory(factory);
			viewer.setContents(instance.getTemplate());
			// Scrolls so that the start node is visible after the contents change.
			viewer.reveal((EditPart) viewer.getEditPartRegistry().get(instance.getTemplate().getStartNode()));
		}
	}

	/**
	 * Returns the text representation of the current refresh time.
	 *
	 * @return The text representation of the current refresh time.
	 */
	String getRefreshTimeText() {
		String last_refresh = String.format(messages.getString("IVLastRefreshAt"), Calendar.getInstance().getTime().toString());
		return last_refresh;
	}

	/**
	 * Returns the text representation of the current instance status.
	 *
	 * @return The text representation of the current instance status
	 */
	String getInstanceStatusText() {
		String ret = "";
		if (instanceStatus != null) {
			ret = String.format(messages.getString("IVExecutionState"), messages.getString(instanceStatus.getExecutionStatus().name()));
			// Padding keeps the status text apart from the neighbouring labels in the top bar.
			ret = String.format("     %s     ", ret);
		}
		return ret;
	}

	public void setExecutionManagerURIs(URI[] uris) {
		executionManagerURIs = uris;
	}

	public URI[] getExecutionManagerURIs() {
		if (executionManagerURIs != null) {
			return executionManagerURIs;
		}
		// Falls back to the administration service's execution manager when no URIs were set
		// explicitly.
		return Activator.getDefault().getAdministrationService().getExecutionManager().getURIs();
	}

	/**
	 * Reloads the view with the given instance and its current status.
	 *
	 */
	public void reloadInstance(Instance instance) {
		lblRefresh.setText(getRefreshTimeText());
		String name = String.format("%s (%s)", instance.getName(), instance.getID());
		if (instance.getParentEBPReference() != null) {
			name = String.format(messages.getString("IVSubprocessOf"), name, instance.getParentEBPReference().getInstanceID());
		}
		setPartName(name);

		ProcessEditPartFactory factory = new ProcessEditPartFactory(updateManager, uiSettings, instance.getTemplate(), instance);
		viewer.setEditPartFactory(factory);
		viewer.setContents(instance.getTemplate());
		visualisedInstance = instance;

		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		instanceStatus = instanceManager.getInstanceStatus(session, instance.getID());
		lblState.setText(getInstanceStatusText());
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
		if (visualisedInstance != null) {
			Activator.getDefault().getAdministrationService()
					.guiSelectionChanged(new SelectedInstanceChangedEvent(getInstanceID(), this));
		}
	}

	/**
	 * We fill the local tool bar and the zoom options in the pull-down list
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		fillLocalPulldown(bars.getMenuManager());
		bars.updateActionBars();
	}

	/**
	 * Configures the zoom menu options
	 *
	 * @param manager
	 */
	private void fillLocalPulldown(IMenuManager manager) {

		ArrayList<ZoomAction> actions = new ArrayList<ZoomAction>();

		actions.add(new ZoomAction(this, messages.getString("IVZoomFitWidth"), messages.getString("IVZoomWidth"),
				ZoomManager.FIT_WIDTH, null, IAction.AS_CHECK_BOX));
		actions.add(new ZoomAction(this, messages.getString("IVZoomFitHeight"),
				messages.getString("IVZoomHeight"), ZoomManager.FIT_HEIGHT, null, IAction.AS_CHECK_BOX));
		actions.add(new ZoomAction(this, messages.getString("IVZoomFit"), messages.getString("IVZoomWindow"),
				ZoomManager.FIT_ALL, null, IAction.AS_CHECK_BOX));

		// Toggles locking of the stored zoom level. This action is kept out of zoomActions, so
		// uncheckZoomActions never clears it.
		manager.add(new ZoomAction(this, messages.getString("IVLockZoom"), messages.getString("IVRetainZoomLevel"), null, null, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				InstanceView.this.setAutoZoom(!InstanceView.this.getAutoZoom());
				this.setChecked(InstanceView.this.getAutoZoom());
			}
		});

		for (ZoomAction action : actions) {
			manager.add(action);
			zoomActions.add(action);
		}
	}

	/**
	 * On creation of the new view the local tool bar gets filled with the
	 * action instances.
	 *
	 * @param manager
	 */
	private void fillLocalToolBar(IToolBarManager manager) {

		ImageDescriptor imageDescriptor;
		// The icon depends on the running product; only the client product uses the refresh icon.
		if ("de.bellero.adept2.app.client.ClientProduct".equals(Platform.getProduct().getId())) {
			imageDescriptor = Actions.getDescriptor("/images/actions/refresh.png");
		} else {
			imageDescriptor = Misc.getDescriptor("/images/misc/recycle.gif");
		}
		manager.add(new InstanceReloadAction(this, messages.getString("IVManualReload"), "", imageDescriptor));

		ZoomAction zoomIn = new ZoomAction(this, "", messages.getString("IVZoomIn"), null,
				Misc.getDescriptor("/images/misc/plus.gif"), IAction.AS_PUSH_BUTTON) {
			@Override
			public void zoom() {
				ZoomManager zoomManager = (ZoomManager) InstanceView.this.viewer.getProperty(ZoomManager.class.toString());

				zoomManager.zoomIn();
				// A null level turns doAutoFit into a no-op, so a resize or refresh does not undo
				// a manual zoom step.
				InstanceView.this.autoZoomLevel = null; // make sure that the
														// zoom manager does not
														// reset the zoom level
			}
		};

		ZoomAction zoomOut = new ZoomAction(this, "", messages.getString("IVZoomOut"), null,
				Misc.getDescriptor("/images/misc/minus.gif"), IAction.AS_PUSH_BUTTON) {
			@Override
			public void zoom() {
				ZoomManager zoomManager = (ZoomManager) InstanceView.this.viewer.getProperty(ZoomManager.class.toString());

				zoomManager.zoomOut();
				InstanceView.this.autoZoomLevel = null; // make sure that the
														// zoom manager does not
														// reset the zoom level
			}
		};

		zoomActions.add(zoomIn);
		zoomActions.add(zoomOut);

		manager.add(zoomIn);
		manager.add(zoomOut);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent arg0) {

	}

	/**
	 * Returns true if an instance was set before.
	 *
	 * @return true if an instance was set before, false otherwise.
	 */
	public boolean isInstanceSet() {
		if (visualisedInstance != null) {
			return true;
		}
		return false;
	}

	// remove listeners from UpdateManager, AdminService and UISettings upon
	// closing
	@Override
	public void dispose() {

		// remove reload timer
		timer.cancel();
		// Cancelling the timer also stops any scheduled AutoRefreshTask.
		timer = null;
		// unset contents
		visualisedInstance = null;

		// remove listeners so that this object can be garbage-collected
		updateManager.removeListener(null, this);
		uiSettings.removeUIListener(uiSettingsListener);
		Activator.getDefault().getAdministrationService().removeGUIListener(this);
		getSite().getWorkbenchWindow().removePerspectiveListener(this);

		super.dispose();
	}

	/**
	 * Fires the zoom manager so the current zoom mode is applied again.
	 */
	void doAutoFit() {
		// This does nothing unless locking is on and a fit level was chosen. Manual zoom in and
		// zoom out clear the level.
		if (autoZoom && autoZoomLevel != null) {
			ZoomManager zoom = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
			zoom.setZoomAsText(autoZoomLevel);
		}
	}

	/**
	 * Turn automatic fit mode on or off
	 *
	 * @param enabled
	 *            true to make the view lock the current zoom level; false to
	 *            allow user zooming
	 */
	public void setAutoZoom(boolean enabled) {
		autoZoom = enabled;
		doAutoFit();
	}

	/**
	 * @return true if automatic zooming is enabled; false otherwise
	 */
	public boolean getAutoZoom() {
		return autoZoom;
	}

	/**
	 * Stores the given zoom level and applies it to the viewer.
	 *
	 * @param zoomLevel
	 */
	public void setZoomLevel(String zoomLevel) {
		autoZoomLevel = zoomLevel;

		ZoomManager zoom = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
		zoom.setZoomAsText(autoZoomLevel);
	}

	@Override
	public void propertyChange(de.bellero.adept2.core.updatemanager.PropertyChangeEvent event) {

		// Update-manager events may arrive off the display thread, so the reload and the label
		// updates are posted to it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				(new InstanceReloadAction(InstanceView.this, "", "", null)).run();
				// The view may have been closed between posting and running, so disposed widgets
				// are skipped.
				if (InstanceView.this.lblRefresh.isDisposed()) {
					return;
				}
				InstanceView.this.lblRefresh.setText(getRefreshTimeText());

				if (InstanceView.this.lblState.isDisposed()) {
					return;
				}
				InstanceView.this.lblState.setText(getInstanceStatusText());

				// attempt to redraw the view if modifications changed the
				// visible model
				doAutoFit();
			}
		});
	}

	public UUID getInstanceID() {
		UUID ret = null;
		if (isInstanceSet()) {
			ret = visualisedInstance.getID();
		}
		return ret;
	}

	public Instance getInstance() {
		Instance ret = null;
		if (isInstanceSet()) {
			ret = visualisedInstance;
		}
		return ret;
	}

	/**
	 * Return the Instancestatus or null if none is set.
	 *
	 * @return Instancestatus or null
	 */
	public InstanceStatus getInstanceStatus() {
		InstanceStatus ret = null;
		if (isInstanceSet()) {
			ret = instanceStatus;
		}
		return ret;
	}

	@Override
	public void guiSelectionChanged(SelectedGUIElementChangedEvent event) {

		UUID instanceID = null;
		// We want to change the selected Instnce
		if (event instanceof SelectedInstanceChangedEvent) {
			SelectedInstanceChangedEvent instanceEvent = (SelectedInstanceChangedEvent) event;

			if (instanceEvent.getSource() != this) {
				instanceID = instanceEvent.getInstanceID();
			}
		}
		// We want to selct the parent instance of a Subprocess
		if (event instanceof SelectedEBPChangedEvent) {
			SelectedEBPChangedEvent activityEvent = (SelectedEBPChangedEvent) event;
			if ((activityEvent.getSource() != this) && activityEvent.getElement() != null) {
				instanceID = activityEvent.getElement().getInstanceID();
			}
		}

		// If we have something to do
		if (instanceID != null) {
			// And its for this instance and this instance is not a hidden one
			// in a fast view
			if (instanceID.equals(getInstanceID()) && !this.hidden) {
				// bring it to front
				lblRefresh.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						try {
							// Another check if the site is not disposed
							if (getSite() != null && getSite().getPage() != null && getViewSite() != null) {
								// VIEW_VISIBLE brings the view forward without activating it. The
								// secondary id picks this copy among several views with the same
								// ID.
								getSite().getPage().showView(getViewSite().getId(), getViewSite().getSecondaryId(),
										IWorkbenchPage.VIEW_VISIBLE);
							}
						} catch (PartInitException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	protected void enableAutoRefresh() {
		timeLeft = getDisplayedRefreshTime();
		task = new AutoRefreshTask();
		// With no delay and a one-second period, the first tick runs at once. With 5 seconds,
		// ticks at 0, 1, 2, 3 and 4 s leave 4, 3, 2, 1, 0, so the reload fires about 4 s after
		// enabling.
		timer.scheduleAtFixedRate(task, 0, 1000);
		refreshProgressBar.setMaximum((int) timeLeft);
		refreshProgressBar.setSelection(0);
	}

	protected void disableAutoRefresh() {
		task.cancel();
		// Shows a full bar while the timed refresh is off.
		refreshProgressBar.setSelection(refreshProgressBar.getMaximum());
	}

	/**
	 * Determines which refresh time is currently selected by the user.
	 *
	 * @return the number of seconds till the next refresh occurs
	 */
	protected int getDisplayedRefreshTime() {
		try {
			// Any text that does not parse as an integer, including an empty field, yields 0.
			int ret = Integer.parseInt(txtSeconds.getText().trim());
			return ret;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The task run by the given timer for auto-refreshing the instance view.
	 * Reads the value from the field {@link InstanceView#txtSeconds} and writes
	 * it to {@link InstanceView#timeLeft}. Once the time has expired, calls the
	 * {@link InstanceReloadAction}.
	 *
	 *
	 */
	protected class AutoRefreshTask extends TimerTask {

		@Override
		public void run() {
			// This runs on the timer thread. getDisplay would throw on a disposed widget, so the
			// task cancels itself once the view is gone.
			if (refreshProgressBar.isDisposed()) {
				cancel();
				return;
			}

			timeLeft--;

			// the timer runs in a non GUI thread, so the widgets are updated
			// in the display thread
			refreshProgressBar.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					// The widget can be disposed between the check above and this runnable.
					if (refreshProgressBar.isDisposed()) {
						return;
					}
					// increase progress bar by 1 second
					refreshProgressBar.setSelection(refreshProgressBar.getMaximum() - (int) timeLeft);
					// zero seconds left? reload and read new time again

					if (timeLeft == 0) {
						// The interval is read again at each expiry, so the next cycle uses the
						// current field value. The bar maximum keeps the value from enabling.
						timeLeft = getDisplayedRefreshTime();
						(new InstanceReloadAction(InstanceView.this, "", "", null)).run();
					}
				}
			});
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent arg0) {

	}

	@Override
	public void mouseDown(MouseEvent e) {
		EditPart part = viewer.findObjectAt(new Point(e.x, e.y));
		if (part instanceof IProcessEditPart) {
			selectionManager.editPartClicked((IProcessEditPart) part, false);
		}
	}

	@Override
	public void mouseUp(MouseEvent arg0) {

	}

	@Override
	public void doSave(final IProgressMonitor monitor) {

	}

	/**
	 * Save the Instance to an file.
	 *
	 */
	@Override
	public void doSaveAs() {

		// Saving is refused while any node is running or suspended.
		if (startedActivities()) {
			MessageDialog.openError(null, messages.getString("IVError"), messages.getString("IVCompleteRunningActs"));

			return;
		}

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
		dialog.setText(messages.getString("IVSaveAs"));
		dialog.setFilterExtensions(new String[] { "*.instance", "*.*" });
		String fileName = dialog.open();

		// A null file name means the file dialog was cancelled.
		if (fileName == null) {
			return;
		}

		File file = new File(fileName);

		// If the file exist
		if (file.exists()) {
			MessageDialog confirm = new MessageDialog(null, messages.getString("IVConfirmTitle"), null,
					String.format(messages.getString("IVConfirmMessage"), file), MessageDialog.QUESTION, 0,
					new String[] { messages.getString("IVOverwriteBtn"), messages.getString("IVCancelBtn") });
			// Ask if user is sure
			if (confirm.open() == 1) {
				return;
			}
		}

		// Try to supend Instance
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		SessionToken session = admService.getSessionToken();
		try {
			// The instance is suspended before it is exported. If it is already suspended or
			// missing, this is only logged and the file is still written.
			admService.getInstanceControl().suspendInstance(session, visualisedInstance.getID(), true);
		} catch (InvalidInstanceStateException e) {
			String message = "The instance to save is already suspended or does not exist";
			logger.severe(message);
		}

		// Write the instance
		writeInstanceToFile(file);
	}

	/**
	 * Checks whether any node of the visualised instance is running or
	 * suspended.
	 *
	 * @return true if a node is running or suspended, false otherwise
	 */
	private boolean startedActivities() {
		// The caller must ensure an instance is set; isSaveAsAllowed makes Save As depend on that.
		for (Node node : visualisedInstance.getTemplate().getNodes()) {
			if (visualisedInstance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_RUNNING
					|| visualisedInstance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_SUSPENDED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the visualised instance to the given file.
	 *
	 * @param file
	 */
	private void writeInstanceToFile(File file) {
		ProcessModelXMLExport export = new ProcessModelXMLExport();
		try {
			export.writeInstanceToFile(visualisedInstance, file, true);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error saving file: " + file, e);
			MessageDialog error = new MessageDialog(null, messages.getString("IVError"), null,
					String.format(messages.getString("IVSaveError1"), file.getName()), MessageDialog.ERROR, 0, new String[] { messages.getString("IVCancelBtn") });
			error.open();
		} catch (XMLFormatException e) {
			logger.log(Level.SEVERE, "Error saving file: " + file, e);
			MessageDialog error = new MessageDialog(null, messages.getString("IVError"), null,
					messages.getString("IVSaveError2"), MessageDialog.ERROR, 0, new String[] { messages.getString("IVCancelBtn") });
			error.open();
		}
	}

	@Override
	public boolean isDirty() {
		// Nothing is ever pending, so closing never prompts; only Save As writes a file.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return isInstanceSet();
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
			IWorkbenchPartReference partRef, String changeId) {
		// Only fast-view add and remove events for this part change the hidden flag; all other
		// change ids leave it as it is.
		if (partRef.getPart(false) == this) {
			if (changeId.equals("fastViewAdd")) {
				hidden = true;
			} else if (changeId.equals("fastViewRemove")) {
				hidden = false;
			}
		}
	}

	@Override
	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {

	}

	@Override
	public void controlMoved(ControlEvent e) {

	}

	@Override
	public void controlResized(ControlEvent e) {
		// Reapplies the locked fit level, since fit levels depend on the control's size.
		doAutoFit();
	}

	public void uncheckZoomActions() {
		for (ZoomAction action : zoomActions) {
			action.setChecked(false);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Both adapters return the current fields, which may be null when no instance is set.
		if (adapter == Instance.class) {
			return visualisedInstance;
		} else if (adapter == InstanceStatus.class) {
			return instanceStatus;
		} else {
			return super.getAdapter(adapter);
		}
	}
}
