/*
 * Orders structured data edges by node ID, then connector ID, then data element ID, and last by
 * data edge type ordinal; edges equal on all four compare as 0.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.StructuredDataEdge;

import java.io.Serializable;
import java.util.Comparator;

public class DefaultStructuredDataEdgeComparator implements Comparator<StructuredDataEdge>, Serializable {

    /**
     * the serial version UID
     */
    private static final long serialVersionUID = 6013735062324985804L;

    @Override
    public int compare(StructuredDataEdge o1, StructuredDataEdge o2) {
        
        int nodeIDCompare = o1.getNodeID() - o2.getNodeID();
        int connectIDCompare = o1.getConnectorID() - o2.getConnectorID();
        int datElementCompare = o1.getDataElementID() - o2.getDataElementID();
        
        if ( nodeIDCompare != 0 ) return nodeIDCompare;
        if ( connectIDCompare != 0 ) return connectIDCompare;
        if ( datElementCompare != 0 ) return datElementCompare;
        
        // Example: with the same node, connector and element and types at ordinals 0 and 1, the
        // result is -1, so the first edge sorts earlier.
        return o1.getDataEdgeType().ordinal() - o2.getDataEdgeType().ordinal();
    }

}
