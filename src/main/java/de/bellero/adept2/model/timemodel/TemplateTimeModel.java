/*
 * Declares the time model of a process template. It gives relative time points and duration
 * intervals for the whole process and for each activity by node ID.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Template;

import java.util.UUID;

public interface TemplateTimeModel extends TimeModel {

	public UUID getTemplateID();

	public Template getBaseTemplate();

	public Interval<TimeDistance> getProcessDuration();

	public Interval<TimePoint> getProcessStartTimeframe();

	public Interval<TimePoint> getProcessCompletionTimeframe();

	public Interval<TimeDistance> getActivityDuration(int activityID);

	public Interval<TimePoint> getActivityStartTimeframe(int activityID);

	public Interval<TimePoint> getActivityCompletionTimeframe(int activityID);

	/**
	 * Unlike the instance variant, this time lag takes no iterations, only node IDs and the
	 * relation type.
	 */
	public Interval<TimeDistance> getTimeLag(int sourceNodeID, int targetNodeID, TimeModelConstants.RelationType type);

}
