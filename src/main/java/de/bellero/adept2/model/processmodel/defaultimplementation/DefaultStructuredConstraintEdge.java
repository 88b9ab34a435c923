package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;

/**
 * Pairs a constraint edge with source and destination node IDs. The IDs are taken as given and are
 * not checked against the edge.
 */
public class DefaultStructuredConstraintEdge implements StructuredConstraintEdge {
    
    private final ConstraintEdge edge;
    private final int sourceID;
    private final int destinationID;

    /**
     * Creates a new instance of the structured edge.
     * @param edge The concrete edge belonging to this structured edge.
     * @param sourceID The ID of the source node of the edge
     * @param destinationID The ID of the destination node of this edge
     */
    public DefaultStructuredConstraintEdge(ConstraintEdge edge, int sourceID, int destinationID) {
        // The edge is stored without copying, so both getters hand out the caller's object.
        this.edge = edge;
        this.sourceID = sourceID;
        this.destinationID = destinationID;
    }
    
    @Override
    public ConstraintEdge getConstraintEdge() {
        return edge;
    }

    @Override
    public int getDestinationNodeID() {
        return destinationID;
    }

    @Override
    public int getSourceNodeID() {
        return sourceID;
    }

    @Override
    public Edge getEdge() {
        // Returns the same object as getConstraintEdge.
        return edge;
    }

    @Override
    public ProcessConstants.EdgeType getEdgeType() {
        // Always ET_CONSTRAINT, whatever the wrapped edge reports.
        return ProcessConstants.EdgeType.ET_CONSTRAINT;
    }


}
