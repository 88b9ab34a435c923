/*
 * Persists worklist items in relational tables and mirrors them in in-memory maps guarded by one
 * read/write lock. The stored data covers the items, their activity or grouping rows, delegation
 * histories, enquiries, available-state worklists, per-worklist settings and substitution
 * originators. The constructor reads every item ID and then bulk-loads all items, filling the map
 * from item ID to EBP reference and back, the group maps and the per-group member sets. Later
 * lookups try these maps first and read single rows from the database on a miss. Updates require
 * the session to hold the item's lock from the object lock manager, and nested storage
 * transactions on an item defer the last update until the outermost finish. Row writes run either
 * at once or in the batch of the owning worklist manager storage, inside a thread-bound
 * transaction that is finished before it is closed.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.IllegalLockStateException;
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
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.UriTools;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import de.bellero.adept2.model.common.changetracking.ChangeType;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.Adept2EbpRefProperties;
import java.util.Collection;
import java.util.stream.Collectors;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.io.IoTools;
import java.util.LinkedHashMap;
import java.util.SortedMap;
import org.w3c.dom.Document;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Database-backed worklist item storage that keeps several in-memory maps in step with the tables.
 * <p>
 * Worklist item storage backed by a database.
 * <p>
 * Stores worklist items, their activity references, substitution levels and substitution originators in the database.
 * <p>
 * Stores worklist items, their per-worklist settings, substitution originators and grouping items
 * in the database. Every UUID is written as two longs, the most significant bits in the "_h"/"idH"
 * column and the least significant bits in the "_l"/"idL" column.
 * <p>
 * Database-backed storage of worklist items. Item IDs are UUIDs kept as two long columns, the high
 * and the low 64 bits. While loading, grouping items fill groupIds and groupDetails, which map
 * group name and execution context to group ID and back.
 */
public class DBWorklistItemStorage implements WorklistItemStorage
{ 
   /**
    * Counts nested storage transactions on one worklist item and keeps the item last handed to
    * updateInternalWorklistItem while any of them is open, so the database write can wait until
    * the outermost finishTransaction.
    */
   public final static class StorageTransaction
   {
      /**
       * Nesting depth of the transaction; startTransaction increments it and finishTransaction
       * decrements it, dropping the transaction from the map once it reaches zero.
       */
      private final AtomicInteger transactionCount;
      /**
       * Pending item to write when the transaction ends; null means no update was requested, and
       * each later update replaces the earlier one, so only the last state is written.
       */
      private InternalWorklistItem worklistItem = null;
      
      public StorageTransaction()
      {
         transactionCount = new AtomicInteger(0);
      }
      
      /**
       * True as soon as setWorklistItemUpdate has stored a non-null item; finishTransaction uses
       * it to decide whether a write is due.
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
       * Returns true while nesting remains after the decrement. For example a count of 2 becomes 1
       * and returns true, while 1 becomes 0 and returns false, which tells finishTransaction to
       * remove the transaction and write the pending item.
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

      /**
       * Replaces any earlier pending item instead of merging with it.
       */
      public void setWorklistItemUpdate(InternalWorklistItem worklistItem)
      {
         this.worklistItem = worklistItem;
      }
   }
   
	/** Logger */
	/** The logger */
	/** Logger instance. */
    /**
     * the logger
     */
   protected final Logger logger;
    // the lock for the whole storage
    /**
     * lock guarding the worklist item cache
     */
   private final java.util.concurrent.locks.ReentrantReadWriteLock worklistItemsLock;
   /**
    * Per-item locks owned by sessions and keyed by worklist item ID; updateInternalWorklistItem,
    * startTransaction and finishTransaction throw IllegalLockStateException when the session holds
    * no lock here.
    */
   private final ObjectLockManager<UUID, SessionToken> lockManager;
   /**
    * Maximum wait handed to the lock manager when acquiring an item lock; running out of it is
    * reported as a possible deadlock.
    */
   private final long lockTimeout;
    /**
     * the currently active transactions per worklist item
     */
   final Map<UUID, StorageTransaction> transactions;
    /**
     * the set of all worklist item IDs in the database
     */
   protected Set<UUID> itemIDs;
   /**
    * IDs of items created, matched or removed while the initial update runs;
    * getInitialWorklistItems hands this set out once and replaces it with the shared empty set,
    * after which setWorklistItemTouchedDuringInitialUpdate records nothing more.
    */
   private Set<UUID> itemIdsWhileInitialUpdate;
   /**
    * Cache from worklist item ID to the EBP instance reference of its activity; always updated
    * together with worklistItemIDs, its reverse.
    */
   protected final Map<UUID, EBPInstanceReference> ebpInstances;
   /**
    * Reverse cache from EBP instance reference to item ID; getInternalWorklistItemID consults it
    * before querying the database.
    */
   protected final Map<EBPInstanceReference, UUID> worklistItemIDs;
   /**
    * Loaded items by ID; getInternalWorklistItem returns the cached instance itself on a hit, so
    * changes made by callers to that object are visible through the cache.
    */
   protected final Map<UUID, InternalWorklistItem> worklistItems;
    // Pair: (groupName, groupExecutionContext)
    /**
     * the activity group ids
     */
   protected final Map<Pair<String, String>, UUID> groupIds;
    /**
     * a map ids to names and execution contexts
     */
   protected final Map<UUID, Pair<String, String>> groupDetails;
    /** global groups (groupId => Map(worklistId => groupingWorklistItem)) */
   protected final Map<UUID, Map<UUID, InternalWorklistItem>> groups;
    /** local groups (groupId => Set(item)) */
   protected final Map<UUID, Set<InternalWorklistItem>> groupItems;
    /**
     * factory for creating delegations
     */
   protected final WorklistModelFactory wlm;
    /**
     * factory instance for creating enquiries
     */
   protected final ExecutionFactory execFact;
	/** The transaction manager to ensure data consistency in std-operations. */
	/** The transaction manager */
	/** Instance of ThreadTxManager. */
    /**
     * manager for transaction control
     */
   protected final ThreadTxManager txMgr;
	/** Exports user data into its xml-document representation. */
	/** Used to serialize worklist item data to XML documents */
	/** For XML data exportation. */
   private final WorklistModelXMLExport xmlExport;
   /**
    * Parses the XML blobs of user attributes, supported plugins and plugin data back into maps
    * while rows are read.
    */
   private final WorklistModelXMLImport xmlImport;
	/** Delegate for bulk actions */
	/**
	 * Worklist manager storage, used for batch processing of statements.
	 */
    /**
     * the worklist manager storage
     */
   protected final DBWorklistManagerStorage worklistManagerStorage;
   /**
    * Value obtained once from the database through SQLConstants.getEmUriType and passed on to
    * SQLConstants.getUuidByEbp whenever the lookup query by EBP reference is built.
    */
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
      // The logger is bound to the runtime class, so a subclass logs under its own name.
      logger = logService.getClassSpecificJulLogger(getClass());
      this.worklistItemsLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
      this.lockTimeout = lockTimeout;
      transactions = new HashMap<>();
      itemIDs = new HashSet<>();
      // Starts as a real, mutable set so that items touched during the initial update are
      // recorded; see getInitialWorklistItems for how recording stops.
      this.itemIdsWhileInitialUpdate = new HashSet<>();
      try
      {
         // The lock manager instantiates the lock-count and session-lock classes reflectively,
         // which is where an InvocationTargetException can come from; it is logged and rethrown as
         // an InternalServiceException.
         Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
         lockManager = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class, SessionLock.class, "worklist manager item storage", olmLogger);
      }
      catch(InvocationTargetException ite)
      {
         final String msg = "Can not instantiate object lock manager for synchronising storage of worklist items. There were problems instantiating the lock count manager and/or the session locks.";
         logger.log(Level.SEVERE, msg, ite);
         throw new InternalServiceException(msg, ite);      
      }

      this.wlm = wlmFactory;

      // All cache maps must exist before initWorklistItemCache runs at the end of the constructor,
      // because every loaded item is added to them through createWorklistItemCacheEntry.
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
         // One transaction spans the URI type query and the full cache load; finishTransaction
         // marks it ready and the finally block always closes it, also when loading fails.
         ExtendedConnection con = this.txMgr.startTransaction(true);
         try
         {
            try
            {
               this.emUriType = SQLConstants.getEmUriType(con);
            }
            catch(SQLException e)
            {
               final String msg = "Cannot retreive the worklist item IDs. An error occurred during a database access";
               throw new DataSourceException(msg, e);
            }

            // Fills itemIDs from a plain query over all item IDs before the full item load below.
            initWorklistItemIdCache();

            try 
            {
               // Loads every item with all its inline data and fills the caches; see
               // initWorklistItemCache.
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
         // SQLExceptions not already wrapped by the inner handlers, such as those from starting,
         // finishing or closing the transaction, are wrapped here.
         final String msg = "Cannot start DB transaction for initialising the cache data structures.";
         throw new DataSourceException(msg, sqle);
      }
   }
   
   @Override
   public UUID getOrCreateGroup(String groupName, String groupExecContext) throws DataSourceException
   {
      // The write lock is held across the database round trip, so within this storage the look-up
      // and the insert of a group cannot interleave with another caller doing the same.
      worklistItemsLock.writeLock().lock();
      try
      {
         // Context values for which StringTools.hasValue is false become null, so they share one
         // cache key and are stored as a NULL column.
         if (!StringTools.hasValue(groupExecContext))
         {
            groupExecContext = null;
         }
         // groupIds is filled only while grouping items are loaded at construction; other groups
         // are found through the database query below.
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
                  // The SQL text is derived for the given context value; the second placeholder is
                  // bound only for a non-null context, which the derived text has to match.
                  stmt = con.prepareStatement(sql);
                  stmt.setString(1, groupName);
                  if (groupExecContext != null)
                  {
                     stmt.setString(2, groupExecContext);
                  }

                  rs = stmt.executeQuery();
                  
                  if (rs.next())
                  {
                     // The group ID is read from the first two columns as high and low bits.
                     ret = new UUID(rs.getLong(1), rs.getLong(2));
                  }
                  
                  // Result set and statement are closed and nulled before the stmt variable is
                  // reused for the insert, so the finish and close calls below only see what is
                  // still open.
                  rs = this.txMgr.close(rs);
                  stmt = this.txMgr.close(stmt);

                  if (ret == null)
                  {
                     // new group
                     ret = UUIDTools.createRandomUUID();
                     stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUP);
                     
                     // insert parameters 
                     stmt.setLong(1, ret.getMostSignificantBits());
                     stmt.setLong(2, ret.getLeastSignificantBits());
                     stmt.setString(3, groupName);
                     // groupExecContext was already normalized above, so NULL is written exactly
                     // when it is null.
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
               // The message includes both name and context so a failing group can be identified.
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
   
   /**
    * Finds or creates the grouping item that represents group groupId in worklist worklistId,
    * using item as the template for its fields. The returned Boolean is null for a newly created
    * grouping item, and for an existing one true or false depending on whether a tracked property
    * changed; items without change tracking always report true. The whole method runs under the
    * write lock.
    */
   @Override
   public Pair<InternalWorklistItem, Boolean> createInternalGroupingItem(SessionToken session,
                                                                         InternalWorklistItem item,
                                                                         UUID groupId,
                                                                         UUID parentGroup,
                                                                         String sar,
                                                                         UUID worklistId,
                                                                         boolean initialUpdate) throws DataSourceException
   {
      Boolean changed;
      InternalWorklistItem groupItem;
      worklistItemsLock.writeLock().lock();
      try
      {
         // Searches the groups cache first and then the database; a database hit is parsed here
         // but not added to the caches by that lookup.
         groupItem = getInternalGroupingItem(groupId, worklistId);
         if (groupItem != null)
         {  // grouping item of this group exists
            // During the initial update an existing grouping item is recorded as touched and its
            // ID is ensured in itemIDs.
            if (initialUpdate)
            { // activate/set cache position of item
              setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
              itemIDs.add(groupItem.getID());
            }
            
            // set the modified properties of the group
            groupItem.setTitle(item.getTitle());
            groupItem.setDescription(item.getDescription());
            groupItem.setState(item.getState());
            
            // A change-tracking item tells from its tracked property set whether these setters
            // changed anything; the database update below reads the same set to decide which
            // tables to rewrite.
            if (groupItem instanceof InternalWorklistItemProperties)
            { // item is hollow
               Set<ChangedProperty<? extends Serializable>> set = ((InternalWorklistItemProperties) groupItem).getChangedProperties(false);

               // has any property of the item been changed?
               changed = !set.isEmpty();
            }
            else
            { // complete item has been fetched 
               // Without change tracking every update counts as a change.
               changed = Boolean.TRUE;
            }

            // update modifications of group in DB
            try
            {
               // Written at once, without the session-lock check of updateInternalWorklistItem and
               // without deferral to an open storage transaction on the item.
               updateInternalWorklistItemInDb(groupItem);
            }
            catch (LockException e)
            {
               // The LockException is logged, not rethrown, so the caller still gets the item and
               // the change flag.
               String msg = "A LockException occurred, while updating a grouping worklist item during an update from the execution manager. This should not have happend, since we have the lock. The worklist item, the execution manager tells us to update is not updated in the database.";
               logger.log(Level.SEVERE, msg, e);
            }
         }
         else
         { 
            // we will "create" the grouping parent of the new grouped
            // activity
            ActivityReference gar;
            // The group reference comes from groupDetails or else from the group table; it is null
            // when neither knows the group.
            gar = createGroupActivityReference(groupId);

            ExecutionFactory ef = this.execFact;
            // A new grouping item gets an empty parameter data context instead of the template's.
            ParameterDataContext pdc = ef.createEmptyParameterDataContext();
            // parentGroup becomes the group ID of the grouping item itself and worklistId is
            // passed on so createGroupingItemInDb links the row to that worklist; no EBP reference
            // is given, so no older row is looked up for replacement.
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
            // null marks a freshly created grouping item for the caller, as opposed to true or
            // false for an existing one.
            changed = null;
            // Creating a grouping item during the initial update means it could not be restored
            // from the database, which is recorded as touched and logged at INFO.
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
            // The ID enters itemIDs only after creation succeeded.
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
    * Builds an ActivityGroupReference without user attributes for groupId, from groupDetails or,
    * on a miss, from the group table, and returns null when neither knows the group. It takes no
    * lock itself; the caller shown here holds the write lock.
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
               // Columns 3 and 4 hold name and execution context; SQLTools.getString with a null
               // default yields null for an absent context.
               ret = new ActivityGroupReference(groupId, rs.getString(3), SQLTools.getString(rs, 4, null), null);
            }

            // Result set and statement are closed before finishing, so the later closeTransaction
            // only meets nulls on success.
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

   /**
    * Creates or updates the worklist item for ebpInstanceReference under the write lock. An
    * existing item gets its changeable fields overwritten and written back, and the Boolean tells
    * whether tracked properties changed; otherwise a new item is created and stored, and the
    * Boolean is null.
    */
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
         // getInternalWorklistItemID takes the read lock while this thread holds the write lock,
         // which ReentrantReadWriteLock allows for the writing thread.
         UUID worklistItemID = getInternalWorklistItemID(ebpInstanceReference);
         if (worklistItemID != null)
         { // worklist item exists
            // During the initial update a matched item is recorded as touched and its ID is
            // ensured in itemIDs.
            if (initialUpdate)
            {
              // activate cache position
              setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
              itemIDs.add(worklistItemID);
            }
            // get the existing worklist item
            worklistItem = getInternalWorklistItem(worklistItemID);
            
            // When the group changes, the item is first dropped from all caches so its old group
            // set no longer holds it; updateInternalWorklistItemInDb later puts it back into
            // worklistItems and the EBP maps, and into groupItems when GROUP_ID is tracked as
            // changed.
            if (!Objects.equals(worklistItem.getGroupId(), groupId))
            { // activity of worklist item was moved to different group, thus worklist item "pointer" need to removed 
                removeInternalWorklistItemFromCache(worklistItemID);
            }
            
            // set all the modified properties
            worklistItem.setTitle(name);
            worklistItem.setDescription(description);
            worklistItem.setState(state);
            worklistItem.setActivityReference(actRef);
            worklistItem.setIconId(iconId);
            worklistItem.setGroupId(groupId);
            worklistItem.setComplexity(complexity);
            worklistItem.setProcessInstanceName(processInstanceName);
            worklistItem.setAttachedDataContext(parameterDataContext);

            // Change detection works as for grouping items: the tracked property set decides, and
            // untracked items always count as changed.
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
               // As for grouping items, the write bypasses the session-lock check and any open
               // storage transaction.
               this.updateInternalWorklistItemInDb(worklistItem);
            }
            catch (LockException e)
            {
               // Logged and swallowed, so the item is returned even though its database row was
               // not updated.
               String msg = "A LockException occurred, while updating a worklist item during an update from the execution manager. This should not have happend, since we have the lock. The worklist item, the execution manager tells us to update is not updated in the database.";
               logger.log(Level.SEVERE, msg, e);
            }
         }
         else
         { 
            // worklistId is passed as null, so no grouping row is written on this path; grouping
            // items are created through createInternalGroupingItem.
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
            // A new item during the initial update means it was not found in the database; it is
            // recorded as touched and logged at INFO.
            if (initialUpdate)
            { // activate cache position
               setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
               if (logger.isLoggable(Level.INFO))
               {
                  String msg = "Could not restore Worklist Item '%s'. Not in database!";
                  logger.info(String.format(msg, ebpInstanceReference));
               }
            }
            // The new ID joins itemIDs once the item and its rows exist.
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
      // the write lock, since loading it may fill the caches.
      lockInternalWorklistItem(session, worklistItemID);
      // Returns null when no item row exists, while the lock taken above stays held; the caller
      // still has to unlock it.
      return getInternalWorklistItemReadonly(worklistItemID);
   }
   
   /**
    * Resolves the grouping item without an item lock, then locks it by ID and reads it again
    * through the cache; returns null, without locking anything, when no grouping item exists.
    */
   @Override
   public InternalWorklistItem getAndLockInternalGroupingItem(SessionToken session, UUID groupId, UUID worklistId) throws DataSourceException, LockException
   {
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
      // The write lock is taken instead of the read lock because a cache miss loads the item and
      // adds it to the maps.
      worklistItemsLock.writeLock().lock();
      try 
      {
         worklistItem = getInternalWorklistItem(worklistItemID);
      } 
      finally 
      {
         worklistItemsLock.writeLock().unlock();
      }
      return worklistItem;
   }
   
   /**
    * Acquires the item lock without holding worklistItemsLock, so waiting up to lockTimeout does
    * not stall other storage calls, including the unlock that ends the wait.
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
         // Interrupts and timeouts are turned into unchecked service exceptions, so this method
         // declares no checked exception.
         lockManager.getLockForObject(true, session, worklistItemID, lockTimeout);
      }
      catch(InterruptedException ie)
      {
         final String msg = "Interrupted while waiting to lock worklist item '%s' for session '%s'.";
         throw new InternalServiceException(String.format(msg, worklistItemID, session), ie);
      }
      catch(TimeoutException te)
      {
         // Before throwing, all thread stacks are dumped to standard error to help find the thread
         // holding the lock.
         final String msg = "Got a timeout while waiting to lock the internal worklist item '%s' for session '%s'. This is possibly a deadlock.";
         System.err.println("Possible deadlock in the worklist item storage, dumping all threads.");
         ThreadTools.dumpAllThreads(System.err);
         throw new InvalidServiceStateException(String.format(msg, worklistItemID, session), te);
      }
   }

   @Override
   public void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException
   {
      // Unlocking under the write lock keeps it from interleaving with startTransaction or
      // finishTransaction, which check the lock and the transaction map together.
      worklistItemsLock.writeLock().lock();
      try 
      {
         if (logger.isLoggable(Level.FINE))
         {
            String msg = "Session '%s' releasing lock for worklist item '%s'";
            msg = String.format(msg, session, worklistItemID);
            logger.fine(msg);
         }
         // Releases one hold of the session's lock on the item; hasLock below tells whether the
         // session still holds it afterwards.
         lockManager.unlockObject(true, session, worklistItemID);
         // A storage transaction still registered after the session's last hold is gone is logged
         // as SEVERE with the current stack and fails an assertion when assertions are enabled.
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
      // Runs under the write lock so that the lock check, the map lookup and the counter increment
      // form one step.
      worklistItemsLock.writeLock().lock();
      try
      {
         // The session must hold the item lock before opening a storage transaction; otherwise
         // IllegalLockStateException is thrown and nothing is registered.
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

         // The first start creates the transaction and later starts reuse it. For example two
         // starts leave the count at 2, so the first finish keeps deferring and only the second
         // writes the pending item.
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

	

	/**
	 * Closes one nesting level of the item's storage transaction; when the outermost level closes,
	 * the last item passed to updateInternalWorklistItem during the transaction is written. The
	 * session must still hold the item lock.
	 */
	@Override
	public void finishTransaction(
			SessionToken session,
			UUID worklistItemID
			) throws LockException, DataSourceException
	{
		worklistItemsLock.writeLock().lock();
		try
		{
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
			// Finishing without a matching start raises IllegalArgumentException rather than a
			// storage exception.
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
			// The transaction is removed before the pending write so that
			// updateInternalWorklistItem finds no open transaction and writes to the database
			// instead of deferring again.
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
					// The write checks the session lock again and takes the write lock once more,
					// which is reentrant for this thread.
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
        // Only the read lock is taken; an ID found in the database is returned but not cached, so
        // repeated misses query again and a missing item yields null.
        worklistItemsLock.readLock().lock();
        try
        {
			ExtendedConnection con = null;
			
			UUID ret = worklistItemIDs.get(ebpInstanceReference);
			
			if (ret != null)
				return ret;

			try
			{
				con = this.txMgr.startTransaction(true);
				try
				{
					// The match uses instance ID, node ID, node iteration, base template ID and
					// the execution manager URIs.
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
    
    /**
     * Looks up the item ID for an EBP reference by instance ID, node ID, node iteration, base
     * template ID and execution manager URI string; only the first row is used, and null is
     * returned when none matches.
     */
    protected UUID getUuidByEbpFromDb(EBPInstanceReference ebp, ExtendedConnection con) throws DataSourceException
    {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UUID uuid = null;
		try
		{
			
			// The URIs are joined into one string that is bound as the last parameter; its length
			// is also passed to SQLConstants.getUuidByEbp, so the query text depends on it.
			String emUris = UriTools.getStringFromURIs(ebp.getExecutionManagerURIs(), logger);
			
			stmt = con.prepareStatement(SQLConstants.getUuidByEbp(con, emUriType, emUris.length()));
			// Only the first row is read, so a small fetch size is requested.
			stmt.setFetchSize(2);
			stmt.setLong(1, ebp.getInstanceID().getMostSignificantBits());
			stmt.setLong(2, ebp.getInstanceID().getLeastSignificantBits());
			stmt.setInt(3, ebp.getNodeID());
			stmt.setInt(4, ebp.getNodeIteration());
			stmt.setLong(5, ebp.getBaseTemplateID().getMostSignificantBits());
			stmt.setLong(6, ebp.getBaseTemplateID().getLeastSignificantBits());
			stmt.setString(7, emUris);
			rs = stmt.executeQuery();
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
			// Statement and result set are closed here even on failure; the connection belongs to
			// the caller's transaction.
			this.txMgr.closeQuietly(rs, stmt);
		}

      return uuid;
	}

	/**
	 * Public entry that holds the read lock around getEbpInstanceReference.
	 */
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
	
    /**
     * Returns the cached EBP reference of an item or rebuilds it from the item and activity
     * tables; the rebuilt reference is not cached. Only ADEPT2ActivityReference and
     * LWPActivityReference type strings are accepted, any other stored type raises
     * DataSourceException.
     */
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
				// The stored type string, not the Java class, decides whether the reference may be
				// cast to EBPInstanceReference.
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
    
    /**
     * Reads the activity row of one item joined with the item's activity type and rebuilds the
     * matching reference class. Returns null, after a SEVERE log, when no row exists or the type
     * string matches none of the three known types.
     */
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
				
				// The instance ID and the other two-column IDs are rebuilt from their high and low
				// halves.
				long instanceID_h = rs.getLong("instanceID_h");
				long instanceID_l = rs.getLong("instanceID_l");
				
				long instLogId_h = rs.getLong("instanceLogId_h");
				long instLogId_l = rs.getLong("instanceLogId_l");
				// wasNull here reflects the low half of the log ID only; both halves are written
				// as NULL together on insert, so one check covers the pair.
				boolean logIdNull = rs.wasNull();
				
				long baseTempalateID_h = rs.getLong("baseTemplateID_h");
				long baseTempalateID_l = rs.getLong("baseTemplateID_l");
				
				int nodeID = rs.getInt("nodeID");
				
				int iteration = rs.getInt("iteration");

				String execManUriString = rs.getString("executionManagerURIs");
				URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, this.logger);
				
				String runtimeManUriString = rs.getString("runtimeManagerURIs");
				URI[] runtimeManagerURIs;
				// A NULL runtime manager URI column gives a null array rather than an empty one.
				if (rs.wasNull())
				{
					runtimeManagerURIs = null;
				}
				else
				{
					runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, this.logger);
				}
				
				// The byte is the code that createActivityInDb wrote from EBPType.getCode.
				EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
				boolean isSuspensable = rs.getBoolean("isSuspensable");
				boolean isResetable = rs.getBoolean("isResetable");
				boolean isCloseable = rs.getBoolean("isCloseable");
				InputStream stream = rs.getBinaryStream("serializedUserAttributes");
				Map<String, String> userAttributes;
				try
				{
					// The finally block closes the stream again if present, ignoring IOException,
					// so it is released even if parsing fails.
					userAttributes = this.xmlImport.getStringMapAndClose(stream);
				}
				finally
				{
					try { if (stream != null) stream.close(); } catch (IOException e) {}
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
				// The three type checks are separate ifs; the type strings differ, so at most one
				// of them matches.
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
				// A TLP reference takes no runtime manager URIs, execution control flags or user
				// attributes from the row.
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
		if (activityReference == null)
			logger.severe("The database has stored a worklistitem without a valid activity.");
		return activityReference;
    }
    
    /**
     * Returns the cached members of groupId, keeping only those whose getWorklistIds(true)
     * contains worklistId; a null worklistId keeps all. The result is null, not an empty list,
     * when the group has no cached members, but an empty list when members exist and none match.
     */
    @Override
	public List<InternalWorklistItem> getGroupItems(UUID groupId, UUID worklistId) throws DataSourceException
	{
		this.worklistItemsLock.readLock().lock();
		try
		{
			List<InternalWorklistItem> ret = null;
			
			Set<InternalWorklistItem> items = this.groupItems.get(groupId);

			// Members come from groupItems, which holds every cached item with that group ID.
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

	
	/**
	 * Writes an item's state for a session that holds its lock. While a storage transaction is
	 * open on the item, the item is only recorded and written at the outermost finishTransaction;
	 * otherwise it is written to the database at once.
	 */
	@Override
	public void updateInternalWorklistItem(
			SessionToken session,
			InternalWorklistItem item
			)	throws DataSourceException, LockException 
	{
		this.worklistItemsLock.writeLock().lock();
		try
		{
			// Without the session's lock the update is refused with IllegalLockStateException
			// after a SEVERE log.
			if (!lockManager.hasLock(true, session, item.getID()))
			{
				String msg = "Session '%s' is not holiding any lock on worklist Item '%s'!";
				msg = String.format(msg, session, item.getID());
				logger.log(Level.SEVERE, msg);
				
				throw new IllegalLockStateException(session, item.getID(), "InternalWorklistItemUpdate");
			}
			if (this.transactions.containsKey(item.getID()))
			{
				StorageTransaction transaction = this.transactions.get(item.getID());
				// Overwrites any pending item, so only the last update inside a transaction
				// reaches the database.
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

	/**
	 * Deletes an item and all rows that refer to it, drops it from the caches and itemIDs, and
	 * then removes any grouping items left empty by the deletion. Those grouping items are handled
	 * after the write lock is released, each locked for the session, removed recursively and
	 * unlocked again.
	 */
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
			// Removals are also recorded in the initial-update set while it is still active.
			setWorklistItemTouchedDuringInitialUpdate(itemId);
			// Returns the IDs of grouping items that the deletion left pointing at an empty group;
			// usually the set is empty.
			groupings = removeInternalWorklistItemFromDb(item);
			this.itemIDs.remove(itemId);
		} 
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
		// The write lock was released before this loop so that getAndLockInternalWorklistItem can
		// wait for other sessions without blocking the storage.
		Iterator<UUID> it = groupings.iterator();

		while (it.hasNext())
		{
			try
			{
				groupingId = it.next();
				InternalWorklistItem grouping = getAndLockInternalWorklistItem(session, groupingId);
				try
				{
					// The recursive call deletes the grouping item's row and may itself return
					// further grouping items to remove.
					removeInternalWorklistItem(session, grouping);
				}
				finally
				{
					// The grouping item is unlocked even when its removal fails.
					unlockInternalWorklistItem(session, groupingId);
				}
			} 
			catch (LockException le)
			{
				// A LockException while locking or unlocking a grouping item ends the loop and is
				// wrapped as DataSourceException naming the grouping item, the removed item and
				// its group.
				String msg = "A lock exception occurred when (un)locking grouping item '%s'. This is removed due to removal of worklist item '%s' the last one of group '%s'.";
				msg = String.format(msg, groupingId, item.getID(), item.getGroupId());
				throw new DataSourceException(msg, le);
			}
		}
	}

	/**
	 * Deletes all rows of one item inside one write transaction, child rows first and the item row
	 * last, then updates the caches. If the item's group has no members left, returns the IDs of
	 * grouping items still referring to the group, or deletes the group row when there are none.
	 */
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
				
				// Rows that refer to the item are deleted before the item row itself.
				removeEnquiryStackFromDb(itemId, con);
				removeDelegationHistoryFromDb(itemId, con);
				removeStateIdsFromDb(itemId, con);
				
				String actRefType = item.getActivityReference().getActivityReferenceType();
				
				// For a grouping item the grouping row is deleted and its worklist ID kept, which
				// later selects the grouping branch of the cache removal.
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
				// Only a grouped item can leave its group empty; the member count is queried after
				// the deletes above have been issued.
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
						// Long.MAX_VALUE as the default means that, without a count row, the group
						// counts as non-empty and is left alone.
						long groupSize = Long.MAX_VALUE;
						if (rs.next()){
							groupSize = rs.getLong(1);
						}
						rs = this.txMgr.close(rs);
						stmt = this.txMgr.close(stmt);
						
						// Zero or fewer remaining members: look for grouping items that still
						// refer to the group.
						if (0 >= groupSize)
						{
							ret = new HashSet<UUID>();
							
							// The group ID is bound twice because the query uses it in two places.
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
							
							// With no grouping items left the group row itself is deleted, batched
							// or at once like the other deletes.
							if (ret.size() <= 0)
							{
								stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);
								stmt.setLong(1, groupId.getMostSignificantBits());
								stmt.setLong(2, groupId.getLeastSignificantBits());
								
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
				// A pending batch is executed before the caches are touched, so cache changes
				// follow only after all deletes ran without an exception.
				if (this.worklistManagerStorage.batchProcessing())
					this.worklistManagerStorage.executeBatch();
				
				// worklistId is non-null only for grouping items, which live in their own cache
				// structures.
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
        // Returns a snapshot array of itemIDs; later additions or removals do not change it.
        this.worklistItemsLock.readLock().lock();
        try
        {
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
		// Hands out the set of items touched during the initial update once; afterwards the field
		// points to the immutable empty set, which also stops recording, and a second call returns
		// that empty set.
		this.worklistItemsLock.writeLock().lock();
		try
		{
			Set<UUID> ret = this.itemIdsWhileInitialUpdate;
			this.itemIdsWhileInitialUpdate = Collections.emptySet();
			return ret;
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Records the ID only while the initial update runs, detected by the field not being the
	 * shared empty set; the identity comparison works because Collections.emptySet always returns
	 * the same instance.
	 */
	protected void setWorklistItemTouchedDuringInitialUpdate(UUID itemId)
	{
		Set<UUID> es = Collections.emptySet();
		if (es != this.itemIdsWhileInitialUpdate)
			this.itemIdsWhileInitialUpdate.add(itemId);
	}

	/**
	 * Finds the grouping item of a group in one worklist, first in the groups cache and then in
	 * the database; a database result is returned without being cached, and null when neither has
	 * it.
	 */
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
			    // worklistId is bound directly, so it must not be null on the database path.
			    stmt.setLong(3, worklistId.getMostSignificantBits());
			    stmt.setLong(4, worklistId.getLeastSignificantBits());

		        rs = stmt.executeQuery();
		        if (rs.next()) {
		            // The item ID is taken from the first row; the query then runs again so that
		            // getWorklistItemFromResultSet can advance to the first row itself.
		            UUID itemId = new UUID(rs.getLong(1), rs.getLong(2));
		            rs = this.txMgr.close(rs);
		            rs = stmt.executeQuery();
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


    /**
     * Returns the cached item or loads it with all inline data, adds it to the caches and returns
     * it; null when no item row exists. The callers shown hold the write lock, since a miss
     * changes the maps.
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
                    // The left outer join also returns items without an activity row, such as
                    // grouping items; the activity's user attributes are aliased because both
                    // tables have a serializedUserAttributes column.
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

        // The worklist is unknown here, so null is passed as the worklist ID; a null item adds
        // nothing.
        createWorklistItemCacheEntry(item, null);
        return item;
    }

    /**
     * Adds an item to the caches by the type of its activity reference: ADEPT2EBPReference values
     * go into both EBP maps, TLP references get a derived EBP reference, and group references go
     * into the groups map under worklistId. Every item with a group ID joins that group's member
     * set, and every item goes into worklistItems. A null item is ignored.
     */
    protected void createWorklistItemCacheEntry(InternalWorklistItem worklistItem, UUID worklistId) {

        if (worklistItem == null) {
            return;
        }
        UUID itemID = worklistItem.getID();

        // The ADEPT2EBPReference instance itself serves as the key of worklistItemIDs.
        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
            ADEPT2EBPReference ref = (ADEPT2EBPReference) worklistItem.getActivityReference();
            ebpInstances.put(itemID, ref);
            worklistItemIDs.put(ref, itemID);

        } else if (worklistItem.getActivityReference() instanceof TLPInstanceReference) {
            // The TLP reference becomes an EBP reference of type TLPI with Integer.MIN_VALUE as
            // node and iteration, the values createActivityInDb stores for TLP rows, so lookups by
            // EBP reference can find the item.
            final TLPInstanceReference tlpIR = (TLPInstanceReference) worklistItem.getActivityReference();
            final EBPType type = EBPType.TLPI;
            final UUID instanceId = tlpIR.getInstanceID();
            final UUID instanceLogId = tlpIR.getInstanceLogId();
            final UUID baseTemplateId = tlpIR.getBaseTemplateID();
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
            // The first grouping item of a group creates its per-worklist map.
            if (!groups.containsKey(groupId)) {
                items = new HashMap<>();
                groups.put(groupId, items);
            } else {
                items = groups.get(groupId);
            }

            // An existing entry for the worklist is kept, so loading the same grouping item again
            // does not replace the cached instance.
            if (!items.containsKey(worklistId)) {
                items.put(worklistId, worklistItem);
            }

            // Grouping items are recorded as touched during the initial update whenever they are
            // cached.
            setWorklistItemTouchedDuringInitialUpdate(worklistItem.getID());
        }

        // The item may belong to no group
        final UUID groupId = worklistItem.getGroupId();
        // Items without a group ID join no member set.
        if (groupId != null) {
            final Set<InternalWorklistItem> group;
            if (groupItems.containsKey(groupId)) {
                group = groupItems.get(groupId);
            } else {
                group = new HashSet<InternalWorklistItem>();
                groupItems.put(groupId, group);
            }
            // Membership relies on the item's equals and hashCode, as does the later removal from
            // this set.
            group.add(worklistItem);
        }

        worklistItems.put(itemID, worklistItem);
    }

    /**
     * Creates and persists a new item in one write transaction: it draws an unused ID, removes an
     * older item stored for the same instance, node and iteration, writes the item row, settings,
     * activity or grouping row and the inline lists, runs the batch and finally adds the item to
     * the caches. Adding the ID to itemIDs is left to the caller.
     */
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
                // Registers a batch with the worklist manager storage; it is executed and
                // unregistered after all rows are written.
                worklistManagerStorage.registerBatch();

                UUID worklistItemID = getNextWorklistItemID();

                // Finds an older item for the same instance ID, node ID and node iteration,
                // ignoring base template and URIs; null when ebpInstanceReference is null.
                UUID oldId = itemEntryExists(ebpInstanceReference, con);

                worklistItem = wlm.createInternalWorklistItem(worklistItemID, name, description, activityReference, iconId,
                        groupId, staffAssignmentRule, state, suppressed, priority, complexity, activationDate,
                        escalationDate, dueDate, escalationHandl, delgHandl, distHandl, processType,
                        processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas,
                        parameterDataContext, userAttributes);

                if (oldId != null) {
                    // The older item is removed through the full removal path, which also clears
                    // its caches and empty groups, while this method's transaction is still open.
                    removeInternalWorklistItem(session, getInternalWorklistItemReadonly(oldId));
                }

                // The item row is written first, then the rows that refer to it.
                createWorklistItemInDb(worklistItem, con);
                // Passing null writes one settings row for every worklist of the item.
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

                // The cache entry is added only after all rows were written and the batch was
                // executed.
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
     * Draws random UUIDs until one is not in itemIDs and gives up with a RuntimeException after
     * 100 draws. The ID is not reserved here; callers add it to itemIDs once the item exists.
     */
    private UUID getNextWorklistItemID() {
        int count = 0;
        UUID ret = null;

        worklistItemsLock.readLock().lock();
        try {
            do {
                // The check runs before each draw, so exactly 100 UUIDs are tried; the message
                // then names the last one.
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
     * Returns the ID of an item already stored for the same instance ID, node ID and node
     * iteration, or null when none exists or ebp is null.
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

    /**
     * Writes an item's state to the database in one write transaction, rewriting only the parts
     * that change tracking reports as changed, or everything when the item does not track changes,
     * and then refreshes worklistItems and the EBP maps. The callers shown hold the write lock.
     */
    protected void updateInternalWorklistItemInDb(InternalWorklistItem item)
            throws DataSourceException, LockException {
        
        ExtendedConnection con = null;

        // Items carrying this reserved user attribute are rejected with IllegalStateException
        // before any database work.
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
                if (item instanceof InternalWorklistItemProperties) {
                    tracker = (InternalWorklistItemProperties) item;
                    props = tracker.getChangedProperties(true);
                    if (!props.isEmpty() && logger.isLoggable(Level.FINE)) {
                        String msg = String.format("Worklist item %s has changed properties: %s", item.getID(), props);
                        logger.fine(msg);
                    }
                } else {
                    // tracker stays null for items without change tracking, and every tracker ==
                    // null test below then forces a full rewrite.
                    tracker = null;
                    props = Collections.emptySet();
                }

                // Statements of the helpers below are queued in the registered batch when batch
                // processing is on.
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

                // The deletes are executed now, ahead of the re-inserts of the same item's rows
                // further down.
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
                            // A change to the individual settings or to the worklist list both
                            // mark a worklist's settings row; added, changed and removed all
                            // count, other change types are ignored.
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
                                // Only enquiry positions whose level was added or changed are
                                // written; removed positions are skipped.
                                Collection<Integer> changed = map.entrySet().stream()
                                        .filter(e -> ChangeType.ADDED == e.getValue()
                                                || ChangeType.CHANGED == e.getValue())
                                        .map(e -> e.getKey()).collect(Collectors.toSet());
                                // Called inside the loop, once for the matching property.
                                updateSubstLevelsAfterEnq(item, changed, con);
                            }
                        }
                        if (changedIndividualSettingsIDs.size() > 0) {
                            // updateIndividualSettingsInDb sorts the IDs into updates, inserts and
                            // deletes by comparing with the database.
                            updateIndividualSettingsInDb(item, changedIndividualSettingsIDs, con);
                        }
                        if (changedSubstitutionOriginatorIDs.size() > 0) {
                            // Items with a TLP reference skip the substitution originator update.
                            if (!(item.getActivityReference() instanceof TLPInstanceReference)) {
                                updateSubstitutionOriginatorsInDb(item, changedSubstitutionOriginatorIDs, con);
                            }
                        }
                    }
                } else {
                    // Without change tracking, settings and originators are deleted and rewritten
                    // for all worklists of the item.
                    removeIndividualSettingsFromDb(item.getID(), con);
                    removeSubstitutionOriginatorsFromDb(item.getID(), con);
                    // The deletes are executed before the rows are inserted again.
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
                    createWorklistItemCacheEntry(item, null);
                }

                // Runs the queued updates and inserts, then unregisters the batch.
                worklistManagerStorage.executeBatch();
                worklistManagerStorage.unregisterBatch();

                UUID itemID = item.getID();
                EBPInstanceReference newRef = null;
                // The old EBP key is removed from worklistItemIDs before the new one is stored, so
                // a changed reference leaves no stale reverse entry; items whose reference is not
                // an ADEPT2EBPReference, TLP items included, lose both EBP map entries here.
                EBPInstanceReference oldRef = ebpInstances.get(itemID);

                if (item.getActivityReference() instanceof ADEPT2EBPReference) {
                    newRef = (ADEPT2EBPReference) item.getActivityReference();
                }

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
     * Drops an item from worklistItems, both EBP maps and its group's member set, removing that
     * set once it is empty; groups and groupDetails stay unchanged.
     */
    protected void removeInternalWorklistItemFromCache(UUID worklistItemID) {

        // The EBP key is read before ebpInstances is cleared at the end, because it is needed to
        // remove the reverse entry.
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
     * Removes a grouping item from worklistItems and from its group's per-worklist map; once no
     * worklist has a grouping item for the group, all cached data of the group goes, including
     * both name mappings and the member set. The returned set is always empty.
     */
    protected Set<UUID> removeInternalGroupingWorklistItemFromCache(InternalWorklistItem item, UUID worklistId)
            throws DataSourceException {

        Set<UUID> ret = Collections.emptySet();

        final UUID itemId = item.getID();

        worklistItems.remove(itemId);

        ActivityGroupReference agr = (ActivityGroupReference) item.getActivityReference();

        Map<UUID, InternalWorklistItem> items = groups.get(agr.getGroupId());
        items.remove(worklistId);

        if (items.isEmpty()) {
            groups.remove(agr.getGroupId());

            // The name and context pair is rebuilt from the reference to remove the entry in
            // groupIds.
            Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());
            groupDetails.remove(agr.getGroupId());
            groupIds.remove(pair);
            groupItems.remove(agr.getGroupId());
        }

        return ret;
    }


    /**
     * Moves rs to its first row and builds the item from it, reading delegation history,
     * enquiries, available-state worklists, settings and substitution originators with separate
     * queries on con. Returns null when rs is empty; further rows are ignored.
     */
    protected InternalWorklistItem getWorklistItemFromResultSet(UUID worklistItemID, ResultSet rs, ExtendedConnection con)
            throws DataSourceException {
        try {
            if (!rs.next()) {
                return null;
            }

            List<WorklistItem.Delegation> delegationHistory = getDelegationHistoryFromDb(worklistItemID, con);
            Pair<Map<Enquiry, Integer>, Enquiry> enquries = getEnquriesFromDb(worklistItemID, con);
            Map<Enquiry, Integer> enquiryStack = enquries.getFirst();
            Enquiry repliedEnquiry = enquries.getSecond();

            UUID[] stateWorklistIDs = getAvailableStateWorklistIDFromDb(worklistItemID, con);

            Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = getIndividualSettingsFromDb(worklistItemID,
                    con);
            UUID[] worklistIDs = itemSettings.getSecond();
            Set<IndividualWorklistItemSettings> individualSettings = itemSettings.getFirst();
            Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators = this.getSubstOriginsFromDb(worklistItemID, con);
            
            InternalWorklistItem ret = createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory, enquiryStack, repliedEnquiry,
                    stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);
            
            return ret;

        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } catch (URISyntaxException urise) {
            throw new DataSourceException(urise);
        }
    }

    /**
     * Reads the individual worklist item settings and the IDs of the worklists to which the item belongs from the database.
     * Settings are only read for rows which are not marked as empty.
     * 
     * @param id the worklist item ID
     * @param con the connection
     * @return {@link Pair}<{@link Set}<{@link IndividualWorklistItemSettings}>, {@link UUID}[]> containing the individual settings and the worklist IDs
     * @throws DataSourceException
     */
    protected Pair<Set<IndividualWorklistItemSettings>, UUID[]> getIndividualSettingsFromDb(UUID id,
            ExtendedConnection con) throws DataSourceException {
        // Every settings row contributes its worklist ID, including rows marked empty, so the
        // returned array is the item's full worklist list in row order.
        Set<IndividualWorklistItemSettings> settings = new HashSet<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UUID> worklistIDs = new ArrayList<>();
        try {
            stmt = con.prepareStatement("SELECT * FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setFetchSize(25);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            rs = stmt.executeQuery();
            while (rs.next()) {
                long msb = rs.getLong("worklistID_h");
                long lsb = rs.getLong("worklistID_l");
                UUID worklistID = new UUID(msb, lsb);

                if (!rs.getBoolean("isEmpty")) {
                    readIndItemSettings(settings, worklistID, rs);
                }

                worklistIDs.add(worklistID);
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }
        return new Pair<>(settings, ArrayTools.toArray(worklistIDs, UUID.class));
    }

    /**
     * Merges the levels of each worklist into one set, so a worklist's set holds every originator
     * whatever its level.
     */
    @Deprecated(since="16.0.0", forRemoval=true)
    protected Map<UUID, Set<QualifiedAgent>> getSubstitutionOriginatorsFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
    	Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> worklists = this.getSubstOriginsFromDb(id, con);
    	Map<UUID, Set<QualifiedAgent>> ret = new HashMap<>(worklists.size());
    	for (Map.Entry<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> worklist : worklists.entrySet()) {
    		// The HashSet identity is the accumulator of this sequential stream and collects the
    		// agents of every level.
    		Collection<QualifiedAgent> origins = worklist.getValue().values().stream().reduce(new HashSet<>(), (r, c) -> {r.addAll(c); return r;});
    		ret.put(worklist.getKey(), CollectionTools.castOrCreateSet(origins));
    	}
    	return ret;
    }
    
    /**
     * Retrieves the originators for substitution from the database for the given item ID.
     */
    protected Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> getSubstOriginsFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
    	return this.getSubstitutionOriginators(con, id).get(id);
    }

    /**
     * Reads an item's delegations in sequence order; each delegation row is joined with its
     * recipient rows, so consecutive rows with one seqNr form one delegation.
     */
    protected List<WorklistItem.Delegation> getDelegationHistoryFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
        List<WorklistItem.Delegation> history = new ArrayList<WorklistItem.Delegation>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // @formatter:off
            stmt = con.prepareStatement("SELECT * FROM wl_del DEL"
                                      + " JOIN wl_hasdr REC"
                                      + " ON DEL.itemID_h = REC.itemID_h AND DEL.itemID_l = REC.itemID_l AND DEL.seqNr = REC.seqNr"
                                      + " WHERE DEL.itemID_h = ? AND DEL.itemID_l = ?"
                                      + " ORDER BY DEL.seqNr ASC");
            // @formatter:on
            stmt.setFetchSize(20000);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            rs = stmt.executeQuery();
            boolean more = rs.next();
            while (more) {
                int seqNr = rs.getInt("seqNr");
                long delAgentID = rs.getLong("delegatorAgentID");
                long delOrgPosID = rs.getLong("delegatorOrgPositionID");
                String delAgentName = rs.getString("delegatorAgentName");
                String delOrgPosName = rs.getString("delegatorOrgPositionName");
                // Comments are read with SQLTools.readEmptyEscapedString, the counterpart of
                // writeEmptyEscapedString used on insert.
                String delComment = SQLTools.readEmptyEscapedString(rs, "comment_");
                QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);

                Set<QualifiedAgent> recipients = new HashSet<>();
                // Example: rows with seqNr 0, 0 and 1 give two delegations, the first with two
                // recipients and the second with one.
                int newSeqNr = seqNr;
                while (true) {
                    long recAgentID = rs.getLong("agentID");
                    long recOrgPosID = rs.getLong("orgPositionID");
                    String recAgentName = rs.getString("agentName");
                    String recOrgPosName = rs.getString("orgPositionName");
                    QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID, recOrgPosName);
                    recipients.add(recipient);
                    more = rs.next();
                    if (more) {
                        newSeqNr = rs.getInt("seqNr");
                    }
                    // A delegation ends when the rows run out or seqNr changes; the outer loop
                    // then starts on the row already fetched.
                    if (!more || (seqNr != newSeqNr)) {
                        history.add(wlm.createDelegation(delQA, recipients, delComment));
                        break;
                    }
                }
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return history;
    }

    /**
     * Reads an item's enquiries in sequence order with their recipients. Unreplied enquiries go
     * into an insertion-ordered map with their substitution level, null for a NULL column; a
     * replied enquiry is returned separately, and if several rows are replied the last one wins.
     */
    protected Pair<Map<Enquiry, Integer>, Enquiry> getEnquriesFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
        Map<Enquiry, Integer> enquiries = new LinkedHashMap<>();
        Enquiry repliedEnquiry = null;

        try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(logger,
                con.prepareStatement("SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName FROM wl_enq ENQ JOIN wl_haser REC ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr WHERE ENQ.itemID_h = ? AND ENQ.itemID_l = ? ORDER BY ENQ.seqNr ASC"))) {
            PreparedStatement stmt = qs.getWrapped();
            stmt.setFetchSize(25);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());

            try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, stmt.executeQuery())) {
                ResultSet rs = qrs.getWrapped();
                boolean more = rs.next();
                while (more) {
                    long originatorAgentID = rs.getLong("originatorAgentID");
                    long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
                    String originatorAgentName = rs.getString("originatorAgentName");
                    String originatorOrgPosName = rs.getString("originatorOrgPositionName");
                    String question = rs.getString("question");
                    int seqNr = rs.getInt("seqNr");
                    Integer substLevel = rs.getInt("substLevel");
                    if(rs.wasNull()){
                    	substLevel = null;
                    }
                    QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName, originatorOrgPosID,
                            originatorOrgPosName);
                    boolean hasReply = rs.getBoolean("hasReply");
                    String reply = null;
                    QualifiedAgent replier = null;
                    if (hasReply) {
                        reply = rs.getString("reply");
                        // A replied enquiry with a NULL reply column gets an empty reply string.
                        if (reply == null) {
                            reply = "";
                        }

                        long replierAgentID = rs.getLong("replierAgentID");
                        long replierOrgPosID = rs.getLong("replierOrgPositionID");
                        String replierAgentName = rs.getString("replierAgentName");
                        String replierOrgPosName = rs.getString("replierOrgPositionName");
                        replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID, replierOrgPosName);
                    }

                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    // Consecutive rows with the same seqNr are the recipients of one enquiry, as
                    // for delegations.
                    do {
                        long agentID = rs.getLong("agentID");
                        long orgPosID = rs.getLong("orgPositionID");
                        String agentName = rs.getString("agentName");
                        String orgPosName = rs.getString("orgPositionName");
                        recipients.add(QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName));

                        more = rs.next();
                        if (more) {
                            newSeqNr = rs.getInt("seqNr");
                        }
                    } while (more && (newSeqNr == seqNr));

                    if (hasReply) {
                        repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
                    } else {
                        enquiries.put(execFact.createEnquiry(originator, recipients, question), substLevel);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        }
        return new Pair<>(enquiries, repliedEnquiry);
    }

    /**
     * Reads the available-state worklist IDs of one item in database order.
     */
    protected UUID[] getAvailableStateWorklistIDFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        UUID[] availabeStateWorklistIDs;
        try {
            stmt = con.prepareStatement("SELECT idH, idL FROM wl_asw ASW WHERE ASW.itemID_h = ? AND ASW.itemID_l = ?");
            stmt.setFetchSize(500);
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            rs = stmt.executeQuery();

            List<UUID> worklistIDs = new ArrayList<>();
            while (rs.next()) {
                worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
            }

            availabeStateWorklistIDs = new UUID[worklistIDs.size()];
            for (int i = 0; i < worklistIDs.size(); i++) {
                availabeStateWorklistIDs[i] = worklistIDs.get(i);
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        if (availabeStateWorklistIDs.length == 0) {
            // if there are no available state worklists for this item, availabeStateWorklistIDs will be null,
            // not an empty array
            availabeStateWorklistIDs = null;
        }
        return availabeStateWorklistIDs;
    }

    /**
     * Inserts the item row with all scalar fields; user attributes, supported plugins and plugin
     * data are stored as XML blobs, and an empty map is stored as a null blob.
     */
    protected void createWorklistItemInDb(InternalWorklistItem worklistItem, ExtendedConnection con) throws DataSourceException {
        PreparedStatement stmt = null;
        try {
            Map<String, String> attributes = worklistItem.getUserAttributes();
            Document userAttributes = null;
            if (attributes.size() > 0) {
                userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
            }
            Map<String, Set<String>> plugins = worklistItem.getSupportedPlugins();
            Document supportedPlugins = null;
            if (plugins.size() > 0) {
                supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
            }
            Map<String, PluginData> pluginDatas = worklistItem.getPluginDatas();
            Document pluginData = null;
            if (pluginDatas.size() > 0) {
                pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
            }
            long assignedAgentID = 0;
            long assignedOrgPosID = 0;
            String assignedAgentName = null;
            String assignedOrgPosName = null;
            QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
            // Without an assigned agent both agent ID columns are set to NULL and the name columns
            // to null.
            if (assignedAgent != null) {
                assignedAgentID = assignedAgent.getAgentID();
                assignedOrgPosID = assignedAgent.getOrgPositionID();
                assignedAgentName = assignedAgent.getAgentUserName();
                assignedOrgPosName = assignedAgent.getOrgPositionName();
            }

            stmt = con.prepareStatement("INSERT INTO wl_iwli (idH, idL, title, description, iconIDH, iconIDL, groupID_h, groupID_l, processType, processTemplateVersion, processTemplateName, processInstanceName, state, suppressed, priority, complexity, activationDate, assignmentDate, escalationDate, dueDate, assignedAgentID, assignedOrgPositionID, assignedAgentName, assignedOrgPositionName, currentEscalationLevel, currentDelegationLevel, serializedUserAttributes, staffAssignmentRule, escalationHandlingProcedureID, distribHandlingProcedureID, delegationHandlingProcedureID, availableStateDelegationIndex, parameterDataContext, activityType, supportedPlugins, pluginDatas, itemStored) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            stmt.setLong(1, worklistItem.getID().getMostSignificantBits());
            stmt.setLong(2, worklistItem.getID().getLeastSignificantBits());
            stmt.setString(3, worklistItem.getTitle());

            if (worklistItem.getDescription() != null) {
                stmt.setString(4, worklistItem.getDescription());
            } else {
                stmt.setNull(4, java.sql.Types.VARCHAR);
            }
            if (worklistItem.getIconID() != null) {
                stmt.setLong(5, worklistItem.getIconID().getMostSignificantBits());
                stmt.setLong(6, worklistItem.getIconID().getLeastSignificantBits());
            } else {
                stmt.setNull(5, java.sql.Types.BIGINT);
                stmt.setNull(6, java.sql.Types.BIGINT);
            }

            if (worklistItem.getGroupId() != null) {
                stmt.setLong(7, worklistItem.getGroupId().getMostSignificantBits());
                stmt.setLong(8, worklistItem.getGroupId().getLeastSignificantBits());
            } else {
                stmt.setNull(7, java.sql.Types.BIGINT);
                stmt.setNull(8, java.sql.Types.BIGINT);
            }
            if (worklistItem.getProcessType() != null) {
                stmt.setString(9, worklistItem.getProcessType());
            } else {
                stmt.setNull(9, java.sql.Types.VARCHAR);
            }
            if (worklistItem.getProcessTemplateVersion() != null) {
                stmt.setString(10, worklistItem.getProcessTemplateVersion());
            } else {
                stmt.setNull(10, java.sql.Types.VARCHAR);
            }
            stmt.setString(11, worklistItem.getProcessTemplateName());
            stmt.setString(12, worklistItem.getProcessInstanceName());

            stmt.setString(13, worklistItem.getState().toString());
            stmt.setBoolean(14, worklistItem.isSuppressed());

            stmt.setInt(15, worklistItem.getPriority());
            stmt.setLong(16, worklistItem.getComplexity());
            stmt.setLong(17, worklistItem.getActivationDate());
            stmt.setLong(18, worklistItem.getAssignmentDate());
            stmt.setLong(19, worklistItem.getEscalationDate());
            stmt.setLong(20, worklistItem.getDueDate());
            if (assignedAgent == null) {
                stmt.setNull(21, java.sql.Types.BIGINT);
                stmt.setNull(22, java.sql.Types.BIGINT);
            } else {
                stmt.setLong(21, assignedAgentID);
                stmt.setLong(22, assignedOrgPosID);
            }
            stmt.setString(23, assignedAgentName);
            stmt.setString(24, assignedOrgPosName);
            stmt.setInt(25, worklistItem.getCurrentEscalationLevel());
            stmt.setInt(26, worklistItem.getCurrentDelegationLevel());

            DBStorageTools.setStatementBlobParameter(stmt, 27, userAttributes);

            stmt.setString(28, worklistItem.getStaffAssignmentRule());
            if (worklistItem.getEscalationHandlingProcedureID() != null) {
                stmt.setString(29, worklistItem.getEscalationHandlingProcedureID());
            } else {
                stmt.setNull(29, java.sql.Types.LONGVARCHAR);
            }
            if (worklistItem.getDistributionHandlingProcedureID() != null) {
                stmt.setString(30, worklistItem.getDistributionHandlingProcedureID());
            } else {
                stmt.setNull(30, java.sql.Types.LONGVARCHAR);
            }
            if (worklistItem.getDelegationHandlingProcedureID() != null) {
                stmt.setString(31, worklistItem.getDelegationHandlingProcedureID());
            } else {
                stmt.setNull(31, java.sql.Types.LONGVARCHAR);
            }
            stmt.setInt(32, worklistItem.getAvailableStateDelegationIndex());
            // The parameter data context column is written as null; items read back from rows get
            // a fresh empty context.
            DBStorageTools.setStatementBlobParameter(stmt, 33, null);
            // The activity type string on the item row decides later how the row is parsed and
            // whether a grouping or an activity row belongs to it.
            stmt.setString(34, worklistItem.getActivityReference().getActivityReferenceType());
            DBStorageTools.setStatementBlobParameter(stmt, 35, supportedPlugins);
            DBStorageTools.setStatementBlobParameter(stmt, 36, pluginData);
            // The flag is true exactly when the item has available-state worklist IDs, which are
            // stored separately in wl_asw.
            stmt.setBoolean(37, (worklistItem.getAvailableStateWorklistIDs() != null));
            stmt.execute();
            stmt = txMgr.close(stmt);

        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(stmt);
        }
    }

    /**
     * Inserts the grouping row that links worklistId, the item and its group, with the reference's
     * user attributes as XML; worklistId must not be null because its halves are bound directly.
     */
    protected void createGroupingItemInDb(InternalWorklistItem item, UUID worklistId, ExtendedConnection con)
            throws DataSourceException {
        PreparedStatement stmt = null;
        try {
            Map<String, String> attributes = item.getActivityReference().getUserAttributes();
            Document userAttributes = null;
            if (attributes.size() > 0) {
                userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
            }

            stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
            ActivityGroupReference ref = (ActivityGroupReference) item.getActivityReference();
            UUID id = worklistId;
            stmt.setLong(1, id.getMostSignificantBits());
            stmt.setLong(2, id.getLeastSignificantBits());
            id = item.getID();
            stmt.setLong(3, id.getMostSignificantBits());
            stmt.setLong(4, id.getLeastSignificantBits());
            id = ref.getGroupId();
            stmt.setLong(5, id.getMostSignificantBits());
            stmt.setLong(6, id.getLeastSignificantBits());
            DBStorageTools.setStatementBlobParameter(stmt, 7, userAttributes);
            stmt.execute();
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(stmt);
        }
    }




	/**
	 * Inserts the activity row of an item. ADEPT2ActivityReference and LWPActivityReference types
	 * store their full data, a TLP reference stores fixed values for node, iteration, flags and
	 * component name, and any other type raises DataSourceException.
	 */
	protected void createActivityInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{
		PreparedStatement stmt = null;

		try
		{
			// create the document of user defined attributes first
			Map<String, String> attributes = item.getActivityReference().getUserAttributes();
			Document userAttributes = null;
			if (attributes.size() > 0)
				userAttributes = xmlExport.getDocumentForUserAttributes(attributes);

			String activityReferenceType = item.getActivityReference().getActivityReferenceType();

			if (activityReferenceType.equals("de.bellero.ActivityGroupReference"))
				stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
			else
				stmt =
					con.prepareStatement("INSERT INTO wl_act (" + "instanceID_h, " + "instanceID_l, " + "instanceLogId_h, "
											+ "instanceLogId_l, " + "baseTemplateID_h, " + "baseTemplateID_l, " + "nodeID, "
											+ "iteration, " + "executionManagerURIs, " + "runtimeManagerURIs, "
											+ "ebpType, " + "isSuspensable, " + "isResetable, " + "isCloseable, "
											+ "serializedUserAttributes, " + "supportsViewOnly, "
											+ "executableComponentName, " + "idH, " + "idL, " + "guiContextID) VALUES "
											+ "(?, ?, ?, ?, ?, ?, ?, ?, ?," + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") ||
				activityReferenceType.equals("de.bellero.LWPActivityReference"))
			{
				ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

				boolean viewOnlySupport = false;
				// Only ADEPT2ActivityReference carries a view-only flag; LWP rows store false.
				if (reference instanceof ADEPT2ActivityReference)
					viewOnlySupport = ((ADEPT2ActivityReference) reference).supportsViewOnly();

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
				if (reference.getInstanceLogId() != null)
				{
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				}
				else
				{
					stmt.setNull(3, java.sql.Types.BIGINT);
					stmt.setNull(4, java.sql.Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());

				stmt.setInt(7, reference.getNodeID());
				stmt.setInt(8, reference.getNodeIteration());

				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
				String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), logger);
				// A null runtime URI string is stored as SQL NULL, which the readers turn back
				// into a null array.
				if (runtimeManUriString == null) stmt.setNull(10, java.sql.Types.VARCHAR);
				else stmt.setString(10, runtimeManUriString);

				stmt.setByte(11, reference.getType().getCode());

				stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
				stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
				stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());

				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, viewOnlySupport);
				if (reference.getExecutableComponentName() != null) stmt.setString(17, reference.getExecutableComponentName());
				else stmt.setNull(17, java.sql.Types.VARCHAR);

				stmt.setLong(18, item.getID().getMostSignificantBits());
				stmt.setLong(19, item.getID().getLeastSignificantBits());

				stmt.setString(20, ((ADEPT2EBPReference) item.getActivityReference()).getGUIContextID());
			}
			else if (activityReferenceType.equals("de.bellero.TLPInstanceReference"))
			{
				TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
				if (reference.getInstanceLogId() != null)
				{
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				}
				else
				{
					stmt.setNull(3, java.sql.Types.BIGINT);
					stmt.setNull(4, java.sql.Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());

				// Integer.MIN_VALUE is stored for node and iteration of a TLP row;
				// createWorklistItemCacheEntry uses the same values for the derived EBP reference.
				stmt.setInt(7, Integer.MIN_VALUE);
				stmt.setInt(8, Integer.MIN_VALUE);

				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
				stmt.setNull(10, java.sql.Types.VARCHAR);

				// mark the entry as TLP instance reference
				stmt.setByte(11, EBPType.TLPI.getCode());

				stmt.setBoolean(12, false);
				stmt.setBoolean(13, false);
				stmt.setBoolean(14, false);

				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, false);

				// TLP rows store the fixed component name TLPI and no GUI context.
				stmt.setString(17, "TLPI");

				stmt.setLong(18, item.getID().getMostSignificantBits());
				stmt.setLong(19, item.getID().getLeastSignificantBits());

				stmt.setNull(20, java.sql.Types.VARCHAR);
			}
			else
			{
				String msg =
					"Invalid data for the database. The storage implementation is not able to store the instance of the ActivityReference"
								+ " of an internal worklist item (ID: %s).";
				msg = String.format(msg, item.getID());
				throw new DataSourceException(msg);
			}

			stmt.execute();
			stmt = txMgr.close(stmt);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Inserts one wl_asw row per available-state worklist ID in one JDBC batch; a null array
	 * writes nothing, matching the null that the readers return when there are no rows.
	 */
	protected void createStateWorklistIdsInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{

		PreparedStatement stmt = null;

		if (item.getAvailableStateWorklistIDs() == null) return;

		try
		{
			stmt = con.prepareStatement("INSERT INTO wl_asw (idH, idL, itemID_h, itemID_l) VALUES (?, ?, ?, ?)");

			for (UUID worklistID : item.getAvailableStateWorklistIDs())
			{
				stmt.setLong(1, worklistID.getMostSignificantBits());
				stmt.setLong(2, worklistID.getLeastSignificantBits());
				stmt.setLong(3, item.getID().getMostSignificantBits());
				stmt.setLong(4, item.getID().getLeastSignificantBits());

				stmt.addBatch();
			}
			stmt.executeBatch();
			stmt = txMgr.close(stmt);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(stmt);
		}

	}

	/**
	 * Writes the open enquiries followed by the replied one, numbered from 0 in that order,
	 * together with their recipients; both statements are batched and executed at the end.
	 */
	protected void createEnquiryStackInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{
		List<Enquiry> enqs = item.getEnquiryStack();
		Enquiry replied = item.getRepliedEnquiry();

		// Example: two open enquiries and a replied one give enqSize 3 and sequence numbers 0, 1
		// and 2, the replied enquiry last.
		int enqSize = enqs.size() + (replied != null ? 1 : 0);
		if (enqSize > 0)
		{
			Collection<Enquiry> enquiries = new ArrayList<>(enqSize);
			List<Integer> substForEnqs = new ArrayList<>(enqSize);

			enquiries.addAll(item.getEnquiryStack());
			// Position i of the levels list belongs to enquiry i, so the list from
			// getSubstLevelsForEnquiries has to line up with the enquiry stack.
			substForEnqs.addAll(item.getSubstLevelsForEnquiries());

			if (replied != null)
			{
				enquiries.add(replied);
				// add null as substitution level of the replied enquiry; this allows
				// iterating over both Collections in parallel in the following
				// for each-loop
				substForEnqs.add(null);
			}

			int seqNr = 0;
			// We assume that the attributes of an enquiry are not null.
			try (IoTools.Quiet<PreparedStatement> qies = IoTools.quiet(logger, con
					.prepareStatement("INSERT INTO wl_enq"
									+ "( originatorAgentID, originatorOrgPositionID, originatorAgentName, originatorOrgPositionName, question, reply, hasReply, replierAgentID, replierOrgPositionID, replierAgentName, replierOrgPositionName, seqNr, itemID_h, itemID_l, substLevel) VALUES "
									+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
					IoTools.Quiet<PreparedStatement> qiers = IoTools.quiet(logger, con
							.prepareStatement("INSERT INTO wl_haser" + " (itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) VALUES" + " (?, ?, ?, ?, ?, ?, ?)"))) {
				PreparedStatement stmt = qies.getWrapped();
				for (Enquiry enquiry : enquiries)
				{
					stmt.setLong(1, enquiry.getOriginator().getAgentID());
					stmt.setLong(2, enquiry.getOriginator().getOrgPositionID());
					stmt.setString(3, enquiry.getOriginator().getAgentUserName());
					stmt.setString(4, enquiry.getOriginator().getOrgPositionName());

					stmt.setString(5, enquiry.getQuestion());

					// A non-null reply marks a replied enquiry; unreplied rows store 0 for the
					// replier IDs and NULL for reply and names.
					if (enquiry.getReply() != null)
					{
						stmt.setString(6, enquiry.getReply());
						stmt.setBoolean(7, true);
						stmt.setLong(8, enquiry.getReplier().getAgentID());
						stmt.setLong(9, enquiry.getReplier().getOrgPositionID());
						stmt.setString(10, enquiry.getReplier().getAgentUserName());
						stmt.setString(11, enquiry.getReplier().getOrgPositionName());
					}
					else
					{
						stmt.setNull(6, java.sql.Types.LONGVARCHAR);
						stmt.setBoolean(7, false);
						stmt.setLong(8, 0);
						stmt.setLong(9, 0);
						stmt.setNull(10, java.sql.Types.LONGVARCHAR);
						stmt.setNull(11, java.sql.Types.LONGVARCHAR);
					}

					stmt.setLong(12, seqNr);

					stmt.setLong(13, item.getID().getMostSignificantBits());
					stmt.setLong(14, item.getID().getLeastSignificantBits());

					// seq nr starts at 0
					if (substForEnqs.get(seqNr) != null) stmt.setInt(15, substForEnqs.get(seqNr));
					else stmt.setNull(15, java.sql.Types.INTEGER);

					stmt.addBatch();

					// create the recipients of the enquiry
					createEnquiryRecipientInDb(enquiry, seqNr++, item.getID(), qiers.getWrapped());
				}
				// finally, execute the batches recipient and enquiry
				stmt.executeBatch();
				qiers.getWrapped().executeBatch();
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
		}
	}

	/**
	 * Adds one batch entry per recipient to the caller's statement without executing it; the
	 * caller runs the batch.
	 */
	protected void createEnquiryRecipientInDb(
		Enquiry enquiry,
		int seqNr,
		UUID itemID,
		PreparedStatement stmt )
			throws DataSourceException
	{
		if (enquiry.getRecipients().isEmpty()) return;
		try
		{
			for (QualifiedAgent recipient : enquiry.getRecipients())
			{
				stmt.setLong(1, itemID.getMostSignificantBits());
				stmt.setLong(2, itemID.getLeastSignificantBits());
				stmt.setInt(3, seqNr);

				stmt.setLong(4, recipient.getAgentID());
				stmt.setLong(5, recipient.getOrgPositionID());
				stmt.setString(6, recipient.getAgentUserName());
				stmt.setString(7, recipient.getOrgPositionName());

				stmt.addBatch();
			}
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
	}

	/**
	 * Writes delegations and their recipients, numbered from 0 in list order, using one batch per
	 * statement; an empty history writes nothing.
	 */
	protected void createDelegationHistroyInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{
		if (item.getDelegationHistory().isEmpty()) return;

		PreparedStatement stmt = null;
		PreparedStatement delgRecStmt = null;
		int seqNr = 0;
		try
		{
			stmt =
				con.prepareStatement("INSERT INTO wl_del" + " (delegatorAgentID, delegatorOrgPositionID, "
										+ "delegatorAgentName, delegatorOrgPositionName, comment_, seqNr, itemID_h, itemID_l)" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

			delgRecStmt = con.prepareStatement("INSERT INTO wl_hasdr" + " (itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) VALUES"
								+ " (?, ?, ?, ?, ?, ?, ?)");

			for (WorklistItem.Delegation delegation : item.getDelegationHistory())
			{
				stmt.setLong(1, delegation.getDelegator().getAgentID());
				stmt.setLong(2, delegation.getDelegator().getOrgPositionID());
				stmt.setString(3, delegation.getDelegator().getAgentUserName());
				stmt.setString(4, delegation.getDelegator().getOrgPositionName());

				// The comment goes through writeEmptyEscapedString, the counterpart of the
				// reader's readEmptyEscapedString.
				SQLTools.writeEmptyEscapedString(stmt, 5, delegation.getComment());
				stmt.setInt(6, seqNr);

				stmt.setLong(7, item.getID().getMostSignificantBits());
				stmt.setLong(8, item.getID().getLeastSignificantBits());
				stmt.addBatch();

				// recipients
				createDelegationRecipientInDb(delegation, seqNr++, item.getID(), delgRecStmt);
			}

			stmt.executeBatch();
			delgRecStmt.executeBatch();
			stmt = txMgr.close(stmt);
			delgRecStmt = txMgr.close(delgRecStmt);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(stmt);
			txMgr.closeQuietly(delgRecStmt);
		}
	}

	/**
	 * Queues one row per recipient on the caller's statement with the delegation's seqNr; a
	 * delegation without recipients adds nothing.
	 */
	protected void createDelegationRecipientInDb(
		WorklistItem.Delegation delegation,
		int seqNr,
		UUID itemID,
		PreparedStatement stmt )
			throws DataSourceException
	{
		if (delegation.getRecipients().isEmpty()) return;

		try
		{
			for (QualifiedAgent recipient : delegation.getRecipients())
			{
				stmt.setLong(1, itemID.getMostSignificantBits());
				stmt.setLong(2, itemID.getLeastSignificantBits());
				stmt.setInt(3, seqNr);

				stmt.setLong(4, recipient.getAgentID());
				stmt.setLong(5, recipient.getOrgPositionID());
				stmt.setString(6, recipient.getAgentUserName());
				stmt.setString(7, recipient.getOrgPositionName());

				stmt.addBatch();
			}
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
	}


	/**
	 * Updates an internal worklist item in the database. If batch processing is active, the update is added to the
	 * current batch instead of being executed directly.
	 * 
	 * @param worklistItem
	 *            The item to be updated.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the operation fails.
	 */
	protected void updateWorklistItemInDb(final InternalWorklistItem worklistItem, final ExtendedConnection con)
			throws DataSourceException {

		// Batch mode is read once so the finally block closes the statement only when it was not
		// handed to the batch, which still needs it open.
		boolean batchProc = this.worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;

		try {

			Map<String, String> attributes = worklistItem.getUserAttributes();

			Document userAttributes = null;
			if (attributes.size() > 0) {
				userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);
			}

			Map<String, Set<String>> plugins = worklistItem.getSupportedPlugins();

			Document supportedPlugins = null;
			if (plugins.size() > 0) {
				supportedPlugins = this.xmlExport.getDocumentForSupportedPlugins(plugins);
			}

			Map<String, PluginData> pluginDatas = worklistItem.getPluginDatas();

			Document pluginData = null;
			if (pluginDatas.size() > 0) {
				pluginData = this.xmlExport.getDocumentForPluginDatas(pluginDatas);
			}

			long assignedAgentID = 0;
			long assignedOrgPosID = 0;
			String assignedAgentName = null;
			String assignedOrgPosName = null;

			QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
			if (assignedAgent != null) {
				assignedAgentID = assignedAgent.getAgentID();
				assignedOrgPosID = assignedAgent.getOrgPositionID();
				assignedAgentName = assignedAgent.getAgentUserName();
				assignedOrgPosName = assignedAgent.getOrgPositionName();
			}

			// @formatter:off
			final String updateWLIItemSQL = "UPDATE wl_iwli SET "
				+ "title = ?, "
				+ "description = ?, "
				+ "iconIDH = ?, "
				+ "iconIDL = ?, "
				+ "groupID_h = ?, "
				+ "groupID_l = ?, "
				+ "processType = ?, "
				+ "processTemplateVersion = ?, "
				+ "processTemplateName = ?, "
				+ "processInstanceName = ?, "
				+ "state = ?, "
				+ "suppressed = ?, "
				+ "priority = ?, "
				+ "complexity = ?, "
				+ "activationDate = ?, "
				+ "assignmentDate = ?, "
				+ "escalationDate = ?, "
				+ "dueDate = ?, "
				+ "assignedAgentID = ?, "
				+ "assignedOrgPositionID = ?, "
				+ "assignedAgentName = ?, "
				+ "assignedOrgPositionName = ?, "
				+ "currentEscalationLevel = ?, "
				+ "currentDelegationLevel = ?, "
				+ "serializedUserAttributes = ?, "
				+ "staffAssignmentRule = ?, "
				+ "escalationHandlingProcedureID = ?, "
				+ "distribHandlingProcedureID = ?, "
				+ "delegationHandlingProcedureID = ?, "
				+ "availableStateDelegationIndex = ?, "
				+ "parameterDataContext = ?, "
				+ "activityType = ?, "
				+ "supportedPlugins = ?, "
				+ "pluginDatas = ?, "
				+ "itemStored = ? "
				+ "WHERE idH = ? AND idL = ?";
			// @formatter:on
			stmt = con.prepareStatement(updateWLIItemSQL);

			// Parameters follow the SET list: 35 values, then the two ID halves for the WHERE
			// clause.
			stmt.setString(1, worklistItem.getTitle());

			if (worklistItem.getDescription() != null) {
				stmt.setString(2, worklistItem.getDescription());
			} else {
				stmt.setNull(2, Types.VARCHAR);
			}

			if (worklistItem.getIconID() != null) {
				stmt.setLong(3, worklistItem.getIconID().getMostSignificantBits());
				stmt.setLong(4, worklistItem.getIconID().getLeastSignificantBits());
			} else {
				stmt.setNull(3, Types.BIGINT);
				stmt.setNull(4, Types.BIGINT);
			}

			if (worklistItem.getGroupId() != null) {
				stmt.setLong(5, worklistItem.getGroupId().getMostSignificantBits());
				stmt.setLong(6, worklistItem.getGroupId().getLeastSignificantBits());
			} else {
				stmt.setNull(5, Types.BIGINT);
				stmt.setNull(6, Types.BIGINT);
			}

			if (worklistItem.getProcessType() != null) {
				stmt.setString(7, worklistItem.getProcessType());
			} else {
				stmt.setNull(7, Types.VARCHAR);
			}

			if (worklistItem.getProcessTemplateVersion() != null) {
				stmt.setString(8, worklistItem.getProcessTemplateVersion());
			} else {
				stmt.setNull(8, Types.VARCHAR);
			}

			stmt.setString(9, worklistItem.getProcessTemplateName());
			stmt.setString(10, worklistItem.getProcessInstanceName());
			stmt.setString(11, worklistItem.getState().toString());
			stmt.setBoolean(12, worklistItem.isSuppressed());
			stmt.setInt(13, worklistItem.getPriority());
			stmt.setLong(14, worklistItem.getComplexity());
			stmt.setLong(15, worklistItem.getActivationDate());
			stmt.setLong(16, worklistItem.getAssignmentDate());
			stmt.setLong(17, worklistItem.getEscalationDate());
			stmt.setLong(18, worklistItem.getDueDate());

			if (assignedAgent == null) {
				stmt.setNull(19, Types.BIGINT);
				stmt.setNull(20, Types.BIGINT);
			} else {
				stmt.setLong(19, assignedAgentID);
				stmt.setLong(20, assignedOrgPosID);
			}

			stmt.setString(21, assignedAgentName);
			stmt.setString(22, assignedOrgPosName);
			stmt.setInt(23, worklistItem.getCurrentEscalationLevel());
			stmt.setInt(24, worklistItem.getCurrentDelegationLevel());

			// index = 25
			DBStorageTools.setStatementBlobParameter(stmt, 25, userAttributes);

			stmt.setString(26, worklistItem.getStaffAssignmentRule());

			if (worklistItem.getEscalationHandlingProcedureID() != null) {
				stmt.setString(27, worklistItem.getEscalationHandlingProcedureID());
			} else {
				stmt.setNull(27, Types.LONGVARCHAR);
			}

			if (worklistItem.getDistributionHandlingProcedureID() != null) {
				stmt.setString(28, worklistItem.getDistributionHandlingProcedureID());
			} else {
				stmt.setNull(28, Types.LONGVARCHAR);
			}

			if (worklistItem.getDelegationHandlingProcedureID() != null) {
				stmt.setString(29, worklistItem.getDelegationHandlingProcedureID());
			} else {
				stmt.setNull(29, Types.LONGVARCHAR);
			}

			// index = 30
			stmt.setInt(30, worklistItem.getAvailableStateDelegationIndex());

			// index = 31
			DBStorageTools.setStatementBlobParameter(stmt, 31, null);

			stmt.setString(32, worklistItem.getActivityReference().getActivityReferenceType());

			// index = 33
			DBStorageTools.setStatementBlobParameter(stmt, 33, supportedPlugins);

			// index = 34
			DBStorageTools.setStatementBlobParameter(stmt, 34, pluginData);

			stmt.setBoolean(35, worklistItem.getAvailableStateWorklistIDs() != null);

			stmt.setLong(36, worklistItem.getID().getMostSignificantBits());
			stmt.setLong(37, worklistItem.getID().getLeastSignificantBits());

			// In batch mode the open statement is handed to the worklist manager storage, which
			// runs it with its batch.
			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			} else {
				// execute the update
				stmt.execute();
				stmt = this.txMgr.close(stmt);
			}
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Updates the activity reference in the database.
	 * 
	 * @param item
	 *            The item containing the reference to update.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the operation fails.
	 */
	protected void updateActivityInDb(final InternalWorklistItem item, final ExtendedConnection con)
			throws DataSourceException {

		// Same batch rule as updateWorklistItemInDb: the statement is closed here only when it was
		// executed directly.
		boolean batchProc = this.worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(
					"UPDATE wl_act SET instanceID_h = ?, instanceID_l = ?, instanceLogId_h = ?, instanceLogId_l = ?, baseTemplateID_h = ?, baseTemplateID_l = ?, nodeID = ?, iteration = ?, executionManagerURIs = ?, runtimeManagerURIs = ?, ebpType = ?, isSuspensable = ?, isResetable = ?, isCloseable = ?, serializedUserAttributes = ?, supportsViewOnly = ?, executableComponentName = ?, guiContextID = ? WHERE idH = ? AND idL = ?");

			Map<String, String> attributes = item.getActivityReference().getUserAttributes();

			Document userAttributes = null;
			if (attributes.size() > 0) {
				userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);
			}

			String activityReferenceType = item.getActivityReference().getActivityReferenceType();

			// The branches mirror createActivityInDb, with the ID halves last for the WHERE
			// clause.
			if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference")
					|| activityReferenceType.equals("de.bellero.LWPActivityReference")) {

				ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

				boolean viewSupportOnly = false;
				if (reference instanceof ADEPT2ActivityReference) {
					viewSupportOnly = ((ADEPT2ActivityReference) reference).supportsViewOnly();
				}

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());

				if (reference.getInstanceLogId() != null) {
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				} else {
					stmt.setNull(3, Types.BIGINT);
					stmt.setNull(4, Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
				stmt.setInt(7, reference.getNodeID());
				stmt.setInt(8, reference.getNodeIteration());
				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));

				String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), logger);
				if (runtimeManUriString == null) {
					stmt.setNull(10, Types.VARCHAR);
				} else {
					stmt.setString(10, runtimeManUriString);
				}

				stmt.setByte(11, reference.getType().getCode());
				stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
				stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
				stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());

				// index = 15
				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, viewSupportOnly);

				if (reference.getExecutableComponentName() != null) {
					stmt.setString(17, reference.getExecutableComponentName());
				} else {
					stmt.setNull(17, Types.VARCHAR);
				}

				stmt.setString(18, reference.getGUIContextID());

				stmt.setLong(19, item.getID().getMostSignificantBits());
				stmt.setLong(20, item.getID().getLeastSignificantBits());

			} else if (activityReferenceType.equals("de.bellero.TLPInstanceReference")) {

				/* Part of a TLP instance activity */
				TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());

				if (reference.getInstanceLogId() != null) {
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				} else {
					stmt.setNull(3, Types.BIGINT);
					stmt.setNull(4, Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
				// IDs not NULL-able
				stmt.setInt(7, Integer.MIN_VALUE); // node ID
				stmt.setInt(8, Integer.MIN_VALUE); // node iteration id
				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
				stmt.setNull(10, Types.VARCHAR); // runtime manager uri
				// The TLPI code is bound with setInt here and with setByte on insert; both store
				// EBPType.TLPI.getCode().
				stmt.setInt(11, EBPType.TLPI.getCode());
				stmt.setBoolean(12, false); // is suspensible
				stmt.setBoolean(13, false); // is resetable
				stmt.setBoolean(14, false); // is closeable

				// index = 15
				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, false); // supports view only
				stmt.setString(17, "TLPI"); // comp. name

				stmt.setNull(18, Types.VARCHAR); // gui name

				stmt.setLong(19, item.getID().getMostSignificantBits());
				stmt.setLong(20, item.getID().getLeastSignificantBits());

			} else {
				String msg = "Invalid data for the database. "
						+ "The storage implementation is not able to update the instance of the Activityreference of an internal worklist item "
						+ "(ID: %s).";
				msg = String.format(msg, item.getID());
				throw new DataSourceException(msg);
			}

			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			} else {
				// execute the update
				stmt.execute();
				stmt = this.txMgr.close(stmt);
			}
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Updates the substitution level of the changed enquiries of an internal worklist item.
	 * 
	 * @param item
	 *            The item containing the enquiries to store.
	 * @param changed
	 *            The sequence numbers of the enquiries to update.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the data could not be persisted.
	 */
	protected void updateSubstLevelsAfterEnq(final InternalWorklistItem item, final Collection<Integer> changed,
			final ExtendedConnection con) throws DataSourceException {

		// Each changed position is both the index into getSubstLevelsForEnquiries and the seqNr of
		// the row, which holds because createEnquiryStackInDb numbers enquiries from 0 in stack
		// order.
		UUID itemId = item.getID();
		List<Integer> substForEnqs = item.getSubstLevelsForEnquiries();
		String sql = "UPDATE wl_enq SET substLevel = ? WHERE itemID_h = ? AND itemID_l = ? AND seqNr = ?";

		try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql))) {
			PreparedStatement stmt = quietStmt.getWrapped();

			for (Integer pos : changed) {
				// A null level is written as SQL NULL.
				if (substForEnqs.get(pos) != null) {
					stmt.setInt(1, substForEnqs.get(pos));
				} else {
					stmt.setNull(1, Types.INTEGER);
				}

				stmt.setLong(2, itemId.getMostSignificantBits());
				stmt.setLong(3, itemId.getLeastSignificantBits());
				stmt.setInt(4, pos);
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
	}

	/**
	 * Updates the associations between the originators of an available task and a worklist item containing available
	 * tasks.
	 * 
	 * @param item
	 *            The item to store the originators for.
	 * @param changed
	 *            The IDs of the worklists whose substitution originators have changed.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the data could not be persisted.
	 */
	protected void updateSubstitutionOriginatorsInDb(final InternalWorklistItem item, final Set<UUID> changed,
			final ExtendedConnection con) throws DataSourceException {

		// Compares the worklists that have originator entries in the database with the item's
		// worklists: shared worklists still in changed are updated, database-only worklists are
		// deleted and item-only worklists are created. The changed set is modified in place.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Set<UUID> currentDB = new HashSet<>();
			Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

			// add subst. orig. for added wls and unconditionally delete subst. orig. for removed wls
			stmt = con.prepareStatement("SELECT worklistID_h, worklistID_l FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ?");
			stmt.setFetchSize(500);
			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			rs = stmt.executeQuery();
			while (rs.next()) {
				currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
			}
			rs = this.txMgr.close(rs);
			stmt = this.txMgr.close(stmt);

			// Example: database {A, B}, item {B, C}, changed {B, C}; added is {C}, removed is {A},
			// and changed shrinks to {B}, so B is updated, A deleted and C inserted.
			Set<UUID> added = new HashSet<>(currentMem);
			added.removeAll(currentDB);
			changed.removeAll(added);

			Set<UUID> removed = new HashSet<>(currentDB);
			removed.removeAll(currentMem);
			changed.removeAll(removed);

			createOrUpdateSubstitutionOriginatorsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

			stmt = con.prepareStatement(
					"DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND worklistID_h = ? AND worklistID_l=?");

			// The item ID halves are bound once; only the worklist halves change per batch entry.
			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			for (UUID worklistID : removed) {
				stmt.setLong(3, worklistID.getMostSignificantBits());
				stmt.setLong(4, worklistID.getLeastSignificantBits());
				stmt.addBatch();
			}
			stmt.executeBatch();

			stmt = this.txMgr.close(stmt);

			createOrUpdateSubstitutionOriginatorsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);

		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			this.txMgr.closeQuietly(rs, stmt);
		}
	}


	/**
	 * Creates a new set of substitution originators to the DB, or updates an
	 * existing set of substitution originators in the DB.
	 *
	 * @param create       {@code true}, if a new set of substitution originators
	 *                     shall be created in the DB, false if an existing set of
	 *                     substitution originators shall be updated
	 * @param item         worklist item whose substitution originators shall be
	 *                     added (not yet existent) in the DB or updated (already
	 *                     existent) in the DB
	 * @param worklistIDs  worklist IDs for which substitution originators shall be
	 *                     added (not yet existent) in the DB or updated (already
	 *                     existent) in the DB; {@code null} for all worklists of
	 *                     the item
	 * @param eCon         database connection with an active SQL transaction
	 *
	 * @throws DataSourceException
	 *            if a data source error occurred
	 */
	@SuppressWarnings("resource")
	protected void createOrUpdateSubstitutionOriginatorsInDb(final boolean create, final InternalWorklistItem item,
			UUID[] worklistIDs, final ExtendedConnection eCon) throws DataSourceException
	{
		// Every Throwable, the checked DataSourceException included, is rethrown unchanged through
		// Lombok.sneakyThrow; the outer try exists only for that.
		try
		{
			// null selects all worklists of the item through getWorklistIds(true).
			if (worklistIDs == null)
			{
				worklistIDs = item.getWorklistIds(true);
			}

			final UUID itemID = item.getID();
			final long itemID_h = itemID.getMostSignificantBits();
			final long itemID_l = itemID.getLeastSignificantBits();

			try
			{
				// prepare a statement for inserting substitution originators
				try (final IoTools.Quiet<PreparedStatement> qiss =
						IoTools.quiet(logger, eCon.prepareStatement("INSERT INTO wl_iwlso (iwlsiID, absentAgentID, absentOrgPositionID, absentAgentName, absentOrgPositionName, substLevel) VALUES (?, ?, ?, ?, ?, ?)")))
				{
					PreparedStatement insertSoStmt = qiss.getWrapped();

					// Create mode adds one wl_iwlsi entry per worklist that has originators, keyed
					// by a new ID from the connection, and one wl_iwlso row per originator and
					// level that points at it.
					if (create)
					{
						//
						// create substitution originators!
						//

						// prepare a statement for creating the entries the
						// substitution originators refer to, one per worklist
						try (final IoTools.Quiet<PreparedStatement> qis =
								IoTools.quiet(logger, eCon.prepareStatement("INSERT INTO wl_iwlsi (ID_, worklistID_h, worklistID_l, itemID_h, itemID_l) VALUES (?, ?, ?, ?, ?)")))
						{
							PreparedStatement itemStmt = qis.getWrapped();

							for (final UUID worklistID : worklistIDs)
							{
								// get substitution levels that may be added to the
								// database
								Map<Integer, Collection<QualifiedAgent>> substLevels =
										item.getSubstitutionOriginators(worklistID);
								// Worklists without originators get no entry at all.
								if (substLevels == null || substLevels.isEmpty())
								{
									// nothing to insert
									continue;
								}

								final long worklistID_h = worklistID.getMostSignificantBits();
								final long worklistID_l = worklistID.getLeastSignificantBits();

								// The ID comes from the connection per worklist; the same value is
								// the foreign key of the originator rows added right after.
								long nextID = eCon.nextID("WL_IwlsiID");

								itemStmt.setLong(1, nextID);
								itemStmt.setLong(2, worklistID_h);
								itemStmt.setLong(3, worklistID_l);
								itemStmt.setLong(4, itemID_h);
								itemStmt.setLong(5, itemID_l);

								itemStmt.addBatch();

								// add the substitution originators referring to
								// the new entry
								for (final Map.Entry<Integer, Collection<QualifiedAgent>> substLevel : substLevels.entrySet())
								{
									for (final QualifiedAgent qa : substLevel.getValue())
									{
										insertSoStmt.setLong(1, nextID);
										insertSoStmt.setLong(2, qa.getAgentID());
										insertSoStmt.setLong(3, qa.getOrgPositionID());
										insertSoStmt.setString(4, qa.getAgentUserName());
										insertSoStmt.setString(5, qa.getOrgPositionName());
										insertSoStmt.setInt(6, substLevel.getKey().intValue());

										insertSoStmt.addBatch();
									}
								}
							}

							// insert data
							itemStmt.executeBatch();
							insertSoStmt.executeBatch();
						}
					}
					else
					{
						//
						// update substitution originators!
						//

						// prepare queries
						// (1) query substitution originators
						// for worklistID_h, worklistID_l and itemID_h, itemID_l.
						try (final IoTools.Quiet<PreparedStatement> qgs =
								IoTools.quiet(logger, eCon.prepareStatement("SELECT ORIG.*, ITEMS.* FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ? AND ITEMS.worklistID_h = ? AND ITEMS.worklistID_l = ?")))
						{
							// (2) remove substitution originators
							// for a given iwlsiID, agent ID, org position ID and
							// substitution level
							try (final IoTools.Quiet<PreparedStatement> qrs =
									IoTools.quiet(logger, eCon.prepareStatement("DELETE FROM wl_iwlso WHERE iwlsiID = ? AND absentAgentID = ? AND absentOrgPositionID = ? AND substLevel = ?")))
							{
								// (3) remove substitution originator levels
								try (final IoTools.Quiet<PreparedStatement> qrls =
										IoTools.quiet(logger, eCon.prepareStatement("DELETE FROM wl_iwlso WHERE iwlsiID = ? AND substLevel = ?")))
								{
									// (4) remove the entry of a worklist
									try (final IoTools.Quiet<PreparedStatement> qrws = IoTools
											.quiet(
													logger,
													eCon.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND worklistID_h = ? AND worklistID_l=?")))
									{
										// Update mode compares, per worklist, the levels in memory
										// with those in the database and issues only the differing
										// inserts and deletes.
										PreparedStatement itemStmt = qgs.getWrapped();

										for (final UUID worklistID : worklistIDs)
										{
											final long worklistID_h = worklistID.getMostSignificantBits();
											final long worklistID_l = worklistID.getLeastSignificantBits();

											// get substitution levels currently held
											// by the item
											Map<Integer, Collection<QualifiedAgent>> memLevels =
													item.getSubstitutionOriginators(worklistID);

											// A worklist with no originators left loses its
											// wl_iwlsi entry; this delete runs at once rather than
											// in a batch.
											if (memLevels == null || memLevels.isEmpty())
											{
												// no substitution originators left,
												// remove entry in wl_iwlsi
												PreparedStatement remSubstStmt = qrws.getWrapped();

												remSubstStmt.setLong(1, itemID_h);
												remSubstStmt.setLong(2, itemID_l);
												remSubstStmt.setLong(3, worklistID_h);
												remSubstStmt.setLong(4, worklistID_l);

												remSubstStmt.execute();
												continue;
											}

											PreparedStatement remSoStmt = qrs.getWrapped();
											PreparedStatement remSoLevelStmt = qrls.getWrapped();

											// collect originators in the database by
											// level
											final Map<Integer, Collection<QualifiedAgent>> dbLevels = new HashMap<>();

											itemStmt.setLong(1, itemID_h);
											itemStmt.setLong(2, itemID_l);
											itemStmt.setLong(3, worklistID_h);
											itemStmt.setLong(4, worklistID_l);

											// fkId is taken from the first database row, since all
											// rows of one worklist share one wl_iwlsi entry; it
											// stays 0 when the database holds no originators for
											// the worklist.
											long fkId = 0;
											int level = -1;

											try (final IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, itemStmt.executeQuery()))
											{
												ResultSet rs = qr.getWrapped();

												while (rs.next())
												{
													if (0L == fkId)
													{
														fkId = rs.getLong("iwlsiID");
													}

													level = rs.getInt("substLevel");

													final long agentID = rs.getLong("absentAgentID");
													final long orgPositionID = rs.getLong("absentOrgPositionID");

													final String agentName = rs.getString("absentAgentName");
													final String orgPositionName = rs.getString("absentOrgPositionName");

													// Database originators are grouped by level, like
													// the in-memory map.
													dbLevels.computeIfAbsent(
															level, k -> new HashSet<>())
															.add(QualifiedAgent
																	.create(agentID, agentName, orgPositionID,
																			orgPositionName));
												}
											}

											// so..., we now have all data to identify
											// updates concerning substitution
											// originators
											for (final Map.Entry<Integer, Collection<QualifiedAgent>> substLevel : memLevels
													.entrySet())
											{
												Collection<QualifiedAgent> memOrigins = substLevel.getValue();
												// Example: memory level 1 holds {a, b} and database
												// level 1 holds {b, c}; a is inserted, c deleted,
												// and b left as it is.
												Collection<QualifiedAgent> added = new HashSet<>(memOrigins);

												final Collection<QualifiedAgent> dbOrigins = dbLevels.get(substLevel.getKey());
												Collection<QualifiedAgent> removed;

												if (dbOrigins != null)
												{
													added.removeAll(dbOrigins);

													removed = new HashSet<>(dbOrigins);
													removed.removeAll(memOrigins);
												}
												else
												{
													// A level that exists only in memory has nothing to
													// delete, so all its agents are inserted.
													removed =
															Collections.emptySet();
												}

												// create new originators
												for (final QualifiedAgent qa : added)
												{
													insertSoStmt.setLong(1, fkId);
													insertSoStmt.setLong(2, qa.getAgentID());
													insertSoStmt.setLong(3, qa.getOrgPositionID());
													insertSoStmt.setString(4, qa.getAgentUserName());
													insertSoStmt.setString(5, qa.getOrgPositionName());
													insertSoStmt.setInt(6, substLevel.getKey().intValue());

													insertSoStmt.addBatch();
												}

												// remove obsolete originators
												for (final QualifiedAgent qa : removed)
												{
													remSoStmt.setLong(1, fkId);
													remSoStmt.setLong(2, qa.getAgentID());
													remSoStmt.setLong(3, qa.getOrgPositionID());
													remSoStmt.setInt(4, substLevel.getKey().intValue());

													remSoStmt.addBatch();
												}
											}

											// identify substitution levels in the
											// database that are obsolete
											dbLevels.keySet().removeAll(memLevels.keySet());

											for (final Integer dbLevel : dbLevels.keySet())
											{
												remSoLevelStmt.setLong(1, fkId);
												remSoLevelStmt.setInt(2, dbLevel.intValue());

												remSoLevelStmt.addBatch();
											}

											// execute batches
											remSoLevelStmt.executeBatch();
											remSoStmt.executeBatch();
											insertSoStmt.executeBatch();
										}
									}
								}
							}
						}
					}
				}
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
		}
		catch (Throwable t)
		{
			// pass on any throwable unchanged
			throw lombok.Lombok.sneakyThrow(t);
		}

	}

	/**
	 * Update a worklist item's individual settings in the database.
	 *
	 * @param item
	 *               worklist item whose individual settings shall be updated
	 * @param changed
	 *               worklist IDs for which individual settings that have already
	 *               been persisted need to be updated
	 * @param con
	 *               connection providing access to the database
	 *
	 * @throws DataSourceException
	 *                if a data source error occurred
	 */
	protected void updateIndividualSettingsInDb(final InternalWorklistItem item, final Set<UUID> changed,
			final ExtendedConnection con)
			throws DataSourceException
	{
		// Same set arithmetic as for substitution originators, but on wl_iwlis: rows of shared
		// worklists still in changed are updated, rows of removed worklists deleted and rows of
		// new worklists inserted; changed is modified in place.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// determine worklist IDs for which an entry exists in the database
			Set<UUID> currentDB = new HashSet<>();

			Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

			stmt = con.prepareStatement("SELECT worklistID_h,worklistID_l FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
			stmt.setFetchSize(500);

			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			rs = stmt.executeQuery();
			while (rs.next())
			{
				currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			// now we can remove redundant changes and obsolete entries from the
			// database

			// remove new elements from the changed set, as they don't have an
			// entry in the database, obviously, and add each to the data to be
			// created
			Set<UUID> added = new HashSet<>(currentMem);
			// Example: database {A, B}, item {B, C}, changed {B, C}; added becomes {C}, removed
			// {A}, changed {B}.
			added.removeAll(currentDB);
			changed.removeAll(added);

			// also remove elements from the changed set that were deleted,
			// and add each to the data that is deleted
			Set<UUID> removed = new HashSet<>(currentDB);
			removed.removeAll(currentMem);

			changed.removeAll(removed);

			// update data that already existed in the database
			createOrUpdateIndividualSettingsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

			// remove obsolete entries (no longer used worklist IDs)!
			stmt = con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ? AND worklistID_h = ? AND worklistID_l=?");

			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			for (final UUID worklistID : removed)
			{
				stmt.setLong(3, worklistID.getMostSignificantBits());
				stmt.setLong(4, worklistID.getLeastSignificantBits());

				stmt.addBatch();
			}

			stmt.executeBatch();

			stmt = txMgr.close(stmt);

			// create data associated with new worklist IDs
			createOrUpdateIndividualSettingsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(rs, stmt);
		}
	}

	/**
	 * Creates the individual settings of a worklist item in the database OR
	 * updates the existing ones, one entry per worklist.
	 *
	 * @param create
	 *              {@code true}, if the individual settings shall be created
	 *              in the DB, false if existing individual settings shall be
	 *              updated
	 * @param item
	 *              worklist item whose individual settings shall be added (not yet
	 *              existent) in the DB or updated (already existent) in the DB
	 * @param worklistIDs
	 *              worklist IDs for which the individual settings shall be
	 *              written; {@code null} for all worklists of the item
	 * @param con
	 *              connection providing access to the database
	 * @throws DataSourceException
	 *              if access to the database is unsuccessful
	 */
	protected void createOrUpdateIndividualSettingsInDb(final boolean create, final InternalWorklistItem item,
			UUID[] worklistIDs, final ExtendedConnection con)
			throws DataSourceException
	{

		PreparedStatement stmt = null;

		try
		{
			// Insert and update bind the same 15 parameters in the same order, key halves last, so
			// one binding loop serves both.
			if (create)
				stmt = con.prepareStatement("INSERT INTO wl_iwlis (isEmpty, title, description, priority, dueDate, dueDateEscalationID, resubmissionDate, escalationDate, serializedUserAttributes, supportedPlugins, pluginDatas, worklistID_h, worklistID_l, itemID_h, itemID_l) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			else
				stmt = con.prepareStatement("UPDATE wl_iwlis SET isEmpty=?, title=?, description=?, priority=?, dueDate=?, dueDateEscalationID=?, resubmissionDate=?, escalationDate=?, serializedUserAttributes=?, supportedPlugins=?, pluginDatas=? WHERE worklistID_h=? AND worklistID_l=? AND itemID_h=? AND itemID_l=?");

			// i runs from 1 to 15 for each worklist and is reset after each batch entry.
			int i = 1;

			// one entry in the table is created per worklist...
			if (worklistIDs == null)
			{
				worklistIDs = item.getWorklistIds(true);
			}

			for (final UUID worklistID : worklistIDs)
			{

				IndividualWorklistItemSettings setting = null;
				Document userAttributes = null;
				Document supportedPlugins = null;
				Document pluginData = null;

				long individualDueDate = 0;
				long individualEscalationDate = 0;
				String individualDueDateEscalationId = null;
				int individualPriority = 0;
				long resubmissionDate = 0;

				// A worklist without individual settings still gets a row, marked isEmpty with
				// nulls and zeros, so the row records that the item belongs to that worklist.
				boolean hasSettings = item.hasIndividualWorklistItemSettings(worklistID);
				if (hasSettings)
				{
					setting = item.getIndividualWorklistItemSettings(worklistID);
					individualDueDate = setting.getIndividualDueDate();
					individualEscalationDate = setting.getIndividualEscalationDate();
					individualDueDateEscalationId = setting.getIndividualEscalationHandlingProcedureID();
					individualPriority = setting.getIndividualPriority();
					resubmissionDate = setting.getResubmissionDate();

					final Map<String, String> attributes = setting.getUserAttributes();
					if (attributes.size() > 0)
					{
						userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
					}

					final Map<String, Set<String>> plugins = setting.getSupportedPlugins();
					if (plugins.size() > 0)
					{
						supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
					}

					final Map<String, PluginData> pluginDatas = setting.getPluginDatas();
					if (pluginDatas.size() > 0)
					{
						pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
					}
				}

				// isEmpty
				stmt.setBoolean(i++, !hasSettings);

				// title
				if (setting != null && setting.getIndividualTitle() != null)
				{
					stmt.setString(i++, setting.getIndividualTitle());
				}
				else
				{
					stmt.setNull(i++, Types.LONGVARCHAR);
				}

				// description
				if (setting != null && setting.getIndividualDescription() != null)
				{
					stmt.setString(i++, setting.getIndividualDescription());
				}
				else
				{
					stmt.setNull(i++, Types.LONGVARCHAR);
				}

				// priority
				stmt.setInt(i++, individualPriority);

				// dueDate
				stmt.setLong(i++, individualDueDate);

				// dueDateEscalationProcedureId
				if (individualDueDateEscalationId != null)
				{
					stmt.setString(i++, individualDueDateEscalationId);
				}
				else
				{
					stmt.setNull(i++, Types.LONGVARCHAR);
				}

				// resubmissionDate;
				stmt.setLong(i++, resubmissionDate);

				// escalation date
				stmt.setLong(i++, individualEscalationDate);

				// attributes are serialized as BLOB data of key-value pairs
				DBStorageTools.setStatementBlobParameter(stmt, i++, userAttributes);

				DBStorageTools.setStatementBlobParameter(stmt, i++, supportedPlugins);
				DBStorageTools.setStatementBlobParameter(stmt, i++, pluginData);

				// create keys!
				stmt.setLong(i++, worklistID.getMostSignificantBits());
				stmt.setLong(i++, worklistID.getLeastSignificantBits());

				stmt.setLong(i++, item.getID().getMostSignificantBits());
				stmt.setLong(i++, item.getID().getLeastSignificantBits());

				stmt.addBatch();

				i = 1;
			}

			// One batch covers all worklists; an empty ID array runs an empty batch.
			stmt.executeBatch();

			stmt = txMgr.close(stmt);

		}
		catch (final SQLException ex)
		{
			throw new DataSourceException(ex);
		}

		finally
		{
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Removes a worklist item from the database. During batch processing the
	 * statement is added to the batch instead of being executed. The
	 * connection used to access the database must not be committed in this
	 * method!
	 * 
	 * @param worklistItemID
	 *                         the {@link UUID} of the worklist item that shall be
	 *                         removed
	 * @param con
	 *                         connection providing access to the database
	 * @throws DataSourceException
	 *                               if access to the database is unsuccessful
	 *                               (invalid data access)
	 */
	protected void removeWorklistItemFromDb(final UUID worklistItemID, final ExtendedConnection con)
			throws DataSourceException
	{
		boolean batchProc = worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement("DELETE FROM wl_iwli WHERE idH = ? AND idL = ?");

			// set the UUID that identifies the item as criterion
			stmt.setLong(1, worklistItemID.getMostSignificantBits());
			stmt.setLong(2, worklistItemID.getLeastSignificantBits());

			if (batchProc)
				worklistManagerStorage.addBatch(stmt);
			else
			{
				stmt.execute();
				stmt = txMgr.close(stmt);
			}
		}
		catch (final SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			// The statement is closed only when it was executed here; a batched statement must
			// stay open until the batch runs.
			if (!batchProc)
			{
				txMgr.closeQuietly(stmt);
			}

		}
	}

	/**
	 * Removes a grouping item from the database or, if it is the last
	 * remaining grouping item of its group, removes the group. The connection
	 * used to access the database must not be committed in this method!
	 * 
	 * @param groupingItemId
	 *                       the {@link UUID} of the grouping item which shall be
	 *                       removed
	 * @param con
	 *                       connection providing access to the database
	 * @return the {@link UUID} of the related worklist item or {@code null} if
	 *         the grouping item was not found
	 * @throws DataSourceException
	 *                             if access to the database is unsuccessful (i.e.
	 *                             an invalid connection or invalid parameter sets
	 *                             are used to access the database)
	 */
	protected UUID removeGroupingItemFromDb(final UUID groupingItemId, final ExtendedConnection con)
			throws DataSourceException
	{
		boolean batchProc = worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// prepare and execute a SQL-Statement in order to determine if the
			// current Entry's group will have any Entries left once it is removed
			UUID groupId = null;
			UUID ret = null;

			// The query returns group ID halves in columns 1 and 2, the returned ID halves in
			// columns 3 and 4 and a usage count in column 5; the caller uses the returned ID as
			// the worklist ID.
			stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_AND_USAGE);

			// set the UUID of the Grouping Item of interest as criterion
			stmt.setLong(1, groupingItemId.getMostSignificantBits());
			stmt.setLong(2, groupingItemId.getLeastSignificantBits());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				final long count = rs.getLong(5);
				if (0 >= count) // this is the last remaining grouping item, group
										// should also be deleted!
				{
					groupId = new UUID(rs.getLong(1), rs.getLong(2));
				}

				// prepare the UUID of the worklist item of interest
				ret = new UUID(rs.getLong(3), rs.getLong(4));
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			// Exactly one delete is issued: the group row when the count was zero or less,
			// otherwise only this grouping row.
			if (groupId != null)
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);

				// set the group of interest as criterion
				stmt.setLong(1, groupId.getMostSignificantBits());
				stmt.setLong(2, groupId.getLeastSignificantBits());
			}
			else
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUPING_ITEM);

				// set the grouping item of interest as criterion
				stmt.setLong(1, groupingItemId.getMostSignificantBits());
				stmt.setLong(2, groupingItemId.getLeastSignificantBits());
			}
			if (batchProc)
				worklistManagerStorage.addBatch(stmt);
			else
			{
				stmt.execute();
				stmt = txMgr.close(stmt);
			}

			return ret;
		}
		catch (final SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			// On the batch path the result set was already closed above and the statement has to
			// stay open for the batch.
			if (!batchProc)
			{
				txMgr.closeQuietly(rs, stmt);
			}
		}
	}


    /**
     * Removes the activity of the given worklist item from
     * <code>wl_act</code>.
     *
     * @param worklistItemID
     *            the worklist item ID
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeActivityFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            // removeInternalWorklistItemFromDb calls this only for non-grouping items, which are
            // the ones with an activity row.
            stmt = con.prepareStatement("DELETE FROM wl_act WHERE idH = ? AND idL = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes the state worklist IDs for the given worklist item from
     * <code>wl_asw</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeStateIdsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            // Counterpart of createStateWorklistIdsInDb; updateInternalWorklistItemInDb calls it
            // before writing the rows again.
            stmt = con.prepareStatement("DELETE FROM wl_asw WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all enquiries belonging to the given worklist item from
     * <code>wl_enq</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeEnquiryStackFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            // Paired with createEnquiryStackInDb when the enquiry stack is rewritten.
            stmt = con.prepareStatement("DELETE FROM wl_enq WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all delegations attached to the given worklist item from
     * <code>wl_del</code>.
     *
     * @param worklistItemID
     *            the item ID
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeDelegationHistoryFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            // Paired with createDelegationHistroyInDb when the delegation history is rewritten.
            stmt = con.prepareStatement("DELETE FROM wl_del WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes the substitution originators belonging to the given worklist
     * item from <code>wl_iwlsi</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeSubstitutionOriginatorsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            // Deletes the item's per-worklist entries in wl_iwlsi.
            stmt = con.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all individual worklist settings belonging to the given worklist
     * item from <code>wl_iwlis</code>.
     *
     * @param worklistItemID
     *            the worklist item's id
     * @param con
     *            the connection to possibly use for the DB access
     * @throws DataSourceException
     *             in case of database errors
     */
    protected void removeIndividualSettingsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException
    {
        boolean batchProc = worklistManagerStorage.batchProcessing();

        PreparedStatement stmt = null;
        try
        {
            // Deletes all settings rows, those marked isEmpty included, so the item's worklist
            // membership is cleared as well.
            stmt = con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
            {
                worklistManagerStorage.addBatch(stmt);
            }
            else
            {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            if (!batchProc)
            {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Get all IDs of worklist items currently stored in the database and cache
     * them.
     *
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected void initWorklistItemIdCache() throws DataSourceException
    {
        // Replaces itemIDs with a new set holding every ID in wl_iwli; the constructor runs it
        // before the item cache is loaded.
        worklistItemsLock.readLock().lock();

        try
        {
            ExtendedConnection con = null;
            Set<UUID> uuids;
            try
            {
                con = txMgr.startTransaction(true);

                try
                {
                    Set<UUID> ret = new HashSet<>();
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try
                    {
                        stmt = con.prepareStatement("SELECT idH, idL FROM wl_iwli");
                        stmt.setFetchSize(500);
                        rs = stmt.executeQuery();
                        while (rs.next())
                        {
                            long msb = rs.getLong("idH");
                            long lsb = rs.getLong("idL");
                            UUID worklistItemID = new UUID(msb, lsb);
                            ret.add(worklistItemID);
                        }
                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);
                    }
                    catch (SQLException ex)
                    {
                        throw new DataSourceException(ex);
                    }
                    finally
                    {
                        txMgr.closeQuietly(rs, stmt);
                    }

                    uuids = ret;

                    txMgr.finishTransaction();
                }
                finally
                {
                    txMgr.closeTransaction();
                }
            }
            catch (SQLException e)
            {
                String msg = "Cannot retreive the worklist item IDs. An error during a database access occurred.";
                throw new DataSourceException(msg, e);
            }

            // The field is replaced rather than filled, so the empty set created in the
            // constructor is discarded.
            this.itemIDs = uuids;
        }
        finally
        {
            worklistItemsLock.readLock().unlock();
        }
    }

    /**
     * Load the worklist item cache initially from the database!
     *
     * @param con
     *            connection to use for DB access
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected void initWorklistItemCache(ExtendedConnection con) throws DataSourceException
    {
        // All inline data is read with one query per table up front and matched to the items in
        // memory by ID, instead of several queries per item.
        Map<UUID, List<WorklistItem.Delegation>> allDelegationHistories = this.getAllDelegationHistoriesFromDb(con);
        Map<UUID, Pair<Map<Enquiry, Integer>, Enquiry>> allEnquiries = this.getAllEnquriesFromDb(con);
        Map<UUID, UUID[]> allStateWorklistIDs = this.getAllStateWorklistIDFromDb(con);
        Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> allItemSettings = this.getAllIndividualSettingsFromDb(con);
        Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> allSubstitutionOriginators = this
                .getAllSubstOriginsFromDb(con);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            /*
             * Read in all the available worklist item data: first the items
             * joined with their activities, then the grouping items.
             */
            String[] sqls = new String[2];
            // Ordered by item ID; the inner join skips items without an activity row, and grouping
            // items, which have none, come from the second query.
            sqls[0] = "SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL ORDER BY WLI.idH ASC, WLI.idL ASC";
            sqls[1] = SQLConstants.QUERY_GET_ALL_GROUPING_ITEMS;

            // grouping is false for the first query and set to true after it, so the grouping
            // branch below applies only to rows of the second query.
            boolean grouping = false;
            for (String sql : sqls)
            {
                stmt = con.prepareStatement(sql);
                stmt.setFetchSize(500);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Read the information relating to the current
                    // worklist item

                    long idh = rs.getLong("idH");
                    long idl = rs.getLong("idL");
                    UUID worklistItemID = new UUID(idh, idl);

                    List<WorklistItem.Delegation> delegationHistory = allDelegationHistories.get(worklistItemID);
                    // Missing entries in the prefetched maps become empty values, except the
                    // available-state IDs, which stay null.
                    if (delegationHistory == null)
                    {
                        // Some items don't have any entry
                        delegationHistory = new ArrayList<>();
                    }

                    Pair<Map<Enquiry, Integer>, Enquiry> enquiries = allEnquiries.get(worklistItemID);
                    Map<Enquiry, Integer> enquiryStack;
                    Enquiry repliedEnquiry;

                    if (enquiries != null)
                    {
                        enquiryStack = enquiries.getFirst();
                        repliedEnquiry = enquiries.getSecond();
                    }
                    else
                    {
                        enquiryStack = Collections.emptyMap();
                        repliedEnquiry = null;
                    }

                    UUID[] stateWorklistIDs = allStateWorklistIDs.get(worklistItemID);

                    Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = allItemSettings.get(worklistItemID);
                    UUID[] worklistIDs;
                    Set<IndividualWorklistItemSettings> individualSettings;
                    if (itemSettings != null)
                    {
                        worklistIDs = itemSettings.getSecond();
                        individualSettings = itemSettings.getFirst();
                    }
                    else
                    {
                        // An item without settings rows belongs to no worklist.
                        worklistIDs = new UUID[0];
                        individualSettings = new HashSet<>();
                    }

                    Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators = allSubstitutionOriginators
                            .get(worklistItemID);
                    if (substitutionOriginators == null)
                    {
                        substitutionOriginators = new HashMap<>();
                    }

                    UUID worklistId = null;
                    InternalWorklistItem worklistItem = this.createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory,
                            enquiryStack, repliedEnquiry, stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);

                    if (grouping)
                    {
                        // Read the grouping specific information and cache
                        // it, but only if something relevant is available.

                        ActivityGroupReference agr = (ActivityGroupReference) worklistItem.getActivityReference();

                        UUID groupId = agr.getGroupId();
                        // Name and context are cached in both directions; getOrCreateGroup and
                        // createGroupActivityReference consult these maps.
                        if (groupId != null)
                        {
                            Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());

                            this.groupIds.put(pair, groupId);
                            this.groupDetails.put(groupId, pair);
                        }

                        // The grouping query supplies the worklist of the grouping item, the key
                        // under which it is stored in groups.
                        long worklistIDh = rs.getLong("worklistID_h");
                        long worklistIDl = rs.getLong("worklistID_l");
                        worklistId = new UUID(worklistIDh, worklistIDl);
                    }

                    this.createWorklistItemCacheEntry(worklistItem, worklistId);
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                grouping = true;
            }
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
            txMgr.closeQuietly(rs, stmt);
        }
    }


    /**
     * Get delegation histories for all worklist items.
     *
     * @param con
     *            connection used for data access
     * @return delegation histories belonging to the respective IDs
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected Map<UUID, List<WorklistItem.Delegation>> getAllDelegationHistoriesFromDb(ExtendedConnection con) throws DataSourceException
    {
        // Reads the delegations of all items in one query and splits them by item and seqNr; the
        // ordering by item ID and seqNr is what lets consecutive rows be grouped.
        Map<UUID, List<WorklistItem.Delegation>> res = new HashMap<>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement("SELECT * "
                    + "FROM wl_del DEL "
                    + " JOIN wl_hasdr REC "
                    + " ON DEL.itemID_h = REC.itemID_h "
                    + "AND DEL.itemID_l = REC.itemID_l "
                    + "AND DEL.seqNr = REC.seqNr "
                    + "ORDER BY DEL.itemID_h ASC, DEL.itemID_l, DEL.seqNr ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();

            // Three nested loops: per item, per delegation and per recipient row; each inner loop
            // stops when the next row belongs to another delegation or item, and the outer loops
            // continue from that row.
            boolean more = rs.next();
            while (more)
            {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                List<WorklistItem.Delegation> history = new ArrayList<>();;

                do
                {
                    int seqNr = rs.getInt("seqNr");
                    long delAgentID = rs.getLong("delegatorAgentID");
                    long delOrgPosID = rs.getLong("delegatorOrgPositionID");
                    String delAgentName = rs.getString("delegatorAgentName");
                    String delOrgPosName = rs.getString("delegatorOrgPositionName");
                    String delComment = SQLTools.readEmptyEscapedString(rs, "comment_");

                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    do
                    {
                        long recAgentID = rs.getLong("agentID");
                        long recOrgPosID = rs.getLong("orgPositionID");
                        String recAgentName = rs.getString("agentName");
                        String recOrgPosName = rs.getString("orgPositionName");

                        QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID, recOrgPosName);

                        recipients.add(recipient);

                        more = rs.next();
                        if (more)
                        {
                            long newIDh = rs.getLong("itemID_h");
                            long newIDl = rs.getLong("itemID_l");
                            newItemID = new UUID(newIDh, newIDl);
                            newSeqNr = rs.getInt("seqNr");
                        }
                    }
                    while (more && seqNr == newSeqNr && currentItemID.equals(newItemID));

                    QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);
                    history.add(wlm.createDelegation(delQA, recipients, delComment));

                    // Example: rows (X, 0), (X, 0), (X, 1), (Y, 0) give X two delegations and Y
                    // one.
                    if (!more || !currentItemID.equals(newItemID))
                    {
                        res.put(currentItemID, history);
                        break;
                    }
                }
                while (true);
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);

            return res;
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            txMgr.closeQuietly(rs, stmt);
        }
    }

    /**
     * Retrieves all enquiries and replied enquiries for all worklist items.
     *
     * @param con
     *            connection used for data access
     * @return the respective enquiry stack and replied enquiry
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected Map<UUID, Pair<Map<Enquiry, Integer>, Enquiry>> getAllEnquriesFromDb(ExtendedConnection con) throws DataSourceException
    {
        // Reads the enquiries of all items in one ordered query, grouped by item and seqNr as in
        // the delegation loader; the outer catch rethrows everything unchanged through
        // sneakyThrow.
        try
        {
            Map<UUID, Pair<Map<Enquiry, Integer>, Enquiry>> res = new HashMap<>();

            String sql = "SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName "
                    + "FROM wl_enq ENQ JOIN wl_haser REC ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr "
                    + "ORDER BY ENQ.itemID_h ASC, ENQ.itemID_l ASC, ENQ.seqNr ASC";

            // the wrappers close the statement and result set quietly, logging problems
            try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql)))
            {
                PreparedStatement stmt = quietStmt.getWrapped();
                stmt.setFetchSize(500);

                try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery()))
                {
                    ResultSet rs = quietRs.getWrapped();
                    boolean more = rs.next();
                    while (more)
                    {
                        long idh = rs.getLong("itemID_h");
                        long idl = rs.getLong("itemID_l");
                        UUID currentItemID = new UUID(idh, idl);
                        UUID newItemID = currentItemID;
                        Map<Enquiry, Integer> enquiries = new LinkedHashMap<>();
                        Enquiry repliedEnquiry = null;

                        do
                        {
                            int seqNr = rs.getInt("seqNr");
                            long originatorAgentID = rs.getLong("originatorAgentID");
                            long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
                            String originatorAgentName = rs.getString("originatorAgentName");
                            String originatorOrgPosName = rs.getString("originatorOrgPositionName");
                            String question = rs.getString("question");
                            Integer substLevel = rs.getInt("substLevel");
                            if (rs.wasNull())
                            {
                                substLevel = null;
                            }

                            QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName, originatorOrgPosID,
                                    originatorOrgPosName);

                            boolean hasReply = rs.getBoolean("hasReply");
                            String reply = null;
                            QualifiedAgent replier = null;
                            if (hasReply)
                            {
                                reply = rs.getString("reply");
                                if (reply == null)
                                {
                                    reply = "";
                                }

                                long replierAgentID = rs.getLong("replierAgentID");
                                long replierOrgPosID = rs.getLong("replierOrgPositionID");
                                String replierAgentName = rs.getString("replierAgentName");
                                String replierOrgPosName = rs.getString("replierOrgPositionName");

                                replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID, replierOrgPosName);
                            }

                            Set<QualifiedAgent> recipients = new HashSet<>();
                            int newSeqNr = seqNr;
                            do
                            {
                                long agentID = rs.getLong("agentID");
                                long orgPosID = rs.getLong("orgPositionID");
                                String agentName = rs.getString("agentName");
                                String orgPosName = rs.getString("orgPositionName");

                                QualifiedAgent recipient = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);

                                recipients.add(recipient);

                                more = rs.next();
                                if (more)
                                {
                                    long newIDh = rs.getLong("itemID_h");
                                    long newIDl = rs.getLong("itemID_l");
                                    newItemID = new UUID(newIDh, newIDl);
                                    newSeqNr = rs.getInt("seqNr");
                                }
                            }
                            while (more && newSeqNr == seqNr && currentItemID.equals(newItemID));

                            if (hasReply)
                            {
                                repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
                            }
                            else
                            {
                                enquiries.put(execFact.createEnquiry(originator, recipients, question), substLevel);
                            }

                            // The pair is stored after each enquiry, replacing the previous pair
                            // for the item, so the last put holds the full map and the replied
                            // enquiry.
                            res.put(currentItemID, new Pair<>(enquiries, repliedEnquiry));
                        }
                        while (more && currentItemID.equals(newItemID));
                    }
                }
            }
            catch (SQLException ex)
            {
                throw new DataSourceException(ex);
            }

            return res;
        }
        catch (Throwable undeclared)
        {
            throw lombok.Lombok.sneakyThrow(undeclared);
        }
    }

    /**
     * Get the state worklist IDs of all worklist items.
     *
     * @param con
     *            connection used for database access
     * @return a map of the worklist item IDs to their state worklist IDs
     * @throws DataSourceException
     *             if any DB problem occurred
     */
    protected Map<UUID, UUID[]> getAllStateWorklistIDFromDb(ExtendedConnection con) throws DataSourceException
    {
        // Groups the wl_asw rows by item; the ordering by item ID makes the grouping possible.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<UUID, UUID[]> res = new HashMap<>();

        try
        {
            stmt = con.prepareStatement("SELECT ASW.itemID_h, ASW.itemID_l,idH, idL "
                    + "FROM wl_asw ASW "
                    + "ORDER BY ASW.itemID_h ASC, ASW.itemID_l ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();

            boolean more = rs.next();
            while (more)
            {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                List<UUID> worklistIDs = new ArrayList<>();

                do
                {
                    worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
                    more = rs.next();
                    if (more)
                    {
                        long newIDh = rs.getLong("itemID_h");
                        long newIDl = rs.getLong("itemID_l");
                        newItemID = new UUID(newIDh, newIDl);
                    }
                }
                while (more && currentItemID.equals(newItemID));

                UUID[] availabeStateWorklistIDs = new UUID[worklistIDs.size()];
                for (int i = 0; i < worklistIDs.size(); i++)
                {
                    availabeStateWorklistIDs[i] = worklistIDs.get(i);
                }

                // Items without rows are absent from the map, which the caller reads as null.
                if (availabeStateWorklistIDs.length == 0)
                {
                    availabeStateWorklistIDs = null;
                }

                res.put(currentItemID, availabeStateWorklistIDs);
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);

            return res;
        }
        catch (SQLException ex)
        {
            throw new DataSourceException(ex);
        }
        finally
        {
            txMgr.closeQuietly(rs, stmt);
        }
    }


	/**
	 * Groups all wl_iwlis rows by item; as in getIndividualSettingsFromDb, every row adds its
	 * worklist ID and only non-empty rows add settings.
	 */
	protected Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> getAllIndividualSettingsFromDb(ExtendedConnection con) throws DataSourceException
	{
		Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> res = new HashMap<>();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement("SELECT * FROM wl_iwlis ORDER BY itemID_h ASC, itemID_l ASC");
			stmt.setFetchSize(500);
			rs = stmt.executeQuery();
			boolean more = rs.next();
			while (more)
			{
				long idh = rs.getLong("itemID_h");
				long idl = rs.getLong("itemID_l");
				UUID currentItemID = new UUID(idh, idl);
				UUID newItemID = currentItemID;
				Set<IndividualWorklistItemSettings> settings = new HashSet<>();
				List<UUID> worklistIDs = new ArrayList<>();
				while (true)
				{
					long msb = rs.getLong("worklistID_h");
					long lsb = rs.getLong("worklistID_l");

					UUID worklistID = new UUID(msb, lsb);

					if (!(rs.getBoolean("isEmpty")))
					{
						readIndItemSettings(settings, worklistID, rs);
					}

					worklistIDs.add(worklistID);

					more = rs.next();
					if (more)
					{
						// peek ID for next item
						long newIDh = rs.getLong("itemID_h");
						long newIDl = rs.getLong("itemID_l");
						newItemID = new UUID(newIDh, newIDl);
					}
					if (!more || !(currentItemID.equals(newItemID)))
					{
						res.put(currentItemID, new Pair<>(settings, ArrayTools.toArray(worklistIDs, UUID.class)));
						break;
					}
				}
			}

			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			return res;
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(rs, stmt);
		}
	}

	/**
	 * Builds one settings object from the current row and adds it to settings; each of the three
	 * XML columns yields null when it is SQL NULL.
	 */
	private void readIndItemSettings(Set<IndividualWorklistItemSettings> settings, UUID worklistID, ResultSet rs)
			throws SQLException
	{
		String title = rs.getString("title");
		String description = rs.getString("description");
		int priority = rs.getInt("priority");
		long dueDate = rs.getLong("dueDate");
		String dueDateEscalationID = rs.getString("dueDateEscalationID");
		long resubmissionDate = rs.getLong("resubmissionDate");
		long escalationDate = rs.getLong("escalationDate");

		Map<String, String> userAttributes = null;
		InputStream stream = rs.getBinaryStream("serializedUserAttributes");
		try
		{
			// wasNull refers to the blob column just read with getBinaryStream.
			if (!rs.wasNull())
				userAttributes = xmlImport.getStringMapAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch(IOException ex) { }
		}

		Map<String, Set<String>> supportedPlugins = null;
		stream = rs.getBinaryStream("supportedPlugins");
		try
		{
			if (!rs.wasNull())
				supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch (IOException ex) { }
		}

		Map<String, PluginData> pluginDatas = null;
		stream = rs.getBinaryStream("pluginDatas");
		try
		{
			if (!rs.wasNull())
				pluginDatas = xmlImport.getPluginDatasAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch (IOException ex) { }
		}

		IndividualWorklistItemSettings setting = wlm.createIndividualWorklistItemSettings(worklistID, title, description,
				escalationDate, dueDate, dueDateEscalationID, priority, resubmissionDate, supportedPlugins, pluginDatas, userAttributes);
		settings.add(setting);
	}
	
	/**
	 * Like getSubstitutionOriginatorsFromDb, merges the levels of each worklist into one set, here
	 * for every item.
	 */
	@Deprecated(since = "16.0.0", forRemoval = true)
	protected Map<UUID, Map<UUID, Set<QualifiedAgent>>> getAllSubstitutionOriginatorsFromDb(ExtendedConnection con)
			throws DataSourceException
	{
		Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> allSubstOrigins = getAllSubstOriginsFromDb(con);
		
		Map<UUID, Map<UUID, Set<QualifiedAgent>>> ret = new HashMap<>(allSubstOrigins.size());
		
		for (Map.Entry<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> item : allSubstOrigins.entrySet())
		{
			Map<UUID, Set<QualifiedAgent>> substOrigin = ret.computeIfAbsent(item.getKey(), (k) -> new HashMap<>(item.getValue().size()));
			for (Map.Entry<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> worklist : item.getValue().entrySet())
			{
				Collection<QualifiedAgent> origins = worklist.getValue().values().stream()
						.reduce (new HashSet<>(), (r, c) -> {r.addAll(c); return r;});
				
				substOrigin.put(worklist.getKey(), CollectionTools.castOrCreateSet(origins));
			}
		}
		
		return ret;
	}
	
	/**
	 * A null item ID makes getSubstitutionOriginators read the rows of every item.
	 */
	protected Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> getAllSubstOriginsFromDb(ExtendedConnection con)
			throws DataSourceException
	{
		return getSubstitutionOriginators(con, null);
	}
	
	/** 
	 * Creates an {@link InternalWorklistItem} based on the information of the current ResultSet state (see invoking method).
	 */
	private InternalWorklistItem createWorklistItemFromResultSet(ResultSet rs, UUID worklistItemID,
			List<WorklistItem.Delegation> delegationHistory, Map<Enquiry, Integer> enquiryStack, Enquiry repliedEnquiry,
			UUID[] stateWorklistIDs, UUID[] worklistIDs, Set<IndividualWorklistItemSettings> individualSettings,
			Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators)
					throws SQLException, DataSourceException, URISyntaxException
	{
		// Reads the current row without moving it; the calling methods position rs first.
		String title = rs.getString("title");
		String desc = rs.getString("description");
		// A NULL description becomes an empty string.
		if (desc == null)
			desc = "";
		
		UUID iconId = null;
		// A two-column ID is null when either half is NULL, so wasNull is checked right after each
		// half.
		long msb = rs.getLong("iconIDH");
		boolean noId = rs.wasNull();
		long lsb = rs.getLong("iconIDL");
		noId |= rs.wasNull();
		if (!noId)
			iconId = new UUID(msb, lsb);
		
		UUID groupId = null;
		msb = rs.getLong("groupID_h");
		noId = rs.wasNull();
		lsb = rs.getLong("groupID_l");
		noId |= rs.wasNull();
		if (!noId)
			groupId = new UUID(msb, lsb);
		
		String procType = rs.getString("processType");
		if (rs.wasNull())
			procType = null;
		
		String procVersion = rs.getString("processTemplateVersion");
		if (rs.wasNull())
			procVersion = null;
		
		String procTemplate = rs.getString("processTemplateName");
		String procInstance = rs.getString("processInstanceName");
		
		// The state string is converted with valueOf below, so it has to be a constant name of
		// WorklistItemState.
		String state = rs.getString("state");
		boolean suppressed = rs.getBoolean("suppressed");
		int priority = rs.getInt("priority");
		long complexity = rs.getLong("complexity");
		long actDate = rs.getLong("activationDate");
		long assignmentDate = rs.getLong("assignmentDate");
		long escalationDate = rs.getLong("escalationDate");
		long dueDate = rs.getLong("dueDate");
		long agentID = rs.getLong("assignedAgentID");
		// Only the agent ID column decides whether an assigned agent exists.
		boolean noAgent = rs.wasNull();
		long orgPosID = rs.getLong("assignedOrgPositionID");
		String agentName = rs.getString("assignedAgentName");
		String orgPosName = rs.getString("assignedOrgPositionName");
		int escLevel = rs.getInt("currentEscalationLevel");
		int delLevel = rs.getInt("currentDelegationLevel");
		
		InputStream stream = rs.getBinaryStream("serializedUserAttributes");
		Map<String, String> userAttributes;
		try { userAttributes = xmlImport.getStringMapAndClose(stream); }
		finally { try { if (stream != null) stream.close(); } catch(IOException ex) { } }
		
		String staffAssignmentRule = rs.getString("staffAssignmentRule");
		String escalationID = rs.getString("escalationHandlingProcedureID");
		String distribID = rs.getString("distribHandlingProcedureID");
		String delegationID = rs.getString("delegationHandlingProcedureID");
		// The stored parameter data context is not read; every loaded item gets an empty one.
		ParameterDataContext parameter = execFact.createEmptyParameterDataContext();
		
		Map<String, Set<String>> supportedPlugins;
		stream = rs.getBinaryStream("supportedPlugins");
		try { supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream); }
		finally { try { if (stream != null) stream.close(); } catch(IOException ex) { } }
		
		Map<String, PluginData> pluginDatas;
		stream = rs.getBinaryStream("pluginDatas");
		try { pluginDatas = xmlImport.getPluginDatasAndClose(stream); }
		finally { try { if (stream != null) stream.close(); } catch(IOException ex) { } }
		
		QualifiedAgent qa = null;
		if (!noAgent)
			qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
		
		ActivityReference actRef = null;
		String type = rs.getString("activityType");
		// A null activity type leaves the item without an activity reference.
		if (type != null)
		{
			// The activity's attributes come from the aliased column, not from the item's own
			// serializedUserAttributes.
			stream = rs.getBinaryStream("actserializedUserAttributes");
			Map<String, String> actUserAttributes = xmlImport.getStringMapAndClose(stream);
			
			// Grouping rows carry group columns instead of activity columns.
			if (!("de.bellero.ActivityGroupReference".equals(type)))
			{
				long instanceID_h = rs.getLong("instanceID_h");
				long instanceID_l = rs.getLong("instanceID_l");
				long instLogId_h = rs.getLong("instanceLogId_h");
				long instLogId_l = rs.getLong("instanceLogId_l");
				boolean logIdNull = rs.wasNull();
				long baseTempalateID_h = rs.getLong("baseTemplateID_h");
				long baseTempalateID_l = rs.getLong("baseTemplateID_l");
				int nodeID = rs.getInt("nodeID");
				int iteration = rs.getInt("iteration");
				
				String execManUriString = rs.getString("executionManagerURIs");
				URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, logger);
				
				String runtimeManUriString = rs.getString("runtimeManagerURIs");
				URI[] runtimeManagerURIs;
				if (rs.wasNull())
					runtimeManagerURIs = null;
				else
					runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, logger);

				EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
				boolean isSuspensable = rs.getBoolean("isSuspensable");
				boolean isResetable = rs.getBoolean("isResetable");
				boolean isCloseable = rs.getBoolean("isCloseable");
				boolean supportViewOnly = rs.getBoolean("supportsViewOnly");
				String executableComponentName = rs.getString("executableComponentName");
				String guiContextID = rs.getString("guiContextID");
				
				UUID instanceID = new UUID(instanceID_h, instanceID_l);
				UUID instLogId = null;
				if (!logIdNull)
					instLogId = new UUID(instLogId_h, instLogId_l);
				
				UUID baseTemplateID = new UUID(baseTempalateID_h, baseTempalateID_l);
				ExecutionControlProperties execControlProps = new ExecutionControlProperties(isSuspensable, isResetable, isCloseable);
				
				if (type.equals("de.bellero.ADEPT2ActivityReference"))
				{		    
					if (guiContextID == null && logger.isLoggable(Level.WARNING))
					{
						String msg = "Retrieved an ADEPT2Activity without a valid GUI context ID";
						logger.warning(msg);
					}
					
					actRef = new ADEPT2ActivityReference(ebpType, instanceID, instLogId,
							baseTemplateID, nodeID, iteration, executableComponentName, guiContextID,
							supportViewOnly, executionManagerURIs, runtimeManagerURIs,
							execControlProps, actUserAttributes);
				}
				else if (type.equals("de.bellero.LWPActivityReference"))
				{
					actRef = new LWPActivityReference(instanceID, instLogId,
							baseTemplateID, nodeID, iteration,
							executionManagerURIs, runtimeManagerURIs, 
							execControlProps, actUserAttributes);
				}
				else if (type.equals("de.bellero.TLPInstanceReference"))
				{
					actRef = new TLPInstanceReference(instanceID, instLogId, 
							executionManagerURIs, baseTemplateID, null);
				}
			}
			else
			{
				// Group columns come from the grouping query; a NULL execution context gives null.
				long groupId_h = rs.getLong("refgroupID_h");
				long groupId_l = rs.getLong("refgroupID_l");
				String groupName = rs.getString("groupName");
				String groupExecContext = SQLTools.getString(rs, "groupExecutionContext", null);

				UUID refGroupId = new UUID(groupId_h, groupId_l);
				actRef = new ActivityGroupReference(refGroupId, groupName, groupExecContext, actUserAttributes);
			}
		}
		
		final InternalWorklistItem worklistItem = wlm.createInternalWorklistItem(worklistItemID,
				title, desc, actRef, iconId, groupId, staffAssignmentRule,
				WorklistConstants.WorklistItemState.valueOf(state), suppressed, worklistIDs, stateWorklistIDs,
				individualSettings, priority, complexity, actDate, assignmentDate, qa, escalationDate,
				escLevel, escalationID, dueDate, delLevel, delegationID, delegationHistory,
				repliedEnquiry, enquiryStack, distribID, procType, procVersion, procTemplate,
				procInstance, supportedPlugins, pluginDatas, parameter, userAttributes, substitutionOriginators);
		return worklistItem;
	}
	
	/** 
	 * Reads the substitution originators grouped by item, worklist and substitution level;
	 * all items if <code>itemId</code> is <code>null</code>.
	 */
	private Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> 
			getSubstitutionOriginators(ExtendedConnection con, UUID itemId) throws DataSourceException
	{
		// Reads originator rows ordered by item and worklist and nests them as item, then
		// worklist, then level, then agents; the level maps are TreeMaps, so levels iterate in
		// ascending order.
		Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> ret = new HashMap<>();
		
		try
		{
			String sql;
			final int fetchSize;
			
			if (itemId == null)
			{
				sql = "SELECT ORIG.*, ITEMS.* FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ ORDER BY ITEMS.itemID_h ASC, ITEMS.itemID_l ASC, ITEMS.worklistID_h ASC, ITEMS.worklistID_l ASC";
				fetchSize = 500;
			}
			else
			{
				// Ordering by worklist alone suffices because all rows belong to one item.
				sql = "SELECT ORIG.*, ITEMS.* FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ?  ORDER BY worklistID_h ASC, worklistID_l ASC";
				fetchSize = 25;
			}

			try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql));)
			{
				final PreparedStatement stmt = quietStmt.getWrapped();
				stmt.setFetchSize(fetchSize);
				if (itemId != null)
				{
					stmt.setLong(1, itemId.getMostSignificantBits());
					stmt.setLong(2, itemId.getLeastSignificantBits());
				}

				try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery());)
				{
					final ResultSet rs = quietRs.getWrapped();

					UUID currentItemID = null;
					UUID currentWorklistID = null;
					Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> currentItemMap = null;
					SortedMap<Integer, Collection<QualifiedAgent>> levels = null;

					while (rs.next())
					{
						final long itemID_h = rs.getLong("itemID_h");
						final long itemID_l = rs.getLong("itemID_l");
						final long worklistID_h = rs.getLong("worklistID_h");
						final long worklistID_l = rs.getLong("worklistID_l");
						final UUID newItemID = new UUID(itemID_h, itemID_l);
						final UUID newWorklistID = new UUID(worklistID_h, worklistID_l);

						// A new item starts a new item map and resets the worklist, so the same
						// worklist ID under another item opens a new level map.
						if (currentItemID == null || !currentItemID.equals(newItemID))
						{
							currentItemID = newItemID;
							currentItemMap = new HashMap<>();
							ret.put(currentItemID, currentItemMap);
							currentWorklistID = null;
						}
						
						if (currentWorklistID == null || !currentWorklistID.equals(newWorklistID))
						{
							currentWorklistID = newWorklistID;
							levels = new TreeMap<>();
							if (currentItemMap != null)
							{
								currentItemMap.put(currentWorklistID, levels);
							}
						}

						if (levels != null)
						{
							final long absentAgentID = rs.getLong("absentAgentID");
							final long absentOrgPositionID = rs.getLong("absentOrgPositionID");
							final String absentAgentName = rs.getString("absentAgentName");
							final String absentOrgPositionName = rs.getString("absentOrgPositionName");

							final QualifiedAgent agent = QualifiedAgent.create(absentAgentID, 
									absentAgentName, absentOrgPositionID, absentOrgPositionName);
							
							final int level = rs.getInt("substLevel");
							// Agents of one level are collected in a HashSet, so duplicates
							// collapse into one entry.
							levels.computeIfAbsent(level, (k) -> new HashSet<>()).add(agent);
						}
					}
				}
			}
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}

		return ret;
	}

}
