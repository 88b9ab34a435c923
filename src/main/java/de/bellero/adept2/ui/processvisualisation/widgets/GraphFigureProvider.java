package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;

import java.util.List;

import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.IFigure;

/**
 * Main interface for registering custom NodeFigures (rectangle, circle,...) that appear in the process model diagram
 */
public interface GraphFigureProvider {

    /**
     * Getter method for retrieving a custom GraphFigureFormatter in order to change the color / picture of
     * nodes representing tasks in the process model according to the state of a currently loaded process
     *
     * @return GraphFigureFormatter
     */
    GraphFigureFormatter getGraphFigureFormatter();

    /**
     * Getter method for retrieving a custom figure for branches
     *
     * @return a custom branch figure
     */
    IFigure getBranchFigure();

    /**
     * Getter method for retrieving a custom connection anchor for connecting notes and process blocks
     *
     * @param nodeType the type of the process node
     * @param container the container edit part, over which the anchor will be placed
     * @return NodeAnchor return a custom anchor extending NodeAnchor
     */
    NodeAnchor getNodeAnchor(ProcessConstants.NodeType nodeType, IFigure container);

    /**
     * Getter method for retrieving a custom node implementation to display in the process model diagram
     *
     * @param nodeType the type of the node
     * @return NodeFigureInterface return a custom node figure implementing NodeFigureInterface
     */
    NodeFigureInterface getNodeFigure(ProcessConstants.NodeType nodeType);

    /**
     * Getter method for retrieving a custom data element anchor in order to attach it to the activity nodes in the GUI
     *
     * @param container the data element edit part, over which the anchor will be placed
     * @return return a custom data element anchor extending NodeAnchor or null if none exists
     */
    public DataElementAnchor getDataElementAnchor(IFigure container);

    /**
     * Getter method for the figure of the data element, allowing individual customization of data elements
     *
     * @param part the DataElement edit part to create the figure
     * @return DataFigureInterface the figure to draw the data elment, or null for the default data element figure
     */
    public DataFigureInterface getDataElementFigure(DataElementEditPart part);

    /**
     * Getter method for retrieving a custom graph connection router in order to give a different layout
     * to the edges in the process model diagram
     *
     * @param controller used for accessing process property
     * @return ConnectionRouter
     */
    ConnectionRouter getConnectionRouter(UISettings controller);

    /**
     * This method allows to use custom Draw2D connections for the different process edge types
     *
     * @param edgeType the type of the process edge
     * @return ProcessConnection a custom connection extending ProcessConnection
     */
    ProcessConnectionInterface createFigureForEdge(ProcessConstants.EdgeType edgeType);

    /**
     * This method allows to use custom Draw2D connections for the different process data edge types
     *
     * @param accessType the data access type for which the edge should be generated. Cannot be null.
     * @param isHoverEdge whether the edge is a "hover-edge" which is visible as soon as the anchor is hovered
     * @param isError whether the data edge points to an error
     * @return A figure for the process data connection. Its properties can be used at a later stage for access to better formatting
     */
    ProcessConnectionInterface getDataEdgeFigure(ActivityConstants.AccessType accessType, boolean isHoverEdge, boolean isError);

    /**
     * Adapt the properties of an existing data edge. Its properties can also be used as
     * parameters of getDataEdgeFigure, so set their values identically to those used to
     * create figure in getDataEdgeFigure
     * @param figure the figure to be adapted
     * @param accessType the data access type for which the edge should be generated. Cannot be null.
     * @param isHoverEdge whether the edge is a "hover-edge" which is visible as soon as the anchor is hovered
     * @param isError whether the data edge points to an error
     */
    void adaptDataEdgeFigure(ProcessConnectionInterface figure, ActivityConstants.AccessType accessType, boolean isHoverEdge, boolean isError);

    /**
     * Allows to customize the automatic sort of nodes in the hiearhical layout.
     * If not sorting or automatic layout is desired, the returned list can be empty
     *
     * @param nodes node IDs in a random order
     * @param temp the template for retrieving additional information from the model
     * @return a list of pairs of two integers, which are node IDs; for each pair, the second ist must be bigger than the first one
     */
    List<Integer> sortNodes(int[] nodes, Template temp);
}
