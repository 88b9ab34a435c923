package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.eventmodel.EventReference;

/**
 * A handler is responsible for updating the activity duration of an activity instance.
 * <p>
 * Note that a handler must be stateless w.r.t. its {@link ActivityReference} or
 * {@link ActivityInstanceReference}, respectively.
 *
 */
public interface ActivityDurationUpdateHandler {
	/**
	 * Initiate the calculation of the activity duration of a particular activity instance. As soon
	 * as this is accomplished the results, i.e., an updated duration, should be provided by
	 * calling:
	 * <ul>
	 * <li>{@link ActivityDurationUpdateMeasures#updateMinimumDuration(SessionToken, ActivityInstanceReference, TimePoint, boolean)}</li>
	 * <li>{@link ActivityDurationUpdateMeasures#updateMaximumDuration(SessionToken, ActivityInstanceReference, TimePoint, boolean)}</li>
	 * <li>{@link ActivityDurationUpdateMeasures#updateExpectedDuration(SessionToken, ActivityInstanceReference, TimePoint)}</li>
	 * </ul>
	 */
	public void updateDuration(ActivityInstanceReference instance, EventReference cause, ActivityDurationUpdateProcedureData procedure, ActivityDurationUpdateMeasures updateMeasures, SessionToken token);

	/**
	 * The ID of this handler.
	 *
	 * @return The ID of this handler. Never <code>null</code>.
	 */
	public String getID();
}
