/*
 * Gives worklist clients the server-side managers and model factories they work with, all reached
 * through this one client service. Process managers can be asked for in general or for the one
 * holding a given instance.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;

import java.util.UUID;

/**
 * Client service of worklist clients.
 */
public interface WorklistClientService extends ClientService
{
	WorklistManager getWorklistManager();

	WorklistModelFactory getWorklistModelFactory();

	ExecutionFactory getExecutionFactory();

	InstanceControl getInstanceControl();

	/**
	 * Takes no instance ID; the overload below picks the process manager holding a given instance.
	 */
	ProcessManager getProcessManager();

	/**
	 * @return the process manager holding the instance.
	 */
	ProcessManager getProcessManager(UUID instanceID);

	RuntimeManager getRuntimeManager();

	OrgModelManager getOrgModelManager();
}
