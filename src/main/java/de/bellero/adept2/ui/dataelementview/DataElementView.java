/*
 * Lists the data elements of the process template open in the active editor in a sortable,
 * quick-searchable table, and keeps that table and the graphical editor's selection in step in
 * both directions. editorUpdated either rebinds the table when the editor changes or mirrors the
 * editor's data element selection and picks the single selected node for the read/write legend.
 * The inner list component keeps the current template and instance and registers itself with the
 * update manager for them and for each data element. Model events then refresh single cells or
 * reload the input. Cell edits go through DataElementEditingSupport, which checks
 * UpdateDataElement.isPossible and applies the change inside a start/end transaction.
 */
package de.bellero.adept2.ui.dataelementview;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdateDataElement;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView;
import de.bellero.adept2.ui.processediting.wizards.DataElementWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.StringBasedComboBoxCellEditor;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.StringTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * This view displays all available data elements in an {@link Editor} for an {@link de.bellero.adept2.model.processmodel.Template} or
 * {@link de.bellero.adept2.model.processmodel.Instance}.
 */
public class DataElementView extends AbstractTemplateEditorView implements ISelectionChangedListener, PropertyChangeListener
{
	/**
	 * Built from the plugin ID during static initialisation, so the activator must be available
	 * when this class is loaded.
	 */
	public final static String	ID				= Activator.getDefault().getPluginID() + ".DataElementView";
	/**
	 * Assigned in createPartControl; the listener methods below dereference it, so they rely on
	 * the part control having been created.
	 */
	protected DataElementListUIComponent	viewer;

	/**
	 * These keys serve both as column IDs for registerColumn and as the switch in
	 * DataElementEditingSupport, whose canEdit and setValue throw on any other key.
	 */
	private static final String	NAME_PROPERTY	= "name";
	private static final String	ID_PROPERTY		= "id";
	private static final String	TYPE_PROPERTY	= "type";
	private static final String	PUBLIC_PROPERTY	= "public";
	private static final String	UDT_PROPERTY	= "udt";

	/** The currently selected node. */
	protected Node				referenceNode;

	/**
	 * Shared by the list component for listener registration and by the editing support for
	 * running transactions.
	 */
	protected final UpdateManager	updateManager	= Activator.getDefault().getModellingClientService().getUpdateManager();

	/** Describes the currently selected node. */
	private Label				legendNodeName;

	/**
	 * Builds a one-column grid with the list on top and a legend row below it. The superclass call
	 * comes last, once viewer and legendNodeName exist.
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		Composite viewArea = new Composite(parent, SWT.NONE);
		// Zero spacing and margins let the list and the legend sit flush against each other and
		// against the view's border.
		GridLayout viewAreaLayout = new GridLayout(1, false);
		viewAreaLayout.verticalSpacing = 0;
		viewAreaLayout.marginHeight = 0;
		viewAreaLayout.marginWidth = 0;
		viewArea.setLayout(viewAreaLayout);

		// set data element list UI component
		viewer = new DataElementListUIComponent(viewArea);
		// The list grabs spare space in both directions; the legend at 155 grabs only horizontal
		// space, so it keeps its natural height.
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// register context menu
		getSite().registerContextMenu(viewer.getContextMenu(), viewer.getColumnViewer());

		// register selection change listener
		viewer.getColumnViewer().addSelectionChangedListener(this);

		// add doubleClickListener
		viewer.getColumnViewer().addDoubleClickListener(new IDoubleClickListener()
		{

			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				// Works on the raw SWT table selection; an empty or multiple selection opens
				// nothing.
				TableItem[] selection = ((Table) viewer.getColumnControl()).getSelection();
				if (selection.length != 1)
				{
					return;
				}

				SessionToken session = Activator.getDefault().getModellingClientService().getSessionToken();
				DataElement dataElement = (DataElement) selection[0].getData();

				// A changeable instance takes precedence, and the template is considered only when
				// there is none. For example, a read-only template without a changeable instance
				// gives two nulls, so no wizard opens.
				ChangeableInstance instance = getActiveEditor().getInstance() instanceof ChangeableInstance ?
					(ChangeableInstance) getActiveEditor().getInstance() :
					null;
				ChangeableTemplate template = instance == null && getActiveEditor().getTemplate() instanceof ChangeableTemplate ?
					(ChangeableTemplate) getActiveEditor().getTemplate() :
					null;

				if (template != null || instance != null)
				{
					DataElementWizard.openForChanging(viewer.getColumnControl().getShell(), template, instance, updateManager,
														dataElement, session);
				}
			}
		});

		// read/written per node legend
		Composite legend = new Composite(viewArea, SWT.NONE);
		legend.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The grid has six columns for five labels; the node name label fills the remaining width.
		GridLayout legendLayout = new GridLayout(6, false);
		legendLayout.marginHeight = 1;
		legendLayout.marginWidth = 4;
		legend.setLayout(legendLayout);

		// These icons match the ones the Name column shows for elements read or written by
		// referenceNode.
		Label legendReadIcon = new Label(legend, SWT.NONE);
		legendReadIcon.setImage(Images.getImage("/images/dataelement_read.png"));
		Label legendRead = new Label(legend, SWT.NONE);
		legendRead.setText("read by /");
		Label legendWriteIcon = new Label(legend, SWT.NONE);
		legendWriteIcon.setImage(Images.getImage("/images/dataelement_write.png"));
		Label legendWrite = new Label(legend, SWT.NONE);
		legendWrite.setText("written by");
		legendNodeName = new Label(legend, SWT.NONE);
		legendNodeName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		legendNodeName.setText("");

		// referenceNode is still null here, so the label starts as "<no node selected>".
		updateLegend();

		super.createPartControl(parent);
	}

	@Override
	public void setFocus()
	{
		viewer.setFocus();
	}

	/**
	 * Pushes the table selection into the graphical editor and may scroll the diagram to the last
	 * selected element.
	 */
	@Override
	public synchronized void selectionChanged(SelectionChangedEvent event)
	{
		if (!(event.getSelection() instanceof IStructuredSelection))
		{
			return;
		}

		IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		// An empty selection yields a null first element and returns here.
		if (!(sel.getFirstElement() instanceof DataElement))
		{
			return;
		}

		// Detached while driving the editor's selection so that the editor's resulting event does
		// not feed back into this table; re-attached at 210.
		getActiveEditor().getSelectionManager().removeSelectionChangedListener(this);
		EditPart part = null;
		boolean firstElement = true;
		DataElement dataElement = null;
		// The first element replaces the editor selection and later ones are added to it. For a, b
		// and c this calls editPartClicked(a, false), then (b, true), then (c, true).
		for (Iterator<?> it = sel.iterator(); it.hasNext();)
		{
			dataElement = (DataElement) it.next();
			// Edit parts are looked up by their model object in the graphical viewer's registry.
			part = (EditPart) getActiveEditor().getGraphicalViewer().getEditPartRegistry().get(dataElement);
			IProcessEditPart dataElementEditPart = (IProcessEditPart) part;
			getActiveEditor().getSelectionManager().editPartClicked(dataElementEditPart, !firstElement);
			firstElement = false;
		}
		getActiveEditor().getSelectionManager().addSelectionChangedListener(this);

		UISettings settings = getActiveEditor().getUISettings();
		Template template = getActiveEditor().getTemplate();
		// Only the last element's part is revealed, and only if the diagram shows it: decision
		// elements when those are visible, system elements when those are visible, or any element
		// when data elements are visible in general.
		if (part != null && dataElement != null)
		{
			if ((ProcessModelTools.isDecisionDataElement(template, dataElement.getID()) && settings.isDecisionDataElementVisible())
				|| (ProcessModelTools.isSystemDataElement(template, dataElement.getID()) && settings.isSystemDataElementVisible())
				|| settings.isDataElementsVisible())
			{
				getActiveEditor().getGraphicalViewer().reveal(part);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView#getActiveEditor()
	 */
	@Override
	public Editor getActiveEditor()
	{
		return super.getActiveEditor();
	}

	/**
	 * Same editor means only its selection changed, so the data element selection is mirrored and
	 * the legend node is set. A different editor means the input, UI listener and legend are
	 * rebound.
	 */
	protected void editorUpdated(Editor previousEditor, Editor activeEditor, ISelection selection)
	{
		if (previousEditor == activeEditor)
		{
			if (selection != null)
			{
				// Casts without checking, so a non-null selection must be structured.
				IStructuredSelection strucSel = (IStructuredSelection) selection;
				if (strucSel.getFirstElement() instanceof EditPart)
				{
					List<Node> selectedNodes = new ArrayList<Node>();
					List<DataElement> dataElements = new ArrayList<DataElement>(strucSel.size());

					for (Iterator<?> it = strucSel.iterator(); it.hasNext();)
					{
						Object nextPart = it.next();
						// Non-data-element parts are skipped, but DefaultNodeEditPart models are
						// kept for the legend.
						if (!(nextPart instanceof DataElementEditPart))
						{
							// Collect selected nodes for activity highlighting in legend
							if (nextPart instanceof DefaultNodeEditPart)
							{
								selectedNodes.add((Node) ((DefaultNodeEditPart) nextPart).getModel());
							}
							continue;
						}

						DataElementEditPart dataElementEditPart = (DataElementEditPart) nextPart;
						DataElement dataElement = (DataElement) dataElementEditPart.getModel();
						dataElements.add(dataElement);
					}

					// The listener is removed while the table selection is set so that
					// selectionChanged does not push it back into the editor.
					viewer.getColumnViewer().removeSelectionChangedListener(this);
					viewer.getColumnViewer().setSelection(new StructuredSelection(dataElements));
					viewer.getColumnViewer().addSelectionChangedListener(this);

					// A node is named only when exactly one node is selected. Two selected nodes
					// give null, and the Name column falls back to plain icons.
					referenceNode = selectedNodes.size() == 1 ? selectedNodes.get(0) : null;
					updateLegend();

					// The refresh recomputes the Name column's read/write icons for the new
					// referenceNode.
					viewer.getColumnViewer().refresh();

					return;
				}
			}
		}
		else
		{
			// Switching editors always clears the legend's node.
			referenceNode = null;
			updateLegend();

			if (previousEditor != null)
			{
				// Detaches from the old editor's UI settings and clears the input, which also
				// drops every update-manager registration.
				previousEditor.getUISettings().removeUIListener(this);
				viewer.setInput(null, null);
			}

			if (activeEditor != null)
			{
				Template template = activeEditor.getTemplate();
				// A non-null template registers listeners again and filters elements by the new
				// editor's UI settings.
				viewer.setInput(template, activeEditor.getInstance());
				activeEditor.getUISettings().addUIListener(this);

				IProcessEditPart activePart = activeEditor.getSelectionManager().getActiveEditPart();
				// Carries a data element that is already active in the new editor over into the
				// table selection.
				if (activePart instanceof DataElementEditPart)
				{
					DataElement dataElement = (DataElement) activePart.getModel();
					viewer.getColumnViewer().setSelection(new StructuredSelection(dataElement));
				}
			}
		}
	}

	/**
	 * Counts the viewer's input, which is the filtered list, so hidden system and decision
	 * elements are left out. For example, 10 elements with 2 hidden system elements show "8 data
	 * elements". Any input that is not a collection clears the description.
	 */
	void updateDataElementCount()
	{
		Object input = viewer.getColumnViewer().getInput();
		if (input instanceof Collection)
		{
			int dataElementCount = ((Collection<?>) input).size();
			String msg = "%d data elements";
			msg = String.format(msg, dataElementCount);
			setContentDescription(msg);
		}
		else
		{
			setContentDescription("");
		}
	}

	void updateLegend()
	{
		// Skips the update once the label is disposed, since this is also reached from editor
		// callbacks.
		if (!legendNodeName.isDisposed())
		{
			if (referenceNode != null)
			{
				// Renders, for example, node "Approve" (#4).
				String txt = "node \"%s\" (#%d)";
				txt = String.format(txt, referenceNode.getName(), referenceNode.getID());
				legendNodeName.setText(txt);
			}
			else
			{
				legendNodeName.setText("<no node selected>");
			}
		}
	}

	/**
	 * Called for changes to the active editor's UI settings (added at 294); it redraws the labels
	 * and recounts.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		viewer.getColumnViewer().refresh();
		updateDataElementCount();
	}

	/**
	 * One instance per editable column. Each instance fixes the property it edits and hands the
	 * same cell editor to every row.
	 */
	public class DataElementEditingSupport extends EditingSupport
	{

		private final String		property;
		private final CellEditor	cellEditor;

		public DataElementEditingSupport(ColumnViewer viewer, String property, CellEditor cellEditor)
		{
			super(viewer);
			this.property = property;
			this.cellEditor = cellEditor;
		}

		@Override
		protected boolean canEdit(Object element)
		{
			// Nothing is editable unless the editor holds a changeable template or instance.
			if (!(getActiveEditor().getTemplate() instanceof ChangeableTemplate) &&
				!(getActiveEditor().getInstance() instanceof ChangeableInstance))
			{
				return false;
			}

			// IDs are never editable.
			if (ID_PROPERTY.equals(property))
			{
				return false;
			}

			ProcessConstants.DataElementProperty deProperty;
			if (NAME_PROPERTY.equals(property))
			{
				deProperty = ProcessConstants.DataElementProperty.NAME;
			}
			else if (TYPE_PROPERTY.equals(property))
			{
				deProperty = ProcessConstants.DataElementProperty.TYPE;
			}
			else if (PUBLIC_PROPERTY.equals(property))
			{
				deProperty = ProcessConstants.DataElementProperty.PUBLIC;
			}
			else if (UDT_PROPERTY.equals(property))
			{
				deProperty = ProcessConstants.DataElementProperty.USER_DEFINED_TYPE;
			}
			else
			{
				// Unknown property keys are rejected rather than mapped.
				throw new RuntimeException();
			}

			// Checks the instance first, in the same order as setValue, so a row that passes here
			// takes the same branch there.
			if (getActiveEditor().getInstance() instanceof ChangeableInstance)
			{
				return UpdateDataElement.isPossible((ChangeableInstance) getActiveEditor().getInstance(), (DataElement) element,
													deProperty);
			}
			else if (getActiveEditor().getTemplate() instanceof ChangeableTemplate)
			{
				// The template check runs without a report object, and only its boolean result is
				// used.
				CheckReport checkReport = null;
				boolean pos = UpdateDataElement.isPossible(getActiveEditor().getTemplate(), (DataElement) element, checkReport,
															deProperty);

				return pos;
			}

			return false;

		}

		@Override
		protected CellEditor getCellEditor(Object element)
		{
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element)
		{
			// Returns the type each cell editor expects: a String for name and type (the enum
			// name, which matches the combo items), a Boolean for the checkbox, and "" instead of
			// a null UDT name for the text editor.
			Object value;

			if (NAME_PROPERTY.equals(property))
			{
				value = ((DataElement) element).getName();
			}
			else if (TYPE_PROPERTY.equals(property))
			{
				value = ((DataElement) element).getDataType().name();
			}
			else if (PUBLIC_PROPERTY.equals(property))
			{
				value = ((DataElement) element).isPublic();
			}
			else if (UDT_PROPERTY.equals(property))
			{
				value = ((DataElement) element).getUDTName();
				if (value == null)
				{
					value = "";
				}
			}
			else
			{
				value = null;
			}

			return value;
		}

		@Override
		protected void setValue(Object element, Object value)
		{
			// Builds a replacement element with the old ID. Name and type are copied unless
			// edited; the UDT stays null and the public flag false unless that is the edited
			// property. The remaining factory arguments are null or empty maps.
			DataElement oldDE = (DataElement) element;

			ModellingClientService mcService = Activator.getDefault().getModellingClientService();
			SessionToken session = mcService.getSessionToken();

			String name = NAME_PROPERTY.equals(property) ? (String) value : oldDE.getName();
			ProcessConstants.AdeptDataType type =
				TYPE_PROPERTY.equals(property) ? ProcessConstants.AdeptDataType.valueOf((String) value) : oldDE.getDataType();
			String userDefinedType = UDT_PROPERTY.equals(property) ? (String) value : null;
			boolean isPublic = PUBLIC_PROPERTY.equals(property) ? (Boolean) value : false;
			DataElement newDE = mcService.getProcessModelFactory().createDataElement(oldDE.getID(), name, type, null,
																					userDefinedType,
																					null, null, isPublic, false,
																					new HashMap<>(),
																					new HashMap<>(),
																					new HashMap<>());

			ProcessConstants.DataElementProperty deProperty;
			// Unchanged values return before any transaction is opened. The old UDT is compared as
			// "" when null, so confirming an empty UDT cell does nothing.
			if (NAME_PROPERTY.equals(property))
			{
				if (value.equals(oldDE.getName()))
				{
					return;
				}
				deProperty = ProcessConstants.DataElementProperty.NAME;
			}
			else if (TYPE_PROPERTY.equals(property))
			{
				if (value.equals(oldDE.getDataType().name()))
				{
					return;
				}
				deProperty = ProcessConstants.DataElementProperty.TYPE;
			}
			else if (PUBLIC_PROPERTY.equals(property))
			{
				if (value.equals(oldDE.isPublic()))
				{
					return;
				}
				deProperty = ProcessConstants.DataElementProperty.PUBLIC;
			}
			else if (UDT_PROPERTY.equals(property))
			{
				if (value.equals(StringTools.nullToEmpty(oldDE.getUDTName())))
				{
					return;
				}
				deProperty = ProcessConstants.DataElementProperty.USER_DEFINED_TYPE;
			}
			else
			{
				throw new RuntimeException();
			}

			// The label uses the new name, for example "Data element Amount changed".
			String transactionLabel = String.format("Data element %s changed", newDE.getName());

			// As in canEdit, a changeable instance is used before the template, so each cast holds
			// for cells that reached this point.
			if (getActiveEditor().getInstance() instanceof ChangeableInstance)
			{
				ChangeableInstance instance = (ChangeableInstance) getActiveEditor().getInstance();

				CheckReport checkReport =
					new CheckReport(ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance));
				// Rechecks with the actual new element; a refusal throws with the report summary
				// even though canEdit allowed the cell.
				if (!UpdateDataElement.isPossible(instance, newDE, checkReport, deProperty))
				{
					throw new RuntimeException(
												"Modification not possible, but cell was set to modifiable!\n" +
														checkReport.getReportSummary());
				}

				// Start, update and end are called in this order so the update is recorded as one
				// labelled transaction.
				StartTransaction.performOperation(instance, updateManager);
				UpdateDataElement.performOperation(session, instance, newDE, updateManager, deProperty);
				EndTransaction.performOperation(instance, updateManager, transactionLabel);
			}
			else
			{
				ChangeableTemplate template = (ChangeableTemplate) getActiveEditor().getTemplate();

				CheckReport checkReport =
					new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
				if (!UpdateDataElement.isPossible(template, newDE, checkReport, deProperty))
				{
					throw new RuntimeException(
												"Modification not possible, but cell was set to modifiable!\n" +
														checkReport.getReportSummary());
				}

				StartTransaction.performOperation(template, updateManager);
				UpdateDataElement.performOperation(session, template, newDE, updateManager, deProperty);
				EndTransaction.performOperation(template, updateManager, transactionLabel);
			}

		}

	}

	/**
	 * A filtered table whose input is bound to one template and optional instance. It listens to
	 * the update manager for them and for each of the template's data elements.
	 */
	public class DataElementListUIComponent extends FilteredListUIComponent implements ChangeListener
	{
		/**
		 * Holds every element registered as a listener target, hidden ones included, so
		 * unregisterListeners can remove them all.
		 */
		protected final Set<DataElement>	dataElements;
		private Template					currentTemplate;
		private Instance					currentInstance	= null;

		public DataElementListUIComponent(Composite parent)
		{
			// Multi selection with full-row highlight; the quick search provider filters by name
			// and description.
			super(Table.class, parent, SWT.MULTI | SWT.FULL_SELECTION, new DataElementQuickSearchProvider());
			dataElements = new HashSet<DataElement>();

			setDefaultColumnComparator(new LabelColumnComparator());
			// set column specification
			initColumns(null, null, "name", true);
		}

		@Override
		protected void registerColumns()
		{
			super.registerColumns();

			// The combo offers all AdeptDataType names in declaration order.
			ProcessConstants.AdeptDataType[] types = ProcessConstants.AdeptDataType.values();
			String[] typeNames = new String[types.length];
			for (int i = 0; i < types.length; i++)
			{
				typeNames[i] = types[i].name();
			}
			StringBasedComboBoxCellEditor typeEditor = new StringBasedComboBoxCellEditor(getColumnControl(), typeNames);
			CellEditor nameEditor = new TextCellEditor(getColumnControl());
			CellEditor udtNameEditor = new TextCellEditor(getColumnControl());
			CellEditor publicEditor = new CheckboxCellEditor(getColumnControl());

			// The Name column is registered without an editing support argument, so the table
			// gives it no inline editor.
			registerColumn(NAME_PROPERTY, "Name", SWT.LEFT, new ColumnData(2f),
							new ColumnLabelProvider()
							{
								@Override
								public String getText(Object element)
								{
									DataElement de1 = (DataElement) element;
									return de1.getName();
								}

								@Override
								public Image getImage(Object element)
								{
									Image icon;
									// A plain icon is shown whenever there is no template or no
									// single reference node.
									if (currentTemplate == null || referenceNode == null)
									{
										icon = Images.getImage("/images/dataelement.png");
									}
									else
									{
										DataElement de1 = (DataElement) element;
										// The icon comes from the data edges between the reference
										// node and this element: both edges give read/write, one
										// gives read or write, and none gives plain.
										DataEdge readEdge = currentTemplate.getDataEdge(referenceNode.getID(), de1.getID(),
																						ActivityConstants.AccessType.READ);
										DataEdge writeEdge = currentTemplate.getDataEdge(referenceNode.getID(), de1.getID(),
																							ActivityConstants.AccessType.WRITE);
										if (readEdge != null && writeEdge != null)
										{
											icon = Images.getImage("/images/dataelement_readwrite.png");
										}
										else if (readEdge != null)
										{
											icon = Images.getImage("/images/dataelement_read.png");
										}
										else if (writeEdge != null)
										{
											icon = Images.getImage("/images/dataelement_write.png");
										}
										else
										{
											icon = Images.getImage("/images/dataelement.png");
										}
									}
									return icon;
								}
							},
							null);

			registerColumn(ID_PROPERTY, "ID", SWT.RIGHT, new ColumnData(),
							new ColumnLabelProvider()
							{
								@Override
								public String getText(Object element)
								{
									DataElement de1 = (DataElement) element;
									return de1.getID() + "";
								}
							},
							new ColumnComparator()
							{
								@Override
								protected int compareAscending(ColumnViewer viewer, Object e1, Object e2)
								{
									DataElement de1 = (DataElement) e1;
									DataElement de2 = (DataElement) e2;
									// Orders numerically by ID, unlike the default label
									// comparator, which compares text.
									return de1.getID() - de2.getID();
								}
							});

			registerColumn(TYPE_PROPERTY, "Type", SWT.LEFT, new ColumnData(),
							new ColumnLabelProvider()
							{
								@Override
								public String getText(Object element)
								{
									DataElement de1 = (DataElement) element;
									return de1.getDataType().name();
								}
							},
							null,
							new DataElementEditingSupport(getColumnViewer(), TYPE_PROPERTY, typeEditor));

			registerColumn(PUBLIC_PROPERTY, "Public", SWT.LEFT, new ColumnData(),
							new ColumnLabelProvider()
							{
								@Override
								public String getText(Object element)
								{
									DataElement de1 = (DataElement) element;
									return de1.isPublic() ? "Y" : "N";
								}
							},
							null,
							new DataElementEditingSupport(getColumnViewer(), PUBLIC_PROPERTY, publicEditor));

			registerColumn(UDT_PROPERTY, "UDT Name", SWT.LEFT, new ColumnData(2f, -1),
							new ColumnLabelProvider()
							{
								@Override
								public String getText(Object element)
								{
									DataElement de1 = (DataElement) element;
									return de1.getUDTName();
								}
							},
							null,
							new DataElementEditingSupport(getColumnViewer(), UDT_PROPERTY, udtNameEditor));

			// set sort
			String sortColumn = NAME_PROPERTY;
			boolean sortAscending = true;

			// check if sort column exists
			if (isColumnShown(sortColumn))
			{
				// set sort to column
				setSortColumn(sortColumn, sortAscending);
			}
		}

		/**
		 * A data element property change refreshes only that row's matching column. A template
		 * that is replaced or whose data element set changes reloads the input, and an instance
		 * now on a different template rebinds.
		 */
		@Override
		public void propertyChange(de.bellero.adept2.core.updatemanager.PropertyChangeEvent event)
		{
			if (event.getSource() instanceof DataElement)
			{
				if (event.getProperty().equals(UpdateManager.DataElementProperties.DE_NAME))
				{
					DataElement dataElement = (DataElement) event.getSource();
					getColumnViewer().update(dataElement, new String[] { NAME_PROPERTY });
				} else if (event.getProperty().equals(UpdateManager.DataElementProperties.DE_TYPE))
				{
					DataElement dataElement = (DataElement) event.getSource();
					getColumnViewer().update(dataElement, new String[] { TYPE_PROPERTY });
				} else if (event.getProperty().equals(UpdateManager.DataElementProperties.DE_PUBLIC))
				{
					DataElement dataElement = (DataElement) event.getSource();
					getColumnViewer().update(dataElement, new String[] { PUBLIC_PROPERTY });
				} else if (event.getProperty().equals(UpdateManager.DataElementProperties.DE_USER_TYPE))
				{
					DataElement dataElement = (DataElement) event.getSource();
					getColumnViewer().update(dataElement, new String[] { UDT_PROPERTY });
				}
			}
			else if (event.getSource() instanceof Template)
			{
				if (event.getProperty().equals(UpdateManager.ProcessProperties.OBJECT_REPLACED))
				{
					// Listeners are dropped first only if the replaced template is the current
					// one; the input is then taken from the active editor.
					if (((Template) event.getSource()) == currentTemplate)
					{
						unregisterListeners(currentTemplate, currentInstance);
					}
					setInput(getActiveEditor().getTemplate(), getActiveEditor().getInstance());
				}
				else if (event.getProperty().equals(UpdateManager.ProcessProperties.PROCESS_DATA_ELEMENT))
				{
					// Clears first because setInput with an unchanged template and instance does
					// not unregister, so removed elements would otherwise keep their listeners.
					setInput(null, getActiveEditor().getInstance());
					setInput(getActiveEditor().getTemplate(), getActiveEditor().getInstance());
				}
			}
			else if (event.getSource() instanceof Instance)
			{
				Instance instance = (Instance) event.getSource();
				// An instance whose template is no longer the current one rebinds to that
				// template.
				if (instance.getTemplate() != currentTemplate)
				{
					setInput(instance.getTemplate(), instance);
				}
			}
			updateDataElementCount();
		}

		public void setInput(Template template, Instance instance)
		{
			// A null template drops all registrations. The viewer gets an empty set unless the
			// view is being disposed.
			if (template == null)
			{
				unregisterListeners(currentTemplate, currentInstance);
				currentTemplate = null;
				currentInstance = null;
				if (!DataElementView.this.disposing)
				{
					super.setInput(new HashSet<DataElement>());
				}
				updateDataElementCount();
				return;
			}
			else if (template != currentTemplate || instance != currentInstance)
			{
				unregisterListeners(currentTemplate, currentInstance);
			}

			currentTemplate = template;
			currentInstance = instance;

			updateManager.addListener(template, this);
			if (instance != null)
			{
				updateManager.addListener(instance, this);
			}

			// also add all property change listeners to the data elements
			for (DataElement dataElement : template.getDataElements())
			{
				updateManager.addListener(dataElement, this);
				dataElements.add(dataElement);
			}

			UISettings settings = getActiveEditor().getUISettings();
			// Copied into a LinkedList so that filtering removes entries without touching the
			// template's own collection.
			List<DataElement> dataElementList = new LinkedList<DataElement>(template.getDataElements());

			// System elements are removed when the settings hide them, and decision elements at
			// 804 likewise.
			if (!settings.isSystemDataElementVisible())
			{
				for (Iterator<DataElement> listIterator = dataElementList.iterator(); listIterator.hasNext();)
				{
					DataElement dataElement = listIterator.next();
					if (ProcessModelTools.isSystemDataElement(template, dataElement.getID()))
					{
						listIterator.remove();
					}
				}
			}

			if (!settings.isDecisionDataElementVisible())
			{
				for (Iterator<DataElement> listIterator = dataElementList.iterator(); listIterator.hasNext();)
				{
					DataElement dataElement = listIterator.next();
					if (ProcessModelTools.isDecisionDataElement(template, dataElement.getID()))
					{
						listIterator.remove();
					}
				}
			}

			super.setInput(dataElementList);

			updateDataElementCount();
		}

		/**
		 * Removes this listener from the old template, the old instance and each registered
		 * element, then empties the set so the next binding starts fresh.
		 */
		private void unregisterListeners(Template oldTemplate, Instance oldInstance)
		{
			if (oldTemplate != null)
			{
				updateManager.removeListener(oldTemplate, this);
			}
			if (oldInstance != null)
			{
				updateManager.removeListener(oldInstance, this);
			}

			for (DataElement dataElement : dataElements)
			{
				updateManager.removeListener(dataElement, this);
			}
			dataElements.clear();
		}
	}

	// **********************************************************************************************
	// Quicksearch **********************************************************************************

	protected static class DataElementQuickSearchProvider implements FilterProvider
	{

		private final FilterFactory	filterFac;
		private final Attribute		nameAttribute;
		private final Attribute		descriptionAttribute;

		public DataElementQuickSearchProvider()
		{
			this.filterFac = Activator.getDefault().getModellingClientService().getFilterFactory();

			// The attributes are selected by the getter names on DataElement.
			AttributeFactory afTempl = filterFac.createAttributeFactory(DataElement.class);
			nameAttribute = afTempl.selectAttribute("getName");
			descriptionAttribute = afTempl.selectAttribute("getDescription");
		}

		public ViewerFilter getFilter(String searchString, String searchKey)
		{
			// Wraps the search text in wildcards, so "amt" becomes "*amt*" and is matched with
			// LIKE.
			StringBuilder filter = new StringBuilder("*");
			filter.append(searchString);
			filter.append("*");

			// apply quicksearch on name and description
			Filter nameFilter = filterFac.createComparisonFilter(nameAttribute, ComparisonOperator.LIKE, filter.toString());
			Filter descriptionFilter =
				filterFac.createComparisonFilter(descriptionAttribute, ComparisonOperator.LIKE, filter.toString());
			// A row matches if either its name or its description matches.
			Filter searchFilter = filterFac.createOrFilter(nameFilter, descriptionFilter);

			// Adapts the model filter to a JFace ViewerFilter for the table.
			return new AdeptFilterWrapper(searchFilter);
		}

	}

}
