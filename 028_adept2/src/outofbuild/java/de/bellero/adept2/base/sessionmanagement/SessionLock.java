package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.locking.LockCountManager;
import de.bellero.adept2.util.locking.LockNotification;
import de.bellero.adept2.util.locking.ReentrantLock;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Reentrant lock held by session tokens. The nested counters below give different rules for which
 * tokens share one lock count.
 */
public class SessionLock extends ReentrantLock<SessionToken>
{

	/**
	 * Lock counting implementation, which counts the locks per session UUID.
	 */
	public static class UUIDLockCount implements LockCountManager<SessionToken>
	{
		/**
		 * Both maps are keyed by the top-level session ID only. Tokens of different child sessions
		 * in one tree therefore share a single count.
		 */
		private final ObjectCounting<UUID>		uuidLockCount;
		private final Map<UUID, SessionToken>	lockingSessions;
		
		public UUIDLockCount()
		{
			this.uuidLockCount = new ObjectCounting<UUID>();
			this.lockingSessions = new HashMap<UUID, SessionToken>();
		}
		
		@Override
		public boolean hasLock(SessionToken session)
		{
			// Any token with the same session ID is seen as a holder, whatever its child session
			// or level.
			return this.uuidLockCount.getCount(session.getSessionID()) != 0;
		}
		
		@Override
		public boolean hasLocks()
		{
			return !this.uuidLockCount.isEmpty();
		}
		
		@Override
		public String getLockOwner()
		{
			String ret = "";
			// Uses the same monitor that guards the count updates, so the owner map is not read
			// halfway through a change. Returns an empty string when no lock is held. With several
			// holders, the result is whichever entry the HashMap iterates first.
			synchronized (this.uuidLockCount)
			{
				if (!this.lockingSessions.isEmpty())
				{
					SessionToken lockOwningSession = this.lockingSessions.values().iterator().next();
					ret = lockOwningSession.toString();
				}
			}
			return ret;
		}
		
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			int ret;
			synchronized (this.uuidLockCount)
			{
				ret = (int) this.uuidLockCount.increaseAndGetCount(session.getSessionID());
				// Only the token that takes the first lock for an ID is recorded as its owner.
				// Reentrant locks by other tokens of that ID do not replace it.
				if (ret <= 1)
				{
					this.lockingSessions.put(session.getSessionID(), session);
				}
			}
			return ret;
		}
		
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			
			synchronized (this.uuidLockCount)
			{
				ret = (int) this.uuidLockCount.decreaseAndGetCount(session.getSessionID());
				// The owner entry is removed as soon as the count is no longer positive, so
				// hasLocks and getLockOwner agree.
				if (ret <= 0)
				{
					this.lockingSessions.remove(session.getSessionID());
				}
			}
			return ret;
		}
	}
	
	/**
	 * Lock counting implementation, which counts the locks per child session UUID.
	 */
	public static class ChildSessionIDLockCount implements LockCountManager<SessionToken>
	{
		/**
		 * Same scheme as UUIDLockCount, but keyed by child session ID. Child sessions of one tree
		 * count separately.
		 */
		private final ObjectCounting<UUID>					childUUIDLockCount;
		private final Map<UUID, SessionToken>				lockingSessions;
		
		
		public ChildSessionIDLockCount()
		{
			this.childUUIDLockCount = new ObjectCounting<UUID>();
			this.lockingSessions = new HashMap<UUID, SessionToken>();
		}
		
		@Override
		public boolean hasLock(SessionToken session)
		{
			return this.childUUIDLockCount.getCount(session.getChildSessionID()) != 0;
		}
		
		@Override
		public boolean hasLocks()
		{
			return !this.childUUIDLockCount.isEmpty();
		}
		
		@Override
		public String getLockOwner()
		{
			String ret = "";
			synchronized (this.childUUIDLockCount)
			{
				if (!this.lockingSessions.isEmpty())
				{
					SessionToken lockOwningSession = this.lockingSessions.values().iterator().next();
					ret = lockOwningSession.toString();
				}
			}
			return ret;
		}
		
		@Override
		public int increaseAndGetLockCount(SessionToken session)
		{
			int ret;
			synchronized (this.childUUIDLockCount)
			{
				ret = (int) this.childUUIDLockCount.increaseAndGetCount(session.getChildSessionID());
				if (ret <= 1)
				{
					this.lockingSessions.put(session.getChildSessionID(), session);
				}
			}
			return ret;
		}
		
		@Override
		public int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			
			synchronized (this.childUUIDLockCount)
			{
				ret = (int) this.childUUIDLockCount.decreaseAndGetCount(session.getChildSessionID());
				if (ret <= 0)
				{
					this.lockingSessions.remove(session.getChildSessionID());
				}
			}
			return ret;
		}
	}
	
	/**
	 * Lock counting implementation, which counts the locks per tree level.
	 */
	public static class SubsessionLockCount implements LockCountManager<SessionToken>
	{
		/**
		 * Map containing the lock counts for the different session ids.
		 */
		private final Map<UUID, Map<Integer, Integer>>		uuidLevelLockCount;
		
		/**
		 * Map containing the sessions that put a lock for the different trees.
		 */
		private final Map<UUID, Map<Integer, SessionToken>>	lockingSessions;
		
		
		/**
		 * Public standard constructor.
		 */
		public SubsessionLockCount()
		{
			this.uuidLevelLockCount = new HashMap<UUID, Map<Integer, Integer>>();
			this.lockingSessions = new HashMap<UUID, Map<Integer, SessionToken>>();
		}
		
		/**
		 * A token holds the lock if any level above its own in the same tree is locked. Failing
		 * that, its own level must be locked by the same child session. Example: a token at level
		 * 2 holds it if level 0 or 1 is locked, but not if level 2 is locked by another child.
		 */
		@Override
		public synchronized boolean hasLock(SessionToken session)
		{
			boolean ret = false;
			SessionToken lockingSession = null;
			Map<Integer, SessionToken> sessions = null;
			
			if (this.lockingSessions.containsKey(session.getSessionID()))
			{
				sessions = this.lockingSessions.get(session.getSessionID());
				
				for (int i = 0; session.getChildLevel() > i; i++)
				{
					lockingSession = sessions.get(i);
					if (null != lockingSession)
					{
						ret = true;
						break;
					}
				}
				
				if (!ret)
				{
					lockingSession = sessions.get(session.getChildLevel());
					if (null != lockingSession)
					{
						ret = lockingSession.getChildSessionID().equals(session.getChildSessionID());
					}
				}
			}
			
			return ret;
		}
		
		@Override
		public synchronized boolean hasLocks()
		{
			return !this.lockingSessions.isEmpty();
		}
		
		@Override
		public synchronized String getLockOwner()
		{
			String ret = "";
			// Reports the last non-null token of the first tree that iteration yields. Returns an
			// empty string if nothing is locked.
			if (!this.lockingSessions.isEmpty())
			{
				Map<Integer, SessionToken> lockOwningSessions = this.lockingSessions.values().iterator().next();
				
				for (SessionToken sessionToken : lockOwningSessions.values())
				{
					if (sessionToken != null)
					{
						ret = sessionToken.toString();
					}
				}
			}
			return ret;
		}
		
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			int ret;
			
			Map<Integer, SessionToken> relatedSessions;
			Map<Integer, Integer> levelLockCount;
			
			Integer level = session.getChildLevel();
			// Both maps get an entry for a tree together and lose it together. A key in
			// lockingSessions therefore implies one in uuidLevelLockCount.
			if (!this.lockingSessions.containsKey(session.getSessionID()))
			{
				ret = 1;
				
				relatedSessions = new HashMap<Integer, SessionToken>();
				levelLockCount = new HashMap<Integer, Integer>();
				
				this.lockingSessions.put(session.getSessionID(), relatedSessions);
				this.uuidLevelLockCount.put(session.getSessionID(), levelLockCount);
				relatedSessions.put(level, session);
			}
			else
			{
				// levels are already initialised
				
				relatedSessions = this.lockingSessions.get(session.getSessionID());
				levelLockCount = this.uuidLevelLockCount.get(session.getSessionID());
				// The count is per level, not per child session. A second child at an already
				// locked level only raises the count. The token first stored for that level stays.
				if (levelLockCount.containsKey(level))
				{
					
					ret = levelLockCount.get(level);
					ret++;
				}
				else
				{
					ret = 1;
					relatedSessions.put(level, session);
				}
			}
			levelLockCount.put(level, ret);
			return ret;
		}
		
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			// An unknown tree or an unlocked level returns Integer.MIN_VALUE and changes nothing.
			if (this.lockingSessions.containsKey(session.getSessionID()))
			{
				Map<Integer, SessionToken> relatedSessions = this.lockingSessions.get(session.getSessionID());
				Map<Integer, Integer> levelLockCount = this.uuidLevelLockCount.get(session.getSessionID());
				
				Integer level = session.getChildLevel();
				if (levelLockCount.containsKey(level))
				{
					ret = levelLockCount.get(level);
					if (--ret > 0)
					{
						levelLockCount.put(level, ret);
					}
					else
					{
						levelLockCount.remove(level);
						relatedSessions.remove(level);
						
						// Once no level of the tree is locked, both tree entries go, so hasLocks
						// turns false.
						if (levelLockCount.isEmpty())
						{
							// nothing more to do, remove uuid entries
							this.lockingSessions.remove(session.getSessionID());
							this.uuidLevelLockCount.remove(session.getSessionID());
						}
					}
				}
			}
			return ret;
		}
	}
	
	/**
	 * Lock counting implementation, which counts the locks per tree.
	 */
	public static class SessionTreePathLockCount implements LockCountManager<SessionToken>
	{
		/**
		 * Map containing the tree paths for each session tree.
		 */
		private final Map<UUID, Pair<Integer, List<SessionToken>>>	treePaths;
		
		/**
		 * Map containing the published child session ids and their count.
		 */
		private final ObjectCounting<UUID>							childIdLockCount;
		
		
		/**
		 * Public standard constructor.
		 */
		public SessionTreePathLockCount()
		{
			this.childIdLockCount = new ObjectCounting<UUID>();
			// treePaths maps a tree ID to a pair: the first locked level, and a list of tokens for
			// the levels from there downward. A null entry marks a level with no token. In a
			// non-empty list, the first and last entries always hold tokens.
			this.treePaths = new HashMap<UUID, Pair<Integer, List<SessionToken>>>();
		}
		
		@Override
		public synchronized boolean hasLock(SessionToken session)
		{
			/*
			 * Just compare the tree paths. If they are not equal check if the session is on an other branch than a hold
			 * lock.
			 */
			boolean ret = false;
			if (this.treePaths.containsKey(session.getSessionID()))
			{
				Pair<Integer, List<SessionToken>> path = this.treePaths.get(session.getSessionID());
				List<SessionToken> ancestors = path.getSecond();
				// The level must lie inside the covered range. Example: first level 1 with three
				// entries covers levels 1 to 3, so level 4 gives false. The deepest token then
				// decides by ancestry.
				if (path.getFirst() <= session.getChildLevel() && path.getFirst() + ancestors.size() > session.getChildLevel())
				{
					ret = ancestors.get(ancestors.size() - 1).isAncestorSession(session);
				}
			}
			return ret;
		}
		
		@Override
		public synchronized boolean hasLocks()
		{
			return !this.treePaths.isEmpty();
		}
		
		@Override
		public synchronized String getLockOwner()
		{
			String ret = "";
			if (!this.treePaths.isEmpty())
			{
				Pair<Integer, List<SessionToken>> lockOwningSessions = this.treePaths.values().iterator().next();
				for (SessionToken sessionToken : lockOwningSessions.getSecond())
				{
					if (sessionToken != null)
					{
						ret = sessionToken.toString();
					}
				}
			}
			return ret;
		}
		
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			UUID tlId = session.getSessionID();
			int level = session.getChildLevel();
			
			if (this.treePaths.containsKey(tlId))
			{
				Pair<Integer, List<SessionToken>> path = this.treePaths.get(tlId);
				List<SessionToken> ancestors = path.getSecond();
				
				// The caller is above the path. Example: first level 3 with [A], caller at level
				// 1: two nulls are inserted, giving [null, null, A]. Index 0 is then set, giving
				// [S, null, A], and the first level becomes 1.
				if (path.getFirst() > level)
				{
					// add null sessions for the previously locking sessions
					for (int i = 0; i < path.getFirst() - level; i++)
					{
						ancestors.add(i, null);
					}
					
					// add calling session as the first session of the list
					ancestors.set(0, session);
					
					// update level
					this.treePaths.put(tlId, new Pair<Integer, List<SessionToken>>(level, ancestors));
				}
				else if (path.getFirst() + ancestors.size() <= level)
				{
					// enlarge the calling session structure
					for (int i = ancestors.size(); i <= level - path.getFirst(); i++)
					{
						ancestors.add(i, null);
					}
					// set new session
					ancestors.set(ancestors.size() - 1, session);
				}
				else
				{
					// the path is already initialised
					// set entry for this child level only, if there is no entry
					if (null == ancestors.get(level - path.getFirst()))
					{
						ancestors.set(level - path.getFirst(), session);
					}
				}
			}
			else
			{
				// create a new path, give a new collection for the calling sessions and add the given session to it
				List<SessionToken> ancestors = new ArrayList<SessionToken>(1);
				ancestors.add(session);
				this.treePaths.put(tlId, new Pair<Integer, List<SessionToken>>(level, ancestors));
			}
			
			// The returned count is per child session ID across all trees, not per tree or level.
			return (int) this.childIdLockCount.increaseAndGetCount(session.getChildSessionID());
		}
		
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			UUID tlId = session.getSessionID();
			UUID childId = session.getChildSessionID();
			int level = session.getChildLevel();
			
			// An unknown tree returns Integer.MIN_VALUE without touching the child count.
			if (this.treePaths.containsKey(tlId))
			{
				ret = (int) this.childIdLockCount.decreaseAndGetCount(childId);
				// The path changes only when this child session's count reaches zero.
				if (0 >= ret)
				{
					// remove path, if count of children <= 0
					Pair<Integer, List<SessionToken>> path = this.treePaths.get(tlId);
					List<SessionToken> ancestors = path.getSecond();
					
					// After the first entry is removed, leading nulls are stripped. newLevel rises
					// by one for every entry looked at. Only when nothing followed the removed
					// entry does newLevel stay at level, and the tree entry is dropped.
					if (path.getFirst() == level)
					{
						// first session of path leaves
						
						ancestors.remove(0);
						int newLevel = level;
						for (Iterator<SessionToken> iterator = ancestors.iterator(); iterator.hasNext();)
						{
							newLevel++;
							SessionToken current = iterator.next();
							if (null != current)
							{
								// initialised path entry found
								break;
							}
							// if current path entry is not initialised remove it
							iterator.remove();
						}
						
						// if there is no entry left remove the path entirely
						if (newLevel <= level)
						{
							this.treePaths.remove(tlId);
						}
						else
						{
							this.treePaths.put(tlId, new Pair<Integer, List<SessionToken>>(newLevel, ancestors));
						}
					}
					else if (path.getFirst() + ancestors.size() - 1 == level)
					{
						// session is last in the path
						ancestors.remove(ancestors.size() - 1);
						// move to the end of the path
						ListIterator<SessionToken> iterator = ancestors.listIterator();
						// Moves the iterator past the end so the next loop can walk backwards.
						for (; iterator.hasNext();)
						{
							iterator.next();
						}
						for (; iterator.hasPrevious();)
						{
							SessionToken current = iterator.previous();
							if (null != current)
							{
								// initialised path entry found
								break;
							}
							
							// if current path entry is not initialised remove it
							iterator.remove();
						}
					}
					else if (path.getFirst() <= level && path.getFirst() + ancestors.size() > level)
					{
						// just remove level from collection
						ancestors.set(level - path.getFirst(), null);
					}
					
				}
			}
			return ret;
		}
	}
	
	/**
	 * Creates a new session lock of the given class with the given lock count manager. This class must provide a
	 * constructor for the given class type. See {@link ReentrantLock} for more details.
	 * 
	 * @param clazzLockCountManager
	 *        Class type of the lock count manager.
	 * @param exclusive
	 *        Determines whether an exclusive write lock is needed.
	 * @param logger
	 *        Component logger.
	 */
	public SessionLock(Class<? extends LockCountManager<SessionToken>> clazzLockCountManager, boolean exclusive,
			Logger logger) throws InstantiationException, IllegalAccessException
	{
		// The counter is built from its class, which is what raises the instantiation exceptions.
		super(clazzLockCountManager, exclusive, logger);
	}
	
	/**
	 * Creates a new session lock of the given class with the given lock count manager. This class must provide a
	 * constructor for the given class type. See {@link ReentrantLock} for more details.
	 * 
	 * @param clazzLockCountManager
	 *        Class type of the lock count manager.
	 * @param exclusive
	 *        Determines whether an exclusive write lock is needed.
	 * @param notification
	 *        Notification object, which is called when the locks are freed.
	 * @param logger
	 *        Component logger.
	 */
	public SessionLock(Class<? extends LockCountManager<SessionToken>> clazzLockCountManager, boolean exclusive,
			LockNotification<SessionToken> notification, Logger logger)
			throws InstantiationException, IllegalAccessException
	{
		super(clazzLockCountManager, exclusive, notification, logger);
	}
	
	/**
	 * Creates a new session lock with the given lock count manager. See {@link ReentrantLock} for more details.
	 * 
	 * @param lockCountManager
	 *        LockCountManager to determine the lock count.
	 * @param logger
	 *        Component logger.
	 */
	public SessionLock(LockCountManager<SessionToken> lockCountManager, Logger logger)
	{
		super(lockCountManager, null, logger);
	}
	
	/**
	 * Creates a new session lock with the given lock count manager. See {@link ReentrantLock} for more details.
	 * 
	 * @param lockCountManager
	 *        LockCountManager to determine the lock count.
	 * @param notification
	 *        Notification object, which is called when the locks are freed.
	 * @param logger
	 *        Component logger.
	 */
	public SessionLock(LockCountManager<SessionToken> lockCountManager,
			LockNotification<SessionToken> notification, Logger logger)
	{
		// Uses the same super constructor as the two-counter form, with null in the read-lock
		// counter slot.
		super(lockCountManager, null, notification, logger);
	}
	
	/**
	 * Creates a new session lock with the given lock count managers. See {@link ReentrantLock} for more details.
	 * 
	 * @param writeLockCountManager
	 *        LockCountManager for the write locks.
	 * @param readLockCountManager
	 *        LockCountManager for the read locks.
	 * @param notification
	 *        Notification object, which is called when the locks are freed.
	 * @param logger
	 *        Component logger.
	 */
	public SessionLock(LockCountManager<SessionToken> writeLockCountManager,
			LockCountManager<SessionToken> readLockCountManager,
			LockNotification<SessionToken> notification, Logger logger)
	{
		super(writeLockCountManager, readLockCountManager, notification, logger);
	}
	
}
