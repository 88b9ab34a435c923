/*
 * Eclipse editor that watches one process instance: a GEF viewer draws the instance's template
 * with its node states, and two tabs list the execution history and the current data element
 * values. setInput loads the instance, its status and the execution manager URIs from an
 * InstanceWatchInput. init registers the instance control actions and reports a load failure as a
 * PartInitException. createPartControl builds the widgets and then calls reloadCompleteInstance,
 * which reloads the input and refreshes the diagram, history, data, part name and action states.
 * An optional java.util.Timer ticks once a second off the UI thread and triggers that reload on
 * the UI thread when its countdown reaches zero, while the inSelection flag stops selections
 * bouncing between the diagram and the two lists.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.Images;
import de.bellero.adept2.app.monitor.actions.InstanceReloadAction;
import de.bellero.adept2.app.monitor.actions.ModifyInstanceAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.AbstractInstanceControlAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.CheckConsistencyAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.DeleteInstanceAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.RestartInstanceAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.ResumeInstanceAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.StopInstanceAction;
import de.bellero.adept2.app.monitor.actions.instancecontrol.SuspendInstanceAction;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultNode;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceInput;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.ProcessEditPartFactory;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.jface.viewers.AbstractSaveDataToFileAction;
import de.bellero.adept2.ui.util.jface.viewers.AbstractSaveRawUdtValueToFileAction;
import de.bellero.adept2.ui.util.jface.viewers.StringCellEditor;
import de.bellero.adept2.ui.util.jface.viewers.UdtValueCellEditor;
import de.bellero.adept2.ui.util.list.AbstractColumnAction;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.net.URI;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Implements MouseListener so presses on the viewer control select the clicked edit part and
 * mirror it in the lists, and ProcessVisualiser so edit parts and actions can query the template,
 * viewer, selection manager and UI settings of this editor.
 */
@SuppressWarnings("restriction")
public class InstanceWatchEditor extends EditorPart implements MouseListener, ProcessVisualiser {
	
	/**
	 * Also used as the id of the diagram's context menu manager in createPartControl.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".editors.InstanceWatchEditor";

	/**
	 * Initial text of the seconds field; the auto-refresh interval is always read back from that
	 * field, not from this constant.
	 */
	private static final int 			DEFAULT_SECONDS = 5;
	
	protected final Logger	logger;

	/**
	 * Created in createPartControl, so the zoom actions, getAdapter(ZoomManager) and setZoomLevel
	 * need the part control to exist.
	 */
	protected GraphicalViewer viewer;
	protected UISettings uiSettings;
	/**
	 * Rebuilds the diagram when the figure provider, hidden-node visibility or graph orientation
	 * settings change; it is removed again in dispose.
	 */
	PropertyChangeListener uiSettingsListener;
	
	/**
	 * Created in createPartControl and also registered as the site's selection provider, so
	 * contributed context menu items see what the user clicked.
	 */
	private SelectionManager selectionManager;
	/**
	 * Lets disableAutoRefresh cancel the task and fill the progress bar only while a countdown is
	 * actually running.
	 */
	private boolean autoRefreshEnabled;
	
	/**
	 * Shows how many history entries are loaded and whether older ones can still be fetched;
	 * written by updateInstanceHistoryLabel.
	 */
	private Label 					instanceHistoryPageLabel;
	private FilteredListUIComponent instanceHistoryList;
	/**
	 * The code treats index 0 as the newest entry and the last index as the oldest; newer entries
	 * are prepended, older ones appended. Null means nothing has been loaded yet, which makes
	 * updateInstanceHistory fetch the first block.
	 */
	private List<ExecutionHistoryEntry> instanceHistoryEntries;

	/**
	 * Display names per agent id, filled lazily by the Agent column and never cleared, so each
	 * agent is looked up in the org model at most once per editor, including lookups that failed.
	 */
	private final Map<Long, String> 			cachedAgentNames;
	/**
	 * Same lazy cache for org position names, filled by the OrgPosition column.
	 */
	private final Map<Long, String> 			cachedOrgPosNames;

	private FilteredListUIComponent instanceDataList;
	/**
	 * Value per data element id: null for null data, the retrieved value, or an error text when
	 * retrieval failed. Values are passed to IoTools.closeLogged before being replaced and on
	 * dispose.
	 */
	final Map<Integer, Serializable> instanceDataValues;
	
	/** <p>Prevents selection loops between the process diagram and the lists.</p> */
	boolean inSelection = false;

	/**
	 * Uses the active agent's locale from the administration service and sorts the data element
	 * list by name.
	 */
	protected final Collator	collator;
	private Label 				lblRefresh;
	private MenuManager 		contextMenuManager;
	
	protected Instance        	instance;
	protected InstanceStatus  	instanceStatus;
	protected URI[]				executionManagerUris;

	protected Text 				txtSeconds;
	protected ProgressBar 		refreshProgressBar;
	/**
	 * Seconds left until the next auto-refresh; decremented on the timer thread and reset on the
	 * UI thread.
	 */
	protected long              timeLeft = 0;
	/**
	 * One timer per editor, whose thread starts here; it is cancelled in dispose, while disabling
	 * auto-refresh only cancels the task.
	 */
	protected Timer 			timer = new Timer();
	/**
	 * Replaced with a fresh task on every enable, since a TimerTask that was scheduled or
	 * cancelled cannot be scheduled again.
	 */
	protected TimerTask 		task = new AutoRefreshTask();
	/**
	 * Filled in init; each action's enabled state follows the execution status on part creation
	 * and after every complete reload.
	 */
	protected final List<AbstractInstanceControlAction> 
								instanceControlActions = new LinkedList<>();
	private Label 				lblState;
	/**
	 * setInput stores a load failure here instead of throwing, and init turns it into a
	 * PartInitException with this cause.
	 */
	Exception setInputException;

	/**
	 * Number of history entries fetched on first load and by each press of the "next entries"
	 * button.
	 */
	private static final int RETRIEVE_BLOCK_SIZE = 100;
	
	public InstanceWatchEditor()
	{
		// The collator below needs the administration service to be available already when the
		// editor is constructed.
		logger = LoggerTools.getLogger(this);
		
		setPartName("Instance Watch Editor");
		cachedAgentNames = new HashMap<>();
		cachedOrgPosNames = new HashMap<>();
		this.instanceDataValues = new HashMap<>();
		
		AdministrationService service = Activator.getDefault().getAdministrationService();
		Locale locale = service.getUsedLocale( service.getActiveAgent() );
		collator = Collator.getInstance( locale );
	}

	/**
	 * Loads the instance through the watch input; on failure the previous instance fields stay as
	 * they were, which is null on the first call.
	 */
	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);

		// super.setInput has already stored the input by the time an unsupported type is rejected
		// here.
		if(input instanceof InstanceWatchInput == false)
			throw new RuntimeException("Input not supported: " + input.getClass());

		try {
			InstanceInput.Holder holder = ((InstanceWatchInput) getEditorInput()).load();
			instance = holder.instance;
			instanceStatus = holder.instanceStatus;
			executionManagerUris = holder.executionManagerUris;
			
			updatePartName();
			
			// Clears an earlier failure so a later successful load is not reported by init.
			setInputException = null;
		} // catch
		catch( Exception ex ) {
			setInputException = ex;
		} // catch
	}
	
	/**
	 * Nothing is ever saved: isDirty always returns false and Save As is not allowed.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {}

	@Override
	public void doSaveAs() {}

	/**
	 * The input type is checked before setSite, so a foreign input fails before the site is
	 * touched.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if(input instanceof InstanceWatchInput == false)
			throw new PartInitException("Input not supported: " + input.getClass());

		setSite(site);
		setInput(input);
		
		// These actions are created before the load error check, so they exist even when init then
		// throws.
		this.instanceControlActions.add(new ResumeInstanceAction(this));
		this.instanceControlActions.add(new SuspendInstanceAction(this));
		this.instanceControlActions.add(new StopInstanceAction(this));
		this.instanceControlActions.add(new RestartInstanceAction(this));
		this.instanceControlActions.add(new DeleteInstanceAction(this));
		this.instanceControlActions.add(new CheckConsistencyAction(this));
		
		ImageDescriptor imgDesc = Misc.getDescriptor("/images/misc/adhoc.gif");
		// Inline action that is enabled for every status except aborted, softly aborted and
		// finished.
		this.instanceControlActions.add(new AbstractInstanceControlAction("Modify Instance",imgDesc, this) {
			
			@Override
			public void instanceStateChanged(InstanceExecutionStatus newStatus) {
				if ((newStatus == InstanceExecutionStatus.IE_ABORTED)
						|| (newStatus == InstanceExecutionStatus.IE_SOFTLY_ABORTED)
						|| (newStatus == InstanceExecutionStatus.IE_FINISHED)){
					setEnabled(false);
					return;
				}
				setEnabled(true);
			}
			
			@Override
			public void run() {
				// getInstance returns the instance from the most recent reload, so the id is the
				// current one.
				UUID instanceID = InstanceWatchEditor.this.getInstance().getID();
				ModifyInstanceAction instanceAction = new ModifyInstanceAction();
				instanceAction.runInstanceAction(instanceID);
			}
		});
		
		// Throwing here makes the workbench refuse to open the editor, with a message that names
		// the input.
		if(this.setInputException != null) {
			String msg = "The instance '%s' could not be loaded!";
			msg = String.format(msg, input.getName());
			throw new PartInitException(msg, this.setInputException);
		}
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {

		// Without a loaded instance no widgets are built; the reload methods assume these widgets
		// exist.
		if(getInstance() == null)
			return;
		
		/* ======================================================================
		 * 	Configure container.
		 * ====================================================================*/
		{
			FillLayout fc = new FillLayout();
			parent.setLayout(fc);
		}
		
		/* ======================================================================
		 * 	Create skeleton
		 * ====================================================================*/
		Composite container = new Composite(parent, SWT.NONE);
		{
			// Three columns: the refresh time label, the state label and the right-hand bar; the
			// sash below spans all three.
			GridLayout gridLayout = new GridLayout(3, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			container.setLayout(gridLayout);
		}
		
		lblRefresh = new Label(container, SWT.NONE);
		lblRefresh.setText(getRefreshTimeText());
		{
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			lblRefresh.setLayoutData(gd);
		}
		
		lblState = new Label(container, SWT.NONE);
		lblState.setText(getInstanceStatus().getExecutionStatus().readableName);
		{
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			lblState.setLayoutData(gd);
		}

		Composite topRightBarContainer = new Composite(container, SWT.NONE);
		{
			GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			topRightBarContainer.setLayoutData(gd);
		}
		{
			// Five columns for the toolbar, the auto-refresh checkbox, the seconds field, the "s"
			// label and the progress bar.
			GridLayout layout = new GridLayout(5, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			topRightBarContainer.setLayout(layout);
		}
		ToolBar toolbar = new ToolBar(topRightBarContainer, SWT.FLAT | SWT.HORIZONTAL);
		ToolBarManager manager = new ToolBarManager(toolbar);
		manager.add( new InstanceReloadAction(this, "Manual Refresh", "", Misc.getDescriptor("/images/misc/recycle.gif")));
		
		// zoom
		manager.add(new Action("Zoom in", Misc.getDescriptor("/images/misc/plus.gif")) {
			@Override
			public void run() {
				// The ZoomManager is read from a viewer property keyed by the class's string name,
				// the same key getAdapter uses.
				ZoomManager zoomManager = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
				zoomManager.zoomIn();
			}
		});
		manager.add(new Action("Zoom out", Misc.getDescriptor("/images/misc/minus.gif")) {
			@Override
			public void run() {
				ZoomManager zoomManager = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
				zoomManager.zoomOut();
			}
		});
		
		// Every control action is placed in the toolbar and gets its initial enabled state from
		// the current execution status.
		for ( AbstractInstanceControlAction action : this.instanceControlActions ) {
			manager.add(action);
			action.instanceStateChanged(this.getInstanceStatus().getExecutionStatus());
		}
		
		manager.update(false);

		final Button autoRefresh = new Button(topRightBarContainer, SWT.CHECK);
		autoRefresh.setText("Autorefresh every ");
		autoRefresh.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The seconds field is locked while auto-refresh runs, because the progress bar
				// maximum is only set when the countdown starts.
				if (autoRefresh.getSelection()) {
					/* activate auto-refresh - disable edit field for seconds
					 * 
					 */
					enableAutoRefresh();
					
					txtSeconds.setEnabled(false);
					return;
				}
				
				/* disable autorefresh - enable seconds edit
				 * 
				 */
				txtSeconds.setEnabled(true);
				disableAutoRefresh();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nop
			}
		});

		// SWT.NULL is zero, so this is a plain text field with no style bits.
		txtSeconds = new Text(topRightBarContainer, SWT.NULL);
		txtSeconds.setText(Integer.toString(DEFAULT_SECONDS));
		
		Label lblSeconds = new Label(topRightBarContainer, SWT.NULL);
		lblSeconds.setText("s");

		refreshProgressBar = new ProgressBar(topRightBarContainer, SWT.HORIZONTAL);
		// The maximum is set to the interval in seconds each time auto-refresh is enabled.
		refreshProgressBar.setMinimum(0);
		{
			GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		    gd.widthHint = 40;
		    refreshProgressBar.setLayoutData(gd);
		}
		
		SashForm sashForm = new SashForm(container, SWT.VERTICAL);
		{
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.horizontalSpan = 3;
			sashForm.setLayoutData(gd);
		}
				
		Composite instanceContainer = new Composite( sashForm, SWT.BORDER | SWT.DOUBLE_BUFFERED );
		{
			FillLayout fillLayout = new FillLayout();
			instanceContainer.setLayout(fillLayout);
		}
		
		/* ======================================================================
		 * 	startup viewer components and settings
		 * ====================================================================*/
		viewer = new ScrollingGraphicalViewer();
		// Settings are bound to this viewer; the listener registered below reacts to their
		// property changes.
		this.uiSettings = new UISettings(this.viewer);
		
		uiSettingsListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// Only these three properties rebuild the diagram; other settings changes do not
				// trigger a reload here.
				if (e.getPropertyName().equals("FigureProvider")
					|| e.getPropertyName().equals("EditorHiddenNodesVisiblePreference")
					|| e.getPropertyName().equals("GraphOrientationPreference")) {
					reloadInstance();
				}
			}
		};
		
		uiSettings.addUIListener(uiSettingsListener);
		
		Control viewerControl = viewer.createControl(instanceContainer);
		viewerControl.setBackground(sashForm.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		TabFolder detailsTabs = new TabFolder(sashForm, SWT.NONE);
		
		// Enlarges the tab font by one step, as passed to FontTools.
		FontTools.changeFont(detailsTabs, SWT.NORMAL,1);
		
		TabItem historyTab = new TabItem(detailsTabs, SWT.NONE);
		historyTab.setText(" Instance History ");
		historyTab.setControl(createInstanceHistory(detailsTabs));
		
		TabItem dataTab = new TabItem(detailsTabs, SWT.NONE);		
		dataTab.setText(" Instance Data ");
		dataTab.setControl(createInstanceData(detailsTabs));
		
		// The diagram gets two thirds of the height and the detail tabs one third.
		sashForm.setWeights(new int[] { 2, 1 });
		
		selectionManager = new SelectionManager(this.viewer, null, null, this.uiSettings);
		// The editor itself handles mouse presses on the diagram control, see mouseDown.
		viewer.getControl().addMouseListener(this);

		/* ======================================================================
		 *  context menu
		 * ====================================================================*/
		{
			getSite().setSelectionProvider(this.selectionManager);
			contextMenuManager = new MenuManager("Instance Watch Editor Menu",ID);

			Menu menu = contextMenuManager.createContextMenu(viewer.getControl());
			viewer.getControl().setMenu(menu);
			getSite().registerContextMenu("EditorMenu", contextMenuManager,selectionManager);

			// Named group markers where contributions registered for "EditorMenu" can place their
			// items.
			contextMenuManager.add(new Separator("open"));
			contextMenuManager.add(new Separator("additions"));
			contextMenuManager.add(new Separator());
	
			contextMenuManager.add(new Action("Display Options") {
	
				@Override
				public void run() {
					InstanceWatchEditor.this.uiSettings.showConfigDialog(getSite().getShell());
				}
			});
		}
		
		// Fetches the instance again through reload rather than using the data setInput loaded,
		// and fills the diagram, history and data from it.
		reloadCompleteInstance();
		
	}
	
	/**
	 * Two-column grid: an empty cell and the page label on the first row, then the list in the
	 * second column spanning three rows with the "next" and "all" buttons stacked to its left.
	 */
	private Control createInstanceHistory(Composite parent) {
		
		// container
		Composite historyContainer = new Composite(parent, SWT.NONE);
		{
			GridLayout historyContainerLayout = new GridLayout(2, false);
			historyContainer.setLayout(historyContainerLayout);
		}
		
		// next entries button
		{
			// Placeholder in the first column so the page label sits above the list in the second
			// column.
			new Label(historyContainer, SWT.NONE);

			instanceHistoryPageLabel = new Label(historyContainer, SWT.NONE);
			GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
			gridData.verticalIndent = 5;
			instanceHistoryPageLabel.setLayoutData(gridData);
			
			Button nextEntries = new Button(historyContainer, SWT.NONE);
			nextEntries.setLayoutData(GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 50).create());
			nextEntries.setImage( Images.getImage( "/images/page_vnext.png"));
			nextEntries.setToolTipText("Retrieve the next " + RETRIEVE_BLOCK_SIZE + " entries.");
			
			nextEntries.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Fetches one more block of older entries below the oldest one shown.
					expandInstanceHistory(false);
				}
			});
		}
		
		instanceHistoryList = new FilteredListUIComponent(historyContainer, SWT.FULL_SELECTION | SWT.BORDER,
				(searchString, searchKey) -> new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						
						String tlc = searchString.toLowerCase();
						
						ExecutionHistoryEntry eh = (ExecutionHistoryEntry) element;
						if (new Timestamp(eh.getTimestamp()).toString().toLowerCase().contains(tlc)
							|| (eh.getStateChange().toString().toLowerCase().contains(tlc))
							|| ((eh.getNodeName() != null) && (eh.getNodeName().toLowerCase().contains(tlc))))
						{
							return true;
						}
						
						return false;
				}
			});
		{
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.verticalSpan = 3;
			instanceHistoryList.getControl().setLayoutData(gd);
		}
					
		instanceHistoryList.registerColumn("timestamp", "Timestamp", SWT.LEFT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				// java.sql.Timestamp prints as yyyy-mm-dd hh:mm:ss.f… in the JVM's local time
				// zone, and the filter matches this same text.
				return new Timestamp(entry.getTimestamp()).toString();
			};

		}, null);
		
		instanceHistoryList.registerColumn("stateChange", "State Change", SWT.LEFT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
			
				return entry.getStateChange().toString();
			};
			
			@Override
			public Color getBackground(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				// Rows for failed nodes get the JFace error colour as background of the state
				// change cell.
				if (entry.getStateChange() == ExecutionHistory.StateChange.NODE_FAILED) {
					Display display = instanceHistoryList.getControl().getDisplay();
					return JFaceColors.getErrorText(display);
				}
				
				return super.getBackground(element);
			}
		}, null);
		
		instanceHistoryList.registerColumn("nodeID", "Node ID", SWT.RIGHT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				if (entry.getNodeID() != null)
					return Integer.toString(entry.getNodeID());
				// Entries that do not concern a node leave the cell empty.
				return null;
			};

		}, null);
		
		instanceHistoryList.registerColumn("nodeName", "Node Name", SWT.LEFT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				if (entry.getNodeName() != null)
					return entry.getNodeName();
				return null;
			};

		}, null);
		

		instanceHistoryList.registerColumn("nodeIteration", "Iteration", SWT.RIGHT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				if (entry.getNodeIteration() != null)
					return Integer.toString(entry.getNodeIteration());
				return null;
			};

		}, null);
		
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		instanceHistoryList.registerColumn("agent", "Agent", SWT.LEFT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				// Name lookup happens once per agent id; for example agent 42 with first name
				// "Ada" and no last name shows "Ada (#42)", and if the lookup throws it shows
				// "#42", which is cached as well.
				if (entry.getAgentID() != null) {
					String agentName;
					agentName = cachedAgentNames.get(entry.getAgentID());
					if (agentName == null) {
						SessionToken session = admService.getSessionToken();
						ModelExplorer me = admService.getOrgModelManager().getModelExplorer();
						try {
							Entity agent = me.getEntity(session, EntityType.AGENT, entry.getAgentID(), new String[] { "userName", "firstName", "lastName" } );
							// Negative ids, ids 8 and 9, and agents with neither first nor last
							// name show the user name with the id instead.
							if (entry.getAgentID() < 0 || entry.getAgentID() == 8 || entry.getAgentID() == 9 || (agent.isNull("firstName") && agent.isNull("lastName"))){
								agentName = agent.getString("userName") + " (#" +  entry.getAgentID() + ")";
							}
							else{
								String firstName = agent.getString("firstName");
								String lastName = agent.getString("lastName");
								if (firstName == null){
									agentName = lastName + " (#" +  entry.getAgentID() + ")";	
								}
								else if (lastName == null){
									agentName = firstName + " (#" +  entry.getAgentID() + ")";	
								}
								else{
									agentName = firstName + " " + lastName + " (#" +  entry.getAgentID() + ")";
								}
							}
						} catch (Exception e) {
							agentName = "#" + entry.getAgentID();
						}
						cachedAgentNames.put(entry.getAgentID(), agentName);
					}
					return agentName;
				}
				
				return null;
			};
		}, null);

		instanceHistoryList.registerColumn("orgPosition", "OrgPosition", SWT.LEFT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				if (entry.getAgentOrgPosID() != null) {
					String orgPosName;
					orgPosName = cachedOrgPosNames.get(entry.getAgentOrgPosID());
					if (orgPosName == null) {
						SessionToken session = admService.getSessionToken();
						ModelExplorer me = admService.getOrgModelManager().getModelExplorer();
						try {
							Entity orgPos = me.getEntity(session, EntityType.ORG_POSITION, entry.getAgentOrgPosID(), new String[] { "name" } );
							// Shown as the position name followed by its id, for example "Sales
							// (#7)"; on failure only "#7", which is cached too.
							orgPosName = orgPos.getString("name") + " (#" +  entry.getAgentOrgPosID() + ")";
						} catch (Exception e) {
							orgPosName = "#" + entry.getAgentOrgPosID();
						}
						cachedOrgPosNames.put(entry.getAgentOrgPosID(), orgPosName);
					}
					return orgPosName;
				}
				
				return null;
			};
		}, null);
		
		instanceHistoryList.registerColumn("arbitraryString", "Additional Data", SWT.LEFT, null, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) element;
				
				return entry.getArbitraryString();
				
			};
		}, null);

		instanceHistoryList.setDefaultViewerComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				ExecutionHistoryEntry entry1 = (ExecutionHistoryEntry) e1;
				ExecutionHistoryEntry entry2 = (ExecutionHistoryEntry) e2;
				
				// Sorts by descending id so the newest entry comes first: for ids 10 and 7,
				// compare(10, 7) is signum(7 - 10) = -1.
				return Long.signum(entry2.getId()-entry1.getId());
			}
		});
		
		// all entries button
		Button allEntries = new Button(historyContainer, SWT.NONE);
		allEntries.setLayoutData(GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 50).create());
		allEntries.setImage( Images.getImage( "/images/page_vlast.png"));
		allEntries.setToolTipText("Retrieve all remaining entries.");
		
		allEntries.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				expandInstanceHistory(true);
			}
		});
		
		// Selecting a history row selects and reveals its node in the diagram; an empty selection
		// yields null, which historyEntrySelected ignores.
		instanceHistoryList.getColumnViewer().addSelectionChangedListener(event ->
				  historyEntrySelected((ExecutionHistoryEntry) event.getStructuredSelection().getFirstElement()));
		
		instanceHistoryList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = 
						(StructuredSelection) instanceHistoryList.getColumnViewer().getSelection();
				ExecutionHistoryEntry entry = (ExecutionHistoryEntry) selection.getFirstElement();
				
				// Only entries that carry an error code open the error details dialog; other
				// double clicks do nothing.
				if (entry.getErrorCode() != null) {
					long errorCode = entry.getErrorCode();
					String errorState = entry.getErrorState();
					String errorMessage = entry.getErrorMessage();
					
					ErrorMessageDialog.open(getSite().getShell(), errorCode, errorState, errorMessage);
				}
			}
		});
		
		// Additional Data starts hidden.
		instanceHistoryList.hideColumn("arbitraryString");
		
		return historyContainer;
	}


	/**
	 * Lists the template's data elements sorted by collated name, filtered by name only, with
	 * file, clipboard and raw UDT save actions in the row context menu.
	 */
	private Control createInstanceData(Composite parent) {
		Composite instanceDataArea = new Composite(parent,SWT.NONE);
		FillLayout fillLayout = new FillLayout();fillLayout.marginHeight=5;fillLayout.marginWidth=5;
		instanceDataArea.setLayout(fillLayout);
		
		Display display = parent.getShell().getDisplay();
		this.instanceDataList = new FilteredListUIComponent(instanceDataArea, 
				SWT.FULL_SELECTION | SWT.BORDER,
				new FilterProvider() {
					
					@Override
					public ViewerFilter getFilter(String searchString, String searchKey) {
						return new ViewerFilter() {
							@Override
							public boolean select(Viewer viewer, Object parentElement, Object element) {
								DataElement d = (DataElement) element;
								
								return d.getName().toLowerCase().contains(searchString.toLowerCase());
							}
						};
					}
				}) {
			@Override
			protected void fillContextMenu(MenuManager contextMenu) {
				IStructuredSelection selection = this.getColumnViewer().getStructuredSelection();
				// With zero or several rows selected no items are added at all, not even the
				// superclass's.
				if (selection.size() != 1)
					return;
				
				
				DataElement dataElement = (DataElement) selection.getFirstElement();
				contextMenu.add(new SaveDataToFileAction(InstanceWatchEditor.this.instanceDataList, getSite().getShell()));
				contextMenu.add(new CopyAllDataValues(InstanceWatchEditor.this.instanceDataList, display));
				
				// The raw save action only applies to user-defined types, which
				// SaveUdtValueToFileAction casts to UDTValue.
				if ( dataElement.getDataType() == AdeptDataType.USERDEFINED ) {
					contextMenu.add(new Separator());
					contextMenu.add(new SaveUdtValueToFileAction(dataElement));
				}

				super.fillContextMenu(contextMenu);
			}
		};
		instanceDataList.setDefaultViewerComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				DataElement d1 = (DataElement) e1;
				DataElement d2 = (DataElement) e2;
				
				return InstanceWatchEditor.this.collator.compare(d1.getName(), d2.getName());
			}
		});
		
		instanceDataList.registerColumn("name", "Data Element Name", SWT.LEFT, new ColumnData(0.05f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DataElement dataElement = (DataElement) element;
				
				return dataElement.getName();
				
			}
		}, null);

		instanceDataList.registerColumn("value", "Value", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DataElement dataElement = (DataElement) element;
				
				Object value = instanceDataValues.get(dataElement.getID());
				
				// Uses the cached value, so the cell shows what the last reload fetched, shortened
				// to the standard display length.
				return DataManagerTools.toDisplayString(value,DataManagerTools.MAX_DISPLAYSTRING_LENGTH,logger);
				
			}
		}, null, new EditingSupport(instanceDataList.getColumnViewer()) {

			@Override
			protected boolean canEdit(Object element) {
				DataElement dataElement = (DataElement) element;
				// Only string and user-defined values get a cell editor; every other type is
				// read-only.
				if (AdeptDataType.STRING != dataElement.getDataType() && AdeptDataType.USERDEFINED != dataElement.getDataType()) {
					return false;
				}
				
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				DataElement dataElement = (DataElement) element;
				CellEditor cellEditor;
				if(AdeptDataType.STRING == dataElement.getDataType()) {
					cellEditor = new StringCellEditor( (Composite) getViewer().getControl(), true);
				} else {
					cellEditor = new UdtValueCellEditor((Composite) getViewer().getControl(), dataElement.getUDTName(), true, logger);
				}
				
				return cellEditor;
			}

			@Override
			protected Object getValue(Object element) {
				DataElement dataElement = (DataElement) element;
				
				return instanceDataValues.get(dataElement.getID());
			}

			@Override
			protected void setValue(Object element, Object value) {
				// TODO Save into instance
				
			}
		});
		
		instanceDataList.initColumns(null, null, null, true);
		
		// Selecting a data row selects the matching element in the diagram, see
		// dataElementEntrySelected.
		instanceDataList.getColumnViewer().addSelectionChangedListener(event ->
		  dataElementEntrySelected ( (DataElement) event.getStructuredSelection().getFirstElement()));
		
		return instanceDataArea;
	}
	
	@Override
	public void dispose() {

		// Stops the timer thread first so no tick can start a reload during disposal.
		timer.cancel();
		timer = null;

		// Runs after the widgets are gone, which is why disableAutoRefresh checks whether the
		// progress bar is disposed.
		disableAutoRefresh();
		
		if(this.uiSettings != null)
			this.uiSettings.removeUIListener(this.uiSettingsListener);
		
		if(this.instanceDataValues != null) {
			// Closes the cached data values when the editor goes away, as reloadInstanceData does
			// before replacing them.
			IoTools.closeLogged(this.logger, this.instanceDataValues.values());
		}

		super.dispose();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		
		// Exposes the instance, its status, the viewer and its zoom manager to code that adapts
		// this editor; the last two need the part control.
		if (adapter == Instance.class)
			return getInstance();
		
		if (adapter == InstanceStatus.class)
			return getInstanceStatus();
		
		if (adapter == GraphicalViewer.class)
			return getGraphicalViewer();
		
		if (adapter == ZoomManager.class)
			return getGraphicalViewer().getProperty(ZoomManager.class.toString());
		
		return super.getAdapter(adapter);
		
	}
	
	protected void enableAutoRefresh() {
		/* reset time left at beginning */
		timeLeft = getDisplayedRefreshTime();
		
		task = new AutoRefreshTask();
		
		// First tick at once, then one per second; with 5 seconds the ticks at 0, 1, 2, 3 and 4 s
		// bring timeLeft to 0, so the first reload comes about 4 s after enabling and then every 5
		// s.
		timer.scheduleAtFixedRate(task, 0, 1000);

		refreshProgressBar.setMaximum((int) timeLeft);
		refreshProgressBar.setSelection(0);
	
		/* set auto refresh active */
		autoRefreshEnabled = true;
	}

	protected void disableAutoRefresh() {
		if (autoRefreshEnabled == true) {
			// Only the task is cancelled; the timer stays alive so auto-refresh can be enabled
			// again.
			task.cancel();
			
			if(refreshProgressBar.isDisposed() == false)
				refreshProgressBar.setSelection(refreshProgressBar.getMaximum());
			
			autoRefreshEnabled = false;
		}
	}
	
	protected int getDisplayedRefreshTime() {
		int ret = 0;

		try {
			// Reads a widget, so it must run on the UI thread; the timer task calls it inside
			// syncExec. Negative numbers are accepted as parsed.
			ret = Integer.parseInt(txtSeconds.getText());
		} catch (NumberFormatException e) {
			// if we set time left to zero, refresh will be attempted
			// imediatelly
			ret = 0;
		}

		return ret;
	}
	
	public Instance getInstance() {
		return instance;
	}
	
	public InstanceStatus getInstanceStatus() {
		return instanceStatus;
	}
	
	public URI[] getExecutionManagerUris() {
		return executionManagerUris;
	}
	
	public ExecutionManager getExecutionManager() {
		// Taken from the administration service, not from the execution manager URIs of the input.
		return Activator.getDefault().getAdministrationService().getExecutionManager();
	}
		
	public void reloadCompleteInstance() {
		// Timer-driven calls can arrive after the editor closed; the label's disposal shows that
		// the widgets are gone.
		if(lblRefresh.isDisposed())
		{
			// Can happen on window close.
			return;
		}
		
		// Retrieve instance data from manager.
		try {
			InstanceInput.Holder holder = ((InstanceWatchInput) getEditorInput()).reload();			
			this.instance = holder.instance;
			this.instanceStatus = holder.instanceStatus;
			this.executionManagerUris = holder.executionManagerUris;
		} catch(Exception ex) {
			String msg = "The instance could not be retrieved from the instance manager.";
			StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex);
			return;
		}
		
		// Update UI to show up-to-date data.
		reloadInstance();
		// Incremental: only entries newer than the newest one shown are fetched, because the entry
		// list is kept.
		updateInstanceHistory();
		reloadInstanceData();
		updatePartName();
		
		// Update enabled state of instance control actions.
		for ( AbstractInstanceControlAction action : this.instanceControlActions ) {
			action.instanceStateChanged(this.getInstanceStatus().getExecutionStatus());
		}
	}
	
	protected void updatePartName() {
		setPartName("Watching " + getInstance().getName());
	}
	
	@Override
	public String getTitleToolTip() {
		
		Instance inst = getInstance();
		Template templ = inst.getTemplate();
		// Placeholder for empty template fields: the English ModelLocalisation text wrapped in
		// angle brackets.
		String notSet = String.format("<%1$s>",ModelLocalisation.get(Locale.ENGLISH,0));
		
		StringBuilder sb = new StringBuilder( super.getTitleToolTip() );
		
		
		sb.append( "\nName:  " );
		sb.append( getInstance().getName());
		
		sb.append( "\nTemplate Name: " );
		sb.append( templ.getName());

		sb.append( "\nProcess Type: ");
		
		String value = templ.getProcessType();
		// Empty process type and version are shown as the placeholder rather than as blank text.
		if ( value.isEmpty() == false ) {
			sb.append( value );
		}
		else {
			sb.append( notSet );
		}
		
		sb.append( "\nVersion: ");
		value = templ.getVersion();
		if ( value.isEmpty() == false ) {
			sb.append( value );
		}
		else {
			sb.append( notSet );
		}
		
		return sb.toString();
	}
			
	/**
	 * Also called by the settings listener, so it must work without reloading the instance itself.
	 */
	protected void reloadInstance() {
		lblRefresh.setText(getRefreshTimeText());
		lblState.setText(getInstanceStatus().getExecutionStatus().readableName);
		// The labels do not grab space, so the parent needs a new layout for longer state texts to
		// fit.
		lblState.getParent().layout();
		
		UpdateManager updateManager;
		
		updateManager = Activator.getDefault().getModellingClientService().getUpdateManager();
		
		Instance instance = getInstance();
		// A new factory bound to the current instance lets the rebuilt edit parts show the latest
		// node states.
		viewer.setEditPartFactory(new ProcessEditPartFactory(updateManager, uiSettings,instance.getTemplate(),instance ));
		// Setting the template as contents rebuilds the whole edit part tree.
		viewer.setContents(instance.getTemplate());
	}
	
	protected void reloadInstanceHistory() {		
		// Dropping the list makes the next update fetch the first block again and redo the initial
		// selection.
		instanceHistoryEntries = null;
		updateInstanceHistory();
	}
	
	protected void updateInstanceHistory() {
		
		LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
		
		// History texts are requested in the agent's locale first, then in the JVM default locale.
		Locale locale = lecService.getActiveAgent().getLocale();
		Locale defaultLocale = Locale.getDefault();
		
		SessionToken session = lecService.getSessionToken();
		ExecutionHistory executionHistory = lecService.getExecutionHistory();
				
		try {
			if (instanceHistoryEntries == null) {
				// Starting from Long.MAX_VALUE fetches the newest entries, at most one block of
				// them.
				instanceHistoryEntries = executionHistory.readInstanceHistory(session, this.getInstance().getLogID(), Long.MAX_VALUE, false, RETRIEVE_BLOCK_SIZE, false, new Locale[] { locale, defaultLocale });
				this.instanceHistoryList.setInput(instanceHistoryEntries);
				
				// Try select the first node that produced a failure.
				ExecutionHistoryEntry initialSelection = null;
								
				// Walks the template nodes in order and stops at the first failed node that has an
				// entry in the loaded block.
				nodeSearch:
				for (Node node : getTemplate().getNodes()) {
					if (getInstance().getNodeState(node.getID()) == NodeState.NS_FAILED) {
						for(ExecutionHistoryEntry entry : instanceHistoryEntries) {
							if(Objects.equals(node.getID(), entry.getNodeID())) {
								initialSelection = entry;
								break nodeSearch;
							}
						}
					}
				}
				
				// If no node produced a failure, try select first history entry referencing a node.
				if(initialSelection == null) {
					for(ExecutionHistoryEntry entry : instanceHistoryEntries) {
						if(entry.getNodeID() != null) {
							initialSelection = entry;
							break;
						}
					}
				}
				
				// Select the initial selection, if one was found.
				if(initialSelection != null) {
					ExecutionHistoryEntry initialSelectionFinal = initialSelection;
					// The selection is applied later on the UI thread, after the current reload
					// has finished.
					instanceHistoryList.getControl().getDisplay().asyncExec(() -> {
						instanceHistoryList.getColumnViewer().setSelection(new StructuredSelection(initialSelectionFinal));
					});
				}
				
			} else {
				
				long newestEntryID;
				// Example: with newest id 250 the next request starts at 251; an empty list starts
				// at 1.
				if (instanceHistoryEntries.size()>0)
					newestEntryID = instanceHistoryEntries.get(0).getId();
				else
					newestEntryID = 0;
				
				// A limit of 0 is used by this code to fetch all matching entries, here every
				// entry newer than the newest one shown.
				List<ExecutionHistoryEntry> historyUpdate = executionHistory.readInstanceHistory(session, this.getInstance().getLogID(), newestEntryID+1, true, 0, false, new Locale[] { locale, defaultLocale });
							
				if (historyUpdate.size()>0) {
					// Prepending keeps index 0 the newest; the viewer's descending comparator
					// places the added rows at the top.
					instanceHistoryEntries.addAll(0,historyUpdate);
					TableViewer viewer = (TableViewer)instanceHistoryList.getColumnViewer();
					viewer.add(historyUpdate.toArray());
				}			
			}
			
		} catch (Exception ex) {
			String msg = "An error occured while updating the instance history.";
			StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex);
		}
		
		// Updated even after a failure so the count matches what is loaded.
		updateInstanceHistoryLabel();
	}
	
	/**
	 * Needs the first block to be loaded already, since it reads the end of
	 * instanceHistoryEntries.
	 */
	protected void expandInstanceHistory(boolean all) {
		
		LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
		
		Locale locale = lecService.getActiveAgent().getLocale();
		Locale defaultLocale = Locale.getDefault();
		
		SessionToken session = lecService.getSessionToken();
		ExecutionHistory executionHistory = lecService.getExecutionHistory();
				
		try {
			
			long oldestEntryID;
			
			// Example: with oldest id 151 loaded, the request starts at 150 and walks backwards.
			if (instanceHistoryEntries.size()>0)
				oldestEntryID = instanceHistoryEntries.get(instanceHistoryEntries.size()-1).getId();
			else
				oldestEntryID = 0;
				
			// 0 means all remaining older entries, otherwise one more block of 100.
			int maxEntries = all ? 0 : RETRIEVE_BLOCK_SIZE;
			List<ExecutionHistoryEntry> historyUpdate = executionHistory.readInstanceHistory(session, this.getInstance().getLogID(), oldestEntryID-1, false, maxEntries, false, new Locale[] { locale, defaultLocale });
			
			if (historyUpdate.size()>0) {
				// Appending keeps the last index the oldest, which updateInstanceHistoryLabel
				// relies on.
				instanceHistoryEntries.addAll(historyUpdate);
				TableViewer viewer = (TableViewer)instanceHistoryList.getColumnViewer();
				viewer.add(historyUpdate.toArray());
			}
			
		} catch (Exception ex) {
			String msg = "An error occured while updating the instance history.";
			StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), msg, ex);
		}
		
		updateInstanceHistoryLabel();
	}
	
	private void updateInstanceHistoryLabel() {
		// Older entries are assumed to exist unless the oldest loaded entry is the instance start,
		// so an empty history also offers more.
		boolean olderEntriesAvailable = true;
		int entryCount = instanceHistoryEntries == null ? 0 : instanceHistoryEntries.size();
		
		if (entryCount>0) {
			
			ExecutionHistory.StateChange stateChange = instanceHistoryEntries.get(instanceHistoryEntries.size()-1).getStateChange();
			
			if (stateChange == ExecutionHistory.StateChange.INSTANCE_STARTED)
				olderEntriesAvailable = false;
		}
		
		String labelText = "Currently showing %d entries.";
		if (olderEntriesAvailable)
			labelText += " Older entries can be retrieved if required.";
		
		// Example: 100 loaded entries without a start entry give "Currently showing 100 entries.
		// Older entries can be retrieved if required."
		labelText = String.format(labelText, entryCount);
		instanceHistoryPageLabel.setText(labelText);
	}
	
	protected void reloadInstanceData() {
		
		try {
			// Old values are closed and cleared first, so every element is refilled from scratch.
			IoTools.closeLogged(this.logger, this.instanceDataValues.values());
			this.instanceDataValues.clear();
			
			try {
				AdministrationService service = Activator.getDefault().getAdministrationService();
				SessionToken session = service.getSessionToken();
				// Resolves the data manager responsible for this instance and opens
				// process-unaware access to it.
				URI[] dataManager = service.getExecutionManager().getDataManager(session, this.instance.getID());
				ProcessUnawareAccess pua = (((ADEPT2ClientService)service).getService(session,dataManager,DataManager.class)).getProcessUnawareAccess();

				Set<Integer> allDataElements = new HashSet<Integer>();
				for(DataElement de : getInstance().getTemplate().getDataElements())
					allDataElements.add(de.getID());

				// One container for all data element ids; try-with-resources closes it once every
				// value has been read.
				try( InputDataContainer idc = pua.getInputDataContainer(session, getInstance(), allDataElements)) {
					for(DataElement de : getInstance().getTemplate().getDataElements()) {
						Serializable o;
						
						// Null data is stored as null, which the value column renders via
						// toDisplayString.
						if(idc.isNull(session,de.getName())) {
							o = null;
						} else {
							switch(de.getDataType()) {
								case INTEGER:
									o = idc.retrieveInteger(session,de.getName());
									break;
								case FLOAT:
									o = idc.retrieveFloat(session, de.getName());
									break;
								case STRING:
									o = idc.retrieveString(session, de.getName());
									break;
								case BOOLEAN:
									o = idc.retrieveBoolean(session, de.getName());
									break;
								case DATE:
									o = idc.retrieveDate(session, de.getName());
									break;
								case URI:
									o = idc.retrieveURI(session, de.getName());
									break;
								case USERDEFINED:
									// Keep a copy, since the value is used after the container is closed.
									o = idc.retrieveUDT(session, de.getName()).clone();
									break;
								default:
									// This exception is caught below like any retrieval failure,
									// so elements without a value get the error text.
									throw new RuntimeException(de.getDataType() + " not yet implemented");
							}
						}
						
						this.instanceDataValues.put(de.getID(),o);
					} //for
				} //try
			} //try
			catch(Exception ex) {
				for(DataElement de : getInstance().getTemplate().getDataElements())
					this.instanceDataValues.putIfAbsent(de.getID(), "could not retrieve the value of the data element");
				String msg = "could not retrieve the value of the data element";
				logger.log(Level.SEVERE,msg, ex);
			}
			// Setting the input refreshes the rows so they show the newly cached values.
			this.instanceDataList.setInput(getInstance().getTemplate().getDataElements());
		} //try
		catch(RuntimeException ex) {
			throw ex;
		} //catch

	}
	
	@Override
	public void setFocus() {
	}

	/*****************************************************************************
	 * 
	 * Helper methods
	 * 
	 ****************************************************************************/
	private String getRefreshTimeText() {
		// Current local time in Date.toString format, written on creation and at every diagram
		// reload.
		return "Last refresh at: " + (new Date().toString()); 
	}
	
	// SELECTION.
	
	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		
		// Hit-tests the click position in viewer coordinates; anything that is not a process edit
		// part is ignored.
		EditPart editPart = viewer.findObjectAt(new Point(e.x, e.y));
		if ( editPart instanceof IProcessEditPart) {
			this.selectionManager.editPartClicked( (IProcessEditPart) editPart, false );
			
			if (editPart instanceof DefaultNodeEditPart) {
				try {
					// Set while the lists are changed so their selection listeners do not send the
					// selection back to the diagram.
					inSelection = true;
					
					if (editPart.getModel() instanceof Node)
						selectHistoryEntry(editPart);
					else if (editPart.getModel() instanceof DataElement)
						selectInstanceDataEntry(editPart);
					
				}finally {
					inSelection = false;
				}
			}
		}
	}

	/**
	 * Requires the history to be loaded; clears both lists so only the clicked node's row stays
	 * selected.
	 */
	private void selectHistoryEntry(EditPart editPart) {
		this.instanceHistoryList.getColumnViewer().setSelection(null);
		this.instanceDataList.getColumnViewer().setSelection(null);
		
		for( ExecutionHistoryEntry eHi : this.instanceHistoryEntries) {
			int id = ((DefaultNode) editPart.getModel()).getID(); 
			if ( (eHi.getNodeID() != null) && (eHi.getNodeID() == id) ){
				// The list is in newest-first order, so the newest entry of that node is selected
				// and scrolled into view.
				this.instanceHistoryList.getColumnViewer().setSelection(new StructuredSelection(eHi),true);
				break;
			}
		}
	}


	private void selectInstanceDataEntry(EditPart editPart) {
		this.instanceHistoryList.getColumnViewer().setSelection(null);
		this.instanceDataList.getColumnViewer().setSelection(null);
		
		for( ExecutionHistoryEntry eHi : this.instanceHistoryEntries) {
			DataElement de =(DataElement) editPart.getModel();
			if ( de != null ){
				// The clicked data element is selected in the data list and scrolled into view;
				// the loop ends after its first pass.
				this.instanceDataList.getColumnViewer().setSelection(new StructuredSelection(de),true);
				break;
			}	
		}
		
	}

	public void mouseUp(MouseEvent e) { }

	@Override
	public Template getTemplate() {
		// Follows the instance from the most recent reload, so the template can change between
		// calls.
		return this.instance.getTemplate();
	}

	@Override
	public SelectionManager getSelectionManager() {
		return this.selectionManager;
	}

	@Override
	public GraphicalViewer getGraphicalViewer() {
		return this.viewer;
	}

	@Override
	public SelectionSynchronizer getSelectionSynchronizer() {
		// TODO implement
		return null;
	}

	@Override
	public UISettings getUISettings() {
		return this.uiSettings;
	}

	@Override
	public Boolean getAutoZoom() {
		// nop -- we don't support automatic zooming
		return null;
	}

	@Override
	public void setAutoZoom(boolean enabled) {
		// nop -- we don't support automatic zooming
	}

	@Override
	public void setZoomLevel(String zoomLevel) {
		// Goes through getAdapter, so the zoom manager property must be set on the viewer.
		ZoomManager zoom = (ZoomManager) getAdapter(ZoomManager.class);
		zoom.setZoomAsText(zoomLevel);
	}
	
	private void dataElementEntrySelected(DataElement selDe) {
		// Ignored when the change comes from a diagram click, which already selected the element.
		if( this.inSelection )
			return;
		
		EditPart part;
		
		try {
			this.inSelection = true;
			// The registry maps model objects to their edit parts; an element the diagram does not
			// show yields null.
			part = (EditPart) getGraphicalViewer().getEditPartRegistry().get(selDe);
			getSelectionManager().editPartClicked((IProcessEditPart) part, false);
		}
		finally {
			this.inSelection = false;
		}
		
		// If the selected data element should be displayed but is currently invisible,
		// reveal it now in graphical viewer.
		UISettings settings = this.getUISettings();
		Template template = this.getTemplate();
		// Reveals only elements the settings display: decision data elements when those are
		// visible, system data elements when those are visible, or any element when all data
		// elements are visible.
		if ( (part != null) &&
			 (selDe!=null)  &&
			 ( ( ProcessModelTools.isDecisionDataElement( template, selDe.getID() )
				 && settings.isDecisionDataElementVisible() ) ||
			         ( ProcessModelTools.isSystemDataElement(template, selDe.getID() ) 
			            && settings.isSystemDataElementVisible() ) ||
			            settings.isDataElementsVisible() ) )
		{
			this.getGraphicalViewer().reveal(part);
		}
	}
	
	private void historyEntrySelected(ExecutionHistoryEntry selEHE) {
		if( this.inSelection )
			return;
		
		// Cleared selections pass null and are ignored.
		if (selEHE == null) {
			return;
		}
		
		IProcessEditPart nodeEditPart = null;
		Node node = null;
		
		try {
			this.inSelection = true;
			
			if (selEHE.getNodeID() != null)
				node = getTemplate().getNode(selEHE.getNodeID());
			
			if (node != null) {
				UISettings settings = this.getUISettings();
				
				// Nodes marked with the user attribute "invisible" are neither selected nor
				// revealed unless hidden nodes are shown.
				if (!settings.isHiddenNodesVisible() && "invisible".equals(node.getUserAttributeValue("invisible"))) {
					// Returning inside the try still runs the finally block, which resets the
					// flag.
					return;
				}
				
				nodeEditPart = (IProcessEditPart) getGraphicalViewer().getEditPartRegistry().get(node);
				this.selectionManager.editPartClicked(nodeEditPart, false);
			}
		}
		finally {
			this.inSelection = false;
		}
		
		// Revealing happens after the flag is reset; it scrolls without changing the selection.
		if(nodeEditPart != null)
			getGraphicalViewer().reveal((EditPart)nodeEditPart);
	}

	// CLASSES

	protected class AutoRefreshTask extends TimerTask {
		@Override
		public void run() {
			
			// Stops this task for good once the editor's widgets are gone.
			if(refreshProgressBar.isDisposed())
			{
				// The editor has been closed in the meantime.
				cancel();
				return;
			}
			
			timeLeft--;
			
			refreshProgressBar.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again because the editor may close between the tick and the runnable
					// running on the UI thread.
					if (refreshProgressBar.isDisposed()) {
						return;
					}
					
					// Example: maximum 5 and timeLeft 3 give a bar at 2.
					refreshProgressBar.setSelection(refreshProgressBar.getMaximum() - (int) timeLeft);
					if (timeLeft == 0) {
						// The interval is read again from the field, then the full reload runs on
						// the UI thread.
						timeLeft = getDisplayedRefreshTime();
						reloadCompleteInstance();

					}
				}
			});
		}
	}
	
	/**
	 * Context menu action that copies display strings of every data element to the clipboard,
	 * fetched again from the data manager rather than from the cached map.
	 */
	private final class CopyAllDataValues
		extends AbstractColumnAction<ListUIComponent>
	{
		private final Display display;
		
		CopyAllDataValues(ListUIComponent list, Display display) {
			super(list, "Copy All Value(s) to Clipboard", 1);
			this.display = display;
		}
		
		@Override
		protected void update( org.eclipse.swt.graphics.Point point ) {
			super.update(point);
			
			// Disabled by default and enabled only when the pointer is over a cell, rows are
			// selected and some data values are cached.
			setEnabled(false);
			if ( this.column == null )
				return;
			if ( this.row == null )
				return;
			
			IStructuredSelection selection = (StructuredSelection) this.list.getColumnViewer().getSelection();
			if ( selection.isEmpty() )
				return;
			
			if ( InstanceWatchEditor.this.instanceDataValues.isEmpty() )
				return;

			setEnabled(true);
		}

		@Override
		public void run() {
            String text;
            try
            {
                // Retrieve data manager via administration service.  
                AdministrationService service = Activator.getDefault().getAdministrationService();
                SessionToken session = service.getSessionToken();
                URI[] dataManager = service.getExecutionManager().getDataManager(session, instance.getID());
                ProcessUnawareAccess pua = (((ADEPT2ClientService) service).getService(session, dataManager, DataManager.class)).getProcessUnawareAccess();
                
                // Write display strings of instance data values into string.
                text= DataManagerTools.getDisplayStringsFor(session, pua,instance,DataManagerTools.MAX_DISPLAYSTRING_LENGTH,logger);
            }
            catch (ServiceNotKnownException | InvalidDataTypeException e)
            {
                // Only these two failures are caught; the fallback text is copied instead of the
                // values.
                text = "Could not retrieve the values of the data elements";
            }

			final Clipboard cp = new Clipboard(this.display); 
			try {
				cp.setContents(new Object[] {text}, new Transfer[]{ TextTransfer.getInstance() });
			}
			finally {
				// SWT clipboards hold native resources, so it is disposed even if setting the
				// contents fails.
				cp.dispose();
			}
		}
	}

	/**
	 * Saves the cached value of the data row selected when the menu was opened, since the
	 * selection is taken at construction.
	 */
	private final class SaveDataToFileAction
		extends AbstractSaveDataToFileAction<StructuredSelection>
	{
	    private DataElement dataElement;
		
		public SaveDataToFileAction(ListUIComponent list, Shell parentShell) {
			super(list, parentShell, (StructuredSelection) list.getColumnViewer().getSelection());
		}
		
		@Override
		protected Serializable getValue(StructuredSelection selection) {
			// Records the element so getContentName can name the content; that name is empty until
			// getValue has run.
			this.dataElement = (DataElement) selection.getFirstElement();
			return instanceDataValues.get(this.dataElement.getID());
		}
		
		@Override
		protected String getContentName() {
			return this.dataElement != null ? this.dataElement.getName() : "";
		}
	}
	
	/**
	 * Saves the raw cached UDT value of one data element; fillContextMenu only creates it for
	 * user-defined types, which makes the cast valid.
	 */
	private class SaveUdtValueToFileAction
		extends AbstractSaveRawUdtValueToFileAction
	{
	    private DataElement dataElement;
		
		public SaveUdtValueToFileAction(DataElement dataElement) {
	        this.dataElement = dataElement;
            // A null value, from null data, leaves the action disabled.
            if(this.getUdtValue() == null)
	            this.setEnabled(false);
		}
		
		@Override
        protected UDTValue getUdtValue()
		{
            return (UDTValue) instanceDataValues.get(this.dataElement.getID());
		}
		
	}

	/**
	 * Resizable information dialog that adds read-only fields for an error's code, state and
	 * message below the standard text.
	 */
	static class ErrorMessageDialog extends MessageDialog {
		
		private long errorCode;
		private String errorState, errorMessage;
		
		@Deprecated(since = "11.0.0", forRemoval = true)
		public ErrorMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
			// Both constructors add SWT.RESIZE so the long message field can be enlarged.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		public ErrorMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, int defaultIndex, String... dialogButtonLabels) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex, dialogButtonLabels);
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}
		
		public static void open(Shell parent, long errorCode, String errorState, String errorMessage) {
			String msg = "The failure of the activity was caused by the following error:";
            ErrorMessageDialog dialog = new ErrorMessageDialog(parent, "Error Information", null, msg,
                                                               MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL);
            // Set after construction but before open, because createCustomArea reads them while
            // the dialog is being created.
            dialog.errorCode = errorCode;
            dialog.errorState = errorState;
            dialog.errorMessage = errorMessage;
            dialog.open();
		}
		
		@Override
		protected Control createCustomArea(Composite parent) {
			Composite area = new Composite(parent, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(area);
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(area);
			
			new Label(area, SWT.NONE).setText("Error Code:");
			Text errorCode = new Text(area, SWT.BORDER | SWT.READ_ONLY);
			GridDataFactory.fillDefaults().hint(400, SWT.DEFAULT).grab(true, false).applyTo(errorCode);
			errorCode.setText(Long.toString(this.errorCode));
			
			new Label(area, SWT.NONE).setText("Error State:");
			Text errorState = new Text(area, SWT.BORDER | SWT.READ_ONLY);
			GridDataFactory.fillDefaults().hint(400, SWT.DEFAULT).grab(true, false).applyTo(errorState);
			if (this.errorState != null)
				errorState.setText(this.errorState);
			
			Label label = new Label(area, SWT.NONE);
			GridDataFactory.fillDefaults().applyTo(label);
			label.setText("Error Message:");
			Text errorMessage = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
			GridDataFactory.fillDefaults().hint(400, 200).grab(true, true).applyTo(errorMessage);
			if (this.errorMessage != null)
				errorMessage.setText(this.errorMessage);
			
			return area;
		}
	}
}
