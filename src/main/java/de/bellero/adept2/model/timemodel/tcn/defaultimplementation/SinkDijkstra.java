package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.AbstractCSTNProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * This reweights each labeled value with potentials h as u = h(X) + w - h(Y). For h(X) = 2, w = 3
 * and h(Y) = 4 this gives u = 1.
 */
public class SinkDijkstra extends AbstractCSTNProjection {

	/**
	 * @param cstn
	 *            the cstn to project
	 */
	public SinkDijkstra(ChangeableCSTN cstn) {
		super(cstn, true);
	}

	@Override
	protected LabeledEdge transformEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge originalEdge) {
		List<LabeledValue> values = new ArrayList<>();
		for (LabeledValue value : originalEdge.getValue().getLabeledValues()) {
			TimeDistance h_X = h(from, value.getLabel());
			TimeDistance h_Y = h(to, value.getLabel());
			TimeDistance u = h_X.add(value.getValue()).sub(h_Y);

			// Reduced weights are expected never to be negative.
			assert u.compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) >= 0;

			LabeledValue newValue = new DefaultLabeledValue(value.getLabel(), u);
			values.add(newValue);
		}
		return new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(values));
	}

	// potential of X: smallest value of the edge from the time base event to X under the given label
	private TimeDistance h(LabeledTimePoint X, Label label) {
		LabeledTimePoint Z = this.getBaseTCN().getTimeBaseEvent();
		LabeledEdge labeledEdge = this.getBaseTCN().getEdge(Z, X);
		return scenarioProjection(labeledEdge, label);
	}

	private TimeDistance scenarioProjection(LabeledEdge edge, Label scenario) {
		// If no value is satisfiable under the label, the result stays positive infinity.
		TimeDistance min = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
		for (LabeledValue value : edge.getValue().getLabeledValues()) {
			if (value.getLabel().satisfiable(scenario) && value.getValue().compareTo(min) < 0) {
				min = value.getValue();
			}
		}
		return min;
	}

	@Override
	protected LabeledEdge propagateUpdate(LabeledEdge edge) {
		List<LabeledValue> values = new ArrayList<>();

		LabeledTimePoint from = edge.getSourceNode();
		LabeledTimePoint to = edge.getTargetNode();

		for (LabeledValue value : edge.getValue().getLabeledValues()) {
			TimeDistance h_X = h(from, value.getLabel());
			TimeDistance h_Y = h(to, value.getLabel());
			// The stored value is the edge value minus h(X) plus h(Y); for value 1, h(X) = 2 and
			// h(Y) = 4 it is 3. It is written back into the base TCN, and the edge returned from
			// there is passed on.
			TimeDistance u = value.getValue().sub(h_X).add(h_Y);
			LabeledValue newValue = new DefaultLabeledValue(value.getLabel(), u);
			values.add(newValue);
		}
		return this.getBaseTCN().updateConstraint(new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(values)));
	}
}
