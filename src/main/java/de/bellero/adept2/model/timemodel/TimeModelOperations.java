package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;

/**
 * This interface collects operations on time data objects, description thereof is provided in the implementing class.
 */
public interface TimeModelOperations {

	/**
	 * Compares a calendar element with a plain long time value, without first converting that
	 * value to a CalendarElement.
	 */
	public int compare(CalendarElement ce1, long time2);

	/**
	 * determines the order of two TimePoint's
	 * 
	 * @param tp1
	 *            The first TimePoint
	 * @param tp2
	 *            The second TimePoint
	 * @return -1, if tp1 is before tp2 +1, if tp2 is before tp1 0 otherwise (that is, if tp1 and tp2
	 *         denote the same point in time)
	 */
	public int compare(TimePoint tp1, TimePoint tp2);

	public CalendarElement add(long time, TimePoint tp);

	public int compare(CalendarElement ce1, CalendarElement ce2);

	public CalendarElement convertToCalendarElement(TimeDistance td);

	public TimePoint convertToTimePoint(TimeDistance td);

	/**
	 * Differs from millisecondsToTimeDistance only in the unit: 5 seconds and 5000 milliseconds
	 * give the same distance.
	 */
	public TimeDistance secondsToTimeDistance(long seconds);
	
	public TimeDistance millisecondsToTimeDistance(long milliseconds);

	public long convertToSeconds(TimePoint tp);

	public TimeDistance convertToTimeDistance(TimePoint tp);

	public CalendarElement add(long time, TimeDistance td);

	public CalendarElement add(CalendarElement ce, TimePoint origin);

	/**
	 * Derives a process duration with flexible and guarded bounds from any kind of time model.
	 */
	public GuardedInterval<TimeDistance> getRestrictableProcessDuration(TimeModel timeModel);

}
