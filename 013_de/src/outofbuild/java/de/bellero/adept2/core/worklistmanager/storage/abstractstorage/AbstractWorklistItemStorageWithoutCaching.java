/*
 * Fills the data-source hooks of the abstract storage without keeping any state. Each lookup hook
 * returns null, and the remove and update hooks change nothing. Locking, per-session item locks
 * and transactions all come from the base class, which calls these hooks.
 */
package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AbstractWorklistItemStorageWithoutCaching extends AbstractWorklistItemStorage2
{
    /**
     * The base class builds the read/write lock and the object lock manager with this timeout.
     */
    public AbstractWorklistItemStorageWithoutCaching(long lockTimeout) {
        super(lockTimeout);
    }

    @Override
    protected InternalWorklistItem createInternalWorklistItem_internal(String name, String description, ActivityReference activityReference, UUID iconID, String staffAssignmentRule, WorklistConstants.WorklistItemState state, int priority, long complexity, long activationDate, long escalationDate, long dueDate, String escalationHandlingProcedureID, String delegationHandlingProcedureID, String distributionHandlingProcedureID, String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext, Map<String, String> userAttributes, EBPInstanceReference ebpInstanceReference) throws DataSourceException {
        // No item is created or stored here.
        return null;
    }

    @Override
    protected EBPInstanceReference getEBPInstanceReference_internal(UUID worklistItemID) throws DataSourceException {
        return null;
    }

    @Override
    protected UUID getInternalWorklistItemID_internal(EBPInstanceReference ebpInstanceReference) throws DataSourceException {
        // A null ID sends the base class's create method into its new-item branch for every
        // reference.
        return null;
    }

    @Override
    protected InternalWorklistItem getInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException {
        // Read-only and lock-and-get calls on the base class therefore return null.
        return null;
    }

    @Override
    protected Set<UUID> getInternalWorklistItems_internal() throws DataSourceException {
        return null;
    }

    /**
     * Nothing is stored, so there is nothing to remove; the base class calls this under its write
     * lock.
     */
    @Override
    protected void removeInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException {

    }

    /**
     * Reached when no transaction is open on the item, or when its last transaction finishes with
     * changes.
     */
    @Override
    protected void updateInternalWorklistItem_internal(InternalWorklistItem item) throws DataSourceException, LockException {

    }
}
