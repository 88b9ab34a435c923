package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LockException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The part of the ProcessManager that manages the process instances: their creation, their storage and
 * their locks for execution and status changes.
 */
@ProxyAllow
public interface InstanceManager {

	/**
	 * Creates a new instance of the given (deployed) template. The new instance is locked for execution
	 * by the given session.
	 */
	ExecutableInstance createInstanceOf(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
			long creationTime) throws LockException, InvalidTemplateStateException;

	/**
	 * Creates a new instance of the given template as subprocess of the given activity. The new instance
	 * is locked for execution by the given session.
	 */
	ExecutableInstance createSubInstanceOf(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
			EBPInstanceReference parentActivity, long creationTime) throws LockException, InvalidTemplateStateException;

	/** @return The instance with the given ID (read only). */
	Instance getInstance(SessionToken session, UUID instanceID);

	/** @return The reference of the instance with the given ID. */
	InstanceReference getInstanceReference(SessionToken session, UUID instanceID);

	/** @return The ID of the instance that the given (log) instance ID belongs to. */
	UUID getLogicalInstanceID(SessionToken session, UUID logID);

	/** Returns the instance and locks it for execution by the given session. */
	ExecutableInstance getAndLockInstanceForExecution(SessionToken session, UUID instanceID) throws LockException;

	/** Stores the instance, which must be locked for execution by the given session. */
	void setExecutableInstance(SessionToken session, ExecutableInstance instance) throws LockException;

	/** Releases the execution lock of the instance. */
	void unlockExecutableInstance(SessionToken session, UUID instanceID) throws LockException;

	/** @return The agent holding the change lock of the instance or <code>null</code>. */
	QualifiedAgent getChangeLockingAgent(UUID instanceID);

	/**
	 * @return The instance as changeable instance; it must be locked for changes by the agent of the session (see
	 *         {@link #getAndLockInstanceStatus(SessionToken, UUID)}).
	 */
	ChangeableInstance getInstanceChangeable(SessionToken session, UUID instanceID) throws LockException;

	/**
	 * Stores the changed instance, which must be locked for changes by the agent of the session, with the given
	 * template; the templates embedded in that template become instantiable.
	 * 
	 * @param embdReplacedTemplate The (instance specific) template of the changed instance.
	 * @return The ID of the changed instance; its change lock moves with it.
	 */
	UUID updateChangeableInstance(SessionToken session, ChangeableInstance instance, Template embdReplacedTemplate)
			throws LockException;

	/** @return The status of the instance. */
	InstanceStatus getInstanceStatus(SessionToken session, UUID instanceID);

	/** Returns the status of the instance and locks it for changes by the given session. */
	InstanceStatus getAndLockInstanceStatus(SessionToken session, UUID instanceID) throws LockException;

	/** Stores the status, which must be locked by the given session, and releases the lock. */
	void setInstanceStatus(SessionToken session, InstanceStatus instanceStatus) throws LockException;

	/** Releases the status lock of the instance. */
	void unlockInstanceStatus(SessionToken session, UUID instanceID) throws LockException;

	/** Sets the execution status of the instance along with a comment. */
	void setExecutionStatus(SessionToken session, UUID instanceID, InstanceExecutionStatus executionStatus, String comment)
			throws LockException;

	/** @return The IDs of all instances of the given template. */
	Set<UUID> getAllInstanceIDsOf(SessionToken session, UUID templateID, boolean recursively);

	/**
	 * @param templateIDs The templates or <code>null</code> for all templates.
	 * @return The instance IDs per template ID matching the (optional) filters.
	 */
	Map<UUID, Set<UUID>> findInstanceIDsOf(SessionToken session, UUID[] templateIDs, boolean recursively, Filter instanceFilter,
			Filter instanceStatusFilter);

	/**
	 * @param templateIDs The templates or <code>null</code> for all templates.
	 * @return The instance references per template ID matching the (optional) filters.
	 */
	Map<UUID, Set<InstanceReference>> findInstanceRefsOf(SessionToken session, UUID[] templateIDs, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter);

	/** Like {@link #findInstanceRefsOf(SessionToken, UUID[], boolean, Filter, Filter)} as iterator. */
	RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator(SessionToken session, UUID[] templateIDs, boolean recursively,
			Filter instanceFilter, Filter instanceStatusFilter);

	/** @return The trees of the (sub) instances of the given root templates. */
	Collection<InstanceNode> getInstanceTreesOf(SessionToken session, UUID[] rootTemplateIDs, UUID[] templateIDs, Filter instanceFilter,
			Filter instanceStatusFilter);

	/**
	 * Archives the (finished) instance with its subinstances.
	 * 
	 * @return The IDs of the archived instances mapped to the IDs of their templates.
	 */
	Map<UUID, UUID> archiveInstance(SessionToken session, UUID instanceID)
			throws InvalidInstanceStateException, LockException, DataConsistencyException;
}
