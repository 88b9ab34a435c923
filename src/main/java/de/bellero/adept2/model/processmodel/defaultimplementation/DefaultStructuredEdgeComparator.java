/*
 * Orders structured edges by destination node ID, then source node ID, then edge type ordinal, so
 * edges into the same node sort together.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.StructuredEdge;

import java.io.Serializable;
import java.util.Comparator;

public class DefaultStructuredEdgeComparator implements Comparator<StructuredEdge>, Serializable {

    /**
     * the comparator's serial version uid
     */
    private static final long serialVersionUID = -7485621732619807680L;

    @Override
    public int compare(StructuredEdge o1, StructuredEdge o2) {
        
        // Example: destinations 4 and 7 give -3, placing the first edge before the second; the
        // source is consulted only when the destinations match.
        int destCompare = o1.getDestinationNodeID() - o2.getDestinationNodeID();
        int srcCompare = o1.getSourceNodeID() - o2.getSourceNodeID();
        
        if ( destCompare != 0 ) return destCompare;
        if ( srcCompare != 0 ) return srcCompare;
        
        return o1.getEdgeType().ordinal() - o2.getEdgeType().ordinal();
    }

}
