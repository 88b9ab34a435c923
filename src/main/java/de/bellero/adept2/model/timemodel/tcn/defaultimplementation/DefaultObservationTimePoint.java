package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.ObservationTimePoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One binding per outgoing edge code, all sharing this node's single Observation.
 */
public class DefaultObservationTimePoint extends DefaultLabeledNode implements ObservationTimePoint {
	private static final long serialVersionUID = -837847718619760659L;

	private final Map<Long, ObservationBinding> decisionLabels;

	/**
	 * Assigned only in the constructors.
	 */
	private Observation observation;

	/**
	 * Creates a new split node a certain observation instance with the given split
	 * labels.
	 *
	 * @param nodeInstance     the node instance, the split node belongs to
	 * @param eventID          the iteration, of this split node
	 * @param label            the label. Must not be <tt>null</tt>
	 * @param edgeCodes        edge codes of the outgoing split node edges
	 * @param observationIDs  observation IDs for the outgoing split node edges
	 */
	public DefaultObservationTimePoint(NodeInstance nodeInstance, String eventID, Label label, long[] edgeCodes, int[] observationIDs) {
		super(nodeInstance, eventID, label);
		// Mismatched lengths throw an exception. At least two edges is only asserted.
		if(edgeCodes.length != observationIDs.length)
			throw new IllegalArgumentException("edgeCodes must have same length than observationIDs");
		assert edgeCodes.length > 1;
		// The option count is the array length. With duplicate edge codes the later binding
		// replaces the earlier one, leaving fewer bindings than options.
		this.observation = new Observation(this, edgeCodes.length);
		this.decisionLabels = new HashMap<Long, ObservationBinding>();

		for (int i=0; i < edgeCodes.length; i++) {
			long edgeCode = edgeCodes[i];
			this.decisionLabels.put(edgeCode, ObservationBinding.createObservationBinding(this.observation, edgeCode, observationIDs[i]));
		}
	}

	/**
	 * Creates a new split node a certain observation instance with the given split labels.
	 *
	 * @param nodeInstance  the node instance, the split node belongs to
	 * @param eventID       the iteration, of this split node
	 * @param label         the label. Must not be <tt>null</tt>
	 * @param edgeCodes     edge codes of the outgoing split node edges
	 */
	public DefaultObservationTimePoint(NodeInstance nodeInstance, String eventID, Label label, long[] edgeCodes) {
		super(nodeInstance, eventID, label);
		assert edgeCodes.length > 1;
		this.observation = new Observation(this, edgeCodes.length);
		this.decisionLabels = new HashMap<Long, ObservationBinding>();

		for (int i=0; i < edgeCodes.length; i++) {
			long edgeCode = edgeCodes[i];
			// Observation IDs are the array positions, 0 to n-1.
			this.decisionLabels.put(edgeCode, ObservationBinding.createObservationBinding(this.observation, edgeCode, i));
		}
	}

	@Override
	public String toString() {
		return "X " + super.toString();
	}

	@Override
	public ObservationBinding[] getChoiceVariableBindings() {
		// The order follows the HashMap, not the edgeCodes order.
		return this.decisionLabels.values().toArray(new ObservationBinding[]{});
	}

	public Map<Long,ObservationBinding> getEdgeCodeMapping(){
		return Collections.unmodifiableMap(decisionLabels);
	}
	/**
	 * @return the Observation of the observation node.
	 */
	public Observation getObservation() {
		return observation ;
	}

	/**
	 * Gets the observation binding for an edge code.<br>
	 * <br>
	 * Typically, the observation edge code is used to identify a single outgoing
	 * edge of a observation node.
	 *
	 * @param edgeCode the edge code
	 *
	 * @return the ObservationBinding or null, if no such binding exists
	 */
	public ObservationBinding getObservationForEdgeCode(long edgeCode) {
		return this.decisionLabels.get(edgeCode);
	}

	@Override
	public Label.ChoiceVariable getChoiceVariable() {
		return this.observation;
	}
}
