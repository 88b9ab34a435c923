/*
 * Adds setters for the timestamps and event occurrences that the instance time context reports,
 * keyed the same way by activity ID and iteration.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.eventmodel.EventReference;

public interface UpdateableInstanceTimeContext extends InstanceTimeContext {

	public void setInstanceCreated(long value);

	public void setInstanceStarted(long value);

	public void setInstanceFinished(long value);

	public void setActivityStarted(int activityID, int iteration, long value);

	public void setActivityFinished(int activityID, int iteration, long value);

	public void addEventOccurrence(EventReference eventReference);

}
