/*
 * Declares the read side of a time model for one process instance. It gives calendar timeframes
 * and duration intervals for the instance and for each activity iteration.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.globals.TimeModelConstants;

import java.net.URI;
import java.util.List;
import java.util.UUID;

public interface InstanceTimeModel extends TimeModel {

	/**
	 * Identifier of the process instantiation event.
	 */
	public static final int PROCESS_INSTANTIATION_EVENT = 0;

	public UUID getInstanceID();

	public UUID getBaseTemplateID();

	public Interval<CalendarElement> getInstanceStartTimeframe();

	public Interval<CalendarElement> getInstanceCompletionTimeframe();

	public Interval<TimeDistance> getInstanceDuration();

	/**
	 * Activity values are addressed by node ID and iteration, as in the instance time context,
	 * where iterations count from 0.
	 */
	public Interval<TimeDistance> getActivityInstanceDuration(int activityID, int iteration);

	public Interval<CalendarElement> getActivityInstanceStartTimeframe(int activityID, int iteration);

	public Interval<CalendarElement> getActivityInstanceCompletionTimeframe(int activityID, int iteration);

	/**
	 * Time lag between two node iterations for the given relation type.
	 */
	public Interval<TimeDistance> getTimeLag(int sourceNodeID, int sourceIteration, int targetNodeID, int targetIteration, TimeModelConstants.RelationType type);

	public List<URI> getUpdateTrigger(int activityID);

}
