/*
 * Presents a CSTNU as a CSTN in which every contingent duration is fixed at its maximum. The
 * upper-case edge keeps its contingent value, and the matching lower-case edge in the other
 * direction gets the negation of that upper-case value, so both bounds describe the same longest
 * duration. Other edges pass through unchanged, edges are not propagated to the base, and
 * inserting or removing time points throws UnsupportedOperationException.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.AbstractCSTNProjection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

/**
 * Creates a projection of a CSTNU to a CSTN
 * by setting contingent edges to their
 * maximum possible value.
 */
public class CSTNUAllMaxProjection extends AbstractCSTNProjection implements ChangeableCSTN {

	public CSTNUAllMaxProjection(ChangeableCSTNU cstnu) {
		super(cstnu, false);
	}

	@Override
	protected LabeledEdge transformEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge edge) {
		if (edge.isContingentDuration()) {
			LabeledValue label = null;
			// Such an edge is expected to hold exactly one contingent value; this is checked only
			// when assertions are enabled.
			assert edge.getValue().getLabeledValues().size() == 1;
			ContingentLabeledValue cl = (ContingentLabeledValue) edge.getValue().getLabeledValues().iterator().next();
			if (ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(cl.getCase())) {
				label = new DefaultLabeledValue(cl.getLabel(), cl.getContingentValue());
			} else {
				// For a lower-case edge the maximum is read from the upper-case edge to->from: a
				// contingent value of 8 there gives this from->to edge -8, under the lower-case
				// value's own label.
				LabeledEdge upperCaseEdge = getBaseTCN().getEdge(to, from);
				assert upperCaseEdge != null : "No opposite edge for " + edge;
				assert upperCaseEdge.getValue().getLabeledValues().size() == 1;
				ContingentLabeledValue cu = (ContingentLabeledValue) upperCaseEdge.getValue().getLabeledValues().iterator().next();
				assert ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(cu.getCase());
				label = new DefaultLabeledValue(cl.getLabel(), cu.getContingentValue().neg());
			}
			return new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(label),
					edge.isControlEdge(), edge.isImplicit(), edge.getFlowDirection());
		}
		return edge;
	}

	@Override
	public LabeledTimePoint insertTimePoint(LabeledTimePoint timePoint) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeTimePoint(LabeledTimePoint timePoint) {
		throw new UnsupportedOperationException();
	}

}
