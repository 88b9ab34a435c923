/*
 * Keeps each agent's internal worklist in the database and serves it from an in-memory cache. The
 * constructor loads every agent-to-worklist ID pair once, and a worklist is read on first access
 * and then cached. One read-write lock guards the three maps worklistIDs, worklists and
 * noSubstitution. An object lock manager keyed by worklist ID grants sessions write locks, and
 * updateInternalWorklist requires one. Every database access runs in its own transaction from
 * txMgr (start, finish, then close in a finally block), and SQL failures become
 * DataSourceException.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.core.worklistmanager.storage.abstractstorage.IllegalLockStateException;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultInternalWorklist;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ThreadTools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the internal worklists of the worklist manager in the database (table wl_iwl, the update
 * intervals of the mailing client worklists in wl_thres). The items of a worklist are the items that
 * have individual settings for it in the worklist item storage. Worklists are cached once read, so
 * that the client worklists registered for updates stay with their worklist; they are locked per
 * session like the worklist items.
 */
public class DBWorklistStorage implements WorklistStorage
{
	/**
	 * Obtained for the runtime class, so subclasses log under their own class name.
	 */
	protected final Logger logger;

	/** Guards the ID map and the cache. */
	private final ReentrantReadWriteLock worklistsLock = new ReentrantReadWriteLock();

	/**
	 * Holds per-session write locks keyed by worklist ID. updateInternalWorklist refuses to store
	 * unless the calling session holds one.
	 */
	private final ObjectLockManager<UUID, SessionToken> lockManager;

	/**
	 * Maximum wait handed to the lock manager in lockInternalWorklist. Its unit is the one
	 * getLockForObject expects.
	 */
	private final long lockTimeout;

	/** The worklist ID per agent. */
	protected final Map<QualifiedAgent, UUID> worklistIDs = new HashMap<>();

	/** The worklists read so far. */
	protected final Map<UUID, InternalWorklist<InternalWorklistItem>> worklists = new HashMap<>();

	/** The stored "no substitution" flag per worklist read so far; the model does not carry it. */
	protected final Map<UUID, Boolean> noSubstitution = new HashMap<>();

	/**
	 * Source of the item storage, looked up on every use through itemStorage().
	 */
	protected final DBWorklistManagerStorage worklistManagerStorage;

	protected final WorklistModelFactory wlmFactory;

	protected final FilterFactory filterFactory;

	/**
	 * Turns string maps (user attributes and worklist configuration) into XML documents for the
	 * BLOB columns.
	 */
	private final WorklistModelXMLExport xmlExport;

	/**
	 * Parses those BLOB columns back into string maps in readStringMap.
	 */
	private final WorklistModelXMLImport xmlImport;

	/**
	 * Every method opens its own transaction here: reads pass true to startTransaction and writes
	 * pass false.
	 */
	protected final ThreadTxManager txMgr;

	/**
	 * Used here only to obtain the loggers in the constructor.
	 */
	protected final AbstractWorklistManager wlm;

	public DBWorklistStorage(DBWorklistManagerStorage worklistManagerStorage, WorklistModelFactory wlmFactory,
		FilterFactory filterFactory, WorklistModelXMLExport wme, WorklistModelXMLImport wmi, ThreadTxManager txMgr,
		long lockTimeout, AbstractWorklistManager wlm) throws DataSourceException
	{
		this.logger = wlm.getClassSpecificJulLogger(getClass());
		this.worklistManagerStorage = worklistManagerStorage;
		this.wlmFactory = wlmFactory;
		this.filterFactory = filterFactory;
		this.xmlExport = wme;
		this.xmlImport = wmi;
		this.txMgr = txMgr;
		this.lockTimeout = lockTimeout;
		this.wlm = wlm;
		try
		{
			// If the lock manager cannot be built, the failure is logged and rethrown unchecked,
			// so a storage without a lock manager is never created.
			Logger olmLogger = wlm.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
			lockManager = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class, SessionLock.class,
				"worklist manager worklist storage", olmLogger);
		}
		catch (InvocationTargetException ite)
		{
			final String msg = "Can not instantiate object lock manager for synchronising storage of worklists.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}

		// the IDs of all worklists with their agents are read at once
		try
		{
			// A single read transaction fills worklistIDs before the object is published, which is
			// why no worklistsLock is taken here. An agent listed twice keeps the last ID read.
			ExtendedConnection con = txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_GET_ALLWORKLISTIDS);
				rs = stmt.executeQuery();
				while (rs.next())
				{
					// An ID is stored as two signed 64-bit columns holding its high and low
					// halves, the same layout setID writes.
					UUID id = new UUID(rs.getLong(SQLConstants.COL_UUIDH), rs.getLong(SQLConstants.COL_UUIDL));
					QualifiedAgent agent = QualifiedAgent.create(rs.getLong(SQLConstants.COL_AGENTID),
						rs.getString(SQLConstants.COL_AGENTNAME), rs.getLong(SQLConstants.COL_ORGPOSID),
						rs.getString(SQLConstants.COL_ORGPOSNAME));
					worklistIDs.put(agent, id);
				}
				// Result set and statement are closed before the transaction is finished. The
				// finally block repeats the closing quietly for the case where an exception
				// skipped these lines.
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
			}
			finally
			{
				txMgr.closeQuietly(rs);
				txMgr.closeQuietly(stmt);
				// closeTransaction runs on every path, including when finishTransaction was never
				// reached.
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException("Cannot read the worklist IDs.", e);
		}
	}

	/**
	 * Binds a UUID to two consecutive parameters: index gets the most significant half and index +
	 * 1 the least. For example, setID(stmt, 1, id) fills 1 and 2, so the next value goes to 3.
	 */
	private static void setID(PreparedStatement stmt, int index, UUID id) throws SQLException
	{
		stmt.setLong(index, id.getMostSignificantBits());
		stmt.setLong(index + 1, id.getLeastSignificantBits());
	}

	/**
	 * SQL NULL or a missing stream gives null, which every caller replaces with an empty map. The
	 * stream is closed on every path, and a failure to close it is ignored.
	 */
	private Map<String, String> readStringMap(ResultSet rs, String column) throws SQLException
	{
		InputStream stream = rs.getBinaryStream(column);
		try
		{
			if (rs.wasNull() || stream == null)
				return null;
			return xmlImport.getStringMapAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch (IOException ex) { }
		}
	}

	/**
	 * Fetched from the manager storage on each call instead of being kept in a field.
	 */
	private WorklistItemStorage itemStorage()
	{
		return worklistManagerStorage.getWorklistItemStorage();
	}

	@Override
	public Set<QualifiedAgent> getQualifiedAgents()
	{
		worklistsLock.readLock().lock();
		try
		{
			// Returns a copy, so callers can iterate it while createInternalWorklist or
			// removeInternalWorklist change the map.
			return new HashSet<>(worklistIDs.keySet());
		}
		finally
		{
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public UUID getWorklistID(QualifiedAgent agent)
	{
		worklistsLock.readLock().lock();
		try
		{
			// Null if the agent has no worklist.
			return worklistIDs.get(agent);
		}
		finally
		{
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public UUID[] getInternalWorklists()
	{
		worklistsLock.readLock().lock();
		try
		{
			// The set drops any ID that appears under more than one agent before the array is
			// built.
			return new HashSet<>(worklistIDs.values()).toArray(new UUID[0]);
		}
		finally
		{
			worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Reads the worklist with its items from the database.
	 *
	 * @return the worklist, null if there is none with the ID
	 */
	protected InternalWorklist<InternalWorklistItem> readInternalWorklist(UUID worklistID) throws DataSourceException
	{
		// The row's values are copied into locals so the transaction can be closed before any item
		// is fetched.
		long nextClientWorklistId;
		QualifiedAgent agent;
		long revision;
		long absenceFrom;
		long absenceTo;
		String substitutionRule;
		boolean noSubst;
		Map<String, String> userAttributes;
		List<UUID> itemIDs = new ArrayList<>();
		try
		{
			ExtendedConnection con = txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_GET_WORKLIST);
				setID(stmt, 1, worklistID);
				rs = stmt.executeQuery();
				// No row means no such worklist. The read transaction is still finished normally,
				// and the null result is not cached by getInternalWorklistReadonly.
				if (!rs.next())
				{
					txMgr.finishTransaction();
					return null;
				}
				nextClientWorklistId = rs.getLong(SQLConstants.COL_NEXT_CWL_ID);
				agent = QualifiedAgent.create(rs.getLong(SQLConstants.COL_AGENTID), rs.getString(SQLConstants.COL_AGENTNAME),
					rs.getLong(SQLConstants.COL_ORGPOSID), rs.getString(SQLConstants.COL_ORGPOSNAME));
				revision = rs.getLong(SQLConstants.COL_REVISION);
				absenceFrom = rs.getLong(SQLConstants.COL_ABSENCEFROM);
				absenceTo = rs.getLong(SQLConstants.COL_ABSENCETO);
				substitutionRule = rs.getString(SQLConstants.COL_SUBSTITUTIONRULE);
				noSubst = rs.getBoolean(SQLConstants.COL_NO_SUBSTITUTION);
				// May be null here; it becomes an empty map when the worklist is built.
				userAttributes = readStringMap(rs, SQLConstants.COL_SERIALIZEDUSERATTRIBUTES);
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				// A second query in the same transaction lists the IDs of the items that have
				// settings for this worklist.
				stmt = con.prepareStatement(SQLConstants.QUERY_GET_WORKLISTITEMIDS);
				setID(stmt, 1, worklistID);
				rs = stmt.executeQuery();
				while (rs.next())
					itemIDs.add(new UUID(rs.getLong(SQLConstants.COL_ITEMIDH), rs.getLong(SQLConstants.COL_ITEMIDL)));
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
			}
			finally
			{
				txMgr.closeQuietly(rs);
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot read the worklist '%s'.", worklistID), e);
		}

		// the items are read by the item storage once this transaction is closed
		List<InternalWorklistItem> items = new ArrayList<>(itemIDs.size());
		for (UUID itemID : itemIDs)
		{
			// Items the item storage no longer returns are left out, so the worklist can hold
			// fewer items than IDs read.
			InternalWorklistItem item = itemStorage().getInternalWorklistItemReadonly(itemID);
			if (item != null)
				items.add(item);
		}
		// Cached beside the worklist because DefaultInternalWorklist takes no such argument.
		// updateInternalWorklist writes this cached value back, so an update never changes the
		// flag.
		noSubstitution.put(worklistID, noSubst);
		return new DefaultInternalWorklist(wlmFactory, worklistID, nextClientWorklistId, agent, revision, items,
			substitutionRule, absenceFrom, absenceTo, userAttributes == null ? new HashMap<>() : userAttributes);
	}

	@Override
	public InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(UUID worklistID) throws DataSourceException
	{
		// A cache hit needs only the read lock. A miss releases it and takes the write lock,
		// because a ReentrantReadWriteLock read lock cannot be upgraded.
		worklistsLock.readLock().lock();
		try
		{
			InternalWorklist<InternalWorklistItem> ret = worklists.get(worklistID);
			if (ret != null)
				return ret;
		}
		finally
		{
			worklistsLock.readLock().unlock();
		}
		worklistsLock.writeLock().lock();
		try
		{
			// Checked again because another thread may have read and cached the worklist between
			// the two locks. Without this, two threads could each cache their own instance of the
			// same worklist.
			InternalWorklist<InternalWorklistItem> ret = worklists.get(worklistID);
			if (ret == null)
			{
				// The database read runs under the write lock, so concurrent lookups of any
				// worklist wait for it.
				ret = readInternalWorklist(worklistID);
				if (ret != null)
					worklists.put(worklistID, ret);
			}
			return ret;
		}
		finally
		{
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(SessionToken session, UUID worklistID)
		throws DataSourceException
	{
		// The session lock is taken before the read, so the returned instance is one this session
		// may change and pass to updateInternalWorklist.
		lockInternalWorklist(session, worklistID);
		InternalWorklist<InternalWorklistItem> ret = null;
		try
		{
			ret = getInternalWorklistReadonly(worklistID);
			return ret;
		}
		finally
		{
			// If no worklist has the ID, or reading it failed, the lock just taken is released
			// again. A failed unlock is only logged, so it neither hides the result nor replaces
			// the original exception.
			if (ret == null)
			{
				try
				{
					unlockInternalWorklist(session, worklistID);
				}
				catch (LockException le)
				{
					logger.log(Level.WARNING, "Could not unlock the missing worklist.", le);
				}
			}
		}
	}

	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(QualifiedAgent agent, long revision,
		Map<String, String> userAttributes) throws DataSourceException
	{
		// The write lock is held through the insert and the three map updates, so no reader of the
		// maps sees a partly registered worklist.
		UUID worklistID = UUIDTools.createRandomUUID();
		// A null map becomes an empty one, and an empty map is stored as a NULL BLOB.
		Map<String, String> attributes = userAttributes == null ? new HashMap<>() : userAttributes;
		worklistsLock.writeLock().lock();
		try
		{
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			try
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_INTERNALWORKLIST);
				setID(stmt, 1, worklistID);
				// The new row starts with zero counters and dates, no substitution rule and the
				// no-substitution flag false. The cached model and the noSubstitution entry below
				// repeat these values.
				stmt.setLong(3, 0L);
				stmt.setLong(4, agent.getAgentID());
				stmt.setLong(5, agent.getOrgPositionID());
				stmt.setString(6, agent.getAgentUserName());
				stmt.setString(7, agent.getOrgPositionName());
				stmt.setLong(8, revision);
				stmt.setLong(9, 0L);
				stmt.setLong(10, 0L);
				stmt.setNull(11, Types.VARCHAR);
				stmt.setBoolean(12, false);
				DBStorageTools.setStatementBlobParameter(stmt, 13,
					attributes.isEmpty() ? null : xmlExport.getDocumentForUserAttributes(attributes));
				// The remaining BLOB and integer columns start as NULL.
				DBStorageTools.setStatementBlobParameter(stmt, 14, null);
				stmt.setNull(15, Types.INTEGER);
				stmt.setNull(16, Types.INTEGER);
				DBStorageTools.setStatementBlobParameter(stmt, 17, null);
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
			}
			finally
			{
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
			InternalWorklist<InternalWorklistItem> ret = new DefaultInternalWorklist(wlmFactory, worklistID, 0L, agent,
				revision, new ArrayList<>(), null, 0L, 0L, attributes);
			// The maps change only after the insert committed, so an SQL failure leaves them
			// untouched. An agent that already had a worklist is mapped to the new ID from now on.
			worklistIDs.put(agent, worklistID);
			worklists.put(worklistID, ret);
			noSubstitution.put(worklistID, Boolean.FALSE);
			return ret;
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot create the worklist of '%s'.", agent), e);
		}
		finally
		{
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public void updateInternalWorklist(SessionToken session, InternalWorklist<InternalWorklistItem> worklist)
		throws DataSourceException, LockException
	{
		UUID worklistID = worklist.getID();
		worklistsLock.writeLock().lock();
		try
		{
			// Only a session holding the write lock for this worklist (taken by
			// lockInternalWorklist or getAndLockInternalWorklist) may store it. Otherwise the
			// exception is thrown before any database access.
			if (!lockManager.hasLock(true, session, worklistID))
			{
				logger.severe(String.format("Session '%s' is not holding any lock on worklist '%s'!", session, worklistID));
				throw new IllegalLockStateException(session, worklistID, "InternalWorklistUpdate");
			}
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			try
			{
				Map<String, String> attributes = worklist.getUserAttributes();
				stmt = con.prepareStatement(SQLConstants.QUERY_UPDATE_WORKLIST);
				// The cached instance is looked up first so it can be replaced by the stored one
				// after the commit.
				InternalWorklist<InternalWorklistItem> cached = worklists.get(worklistID);
				// the model hands the next ID out only once: the one taken here is stored unused, so
				// that a reloaded worklist goes on above every ID handed out before
				stmt.setLong(1, worklist.getNextClientWorklistId());
				// Besides the next ID, only the absence period, substitution rule, flag and
				// attributes are written; agent, revision and items are not part of this update.
				stmt.setLong(2, worklist.getAbsenceFromDate());
				stmt.setLong(3, worklist.getAbsenceToDate());
				stmt.setString(4, worklist.getSubstitutionRule());
				// Taken from the cache, so it is false when this storage never read or created the
				// worklist.
				stmt.setBoolean(5, Boolean.TRUE.equals(noSubstitution.get(worklistID)));
				DBStorageTools.setStatementBlobParameter(stmt, 6,
					attributes == null || attributes.isEmpty() ? null : xmlExport.getDocumentForUserAttributes(attributes));
				setID(stmt, 7, worklistID);
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
				// The cache switches to the given instance only after finishTransaction succeeded,
				// so later readers get what was saved.
				if (cached != worklist)
					worklists.put(worklistID, worklist);
			}
			finally
			{
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot store the worklist '%s'.", worklistID), e);
		}
		finally
		{
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeInternalWorklist(UUID worklistID) throws DataSourceException
	{
		worklistsLock.writeLock().lock();
		try
		{
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			try
			{
				// The update intervals are deleted before the worklist row, both in one
				// transaction.
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_WORKLIST_UPDATEINTERVALS);
				setID(stmt, 1, worklistID);
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_WORKLIST);
				setID(stmt, 1, worklistID);
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
			}
			finally
			{
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
			// Cache entries are dropped only after both deletes succeeded. removeIf clears every
			// agent mapped to this ID.
			worklists.remove(worklistID);
			noSubstitution.remove(worklistID);
			worklistIDs.values().removeIf(worklistID::equals);
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot remove the worklist '%s'.", worklistID), e);
		}
		finally
		{
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public WorklistUpdateConfiguration getMailingClientWorklistConfig(UUID worklistID) throws DataSourceException
	{
		try
		{
			ExtendedConnection con = txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_GET_WORKLISTUPDATECONFIGURATION);
				setID(stmt, 1, worklistID);
				rs = stmt.executeQuery();
				WorklistUpdateConfiguration ret = null;
				// A missing row and a NULL update threshold both mean there is no mailing
				// configuration, and null is returned.
				if (rs.next())
				{
					int updateThreshold = rs.getInt(SQLConstants.COL_UPDATE_THRESHOLD);
					if (!rs.wasNull())
					{
						int incUpdateThreshold = rs.getInt(SQLConstants.COL_INC_UPDATE_THRESHOLD);
						Map<String, String> userAttributes = readStringMap(rs, SQLConstants.COL_UPDATE_SERIALIZEDUSERATTRIBUTES);
						// The first result is closed before the interval query reuses the same
						// variables.
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);
						Map<Integer, Long> intervals = new HashMap<>();
						stmt = con.prepareStatement(SQLConstants.QUERY_GET_WORKLISTUPDATTHRESHOLD);
						setID(stmt, 1, worklistID);
						rs = stmt.executeQuery();
						// Each row maps a priority to its interval. A duplicate priority keeps the
						// last row read.
						while (rs.next())
							intervals.put(rs.getInt(SQLConstants.COL_PRIORITY), rs.getLong(SQLConstants.COL_INTERVAL));
						ret = wlmFactory.createWorklistConfiguration(updateThreshold, intervals, incUpdateThreshold, null,
							userAttributes == null ? new HashMap<>() : userAttributes);
					}
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
				return ret;
			}
			finally
			{
				txMgr.closeQuietly(rs);
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot read the mail notification of worklist '%s'.", worklistID), e);
		}
	}

	@Override
	public void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration config)
		throws DataSourceException
	{
		try
		{
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			try
			{
				// Old intervals are always deleted first, so the rows inserted below replace them
				// instead of adding to them. With a null config, the worklist ends up with none.
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_WORKLIST_UPDATEINTERVALS);
				setID(stmt, 1, worklistID);
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				if (config == null)
				{
					// A null config runs the clear query instead of storing threshold values.
					stmt = con.prepareStatement(SQLConstants.QUERY_CLEAR_WORKLISTUPDATECONFIGURATION);
					setID(stmt, 1, worklistID);
				}
				else
				{
					Map<String, String> attributes = config.getUserAttributes();
					stmt = con.prepareStatement(SQLConstants.QUERY_UPDATE_WORKLISTUPDATECONFIGURATION);
					stmt.setInt(1, config.getUpdateModeThreshold());
					stmt.setInt(2, config.getIncrementalUpdateThreshold());
					DBStorageTools.setStatementBlobParameter(stmt, 3,
						attributes == null || attributes.isEmpty() ? null : xmlExport.getDocumentForUserAttributes(attributes));
					setID(stmt, 4, worklistID);
				}
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				if (config != null)
				{
					// One prepared insert is reused for every priority, with all three parameters
					// rebound on each pass, inside the same transaction as the deletes.
					stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_THRESHOLDS);
					for (int priority : config.getUpdateIntervalThresholds())
					{
						stmt.setInt(1, priority);
						stmt.setLong(2, config.getUpdateInterval(priority));
						setID(stmt, 3, worklistID);
						stmt.executeUpdate();
					}
					stmt = txMgr.close(stmt);
				}
				txMgr.finishTransaction();
			}
			finally
			{
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot store the mail notification of worklist '%s'.", worklistID), e);
		}
	}

	@Override
	public Map<String, String> getWorklistConfiguration(UUID worklistID) throws DataSourceException
	{
		try
		{
			ExtendedConnection con = txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_GET_WORKLISTCONFIGURATION);
				setID(stmt, 1, worklistID);
				rs = stmt.executeQuery();
				Map<String, String> ret = null;
				// Both no row and a NULL column give an empty map, never null.
				if (rs.next())
					ret = readStringMap(rs, SQLConstants.COL_SERIALIZEDWORKLISTCONFIGURATION);
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
				return ret == null ? new HashMap<>() : ret;
			}
			finally
			{
				txMgr.closeQuietly(rs);
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot read the configuration of worklist '%s'.", worklistID), e);
		}
	}

	@Override
	public void setWorklistConfiguration(UUID worklistID, Map<String, String> worklistConfiguration)
		throws DataSourceException
	{
		try
		{
			ExtendedConnection con = txMgr.startTransaction(false);
			PreparedStatement stmt = null;
			try
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_UPDATE_WORKLISTCONFIGURATION);
				// Serialised with the same export as user attributes. A null or empty map is
				// stored as a NULL BLOB, which getWorklistConfiguration reads back as an empty
				// map.
				DBStorageTools.setStatementBlobParameter(stmt, 1, worklistConfiguration == null
					|| worklistConfiguration.isEmpty() ? null : xmlExport.getDocumentForUserAttributes(worklistConfiguration));
				setID(stmt, 2, worklistID);
				stmt.executeUpdate();
				stmt = txMgr.close(stmt);
				txMgr.finishTransaction();
			}
			finally
			{
				txMgr.closeQuietly(stmt);
				txMgr.closeTransaction();
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException(String.format("Cannot store the configuration of worklist '%s'.", worklistID), e);
		}
	}

	@Override
	public void lockInternalWorklist(SessionToken session, UUID worklistID)
	{
		try
		{
			// Waits at most lockTimeout. The leading true is the same lock kind that
			// updateInternalWorklist checks with hasLock and unlockInternalWorklist releases.
			lockManager.getLockForObject(true, session, worklistID, lockTimeout);
		}
		catch (InterruptedException ie)
		{
			final String msg = "Interrupted while waiting to lock worklist '%s' for session '%s'.";
			throw new InternalServiceException(String.format(msg, worklistID, session), ie);
		}
		catch (TimeoutException te)
		{
			// A timeout is treated as a possible deadlock, so all thread stacks are dumped to
			// standard error before the unchecked exception is thrown.
			final String msg = "Got a timeout while waiting to lock the internal worklist '%s' for session '%s'. This is possibly a deadlock.";
			System.err.println("Possible deadlock in the worklist storage, dumping all threads.");
			ThreadTools.dumpAllThreads(System.err);
			throw new InvalidServiceStateException(String.format(msg, worklistID, session), te);
		}
	}

	@Override
	public void unlockInternalWorklist(SessionToken session, UUID worklistID) throws LockException
	{
		// Releases the lock taken by lockInternalWorklist. Any LockException comes straight from
		// the lock manager.
		lockManager.unlockObject(true, session, worklistID);
	}
}
