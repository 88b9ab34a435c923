/*
 * Contract of the store behind the worklist items. The creation methods report whether a new item
 * was made or an existing one was found. Reading is split into read-only access and lock-and-get
 * access for a session. A change follows lock, change, then updateInternalWorklistItem by the same
 * session, and startTransaction and finishTransaction frame several such steps on one item.
 * Grouping items are kept alongside ordinary items, and getInitialWorklistItems ties into the
 * initial update framed by WorklistManagerStorage.
 */
package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Persistent storage of the worklist items of a worklist manager. An item is read read-only, or
 * locked for a session, changed and updated; changes of one session to one item may be bundled
 * in a transaction (startTransaction/finishTransaction).
 */
public interface WorklistItemStorage
{
	/** @return the ID of the group with the given name and execution context; created if missing */
	UUID getOrCreateGroup(String groupName, String groupExecContext) throws DataSourceException;

	/**
	 * Creates the grouping item that stands for the given item's group in the given worklist.
	 *
	 * @return the grouping item, and whether it was created (true) or already existed (false)
	 */
	Pair<InternalWorklistItem, Boolean> createInternalGroupingItem(SessionToken session, InternalWorklistItem item,
			UUID groupId, UUID parentGroup, String sar, UUID worklistId, boolean initialUpdate) throws DataSourceException;

	/**
	 * Creates and stores a new worklist item.
	 *
	 * @return the new item, and whether it was created (true) or already existed for the
	 *         activity (false)
	 */
	Pair<InternalWorklistItem, Boolean> createInternalWorklistItem(SessionToken session, String name,
			String description, ActivityReference actRef, UUID iconId, UUID groupId, String staffAssignmentRule,
			WorklistConstants.WorklistItemState state, boolean suppressed, int priority, long complexity,
			long activationDate, long escalationDate, long dueDate, String escalationHandlingProcedureId,
			String delegationHandlingProcedureId, String distributionHandlingProcedureId, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
			EBPInstanceReference ebpInstanceReference, boolean initialUpdate) throws DataSourceException;

	/** Locks the item for the session and returns it. */
	InternalWorklistItem getAndLockInternalWorklistItem(SessionToken session, UUID worklistItemID)
			throws DataSourceException, LockException;

	/** Locks the grouping item of the group in the worklist for the session and returns it. */
	InternalWorklistItem getAndLockInternalGroupingItem(SessionToken session, UUID groupId, UUID worklistId)
			throws DataSourceException, LockException;

	/** @return the item, not to be changed */
	InternalWorklistItem getInternalWorklistItemReadonly(UUID worklistItemID) throws DataSourceException;

	/**
	 * Locks without returning the item. Unlike unlockInternalWorklistItem, it declares no checked
	 * exception.
	 */
	void lockInternalWorklistItem(SessionToken session, UUID worklistItemID);

	/**
	 * Counterpart of the lock methods for the same session and item.
	 */
	void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException;

	/**
	 * Begins bundling this session's changes to this one item; end it with finishTransaction for
	 * the same session and item.
	 */
	void startTransaction(SessionToken session, UUID worklistItemID) throws LockException;

	/**
	 * Ends the transaction begun by startTransaction for the same session and item; it declares
	 * both LockException and DataSourceException.
	 */
	void finishTransaction(SessionToken session, UUID worklistItemID) throws LockException, DataSourceException;

	/** @return the ID of the item of the given activity instance, null if there is none */
	UUID getInternalWorklistItemID(EBPInstanceReference ebpInstanceReference) throws DataSourceException;

	/**
	 * Reverse lookup of getInternalWorklistItemID: from an item ID to its activity instance
	 * reference.
	 */
	EBPInstanceReference getEBPInstanceReference(UUID worklistItemID) throws DataSourceException;

	/** @return the items of the group in the worklist */
	List<InternalWorklistItem> getGroupItems(UUID groupId, UUID worklistId) throws DataSourceException;

	/** Stores the changed item; the session must hold its lock. */
	void updateInternalWorklistItem(SessionToken session, InternalWorklistItem item)
			throws DataSourceException, LockException;

	/**
	 * Takes the session but, unlike updateInternalWorklistItem, declares no LockException.
	 */
	void removeInternalWorklistItem(SessionToken session, InternalWorklistItem item) throws DataSourceException;

	/** @return the IDs of all items */
	UUID[] getInternalWorklistItems();

	/** @return the IDs of the items that existed when the initial update started */
	Set<UUID> getInitialWorklistItems();
}
