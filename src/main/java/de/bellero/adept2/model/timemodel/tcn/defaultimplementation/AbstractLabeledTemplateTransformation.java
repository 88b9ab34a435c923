/*
 * Turns each minimum/maximum distance of a temporal template into a pair of opposite labeled edges
 * and can fold such a pair back into a single labeled edge. The base transformation drives the
 * process; this class only supplies the starting branch label, the edge construction and the merge
 * rule. Each new edge is passed to addEdge, and the edge that call returns is the one handed back.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.util.NullArgumentException;

import org.apache.commons.configuration.Configuration;

/**
 * Converts a temporal template to a TCN with labeled edges.
 * 
 */
public abstract class AbstractLabeledTemplateTransformation
        extends AbstractTemplateTransformation<LabeledEdge> {
    public AbstractLabeledTemplateTransformation(Configuration config, TemporalTemplate template) {
        super(config, template);
    }
    
    public AbstractLabeledTemplateTransformation(Configuration config, final TemporalTemplate template, int completeTemplateThreshold) {
        super(config, template, completeTemplateThreshold);
    }
    
    @Override
    protected Label createInitialBranch() {
        // Branch labels start from the shared empty proposition constant.
        return Proposition.EMPTY_PROPOSITION;
    }
    
    @Override
    protected LabeledEdge[] createTCNEdge(LabeledTimePoint source, LabeledTimePoint target, Label branches,
            TimeDistance min, TimeDistance max, boolean isControlEdge) {
        // Both bounds are required, and they are checked before any edge is built, so a null bound
        // never leaves half of a pair registered.
        if (min == null) {
            throw new NullArgumentException();
        }
        if (max == null) {
            throw new NullArgumentException();
        }
        
        // add TCN edges
        LabeledEdge minEdge = new DefaultLabeledEdge(target, source, new DefaultLabeledValueSet(
                new DefaultLabeledValue(branches, min.neg())), isControlEdge, false, TCNEdge.FlowDirection.BACKWARD);
        // The edge returned by addEdge replaces the local one. Example: min 5 and max 10 from A to
        // B give B→A labeled -5 (BACKWARD) and A→B labeled 10 (FORWARD).
        minEdge = addEdge(minEdge);
        LabeledEdge maxEdge = new DefaultLabeledEdge(source, target, new DefaultLabeledValueSet(
                new DefaultLabeledValue(branches, max)), isControlEdge, false, TCNEdge.FlowDirection.FORWARD);
        maxEdge = addEdge(maxEdge);
        return new LabeledEdge[] {minEdge, maxEdge};
    }
    
    @Override
    protected LabeledEdge mergeEdges(LabeledEdge minEdge, LabeledEdge maxEdge) {
        // The merged edge runs from the min edge's source to the max edge's target. It is a
        // control edge if either input is one, and implicit only if both are. It keeps the flow
        // direction only when both inputs agree; otherwise the direction is UNKOWN.
        LabeledValueSet labeledValueSet = minEdge.getValue().merge(maxEdge.getValue());
        
        return new DefaultLabeledEdge(minEdge.getSourceNode(), maxEdge.getTargetNode(), labeledValueSet,
                minEdge.isControlEdge() || maxEdge.isControlEdge(),
                minEdge.isImplicit() && maxEdge.isImplicit(), minEdge.getFlowDirection() == maxEdge
                        .getFlowDirection() ? minEdge.getFlowDirection() : TCNEdge.FlowDirection.UNKOWN);
    }
}
