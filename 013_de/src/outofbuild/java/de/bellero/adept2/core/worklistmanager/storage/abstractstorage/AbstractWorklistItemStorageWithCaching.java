/*
 * Keeps worklist items in three in-memory maps and serves the base class's data-source hooks from
 * them, so each hook runs under the base class's read or write lock. The maps are item ID to item,
 * item ID to EBP instance reference, and the reverse, reference to item ID.
 * createWorklistItemCacheEntry fills them. The update hook keeps both reference maps in step with
 * the item's activity reference, and the remove hook clears all three. The worklist manager
 * storage is only used to read the worklists named in an updated item's settings.
 */
package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Worklist item storage that keeps the worklist items and their EBP instance references in memory maps.
 */
public class AbstractWorklistItemStorageWithCaching extends AbstractWorklistItemStorage2
{
    /**
     * Source of the worklist storage that updateWorklistsOfItem reads from.
     */
    private final WorklistManagerStorage worklistManagerStorage;

    /**
     * Forward half of the reference index; only items whose activity reference is an
     * ADEPT2EBPReference get an entry here.
     */
    private final Map<UUID, EBPInstanceReference> ebpInstances;
    /**
     * Reverse half of ebpInstances, kept in step with it; a separate map from the base class's
     * private ID set of the same name.
     */
    private final Map<EBPInstanceReference, UUID> worklistItemIDs;
    /**
     * Holds every cached item by its ID, including items without an EBP reference.
     */
    private final Map<UUID, InternalWorklistItem> worklistItems;


    /**
     * The maps start empty; entries come from createWorklistItemCacheEntry or later updates.
     */
    public AbstractWorklistItemStorageWithCaching(WorklistManagerStorage storageManager, long lockTimeout)
    {
        super(lockTimeout);

        this.ebpInstances = new HashMap<> ();
        this.worklistItemIDs = new HashMap<>();
        this.worklistItems = new HashMap<>();

        this.worklistManagerStorage = storageManager;
    }

    /** {@inheritDoc} */
    @Override
    protected InternalWorklistItem createInternalWorklistItem_internal(String name, String description,
                                                                       ActivityReference activityReference, UUID iconID, String staffAssignmentRule,
                                                                       WorklistConstants.WorklistItemState state, int priority, long complexity, long activationDate,
                                                                       long escalationDate, long dueDate, String escalationHandlingProcedureID,
                                                                       String delegationHandlingProcedureID, String distributionHandlingProcedureID, String processTemplateName,
                                                                       String processInstanceName, Map<String, Set<String>> supportedPlugins,
                                                                       Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext,
                                                                       Map<String, String> userAttributes, EBPInstanceReference ebpInstanceReference)
            throws DataSourceException
    {
        // Returns null and adds nothing to the maps.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected EBPInstanceReference getEBPInstanceReference_internal(UUID worklistItemID) throws DataSourceException
    {
        // HashMap lookup, so an unknown ID or an item without an EBP reference yields null.
        return ebpInstances.get(worklistItemID);
    }

    /** {@inheritDoc} */
    @Override
    protected UUID getInternalWorklistItemID_internal(EBPInstanceReference ebpInstanceReference) throws DataSourceException
    {
        // Found by the reference's equals and hashCode; a null result is what makes the base
        // class's create method take its new-item branch.
        return worklistItemIDs.get(ebpInstanceReference);
    }

    /** {@inheritDoc} */
    @Override
    protected InternalWorklistItem getInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException
    {
        return worklistItems.get(worklistItemID);
    }

    /** {@inheritDoc} */
    @Override
    protected Set<UUID> getInternalWorklistItems_internal() throws DataSourceException
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void removeInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException
    {
        // The reference is read before ebpInstances is cleared, because afterwards the reverse
        // entry could no longer be found; with no reference, ref is null and nothing is removed
        // from worklistItemIDs.
        EBPInstanceReference ref = ebpInstances.get(worklistItemID);
        worklistItemIDs.remove(ref);
        worklistItems.remove(worklistItemID);
        ebpInstances.remove(worklistItemID);
    }

    /** {@inheritDoc} */
    @Override
    protected void updateInternalWorklistItem_internal(InternalWorklistItem item) throws DataSourceException, LockException
    {
        // Trace: an item cached with reference A, now carrying reference B, loses A to ID and
        // gains B to ID, and its forward entry becomes B; if its activity reference is no longer
        // an ADEPT2EBPReference, the reverse entry for A goes and the forward entry is removed.
        UUID itemID = item.getID();

        // fetch old item instance reference
        EBPInstanceReference newRef = null;
        EBPInstanceReference oldRef = ebpInstances.get(itemID);

        // check if we have a new ebp instance reference
        if (item.getActivityReference() instanceof ADEPT2EBPReference)
            newRef = (EBPInstanceReference) item.getActivityReference();

        // remove the old references of the worklist item
        worklistItemIDs.remove(oldRef);
        if (newRef != null)
            worklistItemIDs.put(newRef, itemID);

        // replace the old worklist item by the new one
        worklistItems.put(itemID, item);

        // update worklist item ebp reference
        if (newRef != null)
            this.ebpInstances.put(itemID, newRef);
        else
            this.ebpInstances.remove(itemID);

        // Runs after the maps are changed, so an exception from it leaves the new item already
        // cached.
        updateWorklistsOfItem(item);
    }

    /**
     * This method reads all worklists linked to an item and checks whether they contain the item; the
     * worklists are not changed.
     *
     * @param item
     *            The item whose worklists should be checked.
     * @throws DataSourceException
     *             If there are problems accessing the data source.
     */
    private void updateWorklistsOfItem(InternalWorklistItem item) throws DataSourceException
    {
        // Each setting names one worklist that the item is linked to.
        Set<IndividualWorklistItemSettings> settings = item.getIndividualWorklistItemSettings();

        for (IndividualWorklistItemSettings setting : settings)
        {
            UUID worklistID = setting.getWorklistID();

            // Each worklist is fetched read-only by the ID from the setting.
            InternalWorklist<InternalWorklistItem> worklist = worklistManagerStorage.getWorklistStorage().getInternalWorklistReadonly(worklistID);

            if (worklist.getWorklistItems().contains(item))
            {
                continue;
            }
        }
    }

    /**
     * Adds or replaces the cache entries for one item; a null item is ignored.
     */
    protected void createWorklistItemCacheEntry (InternalWorklistItem worklistItem)
    {
        if (worklistItem == null)
            return;

        // The ID is the key in all three maps.
        UUID itemID = worklistItem.getID();

        // check if we have a new ebp instance reference
        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference)
        {
            // Written in both directions together so that lookups by ID and by reference agree.
            EBPInstanceReference ref = (EBPInstanceReference) worklistItem.getActivityReference();
            this.ebpInstances.put(itemID, ref);
            this.worklistItemIDs.put(ref, itemID);
        }

        // Stored even without an EBP reference, so such an item can still be found by ID.
        this.worklistItems.put(itemID, worklistItem);
    }
}
