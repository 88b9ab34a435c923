package de.bellero.adept2.ui.pirinstanceview;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.ui.events.SelectedInstanceChangedEvent;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.pirinstanceview.actions.InstanceReloadAction;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Logger;

import nl.InstanceViewMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View showing details of a given process instance as depicted by
 * {@link ProcessImageRenderer}.
 * 
 * 
 */
public class PIRInstanceView extends ViewPart implements ChangeListener {

  /**
   * ID constant used in this view
   */
  public static final String ID = "de.bellero.adept2.ui.pirinstanceview.PIRInstanceView";

  /**
   * Auto Refresh default seconds
   */
  private static final int DEFAULT_SECONDS = 5;

  /**
   * ID constant used in this view
   */
  public static final String ID_WILDCARD = ID + ":*";

  /**
   * Logger for this view.
   */
  protected final Logger logger;

  /**
   * The container that displays the <code>imageLabel</code>. It is a ScrolledComposite to ensure
   * that all data element nodes can be displayed.
   */
  protected ScrolledComposite instanceContainer;

  /**
   * The label in which the instance image is drawn.
   * 
   */
  protected Label imageLabel;

  /**
   * label that displays the execution state of the instance
   */
  Label lblState;

  /**
   * The update manager.
   */
  private final UpdateManager updateManager = Activator.getDefault().getAdministrationService()
      .getUpdateManager();

  /**
   * displays the seconds for when auto-refresh is enabled
   */
  protected Text txtSeconds;

  /**
   * if auto-refresh is enabled, this stores how much time is left until the instance is reloading
   * the next time.
   */
  protected long timeLeft = 0;

  /**
   * Timer that is scheduling auto-refresh tasks.
   */
  protected Timer timer = new Timer();

  /**
   * Current auto-refresh task.
   */
  protected TimerTask task = new AutoRefreshTask();

  /**
   * Progress bar to show if autorefresh has been activated at all.
   */
  protected ProgressBar refreshProgressBar;

  /**
   * Messages for the localization
   */
  private final Messages messages;

  /**
   * The displayed instance.
   */
  Instance visualisedInstance = null;

  /**
   * The instance status of the displayed instance.
   */
  private InstanceStatus instanceStatus;

  MenuManager contextMenuManager;
  URI[] executionManagerURIs;
  Label lblRefresh;

  private final InstanceManager instanceManager;

  /**
   * Constructor
   */
  public PIRInstanceView() {
    super();
    logger = LoggerTools.getLogger(this);
    AdministrationService admService = Activator.getDefault().getAdministrationService();
    this.instanceManager = admService.getProcessManager().getInstanceManager();
    // The message locale is fixed at construction from the active agent, because messages is
    // final. Later agent changes do not reach the labels.
    Locale locale = admService.getActiveAgent().getLocale();
    messages = InstanceViewMessagesLoader.forLocale(locale);
  }

  @Override
  public void createPartControl(Composite parent) {

    // Three columns: the refresh label, the state label that takes the spare width, and the
    // auto-refresh bar. The instance container below spans all three.
    GridLayout layout = new GridLayout(3, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(layout);

    // Refresh label
    {
      lblRefresh = new Label(container, SWT.NONE);
      lblRefresh.setText(getRefreshTimeText());
      GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      lblRefresh.setLayoutData(layoutData);
    }

    // State label
    {
      lblState = new Label(container, SWT.NONE);
      GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      lblState.setLayoutData(layoutData);
    }

    // Top Righ bar container
    {
      Composite topRightBarContainer = new Composite(container, SWT.NONE);
      GridData layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      topRightBarContainer.setLayoutData(layoutData);

      GridLayout topRightLayout = new GridLayout(5, false);
      topRightLayout.marginWidth = 0;
      topRightLayout.marginHeight = 0;
      topRightBarContainer.setLayout(topRightLayout);

      final Button autoRefresh = new Button(topRightBarContainer, SWT.CHECK);
      autoRefresh.setText(messages.getString("IVAutorefresh"));
      autoRefresh.addSelectionListener(new SelectionListener() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          if (autoRefresh.getSelection()) {
            enableAutoRefresh();
            // The seconds field stays locked while auto-refresh runs, because each countdown wrap
            // rereads it.
            txtSeconds.setEnabled(false);
          } else {
            txtSeconds.setEnabled(true);
            disableAutoRefresh();
          }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          // not implemented
        }
      });

      txtSeconds = new Text(topRightBarContainer, SWT.NONE);
      // The leading space is why getDisplayedRefreshTime trims before parsing.
      txtSeconds.setText(" " + DEFAULT_SECONDS);
      Label lblSeconds = new Label(topRightBarContainer, SWT.NONE);
      lblSeconds.setText(messages.getString("IVSecondAbbr"));
      refreshProgressBar = new ProgressBar(topRightBarContainer, SWT.HORIZONTAL);
      refreshProgressBar.setMinimum(0);
      layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
      layoutData.widthHint = 40;
      refreshProgressBar.setLayoutData(layoutData);
    }

    // Container displaying instance
    instanceContainer = new ScrolledComposite(container,
        SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.horizontalSpan = 3;
    instanceContainer.setLayoutData(layoutData);
    instanceContainer.setLayout(new FillLayout());
    instanceContainer.setExpandHorizontal(true);
    instanceContainer.setExpandVertical(true);
    imageLabel = new Label(instanceContainer, SWT.NONE);
    imageLabel.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        Image image = imageLabel.getImage();
        if (image != null && !image.isDisposed()) {
          image.dispose();
        }
      }
    });
    instanceContainer.setContent(imageLabel);

    // Render settings.
    uiSettings = new PIRUISettings(getDefaultRenderOptions());
    uiSettingsListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Refresh the images if an image-changing config property has been changed
        if (evt.getPropertyName().equals("FigureProvider")
            || evt.getPropertyName().equals("EditorHiddenNodesVisiblePreference")
            || evt.getPropertyName().equals("GraphOrientationPreference")
            || evt.getPropertyName().equals("EditorDataElementsVisiblePreference")) {
          // Only these four properties force a rerender, and only once an instance is shown. Other
          // setting changes wait for the next reload.
          if (getInstance() != null) {
            reloadInstance(getInstance());
          }
        }
      }
    };
    uiSettings.addUIListener(uiSettingsListener);

    // Change background to always have white background
    Color white = container.getDisplay().getSystemColor(SWT.COLOR_WHITE);
    imageLabel.setBackground(white);

    contributeToActionBars();
    contextMenuManager = new MenuManager(messages.getString("IVMenu"), ID);
    imageLabel.setMenu(contextMenuManager.createContextMenu(imageLabel));

    // Add context menu additions.
    contextMenuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
    contextMenuManager.add(new Action(messages.getString("IVDisplayOptions")) {
      @Override
      public void run() {
        uiSettings.showConfigDialog(getSite().getShell());
      }
    });

    // Registered here and removed in dispose with the same null argument. propertyChange hands its
    // work over to the UI thread.
    updateManager.addListener(null, this);
  }

  /**
   * Sets the instance that is to be reloaded when
   * {@link InstanceReloadAction#run()} is called.
   * 
   * @param instance
   *          Instance
   */
  public void setInstance(Instance instance) {
    // Must be set before renderInstance, which renders by getInstanceID().
    visualisedInstance = instance;
    // Cleared first so no stale status stays behind. With a null instance, the part name, labels
    // and image still show the previous instance.
    instanceStatus = null;
    // Needs createPartControl to have run, since lblState, uiSettings, imageLabel and lblRefresh
    // are used here.
    if (instance != null) {
      AdministrationService admService = Activator.getDefault().getAdministrationService();
      SessionToken session = admService.getSessionToken();
      instanceStatus = instanceManager.getInstanceStatus(session, instance.getID());
      lblState.setText(getInstanceStatusText());

      // The localised view only feeds the part name. The unlocalised instance stays in
      // visualisedInstance.
      instance = admService.getLocalisationFactory().createLocalisedView(Instance.class, instance,
          uiSettings.getLocale());
      String name = String.format("%s (%s)", instance.getName(), instance.getID());
      if (instance.getParentEBPReference() != null) {
        name = String.format(messages.getString("IVSubprocessOf"), name, instance
            .getParentEBPReference().getInstanceID());
      }
      setPartName(name);
      lblRefresh.setText(getRefreshTimeText());

      showImage(renderInstance());
      // The minimum size equals the image size, so scroll bars appear once the view is smaller
      // than the rendered graph.
      instanceContainer.setMinSize(imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }
  }

  private void showImage(Image image) {
    Image old = imageLabel.getImage();
    imageLabel.setImage(image);
    if (old != null && !old.isDisposed()) {
      old.dispose();
    }
  }

  String getRefreshTimeText() {
    return String.format(messages.getString("IVLastRefreshAt"), Calendar.getInstance().getTime()
        .toString());
  }

  String getInstanceStatusText() {
    String ret = "";
    // Empty when no status is known. The execution status enum name doubles as the message key.
    // Five spaces of padding on each side set the label off from its neighbours.
    if (instanceStatus != null) {
      ret =
          String.format(messages.getString("IVExecutionState"),
              messages.getString(instanceStatus.getExecutionStatus().name()));
      ret = String.format("     %s     ", ret);
    }
    return ret;
  }

  /**
   * @param uris
   */
  public void setExecutionManagerURIs(URI[] uris) {
    executionManagerURIs = uris;
  }

  /**
   * @return executionManagerURI
   */
  public URI[] getExecutionManagerURIs() {
    return executionManagerURIs;
  }

  /**
   * Reloads the displayed instance
   * 
   * @param instance
   *          Instance
   */
  public void reloadInstance(Instance instance) {
    // Like setInstance, this needs the widgets from createPartControl. Unlike setInstance, the
    // part name comes from the instance as passed, without localisation.
    lblRefresh.setText(getRefreshTimeText());

    String name = String.format("%s (%s)", instance.getName(), instance.getID());
    if (instance.getParentEBPReference() != null) {
      name = String.format(messages.getString("IVSubprocessOf"), name, instance
          .getParentEBPReference().getInstanceID());
    }
    setPartName(name);

    showImage(renderInstance());
    instanceContainer.setMinSize(imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

    visualisedInstance = instance;
    SessionToken session =
        Activator.getDefault().getAdministrationService().getSessionToken();
    // The status is fetched again on every reload, so the state label follows each manual or
    // automatic reload.
    instanceStatus = instanceManager.getInstanceStatus(session, instance.getID());
    lblState.setText(getInstanceStatusText());

  }

  @Override
  public void setFocus() {
    // Instructs ADEPT to refresh all other views this view depends on.
    imageLabel.setFocus();
    // The selection is broadcast only while an instance is shown, since the event carries its ID.
    if (visualisedInstance != null) {
      Activator
          .getDefault()
          .getAdministrationService()
          .guiSelectionChanged(
              new SelectedInstanceChangedEvent(getInstanceID(), PIRInstanceView.this));
    }
  }

  /**
   * Update the context menu with this view's specific actions. Currently, that includes the
   * {@link InstanceReloadAction} action.
   */
  private void contributeToActionBars() {
    IActionBars bars = getViewSite().getActionBars();
    fillLocalToolBar(bars.getToolBarManager());
    bars.updateActionBars();
  }

  /**
   * @param manager
   *          toolbarmanager
   */
  private void fillLocalToolBar(IToolBarManager manager) {
    manager.add(new InstanceReloadAction(this, messages.getString("IVManualReload"), "", Misc
        .getDescriptor("/images/misc/recycle.gif")));
  }

  /**
   * Returns true if the view holds an instance.
   * 
   * @return true if an instance is set to display, false otherwise
   */
  public boolean isInstanceSet() {
    return (visualisedInstance != null ? true : false);
  }

  @Override
  public void dispose() {
    // Cancelling ends the timer thread and any pending task. The timer cannot take new tasks after
    // this.
    timer.cancel();
    timer = null;
    visualisedInstance = null;
    updateManager.removeListener(null, this);
    uiSettings.removeUIListener(uiSettingsListener);
    super.dispose();
  }

  @Override
  public void propertyChange(de.bellero.adept2.core.updatemanager.PropertyChangeEvent event) {
    // The runnable may run after the view is gone, hence the disposal checks. Only the refresh
    // time and the cached status text are redrawn; neither the image nor the status is fetched
    // again.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        // Necessary because dispose is not notifiable.
        if (lblRefresh.isDisposed()) {
          return;
        }
        lblRefresh.setText(getRefreshTimeText());

        if (lblState.isDisposed())
          return;
        lblState.setText(getInstanceStatusText());
      }
    });
  }

  /**
   * Returns the instance ID of the displayed instance. Returns <code>null</code> if no instance is
   * displayed.
   * 
   * @return Instance UUID
   */
  public UUID getInstanceID() {
    UUID ret = null;
    if (isInstanceSet()) {
      ret = visualisedInstance.getID();
    }
    return ret;
  }

  /**
   * Returns the instance of the view
   * 
   * @return instance or null if not set
   */
  public Instance getInstance() {
    Instance ret = null;
    if (isInstanceSet()) {
      ret = visualisedInstance;
    }
    return ret;
  }

  /**
   * The timer checks for auto refresh every second.
   * 
   * 
   */
  protected class AutoRefreshTask extends TimerTask {
    /**
     * Decreases the time before the next refresh. If the time runs out, it runs an
     * {@link InstanceReloadAction} to reloadAll the instance data and renews the timer.
     */
    @Override
    public void run() {
      // Runs on the timer thread. Once the widgets are disposed, the task cancels itself, so it
      // stops ticking even without disableAutoRefresh.
      if (refreshProgressBar.isDisposed()) {
        this.cancel();
        return;
      }

      // Decremented outside the UI thread. syncExec then makes the timer thread wait until the UI
      // step has used the value.
      timeLeft--;
      refreshProgressBar.getDisplay().syncExec(new Runnable() {
        @Override
        public void run() {
          if (refreshProgressBar.isDisposed())
            return;

          // The bar fills as the countdown runs. With 5 seconds the maximum is 5; after the first
          // tick timeLeft is 4 and the selection 1.
          refreshProgressBar.setSelection(refreshProgressBar.getMaximum() - (int) timeLeft);

          // The reload fires only when the count reaches exactly 0. The count then restarts from
          // the value in txtSeconds.
          if (timeLeft == 0) {
            timeLeft = getDisplayedRefreshTime();
            (new InstanceReloadAction(PIRInstanceView.this, "", "", null)).run();
          }
        }
      });
    }
  }

  /**
   * Starts the auto-refresh functionality by rescheduling the timer.
   */
  protected void enableAutoRefresh() {
    // The first tick runs at once because the delay is 0. With 5 seconds, the reload comes on the
    // fifth tick, about four seconds after enabling.
    timeLeft = getDisplayedRefreshTime();
    // A cancelled TimerTask cannot be scheduled again, so each enable needs a new task on the same
    // timer.
    task = new AutoRefreshTask();
    timer.scheduleAtFixedRate(task, 0, 1000);

    refreshProgressBar.setMaximum((int) timeLeft);
    refreshProgressBar.setSelection(0);
  }

  /**
   * Stops the auto-refresh functionality by stopping current time and progress bar.
   */
  protected void disableAutoRefresh() {
    // Only the task is cancelled; the timer stays alive for the next enable. The bar is shown full
    // to mark the stopped state.
    task.cancel();
    refreshProgressBar.setSelection(refreshProgressBar.getMaximum());
  }

  /**
   * Returns the time in seconds which the view should currently wait for display reloading, stored
   * in txtSeconds.
   * 
   * @return seconds that are displayed in txtSeconds
   */
  protected int getDisplayedRefreshTime() {
    try {
      // Trimming is needed because the field starts as " 5". Text that still does not parse yields
      // 0.
      int ret = Integer.parseInt(txtSeconds.getText().trim());
      return ret;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * UI settings
   */
  PIRUISettings uiSettings;

  /**
   * Listener for UI settings changed
   */
  PropertyChangeListener uiSettingsListener;

  @SuppressWarnings("rawtypes")
  @Override
  public Object getAdapter(Class adapter) {
    if (adapter == Instance.class) {
      // Null when no instance is shown.
      return visualisedInstance;
    } else {
      return super.getAdapter(adapter);
    }
  }

  /**
   * Retrieves the instance representation from the
   * {@link ProcessImageRenderer}.
   * 
   * @return instance image
   */
  private Image renderInstance() {
    ProcessImageRenderer pir =
        Activator.getDefault().getAdministrationService().getProcessImageRenderer();
    SessionToken session =
        Activator.getDefault().getAdministrationService().getSessionToken();
    ProcessImageData imageData =
        pir.getInstance(session, getInstanceID(), getRenderOptions());

    // The bytes are PNG, as requested in the render options. Each call creates a new Image.
    return new Image(imageLabel.getDisplay(), new ByteArrayInputStream(imageData.getImage()));
  }


  /**
   * Returns default render options for the first rendering
   * 
   * @return render options
   */
  private RenderOptions getDefaultRenderOptions() {
    // Only seeds PIRUISettings; later renders take their options from uiSettings through
    // getRenderOptions. Every visibility flag starts false.
    de.bellero.adept2.model.graphical.GraphicalModelFactory gmf =
        ((ADEPT2ClientService) Activator.getDefault().getAdministrationService())
            .getGraphicalModelFactory();
    Map<String, String> advOptions = new HashMap<String, String>();
    advOptions.put("GraphOrientation", "h");
    advOptions.put("HorizontalSpacing", "60");
    advOptions.put("VerticalSpacing", "20");
    advOptions.put("GraphFigureProviderID",
        "de.bellero.adept2.ui.processvisualisation.widgets.bpmn.BPMNSymbols");

    return gmf.createRenderOptions("PNG", false, false, false, false, false, false, false, false,
        false,
        advOptions);
  }

  /**
   * Returns the current render options
   * 
   * @return render options
   */
  private RenderOptions getRenderOptions() {
    de.bellero.adept2.model.graphical.GraphicalModelFactory gmf =
        ((ADEPT2ClientService) Activator.getDefault().getAdministrationService())
            .getGraphicalModelFactory();
    Map<String, String> advOptions = new HashMap<String, String>();
    advOptions.put("GraphOrientation", uiSettings.getGraphOrientation());
    advOptions.put("HorizontalSpacing",
        Integer.toString(uiSettings.getHorizontalSpacing()));
    advOptions.put("VerticalSpacing",
        Integer.toString(uiSettings.getVerticalSpacing()));
    advOptions.put("GraphFigureProviderID", uiSettings.getFigureProviderID());

    // The argument order must match createRenderOptions: the format, then nine visibility flags,
    // then the advanced options map.
    return gmf.createRenderOptions("PNG",
        uiSettings.isDataEdgesVisible(),
        uiSettings.isDataElementsVisible(),
        uiSettings.isSystemDataEdgeVisible(),
        uiSettings.isSystemDataElementVisible(),
        uiSettings.isDecisionDataEdgeVisible(),
        uiSettings.isDecisionDataElementVisible(),
        uiSettings.isDataFlowLaneVisible(),
        uiSettings.isSyncEdgeVisible(),
        uiSettings.isHiddenNodesVisible(),
        advOptions);
  }

}
