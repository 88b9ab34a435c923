/*
 * Provides a labeled time point whose identity is its node instance plus event ID. The display
 * string and the label play no part in equals, hashCode or compareTo. The hash is computed on
 * first use and cached, and ordering sorts by node instance first, then by event ID.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;

public class DefaultLabeledNode extends SerialisablePluginDataContainer implements TCNTimePoint, LabeledTimePoint,
																					Comparable<LabeledTimePoint> {

	/**
	 * For serialisation.
	 */
	private static final long serialVersionUID = 8480685101570175759L;

	private final Label label;

	private final String nodeLabel;

	private final String eventID;

	private final NodeInstance nodeInstance;

	/**
	 * Integer.MIN_VALUE marks "not yet computed". A hash that happens to equal it is simply
	 * recomputed on every call, which still gives the same result.
	 */
	private int cachedHashCode = Integer.MIN_VALUE;

	public DefaultLabeledNode(final NodeInstance nodeInstance, final String eventID, final Label labels) {
		this.nodeInstance = nodeInstance;
		// For example, node ID A and event ID 3 give the display string "A_{3}".
		this.nodeLabel = nodeInstance.getNodeID() + "_{" + eventID + "}";
		this.eventID = eventID;
		this.label = labels;
	}

	/**
	 * Here the display string also serves as the event ID, so equality and hashing depend on the
	 * exact string given.
	 */
	@Deprecated
	DefaultLabeledNode(final String nodeLabel, NodeInstance nodeInstance, Label label) {
		this.nodeLabel = nodeLabel;
		this.nodeInstance = nodeInstance;
		this.eventID = nodeLabel;
		this.label = label;
	}

	@Override
	public Label getLabel() {
		return this.label;
	}


	@Override
	public String toString() {
		return "" + this.nodeLabel;
	}

	@Override
	public NodeInstance getNodeInstance() {
		return this.nodeInstance;
	}

	@Override
	public int hashCode() {
		// Caching relies on the node instance and event ID fields being final references.
		if (this.cachedHashCode == Integer.MIN_VALUE) {
			int result = 1;
			result = 53 * result + this.getNodeInstance().hashCode();
			result = 53 * result + this.getEventID().hashCode();
			this.cachedHashCode = result;
		}
		return this.cachedHashCode;
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof LabeledTimePoint){
			final LabeledTimePoint other = (LabeledTimePoint) obj;
			// The labels are not compared, so two nodes differing only in label are equal.
			boolean result = this.getNodeInstance().equals(other.getNodeInstance());
			result &= this.getEventID().equals(other.getEventID());
			return result;
		}
		return super.equals(obj);
	}

	@Override
	public String getEventID() {
		return this.eventID;
	}

	@Override
	public int compareTo(LabeledTimePoint other) {
		// Event IDs compare as strings, so "10" sorts before "9".
		int compare = nodeInstance.compareTo(other.getNodeInstance());
		if (compare != 0)
			return compare;
		return eventID.compareTo(other.getEventID());
	}

}
