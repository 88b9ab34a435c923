/*
 * Extends the event manager with the calls a handler needs to start process instances. A handler
 * can look up a template by ID or the latest template of a process type, build an instance data
 * container for a template, and start an instance from the template ID and the filled container.
 * Starting is done either in two steps or at once through createAndStartInstance.
 */
package de.bellero.adept2.core.eventmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.UUID;

/**
 * An event manager whose handlers start process instances.
 */
public interface InstanceStartEventManager extends EventManager {

	TemplateReference getTemplateReference(SessionToken session, UUID templateID);

	/**
	 * @param checkStarterRule whether the starter rule has to allow the event manager to start the template
	 * @return the latest instantiable template of the process type, null if there is none
	 */
	TemplateReference getLatestTemplateReference(SessionToken session, String processType, boolean checkStarterRule);

	/**
	 * The container is built for a template ID, so a caller fills it and passes it with that same
	 * ID to startInstance or createAndStartInstance.
	 */
	InstanceDataContainer createInstanceDataContainer(SessionToken session, UUID templateID);

	/**
	 * @return the IDs the instance control returns for the started instance, the instance ID first
	 */
	SerialisablePair<UUID, UUID> startInstance(SessionToken session, UUID templId, InstanceDataContainer dataContainer)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/**
	 * Creates and starts an instance in one call.
	 *
	 * @return the ID of the started instance
	 */
	UUID createAndStartInstance(SessionToken session, UUID templId, InstanceDataContainer dataContainer)
			throws InvalidTemplateStateException, InvalidDataContainerException;

}
