/*
 * Groups what administration clients use: the process, repository, execution, organisational
 * model, init tab and update managers, the image renderers, and four capability checks. The checks
 * vary in two ways: whether one or all of the given capabilities are needed, and whether the
 * session's agent or its top-level agent is checked. Every check can fail with
 * SecurityTokenIntegrityException.
 */
package de.bellero.adept2.core.client;

import java.util.UUID;

import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

/**
 * Client service of administration clients (monitor, server console, ...): access to the process,
 * execution and organisational model management and the capabilities of the logged on agents.
 */
public interface AdministrationService extends ClientService
{
	/**
	 * Has two forms, one without an argument and one for the instance with the given ID. The UUID
	 * form is also declared in ADEPT2ClientService with the same signature.
	 */
	ProcessManager getProcessManager();

	ProcessManager getProcessManager(UUID instanceID);

	ProcessRepository getProcessRepository();

	ProcessModelFactory getProcessModelFactory();

	ExecutionManager getExecutionManager();

	InstanceControl getInstanceControl();

	/**
	 * Activity control is obtained per activity instance reference, unlike the instance-wide
	 * InstanceControl above.
	 */
	ActivityExecutionControl getActivityExecutionControl(EBPInstanceReference activity);

	OrgModelManager getOrgModelManager();

	InitTabManager getInitTabManager();

	InitTabFactory getInitTabFactory();

	UpdateManager getUpdateManager();

	/**
	 * The full and the simple renderer have separate getters, so a client can use either one
	 * without the other.
	 */
	ProcessImageRenderer getProcessImageRenderer();

	SimpleProcessImageRenderer getSimpleProcessImageRenderer();

	/**
	 * @return whether the agent of the session has at least one of the capabilities.
	 */
	boolean hasOneCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * @return whether the top-level agent of the session has at least one of the capabilities.
	 */
	boolean hasOneTopLevelCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * @return whether the agent of the session has all of the capabilities.
	 */
	boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * @return whether the top-level agent of the session has all of the capabilities.
	 */
	boolean hasAllTopLevelCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;
}
