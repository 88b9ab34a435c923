/*
 * Combines every client view into one interface and adds the lookups that need the client's
 * registry. These are factories for graphical, resource and runtime environment models, process
 * and execution managers found by instance ID, URIs or activity reference, and the configured
 * plug-ins. Several methods are declared in more than one parent with the same signature, among
 * them getProcessManager(UUID), getProcessModelFactory, getOrgModelManager and getUpdateManager.
 * One implementation serves all of them.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * The complete client service: all client views together with the access to the services, model factories
 * and plug-ins of the registry of the client.
 */
public interface ADEPT2ClientService
		extends AdministrationService, ModellingClientService, ActivityManagerService, WorklistClientService,
		LocalExecutionClientService, RemoteExecutionClientService, ServiceAccess, NameResolution, ModelViewerProvider
{
	ClientSessionFactory getActiveClientSessionFactory();

	GraphicalModelFactory getGraphicalModelFactory();

	ResourceModelFactory getResourceModelFactory();

	RuntimeEnvironmentFactory getRuntimeEnvironmentFactory();

	/**
	 * @return the process manager holding the instance.
	 */
	ProcessManager getProcessManager(UUID instanceID);

	/**
	 * Two lookups by instance ID: this one takes only the ID, while the overload below also takes
	 * an array of URIs.
	 */
	ProcessManager getProcessManagerForInstanceId(UUID instId);

	ProcessManager getProcessManagerForInstanceId(URI[] emUris, UUID instId);

	/**
	 * Execution manager and runtime manager views are resolved per activity instance reference, so
	 * each activity may be served by a different manager.
	 */
	ExecutionManager getExecutionManagerForActivity(EBPInstanceReference ebpInstanceReference);

	InstanceChanging getInstanceChanging();

	ResModelManager getResModelManager();

	ResModelExplorer getResModelExplorer();

	RuntimeService getRuntimeService();

	SynchronousActivityStarting getSynchronousActivityStarting(EBPInstanceReference activity);

	ExecutionControlManager getExecutionControlManager(EBPInstanceReference activity);

	/**
	 * Keys are plug-in type names and values are their Java types, as configured for the given
	 * session.
	 */
	Map<String, Class<?>> getConfiguredPluginTypes(SessionToken session);

	<T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType)
			throws ServiceNotKnownException;

	<T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType,
			String pluginInstanceName) throws ServiceNotKnownException;

	<T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType)
			throws ServiceNotKnownException;

	/**
	 * Resolution can fail with a ConfigurationException, which callers must handle.
	 */
	Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException;
}
