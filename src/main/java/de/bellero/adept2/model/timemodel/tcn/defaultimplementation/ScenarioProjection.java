/*
 * Projects a CSTN onto one scenario label. Nodes whose label is not satisfiable together with the
 * scenario are dropped, and the remaining nodes are copied with the scenario removed from their
 * labels. Edges keep only those labeled values that are satisfiable with the scenario.
 * transformNode fills two maps together: one from each base node to its projected copy and one
 * back again. getBaseNode and the assertions in getEdge depend on a node having passed through
 * transformNode first. Inserting or removing time points throws, so the projection's node set
 * cannot be changed.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.AbstractCSTNProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * provides a projection of a CSTN according to a certain scenario.
 */

public class ScenarioProjection extends AbstractCSTNProjection {
	private final Label scenario;
	/**
	 * Maps each base node to its projected copy; it also serves as a cache, so a node is projected
	 * only once.
	 */
	private Map<LabeledTimePoint, LabeledTimePoint> nodeMappingPrj;
	/**
	 * The inverse of nodeMappingPrj, mapping each projected node back to its base node.
	 */
	private Map<LabeledTimePoint, LabeledTimePoint> nodeMappingSrc;

	/**
	 * Constructs a new scenario projection on the given CSTN.
	 *
	 * @param cstn         to be projected.
	 * @param scenario     used for the projection.
	 */
	public ScenarioProjection(ChangeableCSTN cstn, Label scenario) {
		super(cstn, false);
		this.nodeMappingPrj = new HashMap<>();
		this.nodeMappingSrc = new HashMap<>();
		this.scenario = scenario;
	}

	@Override
	public List<Label.ChoiceVariable> getObservations() {
		List<Label.ChoiceVariable> baseObservations = super.getObservations();
		// A set removes duplicate variables, and the capacity of 1.4 times the input size keeps
		// the set from resizing. The returned list follows set order, not the base order.
		Set<Label.ChoiceVariable> observations = new HashSet<>((int) (baseObservations.size() * 1.4));

		for (Label.ChoiceVariable var : baseObservations) {
			// An observation is kept only when the label of its decision time point is satisfiable
			// with the scenario.
			if (var.getDecisionTimePoint().getLabel().satisfiable(this.scenario)) {
				observations.add(var);
			}
		}

		return new ArrayList<>(observations);
	}

	@Override
	protected LabeledTimePoint transformNode(LabeledTimePoint node) {
		// obviously the scenario excludes this node
		if (!node.getLabel().satisfiable(this.scenario)) {
			// Returning null leaves the node, and with it its edges, out of the projection.
			return null;
		}

		// node has already been transformed
		LabeledTimePoint newNode;
		// A cached copy is returned as is, so repeated calls yield the same projected instance.
		if ((newNode = this.nodeMappingPrj.get(node)) != null) {
			return newNode;
		}

		if (node instanceof DefaultObservationTimePoint) {
			DefaultObservationTimePoint obsNode = (DefaultObservationTimePoint) node;
			// An observation point whose variable is not in the scenario stays an observation
			// point. Otherwise it becomes a plain DefaultLabeledNode.
			if (!this.scenario.containsVariable(obsNode.getObservation())) {
				Map<Long, ObservationBinding> edgeCodeMapping = obsNode.getEdgeCodeMapping();
				// The edge codes and observation ids go into parallel arrays, index by index, in
				// the map's iteration order.
				long[] edgeCodes = new long[edgeCodeMapping.size()];
				int[] observationIDs = new int[edgeCodeMapping.size()];

				int i = 0;
				for (Map.Entry<Long, ObservationBinding> entry : edgeCodeMapping.entrySet()) {
					edgeCodes[i] = entry.getKey();
					observationIDs[i] = entry.getValue().getValue();
					++i;
				}

				newNode = new DefaultObservationTimePoint(obsNode.getNodeInstance(), obsNode.getEventID(), scenarioLabel(obsNode.getLabel()), edgeCodes, observationIDs);
			} else {
				newNode = new DefaultLabeledNode(node.getNodeInstance(), node.getEventID(), scenarioLabel(node.getLabel()));
			}
		} else if (node == this.getBaseTCN().getTimeBaseEvent()) {
			newNode = node;
		} else {
			newNode = new DefaultLabeledNode(node.getNodeInstance(), node.getEventID(), scenarioLabel(node.getLabel()));
		}

		// Both maps are written together, so each stays the inverse of the other.
		this.nodeMappingPrj.put(node, newNode);
		this.nodeMappingSrc.put(newNode, node);

		return newNode;
	}

	@Override
	protected LabeledTimePoint getBaseNode(LabeledTimePoint node) {
		// Returns null for any node that did not come out of transformNode.
		return this.nodeMappingSrc.get(node);
	}

	protected Label scenarioLabel(Label label) {
		return label.removeLabel(this.scenario);
	}

	@Override
	public LabeledEdge getEdge(LabeledTimePoint from, LabeledTimePoint to) {
		// Both ends must be projected nodes; these checks run only when assertions are enabled.
		assert this.nodeMappingSrc.containsKey(from);
		assert this.nodeMappingSrc.containsKey(to);

		return super.getEdge(from, to);
	}

	@Override
	protected LabeledEdge transformEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge originalEdge) {
		assert from.getLabel().satisfiable(this.scenario);
		assert to.getLabel().satisfiable(this.scenario);

		Collection<LabeledValue> originalValues = originalEdge.getValue().getLabeledValues();
		// Values are keyed by their new label. Two values whose labels become equal once the
		// scenario is removed meet in one entry, and addOrReplaceIfNecessary decides which one
		// stays.
		Map<Label, LabeledValue> labels = new HashMap<>((int) (originalValues.size() * 1.4));

		LabeledValue newValue = null;
		for (LabeledValue value : originalValues) {
			if (!value.getLabel().satisfiable(this.scenario)) {
				continue;
			}

			newValue = updateLabel(value, this.scenario);
			if (newValue != null) {
				DefaultLabeledValueSet.addOrReplaceIfNecessary(labels, newValue);
			}
		}

		// If no value survives, null is returned and the edge is absent from the projection.
		if (labels.size() == 0) {
			return null;
		}

		return new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(labels.values()), originalEdge.isControlEdge(), originalEdge.isImplicit(), originalEdge.getFlowDirection());
	}

	protected LabeledValue updateLabel(LabeledValue value, Label scenario) {
		Label newLabel = scenarioLabel(value.getLabel());
		LabeledValue newLabeledValue;

		// Contingent values keep their case, STN value, trigger and contingent value; only the
		// label is rewritten.
		if (value instanceof ContingentLabeledValue) {
			ContingentLabeledValue cl_XY = (ContingentLabeledValue) value;
			newLabeledValue = new DefaultContingentLabeledValue(newLabel, cl_XY.getCase(), cl_XY.getSTNValue(), cl_XY.getTrigger(), cl_XY.getContingentValue());
		} else {
			newLabeledValue = new DefaultLabeledValue(newLabel, value.getValue());
		}

		return newLabeledValue;
	}

	@Override
	public LabeledTimePoint insertTimePoint(LabeledTimePoint timePoint) {
		// The projection's time points come only from the base network, so adding or removing them
		// is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeTimePoint(LabeledTimePoint timePoint) {
		throw new UnsupportedOperationException();
	}
}
