/*
 * Extends AbstractWorklistItemStorage2 with worklist item hooks that keep no data. Each hook that
 * returns a value returns null, and the remove and update hooks return at once without effect.
 * Only the lock timeout given to the constructor is passed on to the parent.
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

/**
 * A {@link AbstractWorklistItemStorage2} that does not use an internal cache for worklist items. The internal
 * worklist item methods are only stubs that return <code>null</code> or do nothing.
 */
public class AbstractWorklistStorageWithoutCaching extends AbstractWorklistItemStorage2 {
	public AbstractWorklistStorageWithoutCaching(long lockTimeout) {
		super(lockTimeout);
	}

	@Override
	protected InternalWorklistItem createInternalWorklistItem_internal(String name, String description,
			ActivityReference activityReference, UUID iconID, String staffAssignmentRule,
			WorklistConstants.WorklistItemState state,
			int priority, long complexity, long activationDate, long escalationDate, long dueDate,
			String escalationHandlingProcedureID, String delegationHandlingProcedureID,
			String distributionHandlingProcedureID, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
			EBPInstanceReference ebpInstanceReference) throws DataSourceException {
		// All arguments are ignored; no item is built or stored, so a later lookup by any ID also
		// yields null.
		return null;
	}

	@Override
	protected EBPInstanceReference getEBPInstanceReference_internal(UUID worklistItemID) throws DataSourceException {
		return null;
	}

	/**
	 * Yields null for any reference, including a reference taken from an item passed to this class
	 * earlier.
	 */
	@Override
	protected UUID getInternalWorklistItemID_internal(EBPInstanceReference ebpInstanceReference)
			throws DataSourceException {
		return null;
	}

	@Override
	protected InternalWorklistItem getInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException {
		return null;
	}

	@Override
	protected Set<UUID> getInternalWorklistItems_internal() throws DataSourceException {
		// Returns null rather than an empty set, so there is no collection to iterate.
		return null;
	}

	/**
	 * Nothing is removed because no items are held, and no DataSourceException is thrown.
	 */
	@Override
	protected void removeInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException {
	}

	/**
	 * The item is dropped, so a later getInternalWorklistItem_internal still returns null for its
	 * ID.
	 */
	@Override
	protected void updateInternalWorklistItem_internal(InternalWorklistItem item) throws DataSourceException,
			LockException {
	}

}
