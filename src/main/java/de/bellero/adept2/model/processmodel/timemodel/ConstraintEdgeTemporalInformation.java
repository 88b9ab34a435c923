package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * Container class for time constraints of a control flow edge. This temporal information will be
 * added to an edge iff it has the attribute type
 * {@link ConstraintEdgeTemporalInformation#ID} and it will be accessed through elements with this
 * id.
 *
 */
public interface ConstraintEdgeTemporalInformation {
	/**
	 * The ID of the attribute type which can be assigned to {@link ConstraintEdge}.
	 */
	public static final String ID = "TimeData.ConstraintEdgeTemporalInformation";

	/**
	 * Returns the time constraints specified for this edge.
	 *
	 * @return the time constraints specified for this edge or <code>null</code>
	 */
	@Attribute(name = "TimeLags")
	public TimeLag[] getTimeLags();

	/**
	 * Set the time constraints for this edge.
	 *
	 * @param timeLags
	 *            the time constraints or <code>null</code> if this should not be set
	 */
	@AttributeSetter("TimeLags")
	public void setTimeLags(TimeLag[] timeLags);
}
