package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.model.EdgeData;

import java.util.Locale;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Supplies the formatting for the diagram. The format methods fill in figures that already exist,
 * such as those made by a GraphFigureProvider, for nodes, data elements, control edges and data
 * edges. The getters map node and edge states to icons and colours. formatNodeFigure leaves the
 * primary label to the caller. The Locale parameters carry the display language for any texts the
 * formatter sets.
 */
public interface GraphFigureFormatter {

    /**
     * Format a node according to its type.
     * The returned node figure has to be initialized with all texts/icons/formats but the primary label
     *
     * @param fig figure representing the node
     * @param node process model node
     * @param instance related process instance
     */
    void formatNodeFigure(NodeFigureInterface fig, Node node, Instance instance, Locale loc);

    /**
     * Initialize a data element
     *
     * @param fig figure representing the data element
     * @param dataElement process model data element
     * @param instance related process instance
     */
    void formatDataElementFigure(NodeFigureInterface fig, DataElement dataElement, Instance instance, Locale loc);

    /**
     * Initialize an edge for the control flow according to its type.
     *
     * @param edge process edge figure to be initialized
     * @param edgeProperties the edge to display, from the model and instance
     */
    void formatEdgeFigure(ProcessConnectionInterface edge, Edge edgeProperties, EdgeData edgeData, Locale locale);

    /**
     * Initialize a data edge according to its properties
     *
     * @param dataEdge process data edge figure
     * @param edgeProperties data edge properties
     */
    void formatDataEdgeFigure(ProcessConnectionInterface dataEdge, DataEdge edgeProperties, EdgeData edgeData, Locale locale);

    /**
      * Returns the icon representing the given node state
      *
      * @param nodeState current state
      * @return icon reference for given state
      */
    Image getNodeIcon(ProcessConstants.NodeState nodeState);

    /**
      * Returns the icon representing the given edge state
      *
      * @param edgeState current edge state
      * @return icon reference for given state
      */
    Image getEdgeIcon(ProcessConstants.EdgeState edgeState);

    /**
      * Returns the color to represent a given edge state for a node
      *
      * @param edgeState current edge state
      * @return color for highlighting an edge
      */
    Color getEdgeColor(ProcessConstants.EdgeState edgeState);

    /**
      * Returns the color representing the given node state
      *
      * @param nodeState current state
      * @return icon reference for given state
      */
    Color getNodeColor(ProcessConstants.NodeState nodeState);
    }
