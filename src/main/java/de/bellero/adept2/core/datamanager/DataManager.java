/*
 * Entry point to instance data. Six accessor methods hand out the specialised access interfaces.
 * The remaining methods tell the data manager about instance start, change, termination and
 * archiving, and create new instance data containers.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import java.net.URI;
import java.util.UUID;

/**
 * The data manager stores the data values of the process instances (process aware and
 * unaware access, session states of activities, user defined types and their functions).
 */
@ProxyAllow
public interface DataManager extends ADEPT2Service {

	@ProxyFollow
	ProcessAwareAccess getProcessAwareAccess();

	@ProxyFollow
	ProcessUnawareAccess getProcessUnawareAccess();

	@ProxyFollow
	SessionStateManager getSessionStateManager();

	@ProxyFollow
	UDFExecution getUDFExecution();

	@ProxyFollow
	UDTManager getUDTManagement();

	@ProxyFollow
	DataMonitor getDataMonitor();

	void instanceStarted(SessionToken session, ExecutableInstance instance, DataContainer dataContainer);

	DataContainer retrieveInstanceDataContainer(SessionToken session, Instance instance);

	void instanceChanged(SessionToken session, Instance instance);

	/**
	 * Same as the overload above, but also hands over the data container that changed.
	 */
	void instanceChanged(SessionToken session, Instance instance, DataContainer changedDataContainer);

	void instanceTerminated(SessionToken session, ExecutableInstance instance, DataContainer dataContainer);

	void archiveInstance(SessionToken session, UUID instanceID);

	InstanceDataContainer createInstanceDataContainer(SessionToken session, Template template);

	/**
	 * Returns only URIs of the data log manager, not a service object.
	 */
	URI[] getDataLogManager(SessionToken session);

}
