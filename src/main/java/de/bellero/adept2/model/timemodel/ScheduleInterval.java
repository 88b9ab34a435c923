package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.globals.TimeModelConstants;

/**
 * One interval of a schedule, spanning getFrom() to getTo() at the given base granularity.
 */
public interface ScheduleInterval {

	public TimeModelConstants.BaseGranularity getBaseGranularity();

	public CalendarElement getFrom();

	/**
	 * Returns the end of this interval.
	 * 
	 * @return CalendarElement (see {@link CalendarElement})
	 */
	public CalendarElement getTo();

	/**
	 * indicates if schedule interval's granularity is the finest of the applied schedule.<br/><br/>
	 * for example the <i>granularity</i><sub>schedule</sub> is HOUR and the <i>granularity</i><sub>interval</sub> is also HOUR<br/>
	 * @return as stated above
	 */
	public boolean isFinest();

}
