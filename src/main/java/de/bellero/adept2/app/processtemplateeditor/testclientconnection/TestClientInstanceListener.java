/*
 * Registers as an InstanceStateListener service and relays each suspend, resume, finish and
 * failure notification to the test client connection. Only the instance ID is passed on, and
 * auto-start notices are ignored. The object is both the listener and its notification sink, so
 * getInstanceStateNotification returns itself. The connection must be supplied through
 * setTestClientConnect before the first notification arrives, because every handler calls it
 * without a check.
 */
package de.bellero.adept2.app.processtemplateeditor.testclientconnection;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Forwards instance state changes to the test client connection.
 */
public class TestClientInstanceListener
		extends AbstractADEPT2Service
		implements InstanceStateListener, InstanceStateNotification {

	private TestClientConnection tcConnection;

	public TestClientInstanceListener(Configuration configuration, Registry registry) {
		// Passes InstanceStateListener.class to the base service as the service type.
		super(configuration, registry, InstanceStateListener.class);
	}

	public void setTestClientConnect(TestClientConnection tcConnection) {
		this.tcConnection = tcConnection;
	}

	/*********************************************************************************
	 * InstanceStateListener implementation
	 */

	@Override
	public InstanceStateNotification getInstanceStateNotification() {
		return this;
	}

	/*********************************************************************************
	 * InstanceStateNotification implementation
	 */

	@Override
	public void instanceSuspended(UUID instanceID) {
		tcConnection.instanceStateChanged(instanceID);
	}

	@Override
	public void instanceResumed(UUID instanceID, URI[] newListener) {
		tcConnection.instanceStateChanged(instanceID);
	}

	@Override
	public void instanceFinished(UUID instanceID, DataContainer dataContainer) {
		// Only the ID is forwarded; the data container here, and the error message, state and code
		// below, are not passed on.
		tcConnection.instanceStateChanged(instanceID);
	}

	@Override
	public void instanceFailed(UUID instanceID, DataContainer dataContainer, String errorMessage, String state,
			long errorCode) {
		tcConnection.instanceStateChanged(instanceID);
	}

	/**
	 * Auto-start notices are dropped, so they never trigger a state change on the connection.
	 */
	@Override
	public void autoStartPending(EBPInstanceReference activity, long terminationTime, QualifiedAgent agent,
			URI[] runtimeManager, boolean rtmResolved) {
	}

}
