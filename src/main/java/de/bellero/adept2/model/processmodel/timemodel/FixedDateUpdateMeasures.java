package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.eventmodel.EventDescription;

/**
 * Collection of measures which can be applied in order to update fixed dates.
 *
 */
public interface FixedDateUpdateMeasures {
	/**
	 * Updates the earliest start/completion date of an activity.
	 * <p>
	 * Note that an update passes through the schema editors event processing center (EPC) of the
	 * BelleRo BPM Suite. According to the registered update strategy the calculated update may
	 * be rejected or accepted. For details on the EPC please refer to
	 * <code>de.bellero.adept2.model.eventmodel</code>. However, depending on the update’s
	 * necessity, this processing can be overruled by <code>force</code>.
	 * <p>
	 * Besides, in order for the update to be processed at all, there have to be order and via
	 * {@link #addUpdateTrigger(SessionToken, EventDescription, EventDescription)} registered update
	 * triggers.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity is updated.
	 * @param processID
	 *            The process instance which is updated.
	 * @param activityID
	 *            The ID of the activity which is updated.
	 * @param earliestDate
	 *            The new earliest start/completion date of the activity or <code>null</code> if the
	 *            fixed date cannot be updated.
	 * @param force
	 *            If <code>true</code>, the update will be applied independent of the EPC settings.
	 * @return <code>true</code>, if the update has been applied.
	 */
	public boolean updateEarliestDate(SessionToken token, int processID, int activityID, CalendarElement earliestDate, boolean force);

	/**
	 * Updates the latest start/completion date of an activity.
	 * <p>
	 * Note that an update passes through the schema editors event processing center (EPC) of the
	 * BelleRo BPM Suite. According to the registered update strategy the calculated update may
	 * be rejected or accepted. For details on the EPC please refer to
	 * <code>de.bellero.adept2.model.eventmodel</code>. However, depending on the update’s
	 * necessity, this processing can be overruled by <code>force</code>.
	 * <p>
	 * Besides, in order for the update to be processed at all, there have to be order and via
	 * {@link #addUpdateTrigger(SessionToken, EventDescription, EventDescription)} registered update
	 * triggers.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity is updated.
	 * @param processID
	 *            The process instance which is updated.
	 * @param activityID
	 *            The ID of the activity which is updated.
	 * @param latestDate
	 *            The new latest start/completion date of the activity or <code>null</code> if the
	 *            fixed date cannot be updated.
	 * @param force
	 *            If <code>true</code>, the update will be applied independent of the EPC settings.
	 * @return <code>true</code>, if the update has been applied.
	 */
	public boolean updateLatestDate(SessionToken token, int processID, int activityID, CalendarElement latestDate, boolean force);

	/**
	 * Adds an update trigger to an activity. I.e., sets up a listener on the event specified by the
	 * trigger. Whenever this event is fired, the update handler is asked for calculating a new
	 * fixed date for the activity.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity is updated.
	 * @param activity
	 *            The activity which shall be updated.
	 * @param updateTrigger
	 *            The event listener which triggers the update.
	 */
	public void addUpdateTrigger(SessionToken token, EventDescription activity, EventDescription updateTrigger);

	/**
	 * Removes an update trigger from an activity.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity is updated.
	 * @param activity
	 *            The activity which shall be updated.
	 * @param updateTrigger
	 *            The update trigger to be removed from the activity’s registered trigger list.
	 */
	public void removeUpdateTrigger(SessionToken token, EventDescription activity, EventDescription updateTrigger);

	/**
	 * Clears the currently bound update triggers.
	 *
	 * @param token
	 *            The session’s token in the context of which the activity is updated.
	 * @param activity
	 *            The activity which shall be updated.
	 */
	public void clearUpdateTriggerList(SessionToken token, EventDescription activity);

	/**
	 * Resolve some parametrized string in the context of a certain process instance. All
	 * parameter variables will be replaced by their runtime values. Parameter variables are those
	 * in {@code %{}}.
	 *
	 * @param token
	 *            The session’s token.
	 * @param processID
	 *            The ID of the process instance in the context of which the parameter string is
	 *            resolved.
	 * @param parameterString
	 *            The parameter string to resolve.
	 *
	 * @return The resolved parameter string or <code>null</code> if the parameter string could not
	 *         be resolved.
	 */
	public String resolveParameterString(SessionToken token, int processID, String parameterString);

}
