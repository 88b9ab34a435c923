/*
 * Gives activity repository clients the repository, the factories for activity and process models,
 * and the organisational model manager.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

/**
 * Client service of the activity repository clients (activity repository editor and browser, ...).
 */
public interface ActivityManagerService extends ClientService
{
	ActivityRepository getActivityRepository();

	ActivityModelFactory getActivityModelFactory();

	ProcessModelFactory getProcessModelFactory();

	OrgModelManager getOrgModelManager();
}
