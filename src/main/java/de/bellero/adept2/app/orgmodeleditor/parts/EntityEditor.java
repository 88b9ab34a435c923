/*
 * Shows one organisation model entity in an Eclipse editor: an editable table of its attributes on
 * top and a tree of related entities below, grouped by navigation function. init fetches the org
 * model manager, session and known extensions, registers for preference changes and creates the
 * actions, which createPartControl then places in toolbars before postInit fills both areas. Cell
 * edits are written into the entity held by EntityEditorInput, after which editorInputModified
 * recomputes the dirty flag and the enabled state of the revert and unset actions; doSave hands
 * the changes back to the input. The relations map is the shared state that refreshRelations fills
 * and the tree content provider and the add and delete relation actions read.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.app.orgmodeleditor.Images;
import de.bellero.adept2.app.orgmodeleditor.util.SingleMaximisedItemExpandBarLayout;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.ui.util.jface.viewers.BooleanCellEditor;
import de.bellero.adept2.ui.util.jface.viewers.DateCellEditor;
import de.bellero.adept2.ui.util.jface.viewers.FloatCellEditor;
import de.bellero.adept2.ui.util.jface.viewers.IntegerCellEditor;
import de.bellero.adept2.ui.util.jface.viewers.OrgPolicyCellEditor;
import de.bellero.adept2.ui.util.jface.viewers.StringCellEditor;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorPart;

/**
 * Implements IReusableEditor so the workbench can pass a new entity through setInput, and
 * IPropertyChangeListener so preference changes about entity type visibility rebuild the relation
 * tree.
 */
public class EntityEditor extends EditorPart implements IReusableEditor, IPropertyChangeListener
{

	/**
	 * Built from the plugin ID plus ".EntityEditor" when the class is loaded, so the Activator
	 * default instance must already exist by then.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".EntityEditor";

	static final String COLUMN_PROPERTY_ATTRIBUTE_NAME = "NAME";
	static final String COLUMN_PROPERTY_ATTRIBUTE_VALUE = "VALUE";

	protected Logger logger;

	private Label label_entity;
	private TableViewer tableViewer_entityAttributes;
	private MenuManager menuManager_context;

	/**
	 * Kept in a field because refreshRelations calls its update after the tree content changes;
	 * the attribute area's layout is never referenced again.
	 */
	SingleMaximisedItemExpandBarLayout relationAreaExpandBarLayout;

	Composite relationsArea;

	Label label_unsaved; // shown when current entity is unsaved

	TreeViewer treeViewer_relations;

	/**
	 * These colours are created in createPartControl on the shell's display and disposed in
	 * dispose; the editor owns all five.
	 */
	Color color_attributeNameBackground;
	Color color_readOnlyAttributeBackground;
	Color color_changedAttributeNameBackground;
	Color color_changedAttributeValueBackground;
	Color color_invalidAttributeValueBackground;

	private Action action_pinEditor;
	private Action action_revertEntity;
	Action action_revertAttribute;
	private Action action_unsetAttribute;
	Action action_addRelation;
	Action action_deleteRelation;
	Action action_changeUserName;
	Action action_changePassword;

	/**
	 * The manager and its known extensions are also passed on to Tools.openInEditor when a related
	 * entity is opened.
	 */
	OrgModelManager omm;
	protected Collection<String> ommKnownOmes;

	/**
	 * Changed only through setDirty, which fires PROP_DIRTY so the workbench updates the save
	 * state.
	 */
	private boolean isDirty;
	/**
	 * Toggled by PinEditorAction; setPinned also switches the title image.
	 */
	private boolean isPinned;

	/**
	 * A LinkedHashMap keeps the order in which refreshRelations inserts the functions, which is
	 * the order of the entity type's getNavFunctions, so the tree shows the groups in that order.
	 */
	Map<NavFunction, List<Entity>> relations = new LinkedHashMap<NavFunction, List<Entity>>();

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// The logger is created first so it exists before any service call below can fail.
		this.logger = LoggerTools.getLogger(this);
		AdministrationService adminService = Activator.getDefault().getAdministrationService();
		omm = adminService.getOrgModelManager();
		SessionToken session = adminService.getSessionToken();
		ommKnownOmes = omm.getOrgModelExtensions(session);

		// Removed again in dispose; without that the preference store would keep calling a
		// disposed editor.
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);

		setSite(site);
		// super.setInput is used on purpose: the overridden setInput refreshes widgets and
		// rebuilds the context menu, and neither exists before createPartControl.
		super.setInput(input);
		// Actions must exist before createPartControl, which adds them to toolbars and the context
		// menu.
		createActions();
	}

	@Override
	public void createPartControl(Composite parent)
	{
		color_attributeNameBackground = new Color(getSite().getShell().getDisplay(), 230, 230, 230);
		color_readOnlyAttributeBackground = new Color(getSite().getShell().getDisplay(), 245, 245, 245);
		color_changedAttributeNameBackground = new Color(getSite().getShell().getDisplay(), 245, 245, 220);
		color_changedAttributeValueBackground = new Color(getSite().getShell().getDisplay(), 250, 250, 240);
		color_invalidAttributeValueBackground = new Color(getSite().getShell().getDisplay(), 250, 230, 230);

		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns: the pin toolbar and the entity label share the first row, while the
		// separator and the sash span both columns.
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		// toolbar:
		ToolBar toolbar = new ToolBar(composite, SWT.HORIZONTAL | SWT.FLAT);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.horizontalAlignment = SWT.RIGHT;
		toolbar.setLayoutData(layoutData);
		ToolBarManager toolbarManager = new ToolBarManager(toolbar);
		toolbarManager.add(action_pinEditor);
		toolbarManager.update(false);

		// label:
		label_entity = new Label(composite, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.verticalAlignment = SWT.CENTER;
		label_entity.setLayoutData(layoutData);
		FontTools.changeFont(label_entity, SWT.BOLD, 1);

		// separator:
		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.horizontalSpan = 2;
		separator.setLayoutData(layoutData);

		// main area:
		SashForm sash = new SashForm(composite, SWT.VERTICAL | SWT.SMOOTH);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 2;
		sash.setLayoutData(layoutData);

		// The attribute area is created first so it becomes the upper pane of the vertical sash.
		createAttributeArea(sash);
		createRelationArea(sash);
		// Runs only after both areas exist, because it touches the context menu, the relation tree
		// and the attribute table.
		postInit();
	}

	private void postInit()
	{
		// With an empty tree, relationSelectionChanged disables add and delete relation;
		// refresh(false) fills both areas from the input already in memory, without reloading.
		updateContextMenu();
		relationSelectionChanged();
		refresh(false);
	}

	private void createActions()
	{
		action_pinEditor = new PinEditorAction();
		action_revertEntity = new RevertEntityAction();
		action_revertAttribute = new RevertAttributeAction();
		action_unsetAttribute = new UnsetAttributeValueAction();
		action_addRelation = new AddRelationAction();
		action_deleteRelation = new DeleteRelationAction();
		action_changeUserName = new ChangeUserNameAction();
		action_changePassword = new ChangePasswordAction();

	}

	Control createAttributeArea(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		ExpandBar expandBar = new ExpandBar(composite, SWT.VERTICAL | SWT.WRAP);
		// Not kept in a field, unlike the relation area's layout, since nothing refreshes this
		// area's layout later.
		new SingleMaximisedItemExpandBarLayout(expandBar, true);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		expandBar.setLayoutData(layoutData);
		expandBar.setSpacing(2);
		expandBar.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		ExpandItem expandItem = new ExpandItem(expandBar, SWT.NONE);
		expandItem.setExpanded(true);
		expandItem.setText("Attributes");

		Composite comp = new Composite(expandBar, SWT.NONE);
		layout = new GridLayout(1, false);
		comp.setLayout(layout);
		expandItem.setControl(comp);
		comp.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// INHERIT_FORCE makes the toolbar, separator and other children take the list background
		// set on this composite.
		comp.setBackgroundMode(SWT.INHERIT_FORCE);

		// toolbar for save and revert:
		ToolBar toolbar = new ToolBar(comp, SWT.HORIZONTAL | SWT.FLAT);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.horizontalAlignment = SWT.RIGHT;
		toolbar.setLayoutData(layoutData);
		toolbar.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		ToolBarManager toolbarManager = new ToolBarManager(toolbar);
		toolbarManager.add(new Separator("SaveEntity"));
		toolbarManager.add(new Separator("RevertEntity"));
		// The workbench Save action saves the active editor, so this button ends up in doSave.
		IAction action = ActionFactory.SAVE.create(getSite().getWorkbenchWindow());
		toolbarManager.appendToGroup("SaveEntity", action);
		// update actionbar with own revert action
		action = action_revertEntity;
		// Routes the workbench Revert command to this editor's own revert action while the editor
		// is active.
		getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.REVERT.getId(), action);
		getEditorSite().getActionBars().updateActionBars();
		toolbarManager.appendToGroup("RevertEntity", action);
		toolbarManager.update(false);

		// separator:
		Label separator = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		separator.setLayoutData(layoutData);

		// table of attributes:
		Table table_entityAttributes = new Table(comp,
		SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A zero height hint keeps the table from requesting room for all rows. It fills the space
		// it is given and scrolls instead. At least one pixel high: on GTK a control laid out to a
		// zero height is hidden, and shown again while the expand bar allocates its item, the table
		// draws no rows.
		layoutData.heightHint = 0;
		layoutData.minimumHeight = 1;
		table_entityAttributes.setLayoutData(layoutData);
		composite.setBackgroundMode(SWT.INHERIT_NONE);
		// Controls created inside the table, such as cell editors, then keep their own background
		// instead of inheriting the row colour.
		table_entityAttributes.setBackgroundMode(SWT.INHERIT_NONE);

		table_entityAttributes.setLinesVisible(true);
		table_entityAttributes.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				ISelection selection = tableViewer_entityAttributes.getSelection();
				if (selection.isEmpty()) return;

				Object selectedElement = ((StructuredSelection) selection).getFirstElement();
				tableViewer_entityAttributes.editElement(selectedElement, 2);
			}
		});

		// Filled in updateContextMenu, which runs again on every setInput.
		menuManager_context = new MenuManager();

		TableColumnLayout tableLayout = new TableColumnLayout();
		table_entityAttributes.setLayout(tableLayout);
		tableViewer_entityAttributes = new TableViewer(table_entityAttributes);
		// Needed for getToolTipText in the name column's label provider to be shown at all.
		ColumnViewerToolTipSupport.enableFor(tableViewer_entityAttributes);
		tableViewer_entityAttributes.getTable().setHeaderVisible(true);
		tableViewer_entityAttributes.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer_entityAttributes.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent e)
			{
				// Selecting another row re-evaluates whether revert and unset apply to it.
				updateAttributeValueActions();
			}
		});

		TableViewerColumn nameCol = new TableViewerColumn(tableViewer_entityAttributes, SWT.NONE);
		nameCol.getColumn().setText("Attribute");
		// The value column gets a weight of 1.0F below; the name column uses the default
		// ColumnData.
		tableLayout.setColumnData(nameCol.getColumn(), new ColumnData());
		nameCol.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public Image getImage(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				// Two flags choose one of four icons: mandatory and read-only, mandatory only,
				// read-only only, or neither.
				if (attrMeta.isMandatory())
				{
					if (attrMeta.isReadOnly())
					{
						return Activator.getDefault().getImage(Images.class,
						"/images/attribute_mandatory-protected.gif");
					}
					return Activator.getDefault().getImage(Images.class, "/images/attribute_mandatory.gif");
				}
				if (attrMeta.isReadOnly())
				{
					return Activator.getDefault().getImage(Images.class, "/images/attribute_protected.gif");
				}
				return Activator.getDefault().getImage(Images.class, "/images/not_protected.gif");
			}

			@Override
			public String getText(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				// Changed attributes get a leading star, e.g. a changed "email" row reads
				// "*email".
				if (getEditorInput().wasChanged(attrMeta.getName()))
				{
					return "*" + attrMeta.getName();
				}
				return attrMeta.getName();
			}

			@Override
			public Color getBackground(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				if (getEditorInput().wasChanged(attrMeta.getName()))
				{
					return color_changedAttributeNameBackground;
				}
				return color_attributeNameBackground;
			}

			@Override
			public Color getForeground(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;

				// The agent's password row is never greyed, even when unset, because its value is
				// always shown masked.
				if (EntityType.AGENT == attrMeta.getEntityType() && attrMeta.getName().equalsIgnoreCase("password"))
				{
					return null;
				}

				Object value = getEditorInput().getEntity().get(attrMeta.getName());

				// If attribute is not set...
				if (value == null)
				{
					// Unset attributes are drawn in grey to match the "<not set>" text in the
					// value column.
					return getSite().getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
				}

				return null;
			}

			@Override
			public String getToolTipText(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				String attrName = attrMeta.getName();
				Entity entity = getEditorInput().getEntity();

				// Handle *source* attribute
				String srcAttrName = OmeAttributes.getSourceOmeAttr(attrName);
				if ((entity.containsAttribute(srcAttrName)) && (!entity.isNull(srcAttrName))
				&& (!"_SYSTEM".equals(entity.getString(srcAttrName))))
				{
					return "Attribute value synchronised from: " + entity.getString(srcAttrName);
				}

				// Handle *enabled* and *id* attribute
				if ("enabled".equals(attrName) || "id".equals(attrName))
				{
					List<String> syncedFrom = new ArrayList<String>();
					List<String> enabledFrom = new ArrayList<String>();

					for (String entAttrName : entity.getAttributeNames())
					{
						Pair<String, String> nameParts = OmeAttributes.separateAttrName(entAttrName);
						String first = nameParts.getFirst(), second = nameParts.getSecond();

						if ("enabled".equals(first) && second != null && !entity.isNull(entAttrName))
						{
							syncedFrom.add(second);
							// Any positive value also lists the source as enabling; e.g. a pair
							// ("enabled", "X") with value 1 gives both "Entity synchronised from:
							// X" and "Entity enabled via: X", while value 0 gives only the first
							// line.
							if (0 < entity.getInteger(entAttrName)) enabledFrom.add(second);
						}
					}

					// enabledFrom only ever receives names that are also in syncedFrom, so this
					// holds exactly when syncedFrom is empty.
					if (syncedFrom.isEmpty() && enabledFrom.isEmpty()) return null;

					List<String> tooltipLines = new ArrayList<String>(2);
					if (syncedFrom.size() > 0)
					{
						tooltipLines.add(syncedFrom.stream().collect(Collectors.joining(", ",
						"Entity synchronised from: ", "")));
					}
					if (enabledFrom.size() > 0)
					{
						tooltipLines.add(enabledFrom.stream().collect(Collectors.joining(", ",
						"Entity enabled via: ", "")));
					}

					return tooltipLines.stream().collect(Collectors.joining("\n"));
				}

				return null;
			}

		});

		TableViewerColumn valueCol = new TableViewerColumn(tableViewer_entityAttributes, SWT.NONE);
		valueCol.getColumn().setText("Value");
		tableLayout.setColumnData(valueCol.getColumn(), new ColumnData(1.0F));
		valueCol.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				String attrName = attrMeta.getName();

				if (EntityType.AGENT == attrMeta.getEntityType() && attrMeta.getName().equalsIgnoreCase("password"))
				{
					// The password is always masked with eight asterisks; its stored value is
					// never read here.
					return "********";
				}

				Object value = getEditorInput().getEntity().get(attrName);

				if (attrName.equalsIgnoreCase("id") && value == null)
				{
					// A null id marks an entity that has not been saved yet.
					return "<new>";
				}
				// If attribute is not set...
				if (value == null)
				{
					return "<not set>";
				}
				if ("enabled".equalsIgnoreCase(attrName) && DataType.INTEGER == attrMeta.getDataType())
				{
					// An integer "enabled" attribute is shown as a boolean: 0 gives "false", any
					// other value such as 2 gives "true".
					return 0 != ((Number) value).longValue() ? "true" : "false";
				}

				return value.toString();
			}

			@Override
			public Color getBackground(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				// Read-only takes precedence over changed when choosing the value background.
				if (attrMeta.isReadOnly())
				{
					return color_readOnlyAttributeBackground;
				}
				else if (getEditorInput().wasChanged(attrMeta.getName()))
				{
					return color_changedAttributeValueBackground;
				}
				else
				{
					return null;
				}
			}
		});

		valueCol.setEditingSupport(new EditingSupport(tableViewer_entityAttributes)
		{
			// Only one cell editor exists at a time; getCellEditor disposes the previous one
			// before creating the next.
			private CellEditor cellEditor;
			// Reset for each new cell editor and set by its listener; setValue ignores the commit
			// while it is false, so opening and leaving an editor untouched does not mark the
			// attribute as changed.
			private boolean valueChangedAtLeastOnce = false;

			@Override
			protected boolean canEdit(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				// Read-only attributes are never editable; for others the rules below decide.
				boolean editable = !attrMeta.isReadOnly();

				if (editable)
				{
					Entity entity = getEditorInput().getEntity();
					String attrName = attrMeta.getName();

					// editable if an agent's password or not set at all
					editable = ((EntityType.AGENT == attrMeta.getEntityType()
					&& attrMeta.getName().equalsIgnoreCase("password")) || entity.isNull(attrName));

					if (!editable)
					{
						// Only editable if...
						// ...the *source* attribute is not set (or by '_SYSTEM')
						// ...or if the attribute may be written back to its *source*
						String srcAttrName = OmeAttributes.getSourceOmeAttr(attrName);
						// A set value stays editable when there is no source attribute, its value
						// is null or "_SYSTEM", or the metadata allows writing back to that
						// source; e.g. a value synchronised from "_SYSTEM" stays editable.
						editable = ((!entity.containsAttribute(srcAttrName)) || (entity.isNull(srcAttrName))
						|| ("_SYSTEM".equals(entity.getString(srcAttrName)))
						|| (attrMeta.writeBackTo(entity.getString(srcAttrName))));
					}
				}

				return editable;
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				if (cellEditor != null)
				{
					cellEditor.dispose();
					cellEditor = null;
				}

				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				String attrName = attrMeta.getName();
				// The data type comes from the input's metadata looked up by name, while the
				// special cases below test attrMeta itself.
				DataType dataType = getEditorInput().getAttributeMetaData().get(attrName).getDataType();

				// Create editor depending on datatype
				Composite table = (Composite) getViewer().getControl();
				switch (dataType)
				{
				case INTEGER:
					if ("enabled".equals(attrName) && DataType.INTEGER == attrMeta.getDataType())
					{
						// An integer "enabled" attribute gets a boolean editor, matching the
						// Boolean that getValue supplies and setValue converts back.
						cellEditor = new BooleanCellEditor(table, true);
					}
					else
					{
						cellEditor = new IntegerCellEditor(table, true);
					}
					break;

				case FLOAT:
					cellEditor = new FloatCellEditor(table, true);
					break;

				case STRING:
					if (EntityType.AGENT == attrMeta.getEntityType() && attrName.equalsIgnoreCase("password"))
					{
						// Agent passwords are edited through a dialog-backed cell editor that
						// receives the entity.
						cellEditor = new PasswordDialogCellEditor(table, getEditorInput().getEntity());
					}
					else if (attrMeta.getEntityType() == EntityType.ORG_POSITION
					&& attrName.equalsIgnoreCase("defaultSubstitution"))
					{
						// An org position's "defaultSubstitution" gets the org policy editor
						// instead of plain text.
						cellEditor = new OrgPolicyCellEditor(table);
					}
					else
					{
						cellEditor = new StringCellEditor(table);
					}
					break;

				case TIMESTAMP:
					cellEditor = new DateCellEditor(table);
					break;

				default:
					// Every DataType without a case here throws, so a new data type needs its own
					// branch.
					throw new RuntimeException();
				}

				valueChangedAtLeastOnce = false;
				cellEditor.addListener(new ICellEditorListener()
				{
					@Override
					public void editorValueChanged(boolean oldValidState, boolean newValidState)
					{
						// Any change of the editor's value counts; cancelling or applying needs no
						// extra handling here.
						valueChangedAtLeastOnce = true;
					}

					@Override
					public void cancelEditor()
					{}

					@Override
					public void applyEditorValue()
					{}
				});

				return cellEditor;
			}

			@Override
			protected Object getValue(Object element)
			{
				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				Entity entity = getEditorInput().getEntity();
				String attrName = attrMeta.getName();
				Object ret;
				if ("enabled".equals(attrName) && DataType.INTEGER == attrMeta.getDataType())
				{
					long enabled = entity.getInteger(attrName);
					// The stored integer becomes a Boolean for the boolean editor: 0 gives FALSE,
					// any other value TRUE.
					ret = 0 != enabled ? Boolean.TRUE : Boolean.FALSE;
				}
				else if (EntityType.AGENT == attrMeta.getEntityType()
				&& attrMeta.getName().equalsIgnoreCase("password"))
				{
					// The password editor always starts from an empty string; the stored password
					// is never handed to it.
					ret = "";
				}
				else
				{
					ret = entity.get(attrName);
				}

				return ret;
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				if (!valueChangedAtLeastOnce) return;

				AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) element;
				String attrName = attrMeta.getName();

				if (value instanceof Boolean)
				{
					// Booleans from the boolean editor are stored back as longs, 1L or 0L, to fit
					// the INTEGER "enabled" attribute.
					value = (boolean) (Boolean) value ? 1L : 0L;
				}

				Entity entity = getEditorInput().getEntity();
				entity.set(attrName, value);
				// Recomputes the dirty flag from the input's changes before only this row is
				// redrawn.
				editorInputModified();
				tableViewer_entityAttributes.refresh(attrMeta);
			}
		});

		return composite;
	}

	Control createRelationArea(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		ExpandBar expandBar = new ExpandBar(composite, SWT.VERTICAL | SWT.WRAP);
		// Stored so refreshRelations can update it after the tree content changes.
		relationAreaExpandBarLayout = new SingleMaximisedItemExpandBarLayout(expandBar, true);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		expandBar.setLayoutData(layoutData);
		expandBar.setSpacing(2);
		expandBar.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		ExpandItem expandItem = new ExpandItem(expandBar, SWT.NONE);
		expandItem.setExpanded(true);
		expandItem.setText("Relations");

		Composite comp = new Composite(expandBar, SWT.NONE);
		layout = new GridLayout(1, false);
		comp.setLayout(layout);
		expandItem.setControl(comp);
		comp.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		comp.setBackgroundMode(SWT.INHERIT_FORCE);

		// toolbar:
		ToolBar toolbar = new ToolBar(comp, SWT.HORIZONTAL | SWT.FLAT);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.horizontalAlignment = SWT.RIGHT;
		toolbar.setLayoutData(layoutData);
		toolbar.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		ToolBarManager toolbarManager = new ToolBarManager(toolbar);
		toolbarManager.add(action_addRelation);
		toolbarManager.add(action_deleteRelation);
		toolbarManager.update(false);

		// separator:
		Label separator = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		separator.setLayoutData(layoutData);

		// area for tree viewer (with relations):
		relationsArea = new Composite(comp, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		relationsArea.setLayoutData(layoutData);
		// INHERIT_DEFAULT lets the label and tree take the forced background only where they do
		// not set their own.
		relationsArea.setBackgroundMode(SWT.INHERIT_DEFAULT);
		relationsArea.setLayout(new GridLayout(1, false));

		// label shown when entity is unsaved:
		label_unsaved = new Label(relationsArea, SWT.WRAP);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		label_unsaved.setLayoutData(layoutData);
		label_unsaved.setText("Save this Entity first in order to be able to create relations for it.");
		// Hidden at first; refreshRelations shows it, and includes it in the layout, only for
		// unsaved entities.
		label_unsaved.setVisible(false);

		// tree of related entities:
		Tree tree_relations = new Tree(relationsArea, SWT.SINGLE | SWT.FULL_SELECTION);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// As with the attribute table, a zero height hint makes the tree fill its space and scroll
		// instead of growing.
		layoutData.heightHint = 0;
		tree_relations.setLayoutData(layoutData);
		tree_relations.setLinesVisible(true);
		tree_relations.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				NavFunction navFunc = getSelectedNavFunction();
				Entity selEnt = getSelectedRelatedEntity();

				// Double-clicking an entity opens it in its own editor; double-clicking a function
				// header, or the placeholder row under it, runs add relation for that function.
				if (selEnt != null)
				{
					// asyncExec defers the work until the current selection event has finished.
					getSite().getShell().getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							Tools.openInEditor(selEnt.getType(), selEnt.getInteger("id"), omm, ommKnownOmes);
						}
					});
				}
				else if (navFunc != null)
				{
					getSite().getShell().getDisplay().asyncExec(new Runnable()
					{

						@Override
						public void run()
						{
							action_addRelation.run();
						}
					});
				}
			}
		});

		treeViewer_relations = new TreeViewer(tree_relations);
		// Level 2 expands each function so its related entities are visible without clicking.
		treeViewer_relations.setAutoExpandLevel(2);
		treeViewer_relations.setContentProvider(new RelatedEntitiesContentProvider());
		treeViewer_relations.setLabelProvider(new RelatedEntitiesLabelProvider());
		treeViewer_relations.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent e)
			{
				relationSelectionChanged();

			}
		});

		treeViewer_relations.getTree().addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				// The Delete command reaches the delete relation action only while the tree has
				// focus; focusLost removes the handler, so Delete elsewhere is not routed here.
				getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(),
				action_deleteRelation);
				getEditorSite().getActionBars().updateActionBars();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), null);
				getEditorSite().getActionBars().updateActionBars();
			}
		});

		return composite;
	}

	@Override
	public EntityEditorInput getEditorInput()
	{
		// The cast assumes every input given to this editor is an EntityEditorInput.
		return (EntityEditorInput) super.getEditorInput();
	}

	@Override
	public void setInput(IEditorInput input)
	{
		super.setInput(input);
		// Unlike init, the widgets exist here, so the context menu is rebuilt and both areas are
		// refreshed from the new input without reloading.
		updateContextMenu();
		refresh(false);
		// Tells listeners such as the workbench that the editor now shows a different input.
		firePropertyChange(IEditorPart.PROP_INPUT);
	}

	void refresh(boolean reloadFromDataSource)
	{
		refreshAttributes(reloadFromDataSource);
		refreshRelations();
	}

	void refreshAttributes(boolean reloadFromDataSource)
	{
		if (reloadFromDataSource)
		{
			try
			{
				// Loads the entity's current values through the org model manager into the input.
				getEditorInput().reload(omm);
			}
			catch (Exception ex)
			{
				String msg = "An error occurred while trying to (re)load the entity's attribute values!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				// On failure the error is reported and the table keeps showing what it showed
				// before.
				return;
			}
		}

		Entity editedEntity = getEditorInput().getEntity();
		setPartName(getEditorInput().getName());
		label_entity.setText(FormatTools.formatMedium(editedEntity));
		// The rows are metadata elements; the label providers read each value from the entity at
		// draw time.
		tableViewer_entityAttributes.setInput(getEditorInput().getAttributeMetaData().toArray());
	}

	void refreshRelations()
	{
		Entity editedEntity = getEditorInput().getEntity();
		EntityType entityType = editedEntity.getType();

		// Cleared first, so an unsaved entity ends up with an empty tree.
		relations.clear();

		// A non-null id means the entity has been saved and can have relations.
		if (!editedEntity.isNull("id")) // a saved entity
		{
			label_unsaved.setVisible(false);
			GridData layoutData = (GridData) label_unsaved.getLayoutData();
			// exclude removes the hidden label from the grid layout; hiding it alone would leave
			// an empty gap above the tree.
			layoutData.exclude = true;

			for (NavFunction function : entityType.getNavFunctions())
			{
				// Functions whose source or target type is hidden in the preferences are left out.
				if (!MiscTools.isEntityTypeVisible(function.source())
				|| !MiscTools.isEntityTypeVisible(function.target()))
				{
					continue;
				}

				try
				{
					SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
					List<Entity> relatedEntities = omm.getModelExplorer().getRelatedEntities(session, entityType,
					editedEntity.getInteger("id"), function,
					!Activator.getSpecificDefault().isPrivileged(session));
					relations.put(function, relatedEntities);
				}
				catch (Exception ex)
				{
					String msg = "An error occurred while trying to (re)load the entity's relations!";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					// On failure the error is reported and the rest of the refresh, including the
					// tree update and relayout, is skipped.
					return;
				}
			}
		}
		else
		// an entity which has not been saved yet
		{
			label_unsaved.setVisible(true);
			GridData layoutData = (GridData) label_unsaved.getLayoutData();
			layoutData.exclude = false;
		}

		// The map itself is the input; the content provider reads the relations field directly.
		treeViewer_relations.setInput(relations);

		// scroll back up if nothing is selected in the tree control
		if (treeViewer_relations.getSelection().isEmpty())
		{
			// Without a selection the tree scrolls back to its top.
			treeViewer_relations.getTree().getVerticalBar().setSelection(0);
		}

		// The label's visibility and exclude flag may have changed, so the area and the expand bar
		// are laid out again.
		relationsArea.layout();
		relationAreaExpandBarLayout.update();
	}

	void updateContextMenu()
	{
		// Removing all items first keeps repeated calls from setInput from duplicating entries.
		menuManager_context.removeAll();
		menuManager_context.add(new Separator("General"));
		menuManager_context.add(new Separator("UserCredentials"));
		menuManager_context.appendToGroup("General", action_revertAttribute);
		menuManager_context.appendToGroup("General", action_unsetAttribute);
		// A new menu is created for the table on each call.
		Menu menu_context = menuManager_context.createContextMenu(tableViewer_entityAttributes.getTable());
		tableViewer_entityAttributes.getTable().setMenu(menu_context);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		// Update relations if hiding or showing any relations has been changed in the preferences
		EntityType entityType = MiscTools.getEntityTypeForVisibilityPropertyChangeEvent(e);
		// Only preference changes that map to an entity type refresh the relations; all others are
		// ignored.
		if (entityType != null)
		{
			refreshRelations();
		}
	}

	@Override
	public void setFocus()
	{
		tableViewer_entityAttributes.getTable().setFocus();
	}

	public boolean isPinned()
	{
		return isPinned;
	}

	public void setPinned(boolean pinned)
	{
		// Setting the same state again does nothing, so the title image is only swapped on a real
		// change.
		if (isPinned == pinned) return;
		isPinned = pinned;
		if (isPinned)
		{
			setTitleImage(Images.getImage("/images/entity_editor_pinned.gif"));
		}
		else
		{
			setTitleImage(Images.getImage("/images/entity_editor.gif"));
		}
	}

	@Override
	public boolean isDirty()
	{
		return isDirty;
	}

	void setDirty(boolean value)
	{
		// PROP_DIRTY is fired only when the value really changes; the revert entity action is
		// enabled exactly while dirty.
		if (isDirty == value) return;
		isDirty = value;
		firePropertyChange(IEditorPart.PROP_DIRTY);
		if (isDirty)
		{
			action_revertEntity.setEnabled(true);
		}
		else
		{
			action_revertEntity.setEnabled(false);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// Saving a clean editor does nothing.
		if (!isDirty()) return; // nothing to do

		try
		{
			getEditorInput().save(omm);
			setDirty(false);
			// No reload: the input already holds the values just saved. On an exception the editor
			// stays dirty, so the user can try again.
			refresh(false); // entity has new values
		}
		catch (Exception ex)
		{
			String msg = "The new values could not be saved to the entity!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
		}
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public void doSaveAs()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void dispose()
	{
		// Stops preference callbacks, then frees the five colours created in createPartControl.
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		color_attributeNameBackground.dispose();
		color_readOnlyAttributeBackground.dispose();
		color_changedAttributeNameBackground.dispose();
		color_changedAttributeValueBackground.dispose();
		color_invalidAttributeValueBackground.dispose();
		super.dispose();
	}

	AttributeMetaData.MetaDataElement getSelectedAttribute()
	{
		IStructuredSelection selection = (IStructuredSelection) tableViewer_entityAttributes.getSelection();
		// Returns the first selected row, or null when nothing is selected.
		AttributeMetaData.MetaDataElement attrMeta = (AttributeMetaData.MetaDataElement) selection.getFirstElement();

		return attrMeta;
	}

	Entity getSelectedRelatedEntity()
	{
		ISelection selection = treeViewer_relations.getSelection();
		Object selectedElement = ((StructuredSelection) selection).getFirstElement();

		// Empty selection: no related entity.
		if (selection.isEmpty()) return null;
		if (selectedElement instanceof Entity)
		{
			return (Entity) selectedElement;
		}
		return null;
	}

	NavFunction getSelectedNavFunction()
	{
		ISelection selection = treeViewer_relations.getSelection();
		if (selection.isEmpty()) return null;
		TreeSelection treeSelection = (TreeSelection) selection;
		// Segment 0 of a tree path is the top-level element: for an entity or the placeholder row
		// under function F it is F, for a spacer row it is the empty string, which gives null.
		TreePath treePath = treeSelection.getPaths()[0];
		if (treePath.getSegment(0).equals("")) return null;
		return (NavFunction) treePath.getSegment(0);
	}

	void updateAttributeValueActions()
	{
		AttributeMetaData.MetaDataElement attrMeta = getSelectedAttribute();
		// With no row selected neither revert nor unset applies.
		if (attrMeta == null)
		{
			action_revertAttribute.setEnabled(false);
			action_unsetAttribute.setEnabled(false);
			return;
		}

		// set enabled state of 'unsetAttribute' and 'revertAttribute'
		if (attrMeta.isReadOnly())
		{
			action_revertAttribute.setEnabled(false);
			action_unsetAttribute.setEnabled(false);
			return;
		}

		// Unset is disabled for "enabled", an agent's userName or password, and attributes that
		// are already null.
		if ("enabled".equals(attrMeta.getName())
		|| EntityType.AGENT == attrMeta.getEntityType() && "userName".equals(attrMeta.getName())
		|| EntityType.AGENT == attrMeta.getEntityType() && "password".equals(attrMeta.getName())
		|| getEditorInput().getEntity().isNull(attrMeta.getName()))
		{
			action_unsetAttribute.setEnabled(false);
		}
		else
		{
			action_unsetAttribute.setEnabled(true);
		}

		Entity changes = getEditorInput().getChanges();
		// Revert applies only to attributes recorded in the input's changes.
		if (changes.containsAttribute(attrMeta.getName()))
		{
			action_revertAttribute.setEnabled(true);
		}
		else
		{
			action_revertAttribute.setEnabled(false);
		}
	}

	void editorInputModified()
	{
		// Dirty mirrors the input's change state, so undoing the last change clears it again.
		if (getEditorInput().wasChanged()) setDirty(true);
		else setDirty(false);
		updateAttributeValueActions();
	}

	void relationSelectionChanged()
	{
		ISelection selection = treeViewer_relations.getSelection();
		Object selectedElement = ((StructuredSelection) selection).getFirstElement();

		// Nothing or a spacer row selected disables both relation actions.
		if (selectedElement == null || selectedElement.equals(""))
		{
			action_addRelation.setEnabled(false);
			action_deleteRelation.setEnabled(false);
			return;
		}

		action_addRelation.setEnabled(true);

		// A function header or the placeholder string only allows adding; only a selected entity
		// can be deleted.
		if (selectedElement instanceof NavFunction)
		{
			action_deleteRelation.setEnabled(false);
		}
		else if (selectedElement instanceof String)
		{
			action_deleteRelation.setEnabled(false);
		}
		else
		{
			action_deleteRelation.setEnabled(true);
		}
	}

	/**
	 * Ignores the viewer input and reads the relations field, so refreshRelations must fill the
	 * map before calling setInput.
	 */
	class RelatedEntitiesContentProvider implements ITreeContentProvider
	{
		@Override
		public Object[] getElements(Object input)
		{
			Object[] result;
			Object[] navFunctions = relations.keySet().toArray();

			// add one "empty" element between the nav functions in order to space them out:
			if (navFunctions.length > 0)
			{
				// An empty string sits between consecutive functions as a spacer; e.g. three
				// functions give five elements: F0, "", F1, "", F2.
				result = new Object[navFunctions.length * 2 - 1];
				Arrays.fill(result, "");
				for (int i = 0; i < navFunctions.length; i++)
				{
					result[i * 2] = navFunctions[i];
				}
			}
			else
			{
				// With no functions the tree shows no rows.
				result = navFunctions;
			}
			return result;
		}

		@Override
		public Object getParent(Object element)
		{
			return null;
		}

		@Override
		public boolean hasChildren(Object parentElement)
		{
			// Only functions expand; entities, the placeholder and spacer strings are leaves.
			return (parentElement instanceof NavFunction);
		}

		@Override
		public Object[] getChildren(Object parentElement)
		{
			if (parentElement.equals("")) return null;
			NavFunction navFunc = (NavFunction) parentElement;
			List<Entity> relatedEntities = relations.get(navFunc);
			if (relatedEntities == null || relatedEntities.size() == 0)
			{
				// A function without related entities shows this placeholder row instead of an
				// empty group.
				return new String[] { "<no relations of this type>" };
			}
			return relatedEntities.toArray();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{}

		@Override
		public void dispose()
		{}
	}

	class RelatedEntitiesLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider,
	IColorProvider
	{

		@Override
		public String getText(Object element)
		{
			if (element instanceof NavFunction)
			{
				NavFunction navFunc = (NavFunction) element;
				// A function is shown by its policy token followed by "()", e.g. token T reads
				// "T()".
				return navFunc.policyToken() + "()";
			}
			if (element instanceof Entity)
			{
				Entity entity = (Entity) element;
				return FormatTools.formatShort(entity);
			}
			// Spacer and placeholder strings are shown as they are.
			return element.toString();
		}

		@Override
		public Image getImage(Object element)
		{
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex)
		{
			switch (columnIndex)
			{
			case 0:
				return getText(element);

			default:
				return null;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		@Override
		public Font getFont(Object element)
		{
			if (element instanceof NavFunction)
			{
				Font font = treeViewer_relations.getTree().getFont();
				// Function headers are drawn bold, based on the tree's current font.
				font = FontTools.deriveFontStyle(font, SWT.BOLD);
				return font;
			}
			return null;
		}

		@Override
		public Color getBackground(Object element)
		{
			return null;
		}

		@Override
		public Color getForeground(Object element)
		{
			if (element instanceof String)
			{
				// Strings, the spacers and the placeholder, are drawn in grey.
				return getSite().getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
			}
			return null;
		}

	}

	class PinEditorAction extends Action
	{
		PinEditorAction()
		{
			super("Pin Editor", IAction.AS_CHECK_BOX);
			setToolTipText("Pin The Editor");
			setImageDescriptor(Images.getDescriptor("/images/entity_editor_pinned.gif"));
		}

		@Override
		public void run()
		{
			// The check box state is passed straight to setPinned.
			if (isChecked())
			{
				setPinned(true);
			}
			else
			{
				setPinned(false);
			}
		}
	}

	class RevertEntityAction extends Action
	{
		RevertEntityAction()
		{
			super("Revert Entity", IAction.AS_PUSH_BUTTON);
			setToolTipText("Revert to Original Values");
			setImageDescriptor(Images.getDescriptor("/images/entity_revert.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/entity_revert_disabled.gif"));
			// Starts disabled; setDirty enables it once the input has changes.
			setEnabled(false);
		}

		@Override
		public void run()
		{
			boolean confirmed = MessageDialog.openConfirm(getSite().getShell(), "Confirm Revert",
			"Do you really want to revert all attributes to their original values?");
			// Nothing is reverted unless the user confirms.
			if (!confirmed) return;
			getEditorInput().resetAll();
			// Every row may have changed, so the whole table is refreshed before the dirty state
			// is recomputed.
			tableViewer_entityAttributes.refresh();
			editorInputModified();
		}
	}

	class RevertAttributeAction extends Action
	{
		RevertAttributeAction()
		{
			super("Revert Attribute", IAction.AS_PUSH_BUTTON);
			setToolTipText("Revert only this Attribute to the Entity's Original Value");
			setImageDescriptor(Images.getDescriptor("/images/entity_revert.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/entity_revert_disabled.gif"));
			setEnabled(false);
		}

		@Override
		public void run()
		{
			AttributeMetaData.MetaDataElement attrMeta = getSelectedAttribute();
			if (attrMeta == null) return;
			// Resets only the selected attribute in the input, then recomputes dirty, which may
			// clear if this was the last change.
			getEditorInput().reset(attrMeta.getName());
			tableViewer_entityAttributes.refresh();
			editorInputModified();
		}
	}

	class UnsetAttributeValueAction extends Action
	{
		UnsetAttributeValueAction()
		{
			super("Unset Attribute Value", IAction.AS_PUSH_BUTTON);
			setToolTipText("Unset Attribute Value");
			setImageDescriptor(Images.getDescriptor("/images/attribute_value_unset.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/attribute_value_unset_disabled.gif"));
			setEnabled(false);
		}

		@Override
		public void run()
		{
			AttributeMetaData.MetaDataElement attrMeta = getSelectedAttribute();
			if (attrMeta == null) return;
			// Sets the attribute to null in the edited entity; this counts as a change like any
			// edit.
			getEditorInput().getEntity().setNull(attrMeta.getName());
			tableViewer_entityAttributes.refresh(attrMeta);
			editorInputModified();
		}
	}

	class AddRelationAction extends Action
	{
		AddRelationAction()
		{
			super("Add Relation", IAction.AS_PUSH_BUTTON);
			setToolTipText("Add Relation");
			setImageDescriptor(Images.getDescriptor("/images/relation_add.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/relation_add_disabled.gif"));
		}

		@Override
		public void run()
		{
			NavFunction navFunction = getSelectedNavFunction();
			// Runs only when a function, or a row under one, is selected.
			if (navFunction == null)
			{
				return;
			}

			try
			{
				SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
				List<Entity> possibleRelatives = omm.getModelExplorer().getEntities(session, navFunction.target(),
				!Activator.getSpecificDefault().isPrivileged(session));
				List<Entity> existingRelatives = relations.get(navFunction);
				// Entities already related through this function are removed from the candidates
				// via remove, which relies on Entity equality.
				for (Entity entity : existingRelatives)
				{
					possibleRelatives.remove(entity);
				}

				// When source and target types are the same, the edited entity itself is also
				// removed so it cannot relate to itself.
				if (navFunction.source() == navFunction.target())
				{
					possibleRelatives.remove(getEditorInput().getEntity());
				}

				EntityEditorAddRelationDialog dialog = new EntityEditorAddRelationDialog(getSite().getShell(),
				navFunction.target(), possibleRelatives);
				dialog.open();

				if (dialog.getReturnCode() == Dialog.OK)
				{
					Entity[] selectedEntities = dialog.getSelectedEntities();
					for (Entity selectedEntity : selectedEntities)
					{
						long id1, id2;
						// The direction sets the id order: left-to-right passes the edited entity
						// first, otherwise the selected entity comes first.
						if (navFunction.isLeftToRight())
						{
							id1 = getEditorInput().getEntity().getInteger("id");
							id2 = selectedEntity.getInteger("id");
						}
						else
						{
							id1 = selectedEntity.getInteger("id");
							id2 = getEditorInput().getEntity().getInteger("id");
						}
						// One addRelation call per chosen entity; if one fails, those already
						// added stay and the catch block refreshes the tree to show them.
						omm.getModelChangeOperations().addRelation(session, navFunction.relationType(), id1, id2);
					}

					// Read before refreshRelations, which replaces the tree input.
					Entity selectedRelatedEntity = getSelectedRelatedEntity();
					refreshRelations();

					// If no other entity was selected, select the relation type instead in the tree,
					// so that the new relation(s) will be visible
					if (selectedRelatedEntity == null)
					{
						// Selecting the function keeps its group in view so the new relations can
						// be seen.
						treeViewer_relations.setSelection(new StructuredSelection(navFunction));
					}
				}
			}
			catch (Exception ex)
			{
				String msg = "An error occurred while trying to establish the relation(s)!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				// The tree is refreshed after an error too, so it matches what the server now
				// holds.
				refreshRelations();
			}
		}

	}

	class DeleteRelationAction extends Action
	{
		DeleteRelationAction()
		{
			super("Delete Relation", IAction.AS_PUSH_BUTTON);
			setToolTipText("Delete Relation");
			setImageDescriptor(Images.getDescriptor("/images/relation_delete.gif"));
			setDisabledImageDescriptor(Images.getDescriptor("/images/relation_delete_disabled.gif"));
		}

		@Override
		public void run()
		{
			Entity relatedEntity = getSelectedRelatedEntity();
			// Only a selected entity row can be deleted.
			if (relatedEntity == null) return;

			boolean confirmed = MessageDialog.openConfirm(getSite().getShell(),
			"Confirm Deletion of Relation", "Do you really want to delete this relation?");
			if (!confirmed) return;

			// Taken from segment 0 of the same selection; for an entity row it is the function it
			// belongs to.
			NavFunction navFunction = getSelectedNavFunction();
			long id1, id2;

			// Same id order rule as in AddRelationAction: left-to-right puts the edited entity
			// first.
			if (navFunction.isLeftToRight())
			{
				id1 = getEditorInput().getEntity().getInteger("id");
				id2 = relatedEntity.getInteger("id");
			}
			else
			{
				id1 = relatedEntity.getInteger("id");
				id2 = getEditorInput().getEntity().getInteger("id");
			}

			try
			{
				SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
				omm.getModelChangeOperations().deleteRelation(session, navFunction.relationType(), id1, id2);
				// The function is selected before the refresh, so the selection stays on its group
				// once the entity row is gone.
				treeViewer_relations.setSelection(new StructuredSelection(navFunction));
				refreshRelations();
			}
			catch (Exception ex)
			{
				String msg = "An error occurred while trying to remove the relation!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}
		}
	}

	class ChangeUserNameAction extends Action
	{
		ChangeUserNameAction()
		{
			super("Change User Name", IAction.AS_PUSH_BUTTON);
			setToolTipText("Change the User Name");
		}

		@Override
		public void run()
		{
			String userName = null;
			try
			{
				SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
				Entity agent = getEditorInput().getEntity();

				// Asks again until the name is unused or the dialog is cancelled, which leaves
				// without changes.
				while (true)
				{
					UserNameAndPasswordDialog dialog = new UserNameAndPasswordDialog(getSite().getShell(),
					UserNameAndPasswordDialog.Type.USERNAME);

					dialog.setTitle("Change User Name");
					dialog.setInstructionText("Please enter the new user name for the Agent.");
					dialog.setInitialUserName(getEditorInput().getEntity().getString("userName"));
					dialog.setInitialEntity(agent);
					dialog.open();
					if (dialog.getReturnCode() != Dialog.OK) return;
					userName = dialog.getUserName();

					// the new user name must not be used by any other agent
					List<Entity> result = omm.getModelExplorer().getEntities(session, EntityType.AGENT, "userName",
					CmpOperator.EQUAL, userName, false);
					if (result.size() == 0) break;

					MessageDialog.openError(getSite().getShell(), "User Name Already in Use!",
					"The user name you entered is already in use. Please enter a different one!");
				}

				// The update entity holds only the id and the new userName, so the server receives
				// just that attribute.
				Entity agentUpdate = new Entity(EntityType.AGENT);
				agentUpdate.setInteger("id", agent.getInteger("id"));
				agentUpdate.setString("userName", userName);

				omm.getModelChangeOperations().updateEntity(session, agentUpdate);
				// Reloads from the data source so the table shows the name as stored on the
				// server.
				refreshAttributes(true);
			}
			catch (Exception ex)
			{
				String msg = "An error occurred while trying to change the Agent's user name!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}
		}
	}

	class ChangePasswordAction extends Action
	{
		ChangePasswordAction()
		{
			super("Change Password", IAction.AS_PUSH_BUTTON);
			setToolTipText("Change the User's Password");
		}

		@Override
		public void run()
		{
			String password = null;
			SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
			try
			{
				Entity agent = getEditorInput().getEntity();

				UserNameAndPasswordDialog dialog = new UserNameAndPasswordDialog(getSite().getShell(),
				UserNameAndPasswordDialog.Type.PASSWORD);
				dialog.setTitle("Change User Password");
				dialog.setInstructionText("Please enter the new password for the Agent.");
				dialog.setInitialEntity(agent);
				dialog.open();
				if (dialog.getReturnCode() != Dialog.OK) return;
				password = dialog.getPassword();

				// Like the user name change, only the id and the new password are sent, with no
				// check for uniqueness.
				Entity agentUpdate = new Entity(EntityType.AGENT);
				agentUpdate.setInteger("id", agent.getInteger("id"));
				agentUpdate.setString("password", password);

				omm.getModelChangeOperations().updateEntity(session, agentUpdate);
				// Reloads the attributes from the data source after the password has been stored.
				refreshAttributes(true);
			}
			catch (Exception ex)
			{
				String msg = "An error occurred while trying to change the Agent's password!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}
		}
	}
}
