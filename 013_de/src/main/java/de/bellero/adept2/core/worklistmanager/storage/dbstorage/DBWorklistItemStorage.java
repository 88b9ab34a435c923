package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ThreadTools;
import de.bellero.adept2.util.types.Pair;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWorklistItemStorage implements WorklistItemStorage
{ 
   /**
    * Nesting counter for one worklist item plus at most one pending item update. All nested
    * startTransaction calls on the same item share one instance through the transactions map.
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
       * True exactly when an update item has been set. Setting null makes it false again.
       */
      public boolean hasChanges()
      {
         if (worklistItem != null)
         {
            return true;
         }
         return false;
      }
      
      public void incrementTransactionCount()
      {
         transactionCount.getAndIncrement();
      }
      
      /**
       * Returns true while outer levels stay open. After two increments, the first call gives 1
       * and true and the second gives 0 and false. Without a prior increment the count drops to -1
       * and the result is false.
       */
      public boolean decrementTransactionCount()
      {
         int i = transactionCount.decrementAndGet();
         if (i > 0)
         {
            return true;
         }
         return false;
      }

      public InternalWorklistItem getWorklistItem()
      {
         return worklistItem;
      }

      public void setWorklistItemUpdate(InternalWorklistItem worklistItem)
      {
         this.worklistItem = worklistItem;
      }
   }
   
   protected final Logger logger;
   private final java.util.concurrent.locks.ReentrantReadWriteLock worklistItemsLock;
   private final ObjectLockManager<UUID, SessionToken> lockManager;
   private final long lockTimeout;
   /**
    * Plain HashMap. In this class it is read and changed only under the write lock of
    * worklistItemsLock.
    */
   final Map<UUID, StorageTransaction> transactions;
   protected Set<UUID> itemIDs;
   private Set<UUID> itemIdsWhileInitialUpdate;
   protected final Map<UUID, EBPInstanceReference> ebpInstances;
   protected final Map<EBPInstanceReference, UUID> worklistItemIDs;
   protected final Map<UUID, InternalWorklistItem> worklistItems;
   protected final Map<Pair<String, String>, UUID> groupIds;
   protected final Map<UUID, Pair<String, String>> groupDetails;
   protected final Map<UUID, Map<UUID, InternalWorklistItem>> groups;
   protected final Map<UUID, Set<InternalWorklistItem>> groupItems;
   protected final WorklistModelFactory wlm;
   protected final ExecutionFactory execFact;
   protected final ThreadTxManager txMgr;
   private final WorklistModelXMLExport xmlExport;
   private final WorklistModelXMLImport xmlImport;
   protected final DBWorklistManagerStorage worklistManagerStorage;
   protected final int emUriType;
   
   /**
   * Creates a new worklist storage object.
   * @param worklistManagerStorage the worklist manager storage this item storage belongs to
   * @param wlmFactory 
   * @param execFactory 
   * @param wme 
   * @param wmi 
   * @param txMgr
   * @param lockTimeout the timeout so we do not block indefinitely
   * @param logService the core logging service of the runtime environment
   * @throws DataSourceException when there was a problem with loading the data from the database
   */
   public DBWorklistItemStorage(DBWorklistManagerStorage worklistManagerStorage,
                                WorklistModelFactory wlmFactory, 
                                ExecutionFactory execFactory,
                                WorklistModelXMLExport wme,
                                WorklistModelXMLImport wmi,
                                ThreadTxManager txMgr,
                                long lockTimeout,
                                LogService logService) throws DataSourceException
   {
      logger = logService.getClassSpecificJulLogger(getClass());
      this.worklistItemsLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
      this.lockTimeout = lockTimeout;
      transactions = new HashMap<>();
      itemIDs = new HashSet<>();
      this.itemIdsWhileInitialUpdate = new HashSet<>();
      try
      {
         Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
         // Items are locked per session token. If the lock manager cannot be instantiated, the
         // failure is logged and thrown as InternalServiceException, and no storage is created.
         lockManager = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class, SessionLock.class, "worklist manager item storage", olmLogger);
      }
      catch(InvocationTargetException ite)
      {
         final String msg = "Can not instantiate object lock manager for synchronising storage of worklist items. There were problems instantiating the lock count manager and/or the session locks.";
         logger.log(Level.SEVERE, msg, ite);
         throw new InternalServiceException(msg, ite);      
      }

      this.wlm = wlmFactory;

      this.ebpInstances = new HashMap<>();
      this.worklistItemIDs = new HashMap<>();
      this.worklistItems = new HashMap<>();

      this.groupIds = new HashMap<>();
      this.groupDetails = new HashMap<>();
      
      this.groups = new HashMap<>();
      this.groupItems = new HashMap<>();

      this.execFact = execFactory;
      
      this.txMgr = txMgr;
      this.xmlExport = wme;
      this.xmlImport = wmi;
      this.worklistManagerStorage = worklistManagerStorage;
            
      try
      {
         // Order matters. First the EM URI type is read, then the ID cache is set up, then the
         // item cache is filled. The transaction is marked commit ready only after the item cache
         // is complete, and closeTransaction always runs.
         ExtendedConnection con = this.txMgr.startTransaction(true);
         try
         {
            try
            {
               // emUriType is final and read only here. An SQLException leaves the constructor as
               // DataSourceException.
               this.emUriType = SQLConstants.getEmUriType(con);
            }
            catch(SQLException e)
            {
               final String msg = "Cannot retreive the worklist item IDs. An error occurred during a database access";
               throw new DataSourceException(msg, e);
            }

            initWorklistItemIdCache();

            try 
            {
               initWorklistItemCache(con);
               
               // set commit ready
               this.txMgr.finishTransaction();
            } 
            catch(SQLException e) 
            {
               final String msg = "Cannot fill the worklist item cache. An error occurred during a database access.";
               throw new DataSourceException(msg, e);
            }
         }
         finally
         {
         // closing connection, when any exception occurred
            this.txMgr.closeTransaction();
         }
      }
      catch(SQLException sqle)
      {
         final String msg = "Cannot start DB transaction for initialising the cache data structures.";
         throw new DataSourceException(msg, sqle);
      }
   }
   
   @Override
   public UUID getOrCreateGroup(String groupName, String groupExecContext) throws DataSourceException
   {
      // The write lock spans the cache lookup, the query and the insert. Two callers of this
      // storage asking for the same name and context therefore cannot both insert a group.
      worklistItemsLock.writeLock().lock();
      try
      {
         // A missing or empty context becomes null, so ("a", "") and ("a", null) use the same
         // cache key and the same row.
         if (!StringTools.hasValue(groupExecContext))
         {
            groupExecContext = null;
         }
         UUID ret = groupIds.get(Pair.pair(groupName, groupExecContext));
         if (ret == null)
         {
            ExtendedConnection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try
            {
               con = this.txMgr.startTransaction(false);
               try 
               {
                  // check if group already exists in DB
                  String sql = SQLTools.getPreparedRespNulls(SQLConstants.QUERY_GET_GROUP_BY_NAME, "groupExecutionContext", groupExecContext);
                  stmt = con.prepareStatement(sql);
                  stmt.setString(1, groupName);
                  // The second parameter is bound only for a non-null context, matching the
                  // statement built by getPreparedRespNulls for that context.
                  if (groupExecContext != null)
                  {
                     stmt.setString(2, groupExecContext);
                  }

                  rs = stmt.executeQuery();
                  
                  if (rs.next())
                  {
                     // Group IDs are stored as two longs: column 1 holds the most significant
                     // half, column 2 the least significant.
                     ret = new UUID(rs.getLong(1), rs.getLong(2));
                  }
                  
                  // The variables take what close returns before finishTransaction and
                  // closeTransaction receive them below.
                  rs = this.txMgr.close(rs);
                  stmt = this.txMgr.close(stmt);

                  if (ret == null)
                  {
                     // new group
                     ret = UUIDTools.createRandomUUID();
                     // A group not in the database gets a new random UUID.
                     stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUP);
                     
                     // insert parameters 
                     stmt.setLong(1, ret.getMostSignificantBits());
                     // Same split as in the query: most significant bits first, then least
                     // significant.
                     stmt.setLong(2, ret.getLeastSignificantBits());
                     stmt.setString(3, groupName);
                     if (!StringTools.hasValue(groupExecContext))
                     {
                        stmt.setNull(4, Types.VARCHAR);
                     }
                     else
                     {
                        stmt.setString(4, groupExecContext);
                     }
                     stmt.executeUpdate();
                     stmt = this.txMgr.close(stmt);
                  }

                  // set commit ready & close statements
                  this.txMgr.finishTransaction(rs, stmt);
               }
               finally
               {
                  // closing connection, when any exception occurred 
                  this.txMgr.closeTransaction(stmt);
               }
            }
            catch(SQLException e)
            {
               String msg = "Cannot create group with name '%s' and execution context '%s'.";
               msg = String.format(msg, groupName, groupExecContext);
               throw new DataSourceException(msg, e);
            }
         }
   
         return ret;
      }
      finally
      {
         worklistItemsLock.writeLock().unlock();
      }
   }
   
   @Override
   public Pair<InternalWorklistItem, Boolean> createInternalGroupingItem(SessionToken session,
                                                                         InternalWorklistItem item,
                                                                         UUID groupId,
                                                                         UUID parentGroup,
                                                                         String sar,
                                                                         UUID worklistId,
                                                                         boolean initialUpdate) throws DataSourceException
   {
      // Three states: TRUE or FALSE for an item that already existed, null when the item had to be
      // created.
      Boolean changed;
      InternalWorklistItem groupItem;
      worklistItemsLock.writeLock().lock();
      try
      {
         groupItem = getInternalGroupingItem(groupId, worklistId);
         if (groupItem != null)
         {  // grouping item of this group exists
            // During the initial update, a grouping item found again is marked as touched and put
            // back into itemIDs.
            if (initialUpdate)
            { // activate/set cache position of item
              setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
              itemIDs.add(groupItem.getID());
            }
            
            // set the modified properties of the group
            groupItem.setTitle(item.getTitle());
            groupItem.setDescription(item.getDescription());
            groupItem.setState(item.getState());
            
            // A hollow item tracks its changes, so changed is true only if one of the setters
            // above altered a value. A fully fetched item is always reported as changed.
            if (groupItem instanceof InternalWorklistItemProperties)
            { // item is hollow
               Set<ChangedProperty<? extends Serializable>> set = ((InternalWorklistItemProperties) groupItem).getChangedProperties(false);

               // has any property of the item been changed?
               changed = !set.isEmpty();
            }
            else
            { // complete item has been fetched 
               changed = Boolean.TRUE;
            }

            // update modifications of group in DB
            try
            {
               updateInternalWorklistItemInDb(groupItem);
            }
            catch (LockException e)
            {
               // The failure is only logged. The in-memory changes stay on the item, and the item
               // is still returned as if stored.
               String msg = "A LockException occurred, while updating a grouping worklist item during an update from the execution manager. This should not have happend, since we have the lock. The worklist item, the execution manager tells us to update is not updated in the database.";
               logger.log(Level.SEVERE, msg, e);
            }
         }
         else
         { 
            // we will "create" the grouping parent of the new grouped
            // activity
            ActivityReference gar;
            // The grouping item's activity reference comes from the group ID. It gets an empty
            // parameter data context and no EBP instance reference.
            gar = createGroupActivityReference(groupId);

            ExecutionFactory ef = this.execFact;
            ParameterDataContext pdc = ef.createEmptyParameterDataContext();
            groupItem = this.createNewInternalWorklistItem(session, 
                                                    item.getTitle(),
                                                    item.getDescription(),
                                                    gar,
                                                    item.getIconID(),
                                                    parentGroup,
                                                    worklistId,
                                                    sar,
                                                    item.getState(),
                                                    item.isSuppressed(),
                                                    item.getPriority(),
                                                    item.getComplexity(),
                                                    item.getActivationDate(),
                                                    item.getEscalationDate(),
                                                    item.getDueDate(),
                                                    item.getEscalationHandlingProcedureID(),
                                                    item.getDelegationHandlingProcedureID(),
                                                    item.getDistributionHandlingProcedureID(),
                                                    item.getProcessType(),
                                                    item.getProcessTemplateVersion(),
                                                    item.getProcessTemplateName(),
                                                    item.getProcessInstanceName(),
                                                    item.getSupportedPlugins(),
                                                    item.getPluginDatas(),
                                                    pdc,
                                                    item.getUserAttributes(),
                                                    null,
                                                    initialUpdate);
            changed = null;
            // A grouping item created during the initial update was not in the database. It is
            // still marked as touched, so it counts like a restored one.
            if (initialUpdate)
            { // activate cache position
              setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
              if (logger.isLoggable(Level.INFO))
              {
                String msg = "Could not restore grouping worklist item '%s' for group %s. Not in database!";
                msg = String.format(msg, groupItem, groupId);
                logger.info(msg);
              }
            }
            itemIDs.add(groupItem.getID());
         }
      }
      finally
      {
         worklistItemsLock.writeLock().unlock();
      }
      return new Pair<>(groupItem, changed);
   }
   
   /**
    * Checks groupDetails first, then the database. Returns null when neither knows the group. A
    * database hit is not written back into groupDetails.
    */
   protected GroupActivityReference createGroupActivityReference(UUID groupId) throws DataSourceException
   {
      GroupActivityReference ret = null;
      Pair<String, String> pair = groupDetails.get(groupId);
      if (pair != null)
      {
         ret = new ActivityGroupReference(groupId, pair.getFirst(), pair.getSecond(), null);
      }
      if (ret != null)
      {
         return ret;
      }
      
      ExtendedConnection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         con = this.txMgr.startTransaction(false);
         try
         {
            stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_BY_ID);
            stmt.setLong(1, groupId.getMostSignificantBits());
            stmt.setLong(2, groupId.getLeastSignificantBits());
            rs = stmt.executeQuery();
            
            if (rs.next())
            {  
               // Column 3 holds the group name. Column 4 holds the execution context, read as null
               // when the column is SQL NULL.
               ret = new ActivityGroupReference(groupId, rs.getString(3), SQLTools.getString(rs, 4, null), null);
            }

            rs = this.txMgr.close(rs);
            stmt = this.txMgr.close(stmt);

            // set commit ready & close statements
            this.txMgr.finishTransaction(stmt);
         }
         finally
         {
            // closing connection, when any exception occurred
            this.txMgr.closeTransaction(rs, stmt);
         }
      }
      catch(SQLException e)
      {
         String msg = "Cannot create group activity reference for group with ID '%s'.";
         msg = String.format(msg, groupId);
         throw new DataSourceException(msg, e);
      }
      
      return ret;
   }

   @Override
   public Pair<InternalWorklistItem, Boolean> createInternalWorklistItem(SessionToken session, 
                                                                         String name, 
                                                                         String description,
                                                                         ActivityReference actRef,
                                                                         UUID iconId,
                                                                         UUID groupId,
                                                                         String staffAssignmentRule,
                                                                         WorklistConstants.WorklistItemState state,
                                                                         boolean suppressed,
                                                                         int priority, 
                                                                         long complexity, 
                                                                         long activationDate,
                                                                         long escalationDate,
                                                                         long dueDate,
                                                                         String escalationHandlingProcedureId, 
                                                                         String delegationHandlingProcedureId,
                                                                         String distributionHandlingProcedureId,
                                                                         String processType, 
                                                                         String processTemplateVersion, 
                                                                         String processTemplateName,
                                                                         String processInstanceName, 
                                                                         Map<String, Set<String>> supportedPlugins, 
                                                                         Map<String, PluginData> pluginDatas, 
                                                                         ParameterDataContext parameterDataContext,
                                                                         Map<String, String> userAttributes,
                                                                         EBPInstanceReference ebpInstanceReference,
                                                                         boolean initialUpdate) throws DataSourceException
   {
      InternalWorklistItem worklistItem;
      Boolean changed = null;
      worklistItemsLock.writeLock().lock();
      try
      {
         UUID worklistItemID = getInternalWorklistItemID(ebpInstanceReference);
         if (worklistItemID != null)
         { // worklist item exists
            if (initialUpdate)
            {
              // activate cache position
              setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
              itemIDs.add(worklistItemID);
            }
            // get the existing worklist item
            worklistItem = getInternalWorklistItem(worklistItemID);
            
            // This must run before setGroupId below, so removeInternalWorklistItemFromCache still
            // sees the item with its old group ID. Swapping the two steps would hand it the new
            // group instead.
            if (!Objects.equals(worklistItem.getGroupId(), groupId))
            { // activity of worklist item was moved to different group, thus worklist item "pointer" need to removed 
                removeInternalWorklistItemFromCache(worklistItemID);
            }
            
            // set all the modified properties
            worklistItem.setTitle(name);
            // Only these properties are taken over for an existing item. Priority, the dates,
            // plugins, user attributes, the staff assignment rule and the suppressed flag of this
            // call are ignored.
            worklistItem.setDescription(description);
            worklistItem.setState(state);
            worklistItem.setActivityReference(actRef);
            worklistItem.setIconId(iconId);
            worklistItem.setGroupId(groupId);
            worklistItem.setComplexity(complexity);
            worklistItem.setProcessInstanceName(processInstanceName);
            worklistItem.setAttachedDataContext(parameterDataContext);

            if (worklistItem instanceof InternalWorklistItemProperties)
            { // item is hollow
               Set<ChangedProperty<? extends Serializable>> set = ((InternalWorklistItemProperties) worklistItem).getChangedProperties(false);

               // has any property of the item been changed?
               changed = !set.isEmpty();
            }
            else
            { // complete item has been fetched 
               changed = Boolean.TRUE;
            }

            // update modifications of work item in DB
            try
            {
               this.updateInternalWorklistItemInDb(worklistItem);
            }
            catch (LockException e)
            {
               // The failure is only logged. The changes set above stay on the cached item, and
               // the item is still returned.
               String msg = "A LockException occurred, while updating a worklist item during an update from the execution manager. This should not have happend, since we have the lock. The worklist item, the execution manager tells us to update is not updated in the database.";
               logger.log(Level.SEVERE, msg, e);
            }
         }
         else
         { 
            // The slot after groupId gets null here, where the grouping path passes its
            // worklistId. Only this path passes an EBP instance reference.
            worklistItem = this.createNewInternalWorklistItem(session, 
                                                              name,
                                                              description,
                                                              actRef,
                                                              iconId,
                                                              groupId,
                                                              null,
                                                              staffAssignmentRule,
                                                              state,
                                                              suppressed,
                                                              priority,
                                                              complexity,
                                                              activationDate,
                                                              escalationDate,
                                                              dueDate,
                                                              escalationHandlingProcedureId, 
                                                              delegationHandlingProcedureId,
                                                              distributionHandlingProcedureId,
                                                              processType, 
                                                              processTemplateVersion, 
                                                              processTemplateName,
                                                              processInstanceName, 
                                                              supportedPlugins, 
                                                              pluginDatas, 
                                                              parameterDataContext,
                                                              userAttributes,
                                                              ebpInstanceReference,
                                                              initialUpdate);
            worklistItemID = worklistItem.getID();
            // An item created during the initial update was not in the database. It is still
            // marked as touched.
            if (initialUpdate)
            { // activate cache position
               setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
               if (logger.isLoggable(Level.INFO))
               {
                  String msg = "Could not restore Worklist Item '%s'. Not in database!";
                  logger.info(String.format(msg, ebpInstanceReference));
               }
            }
            itemIDs.add(worklistItemID);
         }
      }
      finally
      {
         worklistItemsLock.writeLock().unlock();
      }
      return new Pair<>(worklistItem, changed);
   }

   @Override
   public InternalWorklistItem getAndLockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws DataSourceException, LockException
   {
      // The item lock is taken first and outside worklistItemsLock, so waiting for another session
      // blocks neither readers nor the unlock that ends the wait. Only then is the item read under
      // the read lock.
      lockInternalWorklistItem(session, worklistItemID);
      return getInternalWorklistItemReadonly(worklistItemID);
   }
   
   @Override
   public InternalWorklistItem getAndLockInternalGroupingItem(SessionToken session, UUID groupId, UUID worklistId) throws DataSourceException, LockException
   {
      // Returns null when the worklist has no grouping item for the group. Nothing is locked then.
      InternalWorklistItem ret = getInternalGroupingItem(groupId, worklistId);
      if (ret != null)
      {
         ret = getAndLockInternalWorklistItem(session, ret.getID());
      }
      return ret;
   }
   
   @Override
   public InternalWorklistItem getInternalWorklistItemReadonly(UUID worklistItemID) throws DataSourceException {
      final InternalWorklistItem worklistItem;
      worklistItemsLock.readLock().lock();
      try 
      {
         worklistItem = getInternalWorklistItem(worklistItemID);
      } 
      finally 
      {
         worklistItemsLock.readLock().unlock();
      }
      return worklistItem;
   }
   
   /**
    * Takes no worklistItemsLock, unlike unlockInternalWorklistItem, which needs its write lock.
    * Waiting here for up to lockTimeout while holding that lock would keep the current holder from
    * ever unlocking, so the wait could only end in a timeout.
    */
   @Override
   public void lockInternalWorklistItem(SessionToken session, UUID worklistItemID)
   {
      if (logger.isLoggable(Level.FINE))
      {
         String msg = "Session '%s' aquiring lock for worklist item '%s'";
         msg = String.format(msg, session, worklistItemID);
         logger.fine(msg);
      }
      try
      {
         lockManager.getLockForObject(true, session, worklistItemID, lockTimeout);
      }
      catch(InterruptedException ie)
      {
         final String msg = "Interrupted while waiting to lock worklist item '%s' for session '%s'.";
         throw new InternalServiceException(String.format(msg, worklistItemID, session), ie);
      }
      catch(TimeoutException te)
      {
         final String msg = "Got a timeout while waiting to lock the internal worklist item '%s' for session '%s'. This is possibly a deadlock.";
         // All threads are dumped to System.err before throwing, so a deadlock can be diagnosed.
         System.err.println("Possible deadlock in the worklist item storage, dumping all threads.");
         ThreadTools.dumpAllThreads(System.err);
         throw new InvalidServiceStateException(String.format(msg, worklistItemID, session), te);
      }
   }

   @Override
   public void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException
   {
      // The write lock makes the unlock, the hasLock check and the transactions lookup one step
      // with respect to startTransaction.
      worklistItemsLock.writeLock().lock();
      try 
      {
         if (logger.isLoggable(Level.FINE))
         {
            String msg = "Session '%s' releasing lock for worklist item '%s'";
            msg = String.format(msg, session, worklistItemID);
            logger.fine(msg);
         }
         lockManager.unlockObject(true, session, worklistItemID);
         // Fires only once the session no longer holds the item at all, while a StorageTransaction
         // is still registered for it. The assert has an effect only with assertions enabled.
         // Otherwise the unlock stays in force and only the log entry remains.
         if (!lockManager.hasLock(true, session, worklistItemID) && this.transactions.containsKey(worklistItemID))
         {
            String msg = "Released Lock on worklist item %s but there is still a transaction active!";
            msg = String.format(msg, worklistItemID);
            logger.log(Level.SEVERE, msg, new Throwable().getStackTrace());
            assert false : msg;
         }
      }
      finally 
      {
         worklistItemsLock.writeLock().unlock();
      }
   }
   
   /**
    * Starts a transaction on the given WorklistItem denoted by its ID.
    * @param session
    * @param worklistItemID
    * @throws LockException
    */
   @Override
   public void startTransaction(SessionToken session, UUID worklistItemID) throws LockException
   {
      worklistItemsLock.writeLock().lock();
      try
      {
         // Every start, nested or not, requires the session to hold the item lock. Otherwise
         // nothing is registered and IllegalLockStateException is thrown.
         if (!lockManager.hasLock(true, session, worklistItemID))
         {
            String msg = "Session '%s' is not holiding any lock on worklist Item '%s'!";
            msg = String.format(msg, session, worklistItemID);
            logger.log(Level.SEVERE, msg);
            throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
         }

         StorageTransaction transaction = transactions.get(worklistItemID);

         if (logger.isLoggable(Level.FINE))
         {
            String msg = String.format("Start transaction for worklist item %s.", worklistItemID);  
            logger.fine(msg);
         }

         // The first start for an item registers its StorageTransaction. Later starts reuse it and
         // only raise its count.
         if (transaction == null)
         {
            transaction = new StorageTransaction();
            this.transactions.put(worklistItemID, transaction);
            if (logger.isLoggable(Level.FINER))
            {
               String msg = String.format("Added a transaction for worklist item %s!", worklistItemID);  
               logger.finer(msg);
            }
         }
         transaction.incrementTransactionCount();
         if (logger.isLoggable(Level.FINEST))
         {
            String msg = String.format("Increased the transaction counter for worklist item %s!", worklistItemID);  
            logger.finest(msg);
         }
      }
      finally
      {
         worklistItemsLock.writeLock().unlock();
      }
   }
}
