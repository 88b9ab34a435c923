package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.eventmodel.EventDescription;

/**
 * Collection of measures which can be applied in order to update the activity duration.
 *
 */
public interface ActivityDurationUpdateMeasures {
	/**
	 * Updates the minimum duration of an activity instance.
	 * <p>
	 * Note that an update passes through the schema editors event processing center (EPC) of the
	 * BelleRo BPM Suite. According to the registered update strategy the calculated update may
	 * be rejected or accepted. For details on the EPC please refer to
	 * <code>de.bellero.adept2.model.eventmodel</code>. However, depending on the update’s
	 * necessity, this processing can be overruled by <code>force</code>.
	 * <p>
	 * Besides, in order for the update to be processed at all, there have to be order and via
	 * {@link #addUpdateTrigger(SessionToken, ActivityInstanceReference, EventDescription)} registered
	 * update triggers.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity instance is updated.
	 * @param instance
	 *            The activity instance to be updated.
	 * @param minimumDuration
	 *            The new duration or <code>null</code> if the activity instance’s expected duration
	 *            cannot be calculated.
	 * @param force
	 *            If <code>true</code>, the update will be applied independent of the EPC settings.
	 *
	 * @return <code>true</code>, if the update has been applied.
	 */
	public boolean updateMinimumDuration(SessionToken token, ActivityInstanceReference instance, TimePoint minimumDuration, boolean force);

	/**
	 * Updates the maximum duration of an activity instance.
	 * <p>
	 * Note that an update passes through the schema editors event processing center (EPC) of the
	 * BelleRo BPM Suite. According to the registered update strategy the calculated update may
	 * be rejected or accepted. For details on the EPC please refer to
	 * <code>de.bellero.adept2.model.eventmodel</code>. However, depending on the update’s
	 * necessity, this processing can be overruled by <code>force</code>.
	 * <p>
	 * Besides, in order for the update to be processed at all, there have to be order and via
	 * {@link #addUpdateTrigger(SessionToken, ActivityInstanceReference, EventDescription)} registered
	 * update triggers.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity instance is updated.
	 * @param instance
	 *            The activity instance to be updated.
	 * @param maximumDuration
	 *            The new duration or <code>null</code> if the activity instance’s expected duration
	 *            cannot be calculated.
	 * @param force
	 *            If <code>true</code>, the update will be applied independent of the EPC settings.
	 *
	 * @return <code>true</code>, if the update has been applied.
	 */
	public boolean updateMaximumDuration(SessionToken token, ActivityInstanceReference instance, TimePoint maximumDuration, boolean force);

	/**
	 * Updates the expected duration of an activity instance.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity instance is updated.
	 * @param instance
	 *            The activity instance to be updated.
	 */
	public void updateExpectedDuration(SessionToken token, ActivityInstanceReference instance, TimePoint expectedDuration);

	/**
	 * Removes an update trigger from an activity instance.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity instance is updated.
	 * @param instance
	 *            The activity instance to be updated.
	 * @param trigger
	 *            The update trigger to be removed from the activity instance’s registered trigger
	 *            events.
	 */
	public void removeUpdateTrigger(SessionToken token, ActivityInstanceReference instance, EventDescription trigger);

	/**
	 * Adds an update trigger to an activity instance. I.e., sets up a listener on the event
	 * specified by the trigger. Whenever this event is fired, the update handler is asked for
	 * calculating a new minimum duration, maximum duration, and/or expected duration for the
	 * activity instance.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity instance is updated.
	 * @param instance
	 *            The activity instance to be updated.
	 * @param trigger
	 *            The update trigger to be added to the activity instance’s registered trigger
	 *            events.
	 */
	public void addUpdateTrigger(SessionToken token, ActivityInstanceReference instance, EventDescription trigger);

	/**
	 * Clears the currently bound update triggers.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity instance is updated.
	 * @param instance
	 *            The activity instance to be updated.
	 */
	public void clearUpdateTriggerList(SessionToken token, ActivityInstanceReference instance);
}
