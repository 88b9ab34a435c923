/*
 * Shows every node of the process template open in the active editor as a sortable table and keeps
 * that table in step with the editor's graphical viewer in both directions. Editor switches and
 * selection changes arrive through editorUpdated: node picks in the graph are mirrored into the
 * table, and a single selected data element drives the read/write icons and the legend. Table
 * selections are pushed back to the graph through the editor's selection manager. The inner list
 * component subscribes to the update manager for the template, the instance and every node, and
 * rebuilds or refreshes rows when they change. Only the Hidden column is wired to
 * NodeEditingSupport, which toggles node visibility inside a start/end transaction on the
 * changeable instance or template.
 */
package de.bellero.adept2.ui.nodeview;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.ToggleNodeVisibility;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.util.CustomCheckBoxLabelProvider;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.CheckReport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * A view, which displays the nodes of the current template or instance.
 */
public class NodeView extends AbstractTemplateEditorView implements ISelectionChangedListener, PropertyChangeListener {

	/**
	 * The id of this view.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".NodeView";

	/**
	 * The unique id of the "id" VIEW_PROPERTY.
	 */
	static final String PROPERTY_ID = "id";

	/**
	 * The unique id of the "name" VIEW_PROPERTY.
	 */
	static final String PROPERTY_NAME = "name";

	/**
	 * The unique id of the "description" VIEW_PROPERTY.
	 */
	static final String PROPERTY_DESCRIPTION = "description";

	/**
	 * The unique id of the "hidden" VIEW_PROPERTY.
	 */
	static final String PROPERTY_VISIBILITY = "hidden";

	/**
	 * The unique id of the "sar" VIEW_PROPERTY.
	 */
	static final String PROPERTY_STAFF_ASSIGNMENT_RULE = "sar";

	/**
	 * The unique id of the "autoStart" VIEW_PROPERTY.
	 */
	static final String PROPERTY_AUTO_START = "autoStart";

	/**
	 * The unique id of the "groupName" VIEW_PROPERTY.
	 */
	static final String PROPERTY_GROUP_NAME = "groupName";

	/**
	 * The unique id of the "groupExecutionContext" VIEW_PROPERTY.
	 */
	static final String PROPERTY_GROUP_EXECUTION_CONTEXT = "groupExecutionContext";

	/**
	 * The unique id of the "ebp" VIEW_PROPERTY.
	 */
	static final String PROPERTY_BUSINESS_PROCESS = "ebp";

	/**
	 * The unique id of the "ecName" VIEW_PROPERTY.
	 */
	static final String PROPERTY_EXECUTABLE_COMPONENT_NAME = "ecName";

	/**
	 * The unique id of the "opName" VIEW_PROPERTY.
	 */
	static final String PROPERTY_OPERATION_NAME = "opName";

	/**
	 * The unique id of the "actName" VIEW_PROPERTY.
	 */
	static final String PROPERTY_ACTIVITY_NAME = "actName";

	/**
	 * The unique id of the "confName" VIEW_PROPERTY.
	 */
	static final String PROPERTY_CONFIGURATION_NAME = "confName";

	/**
	 * The unique id of the "guiContext" VIEW_PROPERTY.
	 */
	static final String PROPERTY_GUI_CONTEXT = "guiContext";

	/**
	 * The unique id of the "actDescription" VIEW_PROPERTY.
	 */
	static final String PROPERTY_ACTIVITY_DESCRIPTION = "actDescription";

	/**
	 * The unique id of the "implementationClass" VIEW_PROPERTY.
	 */
	static final String PROPERTY_IMPLEMENTATION_CLASS = "implementationClass";

	/**
	 * The unique id of the "actId" VIEW_PROPERTY.
	 */
	static final String PROPERTY_ACTIVITY_TEMPLATE_ID = "actId";

	/**
	 * The unique id of the "ecp" VIEW_PROPERTY.
	 */
	static final String PROPERTY_EXECUTION_CONTROL_PROPERTIES = "ecp";

	/**
	 * The unique id of the "classLoaderUsage" VIEW_PROPERTY.
	 */
	static final String PROPERTY_CLASS_LOADER_USAGE = "classLoaderUsage";

	/**
	 * The unique id of the "systemComponent" VIEW_PROPERTY.
	 */
	static final String PROPERTY_SYSTEM_COMPONENT = "systemComponent";

	/**
	 * The unique id of the "viewOnly" VIEW_PROPERTY.
	 */
	static final String PROPERTY_VIEW_ONLY = "viewOnly";

	/**
	 * The unique id of the "testMode" VIEW_PROPERTY.
	 */
	static final String PROPERTY_TEST_MODE = "testMode";

	/**
	 * The unique id of the "actPCP" VIEW_PROPERTY.
	 */
	static final String PROPERTY_PARAMETER_CHANGE_POLICY = "actPCP";

	/**
	 * The datalement, for which read/write state will be shown.
	 */
	protected DataElement referenceDataElement;

	/**
	 * The UI component, which displays the nodes.
	 */
	protected NodeListUIComponent viewer;

	/**
	 * The update manager.
	 */
	protected final UpdateManager updateManager = Activator.getDefault().getModellingClientService().getUpdateManager();

	/**
	 * The {@link CheckReport} for change checks.
	 */
	protected CheckReport checkReport;

	/**
	 * The label showing the currently selection data element.
	 */
	private Label legendDataElementName;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The outer composite holds the node table on top and the legend row below, with zero
		// margins and spacing so the table fills the view edge to edge.
		Composite viewArea = new Composite(parent, SWT.NONE);
		GridLayout viewAreaLayout = new GridLayout(1, false);
		viewAreaLayout.verticalSpacing = 0;
		viewAreaLayout.marginHeight = 0;
		viewAreaLayout.marginWidth = 0;
		viewArea.setLayout(viewAreaLayout);

		viewer = new NodeListUIComponent(viewArea);
		// The table takes all remaining space in both directions, while the legend below grabs
		// only horizontal space.
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Registering the menu with the site lets the workbench contribute actions to the table's
		// context menu, with the column viewer as selection provider.
		getSite().registerContextMenu(viewer.getContextMenu(), viewer.getColumnViewer());
		// Without this call the viewer ignores label-provider tooltips, so the reason text that
		// the Hidden column returns from getToolTipText would never appear.
		ColumnViewerToolTipSupport.enableFor(viewer.getColumnViewer());
		viewer.getColumnViewer().addSelectionChangedListener(this);

		viewer.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-click opens a wizard for exactly one node; empty or multi-row selections
				// are ignored.
				IStructuredSelection selection = (IStructuredSelection) viewer.getColumnViewer().getSelection();
				if (selection.size() != 1) {
					return;
				}
				Node node = (Node) selection.getFirstElement();

				// A changeable instance takes precedence; the template is used only when no
				// changeable instance is open, so at most one of the two is non-null.
				ChangeableInstance instance = (getActiveEditor().getInstance() instanceof ChangeableInstance) ? (ChangeableInstance) getActiveEditor().getInstance()
						: null;
				ChangeableTemplate template = (instance == null && getActiveEditor().getTemplate() instanceof ChangeableTemplate) ? (ChangeableTemplate) getActiveEditor().getTemplate()
						: null;
				// A read-only editor, one with neither a changeable instance nor a changeable
				// template, opens no wizard.
				if (template == null && instance == null) {
					return;
				}

				// The graphical viewer's registry maps the node model to its edit part; a node
				// without a registered edit part is ignored.
				EditPart editpart = (EditPart) getActiveEditor().getGraphicalViewer().getEditPartRegistry().get(node);
				if (editpart != null) {
					getActiveEditor().openWizardForEditPart(editpart, false);
				}
			}
		});

		// legend explaining the read/write icons
		Composite legend = new Composite(viewArea, SWT.NONE);
		legend.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Six grid columns keep the read icon, "reads /", the write icon, "writes" and the data
		// element name on a single row.
		GridLayout legendLayout = new GridLayout(6, false);
		legendLayout.marginWidth = 4;
		legendLayout.marginHeight = 1;
		legend.setLayout(legendLayout);
		Label legendReadIcon = new Label(legend, SWT.NONE);
		legendReadIcon.setImage(Images.getImage("/images/node_read.png"));
		Label legendRead = new Label(legend, SWT.NONE);
		legendRead.setText("reads /");
		Label legendWriteIcon = new Label(legend, SWT.NONE);
		legendWriteIcon.setImage(Images.getImage("/images/node_write.png"));
		Label legendWrite = new Label(legend, SWT.NONE);
		legendWrite.setText("writes");
		this.legendDataElementName = new Label(legend, SWT.NONE);
		// Only the name label grabs extra width, so long data element names stretch the row
		// instead of pushing the icons apart.
		this.legendDataElementName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.legendDataElementName.setText("");

		// update legend
		updateLegend();

		super.createPartControl(parent);
	}

	@Override
	public void setFocus() {
		// Focus goes to the inner list component instead of the view's outer composite.
		this.viewer.setFocus();
	}

	@Override
	public synchronized void selectionChanged(SelectionChangedEvent event) {
		// Only structured selections whose first element is a Node are forwarded; anything else
		// leaves the graphical selection untouched.
		if (!(event.getSelection() instanceof IStructuredSelection)) {
			return;
		}
		IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		if (!(sel.getFirstElement() instanceof Node)) {
			return;
		}
		// if change originates from ProcessModelSelectionManager - don't treat it here
		getActiveEditor().getSelectionManager().removeSelectionChangedListener(this);

		// propagate selection to graphical viewer, only one can be revealed
		EditPart part = null;
		boolean firstElement = true;
		Node node = null;
		// Every selected node is walked, but only the last visible one is kept in part and later
		// revealed. For example, selecting nodes 3, 5 and 8, where 8 is invisible, reveals the
		// edit part of node 5.
		for (Iterator<?> it = sel.iterator(); it.hasNext();) {
			node = (Node) it.next();
			// Nodes whose VISIBILITY user attribute is "invisible" are skipped, so they are
			// neither selected nor revealed in the graph.
			if ("invisible".equals(node.getUserAttributeValue("VISIBILITY"))) {
				continue;
			}
			part = (EditPart) getActiveEditor().getGraphicalViewer().getEditPartRegistry().get(node);

			// select edit part
			IProcessEditPart nodeEditPart = (IProcessEditPart) part;
			// The first visible node is clicked with false and every later one with true, so the
			// graph selection is built up from the table's multi-selection.
			getActiveEditor().getSelectionManager().editPartClicked(nodeEditPart, !firstElement);

			firstElement = false;
		}
		// The listener is re-added only after the loop, so the selection events caused by
		// editPartClicked do not re-enter this method.
		getActiveEditor().getSelectionManager().addSelectionChangedListener(this);

		// part stays null when every selected node is invisible, and then nothing is revealed.
		if (part != null) {
			getActiveEditor().getGraphicalViewer().reveal(part);
		}
	}

	@Override
	public Editor getActiveEditor() {
		return super.getActiveEditor();
	}

	@Override
	protected void editorUpdated(Editor previousEditor, Editor activeEditor, ISelection selection) {
		// The same editor means only its selection changed, so the table follows the graph. A
		// different editor means the table is rebound to the new template and instance.
		if (previousEditor == activeEditor) {
			// selection changed in same editor
			if (selection != null) {
				IStructuredSelection strucSel = (IStructuredSelection) selection;

				// Only edit-part selections from the graph are mirrored; for any other selection
				// kind the method falls through without changing anything.
				if (strucSel.getFirstElement() instanceof EditPart) {
					List<DataElement> selectedDataElements = new ArrayList<DataElement>();
					List<Node> nodes = new ArrayList<Node>(strucSel.size());
					for (Iterator<?> it = strucSel.iterator(); it.hasNext();) {
						Object nextPart = it.next();
						if (nextPart instanceof DataElementEditPart) {
							selectedDataElements.add((DataElement) ((DataElementEditPart) nextPart).getModel());
						} else if (nextPart instanceof DefaultNodeEditPart) {
							DefaultNodeEditPart nodeEditPart = (DefaultNodeEditPart) nextPart;
							Node node = (Node) nodeEditPart.getModel();
							nodes.add(node);
						} else if (nextPart instanceof EdgeEditPart && ((EdgeEditPart) nextPart).getModel() instanceof Edge
								&& ((Edge) ((EdgeEditPart) nextPart).getModel()).getType().equals(ProcessConstants.EdgeType.ET_CONTROL)) {
							// a control edge present in the template hides no nodes
							if (((Edge) ((EdgeEditPart) nextPart).getModel()).equals(activeEditor.getTemplate().getEdge(((EdgeEditPart) nextPart).getSourceNodeID(),
									((EdgeEditPart) nextPart).getDestNodeID(), ProcessConstants.EdgeType.ET_CONTROL))) {
								continue;
							}
							// The double cast turns the raw returned list into integer node IDs,
							// each of which is resolved against the active template.
							for (int nodeID : (List<Integer>) (List<?>) activeEditor.getSelectionManager().getAllNodesOnEdgeWithHiddenNodes((EdgeEditPart) nextPart, activeEditor.getTemplate())) {
								nodes.add(activeEditor.getTemplate().getNode(nodeID));
							}
						}
					}

					// The listener is detached around setSelection so the programmatic selection
					// does not run selectionChanged and push the same selection back to the graph.
					this.viewer.getColumnViewer().removeSelectionChangedListener(this);
					this.viewer.getColumnViewer().setSelection(new StructuredSelection(nodes));
					this.viewer.getColumnViewer().addSelectionChangedListener(this);

					// A reference data element is kept only when exactly one is selected.
					// Selecting two data elements sets it to null, the legend shows "<no data
					// element selected>" and all name icons fall back to the plain node image.
					this.referenceDataElement = (selectedDataElements.size() == 1) ? selectedDataElements.get(0) : null;
					updateLegend();
					// The refresh makes the Name column's getImage run again, so read/write icons
					// match the new reference data element.
					this.viewer.getColumnViewer().refresh();
					return;
				}
			}
		} else {
			// Switching editors drops the reference data element, because it belongs to the
			// previous template.
			this.referenceDataElement = null;
			updateLegend();

			if (previousEditor != null) {
				// The UI-settings listener is removed from the old editor so its setting changes
				// no longer refresh this view.
				previousEditor.getUISettings().removeUIListener(this);
				this.viewer.setInput(null, null);
			}
			if (activeEditor != null) {
				Template template = activeEditor.getTemplate();
				// Binding the new template and instance also registers the list component with the
				// update manager for them and their nodes.
				this.viewer.setInput(template, activeEditor.getInstance());
				activeEditor.getUISettings().addUIListener(this);
				// set selection marker
				IProcessEditPart activePart = activeEditor.getSelectionManager().getActiveEditPart();
				if (activePart instanceof DefaultNodeEditPart && activePart.getModel() instanceof Node) {
					Node node = (Node) activePart.getModel();
					this.viewer.getColumnViewer().setSelection(new StructuredSelection(node));
				}
				// create new check report
				URI base = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");
				Locale locale = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
				this.checkReport = new CheckReport(base, locale);
			}
		}

	}

	/**
	 * Updates the node count description of this view.
	 */
	void updateNodeCount() {
		// The viewer input is the node list set in setInput, or an empty set after clearing. For
		// example, twelve nodes show "12 nodes" and a cleared view shows "0 nodes".
		Object input = this.viewer.getColumnViewer().getInput();
		if (input instanceof Collection<?>) {
			int dataElementCount = ((Collection<?>) input).size();
			String msg = "%d nodes";
			msg = String.format(msg, dataElementCount);
			setContentDescription(msg);
		} else {
			// A non-collection input, such as no input at all, leaves an empty description.
			setContentDescription("");
		}
	}

	/**
	 * Updates the legend description.
	 */
	void updateLegend() {
		// update label
		if (!this.legendDataElementName.isDisposed()) {
			// The legend can be updated after the view's widgets are gone, which is why the
			// disposed check guards the label. Example: a data element named "Order" with ID 7
			// reads data element "Order" (#7).
			if (this.referenceDataElement != null) {
				String txt = "data element \"%s\" (#%d)";
				txt = String.format(txt, referenceDataElement.getName(), referenceDataElement.getID());
				this.legendDataElementName.setText(txt);
			} else {
				this.legendDataElementName.setText("<no data element selected>");
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// UI settings changed - re-render view
		this.viewer.getColumnViewer().refresh();
		// Settings changes can alter what each row shows, so all rows are refreshed and the count
		// is recomputed.
		updateNodeCount();
	}

	/**
	 * An inner class, which actually displays the list of nodes.
	 */
	public class NodeListUIComponent extends FilteredListUIComponent implements ChangeListener {

		/**
		 * The nodes, in which are currently listening for changes.
		 */
		protected final Set<Node> nodes = new HashSet<>();

		/**
		 * The currently displayed template.
		 */
		Template currentTemplate;

		/**
		 * The currently displayed instance.
		 */
		private Instance currentInstance;

		/**
		 * Instantiates a {@link NodeListUIComponent}.
		 * 
		 * @param parent
		 *            the parent
		 */
		public NodeListUIComponent(Composite parent) {
			// A full-row, multi-selection table is built, which is why selectionChanged and
			// double-click handling must cope with several selected nodes.
			super(Table.class, parent, SWT.FULL_SELECTION | SWT.MULTI, new NodeQuickSearchProvider());
			setDefaultColumnComparator(new LabelColumnComparator());
			initColumns(new String[] {},
					new String[] { PROPERTY_ACTIVITY_DESCRIPTION, PROPERTY_ACTIVITY_TEMPLATE_ID, PROPERTY_AUTO_START, PROPERTY_EXECUTION_CONTROL_PROPERTIES,
							PROPERTY_PARAMETER_CHANGE_POLICY, PROPERTY_CLASS_LOADER_USAGE, PROPERTY_SYSTEM_COMPONENT, PROPERTY_TEST_MODE, PROPERTY_VIEW_ONLY },
					PROPERTY_NAME, true);
		}

		@Override
		protected void registerColumns() {
			// The checkbox editor belongs to the table control and is shared by the Hidden
			// column's editing support.
			CellEditor visibilityEditor = new CheckboxCellEditor(this.getColumnControl());
			this.registerColumn(PROPERTY_NAME, "Name", SWT.LEAD, new ColumnData(1.0F), new NodeListLabelProvider(PROPERTY_NAME) {
				@Override
				public Image getImage(Object element) {
					Image icon;
					// Without a displayed template or a reference data element, every row shows
					// the plain node icon.
					if (NodeListUIComponent.this.currentTemplate == null || referenceDataElement == null) {
						icon = Images.getImage("/images/node.png");
					} else {
						Node node = (Node) element;
						// A data edge is looked up once per access type between this node and the
						// reference data element; null means there is no such access.
						DataEdge readEdge = NodeListUIComponent.this.currentTemplate.getDataEdge(node.getID(), referenceDataElement.getID(), ActivityConstants.AccessType.READ);
						DataEdge writeEdge = NodeListUIComponent.this.currentTemplate.getDataEdge(node.getID(), referenceDataElement.getID(), ActivityConstants.AccessType.WRITE);
						// An edge in both directions gives the read/write icon, one direction
						// gives the matching icon, and neither gives the plain icon.
						if (readEdge != null && writeEdge != null) {
							icon = Images.getImage("/images/node_readwrite.png");
						} else if (readEdge != null) {
							icon = Images.getImage("/images/node_read.png");
						} else if (writeEdge != null) {
							icon = Images.getImage("/images/node_write.png");
						} else {
							icon = Images.getImage("/images/node.png");
						}
					}
					return icon;
				}
			}, null);
			this.registerColumn(PROPERTY_ID, "ID", SWT.RIGHT, new ColumnData(), new NodeListLabelProvider(PROPERTY_ID), new ColumnComparator() {
				@Override
				protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
					// compare nodes by their IDs
					Node node1 = (Node) e1;
					Node node2 = (Node) e2;
					return node2.getID() - node1.getID();
				}
			});
			this.registerColumn(PROPERTY_DESCRIPTION, "Description", SWT.LEAD, new ColumnData(1.0F, 200), new NodeListLabelProvider(PROPERTY_DESCRIPTION), null);
			// The Hidden column is the only column given an editing support here, so it is the
			// only cell that can be edited in place.
			this.registerColumn(PROPERTY_VISIBILITY, "Hidden", SWT.CENTER, new ColumnData(0.0F, 70), new CustomCheckBoxLabelProvider() {
				@Override
				public boolean isDisabled(Object element) {
					Node node = (Node) element;
					Template template = getActiveEditor().getTemplate();
					// The node's current invisibility is passed so the check concerns the opposite
					// state. The view's check report collects the reason when toggling is refused.
					return !ToggleNodeVisibility.isPossible(template, node.getID(), "invisible".equals(template.getNode(node.getID()).getUserAttributeValue("VISIBILITY")), checkReport);
				}

				@Override
				public boolean isChecked(Object element) {
					Node node = (Node) element;
					Template template = getActiveEditor().getTemplate();
					// The expression reduces to "in a hidden block or marked invisible". A node
					// inside a hidden block shows as checked even when its own attribute is unset.
					return !ToggleNodeVisibility.isInHiddenBlock(template, node.getID()) && !"invisible".equals(template.getNode(node.getID()).getUserAttributeValue("VISIBILITY")) ? false : true;
				}

				@Override
				public String getToolTipText(Object element) {
					Node node = (Node) element;
					// For a disabled cell, the tooltip shows the message from the most recent
					// entry in the shared check report, which isDisabled has just filled by
					// calling isPossible.
					if (isDisabled(node)) {
						return checkReport.getLastAddedReportEntry().getMessage();
					} else {
						return super.getToolTipText(element);
					}
				}
			}, null, new NodeEditingSupport(getColumnViewer(), PROPERTY_VISIBILITY, visibilityEditor));
			this.registerColumn(PROPERTY_STAFF_ASSIGNMENT_RULE, "Staff Assignment Rule", SWT.LEAD, new ColumnData(1.0F, 400), new NodeListLabelProvider(PROPERTY_STAFF_ASSIGNMENT_RULE), null);
			this.registerColumn(PROPERTY_AUTO_START, "Autostart", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_AUTO_START), null);
			this.registerColumn(PROPERTY_GROUP_NAME, "Group Name", SWT.LEAD, new ColumnData(1.0F, 200), new NodeListLabelProvider(PROPERTY_GROUP_NAME), null);
			this.registerColumn(PROPERTY_GROUP_EXECUTION_CONTEXT, "Group Execution Context", SWT.LEAD, new ColumnData(1.0F, 200), new NodeListLabelProvider(PROPERTY_GROUP_EXECUTION_CONTEXT),
					null);
			this.registerColumn(PROPERTY_BUSINESS_PROCESS, "EBP Type", SWT.LEAD, new ColumnData(1.0F, 300), new NodeListLabelProvider(PROPERTY_BUSINESS_PROCESS), null);
			this.registerColumn(PROPERTY_EXECUTABLE_COMPONENT_NAME, "Executable Component / Template", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(
					PROPERTY_EXECUTABLE_COMPONENT_NAME), null);
			this.registerColumn(PROPERTY_OPERATION_NAME, "Operation", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_OPERATION_NAME), null);
			this.registerColumn(PROPERTY_ACTIVITY_NAME, "Activity", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_ACTIVITY_NAME), null);
			this.registerColumn(PROPERTY_CONFIGURATION_NAME, "Configuration Name", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_CONFIGURATION_NAME), null);
			this.registerColumn(PROPERTY_GUI_CONTEXT, "GUI Context", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_GUI_CONTEXT), null);
			this.registerColumn(PROPERTY_ACTIVITY_DESCRIPTION, "Activity Description", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_ACTIVITY_DESCRIPTION), null);
			this.registerColumn(PROPERTY_IMPLEMENTATION_CLASS, "Implementation Class", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_IMPLEMENTATION_CLASS), null);
			this.registerColumn(PROPERTY_ACTIVITY_TEMPLATE_ID, "Activity Id", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_ACTIVITY_TEMPLATE_ID), null);
			this.registerColumn(PROPERTY_EXECUTION_CONTROL_PROPERTIES, "Execution Control Properties", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(
					PROPERTY_EXECUTION_CONTROL_PROPERTIES), null);
			this.registerColumn(PROPERTY_CLASS_LOADER_USAGE, "Classloader Usage", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_CLASS_LOADER_USAGE), null);
			this.registerColumn(PROPERTY_SYSTEM_COMPONENT, "System Component", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_SYSTEM_COMPONENT), null);
			this.registerColumn(PROPERTY_VIEW_ONLY, "Supports View Only", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_VIEW_ONLY), null);
			this.registerColumn(PROPERTY_TEST_MODE, "Supports Test Mode", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_TEST_MODE), null);
			this.registerColumn(PROPERTY_PARAMETER_CHANGE_POLICY, "Parameter Change Policy", SWT.LEAD, new ColumnData(), new NodeListLabelProvider(PROPERTY_PARAMETER_CHANGE_POLICY), null);

			// Sorting starts on the name column ascending, but only when that column is currently
			// shown.
			String sortColumn = PROPERTY_NAME;
			boolean sortAscending = true;
			if (this.isColumnShown(sortColumn)) {
				this.setSortColumn(sortColumn, sortAscending);
			}
		}

		@Override
		public void propertyChange(de.bellero.adept2.core.updatemanager.PropertyChangeEvent event) {
			// Name and description changes update only the matching cell of that node's row
			// instead of refreshing the whole table.
			if (event.getSource() instanceof Node) {
				if (event.getProperty().equals(UpdateManager.NodeProperties.NODE_NAME)) {
					Node node = (Node) event.getSource();
					this.getColumnViewer().update(node, new String[] { "name" });
				} else if (event.getProperty().equals(UpdateManager.NodeProperties.NODE_DESCRIPTION)) {
					Node node = (Node) event.getSource();
					this.getColumnViewer().update(node, new String[] { "description" });
				}
			} else if (event.getSource() instanceof Template) {
				if (event.getProperty().equals(UpdateManager.ProcessProperties.OBJECT_REPLACED)) {
					// When the replaced template is the one on display, listeners are removed from
					// it first. The table is then rebound to whatever template the editor holds
					// now.
					if (((Template) event.getSource()) == this.currentTemplate) {
						unregisterListeners(this.currentTemplate, this.currentInstance);
					}
					this.setInput(getActiveEditor().getTemplate(), getActiveEditor().getInstance());
				} else if (event.getProperty().equals(UpdateManager.ProcessProperties.PROCESS)) {
					// Clearing first unregisters every node listener and empties the node set, so
					// the second call subscribes to the current node list, including nodes added
					// or removed by the change.
					this.setInput(null, getActiveEditor().getInstance());
					this.setInput(getActiveEditor().getTemplate(), getActiveEditor().getInstance());
				}
			} else if (event.getSource() instanceof Instance) {
				Instance instance = (Instance) event.getSource();
				// An instance event rebinds the table only when the instance now refers to a
				// different template than the one shown.
				if (instance.getTemplate() != this.currentTemplate) {
					this.setInput(instance.getTemplate(), instance);
				}
			}
		}

		/**
		 * Sets the input.
		 * 
		 * @param template
		 *            the template
		 * @param instance
		 *            the instance
		 */
		public void setInput(Template template, Instance instance) {
			// A null template clears the binding: all listeners are removed, both references are
			// reset and an empty set becomes the input.
			if (template == null) {
				unregisterListeners(this.currentTemplate, this.currentInstance);
				this.currentTemplate = null;
				this.currentInstance = null;

				if (!NodeView.this.disposing) {
					// view may already be disposed
					super.setInput(new HashSet<Node>());
				}
				updateNodeCount();
				return;
			}
			// Old listeners are removed only when the template or instance changes; rebinding the
			// same pair keeps them.
			if (template != this.currentTemplate || instance != this.currentInstance) {
				unregisterListeners(this.currentTemplate, this.currentInstance);
			}
			this.currentTemplate = template;
			this.currentInstance = instance;

			// The component listens to the template, to the instance if there is one, and to each
			// node, and records each node so it can unsubscribe later.
			NodeView.this.updateManager.addListener(template, this);
			if (instance != null) {
				NodeView.this.updateManager.addListener(instance, this);
			}

			for (Node node : template.getNodes()) {
				NodeView.this.updateManager.addListener(node, this);
				this.nodes.add(node);
			}

			// The template's nodes are copied into a new list, which becomes the viewer input.
			List<Node> nodeList = new LinkedList<Node>(template.getNodes());
			super.setInput(nodeList);
			updateNodeCount();
		}

		/**
		 * Unregisters this component as listener from the given template, the given instance and all nodes currently
		 * listened to.
		 * 
		 * @param oldTemplate
		 *            the old template
		 * @param oldInstance
		 *            the old instance
		 */
		private void unregisterListeners(Template oldTemplate, Instance oldInstance) {
			if (oldTemplate != null) {
				NodeView.this.updateManager.removeListener(oldTemplate, this);
			}
			if (oldInstance != null) {
				NodeView.this.updateManager.removeListener(oldInstance, this);
			}
			// Nodes are taken from the recorded set, not from the template, so nodes that have
			// left the template since registration are still unsubscribed.
			for (Node node : this.nodes) {
				NodeView.this.updateManager.removeListener(node, this);
			}
			this.nodes.clear();
		}

	}

	/**
	 * An inner class which defines the editing actions on the nodes.
	 */
	public class NodeEditingSupport extends EditingSupport {

		/**
		 * The desired property of a node.
		 */
		private final String property;

		/**
		 * The {@link CellEditor}.
		 */
		private final CellEditor cellEditor;

		/**
		 * Instantiates a {@link NodeEditingSupport}.
		 * 
		 * @param viewer
		 *            the {@link ColumnViewer}
		 * @param property
		 *            the property
		 * @param cellEditor
		 *            the {@link CellEditor}
		 */
		public NodeEditingSupport(ColumnViewer viewer, String property, CellEditor cellEditor) {
			// The property decides which node field this editing support reads and writes. The
			// cell editor is returned unchanged for every element.
			super(viewer);
			this.property = property;
			this.cellEditor = cellEditor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// edit only for template or instance editors
			if (!(getActiveEditor().getTemplate() instanceof ChangeableTemplate) && !(getActiveEditor().getInstance() instanceof ChangeableInstance)) {
				// Editing is refused outright when the editor has neither a changeable template
				// nor a changeable instance.
				return false;
			}

			// edit only those fields which are in ui
			if (PROPERTY_ID.equals(this.property)) {
				return false;
			}
			if (PROPERTY_STAFF_ASSIGNMENT_RULE.equals(this.property)) {
				return false;
			}
			if (PROPERTY_AUTO_START.equals(this.property)) {
				return false;
			}
			if (PROPERTY_GROUP_NAME.equals(this.property)) {
				return false;
			}
			if (PROPERTY_GROUP_EXECUTION_CONTEXT.equals(this.property)) {
				return false;
			}
			if (PROPERTY_BUSINESS_PROCESS.equals(this.property)) {
				return false;
			}
			if (PROPERTY_EXECUTABLE_COMPONENT_NAME.equals(this.property)) {
				return false;
			}
			if (PROPERTY_OPERATION_NAME.equals(this.property)) {
				return false;
			}
			if (PROPERTY_ACTIVITY_NAME.equals(this.property)) {
				return false;
			}
			if (PROPERTY_CONFIGURATION_NAME.equals(this.property)) {
				return false;
			}
			if (PROPERTY_GUI_CONTEXT.equals(this.property)) {
				return false;
			}
			if (PROPERTY_ACTIVITY_DESCRIPTION.equals(this.property)) {
				return false;
			}
			if (PROPERTY_IMPLEMENTATION_CLASS.equals(this.property)) {
				return false;
			}
			if (PROPERTY_ACTIVITY_TEMPLATE_ID.equals(this.property)) {
				return false;
			}
			if (PROPERTY_EXECUTION_CONTROL_PROPERTIES.equals(this.property)) {
				return false;
			}
			if (PROPERTY_CLASS_LOADER_USAGE.equals(this.property)) {
				return false;
			}
			if (PROPERTY_SYSTEM_COMPONENT.equals(this.property)) {
				return false;
			}
			if (PROPERTY_VIEW_ONLY.equals(this.property)) {
				return false;
			}
			if (PROPERTY_TEST_MODE.equals(this.property)) {
				return false;
			}
			if (PROPERTY_PARAMETER_CHANGE_POLICY.equals(this.property)) {
				return false;
			}

			// The visibility check is made against the editor's template with the node's current
			// invisibility. The true/false result comes directly from
			// ToggleNodeVisibility.isPossible.
			if (PROPERTY_VISIBILITY.equals(this.property)) {
				Template template = getActiveEditor().getTemplate();
				return ToggleNodeVisibility.isPossible(template, ((Node) element).getID(), "invisible".equals(((Node) element).getUserAttributeValue("VISIBILITY"))) ? true : false;
			}

			// Name and description map onto node property constants; any property not handled
			// above throws a RuntimeException.
			ProcessConstants.NodeProperty nodeProperty;
			if (PROPERTY_NAME.equals(this.property)) {
				nodeProperty = ProcessConstants.NodeProperty.NAME;
			} else if (PROPERTY_DESCRIPTION.equals(this.property)) {
				nodeProperty = ProcessConstants.NodeProperty.DESCRIPTION;
			} else {
				throw new RuntimeException("Error: NodeProperty unknown.");
			}

			// A changeable instance is checked first, so on an instance only the instance-level
			// rule decides whether the cell is editable.
			if (getActiveEditor().getInstance() instanceof ChangeableInstance) {
				return UpdateNode.isPossible((ChangeableInstance) getActiveEditor().getInstance(), (Node) element, nodeProperty);
			} else if (getActiveEditor().getTemplate() instanceof ChangeableTemplate) {
				CheckReport checkReport = null;
				boolean pos = UpdateNode.isPossible(getActiveEditor().getTemplate(), (Node) element, checkReport, nodeProperty);

				return pos;
			}

			return false;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return this.cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			Object value;
			// The value type follows the property: a String for name and description, and a
			// Boolean for visibility, as the checkbox editor expects.
			if (PROPERTY_NAME.equals(this.property)) {
				value = ((Node) element).getName();
			} else if (PROPERTY_DESCRIPTION.equals(this.property)) {
				value = ((Node) element).getDescription();
			} else if (PROPERTY_VISIBILITY.equals(this.property)) {
				Template template = getActiveEditor().getTemplate();
				// A node counts as hidden when its VISIBILITY attribute is "invisible" or it lies
				// in a hidden block, matching what isChecked shows.
				value = "invisible".equals(((Node) element).getUserAttributeValue("VISIBILITY")) || ToggleNodeVisibility.isInHiddenBlock(template, ((Node) element).getID());
			} else {
				value = null;
			}

			return value;
		}

		@Override
		protected void setValue(Object element, Object value) {
			Node oldNode = (Node) element;
			// Only the edited field takes the new value; the other field is copied from the old
			// node.
			String name = PROPERTY_NAME.equals(this.property) ? (String) value : oldNode.getName();
			String description = PROPERTY_DESCRIPTION.equals(this.property) ? (String) value : oldNode.getDescription();
			ProcessConstants.NodeProperty nodeProperty;
			// The replacement node keeps the old node's ID and carries only the name and
			// description, passed with empty maps, for UpdateNode. Example: renaming "A" to "B"
			// builds a node with the same ID, name "B" and the old description.
			Node newNode = Activator.getDefault().getModellingClientService().getProcessModelFactory().createNode(oldNode.getID(), name, description, null, null, false, null, null, null, null,
					null, new HashMap<>(), new HashMap<>(), new HashMap<>());

			if (PROPERTY_NAME.equals(this.property)) {
				// An unchanged value returns early, so no transaction is opened and no undo label
				// is recorded.
				if (value.equals(oldNode.getName())) {
					return;
				}
				nodeProperty = ProcessConstants.NodeProperty.NAME;
			} else if (PROPERTY_DESCRIPTION.equals(this.property)) {
				if (value.equals(oldNode.getDescription())) {
					return;
				}
				nodeProperty = ProcessConstants.NodeProperty.DESCRIPTION;
			} else if (PROPERTY_VISIBILITY.equals(this.property)) {
				// A checked box maps to "invisible" and an unchecked one to null. The change is
				// skipped when the attribute already has that value, for example unchecking a node
				// whose attribute is unset.
				String visibility = ((Boolean) value).booleanValue() ? "invisible" : null;
				if ((visibility != null && visibility.equals(oldNode.getUserAttributeValue("VISIBILITY"))) || (visibility == null && oldNode.getUserAttributeValue("VISIBILITY") == null)) {
					return;
				}
				nodeProperty = null;
			} else {
				throw new RuntimeException("Error: NodeProperty unknown.");
			}

			// A changeable instance in the editor selects instance-level changes; otherwise the
			// template is changed.
			if (getActiveEditor().getInstance() instanceof ChangeableInstance) {
				// editor shows an instance, operate on instance level
				ChangeableInstance instance = (ChangeableInstance) getActiveEditor().getInstance();
				// The check report is built from the instance identifier so any refusal reason
				// refers to the instance.
				CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance));
				// Each change runs between StartTransaction and EndTransaction, and the end label
				// names the node, for example "Node Check order: visibility changed".
				if (this.property.equals(PROPERTY_VISIBILITY) && ToggleNodeVisibility.isPossible(instance, oldNode.getID(), ((Boolean) value).booleanValue())) {
					StartTransaction.performOperation(instance, updateManager);
					ToggleNodeVisibility.performOperation(instance, oldNode.getID(), ((Boolean) value).booleanValue(), updateManager);

					String transactionLabel = String.format("Node %s: visibility changed", oldNode.getName());
					EndTransaction.performOperation(instance, updateManager, transactionLabel);
				} else if (UpdateNode.isPossible(instance, newNode, checkReport, nodeProperty)) {
					StartTransaction.performOperation(instance, updateManager);
					UpdateNode.performOperation(instance, newNode, updateManager, nodeProperty);

					String transactionLabel = String.format("Node %s changed", newNode.getName());
					EndTransaction.performOperation(instance, updateManager, transactionLabel);
				} else {
					// Reaching this branch means neither the visibility toggle nor the node update
					// was allowed, even though canEdit had reported the cell editable; the report
					// summary is attached to the exception.
					throw new RuntimeException("Modification not possible, but cell was set to modifiable!\n" + checkReport.getReportSummary());
				}

			} else {
				// editor shows a template, operate on template level
				ChangeableTemplate template = (ChangeableTemplate) getActiveEditor().getTemplate();
				// Without a changeable instance, the template is cast to ChangeableTemplate, which
				// canEdit required before editing could start.
				CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
				if (this.property.equals(PROPERTY_VISIBILITY) && ToggleNodeVisibility.isPossible(template, oldNode.getID(), ((Boolean) value).booleanValue())) {
					StartTransaction.performOperation(template, updateManager);
					ToggleNodeVisibility.performOperation(template, oldNode.getID(), ((Boolean) value).booleanValue(), updateManager);

					String transactionLabel = String.format("Node %s: visibility changed", oldNode.getName());
					EndTransaction.performOperation(template, updateManager, transactionLabel);
				} else if (UpdateNode.isPossible(template, newNode, checkReport, nodeProperty)) {
					StartTransaction.performOperation(template, updateManager);
					UpdateNode.performOperation(template, newNode, updateManager, nodeProperty);

					String transactionLabel = String.format("Node %s changed", newNode.getName());
					EndTransaction.performOperation(template, updateManager, transactionLabel);
				} else {
					// The template-level branch fails in the same way as the instance-level one,
					// with the template check report's summary.
					throw new RuntimeException("Modification not possible, but cell was set to modifiable!\n" + checkReport.getReportSummary());
				}
			}

		}

	}

}
