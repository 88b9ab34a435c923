package de.bellero.ilm.core.executionmanager;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * ILM counterpart of {@link de.bellero.adept2.core.executionmanager.InstanceStateNotification}: is told about the
 * state changes of an instance. Clients register an implementation (e.g. a REST or SSE stub) when starting or
 * resuming an instance; {@link InstanceStateNotificationWrapper} passes the notifications of the local notifier on to
 * it.
 */
public interface InstanceStateCallback {

	/**
	 * @return the identifier of this callback, which tells the callback that is to be used after a resume
	 */
	UUID getId();

	/**
	 * The instance has finished.
	 *
	 * @param instId the ID of the instance
	 * @param dc the data container with the values of the instance; possibly <code>null</code>
	 */
	void instanceFinished( UUID instId, DataContainer dc );

	/**
	 * The instance has been suspended.
	 *
	 * @param instId the ID of the instance
	 */
	void instanceSuspended( UUID instId );

	/**
	 * The instance has been resumed.
	 *
	 * @param instId the ID of the instance
	 * @param newListener the URIs of the listener registered for the resumed instance; possibly <code>null</code>
	 * @param iscId the ID of the callback that is notified after the resume; possibly <code>null</code>
	 */
	void instanceResumed( UUID instId, List<URI> newListener, UUID iscId );

	/**
	 * The instance has failed.
	 *
	 * @param instId the ID of the instance
	 * @param dc the data container with the values of the instance; possibly <code>null</code>
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 * @param state the error state
	 */
	void instanceFailed( UUID instId, DataContainer dc, Long errorCode, String errorMessage, String state );

	/**
	 * An activity of the instance is to be started automatically.
	 *
	 * @param activity the activity
	 * @param termTime the time by which the activity has to be started
	 * @param agent the agent the activity is started for
	 * @param rtMgr the URIs of the runtime managers; possibly <code>null</code>
	 * @param rtmResolved whether the runtime managers are resolved
	 */
	void autoStartPending( EbpInstanceReference activity, Long termTime, QualifiedAgent agent, List<URI> rtMgr,
			Boolean rtmResolved );
}
