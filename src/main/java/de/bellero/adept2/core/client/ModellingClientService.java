/*
 * Gives modelling clients the process manager, the process model factory, the process check
 * service for checking templates, and the update manager.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

/**
 * Client service of modelling clients (process template editor, ...).
 */
public interface ModellingClientService extends ClientService
{
	ProcessManager getProcessManager();

	ProcessModelFactory getProcessModelFactory();

	ProcessCheckService getProcessChecks();

	UpdateManager getUpdateManager();
}
