package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.ConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;

import java.util.Collection;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base class for TCN solvers.
 * 
 * 
 */
public abstract class AbstractSTNSolver<N extends TCNTimePoint, V extends ConstraintValue, E extends TCNEdge<N, V>>
        implements TCNSolver<N, V, E> {
    /**
     * The logger is named after the concrete solver subclass.
     */
    protected Logger logger = Logger.getLogger(getClass().getName());
    
    /**
     * Create an {@link AbstractSTNSolver} instance.
     */
    public AbstractSTNSolver() {
    }
    
    /**
     * Create an {@link AbstractSTNSolver} instance.
     * 
     * @param debugLevel
     *            Logging level.
     */
    public AbstractSTNSolver(Level debugLevel) {
        logger.setLevel(debugLevel);
    }
    
    /**
     * Fill the path queue with edges for all pairs of temporal events.
     * 
     * @param nodes
     *            a set of vertices
     * @param pathQueue
     *            A path queue.
     */
    protected void getInitialPaths(Collection<N> nodes, Queue<Path<N>> pathQueue) {
        // Nodes are compared with equals. Each ordered pair is visited in both loop orders and
        // each visit queues both directions, so for nodes a and b the queue gets a->b, b->a, b->a,
        // a->b.
        for (N from : nodes) {
            for (N to : nodes) {
                if (from.equals(to)) {
                    continue;
                }
                Path<N> path = new Path<N>(from, to);
                pathQueue.add(path);
                
                Path<N> inverse = new Path<N>(to, from);
                pathQueue.add(inverse);
            }
        }
    }
    
    /**
     * Log changes. Default reason for changes is the name of the actual contraints class.
     * 
     * @param changeSet
     *            An optional changeSet which should be the log target.
     * @param p
     *            The processed path.
     * @param k
     *            A vertex to be relaxed.
     * @param e_ik
     *            A the edge to relax.
     * @param oldValue
     *            The value of e_ik before the relaxation.
     */
    protected void logChange(ChangeSet<E, V, Triangle<N>> changeSet, Path<N> p, N k, E e_ik, V oldValue) {
        logChange(changeSet, p, k, e_ik, oldValue, getClass().getSimpleName());
    }
    
    /**
     * Log changes with the given reason.
     * 
     * @param changeSet
     *            An optional changeSet which should be the log target.
     * @param p
     *            The processed path.
     * @param k
     *            A vertex to be relaxed.
     * @param e_ik
     *            A the edge to relax.
     * @param oldValue
     *            The value of e_ik before the relaxation.
     * @param reason
     *            A reason or a description of the changes.
     */
    protected void logChange(ChangeSet<E, V, Triangle<N>> changeSet, Path<N> p, N k, E e_ik, V oldValue,
                             String reason) {
        // The debug call sits inside an assert, so the message is neither built nor printed when
        // assertions are disabled.
        assert e_ik != null;
        assert debug(Level.FINEST, "Updating Constraint %s -> %s from %s to %s", e_ik.getSourceNode(), e_ik
                .getTargetNode(), oldValue, e_ik.getValue());
        
        /*
         * Add information for later CDG construction.
         */
        if (changeSet != null) {
            // The Triangle records the processed path's endpoints plus the relaxing vertex k as
            // the cause of the change.
            changeSet.logChange(e_ik, oldValue, e_ik.getValue(), new Triangle<N>(p.getFirst(), p.getSecond(), k),
                    reason);
        }
    }
    
    protected Label mergeLabels(Label branch1, Label branch2) {
        return Proposition.EMPTY_PROPOSITION;
    }
    
    public boolean satisfiable(Label b1, Label b2) {
        return b1.satisfiable(b2);
    }
    
    @SuppressWarnings("unchecked")
    protected TimeDistance getTimeDistance(E edge) {
        V value = edge.getValue();
        // Labeled value sets are expected to hold exactly one value. With assertions off, only the
        // first element is used.
        if (value instanceof LabeledValueSet) {
            LabeledValueSet valueSet = (LabeledValueSet) value;
            assert valueSet.getLabeledValues().size() == 1;
            LabeledValue labeledValue = valueSet.getLabeledValues().iterator().next();
            return labeledValue.getValue();
        }
        if (value instanceof LabeledValue) {
            LabeledValue labeledValue = (LabeledValue) value;
            return labeledValue.getValue();
        }
        if (value instanceof SimpleConstraintValue) {
            return ((SimpleConstraintValue) value).getValue();
        }
        // Any other value type is rejected.
        throw new IllegalArgumentException();
    }
    
    /**
     * Debug the given string. Must only be called when assertions are enabled.
     * 
     * @param logLevel
     *            A log level.
     * @param message
     *            The string to debug.
     * @return Always true for assert statements to work.
     */
    protected boolean debug(Level logLevel, String message) {
        boolean assertOn = false;
        // The assignment runs only when assertions are enabled, so assertOn stays false otherwise.
        // This enforces the documented precondition.
        assert assertOn = true;
        if (!assertOn) {
            throw new AssertionError("Debug should be on only if assertions is on");
        }
        
        if (logger.isLoggable(logLevel)) {
            // Output goes both to standard out and to the logger.
            System.out.println(message);
            logger.log(logLevel, message);
        }
        // Always true, so `assert debug(...)` never fails on account of logging.
        return true;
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
     * @return Always true for assert statements to work.
     */
    protected boolean debug(Level logLevel, String message, Object... params) {
        // Formatting is skipped entirely when the level is not loggable.
        if (logger.isLoggable(logLevel)) {
            debug(logLevel, String.format(message, params));
        }
        return true;
    }
    
    /**
     * Check consistency of the TCN after a change to the edge e.
     * 
     * @param model
     *            The temporal constraint network.
     * @param edge
     *            Updated edge
     * @param causedBy
     *            The {@link Triangle} which is a relaxation of the edge
     * @throws TCNInconsistencyException
     *             if the TCN is not consistent,
     */
    protected void checkConsistency(TCN<N, E> model, E edge, Triangle<N> causedBy) throws TCNInconsistencyException {
        N from = edge.getSourceNode();
        N to = edge.getTargetNode();
        E oppositeEdge = model.getEdge(to, from);
        
        // Without an opposite edge there is no bound to contradict, so no check is made.
        if (oppositeEdge != null) {
            V value1 = oppositeEdge.getValue();
            V value2 = edge.getValue();
            if (!checkConsistency(value1, value2)) {
                assert debug(Level.SEVERE, "Inconsistent: %s -> %s: %s < %s", from, to, value1, value2);
                throw new TCNInconsistencyException(String.format(
                        "Distance cannot be empty! Inconsistent: %s -> %s: %s < %s", from, to, value1, value2),
                        new Path<N>(from, to), causedBy.getSecond(), model);
            }
        }
    }
    
    /**
     * Check consistency of two constraints with eachother. In an inverse direction
     * 
     * @param value1
     *            The constraint value.
     * @param value2
     *            The inverted constraint value.
     * @return True for consistency.
     */
    protected abstract boolean checkConsistency(V value1, V value2);
    
    protected boolean isConsistent(SimpleConstraintValue r1, SimpleConstraintValue r2) {
        TimeDistance d1 = r1.getValue();
        TimeDistance d2 = r2.getValue();
        
        // Consistent when d1 >= -d2, that is d1 + d2 >= 0. Example: d1 = -5 and d2 = 10 give -5 >=
        // -10, consistent. d1 = -12 and d2 = 10 give -12 >= -10, false.
        boolean consistent = d1.compareTo(d2.neg()) >= 0;
        return consistent;
    }
}
