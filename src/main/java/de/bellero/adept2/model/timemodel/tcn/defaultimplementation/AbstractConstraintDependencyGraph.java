package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.ConstraintDependencyGraph;
import de.bellero.adept2.model.timemodel.tcn.ConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.model.timemodel.tools.DirectedGraph;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Default implementation of {@link ConstraintDependencyGraph}.
 * </p>
 * <p>
 * Builds a graph (nodes are the constraints from the given {@link TCN}), with an edge from x to y if <br/>
 * c (x,y) = c(x,z) + c(z,y) for some z </br>
 * The edge is labeled (x,z,y)
 * </p>
 * 
 * 
 */
public abstract class AbstractConstraintDependencyGraph<N extends TCNTimePoint, E extends TCNEdge<N, T>, T extends ConstraintValue>
        implements ConstraintDependencyGraph<E> {
    /**
     * Adapts the dependency graph to the untyped DirectedGraph interface. Vertex and edge
     * collections are copied on each call.
     */
    protected static final class GraphWrapper<E extends TCNEdge<?, ?>>
            implements DirectedGraph<Object, Object> {
        private final ConstraintDependencyGraph<E> graph;
        
        public GraphWrapper(ConstraintDependencyGraph<E> graph) {
            this.graph = graph;
        }
        
        @Override
        public Collection<Object> getVertices() {
            return new ArrayList<Object>(graph.getVertices());
        }
        
        @Override
        public Collection<Object> getEdges() {
            return new ArrayList<Object>(graph.getEdges());
        }
        
        @Override
        public Object getEdge(Object from, Object to) {
            return null;
        }
        
        @Override
        public void visit(GraphVisitor<Object, Object> visitor) {
            
        }
    }
    
    /** Logging level. */
    protected Level debugLevel = Level.OFF;
    
    /** The TCN's edges. */
    private Set<E> nodes = new HashSet<E>();
    
    /** The dependencies between the constraints. */
    private Set<Triangle<E>> edges = new HashSet<Triangle<E>>();
    
    /**
     * Equal-bound detection in initGraph assumes the TCN is already propagated, so an inconsistent
     * TCN is rejected up front.
     */
    public AbstractConstraintDependencyGraph(TCN<N, E> tcn) {
        if (!tcn.isConsistent()) {
            throw new IllegalArgumentException(
                    "TCN must be minimal in order to build a constraint dependency graph!");
        }
        
        // Every constraint of the TCN becomes a vertex, even one that takes part in no dependency.
        this.nodes.addAll(tcn.getEdges());
        
        initGraph(tcn);
    }
    
    /*
     * Initialize the graph by searching for every constraint c(x,z) an intermediate node y s.t. c(x,z) = c(x,y) + c(y,z)
     * 
     * @param tcn
     */
    private void initGraph(TCN<N, E> tcn) {
        // Cubic in the number of time points: every ordered pair (x,z) is tested against every
        // intermediate y. Time points are compared by identity, not equals.
        for (N x : tcn.getTimePoints()) {
            for (N z : tcn.getTimePoints()) {
                if (x == z) {
                    continue;
                }
                
                E c_xz = tcn.getEdge(x, z);
                if (c_xz == null) {
                    continue;
                }
                
                // Search the intermediate node between x and z
                for (N y : tcn.getTimePoints()) {
                    if ((x == y) || (z == y)) {
                        continue;
                    }
                    E c_xy = tcn.getEdge(x, y);
                    E c_yz = tcn.getEdge(y, z);
                    // A missing edge on either leg means there is no path through y, so no
                    // dependency is recorded.
                    if ((c_xy == null) || (c_yz == null)) {
                        continue;
                    }
                    
                    // Lower bound for the intermediate node can be constructed by summing the values of (x,y) and (y,z)
                    T c_xyz = add(c_xy.getValue(), c_yz.getValue());
                    // If the inserted values are the same constraints (x,z) is implied through y
                    if (equalBound(c_xz.getValue(), c_xyz)) {
                        // Add the dependency to the graph
                        edges.add(new Triangle<E>(new Path<E>(c_xy, c_yz), c_xz));
                    }
                }
            }
        }
    }
    
    /**
     * Check if the two bounds of two constraints are equal.
     * 
     * @param boundB1
     *            The 1st constraint.
     * @param boundB2
     *            The 2nd constraint.
     * @return The result.
     */
    protected abstract boolean equalBound(T boundB1, T boundB2);
    
    /**
     * @param i1
     *            Constraint value 1
     * @param i2
     *            Constraint value 2
     * @return A new constraint that is the addition of {@code i1} and {@code i2}
     */
    protected abstract T add(T i1, T i2);
    
    @Override
    public Collection<E> getVertices() {
        // Read-only view, so callers cannot alter the vertex set.
        return Collections.unmodifiableCollection(nodes);
    }
    
    @Override
    public Collection<Object> getEdges() {
        return new ArrayList<Object>(edges);
    }
    
    @Override
    public Object getEdge(E from, E to) {
        Path<E> o = new Path<E>(from, to);
        for (Triangle<E> t : edges) {
            if (o.equals(t.getFirst())) {
                return o;
            }
        }
        return null;
    }
    
    /**
     * Debug the given string.
     * 
     * @param logLevel
     *            A log level.
     * @param message
     *            The string to debug.
     */
    protected void debug(Level logLevel, String message) {
        // Prints only when logLevel is at least debugLevel. With the default Level.OFF, which has
        // the highest intValue, only messages logged at OFF itself pass.
        if (logLevel.intValue() >= debugLevel.intValue()) {
            System.out.println(message);
        }
    }
    
    /**
     * Debug the given string.
     * 
     * @param logLevel
     *            A log level.
     * @param message
     *            The string to debug.
     * @param params
     *            The parameters for the string.
     */
    protected void debug(Level logLevel, String message, Object... params) {
        debug(logLevel, String.format(message, params));
    }
    
    @Override
    public String toString() {
        return edges.toString();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void visit(GraphVisitor<Object, Object> visitor) {
        // Each Triangle becomes a joint vertex (its Path). Both leg constraints point into it,
        // labeled with themselves, and it points to the implied constraint with an empty label.
        // Plain constraints are reported first as isolated vertices.
        DirectedGraph<Object, Object> graph = new GraphWrapper<E>(this);
        visitor.discoverGraph(graph);
        for (E edge : nodes) {
            visitor.discoverVertex(edge);
            visitor.finishVertex(edge);
        }
        for (Triangle<E> edge : edges) {
            Path<E> jointVertex = edge.getFirst();
            visitor.discoverVertex(jointVertex);
            visitor.discoverEdge(edge.getFirst().getFirst(), jointVertex, edge.getFirst().getFirst());
            visitor.discoverEdge(edge.getFirst().getSecond(), jointVertex, edge.getFirst().getSecond());
            visitor.discoverEdge(jointVertex, edge.getSecond(), "");
            visitor.finishEdge(edge.getFirst().getFirst(), jointVertex, edge.getFirst().getFirst());
            visitor.finishEdge(edge.getFirst().getSecond(), jointVertex, edge.getFirst().getSecond());
            visitor.finishEdge(jointVertex, edge.getSecond(), "");
            visitor.finishVertex(jointVertex);
        }
        visitor.finishGraph(graph);
    }
}
