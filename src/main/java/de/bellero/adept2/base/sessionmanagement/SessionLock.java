package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.locking.LockCountManager;
import de.bellero.adept2.util.locking.LockNotification;
import de.bellero.adept2.util.locking.ReentrantLock;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Implementation of a lock for {@link SessionToken}.
 * 
 */
public class SessionLock extends ReentrantLock<SessionToken>
{
	/**
	 * An implementation of {@link LockCountManager} which considers a {@link SessionToken}'s session UUID for lock
	 * counting.
	 * <p>
	 * The lock is granted for all session tokens with the same session UUIDs, i.e.
	 * belonging to one main session.
	 * <p>
	 * For example the locking session token may have a session hierarchy of session depth (level()) 4, 
	 * while the following tokens, having the same session UUID, may have a session depth of 2. 
	 * <p>
	 * These tokens are considered locking as well, although the session hierarchy depth is different.<br>
	 * 
	 * @deprecated
	 *   Implement your own counting of locking session tokens.
	 *   
	 */
	@Deprecated
	public static class UUIDLockCount implements LockCountManager<SessionToken>
	{
		/**
		 * Counter for finer control of locks for a single tread.
		 */
		private final ObjectCounting<UUID> uuidLockCount;
		
		/**
		 * Locking session tokens for possible trouble shooting. 
		 */
		private final Map<UUID, SessionToken> lockingSessions;
		
		/**
		 * Create a new instance.
		 */
		public UUIDLockCount()
		{
			uuidLockCount = new ObjectCounting<>();
			lockingSessions = new HashMap<>();
		}
		
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#hasLock(java.lang.Object)
		 */
		@Override
		public boolean hasLock(SessionToken session)
		{	
			// Any token with the same session ID counts as locked, whatever its child level.
			if (uuidLockCount.getCount(session.getSessionID()) != 0)
				return true;
			return false;
		}
		
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#hasLocks()
		 */
		@Override
		public boolean hasLocks()
		{
			return !uuidLockCount.isEmpty();
		}
		
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#getLockOwner()
		 */
		@Override
		public String getLockOwner()
		{
			String ret = ""; 
			
			// Reads the stored tokens under the same monitor the update methods use around their
			// map changes.
			synchronized(uuidLockCount)
			{
				if (!lockingSessions.isEmpty())
				{
					SessionToken lockOwningSession = lockingSessions.values().iterator().next();
					ret = lockOwningSession.toString();
				}
				
			}
			return ret;
		}
	
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#increaseAndGetLockCount(java.lang.Object)
		 */
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			int ret;
			synchronized(uuidLockCount)
			{
				// Simple UUID count.
				ret = (int) uuidLockCount.increaseAndGetCount(session.getSessionID());
				
				// For trouble shooting.
				if (ret <= 1)
				{
					// Only the token taking the first lock on a session ID is stored. Deeper or
					// sibling tokens sharing that ID only raise the count.
					lockingSessions.put(session.getSessionID(), session);
				}
			}
			return ret;
		}

		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#decreaseAndGetLockCount(java.lang.Object)
		 */
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			synchronized(uuidLockCount)
			{
				// Simple UUID count.
				ret = (int) uuidLockCount.decreaseAndGetCount(session.getSessionID());
				
				// For trouble shooting.
				if (ret <= 0)
				{
					// The stored token is dropped once the count is zero or below, so getLockOwner
					// returns "" after the last release.
					lockingSessions.remove(session.getSessionID());
				}
			}
			return ret;
		}
	}
	
	
	

	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which considers all possible children of a session token, 
	 * in which the {@linkplain SessionToken#getChildLevel() child level} is &lt; a session token's {@linkplain SessionToken#getChildLevel() child level},
	 * 
	 * if of course the parent {@linkplain SessionToken#getSessionID() session ID} is equal to the compared session token's {@linkplain SessionToken#getSessionID() session ID}. 
	 * <p>
	 * Additionally, all descending session token, with the same {@linkplain SessionToken#getSessionID() session ID}
	 * <b>AND</b> the same {@linkplain SessionToken#getChildLevel() child level}, 
	 * <b>AND</b> the same {@linkplain SessionToken#getChildSessionID() child UUID} are covered.
	 * </p>
	 * <p>
	 * All relevant session tokens are evaluated using their {@linkplain SessionToken#getChildLevel() child level}
	 * and their {@linkplain SessionToken#getChildSessionID() child UUID}
	 * </p>
	 * 
	 * @deprecated
	 *   Implement your own counting of locking session tokens.<br>
	 */
	@Deprecated
	public static class SubsessionLockCount implements LockCountManager<SessionToken>
	{
		
		/**
		 * Maps session UUID to their 
		 * {@linkplain SessionToken#getChildLevel() child levels} 
		 * to the resp. locking session tokens 
		 */
		private final Map<UUID, Map<Integer, SessionToken>> lockingSessions;
		
		
		/**
		 * Counts the locks per session UUID and child level.
		 */
		private final Map<UUID, Map<Integer, Integer>> uuidLevelLockCount;
		
		
		/**
		 * Create a new instance.
		 */
		@SuppressWarnings("deprecation")
		public SubsessionLockCount()
		{
			uuidLevelLockCount = new HashMap<>();
			lockingSessions = new HashMap<>();
			
		}


		@Override
		public synchronized boolean hasLock(SessionToken session)
		{
			boolean ret = false;
			SessionToken lockingSession = null;
			Map<Integer,SessionToken> sessions = null;
			// A lock at any lower child level of the same session ID covers every deeper token. At
			// the same level, only a token with the same child session ID counts. At level 0 only
			// the same-level rule applies.
			if (lockingSessions.containsKey(session.getSessionID()))
			{
				sessions = lockingSessions.get(session.getSessionID());
				 /*
				  *  It is sufficient to check the levels of the child session tokens from 0 to 
				  *  level of session that wants to be locked.
				  *  All locking session tokens with a level > the level of session token that wants to be locked 
				  *  (session token with a deeper session hierarchy is always derived from the same
				  *  ancestor or main session). Therefore, our session token that wants to be locked
				  *  is always derived from the main session of the already achieved locking session token, with a lower
				  *  level of course.
				 */
				
				for (int i = 0; session.getChildLevel() > i; i++)
				{
					lockingSession = sessions.get(i);
					if (lockingSession != null)
					{
						ret = true;
						break;
					}
				}
				// Same level, but different session children (branches)
				if (!ret)
				{
					lockingSession = sessions.get(session.getChildLevel());
					if (lockingSession != null)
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
			return !lockingSessions.isEmpty();
		}

		
		@Override
		public synchronized String getLockOwner()
		{
			String ret = "";
			if (!lockingSessions.isEmpty())
			{
				Map<Integer, SessionToken> lockOwningSessions = lockingSessions.values().iterator().next(); 
				
				// This returns the last non-null token visited in the first entry. Both orders
				// follow HashMap iteration.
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
			Integer level = session.getChildLevel();
			Map<Integer, Integer> levelLockCount;
			if (lockingSessions.containsKey(session.getSessionID()))
			{
				relatedSessions= lockingSessions.get(session.getSessionID());
				levelLockCount = uuidLevelLockCount.get(session.getSessionID());
				
				// Only the first token to lock a level is stored. Further locks at that level,
				// whatever their child session ID, only raise that level's count.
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
			else
			{
				ret = 1;
				relatedSessions= new HashMap<>();	
				levelLockCount = new HashMap<>();			
				lockingSessions.put(session.getSessionID(), relatedSessions);
				uuidLevelLockCount.put(session.getSessionID(), levelLockCount);
				relatedSessions.put(level, session);
			}	
			// Both maps are filled together, so each session ID has entries in both or in neither.
			// The decrease reads uuidLevelLockCount for any key found in lockingSessions.
			levelLockCount.put(level,ret);
			return ret;
		}


		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			// This stays Integer.MIN_VALUE for an unknown session ID or level.
			int ret = Integer.MIN_VALUE;
			if (lockingSessions.containsKey(session.getSessionID()))
			{
				Map<Integer, SessionToken> relatedSessions= lockingSessions.get(session.getSessionID());
				Map<Integer, Integer> levelLockCount = uuidLevelLockCount.get(session.getSessionID());
				Integer level = session.getChildLevel();
				if (levelLockCount.containsKey(level))
				{
					ret = levelLockCount.get(level);
					ret--;
					
					if (ret > 0)
					{
						levelLockCount.put(level,ret);
					}
					else
					{
						// Releasing a level drops its count and its token. Once no level remains,
						// the whole session ID is dropped from both maps.
						levelLockCount.remove(level);
						relatedSessions.remove(level);
						if (levelLockCount.isEmpty())
						{
							lockingSessions.remove(session.getSessionID());
							uuidLevelLockCount.remove(session.getSessionID());
						}
					}
				}		
			}
			return ret;
		}
	}
	
	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which considers all the session tree path of 
	 * the locking session token.
	 * <p>
	 * Every session token, which is derived from the locking session token, is also locked, if the
	 * {@linkplain SessionToken#getChildSessionID() child session UUID} matches.
	 * </p>
	 * <p>
	 * While the comparison, the {@linkplain SessionToken#getChildLevel() child level}, {@linkplain SessionToken#getChildSessionID() child session UUID} and {@linkplain SessionToken#getSessionID() session ID} 
	 * are regarded.
	 * </p>
	 * 
	 * @deprecated
	 *   Implement your own counting of locking session tokens.
	 */
	@Deprecated
	public static class SessionTreePathLockCount implements LockCountManager<SessionToken>
	{
		
		/**
		 * Counts the locks per child session UUID.
		 */
		private final ObjectCounting<UUID> childIdLockCount;
		
		/**
		 * Holds all locking session tokens
		 */
		private final Map<UUID, Pair<Integer, List<SessionToken>>> treePaths;
		
		
		/**
		 * Create a new instance.
		 */
		@SuppressWarnings("deprecation")
		public SessionTreePathLockCount()
		{
			childIdLockCount = new ObjectCounting<>();
			// Per session ID this holds the child level of the first slot and one slot per
			// consecutive level from there. A slot is null where no token locks that level. For
			// example, (2, [A, null, C]) covers levels 2 to 4.
			treePaths = new HashMap<>();
			
		}


		@Override
		public synchronized boolean hasLock(SessionToken session)
		{
			boolean ret = false;
			
			if (treePaths.containsKey(session.getSessionID()))
			{
				// Only levels inside the stored range can be locked. With start 2 and three slots,
				// that is levels 2 to 4.
				Pair<Integer, List<SessionToken>> path = treePaths.get(session.getSessionID());
				List<SessionToken> ancestors = path.getSecond();
		
				// derived by path => locked
				if (!(path.getFirst() > session.getChildLevel()) &&
					(path.getFirst() + ancestors.size() > session.getChildLevel()))
				{
					// The deepest stored token decides whether the given token is derived from the
					// path.
					ret = ancestors.get(ancestors.size() - 1).isAncestorSession(session);
				}
			}
			
			return ret;
		}


		@Override
		public synchronized boolean hasLocks()
		{
			return !treePaths.isEmpty();
		}

		
		@Override
		public synchronized String getLockOwner()
		{
			String ret = "";
			if (!treePaths.isEmpty())
			{
				Pair<Integer, List<SessionToken>> lockOwningSessions = treePaths.values().iterator().next();
				
				// Slots run from the start level downward, so this returns the deepest non-null
				// token. Which session ID is read first follows HashMap iteration order.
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
			
			if (treePaths.containsKey(tlId))
			{
				Pair<Integer, List<SessionToken>> path = treePaths.get(tlId);
				List<SessionToken> ancestors = path.getSecond();
				
				// deeper path => cover possible missing levels
				if (path.getFirst() > level)
				{
					for (int i = 0; i < path.getFirst() - level; i++)
					{
						ancestors.add(i, null);
					}
					ancestors.set(0, session);
					treePaths.put(tlId, new Pair<Integer, List<SessionToken>>(level, ancestors));
				}
				// further path => cover possible missing levels
				else if (path.getFirst() + ancestors.size() <= level)
				{
					for (int i = ancestors.size(); i <= level - path.getFirst(); i++)
					{
						ancestors.add(i, null);
					}
					ancestors.set(ancestors.size() - 1, session);
				}
				// level in path boundary but no session token => add session token
				else if (ancestors.get(level - path.getFirst()) == null)
				{
					ancestors.set(level - path.getFirst(), session);
				}
			}
			else
			{
				List<SessionToken> ancestors = new ArrayList<>(1);
				ancestors.add(session);
				
				treePaths.put(tlId, new Pair<Integer, List<SessionToken>>(level, ancestors));
			}
			
			// The count is kept per child session ID across all session IDs. It is raised even
			// when the path already holds a token at that level.
			return (int) childIdLockCount.increaseAndGetCount(session.getChildSessionID());
		}


		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			
			UUID tlId = session.getSessionID();
			UUID childId = session.getChildSessionID();
			int level = session.getChildLevel();
			
			if (treePaths.containsKey(tlId))
			{
				// The path changes only when the count for this child session ID drops to zero. A
				// token with an unknown session ID returns Integer.MIN_VALUE.
				ret = (int) childIdLockCount.decreaseAndGetCount(childId);
				if (ret <= 0)
				{
					
					Pair<Integer, List<SessionToken>> path = treePaths.get(tlId);
					List<SessionToken> ancestors = path.getSecond();
					// remove start level of paths with only null 
					if (path.getFirst() == level)
					{
						ancestors.remove(0);
						
						int newLevel = level;
						iterator1:
						{
							for (Iterator<SessionToken> iterator = ancestors.iterator(); iterator
									.hasNext();)
							{
								newLevel++;
								SessionToken current = iterator.next();
								if (current == null)
								{
									iterator.remove();
								}
								else
								{
									break iterator1;
								}
							}
						}
						
						// no remaining entries => drop the path, otherwise move its start level
						if (newLevel <= level)
						{
							treePaths.remove(tlId);
						}
						else
						{
							treePaths.put(tlId, new Pair<Integer, List<SessionToken>>(newLevel, ancestors));
						}
					}
					// remove end level of paths with only null 
					else if (path.getFirst() + ancestors.size() - 1 == level)
					{
						// Releasing the end level drops the last slot and then any trailing nulls,
						// so the deepest slot again holds a token.
						ancestors.remove(ancestors.size() - 1);

						
						ListIterator<SessionToken> iterator = ancestors.listIterator();

	                    // The iterator is moved to the end so that trailing nulls can be removed
	                    // while walking backwards.
	                    while(iterator.hasNext())
	                    {
	                        iterator.next();
	                    }

	                    iterator2:
	                    {
		                    while (iterator.hasPrevious())
		                    {
		                        SessionToken current = iterator.previous();
		                        if (current == null)
								{
		                        	iterator.remove();
								}
		                        else
		                        {
		                        	break iterator2;
		                        }
		                    }
	                    }
					}
					// otherwise, clear the path at the level
					else if (path.getFirst() <= level &&
							 path.getFirst() + ancestors.size() > level)
					{
						// A level strictly between start and end becomes a null gap. The list
						// keeps its length, so later indices still map to the same levels.
						ancestors.set(level - path.getFirst(), null);
					}
				}
			}
			return ret;
		}
	}
	
	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which simply regards the ID provided by the given
	 * function and counts the locks to manage the lock.
	 */
	public static class AbstractLockCount implements LockCountManager<SessionToken>
	{
		/**
		 * Counter for finer control of locks for a single tread.
		 */
		private final ObjectCounting<UUID> uuidLockCount;
		
		/**
		 * Locking session tokens for possible trouble shooting. 
		 */
		private final Map<UUID, SessionToken> lockingSessions;
		
		/**
		 * The function to extract the ID on which the count depends.
		 */
		private final Function<SessionToken, UUID> idFunction;
		
		/**
		 * Create a new instance.
		 */
		public AbstractLockCount(Function<SessionToken, UUID> idFunction)
		{
			uuidLockCount = new ObjectCounting<>();
			lockingSessions = new HashMap<>();
			// idFunction picks the key. Tokens that map to the same UUID share one count and one
			// stored token.
			this.idFunction = idFunction;
		}
		
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#hasLock(java.lang.Object)
		 */
		@Override
		public boolean hasLock(SessionToken session)
		{	
			if (0 != uuidLockCount.getCount(idFunction.apply(session)))
				return true;
			
			return false;
		}
		
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#hasLocks()
		 */
		@Override
		public boolean hasLocks()
		{
			// Consider only the lockingSessions here! 
			return !lockingSessions.isEmpty();
		}
		
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#getLockOwner()
		 */
		@Override
		public synchronized String getLockOwner()
		{
			String ret = "";
			
			if (!lockingSessions.isEmpty())
			{
				SessionToken lockOwningSession = lockingSessions.values().iterator().next();
				ret = lockOwningSession.toString();
			}
			
			return ret;
		}
	
		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#increaseAndGetLockCount(java.lang.Object)
		 */
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			UUID id = idFunction.apply(session);
			// Simple UUID count.
			int ret = (int) uuidLockCount.increaseAndGetCount(id);
			
			// For trouble shooting.
			if (1 >= ret)
			{
				// Only the first locker per key is kept, and it serves only getLockOwner.
				lockingSessions.put(id, session);
			}
			
			return ret;
		}

		/*
		 *  (non-Javadoc)
		 * @see de.bellero.adept2.util.locking.LockCountManager#decreaseAndGetLockCount(java.lang.Object)
		 */
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			UUID id = idFunction.apply(session);
			
			// Simple count.
			int ret = (int) uuidLockCount.decreaseAndGetCount(id);
			
			// For trouble shooting.
			if (ret <= 0)
			{
				// Dropping the key at zero or below makes hasLocks false after the last release.
				lockingSessions.remove(id);
			}
			
			return ret;
		}
	}
	
	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which simply regards the {@linkplain SessionToken#getSessionID() session key} and
	 * counts the locks to manage the lock.
	 */
	public static class SessionIdLockCount extends AbstractLockCount
	{
		/**
		 * Create a new instance.
		 */
		public SessionIdLockCount()
		{
			super((s) -> s.getSessionID());
		}
	}
	
	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which simply regards the {@linkplain SessionToken#getChildSessionID() child session key} and
	 * counts the locks to manage the lock.
	 */
	public static class ChildSessionIDLockCount extends AbstractLockCount
	{
		/**
		 * Create a new instance.
		 */
		public ChildSessionIDLockCount()
		{
			super((s) -> s.getChildSessionID());
		}
	}
	
	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which considers all session tokens derived from the
	 * nearest common ancestor of the locking session tokens. The counting is done by its {@linkplain SessionToken#getChildSessionID() child session key}.
	 * <p>
	 * While the comparison, the {@linkplain SessionToken#getChildLevel() child level}, {@linkplain SessionToken#getChildSessionID() child session UUID} and {@linkplain SessionToken#getSessionID() session ID} 
	 * are regarded.
	 * </p>
	 */
	public static class UpwardSubtreeLockCount extends ChildSessionIDLockCount
	{
		/**
		 * Maps the session ID to the child UUIDs of all locking session tokens. It also 
		 * holds the nearest common ancestor/subtree root, which does not have to be a locking session token!
		 */
		private final Map<UUID , Pair<SessionToken, Collection<UUID>>> subSessions;

		
		/**
		 * Create a new instance.
		 */
		@SuppressWarnings("deprecation")
		public UpwardSubtreeLockCount()
		{
			// Per session ID this holds the subtree root and the child session IDs that hold
			// locks. The root is the nearest common ancestor of all lockers and need not be a
			// locker itself.
			subSessions = new HashMap<>();
		}
		
		@Override
		public synchronized boolean hasLock(SessionToken session)
		{
			boolean ret = false;
			
			UUID tlId = session.getSessionID();
			
			if (subSessions.containsKey(tlId))
			{
				// Check if the session token is derived from the ancestor 
				Pair<SessionToken, Collection<UUID>> pair = subSessions.get(tlId);
				
				// Any token at or below the root's level that descends from the root is locked,
				// even one that never locked. With a level 1 root, a level 3 token is covered when
				// its level 1 ancestor has the root's child ID.
				int rootLevel = pair.getFirst().getChildLevel();
				
				// level comparison first
				ret = (rootLevel <= session.getChildLevel() &&
					   // then ancestor
					   SessionLock.isAncestorOf(pair.getFirst().getChildSessionID(), rootLevel, session));
			}
			
			return ret;
		}
		
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			UUID tlId = session.getSessionID();
			UUID currentId = session.getChildSessionID();
			int currentLevel = session.getChildLevel();
			
			Collection<UUID> idColl;
			if (subSessions.containsKey(tlId))
			{
				Pair<SessionToken, Collection<UUID>> pair = subSessions.get(tlId);
				
				// find ancestor for all current and new session
				
				// the ideal root to start our search
				UUID rootId = pair.getFirst().getChildSessionID();
				int rootLevel = pair.getFirst().getChildLevel();
				
				idColl = pair.getSecond();
				
				// possible new ancestor/root
				SessionToken newRoot = null;
				
				// the root itself does not change the root
				if (!currentId.equals(rootId))
				{
					// check if the new session token is derived from the root
					if (rootLevel < currentLevel)
					{
						// A deeper token already under the root leaves the root unchanged.
						// Otherwise the root widens to the nearest common ancestor.
						if (!SessionLock.isAncestorOf(rootId, rootLevel, session))
						{
							newRoot = SessionLock.getNearestCommonAncestor(pair.getFirst(), session);
						}
					}
					// find nearest common ancestor between the already stored
					else
					{
						// At the same or a higher level, the new token is passed as the shallower
						// argument.
						newRoot = SessionLock.getNearestCommonAncestor(session, pair.getFirst());
					}
					
					// A null result, meaning no common ancestor, keeps the old root.
					if (newRoot != null)
					{
						pair = new Pair<SessionToken, Collection<UUID>>(newRoot, idColl);
						subSessions.put(tlId, pair);
					}
				}
			}
			else
			{
				idColl = new HashSet<>();
				subSessions.put(tlId, new Pair<SessionToken, Collection<UUID>>(session, idColl));
			}
			
			// add the session id itself to the hash set
			idColl.add(currentId);
			
			// Counting is delegated per child session ID, after the ID has been added to idColl.
			return super.increaseAndGetLockCount(session);
		}
		
		
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			
			UUID tlId = session.getSessionID();
			UUID currentId = session.getChildSessionID();
			
			if (subSessions.containsKey(tlId))
			{
				Collection<UUID> idColl = subSessions.get(tlId).getSecond();
				
				if (idColl.contains(currentId))
				{
					// Only child session IDs recorded here are released. Others return
					// Integer.MIN_VALUE without touching the count.
					ret = super.decreaseAndGetLockCount(session);
					
					if (ret <= 0)
					{
						// The root is never narrowed when lockers leave. It is dropped only
						// together with the last child session ID.
						idColl.remove(currentId);
						
						if (idColl.isEmpty())
						{
							subSessions.remove(tlId);
						}
					}
				}
			}
			
			return ret;
		}
	}
	
	/**
	 * 
	 * Implementation of {@linkplain LockCountManager}, which considers the locking session tokens and all
	 * session tokens derived from the subtree roots. The counting is done by its {@linkplain SessionToken#getChildSessionID() child session key}.
	 * <p>
	 * While the comparison, the {@linkplain SessionToken#getChildLevel() child level}, {@linkplain SessionToken#getChildSessionID() child session UUID} and {@linkplain SessionToken#getSessionID() session ID} 
	 * are regarded.
	 * </p>
	 */
	public static class DownwardSubtreeLockCount extends ChildSessionIDLockCount
	{
		/**
		 * Maps the session ID to the subtree roots and the child UUIDs of all locking session tokens.
		 */
		private final Map<UUID, Pair<Collection<SessionToken>, Collection<UUID>>> subtrees;

		
		/**
		 * Create a new instance.
		 */
		@SuppressWarnings("deprecation")
		public DownwardSubtreeLockCount()
		{
			// Per session ID this holds the tokens acting as subtree roots and the child session
			// IDs that hold locks.
			subtrees = new HashMap<>();
		}
		
		@Override
		public synchronized boolean hasLock(SessionToken session)
		{
			boolean ret = false;
			
			UUID tlId = session.getSessionID();
			UUID currentId = session.getChildSessionID();
			int currentLevel = session.getChildLevel();
			
			if (subtrees.containsKey(tlId))
			{
				// Check if the session token is derived from the ancestor 
				Pair<Collection<SessionToken>, Collection<UUID>> pair = subtrees.get(tlId);
				
				// check if set contains the UUID
				try (Stream<UUID> stream = pair.getSecond().stream())
				{
					// A locker's own child session ID is locked regardless of the roots.
					ret = stream.anyMatch(u -> currentId.equals(u));
				}
				
				if (!ret)
				{
					for (SessionToken root : pair.getFirst())
					{
						// Any root at or above the token's level from which the token descends
						// covers it.
						UUID rootId = root.getChildSessionID();
						int rootLevel = root.getChildLevel();
						
						// level comparison first
						if (currentLevel >= rootLevel &&
							// then ancestor
							SessionLock.isAncestorOf(rootId, rootLevel, session))
						{
							ret = true;
							break;
						}
					}
				}
			}
			
			return ret;
		}
		
		@Override
		public synchronized int increaseAndGetLockCount(SessionToken session)
		{
			UUID tlId = session.getSessionID();
			UUID currentId = session.getChildSessionID();
			int currentLevel = session.getChildLevel();
			
			if (subtrees.containsKey(tlId))
			{
				Pair<Collection<SessionToken>, Collection<UUID>> pair = subtrees.get(tlId);
				
				// find ancestor for all current and new session
				
				// the ideal root to start our search
				Collection<SessionToken> roots = pair.getFirst();
				Collection<UUID> idColl = pair.getSecond();
				
				// whether the new session token becomes a new root
				boolean newRoot = true;
				// check if the new session token might be a parent of a session token
				for (SessionToken root : roots)
				{
					UUID rootId = root.getChildSessionID();
					int rootLevel = root.getChildLevel();
					
					// new == root OR new is ancestor of root
					if (currentLevel <= rootLevel)
					{
						// new session token is not a top root
						if (SessionLock.isAncestorOf(currentId, currentLevel, root))
						{
							newRoot = false;
							break;
						}
					}
					// new is descendant 
					else 
					{
						// root is an ancestor of the new session token
						if (SessionLock.isAncestorOf(rootId, rootLevel, session))
						{
							// replace the old root by the new session token
							roots.remove(root);
							// Removing inside the for-each is safe only because the break follows
							// at once, so the iterator never advances after the change.
							break;
						}
					}
				}
				// add new root
				if (newRoot)
				{
					roots.add(session);
				}
				
				// add current child session id
				idColl.add(currentId);
			}
			else
			{
				Collection<SessionToken> roots = new HashSet<>();
				roots.add(session);
				Collection<UUID> idColl = new HashSet<>();
				idColl.add(currentId);
				subtrees.put(tlId, new Pair<Collection<SessionToken>, Collection<UUID>>(roots, idColl));
			}
			
			return super.increaseAndGetLockCount(session);
		}
		
		
		@Override
		public synchronized int decreaseAndGetLockCount(SessionToken session)
		{
			int ret = Integer.MIN_VALUE;
			
			UUID tlId = session.getSessionID();
			UUID childId = session.getChildSessionID();
			
			if (subtrees.containsKey(tlId))
			{
				Pair<Collection<SessionToken>, Collection<UUID>> pair = subtrees.get(tlId);
				Collection<SessionToken> roots = pair.getFirst();
				Collection<UUID> idColl = pair.getSecond();
				
				if (idColl.contains(childId))
				{
					// Only recorded child session IDs are released. Others return
					// Integer.MIN_VALUE without touching the count.
					ret = super.decreaseAndGetLockCount(session);
					
					if (ret <= 0)
					{
						idColl.remove(childId);
						
						if (idColl.isEmpty())
						{
							subtrees.remove(tlId);
						}
						else
						{
							boolean newRoot = false;
							// remove the session token from the roots
							for (SessionToken root : roots)
							{
								UUID rootId = root.getChildSessionID();
								
								// remove session token
								if (childId.equals(rootId))
								{
									// The break right after the removal ends the iteration before
									// the collection is read again.
									roots.remove(root);
									newRoot = true;
									break;
								}
							}
							
							// a possible sub root exists
							if (newRoot)
							{
								// find the nearest parent, which is still in our id collection
								
								// true if the session token is tree root of one of sub-branches 
								newRoot = false;
								
								// Walk up from the released token to the nearest ancestor whose
								// child session ID still holds a lock. The walk also stops at a
								// token whose child session ID equals the session ID.
								SessionToken possibleRoot = session;
								
								do
								{
									if (idColl.contains(possibleRoot.getChildSessionID()))
									{
										newRoot = true;
										break;
									}
									else
									{
										possibleRoot = possibleRoot.getParentSession();
									}
								}
								// stop at the main session
								while (!tlId.equals(possibleRoot.getChildSessionID()));
								
								// the main session itself may still hold a lock
								if (!newRoot && idColl.contains(possibleRoot.getChildSessionID()))
								{
									newRoot = true;
								}
								
								if (newRoot)
								{
									UUID prId = possibleRoot.getChildSessionID();
									// The candidate becomes a root only if no existing root
									// descends from it. isAncestorOf is called without a level
									// check here.
									int prLevel = possibleRoot.getChildLevel();
									
									// new root IS NOT an ancestor of all existing roots, but one of the roots can be an ancestor of the new root
									try (Stream<SessionToken> stream = roots.stream())
									{
										// use SessionLock::isAncestorOf to omit level comparison
										newRoot = !stream.anyMatch(s -> SessionLock.isAncestorOf(prId, prLevel, s));
									}
								}
								if (newRoot)
								{
									roots.add(possibleRoot);
								}
							}
						}
					}
				}
			}
			
			return ret;
		}
	}
	
	
	/**
	 * Checks, if a {@link SessionToken} is a child of another {@link SessionToken}, 
	 * is related to the 
	 * {@linkplain SessionToken#getChildLevel() child level}
	 * and the given <b><u>ancestor</u></b>'s child UUID.
	 * 
	 * @param ancestorId
	 * 		the ancestor's child id
	 * @param ancestorLevel
	 * 		the ancestor's child level
	 * @param session
	 * 		contains a complete hierarchy of session tokens 
	 * 
	 * @return
	 * 		{@code true}, if the given {@link SessionToken} is derived from an {@link SessionToken} 
	 * with the given child UUID, otherwise {@code false} 
	 * 
	 */
	protected static boolean isAncestorOf(UUID ancestorId, int ancestorLevel, SessionToken session)
	{
		SessionToken parent = session;
		// Walk up only while the token is deeper than ancestorLevel. A token at or above that
		// level is compared as it is, so callers check the level first when that matters.
		while (ancestorLevel < parent.getChildLevel())
		{
			parent = parent.getParentSession();
		}
		
		// This compares the child session ID only. The session ID is never compared here, so
		// callers look up by session ID first.
		return ancestorId.equals(parent.getChildSessionID());
		
	}
	
	/**
	 * Estimates the nearest common ancestor between a maximum of two session tokens.
	 * 
	 * @param sessionToken1
	 * 		the first session token
	 * @param sessionToken2
	 * 		the second session token
	 * 	
	 * @return
	 * 		{@code null} if there is neither a common ancestor nor one of the session tokens
	 * 		in the execution path of the other.
	 * 		The complete hierarchy of the session tokens is crucial for this method.
	 */
	protected static SessionToken getNearestCommonAncestor(SessionToken sessionToken1, SessionToken sessionToken2)
	{
		SessionToken ret = null;
		// check children of greater level first
		if (sessionToken1.getChildLevel() <= sessionToken2.getChildLevel())
		{
			SessionToken first = sessionToken1;
			SessionToken second = sessionToken2;
			
			// mirror level
			while (second.getChildLevel() > first.getChildLevel())
			{
				second = second.getParentSession();
			}
			
			// level reached, need to compare session UUIDs to check, if we are finished
			while (first.getChildLevel() > 0 && !first.getChildSessionID().equals(second.getChildSessionID()))
			{
				first = first.getParentSession();
				second = second.getParentSession();
			}
			// still not equal - and we have reached the top level
			if (first.getChildLevel() <= 0 && !first.getChildSessionID().equals(second.getChildSessionID()))
			{
				// No equality.
			}
			// equality
			else
			{
				ret = first;
			}
		}
		else
		{
			ret = getNearestCommonAncestor(sessionToken2, sessionToken1);
		}
		return ret;
	}
	
	/**
	 * Create a new session lock.
	 * <p>
	 * If you want to provide an instance of {@link LockCountManager} intended to manage the write, use 
	 * {@link #SessionLock(LockCountManager, LockCountManager, LockNotification, Logger)}.
	 * 
	 * @param lockCountManager
	 *     to be used to store overall lock count for writing or both read and write in case of exclusive lock
	 * @param exclusive
	 *     set {@code true} to create an exclusive lock, {@code false} otherwise
	 * @param logger
	 *     a {@link Logger} to be used by the newly created instance
	 *     
     * @throws NoSuchMethodException
     *     if the class does not provide a 
     *     default constructor with no formal type parameters
     *     
     * @throws InstantiationException
     *     if the class contains an abstract method/type or is an
     *     {@code interface}
     *     
     * @throws IllegalAccessException
     *     if this {@link java.lang.reflect.Constructor} object is preventing Java
     *     Language access checks from overriding
     *     
     * @throws InvocationTargetException
     *     if the underlying constructor throws an exception
	 */
	public SessionLock(Class<? extends LockCountManager<SessionToken>> lockCountManager, boolean exclusive, Logger logger) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		super(lockCountManager, exclusive, logger);
	}
	
	/**
     * Create a new instance with {@link LockNotification} and of the type <tt>lockManager</tt> with
     * the <tt>exclusive</tt> flag set or not.
     * 
     * @param lockCountManager
     *     to be used to count lock counts for write and read
     * @param exclusive
     *     set {@code true} to create an exclusive lock, {@code false} otherwise
     * @param notification
     *     to be informed about lock request and release
     * @param logger
     *     a {@link Logger} to be used by the newly created instance
     *     
     * @throws NoSuchMethodException
     *     if the class does not provide a 
     *     default constructor with no formal type parameters
     *     
     * @throws InstantiationException
     *     if the class contains an abstract method/type or is an
     *     {@code interface}
     *     
     * @throws IllegalAccessException
     *     if this {@link java.lang.reflect.Constructor} object is preventing Java
     *     Language access checks from overriding
     *     
     * @throws InvocationTargetException
     *     if the underlying constructor throws an exception
     */
    public SessionLock(Class<? extends LockCountManager<SessionToken>> lockCountManager, boolean exclusive, LockNotification<SessionToken> notification,
    					Logger logger) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
    	super(lockCountManager, exclusive, notification, logger);
    }
    
    /**
     * Create a new instance without a lock count manager for reading.
     * 
     * @param writeLockCountManager
     *     to be used to store overall lock count for writing
     * @param logger
     *     a {@link Logger} to be used by the newly created instance
     */
    public SessionLock(LockCountManager<SessionToken> writeLockCountManager, Logger logger)
	{
		// Passes null as the read count manager.
		super(writeLockCountManager, null, logger);
	}
    
    /**
     * Create a new instance with {@link LockNotification} and without a lock count manager for reading.
     * 
     * @param writeLockCountManager
     *     to be used to store overall lock count for writing
     * @param notification
     *     to be informed about lock request and release
     * @param logger
     *     a {@link Logger} to be used by this instance
     */
    public SessionLock(LockCountManager<SessionToken> writeLockCountManager, LockNotification<SessionToken> notification, Logger logger)
	{
		super(writeLockCountManager, null, notification, logger);
	}

	/**
	 * Create a new instance.
	 * 
	 * @param writeLockCountManager
	 *     to be used to store overall lock count for writing
	 * @param readLockCountManager
	 *     to be used to store overall lock count for reading
	 * @param notification
	 *     to be informed about lock request and release
	 * @param logger
	 *     a {@link Logger} to be used by the newly created instance
	 */
	public SessionLock(LockCountManager<SessionToken> writeLockCountManager, LockCountManager<SessionToken> readLockCountManager, LockNotification<SessionToken> notification, Logger logger)
	{
		super(writeLockCountManager, readLockCountManager, notification, logger);
	}
}
