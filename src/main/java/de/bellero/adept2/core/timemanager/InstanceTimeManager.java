package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.util.DataSourceException;

import java.util.UUID;

/**
 * Read access to the time data of one process instance: its time context, a time prediction, its
 * time model and that model's status. The readonly methods take no locks. Unlike the other
 * methods, getTimeModelStatusReadonly takes no session. Either the time context or the prediction
 * may be null, so callers must handle a missing result. Only getInstanceTimeModelReadonly declares
 * DataSourceException; the others report nothing through checked exceptions.
 */
@ProxyAllow
public interface InstanceTimeManager
{
	/**
	 * Retrieves the time context of a given instance.
	 * 
	 * @param sessionToken
	 *            active session
	 * @param instanceID
	 *            ID of time context's corresponding instance
	 * @return The time context corresponding to the given instance. May be
	 *         {@code null} in case there is no such time context.
	 */
	public InstanceTimeContext getInstanceTimeContext(SessionToken sessionToken, UUID instanceID);

	/**
	 * Retrieves the time prediction for a given instance.
	 * 
	 * @param sessionToken
	 *            active session
	 * @param instanceID
	 *            process instance
	 * @return The current and complete time prediction available at the time of
	 *         retrieval. May be {@code null} in case there is no such time
	 *         prediction.
	 */
	public TimePrediction getTimePrediction(SessionToken sessionToken, UUID instanceID);

	/**
	 * Retrieves the time model part of an instance from the storage without any
	 * locks or concurrency support (read-only). The time model reflects an
	 * instance's timing aspects and represents either its start characteristics
	 * or the current state.
	 * 
	 * @param session
	 *            active session
	 * @param instanceID
	 *            the instance's ID
	 * @return the instance's time model for its current state/progress
	 * @throws DataSourceException
	 *             in case the data source access failed
	 */
	public InstanceTimeModel getInstanceTimeModelReadonly(SessionToken session, UUID instanceID) throws DataSourceException;

	/**
	 * Returns the current status of the given instance's time model. Note, acts
	 * like a real-time representation of the instance's current time model
	 * status and this may not be reused for synchronization actions on the
	 * instance's time model (lock, update). Data corresponds to the one of
	 * {@link #getInstanceTimeModelReadonly}.
	 * 
	 * @param instanceID
	 *            ID of the instance for which the time status of its time model
	 *            shall be retrieved
	 * @return an instance of {@link TimeModelStatus} containing the current time
	 *         model status for the given instance, {@code null} if there is no
	 *         such status
	 */
	public TimeModelStatus getTimeModelStatusReadonly(UUID instanceID);
}
