/*
 * Declares how schedules are handled: a schedule string is parsed into a Schedule, which is then
 * expanded into intervals, either between two calendar points or for a given number of intervals,
 * or probed for the next interval after a point. Every operation can fail with
 * ScheduleResolutionException.
 */
package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.ScheduleInterval;
import de.bellero.adept2.model.timemodel.ScheduleIntervalSet;

public interface ScheduleEvaluation
{
	public Schedule parseSchedule(String scheduleToParse) throws ScheduleResolutionException;

	/**
	 * This overload bounds the result by an end point, while the next one bounds it by an interval
	 * count.
	 */
	public ScheduleIntervalSet evaluateSchedule(Schedule toEvaluate, CalendarElement evaluationStart, CalendarElement evaluationEnd)
			throws ScheduleResolutionException;

	public ScheduleIntervalSet evaluateSchedule(Schedule toEvaluate, CalendarElement evaluationStart, int intervalCount)
			throws ScheduleResolutionException;

	public ScheduleInterval getNextInterval(Schedule toEvaluate, CalendarElement after) throws ScheduleResolutionException;

	public boolean hasNextInterval(Schedule toEvaluate, CalendarElement after) throws ScheduleResolutionException;

	public boolean hasNextInterval(Schedule toEvaluate, CalendarElement after, CalendarElement andBefore)
			throws ScheduleResolutionException;
}
