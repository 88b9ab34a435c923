/*
 * Extends the execution client service for clients whose activities run on a remote runtime
 * manager. It yields the remote GUI manager and, for each activity, the synchronous activity
 * starting paired with a flag telling whether a remote runtime manager owns it.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.RemoteGUIManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;

/**
 * Client service of clients executing activities with a remote runtime manager.
 */
public interface RemoteExecutionClientService extends ExecutionClientService
{
	RemoteGUIManager getRemoteGUIManager() throws ServiceNotKnownException;

	/**
	 * @return the synchronous activity starting for the activity and whether it belongs to a remote runtime manager.
	 */
	Pair<SynchronousActivityStarting, Boolean> getRemoteSynchronousActivityStarting(EBPInstanceReference activity) throws ServiceNotKnownException;
}
