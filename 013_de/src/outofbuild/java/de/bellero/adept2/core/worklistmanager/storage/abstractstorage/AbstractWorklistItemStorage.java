package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.locking.ObjectLockManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps worklist items in memory. Two kinds of locking apply: worklistItemsLock guards the maps
 * briefly, while lockManager gives a session an exclusive, long-lived lock on one item id.
 * Transactions must only be started and finished by a session holding that item lock.
 */
public abstract class AbstractWorklistItemStorage implements WorklistItemStorage
{
    /**
     * Guards worklistItems, worklistItemsToEBP and transactions; transactions is only touched
     * under the write lock.
     */
    protected final ReentrantReadWriteLock                       worklistItemsLock;
    protected final Map<UUID, InternalWorklistItem>              worklistItems;
    protected final Map<UUID, EBPInstanceReference>              worklistItemsToEBP;
    protected final ObjectLockManager<UUID, SessionToken>        lockManager;
    protected final long                                         lockTimeout;

    protected boolean                                            initialUpdateActive;

    protected final Logger                                       logger             = LoggerTools.getLogger( this );

    protected final Map<UUID, StorageTransaction>                transactions;

    /**
     * Used to enwrap several acutal transaction into one {@link WorklistItemStorage} commit() call. This is to make
     * changes only once per {@link de.bellero.adept2.model.worklistmodel.InternalWorklistItem}. Consider two
     * different parts of the code calling {@link #updateInternalWorklistItem(SessionToken, InternalWorklistItem)} for
     * the same InternalWorklistItem. This could possibly be executed twice with updates on different data objects. Now
     * we make sure we only set the data once after both calls have finished. Be aware, for this to work correctly, every
     * change in the worklist file has to start with a invikation of
     * {@link de.bellero.adept2.core.runtimemanager.WorklistManager#lockInternalWorklistItem(SessionToken, UUID)} and
     * the finish by invoking
     * {@link de.bellero.adept2.core.runtimemanager.WorklistManager#unlockInternalWorklistItem(SessionToken, UUID)} .
     * This will include the transactional aspects.
     */
    public static final class StorageTransaction
    {
        /**
         * Nesting depth of startTransaction calls for one item; changes, once set, stays true
         * until the record is dropped.
         */
        private int     transactionCount = 0;
        private boolean changes          = false;

        public boolean hasChanges()
        {
            return changes;
        }

        public void changed()
        {
            changes = true;
        }

        public void incrementTransactionCount()
        {
            transactionCount++;
        }

        /**
         * @return <code>true</code> if the counter is still above 0 thus the transaction has not been completed yet.
         */
        public boolean decrementTransactionCount()
        {
            // Returns false at zero or below, e.g. two starts give 2, the first finish leaves 1
            // and returns true, the second leaves 0 and returns false.
            transactionCount--;
            if( transactionCount > 0 )
                return true;
            return false;
        }
    }

    public AbstractWorklistItemStorage( long lockTimeout )
    {
        initialUpdateActive = true;

        worklistItemsLock = new ReentrantReadWriteLock();
        worklistItems = new HashMap<UUID, InternalWorklistItem>();
        worklistItemsToEBP = new HashMap<UUID, EBPInstanceReference>();

        try
        {
            lockManager = new ObjectLockManager<UUID, SessionToken>( SessionLock.SubsessionLockCount.class,
                                                                    SessionLock.class, "worklist manager item storage" );
        }
        catch( InvocationTargetException ite )
        {
            String msg = "Can not instantiate object lock manager for synchronising storage of worklist items. "
                    + "There were problems instantiating the lock count manager and/or the session locks.";
            logger.log( Level.SEVERE, msg, ite );
            // Unchecked wrapper, so construction fails without the constructor declaring a checked
            // exception.
            throw new InternalServiceException( msg, ite );
        }
        this.lockTimeout = lockTimeout;

        transactions = new HashMap<UUID, StorageTransaction>();
    }

    @Override
    public EBPInstanceReference getEBPInstanceReference( UUID id ) throws DataSourceException
    {
        worklistItemsLock.readLock().lock();
        EBPInstanceReference eir;
        try
        {
            eir = worklistItemsToEBP.get( id );
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
        return eir;
    }

    @Override
    public InternalWorklistItem getAndLockInternalWorklistItem( SessionToken session, UUID itemId ) throws DataSourceException, LockException
    {
        // The item lock is taken before the read so the returned item is read while this session
        // holds its lock.
        lockInternalWorklistItem( session, itemId );
        return getInternalWorklistItemReadonly( itemId );
    }

    @Override
    public InternalWorklistItem getInternalWorklistItemReadonly( UUID id ) throws DataSourceException
    {
        worklistItemsLock.readLock().lock();
        InternalWorklistItem item;
        try
        {
            item = worklistItems.get( id );
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
        return item;
    }

    @Override
    public UUID getInternalWorklistItemID( EBPInstanceReference eir )
    {
        worklistItemsLock.readLock().lock();
        try
        {
            // Linear scan over all items; returns the first id mapped to an equal reference, or
            // null if none.
            for( Map.Entry<UUID, EBPInstanceReference> entry : worklistItemsToEBP.entrySet() )
            {
                if( entry.getValue().equals( eir ) )
                {
                    return entry.getKey();
                }
            }
            return null;
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
    }

    @Override
    public UUID[] getInternalWorklistItems()
    {
        worklistItemsLock.readLock().lock();
        try
        {
            // Copies the keys into an array, so later additions or removals do not affect the
            // returned array.
            return worklistItems.keySet().toArray( new UUID[worklistItems.size()] );
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
    }

    /**
     * Method used to complete transactions started with {@link #startTransaction(SessionToken, UUID)}.
     * Check if the transactions' changes have to be persisted, thus an update is necessary. If any other transaction was
     * started before the item was updated, the count will be decremented by one. If this was the last transaction for
     * this item, check if there are changes and update the item, if necessary.
     * 
     * @param session
     * @param worklistItemId
     * @throws LockException
     * @throws DataSourceException
     */
    @Override
    public void finishTransaction( SessionToken session, UUID worklistItemId ) throws LockException, DataSourceException
    {
        // The write lock makes the decrement, removal and update one step with respect to
        // startTransaction.
        worklistItemsLock.writeLock().lock();
        try
        {
            if( !lockManager.hasLock( true, session, worklistItemId ) )
            {
                String message = String.format( "Session '%s' is not holiding any lock on worklist Item '%s'!",
                                                session, worklistItemId );
                logger.log( Level.SEVERE, message );
                throw new IllegalLockStateException( session, worklistItemId, "InternalWorklistItemUpdate" );
            }
            StorageTransaction transaction = transactions.get( worklistItemId );
            if( transaction == null )
            {
                throw new IllegalArgumentException( String.format( "No Active Transaction for Worklist Item %s",
                                                                   worklistItemId ) );
            }
            // Only the outermost finish persists; inner finishes just decrement.
            if( !transaction.decrementTransactionCount() )
            {
                transactions.remove( worklistItemId );
                if( transaction.hasChanges() )
                {
                    // Taking the read lock while holding the write lock is permitted by
                    // ReentrantReadWriteLock, so this does not block.
                    InternalWorklistItem item = getInternalWorklistItemReadonly( worklistItemId );
                    updateInternalWorklistItem( session, item );
                }
            }
        }
        finally
        {
            worklistItemsLock.writeLock().unlock();
        }
    }

    /**
     * Enwrap several acutal transaction into one {@link WorklistItemStorage} commit() call. This is to make changes
     * only once per {@link de.bellero.adept2.model.worklistmodel.InternalWorklistItem}. Consider two different parts
     * of the code calling {@link #updateInternalWorklistItem(SessionToken, InternalWorklistItem)} for the same
     * InternalWorklistItem. This could possibly be executed twice with updates on different data objects. Now we make
     * sure we only set the data once after both calls have finished. Be aware, for this to work correctly, every change
     * in the worklist file has to start with a invikation of this method and the finish by invoking
     * {@link #unlockInternalWorklistItem(SessionToken, UUID)} . This will include the transactional aspects.
     * 
     * @param session
     * @param worklistItemId
     * @throws LockException
     */
    @Override
    public void startTransaction( SessionToken session, UUID worklistItemId ) throws LockException
    {
        worklistItemsLock.writeLock().lock();
        try
        {
            if( !lockManager.hasLock( true, session, worklistItemId ) )
            {
                String message = String.format( "Session '%s' is not holiding any lock on worklist Item '%s'!",
                                                session, worklistItemId );
                logger.log( Level.SEVERE, message );
                throw new IllegalLockStateException( session, worklistItemId, "InternalWorklistItemUpdate" );
            }

            StorageTransaction transaction = transactions.get( worklistItemId );
            if( transaction == null )
            {
                // The first start for an item creates the record; nested starts share it and only
                // raise the count.
                transaction = new StorageTransaction();
                transactions.put( worklistItemId, transaction );
            }
            transaction.incrementTransactionCount();
        }
        finally
        {
            worklistItemsLock.writeLock().unlock();
        }
    }

    @Override
    public void unlockInternalWorklistItem( SessionToken st, UUID itemId ) throws LockException
    {
        worklistItemsLock.writeLock().lock();
        try
        {
            logger.fine( String.format( "Session '%s' releasing lock for worklist item '%s'", st, itemId ) );
            // The session may still hold the lock after one unlock, so a leftover transaction is
            // only reported once the lock is fully released.
            lockManager.unlockObject( true, st, itemId );
            if( !lockManager.hasLock( true, st, itemId ) )
            {
                // this shouldn't be since unlock should only be called if there are not more transactions to take place
                if( transactions.containsKey( itemId ) )
                {
                    String msg = String.format( "Released Lock on worklist item %s but there is still a transaction active!",
                                                itemId );
                    logger.log( Level.SEVERE, msg );
                    // Only fires with assertions enabled; otherwise the problem is just logged.
                    assert false : msg;
                }
            }
        }
        finally
        {
            worklistItemsLock.writeLock().unlock();
        }
    }

    @Override
    public void lockInternalWorklistItem( SessionToken st, UUID itemId )
    {

        logger.fine( String.format( "Session '%s' aquiring lock for worklist item '%s'", st, itemId ) );
        try
        {
            // Blocks up to lockTimeout. An interruption re-sets the thread's interrupt flag; it and
            // a timeout become an unchecked InvalidServiceStateException, since the lock is not held.
            lockManager.getLockForObject( true, st, itemId, lockTimeout );
        }
        catch( InterruptedException e )
        {
            // once we've been interrupted, just abort
            Thread.currentThread().interrupt();
            throw new InvalidServiceStateException( String.format( "Interrupted while waiting to lock the internal "
                    + "worklist item '%s' for session '%s'.", itemId, st ), e );
        }
        catch( TimeoutException te )
        {

            String msg = String.format( "Got a timeout while waiting to lock the internal worklist item '%s' "
                    + "for session '%s'. This is possibly a deadlock.", itemId, st );
            throw new InvalidServiceStateException( msg, te );
        }
    }

    @Override
    public void removeInternalWorklistItem( UUID worklistItemId ) throws DataSourceException
    {
        worklistItemsLock.writeLock().lock();
        try
        {
            // Both maps are cleared together so an id never keeps an instance reference without
            // its item.
            this.worklistItems.remove( worklistItemId );
            this.worklistItemsToEBP.remove( worklistItemId );
        }
        finally
        {
            worklistItemsLock.writeLock().unlock();
        }
    }

    /**
     * Store the information that the initial update is complete. (considered central state) TODO Maybe this should be
     * stored in the DB instead of the local storage?!
     * 
     * @throws DataSourceException
     */
    public abstract void initialUpdateComplete() throws DataSourceException;

    protected abstract WorklistModelFactory getWorklistModelFactory();

}
