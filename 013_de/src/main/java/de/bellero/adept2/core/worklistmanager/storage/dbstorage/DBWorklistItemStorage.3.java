package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.ChangeType;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.Adept2EbpRefProperties;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Database-backed worklist item storage that keeps several in-memory maps in step with the tables.
 */
public class DBWorklistItemStorage implements WorklistItemStorage {

    protected final Logger logger;

    private final ReentrantReadWriteLock worklistItemsLock;

    /**
     * Known item IDs, checked by getNextWorklistItemID to avoid reusing an ID.
     */
    protected Set<UUID> itemIDs;

    /**
     * Item ID to instance reference. This is the inverse of worklistItemIDs.
     */
    protected final Map<UUID, EBPInstanceReference> ebpInstances;

    protected final Map<EBPInstanceReference, UUID> worklistItemIDs;

    protected final Map<UUID, InternalWorklistItem> worklistItems;

    // Pair: (groupName, groupExecutionContext)
    protected final Map<Pair<String, String>, UUID> groupIds;

    /**
     * Group ID to (group name, group execution context). This is the inverse of groupIds.
     */
    protected final Map<UUID, Pair<String, String>> groupDetails;

    /**
     * Group ID to its items, keyed by worklist ID.
     */
    protected final Map<UUID, Map<UUID, InternalWorklistItem>> groups;

    /**
     * An item's group ID to the items that carry it.
     */
    protected final Map<UUID, Set<InternalWorklistItem>> groupItems;

    protected final WorklistModelFactory wlm;

    protected final ThreadTxManager txMgr;

    protected final DBWorklistManagerStorage worklistManagerStorage;

    /**
     * Returns the cached item if there is one. Otherwise it loads the item in a transaction and
     * caches it.
     */
    protected InternalWorklistItem getInternalWorklistItem(UUID worklistItemID) throws DataSourceException {

        ExtendedConnection con = null;
        InternalWorklistItem item = worklistItems.get(worklistItemID);

        if (item != null)
            return item;

        try {
            con = txMgr.startTransaction(true);

            try {
                PreparedStatement stmt = null;
                ResultSet rs = null;
                InternalWorklistItem worklistItem = null;
                try {
                    // UUIDs are stored as two longs: idH holds the most significant bits and idL
                    // the least significant. The outer join also returns items without an activity
                    // row.
                    stmt = con.prepareStatement("SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI LEFT OUTER JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL WHERE WLI.idH = ? AND WLI.idL = ?");
                    stmt.setFetchSize(2);
                    stmt.setLong(1, worklistItemID.getMostSignificantBits());
                    stmt.setLong(2, worklistItemID.getLeastSignificantBits());

                    rs = stmt.executeQuery();

                    worklistItem = getWorklistItemFromResultSet(worklistItemID, rs, con);

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                } catch (SQLException ex) {
                    throw new DataSourceException(ex);
                } finally {
                    txMgr.closeQuietly(rs, stmt);
                }

                item = worklistItem;

                txMgr.finishTransaction();
            } finally {
                txMgr.closeTransaction();
            }
        } catch (SQLException e) {
            String msg = "Cannot retrieve the worklist item. An error in the database occurred.";
            throw new DataSourceException(msg, e);
        }

        // A null item is returned unchanged and is not cached.
        createWorklistItemCacheEntry(item, null);
        return item;
    }

    /**
     * Registers the item in every cache map that fits its reference type. A null item is ignored.
     */
    protected void createWorklistItemCacheEntry(InternalWorklistItem worklistItem, UUID worklistId) {

        if (worklistItem == null) {
            return;
        }
        UUID itemID = worklistItem.getID();

        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
            // ebpInstances and worklistItemIDs are kept as inverses of each other.
            ADEPT2EBPReference ref = (ADEPT2EBPReference) worklistItem.getActivityReference();
            ebpInstances.put(itemID, ref);
            worklistItemIDs.put(ref, itemID);

        } else if (worklistItem.getActivityReference() instanceof TLPInstanceReference) {
            final TLPInstanceReference tlpIR = (TLPInstanceReference) worklistItem.getActivityReference();
            final EBPType type = EBPType.TLPI;
            final UUID instanceId = tlpIR.getInstanceID();
            final UUID instanceLogId = tlpIR.getInstanceLogId();
            final UUID baseTemplateId = tlpIR.getBaseTemplateID();
            // A top-level process instance has no node, so node ID and iteration are both set to
            // Integer.MIN_VALUE. This builds an instance reference that serves as the cache key
            // for the item.
            final int nodeId = Integer.MIN_VALUE;
            final int nodeIteration = Integer.MIN_VALUE;
            final URI[] executionManagerUris = tlpIR.getExecutionManagerURIs();
            EBPInstanceReference ref = wlm.createEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId,
                    nodeId, nodeIteration, executionManagerUris);
            ebpInstances.put(itemID, ref);
            worklistItemIDs.put(ref, itemID);

        } else if (worklistItem.getActivityReference() instanceof ActivityGroupReference) {
            ActivityGroupReference agr = (ActivityGroupReference) worklistItem.getActivityReference();
            UUID groupId = agr.getGroupId();

            final Map<UUID, InternalWorklistItem> items;
            if (!groups.containsKey(groupId)) {
                items = new HashMap<>();
                groups.put(groupId, items);
            } else {
                items = groups.get(groupId);
            }

            // Keyed by worklist ID, and only the first item stored for a worklist is kept. Loading
            // through getInternalWorklistItem passes null, so that item is stored under the null
            // key.
            if (!items.containsKey(worklistId)) {
                items.put(worklistId, worklistItem);
            }

            setWorklistItemTouchedDuringInitialUpdate(worklistItem.getID());
        }

        // The item may belong to no group
        final UUID groupId = worklistItem.getGroupId();
        if (groupId != null) {
            final Set<InternalWorklistItem> group;
            if (groupItems.containsKey(groupId)) {
                group = groupItems.get(groupId);
            } else {
                group = new HashSet<InternalWorklistItem>();
                groupItems.put(groupId, group);
            }
            group.add(worklistItem);
        }

        worklistItems.put(itemID, worklistItem);
    }

    protected InternalWorklistItem createNewInternalWorklistItem(SessionToken session, String name, String description,
                                                                 ActivityReference activityReference, UUID iconId, UUID groupId, UUID worklistId,
                                                                 String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed,
                                                                 int priority, long complexity, long activationDate, long escalationDate, long dueDate,
                                                                 String escalationHandl, String delgHandl, String distHandl, String processType,
                                                                 String processTemplateVersion, String processTemplateName, String processInstanceName,
                                                                 Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
                                                                 ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
                                                                 EBPInstanceReference ebpInstanceReference, boolean initialUpdate) throws DataSourceException {

        ExtendedConnection con = null;

        try {
            con = txMgr.startTransaction(false);

            final InternalWorklistItem worklistItem;
            try {
                // Registering the batch first collects all following writes. They run together at
                // executeBatch.
                worklistManagerStorage.registerBatch();

                UUID worklistItemID = getNextWorklistItemID();

                // An existing row for the same instance, node and iteration is looked up before
                // the insert. It is then removed, so the new item replaces it rather than
                // duplicating it.
                UUID oldId = itemEntryExists(ebpInstanceReference, con);

                worklistItem = wlm.createInternalWorklistItem(worklistItemID, name, description, activityReference, iconId,
                        groupId, staffAssignmentRule, state, suppressed, priority, complexity, activationDate,
                        escalationDate, dueDate, escalationHandl, delgHandl, distHandl, processType,
                        processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas,
                        parameterDataContext, userAttributes);

                if (oldId != null) {
                    removeInternalWorklistItem(session, getInternalWorklistItemReadonly(oldId));
                }

                createWorklistItemInDb(worklistItem, con);
                createOrUpdateIndividualSettingsInDb(true, worklistItem, null, con);

                String actRefType = worklistItem.getActivityReference().getActivityReferenceType();

                // create activity-/groupingItem-data
                if (actRefType.equals("de.bellero.ActivityGroupReference")) {
                    createGroupingItemInDb(worklistItem, worklistId, con);
                } else {
                    createActivityInDb(worklistItem, con);
                }

                // create inline data
                createStateWorklistIdsInDb(worklistItem, con);
                createDelegationHistroyInDb(worklistItem, con);
                createEnquiryStackInDb(worklistItem, con);

                worklistManagerStorage.executeBatch();
                worklistManagerStorage.unregisterBatch();

                // The cache is only updated after the batch has been executed without an
                // SQLException.
                createWorklistItemCacheEntry(worklistItem, worklistId);

                txMgr.finishTransaction();
            } finally {
                txMgr.closeTransaction();
            }

            return worklistItem;

        } catch (SQLException e) {
            String msg = "Cannot create new worklist item. An error in the database occurred.";
            throw new DataSourceException(msg, e);
        }
    }

    /**
     * Draws random UUIDs until one is not in itemIDs, trying at most 100 times. After that it
     * throws a RuntimeException that names the last ID tried. The new ID is not added to itemIDs
     * here.
     */
    private UUID getNextWorklistItemID() {
        int count = 0;
        UUID ret = null;

        // The read lock only guards the lookups in itemIDs.
        worklistItemsLock.readLock().lock();
        try {
            do {
                if (count >= 100) {
                    String msg = "Tried to create a new worklist item ID for 100 times but all IDs existed. The last ID was '%s'. Giving up now.";
                    msg = String.format(msg, ret);
                    throw new RuntimeException(msg);
                }
                ret = UUIDTools.createRandomUUID();
                count++;
            } while (itemIDs.contains(ret));
        } finally {
            worklistItemsLock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Returns the ID of the first row stored for the instance, node and iteration of the
     * reference, or null if there is none or the reference is null. It runs on the caller's
     * connection and opens no transaction of its own.
     */
    protected UUID itemEntryExists(EBPInstanceReference ebp, ExtendedConnection con) throws DataSourceException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        UUID ret = null;

        if (ebp == null) {
            return ret;
        }

        try {
            stmt = con.prepareStatement(SQLConstants.QUERY_GET_UUIDBYEBP_PK_ONLY);
            stmt.setFetchSize(2);
            stmt.setLong(1, ebp.getInstanceID().getMostSignificantBits());
            stmt.setLong(2, ebp.getInstanceID().getLeastSignificantBits());
            stmt.setInt(3, ebp.getNodeID());
            stmt.setInt(4, ebp.getNodeIteration());

            rs = stmt.executeQuery();

            if (rs.next()) {
                long msb = rs.getLong("idH");
                long lsb = rs.getLong("idL");
                ret = new UUID(msb, lsb);
            }

        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return ret;
    }

    protected void updateInternalWorklistItemInDb(InternalWorklistItem item)
            throws DataSourceException, LockException {
        
        ExtendedConnection con = null;

        // This attribute must not be present when storing. The check runs before any transaction
        // starts, so nothing is written when it fails.
        if (item.getUserAttributes().containsKey("arflow.WorklistItemChanged")) {
            String msg = "The user attribute '%s' found while updating the worklist item in the storage.";
            msg = String.format(msg, "arflow.WorklistItemChanged");
            throw new IllegalStateException(msg);
        }

        try {
            con = txMgr.startTransaction(false);

            try {
                UUID worklistItemID = item.getID();

                final InternalWorklistItemProperties tracker;
                final Set<ChangedProperty<? extends Serializable>> props;
                // Without change tracking (tracker == null), every dependent table is deleted and
                // rewritten in full. With tracking, only the changed properties are.
                if (item instanceof InternalWorklistItemProperties) {
                    tracker = (InternalWorklistItemProperties) item;
                    props = tracker.getChangedProperties(true);
                    if (!props.isEmpty() && logger.isLoggable(Level.FINE)) {
                        String msg = String.format("Worklist item %s has changed properties: %s", item.getID(), props);
                        logger.fine(msg);
                    }
                } else {
                    tracker = null;
                    props = Collections.emptySet();
                }

                worklistManagerStorage.registerBatch();

                // Strategy: remove and rewrite changed properties

                // If change tracking is on and this property has changed OR
                // change tracking is off:
                // remove and rewrite
                // if change tracking is on and this property is not changed: do nothing
                if (props.contains(InternalWorklistItemProperties.ENQUIRY_STACK) || tracker == null) {
                    removeEnquiryStackFromDb(worklistItemID, con);
                }
                if (props.contains(InternalWorklistItemProperties.DELEGATION_HISTORY) || tracker == null) {
                    removeDelegationHistoryFromDb(worklistItemID, con);
                }
                if (props.contains(InternalWorklistItemProperties.AVAILABLE_STATE) || tracker == null) {
                    removeStateIdsFromDb(worklistItemID, con);
                }

                // The deletes run here, before the inserts further down that rewrite the same data
                // within this batch, so the deletes cannot remove the rows just written.
                worklistManagerStorage.executeBatch();

                // when change tracking is off, this part is never executed (i.e. if
                // (tracker!=null) evaluates to false)
                if (tracker != null) {
                    // must update substitutionOriginators, substitutionLevelsAfterEnquiries and
                    // individualSettings
                    // pre-iterate through changed list and get worklistIds changed

                    if (props.contains(InternalWorklistItemProperties.INDIVIDUAL_ITEM_SETTINGS)
                            || props.contains(InternalWorklistItemProperties.WORKLIST)
                            || props.contains(InternalWorklistItemProperties.SUBSTITUTION_ORIGINATORS)
                            || props.contains(InternalWorklistItemProperties.SUBSTITUTION_LEVELS_AFTER_ENQUIRIES)) {

                        Iterator<ChangedProperty<? extends Serializable>> iterator = props.iterator();
                        Set<UUID> changedIndividualSettingsIDs = new HashSet<UUID>();
                        Set<UUID> changedSubstitutionOriginatorIDs = new HashSet<UUID>();

                        while (iterator.hasNext()) {
                            ChangedProperty<? extends Serializable> current = iterator.next();
                            // A change to the worklist property also counts as a change of
                            // individual settings for the affected IDs.
                            if (InternalWorklistItemProperties.INDIVIDUAL_ITEM_SETTINGS.equals(current)
                                    || InternalWorklistItemProperties.WORKLIST.equals(current)) {
                                @SuppressWarnings("unchecked")
                                Map<UUID, ChangeType> tracked = (Map<UUID, ChangeType>) current
                                        .getChangedInnerElements();

                                for (Map.Entry<UUID, ChangeType> entry : tracked.entrySet()) {
                                    switch (entry.getValue()) {
                                        case ADDED:
                                        case CHANGED:
                                        case REMOVED:
                                            changedIndividualSettingsIDs.add(entry.getKey());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (InternalWorklistItemProperties.SUBSTITUTION_ORIGINATORS.equals(current)) {
                                @SuppressWarnings("unchecked")
                                Map<UUID, ChangeType> tracked = (Map<UUID, ChangeType>) current
                                        .getChangedInnerElements();

                                for (Map.Entry<UUID, ChangeType> entry : tracked.entrySet()) {
                                    switch (entry.getValue()) {
                                        case ADDED:
                                        case CHANGED:
                                        case REMOVED:
                                            changedSubstitutionOriginatorIDs.add(entry.getKey());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (InternalWorklistItemProperties.SUBSTITUTION_LEVELS_AFTER_ENQUIRIES
                                    .equals(current)) {
                                @SuppressWarnings("unchecked")
                                Map<Integer, ChangeType> map = (Map<Integer, ChangeType>) current
                                        .getChangedInnerElements();
                                // Only added or changed levels are written. Removed levels are not
                                // passed on.
                                Collection<Integer> changed = map.entrySet().stream()
                                        .filter(e -> ChangeType.ADDED == e.getValue()
                                                || ChangeType.CHANGED == e.getValue())
                                        .map(e -> e.getKey()).collect(Collectors.toSet());
                                updateSubstLevelsAfterEnq(item, changed, con);
                            }
                        }
                        if (changedIndividualSettingsIDs.size() > 0) {
                            updateIndividualSettingsInDb(item, changedIndividualSettingsIDs, con);
                        }
                        if (changedSubstitutionOriginatorIDs.size() > 0) {
                            // Substitution originators are never written for top-level process
                            // instance items.
                            if (!(item.getActivityReference() instanceof TLPInstanceReference)) {
                                updateSubstitutionOriginatorsInDb(item, changedSubstitutionOriginatorIDs, con);
                            }
                        }
                    }
                } else {
                    removeIndividualSettingsFromDb(item.getID(), con);
                    removeSubstitutionOriginatorsFromDb(item.getID(), con);
                    // Existing rows must be gone before they are recreated with the create flag
                    // below. When batching is active the deletes are only queued, so they are
                    // flushed first.
                    if (worklistManagerStorage.batchProcessing()) {
                        worklistManagerStorage.executeBatch();
                    }

                    createOrUpdateIndividualSettingsInDb(true, item, null, con);
                    createOrUpdateSubstitutionOriginatorsInDb(true, item, null, con);
                }

                // Whenever the item itself or the group-id has changed OR change tracking is
                // off: update
                if (props.contains(InternalWorklistItemProperties.WORKLIST_ITEM)
                        || props.contains(InternalWorklistItemProperties.GROUP_ID) || tracker == null) {
                    updateWorklistItemInDb(item, con);
                }

                ActivityReference actRef = item.getActivityReference();

                // If the activity reference changes, remove and rewrite
                if (props.contains(InternalWorklistItemProperties.ACTIVITY_REFERENCE)) {
                    updateActivityInDb(item, con);
                } else if (actRef instanceof Adept2EbpRefProperties) {
                    Set<ChangedProperty<? extends Serializable>> actRefProps = ((Adept2EbpRefProperties) actRef)
                            .getChangedProperties(true);
                    if (actRefProps.contains(Adept2EbpRefProperties.RUNTIME_MANAGER_URIS)) {
                        updateActivityInDb(item, con);
                    }
                } else if (!((actRef instanceof ADEPT2EBPReference) || (actRef instanceof TLPInstanceReference)
                        || (actRef instanceof ActivityGroupReference))) {
                    updateActivityInDb(item, con);
                }

                // remove and rewrite the following, if the item property has changed or change
                // tracking is off:
                if (props.contains(InternalWorklistItemProperties.AVAILABLE_STATE) || tracker == null) {
                    createStateWorklistIdsInDb(item, con);
                }
                if (props.contains(InternalWorklistItemProperties.DELEGATION_HISTORY) || tracker == null) {
                    createDelegationHistroyInDb(item, con);
                }
                if (props.contains(InternalWorklistItemProperties.ENQUIRY_STACK) || tracker == null) {
                    createEnquiryStackInDb(item, con);
                }

                // a changed group id requires the cache entry to be recreated
                if (props.contains(InternalWorklistItemProperties.GROUP_ID)) {
                    // The item is added to the set of its new group ID.
                    createWorklistItemCacheEntry(item, null);
                }

                worklistManagerStorage.executeBatch();
                worklistManagerStorage.unregisterBatch();

                UUID itemID = item.getID();
                EBPInstanceReference newRef = null;
                EBPInstanceReference oldRef = ebpInstances.get(itemID);

                if (item.getActivityReference() instanceof ADEPT2EBPReference) {
                    newRef = (ADEPT2EBPReference) item.getActivityReference();
                }

                // This drops the old reverse mapping before the new one is stored. newRef stays
                // null for every reference type other than ADEPT2EBPReference, so those items lose
                // their ebpInstances entry.
                worklistItemIDs.remove(oldRef);
                worklistItems.put(itemID, item);

                if (newRef != null) {
                    worklistItemIDs.put(newRef, itemID);
                    ebpInstances.put(itemID, newRef);
                } else {
                    ebpInstances.remove(itemID);
                }

                txMgr.finishTransaction();
            } finally {
                txMgr.closeTransaction();
            }
        } catch (SQLException e) {
            String msg = "Cannot update worklist item. An error in the database occurred.";
            throw new DataSourceException(msg, e);
        }
    }

    /**
     * The reference is read from ebpInstances before that entry is removed at the end. Otherwise
     * the reverse mapping in worklistItemIDs could not be found.
     */
    protected void removeInternalWorklistItemFromCache(UUID worklistItemID) {

        EBPInstanceReference ref = this.ebpInstances.get(worklistItemID);
        this.worklistItemIDs.remove(ref);

        InternalWorklistItem item = this.worklistItems.remove(worklistItemID);

        // remove from grouping item
        if (item != null) {
            // The item may belong to no group
            final UUID groupId = item.getGroupId();
            if ((groupId != null) && groupItems.containsKey(groupId)) {
                // remove the item from it's group
                Set<InternalWorklistItem> items = groupItems.get(groupId);
                items.remove(item);
                // and clear group from cache, if it isn't used anymore
                if (items.isEmpty()) {
                    groupItems.remove(groupId);
                }
            }
        }

        this.ebpInstances.remove(worklistItemID);
    }

    /**
     * Assumes the item has an ActivityGroupReference whose group is cached in groups. Otherwise
     * the cast or the lookup fails. Always returns an empty, immutable set.
     */
    protected Set<UUID> removeInternalGroupingWorklistItemFromCache(InternalWorklistItem item, UUID worklistId)
            throws DataSourceException {

        Set<UUID> ret = Collections.emptySet();

        final UUID itemId = item.getID();

        worklistItems.remove(itemId);

        ActivityGroupReference agr = (ActivityGroupReference) item.getActivityReference();

        Map<UUID, InternalWorklistItem> items = groups.get(agr.getGroupId());
        items.remove(worklistId);

        // When the last worklist entry of a group goes, all group-level maps are cleared for it.
        // This includes the (name, execution context) key in groupIds.
        if (items.isEmpty()) {
            groups.remove(agr.getGroupId());

            Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());
            groupDetails.remove(agr.getGroupId());
            groupIds.remove(pair);
            groupItems.remove(agr.getGroupId());
        }

        return ret;
    }

}
