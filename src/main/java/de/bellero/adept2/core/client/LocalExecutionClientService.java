/*
 * Adds what clients with their own runtime manager use: activity starting per instance reference,
 * the GUI manager, the URIs of the auto-started runtime manager, the execution history, and a
 * process manager lookup.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

import java.net.URI;
import java.util.UUID;

/**
 * Client service of clients executing activities with their own runtime manager and GUI manager.
 */
public interface LocalExecutionClientService extends ExecutionClientService
{
	ActivityStarting getActivityStarting(EBPInstanceReference activity);

	GUIManager getGUIManager();

	/**
	 * @return the URIs of the runtime manager started automatically for the client.
	 */
	URI[] getAutoStartRuntimeManager();

	ExecutionHistory getExecutionHistory();

	ProcessModelFactory getProcessModelFactory();

	/**
	 * Looks up by an instance log ID together with an array of URIs, unlike the lookups by
	 * instance ID.
	 */
	ProcessManager getProcessManagerForInstanceLogId(URI[] emUris, UUID instLogId);
}
