package de.bellero.adept2.ui.processediting.views;

import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.actions.changeoperations.AssignEmptyEmbeddedSubProcessAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.ChangeOperationAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.CopyNodeAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.CreateSurroundingAndBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.CreateSurroundingDfrdXorBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.CreateSurroundingLoopBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.CreateSurroundingOrBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteBorderNodesAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteBranchAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteDataElementAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteNodeAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertAndBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertBetweenNodeSetsAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertBranchAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertDataAccessAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertDataElementAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertDfrdXorBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertLoopBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertNodeAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.InsertOrBlockAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.MoveNodesAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.RemoveDataAccessAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.RemoveExecutableBusinessProcessAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.ToggleDataEdgeOptionalAttributeAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.ToggleSyncAction;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionDefinition;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroup;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroupDefinition;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Extension of {@link ViewPart} which shows all possible change operations as tool items.
 */
public class ChangeOperationsView extends ViewPart implements ChangeListener, ISelectionChangedListener,
		ISelectionListener, ITabbedPropertySheetPageContributor
{
	/**
	 * The group IDs below are built from this ID, for example ID + "/InsertActions".
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".views.ChangeOperationsView"; //$NON-NLS-1$

	/**
	 * Flag for the 'secondary changeoperations'. These are additional change operations for special cases in which
	 * two elements are needed for a change operation.
	 */
	private final static boolean ENABLESECONDARYSELECTION = false;

	private final SelectionDefinition primaryPreSelection;
	private final SelectionDefinition primaryPostSelection;
	private final SelectionDefinition secondaryPreSelection;
	private final SelectionDefinition secondaryPostSelection;

	private SelectionGroupDefinition changeOperationGroup;

	/**
	 * ID for the insert actions group.
	 */
	public static final String INSERT_ACTIONS = ID + "/InsertActions"; //$NON-NLS-1$

	/**
	 * ID for the block insertion actions group.
	 */
	public final static String BLOCK_ACTIONS = ID + "/BlockActions"; //$NON-NLS-1$

	/**
	 * ID for the delete actions group.
	 */
	public static final String DELETE_ACTIONS = ID + "/DeleteActions"; //$NON-NLS-1$

	/**
	 * ID for the data actions group.
	 */
	public final static String DATA_ACTIONS = ID + "/DataActions"; //$NON-NLS-1$

	/**
	 * ID for the move node actions group.
	 */
	public final static String MOVE_NODES_ACTIONS = ID + "/MoveNodesAction"; //$NON-NLS-1$

	/** ID for the miscellaneous actions */
	public final static String MISC_ACTIONS = ID + "/Misc"; //$NON-NLS-1$

	/**
	 * Logger instance of this class.
	 */
	protected final Logger logger;

	/**
	 * Holds null until the first updateActions that finds a changeable template or instance.
	 */
	CheckReport checkReport;

	/* nested class to model the change operations groups */
	private class ChangeOperationsGroup
	{
		/* group id */
		private String ID;
		/* group text */
		private String text;
		/* the group actions */
		private Map<String, ChangeOperationAction> actions;

		/**
		 * Constructor.
		 * 
		 * @param ID the unique ID of this group.
		 * @param text the text of the new group to show.
		 */
		public ChangeOperationsGroup(String ID, String text)
		{
			// A LinkedHashMap keeps registration order, which is the order of the tool items in
			// the view.
			this.actions = new LinkedHashMap<String, ChangeOperationAction>();
			this.ID = ID;
			this.text = text;
		}

		/**
		 * Adds the given action to the actions of this group.
		 * 
		 * @param ID the unique ID of the new action.
		 * @param action the action to add.
		 */
		public void addChangeOperationsAction(String ID,
				ChangeOperationAction action)
		{
			// If an ID is registered twice, the first action is kept and the later one is dropped
			// with a warning.
			if (!actions.containsKey(ID))
				actions.put(ID, action);
			else
				logger.warning("Action ID already registered for this Group: " + ID); //$NON-NLS-1$	
		}

		/**
		 * @return the actions of this group.
		 */
		public Collection<ChangeOperationAction> getChangeOperationsActions()
		{
			return actions.values();
		}

		/**
		 * Removes an action from this group.
		 * 
		 * @param ID the unique ID of the action to remove.
		 */
		public void removeChangeOperationAction(String ID)
		{
			actions.remove(ID);
		}

		/**
		 * @return the text of this group.
		 */
		public String getText()
		{
			return text;
		}

		/**
		 * @return the unique ID of this group.
		 */
		public String getID()
		{
			return ID;
		}

		/**
		 * Releases the actions of this group.
		 */
		public void dispose()
		{
			// After this, getChangeOperationsActions must not be called on this group.
			actions = null;
		}

	}

	// The change operations groups of the view.
	private Map<String, ChangeOperationsGroup> groups = new LinkedHashMap<String, ChangeOperationsGroup>();

	private Editor currentEditor;

	protected UpdateManager updateManager;

	ScrolledForm scrollForm;

	protected final de.bellero.adept2.util.i18n.Messages locs;

	/**
	 * Provides access to the {@link SelectionManager} of the Editor from which this ChangeOperationsView is opened.
	 * 
	 * @return The {@link SelectionManager} of the Editor from which this ChangeOperationsView is opened.
	 */
	public SelectionManager getSelectionManager()
	{
		// Returns null whenever the active editor is not an Editor, and after dispose.
		return (currentEditor != null ? currentEditor.getSelectionManager() : null);
	}

	/**
	 * @param updateManager
	 */
	public void setUpdateManager(UpdateManager updateManager)
	{
		this.updateManager = updateManager;
	}

	/**
	 * Constructor.
	 */
	public ChangeOperationsView()
	{
		final ModellingClientService mcService = Activator.getDefault().getModellingClientService();

		Locale loc = mcService.getActiveAgent().getLocale();
		locs = ProcessEditingMessagesLoader.forLocale(loc);

		// set-up selection definitions of the ChangeOperationsView
		primaryPreSelection = new SelectionDefinition("primaryPreSelection", //$NON-NLS-1$
				locs.getString("Sel.Preselection"), locs.getString("Sel.PreselectionTooltip"), // //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				ColorConstants.lightGreen, SelectionDefinition.SelectionMode.MULTIPLE, new Class<?>[] { Node.class,
						DataElement.class, Edge.class, DataEdge.class, Template.class, Instance.class, Integer.class });
		primaryPostSelection = new SelectionDefinition("primaryPostSelection", //$NON-NLS-1$
				locs.getString("Sel.Postselection"), locs.getString("Sel.PostselectionTooltip"), // //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				ColorConstants.lightBlue, SelectionDefinition.SelectionMode.MULTIPLE, new Class<?>[] {
						Node.class, DataElement.class });

		secondaryPreSelection = new SelectionDefinition("secondaryPreSelection", //$NON-NLS-1$
				locs.getString("Sel.SecondPreselection"), locs.getString("Sel.SecondPreselectionTooltip"), // //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				ColorConstants.darkGreen, SelectionDefinition.SelectionMode.SINGLE, new Class<?>[] { Node.class,
						DataElement.class, Edge.class });
		secondaryPostSelection = new SelectionDefinition("secondaryPostSelection", //$NON-NLS-1$
				locs.getString("Sel.SecondPostselection"), locs.getString("Sel.SecondPostselectionTooltip"), // //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				ColorConstants.darkBlue, SelectionDefinition.SelectionMode.SINGLE, new Class<?>[] {
						Node.class, DataElement.class });

		// The group holds only the two primary definitions. The listeners added in updateEditor
		// and the lists handed to the actions therefore come from these two alone.
		changeOperationGroup = new SelectionGroupDefinition("changeOperationGroup", //$NON-NLS-1$
				locs.getString("AG.Changeoperations"), //$NON-NLS-1$
				new SelectionDefinition[] { primaryPreSelection, primaryPostSelection });

		createDefaultChangeOperations();

		logger = LoggerTools.getLogger(this);

		setUpdateManager(mcService.getUpdateManager());
		// The view is registered with a null first argument, and dispose removes it with the same
		// null.
		updateManager.addListener(null, this);
	}

	/**
	 * Creates the default actions group and registers their actions.
	 */
	private void createDefaultChangeOperations()
	{

		// create the default actions group
		createActionsGroup(INSERT_ACTIONS, locs.getString("AG.InsertElements")); //$NON-NLS-1$
		createActionsGroup(BLOCK_ACTIONS, locs.getString("AG.InsertSurroundingBlock")); //$NON-NLS-1$
		createActionsGroup(DELETE_ACTIONS, locs.getString("AG.DeleteElements")); //$NON-NLS-1$
		createActionsGroup(MOVE_NODES_ACTIONS, locs.getString("AG.MoveNodes")); //$NON-NLS-1$
		createActionsGroup(DATA_ACTIONS, locs.getString("AG.DataManipulation")); //$NON-NLS-1$

		// register the default change operation actions
		registerChangeOperationAction(INSERT_ACTIONS, InsertNodeAction.ID, new InsertNodeAction());
		registerChangeOperationAction(INSERT_ACTIONS, InsertBranchAction.ID, new InsertBranchAction());
		registerChangeOperationAction(INSERT_ACTIONS, InsertAndBlockAction.ID, new InsertAndBlockAction());
		registerChangeOperationAction(INSERT_ACTIONS, InsertOrBlockAction.ID, new InsertOrBlockAction());
		registerChangeOperationAction(INSERT_ACTIONS, InsertDfrdXorBlockAction.ID, new InsertDfrdXorBlockAction());
		registerChangeOperationAction(INSERT_ACTIONS, InsertLoopBlockAction.ID, new InsertLoopBlockAction());
		registerChangeOperationAction(INSERT_ACTIONS, InsertBetweenNodeSetsAction.ID,
				new InsertBetweenNodeSetsAction());
		registerChangeOperationAction(BLOCK_ACTIONS, CreateSurroundingAndBlockAction.ID,
				new CreateSurroundingAndBlockAction());
		registerChangeOperationAction(BLOCK_ACTIONS, CreateSurroundingOrBlockAction.ID,
				new CreateSurroundingOrBlockAction());
		registerChangeOperationAction(BLOCK_ACTIONS, CreateSurroundingDfrdXorBlockAction.ID,
				new CreateSurroundingDfrdXorBlockAction());
		registerChangeOperationAction(BLOCK_ACTIONS, CreateSurroundingLoopBlockAction.ID,
				new CreateSurroundingLoopBlockAction());
		registerChangeOperationAction(DELETE_ACTIONS, DeleteNodeAction.ID, new DeleteNodeAction());
		registerChangeOperationAction(DELETE_ACTIONS, DeleteBranchAction.ID, new DeleteBranchAction());
		registerChangeOperationAction(DELETE_ACTIONS, DeleteBorderNodesAction.ID, new DeleteBorderNodesAction());

		registerChangeOperationAction(MOVE_NODES_ACTIONS, MoveNodesAction.ID, new MoveNodesAction());

		registerChangeOperationAction(DATA_ACTIONS, InsertDataElementAction.ID, new InsertDataElementAction());
		registerChangeOperationAction(DATA_ACTIONS, InsertDataAccessAction.ReadDataElementAction.ID,
				new InsertDataAccessAction.ReadDataElementAction());
		registerChangeOperationAction(DATA_ACTIONS, InsertDataAccessAction.WriteDataElementAction.ID,
				new InsertDataAccessAction.WriteDataElementAction());
		registerChangeOperationAction(DATA_ACTIONS, InsertDataAccessAction.SystemReadDataElementAction.ID,
				new InsertDataAccessAction.SystemReadDataElementAction());
		registerChangeOperationAction(DATA_ACTIONS, InsertDataAccessAction.SystemWriteDataElementAction.ID,
				new InsertDataAccessAction.SystemWriteDataElementAction());
		registerChangeOperationAction(DATA_ACTIONS, RemoveDataAccessAction.ID, new RemoveDataAccessAction());
		registerChangeOperationAction(DATA_ACTIONS, RemoveDataAccessAction.RemoveSystemDataAccessAction.ID,
				new RemoveDataAccessAction.RemoveSystemDataAccessAction());
		registerChangeOperationAction(DATA_ACTIONS, DeleteDataElementAction.ID, new DeleteDataElementAction());
		registerChangeOperationAction(DATA_ACTIONS, ToggleDataEdgeOptionalAttributeAction.ID,
				new ToggleDataEdgeOptionalAttributeAction());

		registerChangeOperationAction("No group", ToggleSyncAction.ID, new ToggleSyncAction()); //$NON-NLS-1$
		registerChangeOperationAction("No group", RemoveExecutableBusinessProcessAction.ID, //$NON-NLS-1$
				new RemoveExecutableBusinessProcessAction());
		registerChangeOperationAction("No group", AssignEmptyEmbeddedSubProcessAction.ID, //$NON-NLS-1$
				new AssignEmptyEmbeddedSubProcessAction());
		registerChangeOperationAction("No group", CopyNodeAction.ID, new CopyNodeAction()); //$NON-NLS-1$

	}

	/**
	 * Registers the given action within the given group.
	 * 
	 * @param groupID the unique ID of the group to put the action into.
	 * @param ID the unique ID of the action to register.
	 * @param action the action to register.
	 */
	public void registerChangeOperationAction(String groupID, String ID, ChangeOperationAction action)
	{
		if (groups.containsKey(groupID))
		{
			ChangeOperationsGroup group = groups.get(groupID);
			group.addChangeOperationsAction(ID, action);
		}
		else
		{
			// Any unknown group ID, such as "No group", puts the action into MISC_ACTIONS. That
			// group is created on first use, so it comes after the five default groups in the
			// view.
			if (!groups.containsKey(MISC_ACTIONS))
				createActionsGroup(MISC_ACTIONS, locs.getString("AG.Miscellaneous")); //$NON-NLS-1$

			ChangeOperationsGroup group = groups.get(MISC_ACTIONS);
			group.addChangeOperationsAction(ID, action);
		}
	}

	/**
	 * Creates a new actions group with the given unique ID and text.
	 * 
	 * @param groupID the unique ID of the new group. Should be one of the constants in {@link ChangeOperationsView}.
	 *        If there already exists a group with this ID, this method does nothing.
	 * @param text the text of the new group to show.
	 */
	public void createActionsGroup(String groupID, String text)
	{
		// If the ID already exists, the group keeps its text and its actions.
		if (!groups.containsKey(groupID))
			this.groups.put(groupID, new ChangeOperationsGroup(groupID, text));
	}

	/**
	 * Removes the action with the given unique ID from the group with the given unique ID.
	 * 
	 * @param groupID the unique ID of the group in which the action is registered.
	 * @param ID the unique ID of the action to remove.
	 */
	public void unregisterChangeOperationAction(String groupID, String ID)
	{
		if (groups.containsKey(groupID))
			groups.get(groupID).removeChangeOperationAction(ID);
	}

	/**
	 * Removes the group with the given unique ID and all actions registered within this group.
	 * 
	 * @param groupID the unique ID of the group to remove.
	 */
	public void removeActionsGroup(String groupID)
	{
		// The group's actions go with it. They are not disabled or disposed here.
		if (groups.containsKey(groupID))
			groups.remove(groupID);
	}

	@Override
	public void createPartControl(Composite parent)
	{

		FormToolkit formToolkit = new FormToolkit(parent.getDisplay());
		formToolkit.setBackground(ColorConstants.button);

		// create the scrolled form
		scrollForm = formToolkit.createScrolledForm(parent);

		// create grid layout for scrolled form
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 5;
		layout.marginHeight = 5;

		Composite body = scrollForm.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		body.setLayout(layout);

		// Groups and actions become tool items only in this loop, in the insertion order of the
		// maps.
		for (ChangeOperationsGroup group : groups.values())
		{
			// create an expandable section for each group of this action
			ExpandableComposite toolGroup = formToolkit.createExpandableComposite(body,
					ExpandableComposite.TWISTIE | ExpandableComposite.COMPACT);
			toolGroup.setLayout(new GridLayout());
			toolGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

			toolGroup.setText(group.getText());

			toolGroup.addExpansionListener(new ExpansionAdapter()
			{
				public void expansionStateChanged(ExpansionEvent e)
				{
					// Opening or closing a section changes the body height, so the scrolled form
					// has to recompute its scroll area.
					scrollForm.reflow(true);
				}
			});

			// Two columns: the hint toolbar on the left and the action toolbar on the right. Each
			// action adds one item to both, so hints and actions line up row by row.
			Composite container = new Composite(toolGroup, SWT.NO_FOCUS);
			container.setLayout(new GridLayout(2, false));
			container.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, true));

			toolGroup.setClient(container);

			ToolBar hintToolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT | SWT.VERTICAL);

			ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT | SWT.VERTICAL);

			for (ChangeOperationAction action : group.getChangeOperationsActions())
			{
				action.createToolItem(toolBar);
				action.createHintToolItem(hintToolBar);
			}

		}

		// The site's page is checked here, but updateEditor below and dispose call it without a
		// check.
		if (getSite().getPage() != null)
			getSite().getPage().addSelectionListener(this);

		updateEditor();
	}

	/*
	 * Updates the current active editor and adds this as a selection listener for the editor's selection provider.
	 */
	private void updateEditor()
	{
		Editor oldEditor = currentEditor;
		boolean setActive = false;

		// Only an Editor is tracked as the current editor
		currentEditor = (getSite().getPage().getActiveEditor() instanceof Editor) ? (Editor) getSite().getPage()
				.getActiveEditor() : null;

		// For the same non-null editor, nothing changes. If there is still no editor, the actions
		// are disabled, and the null branch below disables them again and clears the selection
		// provider.
		if (oldEditor == currentEditor)
		{
			if (oldEditor != null)
				return;
			disableActions();
		}

		if (oldEditor != null && oldEditor.getSelectionManager() != null)
		{
			SelectionGroup grp = oldEditor.getSelectionManager().getGroup(changeOperationGroup);
			// The active group is read before removeSelectionChangedListeners runs, because that
			// call resets the active group to null and removes this view's group.
			SelectionGroup oldActiveGroup = oldEditor.getSelectionManager().getActiveGroup();

			removeSelectionChangedListeners(oldEditor.getSelectionManager());
			// The change operation group becomes active in the new editor if it was active in the
			// old one or if nothing was active there.
			if (grp == oldActiveGroup || oldActiveGroup == null)
				setActive = true;
		}

		// Now that the listeners of the old editor are removed, check whether everything
		// is clean for the new editor
		if (currentEditor == null)
		{
			disableActions();
			setSelectionProvider(null);
			return;
		}

		// The selection manager can still be null for a tracked editor. Then only updateActions
		// runs, and it disables everything.
		if (getSelectionManager() != null)
		{
			SelectionGroup grp = getSelectionManager().getGroup(changeOperationGroup);

			for (SelectionDefinition selDef : changeOperationGroup.getSelectionDefinitions())
			{
				grp.getSelection(selDef).addSelectionChangedListener(this);
			}

			// The group is also made active when this view follows its first editor.
			if (setActive || oldEditor == null)
				getSelectionManager().setActiveGroup(changeOperationGroup);

			setSelectionProvider(getSelectionManager());
		}

		updateActions();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		updateActions();
	}

	/**
	 * Updates the action buttons in the ChangeOperationsView based on the current selection. This method is called
	 * whenever the selection within the editor changes (the user selects another element or deselect the current
	 * element).
	 */
	void updateActions()
	{
		if (getSelectionManager() == null)
		{
			disableActions();
			return;
		}

		Template model = null;
		Instance instance = null;

		// The instance stays null for template editing.
		if (currentEditor.getInstance() != null)
			instance = currentEditor.getInstance();
		model = currentEditor.getTemplate();

		// Changes are offered only for a changeable template or a changeable instance. Otherwise
		// every action is disabled.
		if ((instance == null && model instanceof ChangeableTemplate) || instance instanceof ChangeableInstance)
		{
			SelectionGroup selGroup = getSelectionManager().getGroup(changeOperationGroup);
			List<IProcessEditPart> primStartList = (List<IProcessEditPart>) selGroup.getSelection(primaryPreSelection).getSelection().toList();
			List<IProcessEditPart> primEndList = (List<IProcessEditPart>) selGroup.getSelection(primaryPostSelection).getSelection().toList();

			// The check report is replaced on every update. Its base is the template identifier
			// built with the host name "localhost".
			URI base = ProcessElementIdentifierTools.getTemplateIdentifier(model, "localhost"); //$NON-NLS-1$
			Locale locale = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
			checkReport = new CheckReport(base, locale);

			ChangePrimitives graph = null;

			// When the editor shows an instance, the instance is the graph that gets changed, and
			// the template is used only for the report's base identifier.
			if (instance != null)
				graph = (ChangeableInstance) instance;
			else
				graph = (ChangeableTemplate) model;

			// All actions of all groups write into the same check report, so getCheckReport
			// afterwards holds the results of the whole pass.
			for (ChangeOperationsGroup group : groups.values())
			{
				for (ChangeOperationAction action : group.getChangeOperationsActions())
				{
					action.update(graph, primStartList, primEndList, updateManager, checkReport);
				}
			}
		}
		else
		{
			disableActions();
			logger.info("Model is not an instance of ChangeableTemplate"); //$NON-NLS-1$
		}
	}

	/**
	 * Disables all change operation buttons in view.
	 */
	private void disableActions()
	{
		// groups is null after dispose, and an update queued through propertyChange can still
		// arrive then.
		if (groups == null)
			return;

		for (ChangeOperationsGroup group : groups.values())
		{
			for (ChangeOperationAction action : group.getChangeOperationsActions())
			{
				action.disable();
			}
		}
	}

	@Override
	public void setFocus()
	{
		// Giving the view focus makes the change operation selections the active ones in the
		// editor.
		if (getSelectionManager() != null)
			getSelectionManager().setActiveGroup(changeOperationGroup);
		scrollForm.setFocus();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// updateActions touches SWT tool items, which SWT allows only from the display thread, so
		// the update is posted there. The event itself is not inspected; a full update runs every
		// time.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				updateActions();
			}
		});
	}

	/**
	 * Returns the check report created during the last update of the change operation actions.
	 * 
	 * @return the current check report
	 */
	public CheckReport getCheckReport()
	{
		return checkReport;
	}

	@Override
	public void dispose()
	{
		// The listener is removed first, so no further property changes queue new updateActions
		// runs. A run that is already queued finds no selection manager and stops in
		// disableActions at the null check on groups.
		updateManager.removeListener(null, this);

		for (ChangeOperationsGroup g : groups.values())
		{
			g.dispose();
		}

		getSite().getPage().removeSelectionListener(this);

		// This must run before currentEditor is cleared, because getSelectionManager reads the
		// selection manager through currentEditor and would return null afterwards.
		removeSelectionChangedListeners(getSelectionManager());
		currentEditor = null;

		groups = null;

		super.dispose();
	}

	private void removeSelectionChangedListeners(SelectionManager selectionManager)
	{
		if (selectionManager == null)
			return;

		SelectionGroup grp = selectionManager.getGroup(changeOperationGroup);

		// The active group is cleared only if it is this view's group, so another view's active
		// group is left in place.
		if (selectionManager.getActiveGroup() == grp)
		{
			selectionManager.setActiveGroup(null);
		}

		for (SelectionDefinition selDef : changeOperationGroup.getSelectionDefinitions())
		{
			grp.getSelection(selDef).removeSelectionChangedListener(this);
		}

		// The group is removed from the manager. A later updateEditor for that editor asks the
		// manager for the group again.
		selectionManager.removeGroup(changeOperationGroup);
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// Any workbench selection triggers a check for a new active editor. Selecting again within
		// the same editor returns early.
		updateEditor();
	}

	/**
	 * Sets the current active selection provider for this view's site.
	 * 
	 * @param provider the new selection provider of this view's site.
	 */
	protected void setSelectionProvider(ISelectionProvider provider)
	{
		getSite().setSelectionProvider(provider);
	}

	@Override
	public String getContributorId()
	{
		// TabbedPropertySheetPage is built with this view as contributor, so this ID chooses which
		// tabbed property contributions it shows.
		return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser"; //$NON-NLS-1$
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object getAdapter(Class type)
	{
		// A new property sheet page is created on each request for one.
		if (type == IPropertySheetPage.class)
			return new TabbedPropertySheetPage(this);
		return super.getAdapter(type);
	}
}
