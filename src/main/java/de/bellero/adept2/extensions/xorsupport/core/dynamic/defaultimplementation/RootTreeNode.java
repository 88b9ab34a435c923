/*
 * A named root of the branch tree forest. It never counts as having an unassigned decision ID of
 * its own. Roots sort by name, and mixed comparisons fall back to the base ordering.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;

import java.util.Set;

/**
 * This class defines one root node of the tree forest.
 *
 */
public class RootTreeNode extends DefaultBranchTreeNode {

    /**
     * The decision name
     */
    protected String nodeName;

    public RootTreeNode(BranchTreeManager manager, RootTreeNode parent, String nodeName) {
        super(manager, parent, null, DecisionID.UNASSIGNED);
        this.nodeName = nodeName;
    }

    @Override
    public String toString() {
        return this.nodeName;
    }

    @Override
    public int numberOfUnassignedDecisionIDs(final Set<DecisionID> assignedIDs) {
        // A root without children adds 0 to the count. Otherwise the base class counts over its
        // subtree.
        return this.children.size() == 0 ? 0 : super.numberOfUnassignedDecisionIDs(assignedIDs);
    }

    @Override
    protected boolean hasUnassignedDecisionID() {
        return false;
    }

    @Override
    public int compareTo(final BranchTreeNode o) {
        // Two roots compare by nodeName. A root built with a null name throws NullPointerException
        // here.
        if (o instanceof RootTreeNode) {
            return this.nodeName.compareTo(((RootTreeNode) o).nodeName);
        } else {
            return super.compareTo(o);
        }
    }

}
