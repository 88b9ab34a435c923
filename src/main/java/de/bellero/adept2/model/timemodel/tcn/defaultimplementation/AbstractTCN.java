/*
 * Stores a time constraint network as a square matrix of edges, indexed by integer keys that an
 * identity map assigns to time points; the time base event holds key 0. The constructor numbers
 * the nodes, fills the matrix and then calls init. Subclasses supply the consistency rules for a
 * single node and for a pair of opposite edges. Every edge write goes through
 * internalSetConstraint, which records the edge and clears the consistent flag. Change tracking
 * starts only once setConsistent is called, and keys freed by removal are reused by later
 * insertions.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.ConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.model.timemodel.tools.DirectedGraph;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides base functionality for all time constraint networks. It provides access to the time points and
 * edges and the insertion and removal of time points. All access semantics to time points and edges follow from this
 * class.
 * 
 * 
 * @param <N>
 *            The generic node type
 * @param <V>
 *            The generic value type of the edges
 * @param <E>
 *            The generic edge type
 */
public abstract class AbstractTCN<N extends TCNTimePoint, V extends ConstraintValue, E extends TCNEdge<N, V>>
        implements TCN<N, E>, ChangeableTCN<N, E> {

    /**
     * Graph view over a NodeMapping whose visit reports each node of the mapping as a vertex and
     * reports no edges.
     */
    public static final class DirectedGraphImplementation<N extends TCNTimePoint, E extends TCNEdge<N, ?>>
            implements DirectedGraph<N, E> {

        private NodeMapping<N> nodeMapping;

        public DirectedGraphImplementation(NodeMapping<N> nodeMapping) {
            this.nodeMapping = nodeMapping;
        }

        @Override
        public Collection<N> getVertices() {
            return new ArrayList<N>();
        }

        @Override
        public Collection<E> getEdges() {
            return new ArrayList<E>();
        }

        @Override
        public E getEdge(N from, N to) {
            return null;
        }

        @Override
        public void visit(GraphVisitor<N, E> visitor) {
            visitor.discoverGraph(this);

            for (N e : this.nodeMapping.getNodes()) {
                visitor.discoverVertex(e);
                visitor.finishVertex(e);
            }

            visitor.finishGraph(this);
        }

        @Override
        public String toString() {
            return this.nodeMapping.toString();
        }
    }

    /**
     * Shared time base node whose overrides leave plugin and user attribute changes without
     * effect; its node instance gets Integer.MIN_VALUE as first and third constructor arguments.
     */
    public static final LabeledTimePoint TIMEBASE_NODE = new DefaultLabeledNode(
            "Origin",
            new NodeInstance(Integer.MIN_VALUE, new IterationChain(0),
                    Integer.MIN_VALUE),
            Proposition.EMPTY_PROPOSITION) {

        private static final long serialVersionUID = 1892338209580518661L;

        @Override
        public void addSupportedPlugin(String extensionPointID,
                String pluginID, PluginData data) {

        }

        public void setUserAttributeValue(String attributeName,
                String attributeValue) {

        }

        public void setUserAttributes(Map<String, String> userAttributes) {

        }
    };

    /**
     * Maps each time point, compared by identity, to its row and column in edges.
     */
    private Map<N, Integer> nodes;

    /**
     * One past the highest key handed out so far. It never decreases, so loops bounded by it also
     * visit keys of removed nodes, whose cells are null.
     */
    private int maxNodeID;

    /**
     * edges[s][t] holds the constraint from the node keyed s to the node keyed t, or null; the
     * array may be larger than maxNodeID.
     */
    private E[][] edges;

    private boolean consistent = false;

    /**
     * Null until setConsistent first runs; after that it collects every non-null edge written
     * since the latest setConsistent.
     */
    private Set<E> changeSet;

    /**
     * Creates a tcn with the timebase node and the given nodes and edges.
     */
    public AbstractTCN(Collection<N> nodes, Collection<E> edges) {
        this.maxNodeID = 0;
        this.nodes = new IdentityHashMap<N, Integer>();

        // The time base event always takes key 0 before the given nodes are numbered.
        this.nodes.put(getTimeBaseEvent(), maxNodeID++);

        for (N n : nodes) {
            // A node already present by identity, including a repeat of the time base event, keeps
            // its first key.
            if (!this.nodes.containsKey(n)) {
                this.nodes.put(n, maxNodeID++);
            }
        }

        this.ensureCapacity(this.maxNodeID);

        for (E edge : edges) {

            int source = getNodeKey(edge.getSourceNode());
            int target = getNodeKey(edge.getTargetNode());

            // A second edge for the same ordered source and target pair is rejected rather than
            // overwritten; unknown endpoints make getNodeKey throw first.
            if (internalGetConstraint(source, target) != null) {
                throw new IllegalStateException("Duplicate Edge: " + edge);
            }

            internalSetConstraint(source, target, edge);
        }

        // init runs only after all nodes and edges are in place. The full check below runs only
        // when assertions are enabled.
        init();

        assert checkConsistency();
    }

    /**
     * Subclass hook, called once by the constructor after the edges are loaded.
     */
    public abstract void init();

    /**
     * Checks the consistency of the TCN.
     * 
     */
    protected boolean checkConsistency() {

        // Visits each unordered key pair once (j below i) and checks the edge in one direction
        // against the edge in the other.
        for (int i = 0; i < this.edges.length; i++) {
            for (int j = 0; j < i; j++) {
                if (!this.checkConsistency(this.edges[i][j], this.edges[j][i])) {
                    return false;
                }
            }
        }

        for (N node : this.nodes.keySet()) {
            if (!doCheckConsistency(node)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rules a single node must meet; checkConsistency applies it to every current node.
     */
    protected abstract boolean doCheckConsistency(N node);

    /**
     * Checks the consistency between two edges.
     * 
     */
    protected boolean checkConsistency(E tcnEdge1, E tcnEdge2) {

        // A missing edge in either direction leaves nothing to compare, so the pair counts as
        // consistent.
        if ((tcnEdge1 == null) || (tcnEdge2 == null)) {
            return true;
        }

        return doCheckConsistency(tcnEdge1, tcnEdge2);
    }

    protected abstract boolean doCheckConsistency(E tcnEdge1, E tcnEdge2);

    /**
     * 
     * @param size
     *            The new (array) size
     */
    private void ensureCapacity(int size) {
        // TODO Magic number
        if (this.edges == null) {
            this.edges = (E[][]) new TCNEdge[size][size];
        } else {
            // Grows by about ten percent only when the array is not already larger than size. For
            // example, size 20 gives a 22 by 22 array with the old rows copied into its top-left
            // corner.
            if (this.edges.length <= size) {

                int newSize = (int) (size * 1.1);

                TCNEdge<?, ?>[][] newArray = new TCNEdge<?, ?>[newSize][newSize];

                for (int i = 0; i < this.edges.length; i++) {
                    System.arraycopy(this.edges[i], 0, newArray[i], 0,
                            this.edges.length);
                }

                this.edges = (E[][]) newArray;
            }
        }
    }

    protected int getNodeKey(N node) {
        // Lookup is by identity, so an equal but distinct node object is not found.
        Integer key = this.nodes.get(node);

        if (key == null) {
            throw new IllegalArgumentException("Node does not exist: " + node);
        }
        assert key != null;
        return key;
    }

    @Override
    public E updateConstraint(E edge) {

        int source = getNodeKey(edge.getSourceNode());
        int target = getNodeKey(edge.getTargetNode());

        // Replaces any existing edge for this ordered pair, without the duplicate check the
        // constructor applies.
        internalSetConstraint(source, target, edge);

        return edge;
    }

    protected void internalSetConstraint(int source, int target, E edge) {
        this.edges[source][target] = edge;

        // Each write is recorded and then clears the consistent flag, so isConsistent stays false
        // until setConsistent is called again.
        logChange(edge);

        modified();

        assert checkConsistency(this.edges[source][target],
                this.edges[target][source]);
    }

    public void removeEdge(E edge) {

        int source = getNodeKey(edge.getSourceNode());
        int target = getNodeKey(edge.getTargetNode());

        // Passing null clears the cell. logChange skips null, so a removal is not recorded in the
        // change set.
        internalSetConstraint(source, target, null);
    }

    private void logChange(E edge) {

        if ((this.changeSet != null) && (edge != null)) {
            this.changeSet.add(edge);
        }
    }

    @Override
    public Collection<E> getChanges() {
        // Returns a copy, so later writes do not alter it; null means tracking has not started.
        if (this.changeSet != null) {
            return new ArrayList<E>(this.changeSet);
        }
        return null;
    }

    protected void modified() {
        this.consistent = false;
    }

    @Override
    public Collection<N> getTimePoints() {
        return Collections.unmodifiableSet(this.nodes.keySet());
    }

    @Override
    public Collection<E> getEdges() {
        List<E> eg = new ArrayList<E>();

        // Scans keys row by row, so edges come out ordered by source key, then by target key.
        for (int i = 0; i < this.maxNodeID; i++) {
            for (int j = 0; j < this.maxNodeID; j++) {

                E constraint = internalGetConstraint(i, j);

                if (constraint != null) {
                    eg.add(constraint);
                }
            }
        }

        return Collections.unmodifiableList(eg);
    }

    @Override
    public E getEdge(N from, N to) {
        int fromID = getNodeKey(from);
        int toID = getNodeKey(to);
        return internalGetConstraint(fromID, toID);
    }

    @Override
    public Collection<E> getOutgoingEdges(N from) {
        int fromID = getNodeKey(from);

        List<E> edges = new ArrayList<E>(this.maxNodeID);

        for (int i = 0; i < this.maxNodeID; i++) {
            E e = internalGetConstraint(fromID, i);
            if (e != null) {
                edges.add(e);
            }
        }
        return edges;
    }

    @Override
    public Collection<E> getIncomingEdges(N to) {
        int toID = getNodeKey(to);

        List<E> edges = new ArrayList<E>(this.maxNodeID);

        for (int i = 0; i < this.maxNodeID; i++) {
            E e = internalGetConstraint(i, toID);
            if (e != null) {
                edges.add(e);
            }
        }
        return edges;
    }

    @Override
    public abstract TCN<N, E> clone();

    /**
     * Does no existence check; callers pass keys from getNodeKey or keys below maxNodeID.
     */
    protected E internalGetConstraint(int fromID, int toID) {
        return this.edges[fromID][toID];
    }

    @Override
    public void visit(GraphVisitor<N, E> visitor) {
        visitor.discoverGraph(this);

        // All vertices are reported before any edge, and both passes follow the iteration order of
        // the identity map's key set.
        for (N e : getTimePoints()) {
            visitor.discoverVertex(e);
            visitor.finishVertex(e);
        }

        for (N ei : getTimePoints()) {
            for (N ej : getTimePoints()) {

                // Looks up every ordered pair, so n time points cost n squared getEdge calls.
                E e = getEdge(ei, ej);

                if (e != null) {
                    visitor.discoverEdge(e.getSourceNode(), e.getTargetNode(),
                            e);

                    visitor.finishEdge(e.getSourceNode(), e.getTargetNode(), e);
                }
            }
        }

        visitor.finishGraph(this);
    }

    public boolean contains(LabeledTimePoint timePoint) {

        return this.nodes.containsKey(timePoint);
    }

    @Override
    public void removeTimePoint(N node) throws IllegalStateException {
        int nodeKey = getNodeKey(node);
        // The key becomes free, and its row and column are cleared across the whole array.
        // maxNodeID is left unchanged, so insertTimePoint can later find the gap.
        this.nodes.remove(node);

        for (int i = 0; i < this.edges.length; i++) {
            this.edges[nodeKey][i] = null;
            this.edges[i][nodeKey] = null;
        }
    }

    @Override
    public boolean isConsistent() {
        return this.consistent;
    }

    @Override
    public void setConsistent() {
        // Starts change tracking on the first call and empties it on later ones, so getChanges
        // reports the writes since the latest call.
        this.consistent = true;
        if (this.changeSet == null) {
            this.changeSet = new HashSet<E>();
        } else {
            this.changeSet.clear();
        }
    }

    @Override
    public N insertTimePoint(N node) {
        // Inserting a node that is already present leaves its key and edges as they are.
        if (this.nodes.containsKey(node)) {
            return node;
        }
        int nodeID = Integer.MIN_VALUE;

        // A gap exists only when some key below maxNodeID is unused. Example: with keys 0, 1 and 2
        // and maxNodeID 3, removing the node keyed 1 leaves size 2, so the search picks key 1.
        if (this.maxNodeID > this.nodes.size()) {
            Set<Integer> usedIDs = new HashSet<Integer>(this.nodes.values());

            for (int i = 0; i < this.maxNodeID; i++) {
                // The used IDs are collected once above, so this search is linear in the number of
                // nodes.
                if (!usedIDs.contains(i)) {
                    nodeID = i;
                    break;
                }
            }

            // No unused key was found, so a fresh key past the current maximum is taken.
            if (nodeID == Integer.MIN_VALUE) {
                nodeID = this.maxNodeID++;
            } else {
                // to clean-up former deleted nodes
                Arrays.fill(this.edges[nodeID], null);
                for (int i = 0; i < this.edges.length; i++) {
                    this.edges[i][nodeID] = null;
                }
            }

        } else {
            nodeID = this.maxNodeID++;
        }

        this.nodes.put(node, nodeID);

        modified();

        // Grows the matrix when a fresh key may exceed its bounds; a reused key keeps maxNodeID,
        // so no growth is needed.
        this.ensureCapacity(this.maxNodeID);

        return node;
    }

    @Override
    public Collection<N> getVertices() {
        // Returns the same unmodifiable, identity-based view as getTimePoints.
        return getTimePoints();
    }

}
