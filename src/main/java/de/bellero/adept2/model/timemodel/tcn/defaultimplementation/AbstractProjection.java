/*
 * Exposes a base TCN as a view of possibly different edge type. Time points, edges, the time base
 * and identity all come from the base network unless a subclass overrides getEdge or
 * getTimePoints. Edge listings and graph visits are built by asking getEdge for every ordered pair
 * of time points, so any override automatically shows up in them. A change flag, set by changed()
 * and cleared by setConsistent(), is combined with the base network's own consistency.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A temporal constraint network that is defined as projection of another {@link TCN}, probably overwriting some or all constraints of the base model.
 * 
 * 
 * @param <N>
 *            the type of nodes in the base {@link TCN} (and projection)
 * @param <E>
 *            the type of edges in the base {@link TCN}
 * @param <T>
 *            the type of edges in the projection
 * 
 * 
 */
public abstract class AbstractProjection<N extends TCNTimePoint, E extends TCNEdge<N, ?>, T extends TCNEdge<N, ?>>
        implements TCN<N, T>, Projection<N, E, T>, Cloneable {
    private final TCN<N, E> tcn;
    
    /**
     * While true, isConsistent reports false whatever the base network says.
     */
    private boolean changes = false;
    
    /**
     * Create an {@link AbstractProjection}.
     * 
     * @param tcn
     *            The base TCN.
     */
    public AbstractProjection(TCN<N, E> tcn) {
        this.tcn = tcn;
    }
    
    @Override
    public int hashCode() {
        // Matches the base network's hash, in line with equals forwarding to it.
        return tcn.hashCode();
    }
    
    @Override
    public N getTimeBaseEvent() {
        return tcn.getTimeBaseEvent();
    }
    
    /**
     * Makes this projection inconsistent.
     */
    protected void changed() {
        this.changes = true;
    }
    
    @Override
    public boolean equals(Object obj) {
        // The argument is compared by the base network's equals. Edges stored in the projection
        // play no part.
        return tcn.equals(obj);
    }
    
    @Override
    public void visit(GraphVisitor<N, T> visitor) {
        visitor.discoverGraph(this);
        // All vertices are reported first. Then every ordered pair, self-pairs included, is
        // probed, and each edge found is discovered and finished at once.
        for (N e : getTimePoints()) {
            visitor.discoverVertex(e);
            visitor.finishVertex(e);
        }
        for (N ei : getTimePoints()) {
            for (N ej : getTimePoints()) {
                T e = getEdge(ei, ej);
                if (e != null) {
                    visitor.discoverEdge(e.getSourceNode(), e.getTargetNode(), e);
                    visitor.finishEdge(e.getSourceNode(), e.getTargetNode(), e);
                }
            }
        }
        visitor.finishGraph(this);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public T getEdge(N from, N to) {
        // Without an override, base edges are returned as the projection's edge type through an
        // unchecked cast.
        return (T) tcn.getEdge(from, to);
    }
    
    @Override
    public Collection<T> getEdges() {
        List<T> edges = new ArrayList<T>();
        // This makes n² getEdge calls. With 3 time points that is 9 lookups, 3 of them self-pairs.
        for (N from : getTimePoints()) {
            for (N to : getTimePoints()) {
                T edge = getEdge(from, to);
                if (edge != null) {
                    edges.add(edge);
                }
            }
        }
        return edges;
    }
    
    @Override
    public Collection<T> getIncomingEdges(N to) {
        Collection<N> timePoints = getTimePoints();
        List<T> edges = new ArrayList<T>(timePoints.size());
        // The list is sized by the number of time points, which is the most incoming edges there
        // can be.
        for (N from : timePoints) {
            T edge = getEdge(from, to);
            if (edge != null) {
                edges.add(edge);
            }
        }
        return edges;
    }
    
    @Override
    public Collection<T> getOutgoingEdges(N from) {
        Collection<N> timePoints = getTimePoints();
        List<T> edges = new ArrayList<T>(timePoints.size());
        for (N to : timePoints) {
            T edge = getEdge(from, to);
            if (edge != null) {
                edges.add(edge);
            }
        }
        return edges;
    }
    
    @Override
    public Collection<N> getTimePoints() {
        return tcn.getTimePoints();
    }
    
    @Override
    public boolean contains(N timePoint) {
        return getTimePoints().contains(timePoint);
    }
    
    @Override
    public String toString() {
        return tcn.toString();
    }
    
    @Override
    public TCN<N, E> getBaseTCN() {
        return tcn;
    }
    
    @Override
    public boolean isConsistent() {
        // Example: a consistent base after changed() still yields false until setConsistent() is
        // called.
        if (changes || !tcn.isConsistent()) {
            return false;
        }
        return true;
    }
    
    /** Make the projection consistent. */
    public void setConsistent() {
        changes = false;
    }
    
    @Override
    public Collection<N> getVertices() {
        return getTimePoints();
    }
    
    @Override
    public abstract TCN<N, T> clone();
    
    public N insertTimePoint(N timePoint) {
        // The time point set is fixed by the base network, so adding or removing points here
        // always throws.
        throw new UnsupportedOperationException();
    }
    
    public void removeTimePoint(N timePoint) {
        throw new UnsupportedOperationException();
    }
    
}
