/*
 * Shows the org-model entities of one entity type in a sortable table, and lets the user add,
 * delete, open and redistribute work for them. init fetches the org model manager and its known
 * extensions. createPartControl builds the sync toggle, type combo, toolbar and table, and
 * postInit loads the AGENT list before registering the view as a workbench selection listener.
 * refreshEntityList is the single path that loads metadata and entities, rebuilds columns and
 * feeds the viewer; the combo, the sync toggle, external EntityType selections and the refresh
 * action all end there. The label provider and actions read the currentEntityType,
 * currentAttributes and currentEntities it leaves behind.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.app.orgmodeleditor.Images;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnsort.TableColumnSortManager;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * Listens to the workbench page selection so that an EntityType selected in another part can
 * switch this list; see selectionChanged.
 */
public class EntityListView extends ViewPart implements ISelectionListener {
	/**
	 * Workbench id of this view, formed by appending a suffix to the activator's plug-in id.
	 */
	public static final String				ID					= Activator.getDefault().getPluginID()	+ ".EntityListView";

	protected final Logger					logger				= LoggerTools.getLogger(this);

	/**
	 * Taken from the administration service in init; every query and change made by this view goes
	 * through it.
	 */
	OrgModelManager							omm;
	/**
	 * Org model extensions known to the manager for the session at init time; passed along
	 * whenever an existing entity is opened in the editor.
	 */
	protected Collection<String>			ommKnownOmes;

	Button									button_syncEntityTypes;
	ComboViewer								comboViewer_entityTypes;
	TableViewer								tableViewer_entityList;
	/**
	 * Columns created by refreshEntityList are registered here, and its sort column is cleared
	 * whenever the displayed entity type changes.
	 */
	TableColumnSortManager					entityListSortManager;

	// the currently displayed stuff in the view
	EntityType								currentEntityType;
	/**
	 * Metadata of currentEntityType; table column i (i >= 1) shows attribute i - 1, and the label
	 * provider indexes it the same way.
	 */
	AttributeMetaData						currentAttributes;
	/**
	 * This list is the viewer's input, so add and delete keep list and viewer in step by changing
	 * both.
	 */
	List<Entity>							currentEntities;

	// the current state of the entity type synchronisation
	boolean									synchroniseEntityType	= true;
	/**
	 * Last EntityType seen in a workbench selection, kept even while synchronisation is off so
	 * that switching it back on can jump straight to it; null until one arrives.
	 */
	EntityType								latestExternallySelectedEntityType;


	/**
	 * Both actions start disabled and are enabled only while a table row is selected.
	 */
	Action									action_deleteEntity;
	Action									action_redistributeActivities;

	/**
	 * Kept so that dispose can remove exactly this listener from the preference store.
	 */
	private IPropertyChangeListener			preferenceListener;

	// ---------------= Variable Initialisation and Destruction =---------------

	@Override
	public void init(IViewSite site) throws PartInitException {
		// super.init must run first so the site is set; the manager and extensions are then read
		// once for the lifetime of the view.
		super.init(site);
		AdministrationService adminService = Activator.getDefault().getAdministrationService();
		omm = adminService.getOrgModelManager();
		SessionToken session = adminService.getSessionToken();
		ommKnownOmes = omm.getOrgModelExtensions(session);
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		// create main layout

		final GridLayout layout = new GridLayout(2, false);
		// Two grid columns: the sync button and the combo share the first row, and every control
		// below spans both.
		composite.setLayout(layout);

		GridData data;

		// create entity type sync button(s)

		button_syncEntityTypes = new Button(composite, SWT.TOGGLE);
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.verticalAlignment = SWT.CENTER;
		button_syncEntityTypes.setLayoutData(data);
		button_syncEntityTypes.setImage(Activator.getDefault().getImage(Images.class, "/images/sync.gif"));
		button_syncEntityTypes.setToolTipText("Synchronise Entity Type");
		// Starts pressed, matching the initial value of synchroniseEntityType.
		button_syncEntityTypes.setSelection(true);
		button_syncEntityTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				entityTypeSynchronisationToggled();
			}
		});

		// create entity type selection combo box

		final Combo combo_entityTypes = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.verticalAlignment = SWT.CENTER;
		combo_entityTypes.setLayoutData(data);
		// Makes the drop-down tall enough to list every EntityType without scrolling, even when
		// some are filtered out.
		combo_entityTypes.setVisibleItemCount(EntityType.values().length);

		Font comboFont = combo_entityTypes.getFont();
		comboFont = FontTools.deriveFontStyle(comboFont, SWT.BOLD);
		combo_entityTypes.setFont(comboFont);

		comboViewer_entityTypes = new ComboViewer(combo_entityTypes);
		comboViewer_entityTypes.setContentProvider(new ArrayContentProvider());
		comboViewer_entityTypes.setLabelProvider(new LabelProvider());
		// The combo needs its input before select(0) below, otherwise there is no item to select.
		updateEntityTypeCombo();
		combo_entityTypes.select(0);
		combo_entityTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				entityTypeSelected();
			}
		});

		// add property change listener to update the combo content
		preferenceListener = new IPropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {
				updateEntityTypeCombo();
			}
		};
		// Any preference change, whatever its key, rebuilds the combo items; dispose removes this
		// listener again.
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferenceListener);

		// create horizontal separator

		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.horizontalSpan = 2;
		separator.setLayoutData(data);

		// create tool bar with buttons

		ToolBar toolbar = new ToolBar(composite, SWT.FLAT | SWT.HORIZONTAL);
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.horizontalAlignment = SWT.END;
		data.horizontalSpan = 2;
		toolbar.setLayoutData(data);
		ToolBarManager toolbarManager = new ToolBarManager(toolbar);

		// add actions

		toolbarManager.add(new Separator("ManageEntities"));
		toolbarManager.add(new Separator("RefreshEntityList"));

		toolbarManager.appendToGroup("ManageEntities", new AddEntityAction());

		action_deleteEntity = new DeleteEntityAction();
		toolbarManager.appendToGroup("ManageEntities", action_deleteEntity);

		// Created here but appended to the second group, after the refresh action.
		action_redistributeActivities = new RedistributeSARAction();

		toolbarManager.appendToGroup("RefreshEntityList", new RefreshEntityListAction());
		toolbarManager.appendToGroup("RefreshEntityList", action_redistributeActivities);

		// Creates the tool items for all actions appended above.
		toolbarManager.update(false);

		// create table with entities of the selected type

		Table table_entityList = new Table(composite, SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.BORDER | SWT.V_SCROLL);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		table_entityList.setLayoutData(data);
		table_entityList.setHeaderVisible(true);
		table_entityList.setLinesVisible(true);
		table_entityList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				Entity selectedEntity = getSelectedEntity();
				if (selectedEntity == null) {
					return;
				}
				Tools.openInEditor(selectedEntity.getType(), selectedEntity.getInteger("id"), omm, ommKnownOmes);
			}
		});

		// create and initialise table viewer
		// the first column (status image) is kept hidden with a fixed width of 0

		TableColumn column = new TableColumn(table_entityList, SWT.NONE);
		column.setResizable(false);
		column.setWidth(0);

		tableViewer_entityList = new TableViewer(table_entityList);
		tableViewer_entityList.setContentProvider(new ArrayContentProvider());
		tableViewer_entityList.setLabelProvider(new EntityListLabelProvider());
		tableViewer_entityList.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				// The table is SWT.SINGLE, so a count above zero means exactly one row is
				// selected.
				if (tableViewer_entityList.getTable().getSelectionCount() > 0) {
					action_deleteEntity.setEnabled(true);
					action_redistributeActivities.setEnabled(true);
				}
				else {
					action_deleteEntity.setEnabled(false);
					action_redistributeActivities.setEnabled(false);
				}
			}

		});

		AdministrationService service = Activator.getDefault().getAdministrationService();
		Locale locale = service.getUsedLocale(service.getActiveAgent());
		// The comparator is built with the locale used for the active agent.
		entityListSortManager = new TableColumnSortManager(tableViewer_entityList, new EntityTableViewerComparator(locale));

		// Copies the button state into synchroniseEntityType; latestExternallySelectedEntityType
		// is still null here, so no refresh happens yet.
		entityTypeSynchronisationToggled();

		// postInit needs the delete action and the table viewer, so it runs only after both exist.
		postInit();
	}

	/**
	 * Registers the delete action for the workbench Delete command, loads AGENT (forceReload false
	 * still loads, since nothing is shown yet), and adds the page selection listener last so
	 * external selections are handled only once the table holds data.
	 */
	private void postInit() {
		// register global actions
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), action_deleteEntity);

		// do initial refresh
		refreshEntityList(EntityType.AGENT, false);

		// finally add this listener as selection listener to the page
		getSite().getPage().addSelectionListener(this);
	}


	@Override
	public void dispose() {
		// make sure that selection listener is removed.
		getSite().getPage().removeSelectionListener(this);
		// The listener is null if createPartControl never ran, so only a registered listener is
		// removed.
		if (preferenceListener != null) {
			Activator.getDefault().getPreferenceStore().removePropertyChangeListener(preferenceListener);
		}
	}

	@Override
	public void setFocus() {
		tableViewer_entityList.getControl().setFocus();
	}


	// ---------------= Update Methods =---------------

	void updateEntityTypeCombo() {
		// The selection is saved before setInput replaces the items and restored afterwards, so
		// rebuilding the list does not drop the user's choice.
		ISelection selection = comboViewer_entityTypes.getSelection();
		List<EntityType> entityTypesTemp = new ArrayList<EntityType>();
		for (EntityType entType : EntityType.values()) {
			if (MiscTools.isEntityTypeVisible(entType))
				entityTypesTemp.add(entType);
		}
		EntityType[] entityTypes = entityTypesTemp.toArray(new EntityType[entityTypesTemp.size()]);
		comboViewer_entityTypes.setInput(entityTypes);
		comboViewer_entityTypes.setSelection(selection);
	}

	void refreshEntityList() {
		// Always reloads the displayed type; if nothing has been loaded yet, the two-argument
		// version throws NullArgumentException.
		refreshEntityList(currentEntityType, true);
	}

	/**
	 * With forceReload false and the same type already shown, returns early unless the attribute
	 * count changed, so reselecting one type costs a single metadata query. Any exception is
	 * reported through StatusTools instead of propagating.
	 */
	void refreshEntityList(EntityType entityType, boolean forceReload) {
		if (entityType == null)
			throw new NullArgumentException("The parameter 'entityType' must not be null!");
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

		try {
			Table table = tableViewer_entityList.getTable();
			// The metadata is fetched before the early-return test because the test compares its
			// count; currentEntityType is compared first, so currentAttributes, null before the
			// first load, is read only once a type has been loaded.
			AttributeMetaData newAttrMeta = omm.getModelExplorer().getAttributeMetaData(session, entityType);
			// Was the AttributeMetaData about this entity type updated?

			// Don't refresh the list or rebuild the columns in case the following statement returns true
			// because then there is no change in the data and thus there is no need to update the view
			if (currentEntityType == entityType
					&& !forceReload
					&& currentAttributes.getCount() == newAttrMeta.getCount()) {
				return;
			}

			if (currentEntityType != entityType) {
				// The sort is reset only on a type change, because the old sort column belongs to
				// a different attribute set.
				entityListSortManager.clearSortColumn();
			}
			currentEntityType = entityType;
			currentAttributes = newAttrMeta;
			// The third argument is true exactly when the session is not privileged.
			currentEntities = omm.getModelExplorer().getEntities(session, currentEntityType, !Activator.getSpecificDefault().isPrivileged(session));

			// Redraw stays off while columns are disposed, created and relabelled, and is turned
			// on again after the input is set.
			table.setRedraw(false);

			TableColumn column;
			// The table needs one hidden status column plus one per attribute. Example: 3
			// attributes need 4 columns; with 6 present, column 4 is disposed twice, the next
			// column shifting into its place each time; with 2 present, columns 2 and 3 are
			// created and registered for sorting.
			if (table.getColumnCount() > currentAttributes.getCount() + 1) {
				while (table.getColumnCount() > currentAttributes.getCount() + 1) {
					table.getColumn(currentAttributes.getCount() + 1).dispose();
				}
			}
			else if (table.getColumnCount() < currentAttributes.getCount() + 1) {
				// create enough columns for the attributes
				for (int i = table.getColumnCount(), newCount = currentAttributes.getCount() + 1; i < newCount; i++) {
					column = new TableColumn(table, SWT.NONE);
					entityListSortManager.addColumn(column);
				}
			}

			String[] names = currentAttributes.getNames();
			String[] namesTemp = names;
			// Shifts the attribute names right by one, so index 0 (the hidden column) gets null
			// and property i names the attribute in column i; for example {id, name} becomes
			// {null, id, name}.
			names = new String[namesTemp.length + 1];
			System.arraycopy(namesTemp, 0, names, 1, namesTemp.length);
			tableViewer_entityList.setColumnProperties(names);

			int count = currentAttributes.getCount();
			for (int i = 0; i < count; i++) {
				AttributeMetaData.MetaDataElement meta = currentAttributes.get(i);
				column = table.getColumn(i + 1);
				// All attribute columns except the first get a fixed width of 100; the first is
				// packed to its content after the input is set.
				if (i > 0) {
					column.setWidth(100);
				}
				column.setText(meta.getName());
				// Numeric data types are right-aligned and all others left-aligned.
				if (meta.getDataType().isNumber()) {
					column.setAlignment(SWT.RIGHT);
				}
				else {
					column.setAlignment(SWT.LEFT);
				}
			}
			tableViewer_entityList.setInput(currentEntities);
			// Packing is done after setInput so that the rows exist to be measured.
			table.getColumn(1).pack();
			table.setRedraw(true);
		} catch (Exception ex) {
			String msg = "The entities could not be retrieved from the OrgModel!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
		}
	}


	// ---------------= General Administration Methods =---------------

	/**
	 * Event callback for toggle button <code>button_syncEntityTypes</code>.
	 */
	void entityTypeSynchronisationToggled() {
		// Switching on jumps to the last externally selected type, if there is one; switching off
		// only clears the flag and leaves the current list as it is.
		if (button_syncEntityTypes.getSelection()) {
			synchroniseEntityType = true;
			if (latestExternallySelectedEntityType != null) {
				comboViewer_entityTypes.setSelection(new StructuredSelection(latestExternallySelectedEntityType));
				refreshEntityList(latestExternallySelectedEntityType, false);
			}
		}
		else {
			synchroniseEntityType = false;
		}
	}

	boolean isEntityTypeSynchronisationEnabled() {
		return synchroniseEntityType;
	}

	void setEntityTypeSynchronisationEnabled(boolean enabled) {
		// The button is set first because entityTypeSynchronisationToggled reads the button state,
		// not the argument.
		if (enabled) {
			button_syncEntityTypes.setSelection(true);
			entityTypeSynchronisationToggled();
		}
		else {
			button_syncEntityTypes.setSelection(false);
			entityTypeSynchronisationToggled();
		}
	}

	/**
	 * Event callback for the entity type combo box <code>combo_entityTypes</code>.
	 */
	void entityTypeSelected() {
		// The refresh is skipped if the chosen type is already shown with an unchanged attribute
		// count.
		EntityType selectedEntityType = (EntityType) ((StructuredSelection) comboViewer_entityTypes.getSelection()).getFirstElement();
		refreshEntityList(selectedEntityType, false);
	}

	Entity getSelectedEntity() {
		// Returns null when no row is selected; the table allows at most one selected row.
		StructuredSelection selection = (StructuredSelection) tableViewer_entityList.getSelection();
		Entity selectedEntity = (Entity) selection.getFirstElement();
		return selectedEntity;
	}


	// ---------------= ISelectionListener Methods =---------------

	/**
	 * In case the selection is of type {@link EntityType}, remembers it and, if synchronisation
	 * is active or this type is already displayed, sets the selection in the {@link Combo} and
	 * refreshes the entity list.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (!selection.isEmpty()) {
			if (selection instanceof StructuredSelection && ((StructuredSelection) selection).getFirstElement() instanceof EntityType) {
				EntityType selectedEntityType = (EntityType) ((StructuredSelection) selection).getFirstElement();
				// Remembered even while synchronisation is off; a type equal to the one shown is
				// still refreshed, which picks up a changed attribute count.
				latestExternallySelectedEntityType = selectedEntityType;
				if (isEntityTypeSynchronisationEnabled() || currentEntityType == selectedEntityType) {
					comboViewer_entityTypes.setSelection(new StructuredSelection(selectedEntityType));
					refreshEntityList(selectedEntityType, false);
				}
			}
		}
	}


	// ---------------= Internal Classes =---------------

	private class EntityListLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		/**
		 * Column 0 carries only an image, columns 1 to count show attribute values, and any column
		 * beyond count stays empty.
		 */
		EntityListLabelProvider() {}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return null;
			}
			else if (columnIndex <= currentAttributes.getCount()) {
				Entity entity = (Entity) element;
				// Column c maps to attribute c - 1; values go through AttributeValueConverter
				// except for the masked password, unset values and the enabled flag.
				AttributeMetaData.MetaDataElement meta = currentAttributes.get(columnIndex - 1);
				String attrName = meta.getName();
				// special treatment for Agent's password attribute
				if (meta.getEntityType() == EntityType.AGENT && meta.getName().equalsIgnoreCase("password")) {
					// The Agent password is always masked, even when unset, and its value is never
					// read.
					return "********";
				}
				Object value = entity.get(attrName);
				if (value == null) {
					return "<not set>";
				}
				else if ("enabled".equalsIgnoreCase(attrName) && DataType.INTEGER == meta.getDataType()) {
					// An INTEGER attribute named enabled, in any case, is shown as a boolean: 0
					// gives "false", and any other value such as 1 or -1 gives "true".
					return 0l != ((Number) value).longValue() ? "true" : "false";
				}
				return AttributeValueConverter.format(value);
			}
			return null;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			switch (columnIndex) {
				case 0:
					// Column 0 has width 0, so this image does not show.
					return Activator.getDefault().getImage(Images.class, "/images/not_protected.gif");
				default:
					return null;
			}
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			// Unset values are drawn in the system gray, except an Agent password the entity does
			// not carry at all, which keeps the default colour like its masked text.
			if (columnIndex == 0) {
				return null;
			}
			else if (columnIndex <= currentAttributes.getCount()) {
				Entity entity = (Entity) element;
				AttributeMetaData.MetaDataElement meta = currentAttributes.get(columnIndex - 1);
				// special treatment for Agent's password attribute
				if (meta.getEntityType() == EntityType.AGENT && meta.getName().equalsIgnoreCase("password")
						&& !entity.containsAttribute(meta.getName())) {
					return null;
				}
				Object value = entity.get(meta.getName());
				if (value == null) {
					return getSite().getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				}
				return null;
			}
			return null;
		}

	}


	/**
	 * Agents are created on the server at once and added to the list; entities of other types are
	 * built locally and only opened in the editor.
	 */
	class AddEntityAction extends Action {

		AddEntityAction() {
			super("Add Entity", Images.getDescriptor("/images/entity_add.gif"));
		}

		@Override
		public void run() {
			SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

			Entity newEntity;
			AttributeMetaData attrs = currentAttributes;

			if (currentEntityType == EntityType.AGENT) {
				String userName = null;
				String password = null;
				try {
					// Repeats until an unused user name is entered or the dialog is cancelled;
					// each retry prefills the dialog with the previous name and password.
					while (true) {
						UserNameAndPasswordDialog dialog = new UserNameAndPasswordDialog(getSite().getShell(),
								UserNameAndPasswordDialog.Type.USERNAME_AND_PASSWORD);
						dialog.setTitle("Add New Agent");
						dialog.setInstructionText("Please enter the user name and password for the new Agent.");
						if (userName != null) {
							dialog.setInitialUserName(userName);
							dialog.setInitialPassword(password);
						}
						dialog.open();
						if (dialog.getReturnCode() != Window.OK) {
							return;
						}
						userName = dialog.getUserName();
						password = dialog.getPassword();

						// check if the user name is already in use
						List<Entity> result = omm.getModelExplorer().getEntities(session, EntityType.AGENT, "userName", CmpOperator.EQUAL, userName, false);
						// An empty result of the equality query on userName means the name is free
						// and the Agent can be created.
						if (result.size() == 0) {
							long agentId = omm.getModelChangeOperations().createAgent(session, userName, password);
							newEntity = omm.getModelExplorer().getEntity(session, EntityType.AGENT, agentId);
							// Both the shared list and the viewer get the new entity, so they stay
							// in step without a reload.
							currentEntities.add(newEntity);
							tableViewer_entityList.add(newEntity);
							break;
						}
						else {
							MessageDialog.openError(getSite().getShell(), "User Name Already in Use!",
									"The user name you entered is already in use. Please enter a different one!");
						}
					}
				} catch (Exception ex) {
					String msg = "An error occurred while trying to create the Agent entity!";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					// This return is required because newEntity is unassigned on this path; no
					// editor opens after a failure.
					return;
				}
			}
			else {
				// Built locally with the attribute count and every attribute set to null; it is
				// not added to the list here.
				newEntity = new Entity(currentEntityType, attrs.getCount());
				for (AttributeMetaData.MetaDataElement meta : attrs) {
					newEntity.setNull(meta.getName());
				}
			}
			Tools.openInEditor(newEntity, omm);
		}

	}

	/**
	 * For the two default entities an extra confirmation comes before the general one, so deleting
	 * them needs two confirmations.
	 */
	class DeleteEntityAction extends Action {

		DeleteEntityAction() {
			super("Delete Selected Entity", Images.getDescriptor("/images/entity_delete.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/entity_delete_disabled.gif"));
			setEnabled(false);
		}

		@Override
		public void run() {
			Entity selectedEntity = getSelectedEntity();
			SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

			if (selectedEntity == null) {
				return;
			}

			// check agent id = 8 (default agent for automatic client)
			if (selectedEntity.getType() == EntityType.AGENT && selectedEntity.getInteger("id") == 8) {
				if (!MessageDialog.openConfirm(getSite().getShell(), "Confirm Deletion of Entity",
						"You should only continue, if you are absolutely sure this default Agent of the Automatic Client is no longer used anywhere in your process templates!"
								+ "\n\nDo you really want to the delete this Agent?")) {
					return;
				}
			}

			// check org position id = 9 (default org position for automatic client)
			else if (selectedEntity.getType() == EntityType.ORG_POSITION && selectedEntity.getInteger("id") == 9) {
				if (!MessageDialog.openConfirm(getSite().getShell(), "Confirm Deletion of Entity",
						"You should only continue, if you are absolutely sure this default OrgPosition of the Automatic Client is no longer used anywhere in your process templates!"
								+ "\n\nDo you really want to the delete this OrgPosition?")) {
					return;
				}

			}

			// confirm deletion
			boolean confirmed = MessageDialog.openConfirm(getSite().getShell(), "Confirm Deletion of Entity", "Do you really want to the delete the following entity?"
					+ "\n\n" + FormatTools.formatComplete(selectedEntity));
			if (!confirmed) {
				return;
			}

			try {
				// The entity leaves the viewer and list only after the server call returns; on an
				// exception both stay unchanged and the error is reported.
				omm.getModelChangeOperations().deleteEntity(session, selectedEntity.getType(), selectedEntity.getInteger("id"));
				tableViewer_entityList.remove(selectedEntity);
				currentEntities.remove(selectedEntity);
			} catch (Exception ex) {
				String msg = "The " + selectedEntity.getType().policyToken() + " entity could not be deleted!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}
		}

	}

	/**
	 * Builds an id-based and a name-based rule string for the selected entity, asks for
	 * confirmation, then redistributes the work items for both.
	 */
	class RedistributeSARAction extends Action {

		RedistributeSARAction() {
			super("Redistribute Activities for Entity", Images.getDescriptor("/images/entity_redistribute.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/entity_redistribute_disabled.gif"));
			setEnabled(false);
		}

		@Override
		public void run() {
			Entity selectedEntity = getSelectedEntity();
			if (selectedEntity == null) {
				return;
			}

			String idBasedSAR = getSARForEntity(selectedEntity, false);
			String nameBasedSAR = getSARForEntity(selectedEntity, true);

			String msg = "Do your really want to redistribute all activities that contain '%s' or '%s' in their staff assignment rule? Note that this does not consider staff assignment rules indirectly referencing this entity, e. g. qualification via Role when selecting an Agent.";
			msg = String.format(msg, idBasedSAR, nameBasedSAR);

			boolean confirmed = MessageDialog.openConfirm(getSite().getShell(), "Confirm Redistribution", msg);
			if (!confirmed) {
				return;
			}

			redistributeActivities(idBasedSAR, nameBasedSAR);

		}

	}

	class RefreshEntityListAction extends Action {

		RefreshEntityListAction() {
			setText("Refresh Entity List");
			setImageDescriptor(Images.getDescriptor("/images/refresh_remote.gif"));
		}

		@Override
		public void run() {
			// Always forces a reload of the displayed type, even when its attribute count is
			// unchanged.
			refreshEntityList();
		}

	}


	void redistributeActivities(String... sars) {
		// Relies on the administration service also being a WorklistClientService; the cast throws
		// ClassCastException otherwise.
		WorklistClientService worklistService = (WorklistClientService) Activator.getDefault().getAdministrationService();
		SessionToken session = worklistService.getSessionToken();
		WorklistAdministration administration = worklistService.getWorklistManager().getAdministration();

		// Each rule string is passed on its own, in the given order; nothing is caught here, so a
		// failing call skips the remaining ones.
		for (String sar : sars) {
			administration.redistributeItems(session, sar);
		}

	}

	/**
	 * Builds a rule of the form Type(attr='value') from the type's toString. Example: an Agent
	 * with id 42 and userName u1 gives id='42' for the id-based rule and userName='u1' for the
	 * name-based one; other types use their name attribute.
	 */
	protected String getSARForEntity(Entity entity, boolean nameBased) {
		EntityType entityType = entity.getType();
		String result = "%s(%s='%s')";
		if (nameBased) {
			if (entityType.equals(EntityType.AGENT)) {
				result = String.format(result, entityType.toString(), "userName", entity.get("userName"));
			}
			else if (entity.containsAttribute("name")) {
				result = String.format(result, entityType.toString(), "name", entity.get("name"));
			}
		}
		else {
			result = String.format(result, entityType.toString(), "id", entity.get("id"));
		}
		return result;
	}

}
