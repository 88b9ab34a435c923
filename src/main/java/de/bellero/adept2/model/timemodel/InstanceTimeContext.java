package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.UUID;

/**
 * Context information required to create an instance time model.
 */
public interface InstanceTimeContext {

	/**
	 * Instance ID of the process instance to be considered
	 * 
	 * @return instance ID
	 */
	public UUID getInstanceID();

	/**
	 * The timestamp of the instance creation.
	 * 
	 * @return UNIX timestamp in milliseconds
	 */
	public long getInstanceCreated();

	/**
	 * The timestamp of the instance start.
	 * 
	 * @return UNIX timestamp in milliseconds
	 */
	public long getInstanceStarted();

	/**
	 * The timestamp of the instance completion.
	 * 
	 * @return UNIX timestamp in milliseconds
	 */
	public long getInstanceFinished();

	/**
	 * The timestamp of the activity start.
	 * 
	 * @param activityID
	 *            NodeID of the node in the base Template
	 * @param iteration
	 *            iteration of the node in the instance, count from 0
	 * @return UNIX timestamp in milliseconds
	 */
	public long getActivityStarted(int activityID, int iteration);

	/**
	 * The timestamp of the activity completion.
	 * 
	 * @param activityID
	 *            NodeID of the node in the base Template
	 * @param iteration
	 *            iteration of the node in the instance, count from 0
	 * @return UNIX timestamp in milliseconds
	 */
	public long getActivityFinished(int activityID, int iteration);

	/**
	 * The timestamp of an event occurrence.
	 * 
	 * @param eventDescription
	 *            EventDescription
	 * @return UNIX timestamp in milliseconds
	 */
	public long getEventOccurrence(EventDescription eventDescription);

	/**
	 * All event occurrences (including the mandatory PROCESS_INSTANTIATION_EVENT as minimum)
	 * 
	 * @return EventReference objects encoding each the EventDescription of the event (type)
	 *         and the occurrence time (if this occurrence was completed)
	 */
	public EventReference[] getEventOccurrences();

	/**
	 * Marker for a timestamp that has not been recorded. Test for it before doing arithmetic with
	 * a returned time: subtracting it overflows, for example 1000 - Long.MIN_VALUE wraps round to
	 * a negative value instead of a huge positive one.
	 */
	public static final long TIME_STAMP_NOT_SET = Long.MIN_VALUE;

}
