/*
 * Declares a set of schedule intervals for a schedule between a from bound and a to bound.
 * Intervals are read by index or by stepping to the next interval after a calendar element.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.globals.TimeModelConstants;

public interface ScheduleIntervalSet {

	public Schedule getSchedule();

	public TimeModelConstants.BaseGranularity getBaseGranularity();

	public CalendarElement getFrom();

	public CalendarElement getTo();

	public int getSize();

	public ScheduleInterval getInterval(int idx);

	public ScheduleIntervalSet getSubSet(CalendarElement from, CalendarElement to);

	/**
	 * Pairs with getNextInterval as a check before stepping past a calendar element.
	 */
	public boolean hasNextInterval(CalendarElement ce);

	public ScheduleInterval getNextInterval(CalendarElement after);

	/**
	 * @return true if this {@link ScheduleIntervalSet} is the finest possible.
	 */
	public boolean isFinest();
}
