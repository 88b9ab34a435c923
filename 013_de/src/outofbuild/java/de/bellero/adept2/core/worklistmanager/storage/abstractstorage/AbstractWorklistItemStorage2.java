package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.locking.ObjectLockManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class provides a convenient implementation of a {@link WorklistItemStorage}. It handles
 * concurrency and synchronization, while the abstract <tt>*_internal</tt> methods have to be implemented in
 * sub classes for the access to the data source.<br>
 * <br>
 * Two lock mechanisms are used:<br>
 * 1. A {@link ReentrantReadWriteLock} allows multiple threads to read at the same time but only one thread
 * at a time to write. A read lock is used to read a worklist item and a write lock to create, update or
 * delete a worklist item.<br>
 * 2. An {@link ObjectLockManager} is used for locking particular worklist items for sessions. Updates of a
 * locked worklist item made within a transaction are held back and written when the last transaction on
 * this item is finished.
 */
public abstract class AbstractWorklistItemStorage2 implements WorklistItemStorage
{
	/** The logger. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The ReentrantReadWriteLock is for synchronizing update and read operations of the Storage. It is used
	 * to ensure, that there is no read operation like {@link #getInternalWorklistItemReadonly(UUID)} in
	 * progress, when an internal worklist item is created for example.
	 */
	private final ReentrantReadWriteLock worklistItemsLock;

	/** The lock manager manages locks for worklist items identified by their UUIDs. */
	private final ObjectLockManager<UUID, SessionToken> lockManager;

	/**
	 * The timeout for lock attempts. If a lock cannot be acquired within this timeout interval, an
	 * {@link InvalidServiceStateException} is thrown.
	 */
	private final long lockTimeout;

	/**
	 * Flag that is <tt>true</tt> while the initial update is running and set to <tt>false</tt> when the
	 * initial update is complete.
	 */
	private boolean initialUpdateActive = true;

	/**
	 * This map holds the open transaction of a worklist item by its worklist item ID.
	 *
	 * @see #startTransaction(SessionToken, UUID)
	 * @see #finishTransaction(SessionToken, UUID)
	 * @see #lockInternalWorklistItem(SessionToken, UUID)
	 * @see #unlockInternalWorklistItem(SessionToken, UUID)
	 */
	private final Map<UUID, StorageTransaction> transactions;

	/** The cached IDs of the worklist items in this storage. */
	private Set<UUID> worklistItemIDs;

	/**
	 * The IDs of the worklist items created or restored during the initial update. All cached items not in
	 * this set are deleted when the initial update is complete.
	 */
	private Set<UUID> worklistItemIDsWhileInitialUpdate;

	/**
	 * This Class contains
	 * <ol>
	 * <li>A counter of the number of open transactions (initially 0)</li>
	 * <li>The work list item itself (initially null) which becomes set if a {@link #setWorklistItemUpdate(InternalWorklistItem)} has occurred</li>
	 * </ol>
	 * There are changes if the worklist item is not <tt>null</tt>.
	 */
	public static final class StorageTransaction
	{
		/** number of open transactions */
		private AtomicInteger transactionCount;

		/** the updated worklist item to be written when the transaction is finished */
		private InternalWorklistItem worklistItem = null;

		/** Creates a transaction with a count of 0 */
		public StorageTransaction()
		{
			// Starts at 0. Only startTransaction raises the count and only finishTransaction
			// lowers it, so each start needs one matching finish.
			this.transactionCount = new AtomicInteger(0);
		}

		/** returns true if we have already a worklist item -> there were changes */
		public boolean hasChanges()
		{
			// Only the most recent item set during the transaction is kept. Earlier updates are
			// replaced, not merged.
			if (worklistItem != null) return true;
			return false;
		}

		/** transactionCount = transactionCount + 1 */
		public void incrementTransactionCount()
		{
			this.transactionCount.getAndIncrement();
		}

		/** if(transactionCount -1) > 0 => return true, else => return false */
		public boolean decrementTransactionCount()
		{
			// returns true, if there are still transactions pending
			final int i = transactionCount.decrementAndGet();
			// True while other transactions on the item are still open. Example: a count of 2
			// becomes 1, so the result is true; a count of 1 becomes 0, so the result is false and
			// the held update may be written.
			if (i > 0)
				return true;
			return false;
		}

		/** Returns the Worklist item */
		public InternalWorklistItem getWorklistItem()
		{
			return worklistItem;
		}

		/** sets the worklist item to the new worklist item */
		public void setWorklistItemUpdate(InternalWorklistItem worklistItem)
		{
			this.worklistItem = worklistItem;
		}
	}

	/**
	 * Constructor of the class AbstractWorklistItemStorage2. It initiates all the needed objects.
	 *
	 * @param lockTimeout
	 *            The lock timeout
	 */
	public AbstractWorklistItemStorage2(long lockTimeout)
	{
		this.worklistItemsLock = new ReentrantReadWriteLock();
		this.lockTimeout = lockTimeout;
		this.transactions = new HashMap<>();
		this.worklistItemIDs = new HashSet<>();
		this.worklistItemIDsWhileInitialUpdate = new HashSet<>();

		try
		{
			// If the lock manager cannot be built, the constructor throws
			// InternalServiceException, so no storage object exists without per-item locking.
			lockManager = new ObjectLockManager<>(SessionLock.SubsessionLockCount.class,
					SessionLock.class, "worklist manager item storage");
		}
		catch (InvocationTargetException ite)
		{
			String msg = "Can not instantiate object lock manager for synchronising storage of worklist items. There were problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
	}

	/**
	 * Loads the UUID's of the worklist items into a cache.
	 *
	 * @throws DataSourceException
	 *             If there were problems with the data source
	 */
	protected void initWorklistItemIDcache() throws DataSourceException
	{
		// use read resources, since we are
		// only reading and not manipulating
		// the worklist items
		worklistItemsLock.readLock().lock();

		// The set returned by the subclass becomes the ID cache itself, not a copy. Later add and
		// removeAll calls change it, so it must be mutable.
		try
		{
			// read the IDs of all the worklist items from the data source
			worklistItemIDs = getInternalWorklistItems_internal();
		}
		finally
		{
			// release in every case
			worklistItemsLock.readLock().unlock();
		}
	}

	/**
	 * This method still will be performed after the first initial update is complete. cascade deletes all
	 * worklist items that are in the WorklistItemsCache but NOT in the WorklistItemsIDCacheWhileInitialUpdate
	 *
	 * @throws DataSourceException
	 *             If there were problems with the data source
	 */
	public void initialUpdateComplete() throws DataSourceException
	{
		// the cached ID sets and the flag are changed, therefore an exclusive lock is needed
		worklistItemsLock.writeLock().lock();

		try
		{
		// The flag is cleared first so that, from now on, creating an item whose EBP instance
		// reference is already stored throws instead of being treated as a restore.
		initialUpdateActive = false;

		// Example: cached {A, B, C} minus {A, C} seen during the initial update leaves {B} to be
		// deleted.
		Set<UUID> itemsToRemove = new HashSet<>(worklistItemIDs);
		itemsToRemove.removeAll(worklistItemIDsWhileInitialUpdate);

		// cascade delete
		for (UUID itemID : itemsToRemove)
			removeInternalWorklistItem(itemID);

		// removeInternalWorklistItem does not touch the ID cache, so the deleted IDs are removed
		// from it here.
		worklistItemIDs.removeAll(itemsToRemove);
		}
		finally
		{
			// release in all cases
			worklistItemsLock.writeLock().unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final EBPInstanceReference getEBPInstanceReference(UUID worklistItemID) throws DataSourceException
	{
		// the method is only reading therefore we use read locks
		worklistItemsLock.readLock().lock();

		try
		{
			// and wrap it internally to the real method
			return getEBPInstanceReference_internal(worklistItemID);
		}
		finally
		{
			// release in every case
			worklistItemsLock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final InternalWorklistItem getAndLockInternalWorklistItem(SessionToken session, UUID worklistItemID)
			throws DataSourceException, LockException
	{
		// first of all we lock the item to get exclusive rights on it
		lockInternalWorklistItem(session, worklistItemID);

		// and return it finally to the caller
		return getInternalWorklistItemReadonly(worklistItemID);
	}

	/** {@inheritDoc} */
	@Override
	public final InternalWorklistItem getInternalWorklistItemReadonly(UUID worklistItemID) throws DataSourceException
	{
		// only reading activity, therefore we use only read locks
		worklistItemsLock.readLock().lock();

		try
		{
			// and wrap it internally to the real method
			return getInternalWorklistItem_internal(worklistItemID);
		}
		finally
		{
			// release in all cases
			worklistItemsLock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final UUID getInternalWorklistItemID(EBPInstanceReference ebpInstanceReference) throws DataSourceException
	{
		// the method is only reading therefore we use read locks
		worklistItemsLock.readLock().lock();

		try
		{
			// and call the real method
			return getInternalWorklistItemID_internal(ebpInstanceReference);
		}
		finally
		{
			// release in every case
			worklistItemsLock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final UUID[] getInternalWorklistItems()
	{
		// A zero-length array makes toArray allocate one of the right size. The caller gets a
		// snapshot that later changes to the cache do not affect. This read takes the read lock.
		worklistItemsLock.readLock().lock();

		try
		{
			UUID[] uuids = new UUID[0];
			uuids = worklistItemIDs.toArray(uuids);
			return uuids;
		}
		finally
		{
			// release in all cases
			worklistItemsLock.readLock().unlock();
		}
	}


	/** {@inheritDoc} */
	@Override
	public final void removeInternalWorklistItem(UUID worklistItemID) throws DataSourceException
	{
		// deleting activity, therefore an	exclusive lock is needed.
		worklistItemsLock.writeLock().lock();

		// The ID cache is not updated here. Callers that delete must also remove the ID from
		// worklistItemIDs, as initialUpdateComplete does.
		try
		{
			// and wrap it to the real method
			// internally
			removeInternalWorklistItem_internal(worklistItemID);
		}
		finally
		{
			// release in all cases
			worklistItemsLock.writeLock().unlock();
		}
	}


	/** {@inheritDoc} */
	@Override
	public final InternalWorklistItem createInternalWorklistItem(String name, String description,
			ActivityReference activityReference, UUID iconID, String staffAssignmentRule,
			WorklistConstants.WorklistItemState state, int priority, long complexity, long activationDate,
			long escalationDate, long dueDate, String escalationHandlingProcedureID,
			String delegationHandlingProcedureID, String distributionHandlingProcedureID, String processTemplateName,
			String processInstanceName, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext,
			Map<String, String> userAttributes, EBPInstanceReference ebpInstanceReference)
					throws DataSourceException
	{
		// because of adding a new worklist item, a write lock is necessary.
		worklistItemsLock.writeLock().lock();

		try
		{
			// The write lock is held, and a thread holding a ReentrantReadWriteLock write lock may
			// also take the read lock, so this lookup does not block.
			UUID worklistItemID = getInternalWorklistItemID(ebpInstanceReference);

			InternalWorklistItem worklistItem;
			if (worklistItemID != null)
			{ // item already in storage

				// Outside the initial update, a second item for the same EBP instance reference is
				// rejected. During the initial update, the existing item is restored instead.
				if (!initialUpdateActive)
				{
					// inserting same item twice is not allowed
					throw new DataSourceException(
							"Can't create worklist item. Item with same EBP instance reference already in storage.");
				}
				// remember item while initial update to
				// avoid cascaded delete
				worklistItemIDsWhileInitialUpdate.add(worklistItemID);
				// Adding the ID to both sets keeps the item out of the cascade delete in
				// initialUpdateComplete.
				worklistItemIDs.add(worklistItemID);

				// Only title, description, state, priority and data context are refreshed from the
				// arguments. All other parameters are ignored for an existing item.
				worklistItem = getInternalWorklistItem_internal(worklistItemID);
				worklistItem.setTitle(name);
				worklistItem.setDescription(description);
				worklistItem.setState(state);
				worklistItem.setPriority(priority);
				worklistItem.setAttachedDataContext(parameterDataContext);

				// A LockException is only logged. The item is still returned even though the
				// changes may not have been written.
				try
				{
					updateInternalWorklistItem_internal(worklistItem);
				}
				catch (LockException e)
				{
					logger.severe(
							"A LockException occuredd, while updating a worklistitem during an update from the execution manager. This should not have been happend"
							+ ", since we have the lock. The worklist item, the execution manager tells us to update is not updated in the database.");
					e.printStackTrace();
				}

			}
			else
			{
				// create the item
				worklistItem = createInternalWorklistItem_internal(name, description, activityReference, iconID,
						staffAssignmentRule, state, priority, complexity, activationDate, escalationDate,
						dueDate, escalationHandlingProcedureID, delegationHandlingProcedureID,
						distributionHandlingProcedureID, processTemplateName, processInstanceName,
						supportedPlugins, pluginDatas, parameterDataContext, userAttributes,
						ebpInstanceReference);

				// remember the item while initial update
				// to avoid cascaded delete
				worklistItemID = worklistItem.getID();
				// Creating an item during the initial update means it was not found in the data
				// source, so it is logged and remembered to protect it from the cascade delete.
				if (initialUpdateActive)
				{
					worklistItemIDsWhileInitialUpdate.add(worklistItemID);
					logger.info(String.format("Could not restore Worklist Item '%s'. Not in database!",
							ebpInstanceReference));
				}

				// Every new item goes into the ID cache, whether or not the initial update is
				// running.
				worklistItemIDs.add(worklistItemID);
			}

			return worklistItem;
		}
		finally
		{ // release in all cases
			worklistItemsLock.writeLock().unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void updateInternalWorklistItem(SessionToken session, InternalWorklistItem item)
			throws DataSourceException, LockException
	{
		// update is a writing activity, therefore an
		// exclusive lock is necessary
		worklistItemsLock.writeLock().lock();

		try
		{
			// check if the caller is really holding the lock and
			// throw a Exception
			// on failure
			if (!lockManager.hasLock(true, session, item.getID()))
			{
				// The caller must already hold the per-item lock from lockInternalWorklistItem.
				// Holding the storage write lock alone is not enough.
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!",
						session, item.getID());

				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, item.getID(), "InternalWorklistItemUpdate");
			}
			// While a transaction is open, the update is held in memory and written only when the
			// last transaction finishes. A later update replaces an earlier one.
			if (transactions.containsKey(item.getID()))
			{
				StorageTransaction transaction = transactions.get(item.getID());
				transaction.setWorklistItemUpdate(item);
			}
			else
			{

				// With no open transaction, the update is written to the data source at once.
				updateInternalWorklistItem_internal(item);
			}
		}
		finally
		{
			// release in all cases
			worklistItemsLock.writeLock().unlock();
		}
	}

	@Override
	public void startTransaction(SessionToken session, UUID worklistItemID) throws LockException
	{

		// changing the transactions is a writing activity, therefore an
		// exclusive lock is necessary
		worklistItemsLock.writeLock().lock();

		try
		{
			// check if the caller is really holding the lock and
			// throw a Exception
			// on failure
			if (!lockManager.hasLock(true, session, worklistItemID))
			{
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!",
						session, worklistItemID);

				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}

			// Transactions nest per item. Example: two starts give a count of 2. The first finish
			// writes nothing; the second finish writes the held update.
			StorageTransaction transaction = this.transactions.get(worklistItemID);
			String msg = String.format("Start transaction for worklist item %s.", worklistItemID);
			logger.fine(msg);

			// no transaction pending, so start
			if (transaction == null)
			{
				transaction = new StorageTransaction();
				this.transactions.put(worklistItemID, transaction);
				msg = String.format("Added a transaction for worklist item %s!", worklistItemID);
				logger.finer(msg);
			}

			// increment the transaction count
			transaction.incrementTransactionCount();

			msg = String.format("Increased the transaction counter for worklist item %s!", worklistItemID);
			logger.finest(msg);

		}
		finally
		{
			// release in all cases
			worklistItemsLock.writeLock().unlock();
		}

	}

	@Override
	public void finishTransaction(SessionToken session, UUID worklistItemID)
			throws LockException, DataSourceException
	{
		worklistItemsLock.writeLock().lock();

		try
		{
			// check if the caller is really holding the lock and
			// throw a Exception
			// on failure
			if (!lockManager.hasLock(true, session, worklistItemID))
			{
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!",
						session, worklistItemID);

				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}

			StorageTransaction transaction = transactions.get(worklistItemID);
			String msg = String.format("Finish transaction for worklist item %s.", worklistItemID);
			logger.fine(msg);

			// A finish without a matching start throws IllegalArgumentException after the lock
			// check.
			if (transaction == null)
				throw new IllegalArgumentException(
						String.format("No Active Transaction for Worklist Item %s", worklistItemID));


			msg = String.format("Decrease the transaction counter for worklist item %s!", worklistItemID);
			logger.finest(msg);

			// signals, that there are no further open updates
			if (!transaction.decrementTransactionCount())
			{
				// removes open update to avoid memory leaks
				transactions.remove(worklistItemID);
				// The transaction is removed before the held update is written. Otherwise
				// updateInternalWorklistItem would find it again and only store the update back
				// into it. The nested call takes the write lock again, which is allowed because it
				// is reentrant.
				msg = String.format("Removed the transaction for worklist item %s!", worklistItemID);
				logger.finer(msg);

				// updates the worklist item
				if (transaction.hasChanges())
				{
					// The session's lock was checked above, so the nested lock check in
					// updateInternalWorklistItem passes.
					InternalWorklistItem item = transaction.getWorklistItem();
					updateInternalWorklistItem(session, item);
				}
			}


		}
		finally
		{
			worklistItemsLock.writeLock().unlock();
		}

	}

	/** {@inheritDoc} */
	@Override
	public void lockInternalWorklistItem(SessionToken session, UUID worklistItemID)
	{
		// This waits without holding worklistItemsLock, so a wait of up to lockTimeout does not
		// block storage reads and writes by other sessions.
		logger.fine(String.format("Session '%s' aquiring lock for worklist item '%s'", session, worklistItemID));
		try
		{
			// If interrupted, the interrupt flag is set again and, as when the timeout passes,
			// InvalidServiceStateException is thrown, since the lock is not held.
			lockManager.getLockForObject(true, session, worklistItemID, lockTimeout);
		}
		catch (InterruptedException e)
		{
			// restore the interrupt flag
			Thread.currentThread().interrupt();
			throw new InvalidServiceStateException(String.format(
					"Interrupted while waiting to lock the internal worklist item '%s' for session '%s'.",
					worklistItemID, session), e);
		}
		catch (TimeoutException te)
		{
			String msg = String.format(
					"Got a timeout while waiting to lock the internal worklist item '%s' for session '%s'. This is possibly a deadlock.",
					worklistItemID, session);
			throw new InvalidServiceStateException(msg, te);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException
	{
		worklistItemsLock.writeLock().lock();

		try
		{
			logger.fine(
					String.format("Session '%s' releasing lock for worklist item '%s'", session, worklistItemID));
			lockManager.unlockObject(true, session, worklistItemID);

			// If the session no longer holds the lock while a transaction on the item is still
			// open, this is logged as severe. With assertions enabled it also fails. Either way,
			// the unlock has already taken effect.
			if (!lockManager.hasLock(true, session, worklistItemID)
					&& transactions.containsKey(worklistItemID))
			{
				String msg = String.format(
						"Released Lock on worklist item %s but there is still a transaction active!",
						worklistItemID);
				logger.log(Level.SEVERE, msg, new Throwable().getStackTrace());

				assert false : msg;
			}
		}
		finally
		{
			// releases the Writelock in all cases
			worklistItemsLock.writeLock().unlock();
		}
	}

	/*
	 * ----------------------------------------------------------------------------------------------------
	 *
	 *		Below: methods, that need to be implemented by inheriting classes.
	 *
	 * ----------------------------------------------------------------------------------------------------
	 */

	protected abstract InternalWorklistItem getInternalWorklistItem_internal(UUID worklistItemID)
			throws DataSourceException;


	/**
	 * Called while the read lock is held.
	 */
	protected abstract EBPInstanceReference getEBPInstanceReference_internal(UUID worklistItemID)
			throws DataSourceException;


	/**
	 * Called under the read lock and also from createInternalWorklistItem while the write lock is
	 * held. Returning null means no item has this EBP instance reference.
	 */
	protected abstract UUID getInternalWorklistItemID_internal(EBPInstanceReference ebpInstanceReference)
			throws DataSourceException;

	/**
	 * The result is stored as the mutable ID cache. See initWorklistItemIDcache.
	 */
	protected abstract Set<UUID> getInternalWorklistItems_internal() throws DataSourceException;

	/**
	 * Called while the write lock is held. It must not rely on the ID cache being updated.
	 */
	protected abstract void removeInternalWorklistItem_internal(UUID worklistItemID) throws DataSourceException;


	protected abstract InternalWorklistItem createInternalWorklistItem_internal(String name, String description,
			ActivityReference activityReference, UUID iconID, String staffAssignmentRule,
			WorklistConstants.WorklistItemState state, int priority, long complexity, long activationDate,
			long escalationDate, long dueDate, String escalationHandlingProcedureID,
			String delegationHandlingProcedureID, String distributionHandlingProcedureID, String processTemplateName,
			String processInstanceName, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext,
			Map<String, String> userAttributes, EBPInstanceReference ebpInstanceReference)
					throws DataSourceException;


	/**
	 * Called while the write lock is held, either directly, when a transaction finishes, or when
	 * an existing item is restored during the initial update.
	 */
	protected abstract void updateInternalWorklistItem_internal(InternalWorklistItem item)
			throws DataSourceException, LockException;
}
