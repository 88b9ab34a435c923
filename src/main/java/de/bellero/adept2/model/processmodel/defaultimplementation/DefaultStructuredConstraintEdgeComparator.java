package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;

import java.util.Comparator;

/**
 * 
 * Default comparator for structured edges ordering edges by destination node id, source node id, and hash code.
 *
 */
public class DefaultStructuredConstraintEdgeComparator implements Comparator<StructuredConstraintEdge> {

    @Override
    public int compare(StructuredConstraintEdge o1, StructuredConstraintEdge o2) {
        // Destination decides first, then source. Both differences are computed before either is
        // checked.
        int destCompare = o1.getDestinationNodeID() - o2.getDestinationNodeID();
        int srcCompare = o1.getSourceNodeID() - o2.getSourceNodeID();
        
        if ( destCompare != 0 ) return destCompare;
        if ( srcCompare != 0 ) return srcCompare;
        
        // Edges between the same pair of nodes fall back to hashCode. Two edges with equal hash
        // codes still compare 0.
        return o1.hashCode() - o2.hashCode();
    }
    
}
