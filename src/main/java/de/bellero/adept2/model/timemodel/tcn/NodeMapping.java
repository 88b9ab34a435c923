/*
 * Groups the time points that stand for one node instance: a start point, any intermediate events
 * and an end point. Plain mappings have a single branch, so every branch query answers 0 and every
 * prefix or suffix lookup falls back to the start or end point. Subclasses override the branch
 * hooks, and the branch-aware lookups near the end route through them.
 */
package de.bellero.adept2.model.timemodel.tcn;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class NodeMapping<N extends TCNTimePoint> {

    private final String label;
    private final NodeInstance nodeInstance;
    private final N startNode;
    private final N endNode;
    private final N[] intermediateEvents;

    public NodeMapping(String label, NodeInstance nodeInstance, N startNode, N[] intermediateEvents, N endNode) {
        this.label = label;
        this.nodeInstance = nodeInstance;
        this.startNode = startNode;
        // A null event array becomes an empty array of the start point's runtime class, so
        // getNodes never sees null. In that case startNode must be non-null, because its class is
        // read.
        this.intermediateEvents =
                (intermediateEvents == null)
                        ? ((N[]) Array.newInstance(startNode.getClass(), 0))
                        : intermediateEvents;
        this.endNode = endNode;
    }

    public String getLabel() {
        return label;
    }

    public NodeInstance getNodeInstance() {
        return nodeInstance;
    }

    public N getStartNode() {
        return startNode;
    }

    public N getEndNode() {
        return endNode;
    }

    /**
     * Builds a fresh mutable list on each call, ordered start, intermediates, end. Subclasses can
     * therefore append to the result without touching this mapping.
     */
    public Collection<N> getNodes() {
        List<N> asList = new ArrayList<N>();
        asList.add(startNode);
        asList.addAll(Arrays.asList(getIntermediateEvents()));
        asList.add(endNode);
        return asList;
    }

    @Override
    public String toString() {
        if (label != null && label.length() > 0) {
            return label;
        } else {
            return "Node " + nodeInstance;
        }
    }

    public N[] getIntermediateEvents() {
        return intermediateEvents;
    }

    public N getPrefixNode() {
        return startNode;
    }

    public N getSuffixNode() {
        return endNode;
    }

    /**
     * Has no effect here; overriding classes record which predecessor feeds a branch.
     */
    public void setBranchID(int branchID, NodeMapping<N> node) {

    }

    /**
     * Resolves the branch of branchNode and records node for it, skipping the branch ID -1. Here
     * the ID is always 0, so the call reaches the empty setBranchID above.
     */
    public void setBranch(N branchNode, NodeMapping<N> node) {
        int branchID = getBranchID(branchNode);
        if (branchID != -1) {
            setBranchID(branchID, node);
        }
    }

    public int getBranchID(NodeMapping<N> node) {
        return 0;
    }

    public int getBranchID(N branchNode) {
        return 0;
    }

    public N getPrefixNode(int branchID) {
        return startNode;
    }

    public N getSuffixNode(int branchID) {
        return endNode;
    }

    public boolean checkComplete() {
        return true;
    }

    /**
     * Looks up the branch that succPoints occupies and returns the suffix point of that branch. A
     * plain mapping gets 0 and then its end point.
     */
    public N getSuffixNode(NodeMapping<N> succPoints) {
        int branchID = getBranchID(succPoints);
        return getSuffixNode(branchID);
    }

    public N getPrefixNode(NodeMapping<N> predPoints) {
        int branchID = getBranchID(predPoints);
        return getPrefixNode(branchID);
    }
}
