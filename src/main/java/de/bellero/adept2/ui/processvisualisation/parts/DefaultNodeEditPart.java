/*
 * Provides the GEF edit part that draws one process node and wires it into the graph. createFigure
 * picks the figure and anchor for the node type from the UISettings graph elements. The connection
 * getters collect control, loop and sync edges and the data edges from the template, rerouting or
 * dropping edges that touch nodes marked invisible when hidden nodes are not shown. Model change
 * events arrive through propertyChange and are handled on the display thread by refreshing this
 * part, its connections, an ancestor or the whole tree. uiSettings and the template or instance
 * must be set before the part is activated or its figure is built, since almost every method reads
 * them.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.processvisualisation.ProblemMarker;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.propertysources.NodePropertySource;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeFigureInterface;
import de.bellero.adept2.util.LoggerTools;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Two listener contracts meet here: the model ChangeListener delivers the core PropertyChangeEvent
 * to the first propertyChange, while java.beans PropertyChangeListener delivers UI-settings
 * changes to the second, registered in activate.
 */
public class DefaultNodeEditPart extends AbstractGraphicalEditPart implements NodeEditPart, ChangeListener,
        IProcessEditPart, PropertyChangeListener, IActionFilter
{
    // attributes for the propertytester
	public static final String HAS_SUBPROCESS_INSTANCE	= "hasSubProcessInstance";
	/**
	 * These names arrive as the name argument of testAttribute; each selects one branch there, and
	 * any other name yields false.
	 */
	public static final String HAS_SUBPROCESS			= "hasSubProcess";
	public static final String HAS_EBP					= "hasEBP";
	public static final String HAS_NO_EBP				= "hasNoEBP";

    /**
     * EC_NAME matches when the node's Activity has exactly the given executable component name;
     * EC_IS_WEB_FORM compares the web-form check with the expected boolean.
     */
    public static final String EC_NAME            = "ecName";
    public static final String EC_IS_WEB_FORM     = "ecIsWebForm";
    
	public static final String IS_NODE					= "isNode";
	
	public static final String SUBPROCESS_ICON			= "subprocessIcon";
	public static final String SAR_ICON					= "sarIcon";
    public static final String DESC_ICON                = "descIcon";
    public static final String PLUS_ICON                = "plusIcon";

    /** The Logger */
    protected final Logger logger = LoggerTools.getLogger(this);

    /** Node figure to display */
    public NodeFigureInterface nodeFigure = null;

    /** Anchor */
    protected NodeAnchor anchor = null;

    /** Needed for showing the properties of a node in the property view. */
    private NodePropertySource propertySource;

    /** The settings for this process view part */
    protected UISettings uiSettings;

    /** The template */
    protected Template template;

    /** The instance */
    protected Instance instance;

    /** Background color */
    protected Color backgroundColor;

    /** Text color */
    private Color textColor;

    /** Border color */
    private Color borderColor;

    /** Current error status */
    private int currentErrorStatus = -1;

    /**
     * Registering with uiSettings after super.activate is what lets orientation changes reach the
     * java.beans propertyChange; deactivate undoes it.
     */
    @Override
    public void activate()
    {
        super.activate();
        uiSettings.addUIListener(this);
    }

    @Override
    public void deactivate()
    {
        // The isActive guard keeps a second deactivate call from notifying the factory and
        // removing the listener twice.
        if (isActive())
        {
            super.deactivate();
            // The cast requires the viewer to have been configured with a ProcessEditPartFactory.
            ProcessEditPartFactory factory = (ProcessEditPartFactory) getViewer().getEditPartFactory();
            factory.deactivate(this);
            uiSettings.removeUIListener(this);
        }
    }

    /**
     * @return the casted model of this edit part
     */
    private Node getCastedModel()
    {
        return (Node) getModel();
    }

    /**
     * In an instance view the node must come from the instance's template, so the template field
     * is used only when instance is null.
     */
    public Template getTemplate()
    {
        return instance != null ? instance.getTemplate() : template;
    }

    public void setTemplate(Template t)
    {
        this.template = t;
    }

    /**
     * @return the list of outgoing edges
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected List<?> getModelSourceConnections()
    {
        // The list is built in a fixed order: control edges, loop edges, sync edges, then write
        // and system-write data edges.
        List out = new ArrayList();

        addOutEdgesToList(out, EdgeType.ET_CONTROL);
        addOutEdgesToList(out, EdgeType.ET_LOOP);
        addOutSyncEdgesToList(out);

        // If the node is gone from the template, or is marked invisible while hidden nodes are
        // suppressed, only the edges gathered so far are returned and its data edges are left out.
        Node node = getTemplate().getNode(this.getCastedModel().getID());
        if(node == null || (!uiSettings.isHiddenNodesVisible() && "invisible".equals(node.getUserAttributeValue("VISIBILITY"))))
        {
            return out;
        }

        // Each access type is queried separately, so every data edge carries its own type; an
        // element that is both written and system-written yields two edges.
        int[] written = getTemplate().getDataElementsForNode(getCastedModel().getID(), new AccessType[] {AccessType.WRITE});
        int[] systemWritten = getTemplate().getDataElementsForNode(getCastedModel().getID(), new AccessType[] {AccessType.SYSTEM_WRITE});

        for (int elementId : written)
        {
            out.add(getTemplate().getDataEdge(getCastedModel().getID(), elementId, AccessType.WRITE));
        }

        for (int elementId : systemWritten)
        {
            out.add(getTemplate().getDataEdge(getCastedModel().getID(), elementId, AccessType.SYSTEM_WRITE));
        }

        return out;
    }

    /**
     * Adds the outgoing sync edges of this node to the list.
     * 
     * @param out
     *            List to add edges to
     */
    private void addOutSyncEdgesToList(List<Object> out)
    {
        // For each sync successor, if hidden nodes are suppressed, climb from the successor
        // through its enclosing blocks up to the start-flow node, and drop the edge if any node on
        // that path is marked invisible.
        int[] syncSuccIDs = getTemplate().getSuccByEdgeType(getCastedModel().getID(), new EdgeType[] {EdgeType.ET_SYNC});

        for (int syncSuccID : syncSuccIDs)
        {
            if(!uiSettings.isHiddenNodesVisible())
            {
                int nodeID = syncSuccID;
                boolean invisible = false;
                // The climb ends only on reaching NT_STARTFLOW, so every node visited must lead
                // there through end-loop block jumps or branch split nodes.
                while(template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_STARTFLOW)
                {
                    if ("invisible".equals(getTemplate().getNode(nodeID).getUserAttributeValue("VISIBILITY")))
                    {
                        invisible = true;
                        break;
                    }
                    // An end-loop jumps to its corresponding block node, and any other node jumps
                    // to the split node of its branch; for example, a successor inside an
                    // invisible XOR block loses its sync edge.
                    if(template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_ENDLOOP) 
                    {
                        nodeID = template.getNodeCorrespondingBlockNodeID(nodeID);
                    } 
                    else 
                    {
                        nodeID = template.getNodeSplitNodeID(nodeID);
                    }
                }
                if (!invisible)
                {
                    out.add(getTemplate().getEdge(getCastedModel().getID(), syncSuccID, EdgeType.ET_SYNC));
                }
            } 
            else
            {
                out.add(getTemplate().getEdge(getCastedModel().getID(), syncSuccID, EdgeType.ET_SYNC));
            }
        }
    }

    /**
     * Adds the outgoing edges of this node with the given type to the list.
     * 
     * @param list
     *            List to add edges to
     * @param type
     *            Type of edges to add
     */
    protected void addOutEdgesToList(List<Object> list, EdgeType type)
    {
        // Outgoing control and loop edges are added without any visibility filtering, each fetched
        // as the edge from this node to one successor of the given type.
        int[] edges = getTemplate().getSuccByEdgeType(getCastedModel().getID(), new EdgeType[] {type});

        for (int elementId : edges)
        {
            list.add(getTemplate().getEdge(getCastedModel().getID(), elementId, type));
        }
    }

    /**
     * @return The list of incoming edges.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected List<?> getModelTargetConnections()
    {
        // Mirrors the source-connection collection: control, loop and sync edges first, then read
        // and system-read data edges, with data edges skipped for missing or hidden nodes.
        List in = new ArrayList();

        addInEdgesToList(in, EdgeType.ET_CONTROL);
        addInEdgesToList(in, EdgeType.ET_LOOP);
        addInSyncEdgesToList(in);

        Node node = getTemplate().getNode(this.getCastedModel().getID());
        if(node == null || (!uiSettings.isHiddenNodesVisible() && "invisible".equals(node.getUserAttributeValue("VISIBILITY"))))
        {
            return in;
        }

        int[] read = getTemplate().getDataElementsForNode(getCastedModel().getID(), new AccessType[] {AccessType.READ});
        int[] systemRead = getTemplate().getDataElementsForNode(getCastedModel().getID(), new AccessType[] {AccessType.SYSTEM_READ});

        for (int elementId : read)
        {
            in.add(getTemplate().getDataEdge(getCastedModel().getID(), elementId, AccessType.READ));
        }

        for (int elementId : systemRead)
        {
            in.add(getTemplate().getDataEdge(getCastedModel().getID(), elementId, AccessType.SYSTEM_READ));
        }

        return in;
    }

    /**
     * Adds the incoming sync edges of this node to the list.
     * 
     * @param in
     *            List to add edges to
     */
    private void addInSyncEdgesToList(List<Object> in)
    {
        // Same upward walk as for outgoing sync edges, but it starts from the sync predecessor, so
        // an edge is kept only if no node on the predecessor's block path is invisible.
        int[] syncPredIDs = getTemplate().getPredByEdgeType(getCastedModel().getID(), new EdgeType[] {EdgeType.ET_SYNC});

        for (int syncPredID : syncPredIDs)
        {
            if(!uiSettings.isHiddenNodesVisible())
            {
                int nodeID = syncPredID;
                boolean invisible = false;
                while(template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_STARTFLOW)
                {
                    if ("invisible".equals(getTemplate().getNode(nodeID).getUserAttributeValue("VISIBILITY")))
                    {
                        invisible = true;
                        break;
                    }
                    if(template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_ENDLOOP) 
                    {
                        nodeID = template.getNodeCorrespondingBlockNodeID(nodeID);
                    } 
                    else 
                    {
                        nodeID = template.getNodeSplitNodeID(nodeID);
                    }
                }
                if (!invisible)
                {
                    in.add(getTemplate().getEdge(syncPredID, getCastedModel().getID(), EdgeType.ET_SYNC));
                }
            } 
            else
            {
                in.add(getTemplate().getEdge(syncPredID, getCastedModel().getID(), EdgeType.ET_SYNC));
            }
        }
    }

    /**
     * Adds the incoming edges of this node with the given type to the list.
     * 
     * @param list
     *            List to add edges to
     * @param type
     *            Type of edges to add
     */
    protected void addInEdgesToList(List<Object> list, EdgeType type)
    {
        // When hidden nodes are suppressed, each incoming edge is traced backwards past invisible
        // predecessors, and the edge entering the hidden chain is attached to this part instead.
        int id = getCastedModel().getID();
        int[] edges = getTemplate().getPredByEdgeType(id, new EdgeType[] {type});

        for (int nodeID : edges)
        {
            int predID = nodeID;
            int succID = id;
            if(!uiSettings.isHiddenNodesVisible())
            {
                // Trace for A -> H1 -> H2 -> this, where H1 and H2 are invisible: H2 makes
                // succID=H2 and predID=H1, then H1 makes succID=H1 and predID=A; A is visible, so
                // edge A->H1 is added here.
                while (true)
                {
                    NodeType nodeType = getTemplate().getNodeType(nodeID);
                    // A join or end-loop stands for its whole block, so the visibility test and
                    // the backward step use the corresponding split or loop-start node; predID
                    // still names the join if that block start is visible.
                    if(NodeType.NT_AND_JOIN == nodeType || NodeType.NT_XOR_JOIN == nodeType || NodeType.NT_ENDLOOP == nodeType)
                    {
                        nodeID = getTemplate().getNodeCorrespondingBlockNodeID(nodeID);
                    }

                    if (!"invisible".equals(getTemplate().getNode(nodeID).getUserAttributeValue("VISIBILITY")))
                    {
                        break;
                    }

                    succID = nodeID;
                    int[] predByEdgeType = getTemplate().getPredByEdgeType(nodeID, new EdgeType[] {type});
                    // Each invisible node on the chain must have exactly one predecessor of this
                    // edge type; otherwise the exception aborts the connection refresh.
                    if(predByEdgeType.length != 1)
                    {
                        throw new IllegalStateException("Node should have exactly one predecessor.");
                    }
                    nodeID = predByEdgeType[0];
                    predID = nodeID;
                }
            }

            Edge edge = getTemplate().getEdge(predID, succID, type);
            list.add(edge);
        }
    }

    @Override
    protected void createEditPolicies()
    {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new NodeEditPolicy());
    }

    @Override
    public DragTracker getDragTracker(Request request)
    {
        return new ExtendSelectEditPartTracker(this);
    }

    /**
     * The node type chooses both the figure and its anchor, and both receive the same orientation,
     * so edges and shapes follow one layout.
     */
    @Override
    protected IFigure createFigure()
    {        
        NodeType type = getTemplate().getNodeType(getCastedModel().getID());
        nodeFigure = uiSettings.getGraphElements().getNodeFigure(type);
        nodeFigure.setLayoutOrientation(hasHorizontalGraphOrientation());
        anchor = uiSettings.getGraphElements().getNodeAnchor(type, nodeFigure.getAnchorFigure());
        anchor.setLayoutOrientation(hasHorizontalGraphOrientation());
   
        nodeFigure.setBorder(NodeFigureInterface.BORDER_NOTSELECTED);

        // Formatting runs after nodeFigure is assigned because the formatter writes into that
        // figure.
        updateVisuals();

        return nodeFigure;
    }

    /**
     * Update the visual representation of the component.
     */
    protected void updateVisuals()
    {
        uiSettings.getGraphElements().getGraphFigureFormatter().formatNodeFigure(nodeFigure, getCastedModel(),
                instance, uiSettings.getLocale());
    }

    /**
     * @return Connection anchor
     */
    private ConnectionAnchor getAnchor()
    {
        return anchor;
    }

    /**
     * Every source and target anchor request returns the same anchor, whatever the connection or
     * request.
     */
    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection)
    {
        return getAnchor();
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection)
    {
        return getAnchor();
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request)
    {
        return getAnchor();
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request)
    {
        return getAnchor();
    }

    @Override
    public String toString()
    {
        return this.getClass().getName() + "[ " + getModel() + "]";
    }

    /**
     * syncExec runs the handling on the SWT display thread and blocks the caller until it
     * finishes, because the refreshes change figures. Inbound data refreshes target connections,
     * inbound edges refresh structure, outbound changes refresh source connections and structure,
     * and any other property only reformats the figure.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                logger.info("DefaultNodeEditPart: property change = " + evt.getProperty() + " on node "
                        + getCastedModel().getID());
                Object property = evt.getProperty();
                // Read data edges are target connections of this part, so only those need
                // rebuilding.
                if (property.equals(NodeProperties.NODE_IN_DATA))
                {
                    refreshTargetConnections();
                }
                else if (property.equals(NodeProperties.NODE_IN_EDGES))
                {
                    boolean branchRefreshed = false;
                    
                    NodeType type = null;
                    // the node may not be present in the template
                    if(getTemplate().getNode(getCastedModel().getID()) != null)
                    {
	                    type = getTemplate().getNodeType(getCastedModel().getID());
	                    // Only ordinary nodes are checked for a branch move: if the parent
	                    // BranchEditPart's branch ID differs from the model's (for example parent
	                    // 3, model 5), the part three levels up is refreshed to rebuild the
	                    // enclosing block.
	                    if (NodeType.NT_AND_JOIN != type && NodeType.NT_XOR_JOIN != type
                                && NodeType.NT_ENDLOOP != type && NodeType.NT_ENDFLOW != type)
	                    {
	                        int modelBranchID = getTemplate().getNodeBranchID(getCastedModel().getID());
	                        EditPart part = getParent();
	                        if (part instanceof BranchEditPart && ((BranchEditPart) part).getModel() instanceof Integer)
	                        {
	                            int branchID = ((Integer) ((BranchEditPart) part).getModel()).intValue();
	                            if (branchID != modelBranchID)
	                            {
	                                getParent().getParent().getParent().refresh();
	                                branchRefreshed = true;
	                            }
	                        }
	                    }
                    }

                    // When no ancestor rebuild happened, the parent and this part's incoming
                    // connections are refreshed instead.
                    if (!branchRefreshed)
                    {
                        getParent().refresh();
                        refreshTargetConnections();
                    }

                    // refresh the loop edge from the split node
                    if (getTemplate().getNode(getCastedModel().getID()) != null && (NodeType.NT_AND_JOIN == type
                            || NodeType.NT_XOR_JOIN == type || NodeType.NT_ENDLOOP == type || NodeType.NT_ENDFLOW == type))
                    {
                        int splitNodeID = template.getNodeCorrespondingBlockNodeID(getCastedModel().getID());
                        for (EdgeEditPart predEditPart : (List<EdgeEditPart>) getTargetConnections())
                        {
                            if (predEditPart.getSourceNodeID() == splitNodeID)
                            {
                                EditPart blockEditPart = getParent();
                                for(EditPart child : (List<EditPart>) blockEditPart.getChildren())
                                {
                                    if(child instanceof BranchEditPart)
                                    {
                                        child.refresh();
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
                else if (property.equals(NodeProperties.NODE_OUT_DATA) || property.equals(NodeProperties.NODE_OUT_EDGES))
                {
                    // Source connections are rebuilt first, so the later checks see the current
                    // outgoing EdgeEditParts.
                    refreshSourceConnections();

                    // the node may not be present in the template
                    if(getTemplate().getNode(getCastedModel().getID()) != null)
                    {
                        NodeType type = getTemplate().getNodeType(getCastedModel().getID());
                        // A change on a block-ending node affects the whole block, so the
                        // grandparent is refreshed.
                        if (NodeType.NT_AND_JOIN == type || NodeType.NT_XOR_JOIN == type
                                || NodeType.NT_ENDLOOP == type || NodeType.NT_ENDFLOW == type)
                        {
                            getParent().getParent().refresh();
                        }
                        else if (NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type
                                || NodeType.NT_DFRD_XOR_SPLIT == type || NodeType.NT_STARTLOOP == type
                                || NodeType.NT_STARTFLOW == type)
                        {
                            // An invisible block opener can reroute edges anywhere in the graph,
                            // so the entire edit-part tree is refreshed from the root.
                            if("invisible".equals(template.getNode(getCastedModel().getID()).getUserAttributeValue("VISIBILITY")))
                            {
                                refreshChildrenRecursively(getRoot());
                            }
                            else
                            {
                                // For a visible opener, a direct edge to its matching join means
                                // an empty branch; the BranchEditPart children of this part are
                                // refreshed once and the loop stops, and then the parent is
                                // refreshed.
                                int joinNodeID = template.getNodeCorrespondingBlockNodeID(getCastedModel().getID());
                                
                                for (EdgeEditPart succEditPart : (List<EdgeEditPart>) getSourceConnections())
                                {
                                    if (succEditPart.getDestNodeID() == joinNodeID)
                                    {
                                        for(EditPart child : (List<EditPart>) getChildren())
                                        {
                                            if(child instanceof BranchEditPart)
                                            {
                                                child.refresh();
                                            }
                                        }
                                        break;
                                    }
                                }
                                getParent().refresh();
                            }
                        }
                        else
                        {
                            getParent().refresh();
                        }
                    }                    
                }
                else
                {
                    // Any other property only affects appearance, so the figure is reformatted in
                    // the same way as updateVisuals.
                    uiSettings.getGraphElements().getGraphFigureFormatter().formatNodeFigure(nodeFigure, getCastedModel(),
                            instance, uiSettings.getLocale());
                }
            }
        });

    }

    /**
     * Refresh all children recursively
     * 
     * @param current
     *            the EditPart from which we refresh the children
     */
    private void refreshChildrenRecursively(EditPart current)
    {
        // Depth-first, with each part refreshed before its children are read, so children created
        // by that refresh are visited too; a null part ends the recursion.
        if(current != null)
        {
            current.refresh();
            List<EditPart> nextChildren = current.getChildren();
            for(EditPart editPart : nextChildren)
            {
                refreshChildrenRecursively(editPart);
            }
        }
    }

    /**
     * The property source is bound to the instance, or else the template, present at the first
     * request; later calls only point it at the current node model.
     */
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter)
    {
        if (adapter == IPropertySource.class)
        {
            if (propertySource == null)
            {
                if (instance != null)
                {
                    propertySource = new NodePropertySource(instance);
                }
                else
                {
                    propertySource = new NodePropertySource(getTemplate());
                }
            }

            propertySource.setModel(getCastedModel());

            return propertySource;
        }
        return super.getAdapter(adapter);
    }

    @Override
    public void setErrorStatus(int status)
    {
        // The status only replaces a lower one, and -1 always applies and resets. Example: current
        // 2, status 1 is ignored, status 3 is applied, and after -1 a following 0 is applied.
        if (status == -1 || status > currentErrorStatus)
        {
            nodeFigure.setErrorIcon(ProblemMarker.getStatusIcon(status));
            currentErrorStatus = status;
        }
    }

    @Override
    public void setUISettings(UISettings settings)
    {
        this.uiSettings = settings;
    }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
        // Only the graph-orientation preference is handled; the anchor is re-oriented from the
        // current uiSettings value.
        if (evt.getPropertyName().equals("GraphOrientationPreference")
                && getAnchor() instanceof NodeAnchor)
        {
            ((NodeAnchor) getAnchor()).setLayoutOrientation(hasHorizontalGraphOrientation());
        }
    }

    @Override
    public void setInstance(Instance instance)
    {
        this.instance = instance;
    }

    public Instance getInstance()
    {
        return instance;
    }

    @Override
    public void setBackgroundColor(Color color)
    {
        // A null colour in an instance view means the colour comes from the node's runtime state
        // through the formatter; if the node is missing from the instance's template, the
        // background becomes null.
        if (color == null && instance != null)
        {
            Color nodeColor = null;
            if(instance.getTemplate().getNode(getCastedModel().getID()) != null)
            {
                nodeColor = uiSettings.getGraphElements().getGraphFigureFormatter().getNodeColor(instance.getNodeState(getCastedModel().getID()));
            }
            backgroundColor = nodeColor;
            nodeFigure.setBackgroundColor(backgroundColor);
        }
        else
        {
            // Otherwise the given colour, which may be null in template views, is stored for
            // getBackgroundColor and applied to the figure.
            backgroundColor = color;
            nodeFigure.setBackgroundColor(color);
        }
    }

    @Override
    public void setBorderColor(Color color)
    {
        // Border and text colours are kept so the matching getters can return what was last
        // applied.
        borderColor = color;
        nodeFigure.setBorderColor(color);
    }

    @Override
    public void setTextColor(Color color)
    {
        textColor = color;
        nodeFigure.setTextColor(color);
    }

    @Override
    public void setFocused(boolean focus)
    {
        nodeFigure.setFocused(focus);
    }

    @Override
    public void setSelected(boolean select)
    {
        nodeFigure.setSelected(select);
    }

    /**
     * Makes the outer line of the node wider,
     * thus causing it to be highlighted.
     */
    public void highlightLine()
    {
        nodeFigure.highlightLine();
    }

    /**
     * Resets the line width to default.
     */
    public void unHighlightLine()
    {
        nodeFigure.unHighlightLine();
    }

    @Override
    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    @Override
    public Color getBorderColor()
    {
        return borderColor;
    }

    @Override
    public Color getTextColor()
    {
        return textColor;
    }

    /**
     * Tests if one of the attributes is correct for this approach
     * 
     * @param target
     *            the target object of the action
     * @param name
     *            the name of the attribute to test
     * @param value
     *            the expected value of the attribute
     * @return <code>true</code> if the attribute has the expected value
     */
    public boolean testAttribute(Object target, String name, String value)
    {
        // Most attributes return Boolean.valueOf(value) when their condition holds, so they match
        // only if the expected value is "true"; if the condition fails the result is false, even
        // when "false" was expected.
        if(name.equals(HAS_SUBPROCESS_INSTANCE))
        {
            // true if the model is a node but not a dataelement and the instance is set
            if(this.instance != null && !(this.getModel() instanceof DataElement))
            {
                return Boolean.valueOf(value);
            }
        }
        else if(name.equals(HAS_SUBPROCESS))
        {
            // true if the model is a node but not a dataelement, it's a sublayer
            if(!(this.getModel() instanceof DataElement) && (this.getCastedModel().getExecutableBusinessProcess() instanceof LightWeightProcess || this.getCastedModel().getExecutableBusinessProcess() instanceof VariableParallelismEBP))
            {
                return Boolean.valueOf(value);
            }
        }
        else if(name.equals(HAS_EBP))
        {
            // true if the model is a node but not a dataelement, it has a ebp
            if(getModel() instanceof DataElement)
                return false;

            if(getCastedModel().getExecutableBusinessProcess() != null)
            {
                return Boolean.valueOf(value);
            }
        }
        else if(name.equals(HAS_NO_EBP))
        {
            // true if the model is a node but not a dataelement, it has no ebp
            if(getModel() instanceof DataElement)
                return false;

            if(getCastedModel().getExecutableBusinessProcess() == null)
            {
                return Boolean.valueOf(value);
            }
        }
        else if(name.equals("isEditable"))
        {
            // true if the current operation mode equals the expected operation mode
            return ((this.instance instanceof ChangeableInstance || this.template instanceof ChangeableTemplate) == Boolean
                    .valueOf(value).booleanValue());
        }
        else if (name.equals(EC_NAME))
        {
            if (!(getModel() instanceof DataElement))
            {
                ExecutableBusinessProcess ebp = this.getCastedModel().getExecutableBusinessProcess();
                // A null or non-Activity EBP yields false; instanceof is false for null, so no
                // null check is needed here.
                if (ebp instanceof Activity)
                    return ((Activity)ebp).getExecutableComponentName().equals(value);
                else
                    return false;
            }
        }
        else if(name.equals(EC_IS_WEB_FORM))
        {
            if (!(getModel() instanceof DataElement))
            {
                ExecutableBusinessProcess ebp = this.getCastedModel().getExecutableBusinessProcess();
                if (ebp != null && ebp instanceof Activity)
                {
                    // true if the current executable component is a WebForm
                    String ecName = ((Activity) ebp).getExecutableComponentName();
                    // Either of the two component names counts as a web form, and the outcome is
                    // compared with the expected boolean, so "false" matches any other component.
                    return ("WJPFORM".equals(ecName) || "de.bellero.form.WebForm".equals(ecName)) == Boolean.valueOf(value).booleanValue();
                }
                else 
                    return false;
            }
        }
        else if(name.equals(IS_NODE))
        {
            // true if the model is a node but not a dataelement
            if(!(getModel() instanceof DataElement))
                return Boolean.valueOf(value);
        }

        return false;
    }

    /**
     * Reveal the element
     * 
     * @param mgr
     */
    @SuppressWarnings({ "deprecation", "restriction" })
    public void revealTo(ZoomManager mgr)
    {
        // Shifting the view 200 units above the node places it that far below the top edge; a node
        // at (50, 600) gives the view location (50, 400).
        Point p = nodeFigure.getBounds().getLocation();
        mgr.setViewLocation(new org.eclipse.draw2d.geometry.Point(p.x, p.y - 200));
    }

    @Override
    protected void addTargetConnection(ConnectionEditPart connection, int index)
    {
        // The connection is added to this part's list, then taken out of the target-connection
        // list of the part it currently points to, so it is not listed under two targets before it
        // is retargeted here.
        primAddTargetConnection(connection, index);

        GraphicalEditPart target = (GraphicalEditPart) connection.getTarget();
        if (target != null)
        {
            target.getTargetConnections().remove(connection);
        }
        connection.setTarget(this);
        // The connection is activated only while this part is active, and listeners hear of it
        // after the target is set.
        if (isActive())
            connection.activate();

        fireTargetConnectionAdded(connection, index);
    }

    /**
     * @param e
     *            The MouseEvent.
     * @return {@link NodeFigureInterface#getNameOfClickedFigureElement(MouseEvent)}
     */
    public String getNameOfClickedFigureElement(MouseEvent e)
    {
        // The cast works because createFigure returns a NodeFigureInterface as this part's figure.
        NodeFigureInterface figure = (NodeFigureInterface) getFigure();
        return figure.getNameOfClickedFigureElement(e);
    }

    /**
     * @return True, if the orientation of graph elements is horizontal else false
     */
    protected boolean hasHorizontalGraphOrientation()
    {
        // "h" means horizontal; any other orientation value is treated as vertical.
        return uiSettings.getGraphOrientation().equals("h");
    }
}
