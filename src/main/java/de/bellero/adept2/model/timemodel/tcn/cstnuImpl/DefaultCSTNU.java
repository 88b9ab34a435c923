/*
 * Implements a labeled temporal network with contingent durations on top of AbstractTCN, and keeps
 * a list of choice variables next to the inherited time points and edges. When
 * CONNECT_OBSERVATION_NODES is set, init links each time point to the decision time point of every
 * observation in its label with a backward edge of negative epsilon. updateConstraint refuses to
 * add or alter a contingent duration, while updateContingentConstraint writes without those
 * checks. The doCheckConsistency overloads throw IllegalStateException when a label or bound rule
 * fails and otherwise return true. A controllable flag sits beside the inherited consistency
 * state, and modified clears it.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.ObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DefaultCSTNU extends AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>
        implements Cloneable, CSTN, CSTNU, ChangeableCSTNU {

    /**
     * Global switch read by init and by doCheckConsistency(LabeledTimePoint); since it is static
     * and not final, changing it affects every instance, and turning it off skips both creating
     * and checking observation edges.
     */
    public static  boolean                     CONNECT_OBSERVATION_NODES = true;

    /**
     * Seeded from the constructor's collection, then kept in step by insertTimePoint and
     * removeTimePoint for observation time points.
     */
    private final List<Label.ChoiceVariable> observations;
    /**
     * Starts false; setControllable sets it and modified resets it.
     */
    private boolean                            controllable;

    public DefaultCSTNU(Collection<LabeledTimePoint> nodes, Collection<LabeledEdge> edges, Collection<Label.ChoiceVariable> labels) {
        super(nodes, edges);
        observations = new ArrayList<Label.ChoiceVariable>(labels);
    }

    @Override
    public void init() {
        if (CONNECT_OBSERVATION_NODES) {
            Collection<LabeledTimePoint> nodes = getTimePoints();

            for (LabeledTimePoint node : nodes) {
                Label lbl = node.getLabel();
                // The cast assumes every time point label is a Proposition; any other Label type
                // fails here with ClassCastException.
                Proposition proposition = (Proposition)lbl;
                for (ObservationBinding observation : proposition.getObservations()) {
                    DefaultObservationTimePoint observationNode = observation.getVariable()
                            .getDecisionTimePoint();

                    // An edge is added only when none exists yet, so an edge already set between
                    // the node and the observation point stays as it is.
                    LabeledEdge edge = getEdge(node, observationNode);
                    if (edge == null) {
                        // Going through updateConstraint applies its contingent rules; the negated
                        // epsilon is strictly below zero, which is what
                        // doCheckConsistency(LabeledTimePoint) later demands of this edge.
                        updateConstraint(
                                new DefaultLabeledEdge(node, observationNode,
                                        new DefaultLabeledValueSet(new DefaultLabeledValue(node.getLabel(),
                                                DefaultTimeDistance.EPSILON_TIME_DISTANCE.neg())),
                                        false, true, TCNEdge.FlowDirection.BACKWARD));
                    }
                }
            }
        }
    }

    @Override
    protected boolean checkConsistency(LabeledEdge tcnEdge1, LabeledEdge tcnEdge2) {
        // When either edge is null, nothing is checked and the result is still true; otherwise a
        // label that fails the per-value check throws before true is returned.
        if (tcnEdge1 != null && tcnEdge2 != null) {
            Collection<LabeledValue> lvs1 = tcnEdge1.getValue().getLabeledValues(), lvs2 = tcnEdge2.getValue()
                    .getLabeledValues();

            for (LabeledValue lv1 : lvs1) {
                checkConsistency(tcnEdge1, lv1);
                TimeDistance v1 = lv1.getValue();
                for (LabeledValue lv2 : lvs2) {
                    checkConsistency(tcnEdge2, lv2);
                    TimeDistance v2 = lv2.getValue();
                    if (lv1.getLabel().satisfiable(lv2.getLabel()) && lv1 instanceof ContingentLabeledValue
                            && lv2 instanceof ContingentLabeledValue) {
                        ContingentLabeledValue value2 = (ContingentLabeledValue)lv1;
                        ContingentLabeledValue value3 = (ContingentLabeledValue)lv2;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Each labeled value on an edge must carry a label that subsumes the labels of both endpoints;
     * the message names the failing label pair, the edge and the node.
     */
    protected void checkConsistency(LabeledEdge tcnEdge1, LabeledValue lv1) {
        if (!lv1.getLabel().subsumes(tcnEdge1.getSourceNode().getLabel())) {
            throw new IllegalStateException(String.format("!(%s => %s) for %s for %s", lv1.getLabel(),
                    tcnEdge1.getSourceNode().getLabel(), tcnEdge1, tcnEdge1.getSourceNode()));
        }
        if (!lv1.getLabel().subsumes(tcnEdge1.getTargetNode().getLabel())) {
            throw new IllegalStateException(String.format("!(%s => %s) for %s for %s", lv1.getLabel(),
                    tcnEdge1.getTargetNode().getLabel(), tcnEdge1, tcnEdge1.getTargetNode()));
        }
    }

    @Override
    protected boolean doCheckConsistency(LabeledEdge edge1, LabeledEdge edge2) {
        LabeledValueSet dir = edge1.getValue();
        LabeledValueSet inverseDir = edge2.getValue();

        Collection<LabeledValue> lvs1 = dir.getLabeledValues(), lvs2 = inverseDir.getLabeledValues();

        for (LabeledValue lv1 : lvs1) {
            TimeDistance v1 = lv1.getValue();
            for (LabeledValue lv2 : lvs2) {
                TimeDistance v2 = lv2.getValue();
                if (lv1.getLabel().satisfiable(lv2.getLabel())) {
                    if (v1.compareTo(v2.neg()) < 0)
                        throw new IllegalStateException();
                    // For contingent values the rule is the reverse: with a reverse contingent
                    // value of -4, a forward contingent value of 4 passes, but 5 throws because 5
                    // > 4.
                    if (lv1 instanceof ContingentLabeledValue && lv2 instanceof ContingentLabeledValue) {
                        ContingentLabeledValue clv1 = (ContingentLabeledValue)lv1, clv2 = (ContingentLabeledValue)lv2;
                        if (clv1.getContingentValue().compareTo((clv2.getContingentValue().neg())) > 0)
                            throw new IllegalStateException();
                    }
                }
            }

            // Rejects a label that cannot be satisfied together with itself.
            if (!lv1.getLabel().satisfiable(lv1.getLabel()))
                throw new IllegalStateException();
            if (!lv1.getLabel().subsumes(edge1.getSourceNode().getLabel()))
                throw new IllegalStateException();
            if (!lv1.getLabel().subsumes(edge1.getTargetNode().getLabel()))
                throw new IllegalStateException();
            // Every decision time point observed in the value's label must also have its label
            // subsumed by that value's label.
            Proposition prop = (Proposition)lv1.getLabel();
            for (ObservationBinding observation : prop.getObservations()) {
                DefaultObservationTimePoint observationNode = observation.getVariable()
                        .getDecisionTimePoint();
                if (!lv1.getLabel().subsumes(observationNode.getLabel()))
                    throw new IllegalStateException();
            }
        }
        return true;
    }

    @Override
    protected boolean doCheckConsistency(LabeledTimePoint node) {
        Proposition proposition = (Proposition)node.getLabel();
        for (ObservationBinding observation : proposition.getObservations()) {
            DefaultObservationTimePoint observationNode = observation.getVariable()
                    .getDecisionTimePoint();
            // A node's label must subsume the label of each observation point it depends on.
            if (!proposition.subsumes(observationNode.getLabel()))
                throw new IllegalStateException();

            if (CONNECT_OBSERVATION_NODES) {
                LabeledEdge edge = getEdge(node, observationNode);
                if (edge == null)
                    throw new IllegalStateException();

                // Every value on the edge from a node to its observation point must be strictly
                // negative; zero or any positive value throws.
                for (LabeledValue value : edge.getValue().getLabeledValues()) {
                    if (value.getValue().compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) >= 0)
                        throw new IllegalStateException();
                }
            }
        }
        return true;
    }

    @Override
    public LabeledEdge updateConstraint(LabeledEdge edge) {
        if (edge == null)
            throw new NullArgumentException();

        // These assertions run only when assertions are enabled; otherwise label coverage is not
        // checked here.
        assert (edge.getValue().subsumes(edge.getSourceNode().getLabel()));
        assert (edge.getValue().subsumes(edge.getTargetNode().getLabel()));

        int source = getNodeKey(edge.getSourceNode());
        int target = getNodeKey(edge.getTargetNode());
        LabeledEdge old = internalGetConstraint(source, target);

        // With no contingent edge already in place, the new edge must not be contingent. With one
        // in place, the new contingent value must equal the old: an old value of 10 accepts a new
        // 10 and rejects 12.
        if (old == null || !old.isContingentDuration()) {
            if (edge.isContingentDuration())
                throw new IllegalArgumentException("Adding contingent duration constraints is not allowed!");
        } else {
            ContingentLabeledValue oldValue = getContingentLabeledValue(old);
            // If the existing edge is contingent and the new one is not, the cast inside
            // getContingentLabeledValue fails with ClassCastException when assertions are off.
            ContingentLabeledValue newValue = getContingentLabeledValue(edge);
            if (!oldValue.getContingentValue().equals(newValue.getContingentValue()))
                throw new IllegalArgumentException("Updating contingent duration constraints is not allowed!");
        }
        internalSetConstraint(source, target, edge);
        return edge;
    }

    /**
     * Expects exactly one labeled value that is contingent. With assertions off, an empty set
     * makes next() throw NoSuchElementException, and a plain value makes the cast throw
     * ClassCastException.
     */
    public ContingentLabeledValue getContingentLabeledValue(LabeledEdge edge) {
        Collection<LabeledValue> labeledValues = edge.getValue().getLabeledValues();
        assert (labeledValues.size() == 1);

        LabeledValue labeledValue = labeledValues.iterator().next();
        assert (labeledValue instanceof ContingentLabeledValue);
        ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue)labeledValue;

        return contingentLabeledValue;
    }

    @Override
    public LabeledEdge updateContingentConstraint(LabeledEdge edge) {
        int source = getNodeKey(edge.getSourceNode());
        int target = getNodeKey(edge.getTargetNode());
        internalSetConstraint(source, target, edge);
        return edge;
    }

    @Override
    public ChangeableCSTNU clone() {
        // Builds a new network from this one's time points, edges and observation list; the
        // constructor copies the observation list into its own ArrayList.
        ChangeableCSTNU cstnu = new DefaultCSTNU(getTimePoints(), getEdges(), getObservations());
        if (isConsistent())
            cstnu.setConsistent();
        // The consistent flag is copied first; setControllable on the copy also marks it
        // consistent.
        if (isControllable())
            cstnu.setControllable();
        return cstnu;
    }

    @Override
    public LabeledTimePoint getTimeBaseEvent() {
        return TIMEBASE_NODE;
    }

    @Override
    public List<Label.ChoiceVariable> getObservations() {
        // Returns the live list, so a caller's changes show up in this network.
        return observations;
    }

    @Override
    public void setControllable() {
        this.controllable = true;
        // Being controllable implies being consistent, so the consistent flag is set as well.
        setConsistent();
    }

    @Override
    public boolean isControllable() {
        return controllable;
    }

    @Override
    public void modified() {
        super.modified();
        // Any change invalidates controllability; what happens to the consistency state is left to
        // the superclass.
        controllable = false;
    }

    @Override
    public LabeledTimePoint insertTimePoint(LabeledTimePoint node) {
        LabeledTimePoint timePoint = super.insertTimePoint(node);
        // The choice variable is recorded only after the superclass insert returns, so a failing
        // insert leaves observations unchanged.
        if (timePoint instanceof ObservationTimePoint)
            observations.add(((ObservationTimePoint)timePoint).getChoiceVariable());

        return timePoint;
    }

    @Override
    public void removeTimePoint(LabeledTimePoint node) throws IllegalStateException {
        // The choice variable is removed before the superclass removal runs.
        if (node instanceof ObservationTimePoint)
            observations.remove(((ObservationTimePoint)node).getChoiceVariable());
        super.removeTimePoint(node);
    }

}
