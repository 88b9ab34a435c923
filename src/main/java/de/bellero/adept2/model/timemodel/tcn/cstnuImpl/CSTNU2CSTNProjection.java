/*
 * Presents a ChangeableCSTNU as a ChangeableCSTN by rewriting contingent edges into ordinary
 * labeled edges whenever the base projection passes an edge through transformEdge. Each
 * ContingentLabeledValue becomes a DefaultLabeledValue with the same label, taking either its
 * plain value or its contingent value depending on the contingentValues flag and on where its
 * trigger sits. Other labeled values and non-contingent edges are passed through as they are.
 * Observations are read from the base CSTNU, and inserting or removing time points throws
 * UnsupportedOperationException.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.AbstractCSTNProjection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

import java.util.ArrayList;
import java.util.List;

/**
 * @see CSTN
 * @see CSTNU
 * @see CSTNU2STNProjection
 */
public class CSTNU2CSTNProjection extends AbstractCSTNProjection implements STN<LabeledTimePoint, LabeledEdge>, Cloneable, ChangeableCSTN {

	/**
	 * Flag to decide whether contingent types shall be translated into {@link ContingentLabeledValue#getContingentValue() contingent type}
	 */
	protected final boolean contingentValues;

	/**
	 * @param cstnu The CSTNU which will be represented
	 * @param propagate flag if added {@link TCNEdge TCNEdges} shall also be added to base {@link TCN TCN}
	 * @param useContingentValues Flag to decide whether contingent types shall be translated into {@link ContingentLabeledValue#getContingentValue() contingent type}
	 */
	public CSTNU2CSTNProjection(ChangeableCSTNU cstnu, boolean propagate, boolean useContingentValues) {
		super(cstnu, propagate);
		this.contingentValues = useContingentValues;
	}

	@Override
	protected LabeledEdge transformEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge edge) {
		// Only contingent edges are rebuilt; any other edge is returned as the same instance.
		if (edge.isContingent()) {
			edge = convertToNormalEdge(edge);
			return edge;
		}
		return edge;
	}

	private LabeledEdge convertToNormalEdge(LabeledEdge edge) {
		List<LabeledValue> values = new ArrayList<LabeledValue>();
		for (LabeledValue l : edge.getValue().getLabeledValues()) {
			if (l instanceof ContingentLabeledValue) {
				ContingentLabeledValue cl = (ContingentLabeledValue) l;
				LabeledValue label;
				// With the flag set, a value whose trigger is the edge's own source or target
				// keeps getValue(), while one triggered at another time point uses
				// getContingentValue(); the trigger test uses identity (==), not equals.
				if (contingentValues) {
					if ((cl.getTrigger() == edge.getTargetNode() || cl.getTrigger() == edge.getSourceNode())) {
						label = new DefaultLabeledValue(l.getLabel(), cl.getValue());
					} else {
						label = new DefaultLabeledValue(l.getLabel(), cl.getContingentValue());
					}
				} else {
					// Without the flag every contingent value keeps getValue() regardless of its
					// trigger.
					label = new DefaultLabeledValue(l.getLabel(), cl.getValue());
				}
				values.add(label);
			} else {
				values.add(l);
			}

		}
		// A new edge is built from the collected values and the source edge's endpoints, control,
		// implicit and flow-direction settings.
		LabeledEdge labeledEdge = new DefaultLabeledEdge(edge.getSourceNode(), edge.getTargetNode(), new DefaultLabeledValueSet(values),
				edge.isControlEdge(), edge.isImplicit(), edge.getFlowDirection());
		return labeledEdge;
	}

	@Override
	public List<Label.ChoiceVariable> getObservations() {
		return getBaseTCN().getObservations();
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
