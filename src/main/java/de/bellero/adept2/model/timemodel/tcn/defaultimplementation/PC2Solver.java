/*
 * Runs path-consistency propagation (PC-2) over a simple temporal network and mutates the given
 * model in place. A queue holds node pairs. For each dequeued pair (i,j) and every third point k,
 * the pairs (i,k) via j and (k,j) via i are tightened. The two edges are composed by adding their
 * distances, and the result is intersected with any existing edge. A pair that changed goes back
 * on the queue. Each change is logged to the optional change set. Conflicts surface as
 * TCNInconsistencyException, and an empty queue ends with the model marked consistent.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tools.DuplicateFreeQueue;

import java.util.Collection;
import java.util.Queue;
import java.util.logging.Level;

public class PC2Solver<E extends STNEdge> extends AbstractSTNSolver<LabeledTimePoint, SimpleConstraintValue, E>
implements TCNSolver<LabeledTimePoint, SimpleConstraintValue, E> {

    /**
     * Create a new Solver.
     */
    public PC2Solver() {
    }

    /**
     * Create a new Solver with debug output
     * @param debugLevel Level of Debug output
     */
    protected PC2Solver(Level debugLevel) {
        super(debugLevel);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ChangeableTCN<LabeledTimePoint, E>> T solve(T tcn) throws TCNInconsistencyException, InterruptedException {
        // Only changeable STNs are accepted. Any other TCN is rejected with
        // IllegalArgumentException.
        if (tcn instanceof ChangeableSTN) {
            return (T)solve((ChangeableSTN<LabeledTimePoint, E>) tcn, null, null);
        }
        throw new IllegalArgumentException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ChangeableTCN<LabeledTimePoint, E>> T solve(T tcn, ChangeSet<E, SimpleConstraintValue, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {
        // Same as the single-argument form, but records every tightening in the change set.
        if (tcn instanceof ChangeableSTN) {
            return (T)solve((ChangeableSTN<LabeledTimePoint, E>) tcn, null, changeSet);
        }
        throw new IllegalArgumentException();
    }

    public STN<LabeledTimePoint,E> solve(ChangeableSTN<LabeledTimePoint, E> model, Collection<Path<LabeledTimePoint>> changed, ChangeSet<E, SimpleConstraintValue, Triangle<LabeledTimePoint>> changeSet)
            throws TCNInconsistencyException, InterruptedException {
        assert debug(Level.FINE, "Starting PC2");
        // PC-2

        Collection<LabeledTimePoint> timePoints = model.getTimePoints();
        int nodeCount = timePoints.size();

        // Capacity is twice the number of ordered node pairs; 10 nodes give 200.
        Queue<Path<LabeledTimePoint>> queue = new DuplicateFreeQueue<Path<LabeledTimePoint>>(nodeCount * nodeCount * 2);
        assert debug(Level.FINE, "Initializing Paths");
        // With no changed paths given, all initial paths are seeded. Otherwise only the given
        // paths are seeded, which gives incremental propagation.
        if (changed==null) {
            getInitialPaths(timePoints, queue);
        }
        else {
            queue.addAll(changed);
        }
        while (!queue.isEmpty()) {
            // Checked once per dequeued path so a long run can be cancelled. isInterrupted leaves
            // the flag set for the caller.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            Path<LabeledTimePoint> path = queue.remove();
            LabeledTimePoint i = path.getFirst();
            LabeledTimePoint j = path.getSecond();

            for (LabeledTimePoint k : timePoints) {
                // k must be a third point; composing through an endpoint would derive nothing new.
                if (!i.equals(k) && !j.equals(k)) {
                    // Tightens i→k through j using edge(i,j)+edge(j,k).
                    if (processPath(model, changeSet, new Path<LabeledTimePoint>(i, k), j)) {
                        assert debug(Level.FINEST, "Adding related Paths for %s -> %s", i,k);
                        queue.add(new Path<LabeledTimePoint>(i, k));
                    }
                    // Tightens k→j through i using edge(k,i)+edge(i,j).
                    if (processPath(model, changeSet, new Path<LabeledTimePoint>(k, j), i)) {
                        assert debug(Level.FINEST, "Adding related Paths for %s -> %s", k,j);
                        queue.add(new Path<LabeledTimePoint>(k, j));
                    }
                }
            }
        }
        // Reached only when no path changed any more and nothing threw.
        model.setConsistent();
        return model;
    }

    private boolean processPath(ChangeableSTN<LabeledTimePoint,E> model,
            ChangeSet<E, SimpleConstraintValue, Triangle<LabeledTimePoint>> changeSet, Path<LabeledTimePoint> p, LabeledTimePoint via)
            throws TCNInconsistencyException
    {
        // Derives a bound for from→to from the edges from→via and via→to. Returns true only when
        // the model's edge was created or changed, which tells the caller to re-enqueue the pair.
        LabeledTimePoint from = p.getFrom();
        LabeledTimePoint to = p.getTo();
        E e_ij = model.getEdge(from, via);
        E e_jk = model.getEdge(via, to);

        // If either leg is missing there is nothing to compose, and the method returns false.
        if (e_ij!=null && e_jk!=null) {
            assert model != null;
            assert e_ij != null;
            assert e_jk != null;
            assert e_ij.getTargetNode() == e_jk.getSourceNode();
            E e_ik = model.getEdge(from, to);

            assert debug(Level.FINE, "Evaluating (%s, %s) = (%s) \\cap (%s) + (%s)", from, to, e_ik, e_ij, e_jk);
            SimpleConstraintValue ls_ij = e_ij.getValue();
            SimpleConstraintValue ls_jk = e_jk.getValue();


            TimeDistance v_ij = ls_ij.getValue();
            TimeDistance v_jk = ls_jk.getValue();
            TimeDistance sum;
            try {
                // A failing addition of the two distances is reported as an inconsistency on this
                // triangle.
                sum = v_ij.add(v_jk);
            } catch (IllegalArgumentException e1) {
                throw new TCNInconsistencyException(e1.getMessage(), p, via, model);
            }
            assert debug(Level.FINER, "\tSum\t (%s) + (%s) = (%s)", v_ij, v_jk, sum);

            TimeDistance v_ik = null;
            if (e_ik != null) {
                v_ik = this.getTimeDistance(e_ik);
            }


            // Intersection
            TimeDistance newValue;
            // Without an existing edge the sum becomes the new bound directly.
            if (v_ik != null) {
                newValue = intersect(v_ik, sum);
            }
            else {
                newValue = sum;
            }

            assert debug(Level.FINER, "\tIntersect\t (%s) u (%s) = (%s)",v_ik, sum, newValue);

            // An unchanged bound returns false so the pair is not re-enqueued; this is what lets
            // the loop terminate.
            if (v_ik !=null && v_ik.equals(newValue)) {

                debug(Level.FINE, " Ignoring\t %s to %s (because no changes)", e_ik, newValue );
                return false;
            }
            else {
                // The new edge is never contingent or implicit. It keeps the old edge's flow
                // direction, or UNKOWN when the edge is new.
                SimpleConstraintValue value = new DefaultConstraintValue(newValue);
                final E stnEdge = this.createEdge(from, to, value, false, false, e_ik!=null?e_ik.getFlowDirection():TCNEdge.FlowDirection.UNKOWN);
                assert debug(Level.FINE, "Updating (%s) to (%s)", e_ik, stnEdge );

                // The previous value is logged before the update, and is null when the edge did
                // not exist.
                this.logChange(changeSet, p, via, stnEdge, e_ik != null ? e_ik.getValue() : null);

                // Called with the triangle that produced the value, before the model is modified.
                this.checkConsistency(model, stnEdge, new Triangle<LabeledTimePoint>(p, via));

                try {
                    // IllegalArgumentException from the model is reported as an attempt to change
                    // a contingent constraint. IllegalStateException is reported as an
                    // inconsistency on the edge's own endpoints.
                    model.updateConstraint(stnEdge);
                    return true;
                }
                catch (IllegalArgumentException e) {
                    assert debug(Level.SEVERE, "Trying to update contingent constraint %s -> %s: %s -> %s", from, to, v_ik, newValue);
                    throw new TCNInconsistencyException("Trying to update contingent constraint!", p, via, model, e);
                }
                catch (IllegalStateException e) {
                    debug(Level.SEVERE, "Inconsistent: %s -> %s: %s", stnEdge.getSourceNode(), stnEdge.getTargetNode(), stnEdge);
                    throw new TCNInconsistencyException(String.format("Inconsistent: %s -> %s: %s", stnEdge.getSourceNode(), stnEdge.getTargetNode(), stnEdge), new Path<LabeledTimePoint>(stnEdge.getSourceNode(), stnEdge.getTargetNode()), via, model, e);
                }
            }
        }
        return false;
    }


    /**
     * Returns the smaller distance by compareTo. On a tie it returns v1, so an unchanged existing
     * bound compares equal at the change check.
     */
    public TimeDistance intersect(TimeDistance v1, TimeDistance v2) {
        if (v1.compareTo(v2) <= 0) {
            return v1;
        }
        else {
            return v2;
        }
    }

    /**
     * Create a new Edge for the STN
     * @param from Source TimePoint
     * @param to Target TimePoint
     * @param value Value of the Edge
     * @param contingent whether it is a control edge
     * @param implicit whether it was derived implicitly
     * @param flowDirection flowDirection of the Edge
     * @return Edge as constructed
     */
    @SuppressWarnings("unchecked")
    protected E createEdge(LabeledTimePoint from, LabeledTimePoint to, SimpleConstraintValue value, boolean contingent, boolean implicit, TCNEdge.FlowDirection flowDirection) {
        // The cast is unchecked, so if E is not STNEdge the mismatch only appears where the edge
        // is used as an E.
        return (E) new STNEdge(from, to, value, contingent, implicit, flowDirection);
    }

    @Override
    protected boolean checkConsistency(SimpleConstraintValue value1, SimpleConstraintValue value2) {
        // Delegates to isConsistent on the two values.
        return isConsistent(value1, value2);
    }

}
