/*
 * Keeps templates, template status, instances, instance status, update and change locks, and the
 * links between them in in-memory maps, all guarded by one reentrant read-write lock. Readers take
 * the read lock and mutators the write lock, and because the lock is reentrant, public methods
 * call one another while holding it. createInstance links a new instance to its template in
 * instancesOf, to its log ID in logicalInstanceIDs and to a default status.
 * updateChangeableInstance re-keys those links, and removeInstanceData drops them. Modified
 * templates point to their base through baseTemplateIDs, which the template ID queries, the
 * instance ID queries and template removal all consult. Lists are also offered as remote iterators
 * over results built in memory, while every filtered query variant refuses with
 * FilterNotSupportedException.
 */
package de.bellero.adept2.core.processmanager.storage.transientstorage;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.tools.ExecutionModelTools;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.InstanceReferenceComparator;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link ProcessManagerStorage} implementation for transient data. This
 * {@link ProcessManagerStorage} implementation does not use a persistent data
 * store, hence, its data is only kept in memory.
 */
public class TransientStorage implements ProcessManagerStorage, TemplateStorage, InstanceStorage {
    /** Template attribute name for template's UUID */
    public static final String UA_TEMPLATE_UUID = "UUID";
    /** The logger of this class */
    protected final Logger logger;
    /** The service registry */
    protected final Registry registry;
    /** The factory for creating process models */
    protected final ProcessModelFactory pmf;
    /** The factory for creating executable instances */
    protected final ExecutionFactory ef;
    /** The initial alive time for remote iterators. */
    protected final long remItInitAliveTime;
    /** The extension for the alive time to prolong remote iterator's life. */
    protected final long remItAliveTimeExtension;
    /** The set of managed templates */
    protected final Map<UUID, Template> templates;
    /** The status data of all managed templates */
    protected final Map<UUID, TemplateStatus> allTemplateStatus;
    /** The managed instances's IDs per managed base templates */
    protected final Map<UUID, Set<UUID>> instancesOf;
    /** Parent template IDs of embedded templates */
    protected final Map<UUID, UUID> parentTemplates;
    /** Template update locks */
    protected final Map<UUID, QualifiedAgent> templateUpdateLocks;
    /** Template update lock counts */
    protected final Map<UUID, Integer> templateUpdateLockCount;
    /** Instance change locks */
    protected final Map<UUID, QualifiedAgent> instanceChangeLocks;
    /** Instance change lock counts */
    protected final Map<UUID, Integer> instanceChangeLockCount;
    /** The set of managed instances. */
    protected final Map<UUID, ExecutableInstance> instances;
    /** The instances' logical IDs to the physical IDs */
    protected final Map<UUID, UUID> logicalInstanceIDs;
    /** The status data of all managed instances. */
    protected final Map<UUID, InstanceStatus> allInstanceStatus;
    /** Mapping of modified template IDs to the IDs of base templates */
    protected final Map<UUID, UUID> baseTemplateIDs;
    /** The master lock for concurrency management */
    protected final ReentrantReadWriteLock lock;

    /**
     * Constructor for a new transient process storage object.
     * The created storage will immediately be ready for use.
     *
     * @param registry The service registry this storage will be running with.
     * @param logService The logging service to use.
     * @throws ServiceNotKnownException If it was not possible to get a required model factory.
     * @deprecated Use {@link #TransientStorage(Registry, long, long, LogService)} instead
     */
    @Deprecated(forRemoval = true, since = "15.0.0")
    public TransientStorage(Registry registry, LogService logService) throws ServiceNotKnownException {
        // Delegates with 80000 as both the initial alive time and its extension for the remote
        // iterators this storage hands out.
        this(registry, 80000, 80000, logService);
    }

    /**
     * Alternative constructor for a new transient process storage object.
     * The created storage will immediately be ready for use.
     *
     * @param registry The service registry this storage will be running with.
     * @param remItInitAliveTime The initial alive time for remote iterators.
     * @param remItAliveTimeExtension The extension for remote iterators' alive time.
     * @param logService The logging service to use.
     * @throws ServiceNotKnownException If it was not possible to get a required model factory.
     */
    public TransientStorage(Registry registry, long remItInitAliveTime, long remItAliveTimeExtension, LogService logService) throws ServiceNotKnownException {
        // Get logger
        this.logger = logService.getClassSpecificJulLogger(getClass());

        this.registry = registry;
        // Both factories are fetched from the registry here. A missing one ends construction with
        // ServiceNotKnownException, so a constructed storage always holds both pmf and ef.
        this.pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        this.ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        this.remItInitAliveTime = remItInitAliveTime;
        this.remItAliveTimeExtension = remItAliveTimeExtension;
        // Templates, template status, instancesOf and instance status use TreeMap, so iterating
        // their keys follows UUID order. The other maps are HashMaps and are only used for lookups
        // by key or by full scans.
        this.templates = new TreeMap<>();
        this.allTemplateStatus = new TreeMap<>();
        this.instancesOf = new TreeMap<>();
        this.parentTemplates = new HashMap<>();
        this.templateUpdateLocks = new HashMap<>();
        this.templateUpdateLockCount = new HashMap<>();
        this.instanceChangeLocks = new HashMap<>();
        this.instanceChangeLockCount = new HashMap<>();
        this.instances = new HashMap<>();
        this.logicalInstanceIDs = new HashMap<>();
        this.allInstanceStatus = new TreeMap<>();
        this.baseTemplateIDs = new HashMap<>();
        // A single lock covers every map. Because it is reentrant, a thread holding the write lock
        // may also take the read lock, which createInstance and updateChangeableInstance rely on
        // when they call getTemplate, getInstance or getInstanceStatus.
        this.lock = new ReentrantReadWriteLock();
    }

    @Override
    public InstanceStorage getInstanceStorage() {
        // The storage serves the instance role itself, so instance and template data share the
        // same maps and lock.
        return this;
    }

    @Override
    public TemplateStorage getTemplateStorage() {
        // The storage serves the template role itself, so checks that take both storages, such as
        // checkTemplateRemoval, see one object under one lock.
        return this;
    }

    @Override
    public void createTemplate(Template template, TemplateStatus templateStatus)
            throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Disallow creation of any changeables
            this.pmf.setCreateChangeable(false);

            // A clone is stored, so changes the caller later makes to its own template object do
            // not reach the stored copy. An existing template with the same ID is silently
            // replaced.
            this.templates.put(template.getID(), ProcessModelTools.cloneTemplate(template, this.pmf));

            // Without a status, getTemplateStatus and updateTemplateStatus reject this template ID
            // until a later createTemplate call stores a status for it.
            if (templateStatus != null) {
                // Template status is optional
                this.allTemplateStatus.put(template.getID(), templateStatus);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Set<UUID> getAllTemplateIDs(int kindMask) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            Set<UUID> ret = new TreeSet<>();

            // The comparison is unsigned, so a negative mask counts as very large and takes the
            // else branch, which returns every template ID. Any mask below 47 has each stored ID
            // tested one by one.
            if (Integer.compareUnsigned(kindMask, 47) < 0) {
                // Select templates individually
                for (UUID uuid : this.templates.keySet()) {
                    // A non-negative ID is only added when the mask is at least 32 (unsigned).
                    // With a smaller mask it is skipped, since the else-if below only handles
                    // negative IDs.
                    if (Integer.compareUnsigned(kindMask, 32) >= 0
                            && !UUIDTools.isNegative(uuid)) {

                        ret.add(uuid);
                    } else if (UUIDTools.isNegative(uuid)) {
                        // Exactly 15 takes every negative ID. Other masks are tested bit by bit:
                        // mask 3 adds a negative ID with no base mapping and one whose base is
                        // non-negative, and mask 40 adds every non-negative ID plus negative IDs
                        // whose recorded base is negative.
                        if (15 == kindMask) {
                            // All are included
                            ret.add(uuid);
                        } else {
                            // Evaluate kind based of going through base templates
                            if ((kindMask & 1) != 0
                                    && !this.baseTemplateIDs.containsKey(uuid)) {

                                ret.add(uuid);
                            }
                            if ((kindMask & 2) != 0
                                    && this.baseTemplateIDs.containsKey(uuid)
                                    && !UUIDTools.isNegative(this.baseTemplateIDs.get(uuid))) {

                                ret.add(uuid);
                            }
                            if ((kindMask & 8) != 0
                                    && this.baseTemplateIDs.containsKey(uuid)
                                    && UUIDTools.isNegative(this.baseTemplateIDs.get(uuid))) {

                                ret.add(uuid);
                            }
                        }
                    }
                }
            } else {
                // Access to all templates is needed
                ret.addAll(this.templates.keySet());
            }

            // The result is a TreeSet built in this call, so it is sorted by UUID and unaffected
            // by later map changes. It is wrapped read-only before being returned.
            return Collections.unmodifiableSet(ret);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<UUID>>
            getAllTemplateIDsIterator(int kindMask) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // getAllTemplateIDs re-enters the read lock already held here. The iterator is given
            // the finished set, so the lock is released as soon as the iterator has been built.
            return new MemoryBasedCopyingRemoteIterator<>(getAllTemplateIDs(kindMask),
                this.remItInitAliveTime, this.remItAliveTimeExtension, this.logger);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Template getTemplate(UUID templateID) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // An unknown ID raises IllegalArgumentException rather than returning null. For a
            // known ID, the stored template object itself is returned, not a clone.
            if (!this.templates.containsKey(templateID)) {
                throw new IllegalArgumentException(
                        String.format("Template with ID '%1$s' does not exist!", templateID));
            }
            return this.templates.get(templateID);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public TemplateReference
            getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            Template template = getTemplate(templateID);
            // The status comes from the supplied provider, not from allTemplateStatus, so this
            // method works for templates that have no stored status.
            TemplateStatus templateStatus = statusProvider.getTemplateStatus(template.getID());
            // Parameters the template reads become the input set and parameters it writes become
            // the output set. Each is copied into a new HashSet.
            Set<ProcessModelParameter> inputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.READ));
            Set<ProcessModelParameter> outputParameters = new HashSet<>(template.getParameters(ActivityConstants.AccessType.WRITE));

            // Each two-way status query is asked once with true and once with false, and both
            // answers are passed on in that order.
            return this.pmf.createTemplateReference(template.getID(), template.getProcessType(),
                    template.getVersion(), template.getName(), template.getDescription(),
                    template.getSupervisorAgent(), inputParameters, outputParameters,
                    template.getSupportedPlugins(), template.getPluginDatas(),
                    template.getUserAttributes(),
                    templateStatus.isTopLevelUsable(),
                    templateStatus.getUsageAsSubprocess(),
                    templateStatus.getBuildtimeState(),
                    templateStatus.isDerivable(),
                    templateStatus.isOutdated(true),
                    templateStatus.isOutdated(false),
                    templateStatus.isInstantiable(true),
                    templateStatus.isInstantiable(false),
                    templateStatus.areInstancesMigratableTo(true),
                    templateStatus.areInstancesMigratableTo(false),
                    templateStatus.areInstancesChangeable(true),
                    templateStatus.areInstancesChangeable(false));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Set<TemplateReference>
            getAllTemplateReferences(TemplateStatusProvider statusProvider) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            Set<TemplateReference> ret = null;
            // try-with-resources closes the iterator whether or not getAll succeeds.
            try (RemoteIterator<List<TemplateReference>> it =
                    getAllTemplateReferencesIterator(statusProvider)) {
                ret = new HashSet<>(it.getAll());
            } catch (IOException ioe) {
                // A failure while closing is only logged at INFO level and is not rethrown.
                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "There have been problems closing the template storage iterator"
                            + " of all template references. It may occupy resources.";
                    this.logger.log(Level.INFO, msg, ioe);
                }
            } catch (DataConsistencyException dce) {
                // Consistency errors raised by the iterator are logged as severe and rethrown
                // wrapped in DataSourceException, so callers only see the declared exception
                // types.
                String msg = "Failed when accessing the"
                        + " template storage iterator for retrieval of all"
                        + "template references.";
                this.logger.severe(msg);
                throw new DataSourceException(msg, dce);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<TemplateReference>>
            getAllTemplateReferencesIterator(TemplateStatusProvider statusProvider) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Only the template IDs selected by the NORMAL kind mask are turned into references.
            Set<UUID> allIDs = getAllTemplateIDs(TemplateManager.TemplateKind.NORMAL.getMask());
            // All references are built while the read lock is held, so they reflect one state of
            // the maps. The iterator is then given the finished list.
            Collection<TemplateReference> ret = new ArrayList<>(allIDs.size());

            for (UUID uuid : allIDs) {
                ret.add(getTemplateReference(uuid, statusProvider));
            }

            return new MemoryBasedCopyingRemoteIterator<>(ret, this.remItInitAliveTime,
                this.remItAliveTimeExtension, this.logger);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // An unknown template ID, or one stored without a status, raises
            // IllegalArgumentException.
            if (!this.allTemplateStatus.containsKey(templateID)) {
                throw new IllegalArgumentException(String.format("Template with ID '%s' does not exist.", templateID));
            }
            TemplateStatus ret = this.allTemplateStatus.get(templateID);
            // With forChanges, a clone is returned, so edits stay local until they are passed to
            // updateTemplateStatus. Otherwise the stored object itself is returned.
            if (forChanges) {
                ret = ProcessModelTools.cloneTemplateStatus(ret, this.pmf);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void updateTemplateStatus(TemplateStatus templateStatus)
            throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Only an existing status can be replaced. A status for a template ID with no stored
            // status is rejected rather than added.
            if (!this.allTemplateStatus.containsKey(templateStatus.getTemplateID())) {
                throw new IllegalArgumentException(
                        String.format("Template with ID '%s' does not exist.", templateStatus.getTemplateID()));
            }
            this.allTemplateStatus.put(templateStatus.getTemplateID(), templateStatus);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID parentID)
            throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Each embedded template keeps a single parent, so a second call for the same embedded
            // ID overwrites the earlier parent.
            this.parentTemplates.put(embeddedID, parentID);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Returns null when no parent was recorded. removeTemplateData uses that null to
            // decide whether a template's status is removed.
            return this.parentTemplates.get(embeddedID);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent) throws DataSourceException {
        // The first lock on an ID returns 1, and each further lock adds one, so two calls return 1
        // and then 2. The recorded agent is always replaced by the latest caller, whichever agent
        // that is.
        int ret = 1;
        this.lock.writeLock().lock();
        try {
            if (this.templateUpdateLocks.containsKey(templateID)) {
                // Another lock exists
                ret = this.templateUpdateLockCount.get(templateID);
                ret++;
            }

            this.templateUpdateLocks.put(templateID, lockingAgent);
            this.templateUpdateLockCount.put(templateID, ret);
        } finally {
            this.lock.writeLock().unlock();
        }
        return ret;
    }

    @Override
    public int unlockTemplateForUpdates(UUID templateID) throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // The template must currently be locked, since the count is unboxed from the map. The
            // count goes down by one: 2 becomes 1 and the agent stays, while at 0 both the count
            // and the agent entry are removed and 0 is returned.
            int ret = this.templateUpdateLockCount.get(templateID);
            ret--;
            if (ret > 0) {
                this.templateUpdateLockCount.put(templateID, ret);
            } else {
                this.templateUpdateLockCount.remove(templateID);
                this.templateUpdateLocks.remove(templateID);
            }

            return ret;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // A copy is returned, so callers can iterate it without holding the lock and cannot
            // alter the lock table.
            return new HashMap<>(this.templateUpdateLocks);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void removeTemplateData(Template template, QualifiedAgent agent, boolean instanceSpecific) throws
            DataSourceException, DataConsistencyException {
        this.lock.writeLock().lock();
        try {
            // The shared checks run first under the write lock, so nothing is removed if they
            // throw.
            ProcessManagerStorageTools.checkTemplateRemoval(template, agent, getTemplateStorage(),
                getInstanceStorage(), instanceSpecific);

            final UUID templateID = template.getID();

            // A template cannot be removed while any other template's baseTemplateIDs entry points
            // to it. An entry mapping an ID to itself does not count as a dependent.
            for (Map.Entry<UUID, UUID> baseID : this.baseTemplateIDs.entrySet()) {
                if (baseID.getValue().equals(templateID) && !baseID.getKey().equals(templateID)) {
                    String msg = String.format("Cannot remove data of template "
                            + "'%s' since there are modified templates based "
                            + "on it. One of these is '%s'. Aborting removal.",
                        templateID, baseID.getKey());
                    throw new DataConsistencyException(msg);
                }
            }

            // Remove the status only if this is a base template without parent
            boolean removeStatus =
                    (getBaseTemplateID(templateID).equals(templateID) && getParentTemplateID(templateID) == null);

            // removeStatus has to be computed before these removals, because getBaseTemplateID and
            // getParentTemplateID read the very maps cleared here. Computing it afterwards would
            // make every template look like a base template without a parent.
            this.parentTemplates.remove(templateID);
            this.baseTemplateIDs.remove(templateID);
            this.instancesOf.remove(templateID);
            // A parentless template with no base mapping loses its status entry. A modified
            // template, or an embedded one with a recorded parent, keeps it.
            if (removeStatus) {
                this.allTemplateStatus.remove(templateID);
            }
            this.templates.remove(templateID);

        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public ExecutableInstance createInstance(UUID templateID, String instanceName,
            QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
            EBPInstanceReference parentActivity, long creationTime) throws DataSourceException {

        ExecutableInstance instance;

        this.lock.writeLock().lock();
        try {

            // getTemplate throws for an unknown template ID before any UUID is generated or any
            // map is changed.
            Template template = getTemplate(templateID);

            // The physical ID is a positive UUID and the log ID a random one. logicalInstanceIDs
            // maps the log ID back to this physical ID.
            UUID instanceID = UUIDTools.createPositiveUUID();
            UUID logID = UUIDTools.createRandomUUID();

            instance = this.ef.createExecutableInstance(instanceID, logID, instanceName, templateID, template, supervisorAgent,
                    initiatorAgent, parentActivity, creationTime);

            // A template's set in instancesOf is created on its first instance. It is a TreeSet,
            // so its instance IDs are kept sorted.
            Set<UUID> instanceSet = this.instancesOf.get(templateID);
            if (instanceSet == null) {
                instanceSet = new TreeSet<>();
                this.instancesOf.put(templateID, instanceSet);
            }
            instanceSet.add(instance.getID());

            this.instances.put(instance.getID(), instance);
            this.logicalInstanceIDs.put(instance.getLogID(), instance.getID());

            // Each new instance starts with the default status from the shared tools, so
            // getInstanceStatus works for it at once.
            InstanceStatus defaultIS = ProcessManagerStorageTools
                    .getDefaultInstanceStatus(instance.getID(), this.registry);
            this.allInstanceStatus.put(instance.getID(), defaultIS);


        } finally {
            this.lock.writeLock().unlock();
        }

        // The returned object is the one now held in instances, not a copy.
        return instance;
    }

    @Override
    public UUID getLogicalInstanceID(UUID logID) {
        this.lock.readLock().lock();
        try {
            // Resolves a log ID to the current physical instance ID. An unknown log ID is logged
            // as a warning and then rejected with IllegalArgumentException.
            if (!this.logicalInstanceIDs.containsKey(logID)) {
                String message = String.format("Instance with logical ID '%s' not known.", logID);
                this.logger.warning(message);
                throw new IllegalArgumentException(message);
            }
            return this.logicalInstanceIDs.get(logID);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public ExecutableInstance getInstance(UUID instanceID, boolean forChanges) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            if (!this.instances.containsKey(instanceID)) {
                throw new IllegalArgumentException(
                        String.format("Instance with ID '%1$s' does not exist!", instanceID));
            }

            // Without forChanges, the stored object itself is returned, so anything the caller
            // changes on it acts directly on the held instance.
            ExecutableInstance ret = this.instances.get(instanceID);

            if (forChanges) {
                // Changes must not be propagated to the stored object
                ret = ExecutionModelTools.cloneExecutableInstance(ret, false, this.ef, null);
            }

            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public InstanceReference
            getInstanceReference(UUID instanceID, TemplateStatusProvider statusProvider) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // The uncloned instance and status are used here because this method only reads them.
            ExecutableInstance instance = getInstance(instanceID, false);
            InstanceStatus instanceStatus = getInstanceStatus(instanceID, false);
            // The template reference is built from the instance's own template ID, while the base
            // template ID is passed to the factory separately.
            TemplateReference templateRef =
                    getTemplateReference(instance.getTemplate().getID(), statusProvider);

            // get parent instance ID
            UUID parentInstanceID = null;
            // An instance without a parent EBP reference gets a null parent instance ID.
            if (instance.getParentEBPReference() != null) {
                parentInstanceID = instance.getParentEBPReference().getInstanceID();
            }

            return this.pmf.createInstanceReference(instance.getID(), instance.getLogID(), instance.getName(),
                    instance.isModified(), instance.getBaseTemplateID(), templateRef,
                    instance.getSupervisorAgent(), instance.getInitiatorAgent(),
                    instance.getCreationTime(), parentInstanceID, instanceStatus.getExecutionStatus(),
                    instance.getSupportedPlugins(), instance.getPluginDatas(),
                    instance.getUserAttributes());
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public ChangeableInstance getInstanceChangeable(UUID instanceID) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            if (!this.instances.containsKey(instanceID)) {
                throw new IllegalArgumentException(
                        String.format("Instance with ID '%1$s' does not exist!", instanceID));
            }

            ExecutableInstance exec = this.instances.get(instanceID);
            // The conversion is left to the shared tools, and the stored executable object is
            // passed in directly.
            return ProcessManagerStorageTools
                .executableToChangeableInstance(exec, this.registry);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Set<UUID> getInstanceIdsForTemplate(UUID templateId, boolean recursively) {
        this.lock.readLock().lock();
        try {
            // Checking data consistency and error handling
            if (!this.templates.containsKey(templateId)) {
                throw new IllegalArgumentException(
                        String.format("Template with ID '%1$s' does not exist!", templateId));
            }

            // Getting the result
            Set<UUID> ret;
            // Three cases apply. IDs registered directly under the template are copied. A template
            // with a base mapping is searched among its base template's instances. Anything else
            // yields an empty set.
            if (!this.instancesOf.containsKey(templateId)) {
                // There are no instances registered directly for this template
                UUID baseTemplateID = this.baseTemplateIDs.get(templateId);
                if (baseTemplateID != null) {
                    ret = new HashSet<>(1);
                    // Modified template: search the instances of its base template
                    for (UUID instanceID : this.instancesOf.get(baseTemplateID)) {
                        if (templateId.equals(this.instances.get(instanceID).getTemplate().getID())) {
                            ret.add(instanceID);
                            break;
                        }
                    }
                } else {
                    ret = new HashSet<>();
                }
            } else {
                // There are instances of this template
                ret = new HashSet<>(this.instancesOf.get(templateId));
            }

            // Performs a breadth-first walk over child templates found by ProcessModelTools. All
            // instance IDs go into the one result set, so an ID reached twice is kept only once.
            if (recursively) {
                UUID child = templateId;
                Template childTemplate = this.templates.get(child);
                Queue<UUID> children = new LinkedList<>();
                children.addAll(ProcessModelTools.getDirectChildTemplates(childTemplate, true));

                while (!children.isEmpty()) {
                    // Retrieve child template
                    child = children.poll();
                    // A child with a base mapping is handled like the modified-template case above
                    // and searches only its base template's instances. Otherwise, the child's
                    // direct instancesOf entry is added if it exists.
                    if (this.baseTemplateIDs.containsKey(child)) {
                        UUID baseTemplateID = this.baseTemplateIDs.get(child);
                        if (baseTemplateID != null) {
                            // Modified template: search the instances of its base template
                            for (UUID instanceID : this.instancesOf.get(baseTemplateID)) {
                                if (child.equals(this.instances.get(instanceID).getTemplate().getID())) {
                                    ret.add(instanceID);
                                    break;
                                }
                            }
                        }
                    } else if (this.instancesOf.containsKey(child)) {
                        ret.addAll(this.instancesOf.get(child));
                    }
                    // Queueing each child's own children keeps the walk going until no template
                    // yields further children.
                    childTemplate = this.templates.get(child);
                    children.addAll(ProcessModelTools.getDirectChildTemplates(childTemplate, true));
                }
                return ret;
            } else {
                // Return the current result
                return ret;
            }
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds,
            boolean recursively) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Verifying the input
            ArgChecks.noNulls(templateIds, "templateIds");

            // Go through parameter
            Map<UUID, Set<UUID>> ret = new HashMap<>();
            // Each template ID becomes one key. A repeated ID in the array is looked up again and
            // simply replaces its own entry with an equal set.
            for (UUID templateId : templateIds) {
                Set<UUID> instIDs = getInstanceIdsForTemplate(templateId, recursively);
                ret.put(templateId, instIDs);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>>
            getInstanceIdsForTemplatesIterator(UUID[] templateIds, boolean recursively)
                    throws DataSourceException {
        // This method takes no lock of its own. getInstanceIdsForTemplates takes and releases the
        // read lock, and the code below only works on the map it returns.
        Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates(templateIds, recursively);

        // Transform result to needed format
        List<SerialisablePair<UUID, UUID>> ret = new ArrayList<>(instIDs.size());
        List<UUID> templIDs = new ArrayList<>(instIDs.keySet());
        // Pairs are ordered by template ID. Within one template, instance order follows HashSet
        // iteration and is not sorted.
        Collections.sort(templIDs);
        for (UUID templID : templIDs) {
            for (UUID instID : instIDs.get(templID)) {
                // Each pair is (template ID, instance ID), so an instance reached from several
                // requested templates appears once for each of them.
                ret.add(new SerialisablePair<>(templID, instID));
            }
        }

        // Provide remote iterator
        return new MemoryBasedCopyingRemoteIterator<SerialisablePair<UUID, UUID>>(ret,
            this.remItInitAliveTime, this.remItAliveTimeExtension, this.logger);
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds, boolean recursively,
            Filter instanceFilter,
            Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException {
        // Filtering is never done here. Callers must use the unfiltered variant and apply the
        // filter to its result themselves.
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>>
            getInstanceIdsForTemplatesIterator(
                    UUID[] templateIds, boolean recursively,
                    Filter instanceFilter, Filter instanceStatusFilter)
                            throws FilterNotSupportedException, DataSourceException {
        // Always throws, like the map-returning filtered variant.
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public Map<UUID, Set<InstanceReference>>
            getInstanceRefsForTemplates(UUID[] templateIds,
                    boolean recursively, TemplateStatusProvider statusProvider)
                            throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // Get instance IDs
            Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates(templateIds, recursively);

            // Transform them to the needed format
            Map<UUID, Set<InstanceReference>> ret = new HashMap<>(instIDs.size());

            // Each instance ID is turned into a full reference while the read lock is held. The
            // result keeps one set per requested template ID.
            for (Map.Entry<UUID, Set<UUID>> templID : instIDs.entrySet()) {
                Set<InstanceReference> refs = new HashSet<>(templID.getValue().size());
                for (UUID instID : templID.getValue()) {
                    refs.add(getInstanceReference(instID, statusProvider));
                }
                ret.put(templID.getKey(), refs);
            }

            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(
            UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider)
                    throws DataSourceException {
        // Get instance references
        Map<UUID, Set<InstanceReference>> instRefs =
                getInstanceRefsForTemplates(templateIds, recursively, statusProvider);

        // Collect in a list for sorting
        List<InstanceReference> ret = new ArrayList<>(instRefs.size());
        // The groups are flattened, so an instance listed under several templates yields one
        // reference per template. The list is then sorted with InstanceReferenceComparator.
        for (Set<InstanceReference> insts : instRefs.values()) {
            ret.addAll(insts);
        }

        // Doing sorting
        Collections.sort(ret, new InstanceReferenceComparator());

        // Provide remote iterator
        return new MemoryBasedCopyingRemoteIterator<>(
            ret, this.remItInitAliveTime, this.remItAliveTimeExtension, this.logger);
    }

    @Override
    public Map<UUID, Set<InstanceReference>>
            getInstanceRefsForTemplates(
                    UUID[] templateIds, boolean recursively, TemplateStatusProvider statusProvider,
                    Filter instanceFilter, Filter instanceStatusFilter)
                            throws FilterNotSupportedException, DataSourceException {
        // Always throws, since this storage does not support filtering.
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public RemoteIterator<List<InstanceReference>>
            getInstanceRefsForTemplatesIterator(
                    UUID[] templateIDs, boolean recursively,
                    TemplateStatusProvider statusProvider, Filter instanceFilter,
                    Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException {
        // Always throws, since this storage does not support filtering.
        String msg = "Transient storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public void updateInstance(
            ExecutableInstance instance) throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Only known IDs can be updated, so this method never adds an instance.
            if (!this.instances.containsKey(instance.getID())) {
                String message = String.format("Instance object with ID '%s' not known", instance.getID());
                this.logger.warning(message);
                throw new IllegalArgumentException(message);
            }
            // The passed object itself becomes the stored instance, replacing the previous one.
            this.instances.put(instance.getID(), instance);

            // A tracking instance has its changed properties cleared only after it has been
            // stored, so its next set of changes starts empty.
            if (instance instanceof ExecutableInstancePropertyTracker) {
                ExecutableInstancePropertyTracker tracker = (ExecutableInstancePropertyTracker) instance;
                tracker.clearChangedProperties();
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public UUID updateChangeableInstance(ChangeableInstance origInstance,
            Template embdReplacedTemplate) throws DataSourceException {
        ChangeableInstance instance = origInstance;

        UUID newInstanceID;

        this.lock.writeLock().lock();
        try {
            // Check if instance exists
            if (!this.instances.containsKey(instance.getID())) {
                String msg = "Instance object with ID '%s' not known";
                throw new IllegalArgumentException(String.format(msg, instance.getID()));
            }

            // Store base template ID for later update
            UUID baseTemplateID = instance.getBaseTemplateID();

            // Apply the changed values to the instance
            UUID oldInstanceID = instance.getID();
            // The base template ID is captured before changeInstanceValues replaces the instance
            // variable, because the instancesOf update below is keyed by it.
            newInstanceID = oldInstanceID;
            // The replacement template is cloned before it is handed to changeInstanceValues.
            embdReplacedTemplate = ProcessModelTools.cloneTemplate(embdReplacedTemplate, this.pmf);
            instance = ProcessManagerStorageTools.changeInstanceValues(instance,
                newInstanceID, embdReplacedTemplate, this.registry);
            // The ID is read back from the changed instance, and every map below is re-keyed from
            // oldInstanceID to this value.
            newInstanceID = instance.getID();

            // Update instance data
            ExecutableInstance execNew = this.ef.createExecutableInstance(instance,
                getInstance(oldInstanceID, false));

            // Update instance status
            InstanceStatus status = getInstanceStatus(oldInstanceID, false);
            // The shared tools carry the stored status over to the new instance ID.
            status = ProcessManagerStorageTools.changeInstanceStatusValues(status,
                newInstanceID, this.registry);

            // Store changes
            this.instances.remove(oldInstanceID);
            this.instances.put(newInstanceID, execNew);
            // The log ID is pointed at the new physical ID, so getLogicalInstanceID resolves to it
            // from now on.
            this.logicalInstanceIDs.put(execNew.getLogID(), newInstanceID);
            this.instancesOf.get(baseTemplateID).remove(oldInstanceID);
            this.instancesOf.get(baseTemplateID).add(newInstanceID);

            this.allInstanceStatus.remove(oldInstanceID);
            this.allInstanceStatus.put(newInstanceID, status);

            // For a modified instance, its template is recorded as based on the instance's base
            // template and is stored under its own ID. getInstanceIdsForTemplate later finds the
            // instance through this mapping.
            if (instance.isModified()) {
                this.baseTemplateIDs.put(instance.getTemplate().getID(), instance.getBaseTemplateID());
                this.templates.put(instance.getTemplate().getID(), instance.getTemplate());
            }
        } finally {
            this.lock.writeLock().unlock();
        }
        return newInstanceID;
    }

    @Override
    public InstanceStatus getInstanceStatus(UUID instanceID, boolean forChanges) throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // An unknown instance ID raises IllegalArgumentException.
            if (!this.allInstanceStatus.containsKey(instanceID)) {
                throw new IllegalArgumentException(String.format("Instance with ID '%s' does not exist.", instanceID));
            }
            InstanceStatus ret = this.allInstanceStatus.get(instanceID);
            // With forChanges, a clone is returned for editing and later updateInstanceStatus.
            // Otherwise the stored status object itself is returned.
            if (forChanges) {
                ret = ProcessModelTools.cloneInstanceStatus(ret, this.pmf);
            }
            return ret;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void updateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // Only the status of a known instance is replaced. createInstance is what adds the
            // first status for an instance.
            if (!this.allInstanceStatus.containsKey(instanceStatus.getInstanceID())) {
                throw new IllegalArgumentException(
                        String.format("Instance with ID '%s' does not exist.", instanceStatus.getInstanceID()));
            }
            this.allInstanceStatus.put(instanceStatus.getInstanceID(), instanceStatus);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public int lockInstanceForChanging(UUID instanceID, QualifiedAgent lockingAgent)
            throws DataSourceException {
        // Counting works as for template update locks: 1 on the first lock, one more on each
        // further lock, and the latest caller is recorded as the agent.
        int ret = 1;
        this.lock.writeLock().lock();
        try {
            if (this.instanceChangeLocks.containsKey(instanceID)) {
                // A lock exists
                ret = this.instanceChangeLockCount.get(instanceID);
                ret++;
            }

            this.instanceChangeLocks.put(instanceID, lockingAgent);
            this.instanceChangeLockCount.put(instanceID, ret);

        } finally {
            this.lock.writeLock().unlock();
        }
        return ret;
    }

    @Override
    public int unlockInstanceForChanging(UUID instanceID) throws DataSourceException {
        this.lock.writeLock().lock();
        try {
            // The instance must currently be locked, since the count is unboxed from the map. At
            // 0, both the count and the agent entry are removed.
            int ret = this.instanceChangeLockCount.get(instanceID);
            ret--;
            if (ret > 0) {
                this.instanceChangeLockCount.put(instanceID, ret);
            } else {
                this.instanceChangeLockCount.remove(instanceID);
                this.instanceChangeLocks.remove(instanceID);
            }

            return ret;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException {
        this.lock.readLock().lock();
        try {
            // A copy is returned, so callers can iterate it without holding the lock and cannot
            // alter the lock table.
            return new HashMap<>(this.instanceChangeLocks);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Override
    public void removeInstanceData(Instance instance, QualifiedAgent agent) throws
            DataSourceException, DataConsistencyException {
        this.lock.writeLock().lock();
        try {
            // The shared checks run first, so nothing is removed if they throw.
            ProcessManagerStorageTools.checkInstanceRemoval(instance, agent, getInstanceStorage());

            UUID instanceID = instance.getID();

            this.allInstanceStatus.remove(instanceID);

            // logicalInstanceIDs is keyed by log ID, so matching entries are found by their value.
            // Removing through the iterator avoids ConcurrentModificationException and drops every
            // log ID that points at this instance.
            Iterator<Map.Entry<UUID, UUID>> iterator = this.logicalInstanceIDs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, UUID> logicalInstanceID = iterator.next();
                if (instanceID.equals(logicalInstanceID.getValue())) {
                    iterator.remove();
                }
            }

            // The instance ID is removed from the set held under the instance's base template ID.
            Set<UUID> instanceIDs = this.instancesOf.get(instance.getBaseTemplateID());
            instanceIDs.remove(instanceID);

            this.instances.remove(instanceID);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public UUID getBaseTemplateID(UUID templateID) throws DataSourceException {
        // An ID without a baseTemplateIDs entry is its own base. For example, a modified template
        // M mapped to B returns B, while B itself returns B.
        UUID ret = templateID;

        if (this.baseTemplateIDs.containsKey(templateID)) {
            ret = this.baseTemplateIDs.get(templateID);
        }

        return ret;
    }
}
