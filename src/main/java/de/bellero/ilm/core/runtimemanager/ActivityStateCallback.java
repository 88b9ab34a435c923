package de.bellero.ilm.core.runtimemanager;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * ILM counterpart of {@link de.bellero.adept2.core.runtimemanager.ActivityStateNotification}: is told about the state
 * changes of an activity. {@link ActivityStateNotificationWrapper} passes the notifications of the local notifier on
 * to it.
 */
public interface ActivityStateCallback {

	/**
	 * @return the identifier of this callback, which tells the callback that is to be used after a resume
	 */
	UUID getId();

	/**
	 * The activity has been closed.
	 */
	void activityClosed(EbpInstanceReference activity, String sessionId);

	/**
	 * The activity has been suspended.
	 */
	void activitySuspended(EbpInstanceReference activity, String sessionId);

	/**
	 * The activity has been suspended with a timeout.
	 *
	 * @param timeout the timeout of the suspension
	 */
	void activitySuspended(EbpInstanceReference activity, String sessionId, Long timeout);

	/**
	 * The activity has been resumed.
	 *
	 * @param newListener the URIs of the listener registered for the resumed activity; possibly <code>null</code>
	 * @param ascId the ID of the callback that is notified after the resume; possibly <code>null</code>
	 */
	void activityResumed(EbpInstanceReference activity, String sessionId, List<URI> newListener, UUID ascId);

	/**
	 * The activity has been reset.
	 */
	void activityReset(EbpInstanceReference activity, String sessionId);

	/**
	 * The activity has been signalled.
	 *
	 * @param signal the signal
	 */
	void activitySignalled(EbpInstanceReference activity, String sessionId, Integer signal);

	/**
	 * The activity has failed.
	 *
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 * @param state the error state
	 */
	void activityFailed(EbpInstanceReference activity, String sessionId, Long errorCode, String errorMessage,
			String state);
}
