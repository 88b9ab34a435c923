/*
 * Defines the contract a process manager uses to create, read, lock, update and delete process
 * instances and their status. Queries from templates to instances come in pairs: a variant that
 * returns a complete map per template ID and an iterator variant that yields the same results in
 * list batches. Each also has a form that takes an instance filter and an instance status filter.
 * The lock methods back the change locks that SQLProcessManager.init reloads through
 * getChangeLocks.
 */
package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.SerialisablePair;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The storage of the process instances and their status managed by a ProcessManager.
 */
public interface InstanceStorage {

	/**
	 * Creates an instance of the given template. The parent activity reference and the creation
	 * time are passed in by the caller.
	 */
	ExecutableInstance createInstance(UUID templateID, String instanceName, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentActivity, long creationTime) throws DataSourceException;

	/**
	 * Returns the persisted change locks, each instance ID mapped to the agent holding its lock.
	 */
	Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException;

	ExecutableInstance getInstance(UUID instanceID, boolean forChanges) throws DataSourceException;

	Set<UUID> getInstanceIdsForTemplate(UUID templateId, boolean recursively) throws DataSourceException;

	Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds, boolean recursively) throws DataSourceException;

	/**
	 * Iterator form of the query above; each step yields a list of ID pairs instead of one
	 * complete map.
	 */
	RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(UUID[] templateIds, boolean recursively) throws DataSourceException;

	/**
	 * The filtered forms may throw FilterNotSupportedException when this storage cannot evaluate a
	 * given filter.
	 */
	Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException;

	RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException;

	/**
	 * Returns instance references instead of bare IDs; the status provider is passed through for
	 * building them.
	 */
	Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider) throws DataSourceException;

	RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider) throws DataSourceException;

	Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException;

	RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException;

	InstanceReference getInstanceReference(UUID instanceID, TemplateStatusProvider statusProvider) throws DataSourceException;

	InstanceStatus getInstanceStatus(UUID instanceID, boolean forChanges) throws DataSourceException;

	UUID getLogicalInstanceID(UUID logID);

	/**
	 * Counterpart of unlockInstanceForChanging.
	 */
	int lockInstanceForChanging(UUID instanceID, QualifiedAgent lockingAgent) throws DataSourceException;

	int unlockInstanceForChanging(UUID instanceID) throws DataSourceException;

	void updateInstance(ExecutableInstance instance) throws DataSourceException;

	void updateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException;

	ChangeableInstance getInstanceChangeable(UUID instanceID) throws DataSourceException;

	/**
	 * Takes the template with replaced embedded parts alongside the changed instance and returns a
	 * UUID.
	 */
	UUID updateChangeableInstance(ChangeableInstance instance, Template embdReplacedTemplate) throws DataSourceException;

	/**
	 * Unlike the other writes, this may also throw DataConsistencyException.
	 */
	void removeInstanceData(Instance instance, QualifiedAgent agent) throws DataSourceException, DataConsistencyException;
}
