package de.bellero.adept2.ui.processvisualisation.selectionmanager;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processvisualisation.PaletteFactory;
import de.bellero.adept2.ui.processvisualisation.SwapSelectionToolEntry;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.ISelectionGroupChangeListener;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.SelectionGroupChangedEvent;
import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeFigureInterface;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;

/**
 * The SelectionManager manages all existing {@link SelectionGroup}s. It
 * receives notification of selections on the {@link GraphicalViewer} and
 * displays all necessary information based on the active {@link SelectionGroup}
 * and type of active {@link Selection}.
 * 
 */
public class SelectionManager implements ISelectionProvider, ISelectionGroupChangeListener {

	/** read dependency type */
	private static final int READ = 0;

	/** write dependency type */
	private static final int WRITE = 1;

	/** logger */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * all {@link SelectionGroup}s, which are managed by this
	 * {@link SelectionManager}
	 */
	private final List<SelectionGroup> groups = new ArrayList<SelectionGroup>();

	/** the GraphicalViewer, whose selections are managed by this manager */
	private final GraphicalViewer viewer;

	/** the palette factory for the view */
	private final PaletteFactory palette;

	/** current active edit part */
	private IProcessEditPart activeEditPart;

	/**
	 * the actual active edit parts, where the active edit part has a
	 * dependency. e.g. if the active edit part is a node, all active linked data
	 * element edit parts, which have a read dependency to the node are inserted
	 * here.
	 */
	private final List<IProcessEditPart> activeEditPartDependencies;

	/** the EditDomain for the view */
	private final EditDomain domain;

	/** the settings for the UI */
	private final UISettings uiSettings;

	/** List of all attached ISelectionChange listeners */
	private final List<ISelectionChangedListener> listeners;

	/** active selection of active selection group */
	private Selection activeSelection;

	/**
	 * Creates a new SelectionManager for the given {@link GraphicalViewer}.
	 * 
	 * @param parent
	 *            the GraphicalViewer for which selection are managed
	 * @param palette
	 *            the palette factory for the view
	 * @param domain
	 *            the EditDomain for the view
	 * @param uiSettings
	 *            the settings for the UI
	 */
	public SelectionManager(GraphicalViewer parent, PaletteFactory palette, EditDomain domain, UISettings uiSettings) {
		this.viewer = parent;
		this.palette = palette;
		this.activeEditPart = null;
		this.activeEditPartDependencies = new ArrayList<IProcessEditPart>();
		this.domain = domain;
		this.uiSettings = uiSettings;
		this.listeners = new ArrayList<ISelectionChangedListener>();
		this.activeSelection = null;
	}

	/**
	 * Returns the active {@link SelectionGroup}.
	 * 
	 * @return the active {@link SelectionGroup} or null if no
	 *         {@link SelectionGroup} is active.
	 */
	public SelectionGroup getActiveGroup() {
		for (SelectionGroup group : groups) {
			if (group.isActive()) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Returns the {@link SelectionGroup}, which is defined by the given
	 * definition.
	 * 
	 * @param definition
	 *            the {@link SelectionGroupDefinition}, of which the according
	 *            {@link SelectionGroup} has to be returned.
	 * @return the {@link SelectionGroup}, which is defined by the given
	 *         definition. If no such group exists, a new one will be created.
	 *         Returns null if the given {@link SelectionGroupDefinition} is
	 *         null.
	 */
	public SelectionGroup getGroup(SelectionGroupDefinition definition) {
		if (definition == null) {
			return null;
		}

		// check, if group exists already
		for (SelectionGroup group : groups) {
			if (group.getDefinition().getID().compareTo(definition.getID()) == 0) {
				return group;
			}
		}

		// group does not exist yet: create a new one
		return createNewGroup(definition);
	}

	/**
	 * Returns a list of all {@link SelectionGroup}s, which are managed by this
	 * manager
	 * 
	 * @return list of all {@link SelectionGroup}s, which are managed by this
	 *         manager
	 */
	public List<SelectionGroup> getAllGroups() {
		// A copy, so callers cannot change the managed groups.
		return new ArrayList<SelectionGroup>(groups);
	}

	/**
	 * Returns the active edit part.
	 * 
	 * @return the active edit part or null, if no edit part is active
	 */
	public IProcessEditPart getActiveEditPart() {
		return activeEditPart;
	}

	/**
	 * Returns the viewer, whose selections are managed by this manager.
	 * 
	 * @return viewer, whose selections are managed by this manager
	 */
	public GraphicalViewer getViewer() {
		return viewer;
	}

	/**
	 * Removes the {@link SelectionGroup}, which is defined by the given
	 * definition
	 * 
	 * @param definition
	 *            the definition of the {@link SelectionGroup}, which will be
	 *            removed
	 */
	public void removeGroup(SelectionGroupDefinition definition) {
		// remove the first group with the ID of the given definition from the
		// list
		for (Iterator<SelectionGroup> groupIterator = groups.iterator(); groupIterator.hasNext();) {
			SelectionGroup group = groupIterator.next();
			// Only the first group with this ID is removed.
			if (group.getDefinition().getID().equals(definition.getID())) {
				// if the to be removed SelectionGroup is active, it must
				// be deactivated before removing it
				if (group.isActive()) {
					// Deactivating first also rebuilds the palette drawer, so it never shows
					// entries of a removed group.
					setActiveGroup(null);
				}

				// now remove the group from the list
				groupIterator.remove();
				return;
			}
		}
	}

	/**
	 * Sets the active {@link SelectionGroup}.
	 * 
	 * @param definition
	 *            the definition of the {@link SelectionGroup}, which has to
	 *            become active. If the current active group is desired to be
	 *            deactivated, the null as a definition has to be given.
	 */
	public void setActiveGroup(SelectionGroupDefinition definition) {

		// check, if a deactivation of the current active group is desired
		SelectionGroup activeGroup = getActiveGroup();
		// Only a null definition with an active group deactivates. A null definition with no
		// active group falls through, clears the active selection and rebuilds the palette.
		if (activeGroup != null && definition == null) {
			activeGroup.activate(false);

			// update palette
			if (domain != null && palette != null) {
				updateSelectionDrawerEntries();
			}

			return;
		}

		// get the selection group, which belongs to the given definition
		SelectionGroup group = getGroup(definition);

		// announce the new active selection
		activeSelection = null;
		if (group != null) {
			activeSelection = group.getActiveSelection();

			// activate the group after setting the new active selection
			group.activate(true);
		}

		// update palette
		if (domain != null && palette != null) {
			updateSelectionDrawerEntries();
		}
	}

	/**
	 * Validates all selections of all {@link SelectionGroup}s.
	 */
	public void validateSelections() {
		for (SelectionGroup group : groups) {
			group.validateAllSelections();
		}
	}

	/**
	 * 
	 * @see ISelectionProvider
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// A listener registered twice is notified only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 
	 * @see ISelectionProvider
	 */
	@Override
	public ISelection getSelection() {
		SelectionGroup group = getActiveGroup();
		if (group == null) {
			if (getActiveEditPart() != null) {
				// With no active group, the selection is just the active edit part, or empty.
				return new StructuredSelection(getActiveEditPart());
			}
			return new StructuredSelection();
		}

		Selection selection = group.getActiveSelection();
		if (selection == null) {
			return new StructuredSelection();
		}

		// selection cannot be directly returned, because this selection is
		// changed every time a new edit part is added to the selection. So by
		// getting a structured selection, we can influence the selection from
		// the outside.
		return new StructuredSelection(selection.getSelection().toList());
	}

	/**
	 * 
	 * @see ISelectionProvider
	 */
	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 
	 * @see ISelectionProvider
	 */
	@Override
	public void setSelection(ISelection selection) {
		// add the given edit part to the current active selection
		SelectionGroup group = getActiveGroup();
		// With no active group or no active selection, the given selection is ignored.
		if (group == null) {
			return;
		}

		Selection actSel = group.getActiveSelection();
		if (actSel == null) {
			return;
		}

		actSel.setSelection(selection);
	}

	/**
	 * Updates the references in the stored selections of the group, which is
	 * defined by the given {@link SelectionGroupDefinition} according to the
	 * model of the given Instance.
	 * 
	 * @param newInstance
	 *            the Instance, whose model is the model to which the references
	 *            of the selections are updated
	 * @param definition
	 *            the definition of the {@link SelectionGroup}, whose selection
	 *            references will be updated
	 */
	public void updateSelectionReferencesForGroup(Instance newInstance, SelectionGroupDefinition definition) {
		updateSelectionReferencesForGroup(newInstance.getTemplate(), definition);
	}

	/**
	 * Updates the references in the stored selections of the group, which is
	 * defined by the given {@link SelectionGroupDefinition} according to the
	 * model of the given Template.
	 * 
	 * @param newTemplate
	 *            the Template, whose model is the model to which the references
	 *            of the selections are updated
	 * @param definition
	 *            the definition of the {@link SelectionGroup}, whose selection
	 *            references will be updated
	 */
	public void updateSelectionReferencesForGroup(Template newTemplate, SelectionGroupDefinition definition) {

		// get the group, whose selection references have to be updated
		SelectionGroup selectedGroup = null;
		for (SelectionGroup group : groups) {
			if (group.getDefinition().getID().compareTo(definition.getID()) == 0) {
				selectedGroup = group;
				break;
			}
		}

		// Unlike getGroup, an unknown definition does not create a group here; it is logged and
		// rejected.
		if (selectedGroup == null) {
			final String message = "The selection manager does not contain a selection group for the given definition '" + definition
					+ "'.";
			logger.severe(message);
			throw new IllegalArgumentException(message);
		}

		// get all selections of that group and iterate through them
		List<Selection> selections = selectedGroup.getAllSelections();
		for (Selection selection : selections) {

			// get all selected edit parts
			Selection.SelectionList selectedParts = selection.getSelection();

			// the new selection will be stored here
			Collection<IProcessEditPart> partColl = new ArrayList<IProcessEditPart>();

			// update every selected edit part seperately
			for (Object selectedObject : selectedParts) {
				// Every selected object must be an IProcessEditPart, or this cast throws.
				IProcessEditPart selectedPart = (IProcessEditPart) selectedObject;
				Object element = selectedPart.getModel();
				IProcessEditPart newActivePart = null;

				// check edit part instance
				if (element instanceof Node) {
					// get node ID
					Node node = (Node) element;
					int nodeID = node.getID();

					// search for the node in the new template
					Node newNode = newTemplate.getNode(nodeID);

					// look up the edit part, which belongs to the new node and
					// add it to the selection

					newActivePart = (IProcessEditPart) getViewer().getEditPartRegistry().get(newNode);
					if (newActivePart != null) {
						partColl.add(newActivePart);
					}

				}
				else if (element instanceof DataElement) {
					DataElement dataElement = (DataElement) element;

					// get data element ID
					int dataElementID = dataElement.getID();

					// search for the data element in the new template
					DataElement newDe = newTemplate.getDataElement(dataElementID);

					// look up the edit part, which belongs to the new data
					// element
					// and add it to the selection
					newActivePart = (IProcessEditPart) getViewer().getEditPartRegistry().get(newDe);
					if (newActivePart != null) {
						partColl.add(newActivePart);
					}
				}
				else if (selectedPart instanceof DataEdgeEditPart) {
					// The switch cases are AccessType constants, not this class's int READ and
					// WRITE. For read edges the edit part's destination ID goes first into
					// getDataEdge; for write edges its source ID goes first.
					DataEdge dataEdge = (DataEdge) element;

					int src = -1;
					int dest = -1;

					DataEdgeEditPart dataEdgeEditPart = (DataEdgeEditPart) selectedPart;

					// get the new DataEdge. the content depends on the given
					// DataEdge type
					switch (dataEdge.getType()) {
					case READ:
					case SYSTEM_READ:
						src = dataEdgeEditPart.getSourceNodeID();
						dest = dataEdgeEditPart.getDestNodeID();
						break;

					case WRITE:
					case SYSTEM_WRITE:
						src = dataEdgeEditPart.getDestNodeID();
						dest = dataEdgeEditPart.getSourceNodeID();
						break;

					default:
						// Any access type other than read, system read, write and system write
						// stops the update here.
						throw new AssertionError("An unknown access type was found!");
					}

					newActivePart = (IProcessEditPart) getViewer().getEditPartRegistry()
							.get(newTemplate.getDataEdge(dest, src, dataEdge.getType()));
					if (newActivePart != null) {
						partColl.add(newActivePart);
					}
				}
				else if (selectedPart instanceof EdgeEditPart) {
					EdgeEditPart edgePart = (EdgeEditPart) selectedPart;
					int src = edgePart.getSourceNodeID();
					int dest = edgePart.getDestNodeID();
					Edge edge = (Edge) element;
					newActivePart = (IProcessEditPart) getViewer().getEditPartRegistry().get(
							newTemplate.getEdge(src, dest, edge.getType()));
					if (newActivePart != null) {
						partColl.add(newActivePart);
					}
				}
				// update the active edit part
				if (selectedPart == activeEditPart) {
					activeEditPart = newActivePart;
				}
			}
			// only replace the selection, if at least one edit part was found
			if (!partColl.isEmpty()) {
				selection.reset();
				selection.setSelection(new Selection.SelectionList(partColl));
			}
		}
	}

	/**
	 * This function shall be called, if an edit part in the workspace is
	 * clicked by mouse left button or selected via Tab button resp. The
	 * SelectionManager adjusts all visuals to fit the set instruction to
	 * display the according dependency information to the
	 * {@link IProcessEditPart}.
	 * 
	 * @param part
	 *            the part, which is selected
	 * @param ctrl
	 *            flag, which can be set of the selection is done with mouse
	 *            control click
	 */
	public void editPartClicked(IProcessEditPart part, boolean ctrl) {
		// hide the current active edit part data element, if needed
		if (uiSettings.isDependencyVisibilityModeOn() && (getActiveEditPart() instanceof DataElementEditPart)) {
			DataElementEditPart dePart = (DataElementEditPart) getActiveEditPart();
			DataElement de = (DataElement) dePart.getModel();
			// is the part not visible by selection or settings but visible
			// by dependency mode ?
			if (((!uiSettings.isDataElementsVisible() && !ProcessConstants.IDENTIFIER_ID_DECISION.equals(de.getIdentifierID())) || (!uiSettings
					.isDecisionDataElementVisible() && ProcessConstants.IDENTIFIER_ID_DECISION.equals(de.getIdentifierID())))) {
				// if a part was highlighted due to dependencies
				((DataFigureInterface) dePart.getFigure()).setVisible(false);
			}
		}

		// deselect all selected parts
		getViewer().deselectAll();

		// if there are old edit parts with colored borders:
		// clear them
		for (IProcessEditPart depPart : activeEditPartDependencies) {
			// set the to 'null' starts a new color computation in the figure
			depPart.setBorderColor(null);

			// For all DataElements
			if (depPart instanceof DataElementEditPart) {
				// Cast the depPart to the right type
				DataElementEditPart dePart = (DataElementEditPart) depPart;

				// Remove the highlight of the data dependency edges of this
				// DataElement
				dePart.unHighlightLine();

				// set the dataFigure to invisible if the Decision/DataElement
				// is not selected by a settings value
				DataFigureInterface figure = (DataFigureInterface) dePart.getFigure();
				DataElement de = (DataElement) dePart.getModel();
				if (uiSettings.isDependencyVisibilityModeOn()) {

					figure.setVisible(uiSettings.isDataElementsVisible() && !ProcessConstants.IDENTIFIER_ID_DECISION.equals(de.getIdentifierID()));
					if (uiSettings.isDecisionDataElementVisible() && ProcessConstants.IDENTIFIER_ID_DECISION.equals(de.getIdentifierID())) {
						figure.setVisible(true);
					}

					// The clicked part stays visible if it is itself one of the old dependencies
					// and would otherwise be hidden by the settings.
					if (((!uiSettings.isDataElementsVisible() || ProcessConstants.IDENTIFIER_ID_DECISION.equals(de.getIdentifierID())) && (part != null && part
							.equals(depPart)))) {
						figure.setVisible(true);
					}

					List<?> srcEdgeEditParts = ((DataElementEditPart) depPart).getSourceConnections();
					List<?> destEdgeEditParts = ((DataElementEditPart) depPart).getTargetConnections();

					for (Object edgeEditPart : srcEdgeEditParts) {
						((EdgeEditPart) edgeEditPart).getFigure().setVisible(false);
					}
					for (Object edgeEditPart : destEdgeEditParts) {
						((EdgeEditPart) edgeEditPart).getFigure().setVisible(false);
					}
				}

				// For all Nodes
			}
			else if (depPart instanceof DefaultNodeEditPart) {
				// Cast the depPart to the right type
				DefaultNodeEditPart nodePart = (DefaultNodeEditPart) depPart;

				// Remove the highlight of the data dependency edges of this
				// node
				nodePart.unHighlightLine();
				if (uiSettings.isDependencyVisibilityModeOn()) {
					List<?> srcEdgeEditParts = ((DefaultNodeEditPart) depPart).getSourceConnections();
					List<?> destEdgeEditParts = ((DefaultNodeEditPart) depPart).getTargetConnections();

					for (Object edgeEditPart : srcEdgeEditParts) {
						if (((EdgeEditPart) edgeEditPart).getModel() instanceof DataEdge) {
							((EdgeEditPart) edgeEditPart).getFigure().setVisible(false);
						}
					}
					for (Object edgeEditPart : destEdgeEditParts) {
						if (((EdgeEditPart) edgeEditPart).getModel() instanceof DataEdge) {
							((EdgeEditPart) edgeEditPart).getFigure().setVisible(false);
						}
					}
				}
			}
		}

		// clear the list, so the next edit parts can be inserted
		activeEditPartDependencies.clear();

		// if there is no part: return
		if (part == null) {
			return;
		}

		setActiveEditPart(part);

		// the active part should always be visible
		if (getActiveEditPart() instanceof DataElementEditPart) {
			DataElementEditPart dePart = (DataElementEditPart) getActiveEditPart();
			((DataFigureInterface) dePart.getFigure()).setVisible(true);
		}

		List<IProcessEditPart> read = getDependencies(part, READ);
		List<IProcessEditPart> write = getDependencies(part, WRITE);

		List<IProcessEditPart> rw = new ArrayList<IProcessEditPart>();

		// mark borders of specified parts with specified colors
		for (IProcessEditPart readPart : read) {

			readPart.setBorderColor(ColorConstants.darkGreen);

			if (readPart instanceof DataElementEditPart) {
				DataElementEditPart dataPart = (DataElementEditPart) readPart;
				dataPart.highlightLine();
				NodeFigureInterface dataFigure = (NodeFigureInterface) dataPart.getFigure();

				// do we want a new visibility Mode
				if (uiSettings.isDependencyVisibilityModeOn()) {
					dataFigure.setVisible(true);

					List<?> edgeEditParts = ((DataElementEditPart) readPart).getSourceConnections();

					for (Object edgeEditPart : edgeEditParts) {
						// is the node the right one ?
						int destNodeId = Integer.MIN_VALUE;

						if (part.getModel() instanceof Node) {
							destNodeId = ((Node) part.getModel()).getID();
						}
						else if (part instanceof EdgeEditPart) {
							// one will be the right one
							destNodeId = ((EdgeEditPart) part).getDestNodeID();
						}
						if (((EdgeEditPart) edgeEditPart).getDestNodeID() == destNodeId) {
							((EdgeEditPart) edgeEditPart).getFigure().setVisible(true);
						}
					}
				}
			}
			else if (readPart instanceof DefaultNodeEditPart) {
				DefaultNodeEditPart nodePart = (DefaultNodeEditPart) readPart;
				nodePart.highlightLine();
				// do we want a new visibility Mode
				if (uiSettings.isDependencyVisibilityModeOn()) {

					List<?> edgeEditParts = ((DefaultNodeEditPart) readPart).getTargetConnections();
					for (Object edgeEditPart : edgeEditParts) {
						// Node dependencies only come from the data element branch of
						// getDependencies, so the clicked part's model is a DataElement here.
						if (((EdgeEditPart) edgeEditPart).getSourceNodeID() == ((DataElement) part.getModel()).getID()) {
							((EdgeEditPart) edgeEditPart).getFigure().setVisible(true);
						}
					}

				}
			}

			// A green border on a green background would not be seen, so a lighter green is used
			// instead.
			if (sameColor(readPart.getBorderColor(), readPart.getBackgroundColor())) {
				readPart.setBorderColor(ColorConstants.lightGreen);
			}

			if (!activeEditPartDependencies.contains(readPart)) {
				activeEditPartDependencies.add(readPart);
			}

			for (IProcessEditPart writePart : write) {
				if (readPart == writePart && !rw.contains(part)) {
					rw.add(readPart);
				}
			}
		}

		for (IProcessEditPart writePart : write) {
			if (!activeEditPartDependencies.contains(writePart)) {
				activeEditPartDependencies.add(writePart);
			}

			writePart.setBorderColor(ColorConstants.red);

			if (writePart instanceof DataElementEditPart) {
				DataElementEditPart dataPart = (DataElementEditPart) writePart;
				dataPart.highlightLine();
				NodeFigureInterface dataFigure = (NodeFigureInterface) dataPart.getFigure();

				// do we want a new visibility node
				if (uiSettings.isDependencyVisibilityModeOn()) {
					dataFigure.setVisible(true);

					List<?> edgeEditParts = ((DataElementEditPart) writePart).getTargetConnections();

					for (Object edgeEditPart : edgeEditParts) {
						if (part.getModel() instanceof Node
								&& ((EdgeEditPart) edgeEditPart).getSourceNodeID() == ((Node) part.getModel()).getID()) {
							((EdgeEditPart) edgeEditPart).getFigure().setVisible(true);
						}
					}
				}

			}
			else if (writePart instanceof DefaultNodeEditPart) {
				DefaultNodeEditPart nodePart = (DefaultNodeEditPart) writePart;
				nodePart.highlightLine();

				// do we want a new visibility node
				if (uiSettings.isDependencyVisibilityModeOn()) {
					List<?> edgeEditParts = ((DefaultNodeEditPart) writePart).getSourceConnections();
					for (Object edgeEditPart : edgeEditParts) {
						if (((EdgeEditPart) edgeEditPart).getDestNodeID() == ((DataElement) part.getModel()).getID()) {
							((EdgeEditPart) edgeEditPart).getFigure().setVisible(true);
						}
					}
				}

			}
		}

		// Parts that are both read and written are coloured last, so orange wins over the green
		// and red set above.
		for (IProcessEditPart rwPart : rw) {
			rwPart.setBorderColor(ColorConstants.orange);
		}

		// Without an active group, no selection is changed and no listener is notified.
		SelectionGroup group = getActiveGroup();
		if (group == null) {
			return;
		}

		// if ctrl is down -> try to add or remove the selected one
		if (ctrl) {
			group.switchSelection(part);

			ISelection selection = group.getActiveSelection().getSelection();
			if (selection instanceof IStructuredSelection) {
				// remove template and branch edit parts from the active
				// selection
				for (Object element : ((IStructuredSelection) selection).toArray()) {
					// Template and branch parts may never stay in a selection built with
					// ctrl-click.
					if (element instanceof TemplateEditPart || element instanceof BranchEditPart) {

						group.removeEditPartFromActiveSelection((IProcessEditPart) element);
					}
				}

			}
			else {

				logger.warning("Not an IStructuredSelection!");
			}
		}
		else {
			// normal select a new one
			group.setSelection(part);
		}

		fireActiveEditPartChangedEvent();
	}

	/**
	 * Creates a new {@link SelectionGroup} with the given definition.
	 * 
	 * @param definition
	 *            definition for the new {@link SelectionGroup}
	 * @return the new {@link SelectionGroup}, whose definition is defined by
	 *         the given one
	 */
	private SelectionGroup createNewGroup(SelectionGroupDefinition definition) {
		// check, if group exists already
		for (SelectionGroup group : groups) {
			if (group.getDefinition().getID().equals(definition.getID())) {
				return group;
			}
		}

		// group did not exist yet, create a new one
		SelectionGroup newGroup = new SelectionGroup(this, definition);
		groups.add(newGroup);
		newGroup.addSelectionGroupChangedListener(this);
		return newGroup;
	}

	/**
	 * Sets the active edit part. The new edit part will be informed about its
	 * activeness as well as the old edit part.
	 * 
	 * @param part
	 *            the edit part, which will be set to the edit part
	 */
	protected void setActiveEditPart(IProcessEditPart part) {
		// check if the given part is not the active edit part
		if (activeEditPart == part) {
			return;
		}

		// deactivate the former active edit part
		if (activeEditPart != null) {
			activeEditPart.setFocused(false);
			// The selected flag is only changed while no group is active.
			if (getActiveGroup() == null) {
				// reset the selected attribute of this edit part
				activeEditPart.setSelected(false);
			}
		}

		activeEditPart = part;

		// activate the new edit part
		if (activeEditPart != null) {
			activeEditPart.setFocused(true);
			if (getActiveGroup() == null) {
				activeEditPart.setSelected(true);
			}
		}
	}

	/**
	 * Notifies all listeners about the current selection of the active
	 * selection group.
	 */
	public void fireActiveEditPartChangedEvent() {

		// notify all listeners
		ISelection selection = null;
		if (getActiveGroup() == null || getActiveGroup().getActiveSelection() == null) {
			selection = new StructuredSelection();
		}
		else {
			selection = new StructuredSelection(getActiveGroup().getActiveSelection().getSelection().toList());
		}

		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);

		// A copy is iterated, so a listener may add or remove listeners while being notified.
		List<ISelectionChangedListener> myListeners = new ArrayList<ISelectionChangedListener>(listeners);

		for (ISelectionChangedListener listener : myListeners) {
			listener.selectionChanged(event);
		}

	}

	/**
	 * Updates the entries in the 'Selection Group' drawer of the palette. This
	 * must be called, if a new SelectionGroup is set to active
	 */
	private void updateSelectionDrawerEntries() {
		// The old tool is dropped before the drawer is reset, so no tool of the previous group
		// stays active.
		domain.setActiveTool(null);
		palette.resetSelectionDrawer();

		PaletteDrawer selectionDrawer = palette.getSelectionDrawer();
		// With no active group the drawer is left empty.
		if (getActiveGroup() == null) {
			return;
		}

		List<PaletteEntry> tools = new ArrayList<PaletteEntry>();
		ToolEntry newActiveToolEntry = null;
		for (SelectionDefinition def : getActiveGroup().getDefinition().getSelectionDefinitions()) {
			// initialize the palette selection for the current selection
			// group
			ToolEntry newEntry = new SwapSelectionToolEntry(getActiveGroup(), def);
			tools.add(newEntry);

			Selection sel = getActiveGroup().getActiveSelection();
			if (sel != null && sel.getDefinition().getID().compareTo(def.getID()) == 0) {
				newActiveToolEntry = newEntry;
			}
		}
		selectionDrawer.setLabel(getActiveGroup().getDefinition().getName());
		selectionDrawer.setChildren(tools);

		// set the active entry to the current selection of the selected
		// selection group
		if (domain.getPaletteViewer() != null) {
			domain.getPaletteViewer().setActiveTool(newActiveToolEntry);
		}
		else if (newActiveToolEntry != null) {
			domain.setActiveTool(newActiveToolEntry.createTool());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectionGroupChanged(SelectionGroupChangedEvent event) {
		// check, if the event came from the active group
		if (getActiveGroup() != (SelectionGroup) event.getSource()) {
			return;
		}

		activeSelection = getActiveGroup().getActiveSelection();
		// No active selection means no selection tool; an active tool is cleared through the
		// palette viewer if one exists.
		if (activeSelection == null) {
			if (domain.getActiveTool() != null) {
				if (domain.getPaletteViewer() != null) {
					domain.getPaletteViewer().setActiveTool(null);
				}
				else {
					domain.setActiveTool(null);
				}
			}
			return;
		}

		// change the tool to the one of the active selection
		List<?> tools = palette.getSelectionDrawer().getChildren();
		for (Object o : tools) {
			// The drawer children are built only by updateSelectionDrawerEntries, where each one
			// is a SwapSelectionToolEntry.
			SwapSelectionToolEntry entry = (SwapSelectionToolEntry) o;
			SelectionDefinition def = entry.getDefinition();
			if (activeSelection.getDefinition().getID().compareTo(def.getID()) == 0) {
				Tool tool = entry.createTool();

				if (domain.getActiveTool() != tool) {
					if (domain.getPaletteViewer() != null) {
						domain.getPaletteViewer().setActiveTool((ToolEntry) entry);
					}
					else {
						domain.setActiveTool(tool);
					}
					// we have done all important changes => break
					break;
				}
			}
		}
	}

	/**
	 * Computes the read or writes dependencies from the given
	 * <code>IProcessEditPart</code> and returns them in a list.
	 * 
	 * @param part
	 *            the part for which the dependencies will be computed
	 * @param FS_TYPE
	 *            the dependency type ({@link #READ} or {@link #WRITE})
	 * @return the computed dependencies in a list
	 */
	List<IProcessEditPart> getDependencies(IProcessEditPart part, int FS_TYPE) {

		List<IProcessEditPart> list = new ArrayList<IProcessEditPart>();
		AccessType[] access;

		// Picks the access types. With only system data elements shown and neither data elements,
		// decision data elements nor dependency mode on, only system accesses count. With system
		// data elements hidden and those three off, the array is empty, so no dependencies are
		// found at all.
		if (uiSettings.isSystemDataElementVisible()) {

			if (!uiSettings.isDataElementsVisible() && !uiSettings.isDecisionDataElementVisible() && !uiSettings.isDependencyVisibilityModeOn()) {
				if (FS_TYPE == READ) {
					access = new AccessType[] { AccessType.SYSTEM_READ };
				}
				else {
					access = new AccessType[] { AccessType.SYSTEM_WRITE };
				}
			}
			else {
				if (FS_TYPE == READ) {
					access = AccessType.dataFlowReadAccess();
				}
				else {
					access = AccessType.dataFlowWriteAccess();
				}
			}
		}
		else {
			if (!uiSettings.isDataElementsVisible() && !uiSettings.isDecisionDataElementVisible() && !uiSettings.isDependencyVisibilityModeOn()) {
				access = new AccessType[0];
			}
			else {
				if (FS_TYPE == READ) {
					access = new AccessType[] { AccessType.READ };
				}
				else {
					access = new AccessType[] { AccessType.WRITE };
				}
			}
		}

		// The access types are chosen first but only used after this check. No part, or a viewer
		// whose contents are not a Template, gives an empty list.
		if (part == null || viewer.getRootEditPart() == null || viewer.getRootEditPart().getContents() == null
				|| !(viewer.getRootEditPart().getContents().getModel() instanceof Template)) {
			return list;
		}

		Template template = (Template) viewer.getRootEditPart().getContents().getModel();

		int[] ids = null;

		Object model = part.getModel();
		boolean isDataElement = false;
		if (model instanceof Node) {
			ids = template.getDataElementsForNode(((Node) model).getID(), access);
		}
		else if (model instanceof DataElement) {
			isDataElement = true;
			ids = template.getNodesForDataElement(((DataElement) model).getID(), access);
		}
		else if (model instanceof Edge) {
			// A control edge that differs from the template's control edge between the same
			// endpoint IDs spans hidden nodes. Its dependencies are the data elements of every
			// node it covers. The template's own edge, and every other edge type, has none.
			if (((Edge) model).getType().equals(ProcessConstants.EdgeType.ET_CONTROL)) {
				if (!((Edge) model).equals(template.getEdge(((EdgeEditPart) part).getSourceNodeID(), ((EdgeEditPart) part).getDestNodeID(),
						ProcessConstants.EdgeType.ET_CONTROL))) {
					List<Integer> nodes = getAllNodesOnEdgeWithHiddenNodes((EdgeEditPart) part, template);
					ArrayList<Integer> dataElements = new ArrayList<Integer>();
					for (Integer i : nodes) {
						for (int j : template.getDataElementsForNode(i, access)) {
							// One data element can be linked to several covered nodes; each ID is
							// kept once.
							if (!dataElements.contains(j)) {
								dataElements.add(j);
							}
						}
					}
					ids = ProcessModelTools.integerToIntArray(dataElements);
				}
				else {
					return list;
				}
			}
			else {
				return list;
			}
		}
		else {
			return list;
		}

		// if edit part is a dataelement
		if (isDataElement) {
			for (int id : ids) {
				int src = id;

				Node node = template.getNode(id);

				// check, whether the node or one of its enclosing split nodes
				// is hidden
				boolean hidden = false;
				// Walks from the node outwards through its enclosing split nodes up to the start
				// or end flow node. If any node on that path is marked "invisible", the node
				// counts as hidden and src is left on that node.
				if (!uiSettings.isHiddenNodesVisible()) {
					// When hidden nodes are shown, this walk is skipped, so every node maps
					// straight to its own edit part below.
					while ((template.getNodeType(src) != ProcessConstants.NodeType.NT_STARTFLOW)
							&& (template.getNodeType(src) != ProcessConstants.NodeType.NT_ENDFLOW)) {
						if (("invisible").equals(template.getNode(src).getUserAttributeValue("VISIBILITY"))) {
							hidden = true;
							break;
						}
						src = template.getNodeSplitNodeID(src);
					}
				}

				if (hidden) {
					// walk backwards from the hidden node to the visible
					// control edge, which contains it
					int dest = src;
					// Java binds && tighter than ||, so this loop goes on while the node is marked
					// "invisible", or while it has no VISIBILITY attribute and is an end flow, AND
					// join, XOR join or end loop node. Each step moves one control edge back until
					// src is a visible node, leaving dest as the node right after it.
					while (("invisible").equals(template.getNode(src).getUserAttributeValue("VISIBILITY"))
							|| (template.getNode(src).getUserAttributeValue("VISIBILITY") == null)
							&& ((ProcessConstants.NodeType.NT_ENDFLOW == template.getNodeType(src))
									|| (ProcessConstants.NodeType.NT_AND_JOIN == template.getNodeType(src))
									|| (ProcessConstants.NodeType.NT_XOR_JOIN == template.getNodeType(src)) || (ProcessConstants.NodeType.NT_ENDLOOP == template
									.getNodeType(src)))) {
						ProcessConstants.NodeType nodeType = template.getNodeType(src);
						if (nodeType == ProcessConstants.NodeType.NT_AND_JOIN
								|| nodeType == ProcessConstants.NodeType.NT_XOR_JOIN
								|| nodeType == ProcessConstants.NodeType.NT_ENDLOOP) {
							// A join is first replaced by its corresponding block node, so the
							// walk leaves the whole block rather than entering one of its
							// branches.
							src = template.getNodeCorrespondingBlockNodeID(src);
						}
						dest = src;
						int[] predNodes = template.getPredByEdgeType(dest, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });
						// The backward walk needs exactly one control predecessor; any other count
						// ends it with an IllegalStateException.
						if (predNodes.length != 1) {
							throw new IllegalStateException("Node should have exactly one successor.");
						}
						src = predNodes[0];
					}

					// Such an edge is only found if src was reached by the walk above; no edit
					// part for it is an error, not an empty result.
					Edge e = template.getEdge(src, dest, ProcessConstants.EdgeType.ET_CONTROL);
					IProcessEditPart pp = (IProcessEditPart) viewer.getEditPartRegistry().get(e);
					if (pp == null) {
						throw new IllegalStateException(String.format("No edit part found for ET_CONTROL edge %s -> %s", src, dest));
					}

					list.add(pp);

				}
				else {
					IProcessEditPart cur = (IProcessEditPart) viewer.getEditPartRegistry().get(node);
					if (cur == null) {
						throw new IllegalStateException("No edit part found for node with ID " + id);
					}
					list.add(cur);

				}
			}
		}
		else {
			// the dependencies are data elements
			for (int id : ids) {
				IProcessEditPart cur = (IProcessEditPart) viewer.getEditPartRegistry().get(template.getDataElement(id));
				if (cur == null) {
					throw new IllegalStateException("No edit part found for data element with ID " + id);
				}
				list.add(cur);
			}
		}

		return list;
	}

	/**
	 * Returns the IDs of all nodes, which are covered by the given control
	 * edge, including hidden nodes.
	 */
	public List<Integer> getAllNodesOnEdgeWithHiddenNodes(EdgeEditPart edgePart, Template template) {
		int srcNode = edgePart.getSourceNodeID();
		int destNode = edgePart.getDestNodeID();
		List<Integer> nodes = new LinkedList<Integer>();

		// if edge doesn't inside a block
		if (template.getNodeBranchID(srcNode) != template.getNodeBranchID(destNode)) {
			ProcessConstants.NodeType srcNodeType = template.getNodeType(srcNode);
			ProcessConstants.NodeType destNodeType = template.getNodeType(destNode);
			// get the next node after the split node on the path to
			// destNode if needed

			if (ProcessConstants.NodeType.NT_AND_SPLIT == srcNodeType || ProcessConstants.NodeType.NT_XOR_SPLIT == srcNodeType
					|| ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == srcNodeType || ProcessConstants.NodeType.NT_STARTLOOP == srcNodeType) {
				int[] succNodes = template.getSuccByEdgeType(srcNode, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });
				for (int i = 0; i < succNodes.length; i++) {
					if (template.isTransPredOf(destNode, succNodes[i], new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL })) {
						srcNode = succNodes[i];
						nodes.add(srcNode);
						break;
					}
				}
			}

			// get the prev node befor an join node on the path to destNode if
			// needed
			if (destNodeType.equals(ProcessConstants.NodeType.NT_AND_JOIN) || destNodeType.equals(ProcessConstants.NodeType.NT_XOR_JOIN)
					|| destNodeType.equals(ProcessConstants.NodeType.NT_ENDLOOP)) {
				int[] predNodes = template.getPredByEdgeType(destNode, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });
				for (int i = 0; i < predNodes.length; i++) {
					if (template.isTransPredOf(predNodes[i], srcNode, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL })) {
						destNode = predNodes[i];
						nodes.add(destNode);
						break;
					}
				}
			}
		}
		else if (template.getNodeCorrespondingBlockNodeID(srcNode) == destNode) {
			// if edge go from a split-node to an join-node get the correct
			// Branch Path
			for (int nodeID : template.getSuccByEdgeType(srcNode, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL })) {

				if (template.getEdge(srcNode, nodeID, ProcessConstants.EdgeType.ET_CONTROL).equals(edgePart.getModel())) {
					int branchID = template.getNodeBranchID(nodeID);
					// node in the branch is found
					srcNode = nodeID;
					nodes.add(srcNode);
					int[] predNodes = template.getPredByEdgeType(destNode, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });
					for (int i = 0; i < predNodes.length; i++) {
						if (template.getNodeBranchID(predNodes[i]) == branchID) {
							destNode = predNodes[i];
							nodes.add(destNode);
							break;
						}
					}

					break;
				}

			}

		}

		// Get all the Nodes on the way from source to destination
		int[] nodesInArea = ProcessModelTools.getNodesInArea(srcNode, destNode, true, template, false);
		nodes.addAll(ProcessModelTools.intArrayToInteger(nodesInArea));

		return nodes;
	}

	/**
	 * Checks if two colors are the same (ignores alpha)
	 * 
	 * @param c1
	 *            first color
	 * @param c2
	 *            second color
	 * @return true if the colors are the same. return false if they are not or
	 *         if one of them is null
	 */
	boolean sameColor(Color c1, Color c2) {
		// A null colour never matches, so a null border never triggers the light green border.
		if (c1 == null || c2 == null) {
			return false;
		}
		else if (c1.getRed() == c2.getRed() && c1.getGreen() == c2.getGreen() && c1.getBlue() == c2.getBlue()) {
			return true;
		}
		else {
			return false;
		}
	}
}
