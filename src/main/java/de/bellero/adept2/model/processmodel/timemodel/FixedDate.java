package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.globals.TimeModelConstants;

/**
 * Fixed dates are special time constraints, i.e., exact points in time in which the execution of an
 * activity must start or complete. Fixed dates may have update procedure data referring to a
 * registered {@link FixedDateUpdateHandler}. Depending on this, a given fixed date resembles a
 * fixed date profile or an updateable fixed date.
 *
 */
public interface FixedDate {
	/**
	 * The reference point of a fixed date. Usually, a fixed date is specified around an activity
	 * {@link ActivityConstants#NODEREF_CURRENT_ACTIVITY} or around the process instance
	 * {@link ActivityConstants#NODEREF_CURRENT_PROCESS}.
	 *
	 * @return the fixed date’s reference point
	 */
	@Attribute(name = "ReferencePoint")
	public TimeModelConstants.ReferencePoint getReferencePoint();

	/**
	 * If the fixed date is an updateable fixed date, this returns the information how to update it.
	 *
	 * @return the information how to update this updateable fixed date or <code>null</code> if this
	 *         is not an updateable fixed date
	 */
	@Attribute(name = "FixedDateUpdateProcedureData")
	public FixedDateUpdateProcedureData getFixedDateUpdateProcedure();

	/**
	 * Sets the procedure to update this updateable fixed date.
	 *
	 * @param fixedDateUpdateProcedure
	 *            the information how to update this updateable fixed date or <code>null</code> if
	 *            this fixed date should not be updateable
	 */
	@AttributeSetter("FixedDateUpdateProcedureData")
	public void setFixedDateUpdateProcedure(FixedDateUpdateProcedureData fixedDateUpdateProcedure);
}
