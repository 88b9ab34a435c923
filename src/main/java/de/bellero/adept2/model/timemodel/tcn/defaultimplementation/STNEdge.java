package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;

/**
 * The Class STNEdge.
 */
public class STNEdge implements TCNEdge<LabeledTimePoint, SimpleConstraintValue> , Cloneable {

    /**
     * No field is reassigned after construction in this class.
     */
    private final LabeledTimePoint from;
    private final LabeledTimePoint to;
    private final SimpleConstraintValue value;
    private final FlowDirection flowDirection;
    private boolean implicit;
    private boolean controlEdge;



    /**
     * Instantiates a new stN edge.
     *
     * @param from the from
     * @param to the to
     * @param value the value
     * @param contingent whether it is a control edge
     * @param implicit the implicit
     * @param flowDirection the flow direction
     */
    public STNEdge(LabeledTimePoint from, LabeledTimePoint to, SimpleConstraintValue value, boolean contingent, boolean implicit, FlowDirection flowDirection) {
        this.from = from;
        this.to = to;
        this.value = value;
        // The contingent flag is stored as controlEdge and reported by isControlEdge.
        this.controlEdge = contingent;
        this.implicit = implicit;
        this.flowDirection = flowDirection;
    }

    @Override
    public LabeledTimePoint getSourceNode() {
        return from;
    }

    @Override
    public LabeledTimePoint getTargetNode() {
        return to;
    }

    @Override
    public SimpleConstraintValue getValue() {
        return value;
    }

    @Override
    public STNEdge clone() {
        // Returns this same instance rather than a copy, so callers of clone share one edge
        // object.
        return this;
    }

    @Override
    public String toString() {
        // Prints as "from -[value]-> to".
        return this.from+" -["+this.value.toString()+"]-> "+this.to;
    }


    @Override
    public FlowDirection getFlowDirection() {
        return this.flowDirection;
    }

    @Override
    public boolean isControlEdge() {

        return this.controlEdge;
    }

    @Override
    public boolean isImplicit()
    {
        return this.implicit;
    }


}
