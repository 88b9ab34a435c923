package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.locking.ObjectLockManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWorklistItemStorage implements WorklistItemStorage
{
	protected final Logger logger;
	
    // the lock for the whole storage
    private final ReentrantReadWriteLock worklistItemsLock;
    private final ObjectLockManager<UUID, SessionToken> lockManager;
	
    /**
     * Counts nested transactions on one worklist item and keeps the latest buffered update until
     * the outermost transaction finishes.
     */
    public final static class StorageTransaction
    {
    	private final AtomicInteger transactionCount;

    	private InternalWorklistItem worklistItem = null;

		public StorageTransaction()
		{
			transactionCount = new AtomicInteger(0);
		}

		/**
		 * @return whether an update of the worklist item is pending
		 */
		public boolean hasChanges()
		{
			if (worklistItem != null)
				return true;
			return false;
		}

		public void incrementTransactionCount()
		{
			transactionCount.getAndIncrement();
		}

		/**
		 * @return whether the transaction is still open after decrementing
		 */
		public boolean decrementTransactionCount()
		{
			// This returns false once the count reaches zero, and also for a count below zero
			// after an unmatched decrement.
			int i = transactionCount.decrementAndGet();
			if (i > 0)
				return true;
			return false;
		}
		
		public InternalWorklistItem getWorklistItem()
		{
			return this.worklistItem;
		}

		public void setWorklistItemUpdate(InternalWorklistItem worklistItem)
		{
			this.worklistItem = worklistItem;
		}
    }
    
    /**
     * the currently active transactions per worklist item
     */
    final Map<UUID, StorageTransaction> transactions;
    
    protected Set<UUID> itemIDs;
    private Set<UUID> itemIdsWhileInitialUpdate;
    protected final Map<UUID, EBPInstanceReference> ebpInstances;
    protected final Map<EBPInstanceReference, UUID> worklistItemIDs;
    
    /** global groups (groupId => Map(worklistId => groupingWorklistItem)) */
    protected final Map<UUID, Map<UUID, InternalWorklistItem>> groups;
 
    /** local groups (groupId => Set(item)) */
    protected final Map<UUID, Set<InternalWorklistItem>> groupItems;
    
    protected final ThreadTxManager txMgr;

    private final WorklistModelXMLImport xmlImport;
    
    protected final DBWorklistManagerStorage worklistManagerStorage;

    protected final int emUriType;

	@Override
	public void finishTransaction(
			SessionToken session,
			UUID worklistItemID
			) throws LockException, DataSourceException
	{
		worklistItemsLock.writeLock().lock();
		try
		{
			// Only a session holding the lock on this item may end its transaction. The check and
			// the counter change happen under the same write lock.
			if (!lockManager.hasLock(true, session, worklistItemID))
			{
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!", session, worklistItemID);
				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}
			StorageTransaction transaction = transactions.get(worklistItemID);
			if(logger.isLoggable(Level.FINE))
			{
				String msg = String.format("Finish transaction for worklist item %s.", worklistItemID); 
				logger.fine(msg);
			}
			if (transaction == null)
			{
				String msg = String.format("No Active Transaction for Worklist Item %s", worklistItemID);
				throw new IllegalArgumentException(msg);
			}
			
			if(logger.isLoggable(Level.FINEST))
			{
				String msg = String.format("Decrease the transaction counter for worklist item %s!", worklistItemID);
				logger.finest(msg);
			}
			// Transactions nest, so the transaction is removed and its buffered update written
			// only when the count drops to zero. It is removed from the map before
			// updateInternalWorklistItem runs, because that method only buffers into an open
			// transaction instead of writing. The write lock is reentrant, so the nested call does
			// not block.
			if (!transaction.decrementTransactionCount())
			{
				transactions.remove(worklistItemID);
				if(logger.isLoggable(Level.FINER))
				{
					String msg = String.format("Removed the transaction for worklist item %s!", worklistItemID);
					logger.finer(msg);
				}
				if (transaction.hasChanges()) // write the pending update
				{
					InternalWorklistItem item = transaction.getWorklistItem();
					updateInternalWorklistItem(session, item);
				}
			}
		} finally {
			worklistItemsLock.writeLock().unlock();
		}
	}
	
	/**
     * Looks up the ID in the cache first and falls back to the database.
     */
    @Override
	public UUID getInternalWorklistItemID(EBPInstanceReference ebpInstanceReference) throws DataSourceException
	{
        worklistItemsLock.readLock().lock();
        try
        {
			ExtendedConnection con = null;
			
			// A cache hit avoids the database. An ID read from the database is returned without
			// being put into the cache, and null means no item matches.
			UUID ret = worklistItemIDs.get(ebpInstanceReference);
			
			if (ret != null)
				return ret;

			try
			{
				con = this.txMgr.startTransaction(true);
				try
				{
					ret = getUuidByEbpFromDb(ebpInstanceReference, con);
					this.txMgr.finishTransaction();
				}
				finally
				{
					this.txMgr.closeTransaction();
				}
				return ret;
			}
			catch (SQLException e)
			{
				String msg = "Cannot retrieve the worklist item. An error in the database occurred.";
				throw new DataSourceException(msg, e);
			}
        }
        finally
        {
        	worklistItemsLock.readLock().unlock();
        }
	}
    
    protected UUID getUuidByEbpFromDb(EBPInstanceReference ebp, ExtendedConnection con) throws DataSourceException
    {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UUID uuid = null;
		try
		{
			
			String emUris = UriTools.getStringFromURIs(ebp.getExecutionManagerURIs(), logger);
			
			// The statement text depends on the URI column type and the length of the joined URI
			// string. Parameters follow it in order: instance ID, node ID, iteration, base
			// template ID, URIs. Each UUID is bound as two longs, most significant half first.
			stmt = con.prepareStatement(SQLConstants.getUuidByEbp(con, emUriType, emUris.length()));
			stmt.setFetchSize(2);
			stmt.setLong(1, ebp.getInstanceID().getMostSignificantBits());
			stmt.setLong(2, ebp.getInstanceID().getLeastSignificantBits());
			stmt.setInt(3, ebp.getNodeID());
			stmt.setInt(4, ebp.getNodeIteration());
			stmt.setLong(5, ebp.getBaseTemplateID().getMostSignificantBits());
			stmt.setLong(6, ebp.getBaseTemplateID().getLeastSignificantBits());
			stmt.setString(7, emUris);
			rs = stmt.executeQuery();
			// Only the first matching row is used; null is returned when there is none.
			if (rs.next())
			{
				long msb = rs.getLong("idH");
				long lsb = rs.getLong("idL");
				uuid = new UUID(msb, lsb);
			}
		}
		catch( SQLException ex )
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			this.txMgr.closeQuietly(rs, stmt);
		}

      return uuid;
	}

	@Override
    public EBPInstanceReference getEBPInstanceReference(UUID worklistItemID) throws DataSourceException
    {
        worklistItemsLock.readLock().lock();
        EBPInstanceReference ebpInstanceReference;
        try
        {
        	ebpInstanceReference = getEbpInstanceReference(worklistItemID);
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
        return ebpInstanceReference;
    }
	
    protected EBPInstanceReference getEbpInstanceReference(UUID worklistItemID) throws DataSourceException
    {
        ExtendedConnection con = null;
        
    	EBPInstanceReference ref = this.ebpInstances.get(worklistItemID);
    	
		if (ref != null)
			return ref;

		try
		{
			con = this.txMgr.startTransaction(true);
			try
			{
				ActivityReference ar = getActivityReferenceFromDb(worklistItemID, con);
				// Only ADEPT2 and LWP activity references are EBP instance references. A
				// TLPInstanceReference stored for this ID leads to a DataSourceException.
				if (ar.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference") || 
					ar.getActivityReferenceType().equals("de.bellero.LWPActivityReference"))
				{
					ref = (EBPInstanceReference) ar;
				}
				else
				{
					String msg = "The stored activity reference is not an EBPInstanceReference!";
					throw new DataSourceException(msg);
				}
				this.txMgr.finishTransaction();
			}
			finally 
			{
				this.txMgr.closeTransaction();
			}
			return ref;
		} catch (SQLException e) {
			String msg = "Cannot retrieve the EBPInstanceReference. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}
    }
    
    protected ActivityReference getActivityReferenceFromDb(UUID id, ExtendedConnection con) throws DataSourceException
    {
		ActivityReference activityReference = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(
					"SELECT wi.activityType, a.* FROM wl_iwli wi JOIN wl_act a " +
					"ON wi.idH = a.idH AND wi.idL = a.idL WHERE wi.idH = ? AND wi.idL = ?");
			stmt.setFetchSize(2);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				String type = rs.getString("activityType");
				
				long instanceID_h = rs.getLong("instanceID_h");
				long instanceID_l = rs.getLong("instanceID_l");
				
				long instLogId_h = rs.getLong("instanceLogId_h");
				long instLogId_l = rs.getLong("instanceLogId_l");
				// wasNull() refers only to the column read last, so it has to follow the read of
				// instanceLogId_l directly. A null low half is taken to mean the whole log ID is
				// absent.
				boolean logIdNull = rs.wasNull();
				
				long baseTempalateID_h = rs.getLong("baseTemplateID_h");
				long baseTempalateID_l = rs.getLong("baseTemplateID_l");
				
				int nodeID = rs.getInt("nodeID");
				
				int iteration = rs.getInt("iteration");

				String execManUriString = rs.getString("executionManagerURIs");
				URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, this.logger);
				
				String runtimeManUriString = rs.getString("runtimeManagerURIs");
				// A NULL column yields null rather than an empty array.
				URI[] runtimeManagerURIs;
				if (rs.wasNull())
				{
					runtimeManagerURIs = null;
				}
				else
				{
					runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, this.logger);
				}
				
				EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
				boolean isSuspensable = rs.getBoolean("isSuspensable");
				boolean isResetable = rs.getBoolean("isResetable");
				boolean isCloseable = rs.getBoolean("isCloseable");
				// The stream is closed again in finally so it is released even when the XML import
				// throws. An IOException on close is ignored.
				InputStream stream = rs.getBinaryStream("serializedUserAttributes");
				Map<String, String> userAttributes;
				try
				{
					userAttributes = this.xmlImport.getStringMapAndClose(stream);
				}
				finally
				{
					try {stream.close();} catch (IOException e) {}
				}
				boolean supportViewOnly = rs.getBoolean("supportsViewOnly");
				String executableComponentName = rs.getString("executableComponentName");
				
				String guiContextID = rs.getString("guiContextID");
				if (rs.wasNull())
				{
					guiContextID = null;
				}

				UUID instanceID = new UUID(instanceID_h, instanceID_l);
				UUID instLogId = null;
				if (!logIdNull) {
					instLogId = new UUID(instLogId_h, instLogId_l);
				}
				UUID baseTemplateID = new UUID(baseTempalateID_h, baseTempalateID_l);
				
				ExecutionControlProperties execControlProps = new ExecutionControlProperties(isSuspensable, isResetable, isCloseable);
				if(type.equals("de.bellero.ADEPT2ActivityReference"))
				{
					if (guiContextID == null)
						this.logger.warning("Retrieved an ADEPT2Activity without a valid GUI context ID");
					activityReference = 
						new ADEPT2ActivityReference(ebpType, instanceID, instLogId, baseTemplateID, nodeID, iteration,
													executableComponentName, guiContextID, supportViewOnly, executionManagerURIs, 
													runtimeManagerURIs, execControlProps, userAttributes);
				}
				if(type.equals("de.bellero.LWPActivityReference"))
				{
					activityReference = 
						new LWPActivityReference(instanceID, instLogId, baseTemplateID, nodeID, iteration,
												 executionManagerURIs, runtimeManagerURIs, execControlProps, userAttributes);
				}
				if (type.equals("de.bellero.TLPInstanceReference"))
				{
					activityReference = 
						new TLPInstanceReference(instanceID, instLogId, executionManagerURIs, baseTemplateID, null);
				}
			}
			rs = this.txMgr.close(rs);
			stmt = this.txMgr.close(stmt);
		} 
		catch (SQLException ex) 
		{
			throw new DataSourceException(ex);
		}
		catch (URISyntaxException urise)
		{
			throw new DataSourceException(urise);
		}
		finally
		{
			this.txMgr.closeQuietly(rs, stmt);
		}
		// Null is returned when no row exists or the stored type is none of the three known ones.
		if (activityReference == null)
			logger.severe("The database has stored a worklistitem without a valid activity.");
		return activityReference;
    }
    
    @Override
	public List<InternalWorklistItem> getGroupItems(UUID groupId, UUID worklistId) throws DataSourceException
	{
		this.worklistItemsLock.readLock().lock();
		try
		{
			List<InternalWorklistItem> ret = null;
			
			Set<InternalWorklistItem> items = this.groupItems.get(groupId);

			// The result is null when the group is unknown or empty. It is an empty list when
			// items exist but none belongs to worklistId. A null worklistId returns every item of
			// the group.
			if (items != null && items.size() > 0)
			{
				ret = new ArrayList<InternalWorklistItem>(items.size());
				
				for (Iterator<InternalWorklistItem> it = items.iterator(); it.hasNext();)
				{
					InternalWorklistItem item = it.next();
					
					if (worklistId == null || ArrayTools.contains(item.getWorklistIds(true), worklistId))
						ret.add(item);
				}
				
				return ret;
			}

			return ret;
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
	}

	
	@Override
	public void updateInternalWorklistItem(
			SessionToken session,
			InternalWorklistItem item
			)	throws DataSourceException, LockException 
	{
		this.worklistItemsLock.writeLock().lock();
		try
		{
			if (!lockManager.hasLock(true, session, item.getID()))
			{
				String msg = "Session '%s' is not holiding any lock on worklist Item '%s'!";
				msg = String.format(msg, session, item.getID());
				logger.log(Level.SEVERE, msg);
				
				throw new IllegalLockStateException(session, item.getID(), "InternalWorklistItemUpdate");
			}
			// With an open transaction the update is only buffered. A later update replaces an
			// earlier one, and finishTransaction writes the last one.
			if (this.transactions.containsKey(item.getID()))
			{
				StorageTransaction transaction = this.transactions.get(item.getID());
				transaction.setWorklistItemUpdate(item);
			}
			else
				updateInternalWorklistItemInDb(item);
		} 
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeInternalWorklistItem(
			SessionToken session,
			InternalWorklistItem item
			)	throws DataSourceException 
	{
		UUID groupingId = null;

		Set<UUID> groupings;
		
		this.worklistItemsLock.writeLock().lock();
		try
		{
			UUID itemId = item.getID();
			// The ID is recorded before the database removal, so it stays marked even when that
			// removal fails.
			setWorklistItemTouchedDuringInitialUpdate(itemId);
			groupings = removeInternalWorklistItemFromDb(item);
			this.itemIDs.remove(itemId);
		} 
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
		// This runs after the write lock is released. Each grouping item of an emptied group is
		// locked and removed through this same method, which takes the write lock again. Lock
		// failures are rethrown as DataSourceException, and grouping items after a failure are not
		// processed.
		Iterator<UUID> it = groupings.iterator();

		while (it.hasNext())
		{
			try
			{
				groupingId = it.next();
				InternalWorklistItem grouping = getAndLockInternalWorklistItem(session, groupingId);
				try
				{
					removeInternalWorklistItem(session, grouping);
				}
				finally
				{
					unlockInternalWorklistItem(session, groupingId);
				}
			} 
			catch (LockException le)
			{
				String msg = "A lock exception occurred when (un)locking grouping item '%s'. This is removed due to removal of worklist item '%s' the last one of group '%s'.";
				msg = String.format(msg, groupingId, item.getID(), item.getGroupId());
				throw new DataSourceException(msg, le);
			}
		}
	}

	protected Set<UUID> removeInternalWorklistItemFromDb(InternalWorklistItem item) throws DataSourceException
	{
		Set<UUID> ret = Collections.emptySet();

		ExtendedConnection con = null;
		try
		{
			con = this.txMgr.startTransaction(false);
			try
			{
				UUID itemId = item.getID();
				UUID groupId;
				UUID worklistId = null;
				
				// Rows referring to the item are deleted before the item's own row in
				// removeWorklistItemFromDb.
				removeEnquiryStackFromDb(itemId, con);
				removeDelegationHistoryFromDb(itemId, con);
				removeStateIdsFromDb(itemId, con);
				
				String actRefType = item.getActivityReference().getActivityReferenceType();
				
				if (actRefType.equals("de.bellero.ActivityGroupReference"))
				{
					worklistId = removeGroupingItemFromDb(itemId, con);
				}
				else
				{
					removeActivityFromDb(itemId, con);
				}
				
				removeIndividualSettingsFromDb(itemId, con);
				removeSubstitutionOriginatorsFromDb(itemId, con);
				removeWorklistItemFromDb(itemId, con);
				groupId = item.getGroupId();
				if (groupId != null)
				{
					PreparedStatement stmt = null;
					ResultSet rs = null;
					try
					{
						stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_COUNT);
						stmt.setLong(1, groupId.getMostSignificantBits());
						stmt.setLong(2, groupId.getLeastSignificantBits());
						rs = stmt.executeQuery();
						// If the count query yields no row, the group counts as non-empty and
						// nothing below runs.
						long groupSize = Long.MAX_VALUE;
						if (rs.next()){
							groupSize = rs.getLong(1);
						}
						rs = this.txMgr.close(rs);
						stmt = this.txMgr.close(stmt);
						
						// The group has no member left. Its grouping items are collected and
						// returned so the caller removes them. The group row itself is removed
						// only when no grouping item exists.
						if (0 >= groupSize)
						{
							ret = new HashSet<UUID>();
							
							stmt = con.prepareStatement(SQLConstants.QUERY_GET_EMPTY_GROUPING_ITEMS);
							stmt.setLong(1, groupId.getMostSignificantBits());
							stmt.setLong(2, groupId.getLeastSignificantBits());
							stmt.setLong(3, groupId.getMostSignificantBits());
							stmt.setLong(4, groupId.getLeastSignificantBits());
							rs = stmt.executeQuery();
							while (rs.next()){
								ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
							}
							rs = this.txMgr.close(rs);
							stmt = this.txMgr.close(stmt);
							
							if (ret.size() <= 0)
							{
								stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);
								stmt.setLong(1, groupId.getMostSignificantBits());
								stmt.setLong(2, groupId.getLeastSignificantBits());
								
								// In batch mode the delete is queued and runs with executeBatch
								// below, inside the same transaction.
								if (this.worklistManagerStorage.batchProcessing())
									this.worklistManagerStorage.addBatch(stmt);
								else {
									stmt.execute();
									stmt = this.txMgr.close(stmt);
								}
							}
						}
					} 
					finally
					{
						this.txMgr.closeQuietly(rs, stmt);
					}
				}
				if (this.worklistManagerStorage.batchProcessing())
					this.worklistManagerStorage.executeBatch();
				
				// A non-null worklistId means a grouping item was removed, and that item is kept
				// in the group cache rather than the plain item cache. The cache is updated after
				// all database statements but before the commit.
				if (worklistId == null)
					removeInternalWorklistItemFromCache(itemId);
				else
					removeInternalGroupingWorklistItemFromCache(item, worklistId);
				this.txMgr.finishTransaction();
			}
			finally
			{
				this.txMgr.closeTransaction();
			}
			return ret;
		}
		catch (SQLException e)
		{
			String msg = "Cannot remove worklist item. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}
	}

	@Override
    public UUID[] getInternalWorklistItems() 
	{
        this.worklistItemsLock.readLock().lock();
        try
        {
			// This copy is taken under the read lock, so callers can iterate it while the set
			// changes.
			UUID[] uuids = new UUID[this.itemIDs.size()];
			uuids = this.itemIDs.toArray(uuids);
			
			return uuids;
        }
        finally
        {
            this.worklistItemsLock.readLock().unlock();
        }
	}

	@Override
	public Set<UUID> getInitialWorklistItems() 
	{
		this.worklistItemsLock.writeLock().lock();
		try
		{
			// The set is handed out once. Every later call returns the empty set, and no further
			// IDs are recorded. The write lock is needed because the field is replaced.
			Set<UUID> ret = this.itemIdsWhileInitialUpdate;
			this.itemIdsWhileInitialUpdate = Collections.emptySet();
			return ret;
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}

	protected void setWorklistItemTouchedDuringInitialUpdate(UUID itemId)
	{
		Set<UUID> es = Collections.emptySet();
		// Collections.emptySet() always returns the same shared instance, so this identity test
		// tells whether getInitialWorklistItems has already handed out the set. After that no IDs
		// are recorded, and adding to the immutable empty set would throw
		// UnsupportedOperationException. Callers hold the write lock, as
		// removeInternalWorklistItem does.
		if (es != this.itemIdsWhileInitialUpdate)
			this.itemIdsWhileInitialUpdate.add(itemId);
	}

	protected InternalWorklistItem getInternalGroupingItem(UUID refGroupId, UUID worklistId) throws DataSourceException
	{
		InternalWorklistItem ret = null;

		// Is the group contained within the local list first:
		Map<UUID, InternalWorklistItem> items = this.groups.get(refGroupId);
		if (items != null && items.containsKey(worklistId))
		{
			ret = items.get(worklistId);
		}
		
		// Return if it's found.
		if (ret != null)
			return ret;

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			con = this.txMgr.startTransaction(true);
			
			try
			{
			    stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUPING_ITEM);
			    stmt.setLong(1, refGroupId.getMostSignificantBits());
			    stmt.setLong(2, refGroupId.getLeastSignificantBits());
			    stmt.setLong(3, worklistId.getMostSignificantBits());
			    stmt.setLong(4, worklistId.getLeastSignificantBits());

		        rs = stmt.executeQuery();
		        // Columns 1 and 2 hold the two halves of the item ID. Only the first row is used,
		        // and null is returned when there is none. An item read from the database is not
		        // added to the group cache.
		        if (rs.next()) {
		            UUID itemId = new UUID(rs.getLong(1), rs.getLong(2));
		            ret = getWorklistItemFromResultSet(itemId, rs, con);
		        }
		        
			    this.txMgr.finishTransaction(rs, stmt);
			}
			finally
			{
				this.txMgr.closeTransaction(rs, stmt);
			}
		} 
		catch (SQLException e)
		{
			String msg = "Cannot retrieve grouping item for group '%s' and worklist ID '%s.'.";
			msg = String.format(msg, refGroupId, worklistId);
			throw new DataSourceException(msg, e);
		} 
		
		return ret;
	}

}
