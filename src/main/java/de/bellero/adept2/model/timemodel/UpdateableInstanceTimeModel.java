/*
 * Declares a writable instance time model that records actual times, activity progress and new
 * loop iterations. It also lets a session set the earliest and latest start or completion dates
 * for an activity iteration.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.processmodel.Node;

import java.util.List;

public interface UpdateableInstanceTimeModel extends InstanceTimeModel {

	public void setInstanceCreationTime(long value);

	public void setInstanceStartTime(long value);

	public void setInstanceFinishTime(long value);

	/**
	 * Node activation is set per node ID rather than per activity ID.
	 */
	public void setNodeActivationTime(int nodeID, int iteration, long value);

	public void setActivityInstanceStartTime(int activityID, int iteration, long value);

	public void setActivityInstanceFinishTime(int activityID, int iteration, long value);

	public void setActivityInstanceProgress(int activityID, int iteration, float value);

	public void createNewIteration(List<Node> driveNodes, int num);

	/**
	 * Unlike the time setters above, these four date setters take a session token, so these
	 * changes are tied to a session.
	 */
	public void setEarliestStartDate(SessionToken sessionToken, int activityID, int iteration, CalendarElement value);
	
	public void setEarliestCompletionDate(SessionToken sessionToken, int activityID, int iteration, CalendarElement value);

	public void setLatestStartDate(SessionToken sessionToken, int activityID, int iteration, CalendarElement value);
	
	public void setLatestCompletionDate(SessionToken sessionToken, int activityID, int iteration, CalendarElement value);

}
