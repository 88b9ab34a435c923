package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.Node;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This comparator sorts nodes by their ID.
 *
 */
public class DefaultNodeComparator implements Comparator<Node>, Serializable {

    /**
     * the serial version UID
     */
    private static final long serialVersionUID = 8432406804878686385L;
    
    @Override
    public int compare(Node o1, Node o2) {
        // Ascending by node ID. IDs 10 and 4 give 6, so 4 sorts first.
        return o1.getID() - o2.getID();
    }
}
