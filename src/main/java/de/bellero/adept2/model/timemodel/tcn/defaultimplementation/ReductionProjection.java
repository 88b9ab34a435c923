/*
 * Shows a base TCN restricted to a chosen subset of time points. Edges appear only when both ends
 * are in the subset. Constraint updates pass straight through to the base network. The subset can
 * shrink but not grow, and cloning is not supported.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ReductionProjection<N extends TCNTimePoint, E extends TCNEdge<N, ?>> extends
AbstractChangeableProjection<N, E, E> implements ChangeableTCN<N, E>
{

    private final Collection<N> timePoints;

    /**
     * Create a new Reductionprojection.
     * @param tcn base TCN
     * @param timePoints subset of the time points to create the reduction for
     */
    public ReductionProjection(final ChangeableTCN<N, E> tcn, final Collection<N> timePoints) {
        super(tcn, true);
        // Copied, so later changes to the caller's collection do not affect this view, and
        // removals here stay local.
        this.timePoints = new HashSet<N>(timePoints);
    }

    @Override
    public Collection<N> getTimePoints() {

        return Collections.unmodifiableCollection(this.timePoints);
    }


    @Override
    protected E propagateUpdate(E edge) {
        // Writes through, so updates made through the projection change the base TCN.
        return this.getBaseTCN().updateConstraint(edge);
    }


    @Override
    protected E transformEdge(N from, N to, E originalEdge) {
        // Edges with either end outside the subset are hidden by returning null.
        if (this.timePoints.contains(from) && this.timePoints.contains(to)) {

            return originalEdge;
        }
        else {
            return null;
        }
    }

    @Override
    public TCN<N, E> clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeTimePoint(N timePoint) {
        // Only hides the point in this view; the base TCN keeps it.
        this.timePoints.remove(timePoint);
    }

    @Override
    public N insertTimePoint(N timePoint)
    {

        throw new UnsupportedOperationException();
    }


}
