/*
 * Projects a network with contingent links into a plain STN by turning each base edge into an
 * STNEdge on demand. getEdge first asks internalGetEdge and, only if that yields nothing,
 * transforms the base network's edge. A contingent edge becomes a single value: under the all-max
 * rule the upper-case value, under the all-min rule the lower-case value. When the edge itself
 * carries the other case, the value comes from the opposite edge instead. Propagating updates is
 * refused, and clone hands back a SimpleSTN.
 */
package de.bellero.adept2.model.timemodel.tcn.stnuImpl;

import de.bellero.adept2.model.timemodel.tcn.ChangeableSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractChangeableProjection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.SimpleSTN;

/**
 * transforms an STNU to an STN using the all-max rule (or the all-min rule)
 * for contingent edges
 *
 */
public class STNUAllMaxProjection
	extends
	AbstractChangeableProjection<LabeledTimePoint, LabeledEdge, STNEdge>
	implements
	STN<LabeledTimePoint, STNEdge>,
	Cloneable,
	ChangeableSTN<LabeledTimePoint, STNEdge> {
	
	/**
	 * Fixed at construction; true keeps the upper-case value of each contingent link, false the
	 * lower-case one.
	 */
	private final boolean allMax;

	public STNUAllMaxProjection(
			final ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> stnu) {
		// Defaults to the all-max rule.
		this (stnu, true);
	}
	
	/**
	 * @param stnu the STNU to project
	 * @param allMax if true uses the all-max rule, else the all-min rule
	 */
	public STNUAllMaxProjection(
			final ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> stnu,
			final boolean allMax) {
		super (stnu, false);
		this.allMax = allMax;
	}

	@Override
	public DefaultCSTNU getBaseTCN() {
		// The cast requires the projected network to be a DefaultCSTNU; any other ChangeableSTNU
		// makes this throw ClassCastException.
		return (DefaultCSTNU) super.getBaseTCN();
	}

	@Override
	public STNEdge getEdge(LabeledTimePoint from, LabeledTimePoint to) {

		// An edge from internalGetEdge takes precedence over the base network's edge between the
		// same points.
		STNEdge edge = this.internalGetEdge(from, to);
		if (edge != null)
			return edge;

		LabeledEdge labeledEdge = getBaseTCN().getEdge(from, to);
		if (labeledEdge == null)
			return null;
		// The transformed edge is built afresh on each call and is not stored by this method.
		return this.transformEdge(from, to, labeledEdge);
	}

	@Override
	protected STNEdge transformEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge labeledEdge) {

		if (labeledEdge.isContingentDuration()) {
			
			DefaultConstraintValue value = null;
			// The assertions only run with -ea; without them a contingent edge with several values
			// silently uses the first one.
			assert (labeledEdge.getValue().getLabeledValues().size() == 1);
			ContingentLabeledValue cl =
					(ContingentLabeledValue) labeledEdge.getValue().getLabeledValues().iterator().next();
			
			// Both helpers return the edge's own contingent value when its case matches the rule,
			// else the negated value of the opposite edge.
			if (allMax)
				value = toMax(from, to, labeledEdge, cl);
			else 
				value = toMin(from, to, labeledEdge, cl);
				

			
			return new STNEdge(
					from,
					to,
					value,
					labeledEdge.isControlEdge(),
					labeledEdge.isImplicit(),
					labeledEdge.getFlowDirection());
		}
		else {
			// An ordinary edge keeps only the first labeled value, so an empty value set throws
			// NoSuchElementException from next().
			return new STNEdge(
					from,
					to,
					new DefaultConstraintValue(labeledEdge.getValue().getLabeledValues().iterator().next().getValue()),
					labeledEdge.isControlEdge(),
					labeledEdge.isImplicit(),
					labeledEdge.getFlowDirection());
		}
	}
	
	private DefaultConstraintValue toMin(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge labeledEdge, ContingentLabeledValue cl) {
		DefaultConstraintValue value;
		// A lower-case edge already holds the value the all-min rule needs.
		if (ContingentLabeledValue.ConstraintCase.LOWERCASE.equals(cl.getCase())) {
			value = new DefaultConstraintValue(cl.getContingentValue());
		}
		else {
			// We need the lower-case constraint to construct the equivalent
			// STN edge => retrieve the corresponding lower-case edge and
			// construct a value accordingly
			LabeledEdge upperCaseEdge =
					getBaseTCN().getEdge(to, from);
			
			assert(upperCaseEdge != null) : "No opposite edge for "+labeledEdge;
			assert(upperCaseEdge.getValue().getLabeledValues().size() == 1);
			LabeledValue l = upperCaseEdge.getValue().getLabeledValues().iterator().next();
			assert(l instanceof ContingentLabeledValue);
			ContingentLabeledValue cu = (ContingentLabeledValue) l;
			assert(ContingentLabeledValue.ConstraintCase.LOWERCASE.equals(cu.getCase()));
			// The opposite edge runs to to from and must be lower-case; a contingent value of 5
			// there yields -5 for this direction.
			value = new DefaultConstraintValue(cu.getContingentValue().neg());
		}
		return value;
	}
	
	private DefaultConstraintValue toMax(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge labeledEdge, ContingentLabeledValue cl) {
		DefaultConstraintValue value;
		// An upper-case edge already holds the value the all-max rule needs.
		if (ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(cl.getCase())) {
			value = new DefaultConstraintValue(cl.getContingentValue());
		}
		else {
			// We need the upper-case constraint to construct the equivalent
			// STN edge => retrieve the corresponding upper-case edge and
			// construct a value accordingly
			LabeledEdge upperCaseEdge =
					getBaseTCN().getEdge(to, from);
			
			assert(upperCaseEdge != null) : "No opposite edge for "+labeledEdge;
			assert(upperCaseEdge.getValue().getLabeledValues().size() == 1);
			LabeledValue l = upperCaseEdge.getValue().getLabeledValues().iterator().next();
			assert(l instanceof ContingentLabeledValue);
			ContingentLabeledValue cu = (ContingentLabeledValue) l;
			assert(ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(cu.getCase()));
			// Mirror of toMin: the opposite edge must be upper-case, and its value 7 would give -7
			// here.
			value = new DefaultConstraintValue(cu.getContingentValue().neg());
		}
		return value;
	}

	@Override
	protected STNEdge propagateUpdate(STNEdge edge) {
		// Any update routed through propagation fails, so edge changes cannot be pushed through
		// this projection.
		throw new IllegalStateException(
				"Propagation is not supported by this projection!");
	}
	
	@Override
	public STN<LabeledTimePoint, STNEdge> clone() {
		// The result is a SimpleSTN made from the current time points and edges, not another
		// projection, so it has no link to the base network.
		return new SimpleSTN(this.getTimePoints(), this.getEdges());
	}

}
