package de.bellero.adept2.model.timemodel.tcn;

/**
 * A LabeledEdge is an extension of {@link TCNEdge} with a Label.
 */
public interface LabeledEdge extends TCNEdge<LabeledTimePoint, LabeledValueSet>, Cloneable {

	/**
	 * Returns true iff this edge represents a contingent requirement corresponding to a duration node.
	 *
	 * @return true if it is a contingent requirement between a start event and its duration node.
	 */
	boolean isContingentDuration();

	/** Returns true iff this edge is contingent. */
	boolean isContingent();

	/**
	 * Returns a copy of this object.
	 *
	 * @return A copy of this object.
	 */
	LabeledEdge clone();

}
