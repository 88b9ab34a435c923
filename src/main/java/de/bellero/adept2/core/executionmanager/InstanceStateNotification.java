/*
 * Declares the callbacks that report a process instance's state changes: finish, suspension,
 * resumption, failure and a pending automatic start.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.UUID;

@ProxyAllow
public interface InstanceStateNotification {

	public void instanceFinished(UUID instanceID, DataContainer data);

	public void instanceSuspended(UUID instID);

	public void instanceResumed(UUID instID, URI[] newListener);

	public void instanceFailed(UUID instID, DataContainer data, String errorCode, String msg, long timestamp);

	/**
	 * fileBasedSyncData has the same URI[] type that InstanceControl.resumeInstance accepts.
	 */
	public void autoStartPending(EBPInstanceReference ref, long deadline, QualifiedAgent startingAgent, URI[] fileBasedSyncData,
			boolean commit);
}
