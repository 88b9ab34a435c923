/*
 * Extends a node mapping with one suffix time point per outgoing branch and records which node
 * instance fills each branch. Branch numbers are indices shared by suffixNodes and branches.
 * setBranch finds a suffix point's index and stores the given mapping's node instance there.
 * getBranchID(NodeMapping) later finds that index again by instance identity. With no suffix
 * points, every query falls back to branch 0 and the end point.
 */
package de.bellero.adept2.model.timemodel.tcn;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public class SplitNodeMapping<N extends TCNTimePoint>
        extends NodeMapping<N> {
    private final N[] suffixNodes;
    private NodeInstance[] branches;

    public SplitNodeMapping(String label, NodeInstance nodeInstance,
                            N startNode, N[] intermediateEvents, N endNode,
                            N[] suffixNodes) {
        super(label, nodeInstance, startNode, intermediateEvents, endNode);
        // A null suffix array becomes an empty one, built like the empty array in the superclass.
        // It sizes branches to match, so both arrays share their indices.
        this.suffixNodes = (suffixNodes == null) ?
                ((N[]) Array.newInstance(startNode.getClass(),
                        0)) :
                suffixNodes;
        branches = new NodeInstance[this.suffixNodes.length];
    }

    /**
     * A split has no single suffix; callers must pick one through getSuffixNode(int) or
     * getSuffixNodes.
     */
    @Override
    public N getSuffixNode() {
        throw new IllegalAccessError();
    }

    public N[] getSuffixNodes() {
        return suffixNodes;
    }

    public NodeInstance[] getBranches() {
        return branches;
    }

    @Override
    public Collection<N> getNodes() {
        Collection<N> x = super.getNodes();
        x.addAll(Arrays.asList(suffixNodes));
        return x;
    }

    @Override
    public void setBranchID(int branchID, NodeMapping<N> pred) {
        // With no suffix points there is no slot to fill, so the call is ignored. Otherwise
        // branchID must lie in 0..length-1.
        if (branches.length > 0) {
            branches[branchID] = pred.getNodeInstance();
        }
    }

    @Override
    public int getBranchID(NodeMapping<N> succ) {
        if (branches.length > 0) {
            NodeInstance nodeInstance = succ.getNodeInstance();
            for (int i = 0; i < branches.length; i++) {
                NodeInstance n = branches[i];
                if (n == nodeInstance) {
                    return i;
                }
            }
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public N getSuffixNode(int branchID) {
        if (suffixNodes.length > 0) {
            return suffixNodes[branchID];
        } else {
            return getEndNode();
        }
    }

    @Override
    public int getBranchID(N branchNode) {
        if (getNodes().contains(branchNode)) {
            if (branchNode == getEndNode() && suffixNodes.length == 0) {
                return 0;
            }
            for (int i = 0; i < suffixNodes.length; i++) {
                if (suffixNodes[i] == branchNode) {
                    return i;
                }
            }
            return -1;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean checkComplete() {
        for (int i = 0; i < branches.length; i++) {
            assert (branches[i] != null);
        }
        return super.checkComplete();
    }
}
