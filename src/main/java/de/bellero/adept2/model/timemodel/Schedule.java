package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.globals.TimeModelConstants;

/**
 * This interface models a simple schedule.
 * <p>
 * A schedule contains a rule and a base granularity.
 */
public interface Schedule {
	/**
	 * Granularity the rule of this schedule is stated in.
	 */
	public TimeModelConstants.BaseGranularity getBaseGranularity();

	/**
	 * Returns the rule describing the Schedule.
	 * 
	 * @return the Schedule rule String.
	 */
	public String getRule();
}
