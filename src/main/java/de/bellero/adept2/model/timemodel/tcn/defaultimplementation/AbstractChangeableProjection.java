package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A projection that is able to store deltas due to changed edges in an {@link ChangeableTCN}.
 * <p>
 * The {@link #updateConstraint(TCNEdge)} method may or may not use the {@link #propagateUpdate(TCNEdge)} method and thereby also change all affected edges of the
 * base {@link ChangeableTCN} in accordance with the newly introduced the constraint.
 * </p>
 * 
 * @param <N>
 *            the type of nodes in the base tcn (and projection)
 * @param <E>
 *            the type of edges in the base tcn
 * @param <T>
 *            the type of edges in the projection
 * 
 * 
 */
public abstract class AbstractChangeableProjection<N extends TCNTimePoint, E extends TCNEdge<N, ?>, T extends TCNEdge<N, ?>>
        extends AbstractProjection<N, E, T>
        implements ChangeableTCN<N, T> {
    /**
     * Propagate all updates?
     */
    protected final boolean propagate;
    
    private TCNEdge<?, ?>[][] edges;
    
    private Map<N, Integer> nodeKeys;
    
    private int nextKey;
    
    /**
     * Create an {@link AbstractChangeableProjection}.
     * 
     * @param tcn
     *            The base TCN.
     * 
     * @param propagate
     *            Define whether updates should be propagated.
     */
    public AbstractChangeableProjection(ChangeableTCN<N, E> tcn, boolean propagate) {
        super(tcn);
        this.propagate = propagate;
        // One spare row and column beyond the base node count, so that getNodeKey's fallback key
        // (nextKey) is still a valid index once every base node has a key.
        int nodeCount = tcn.getTimePoints().size() + 1;
        edges = new TCNEdge<?, ?>[nodeCount][nodeCount];
        nodeKeys = new HashMap<N, Integer>();
        nextKey = 0;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ChangeableTCN<N, E> getBaseTCN() {
        return (ChangeableTCN<N, E>) super.getBaseTCN();
    }
    
    @Override
    public Collection<T> getChanges() {
        return null;
    }
    
    /**
     * Without propagation the edge simply overrides the stored value and the projection is flagged
     * inconsistent. With propagation the subclass decides which edges change.
     */
    @Override
    public T updateConstraint(T edge) {
        if (!propagate) {
            /* Handle single constraints by overwriting internal values. */
            internalSetEdge(edge);
            changed();
            return edge;
        }
        /* Propagate and store changes. */
        return propagateUpdate(edge);
    }
    
    /**
     * Take a constraint and store it.
     * 
     * @param edge
     *            The constraint.
     */
    protected void internalSetEdge(T edge) {
        // Keys are handed out densely from 0 in first-seen order, so storing an edge also
        // registers both of its nodes.
        int fromID = getOrCreateNodeKey(edge.getSourceNode());
        int toID = getOrCreateNodeKey(edge.getTargetNode());
        edges[fromID][toID] = edge;
    }
    
    /**
     * Returns the node's matrix index and assigns the next free index on first sight. Keys are
     * never reused or released.
     */
    protected int getOrCreateNodeKey(N node) {
        Integer integer = nodeKeys.get(node);
        if (integer == null) {
            integer = nextKey++;
            nodeKeys.put(node, integer);
        }
        return integer;
    }
    
    /**
     * Unlike getOrCreateNodeKey, an unknown node is not registered. It maps to nextKey, a slot no
     * node owns yet, so reads from it find no stored edge.
     */
    protected int getNodeKey(N node) {
        Integer integer = nodeKeys.get(node);
        if (integer == null) {
            return nextKey;
        }
        return integer;
    }
    
    /**
     * Update a given constraint. Propagate changes of implicit constraints that are stored in this projection.
     * 
     * @param edge
     *            The constraint that should be changed.
     * @return Returns the changed constraint.
     */
    protected abstract T propagateUpdate(T edge);
    
    /**
     * Get the constraint stored in this projection, or {@code null} if none has been stored for the given nodes.
     * 
     */
    protected T internalGetEdge(N from, N to) {
        if (edges != null) {
            int fromID = getNodeKey(from);
            int toID = getNodeKey(to);
            @SuppressWarnings("unchecked")
            T e = (T) edges[fromID][toID];
            return e;
        }
        return null;
    }
    
    /**
     * Clears any stored override so the next getEdge falls back to the base TCN. Unknown nodes
     * resolve to the unowned nextKey slot.
     */
    public void removeDelta(E edge) {
        if (edges != null) {
            int fromID = getNodeKey(edge.getSourceNode());
            int toID = getNodeKey(edge.getTargetNode());
            edges[fromID][toID] = null;
            changed();
        }
    }
    
    /**
     * Stored overrides take precedence over the base TCN. Base lookups go through getBaseNode, so
     * transformed time points are mapped back first.
     */
    @Override
    public T getEdge(N from, N to) {
        // Try owner
        T edge = internalGetEdge(from, to);
        if (edge != null) {
            /* A different value for this original constraint has been stored in the update and should now be returned. */
            return edge;
        }
        // Try the original edge, and maybe transform it
        E oldEdge = getBaseTCN().getEdge(getBaseNode(from), getBaseNode(to));
        if (oldEdge == null) {
            return null;
        }
        T transform = transformEdge(from, to, oldEdge);
        // A transformed edge is cached and from then on shadows the base edge. Returning the base
        // edge itself opts out of caching.
        if (transform != null && transform != oldEdge) {
            internalSetEdge(transform);
        }
        return transform;
    }
    
    @Override
    public Collection<N> getTimePoints() {
        // Nodes for which transformNode returns null are dropped, so the projection may have fewer
        // time points than its base.
        Collection<N> baseNodes = super.getTimePoints();
        List<N> nodes = new ArrayList<N>(baseNodes.size());
        for (N node : baseNodes) {
            N transform = transformNode(node);
            if (transform != null) {
                nodes.add(transform);
            }
        }
        return nodes;
    }
    
    /**
     * Transform a time point from the base TCN into a {@link TCNTimePoint}, e.g. because the same time point is used in a different context.
     * 
     * @param node
     *            the time point to transform
     * @return the transformed time point, or {@code null} if this time point should not be present in this model
     */
    protected N transformNode(N node) {
        return node;
    }
    
    /**
     * Find the original {@link TCNTimePoint}, from which the given {@link TCNTimePoint} was transformed.
     * 
     * @param node
     *            the transformed time point
     * @return the original time point
     * @see #transformNode(TCNTimePoint)
     */
    protected N getBaseNode(N node) {
        return node;
    }
    
    /**
     * Transform the given {@link TCNEdge} into an edge of the type used in this projection. Note that this transformation needs to be an isomorphic
     * transformation, i.e., the nodes need to remain the same, otherwise the resulting TCN would not be a real projection of the original
     * model.
     * </p>
     * 
     * <p>
     * If a transformed edge is returned, it is later automatically stored in the this projection, effectively overwriting the edge from the base model. In order to
     * prevent this, simply return the original edge that was passed to this function.
     * 
     * @param from
     *            the source node
     * @param to
     *            the target node
     * @param edge
     *            the original edge
     * @return the transformed edge
     */
    protected abstract T transformEdge(N from, N to, E edge);
}
