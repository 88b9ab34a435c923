package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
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
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an abstract implementation of the {@link WorklistStorage} interface. It keeps the worklists and their
 * configurations in maps which are guarded by a read-write lock.
 * 
 * @see AbstractWorklistItemStorage2 for methods related to {@link InternalWorklistItem}.
 */
public abstract class AbstractWorklistStorage implements WorklistStorage {

	/** The logger for this class. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/** Lock for worklists related data. */
	protected final ReentrantReadWriteLock worklistsLock;
	/** Map containing the mapping from worklist IDs to worklists. */
	protected final Map<UUID, InternalWorklist<InternalWorklistItem>> worklists;
	/** Map containing the mapping from agents to worklists IDs. */
	protected final Map<QualifiedAgent, UUID> worklistByAgent;
	/** Map containing the mapping from worklist IDs to mailing client agents. */
	protected final Map<UUID, WorklistUpdateConfiguration> mailingClientWorklists;
	/** Map containing the mapping from worklist IDs to their configurations. */
	protected final Map<UUID, Map<String, String>> worklistConfigurations;

	/** The lock manager for the worklists. */
	protected final ObjectLockManager<UUID, SessionToken> lockManager;
	/** The time to wait in maximum to get the lock for a worklist. */
	protected final long lockTimeout;

	/**
	 * Constructor.
	 * 
	 * @param lockTimeout
	 *            The timeout to wait for a lock on a worklist.
	 */
	public AbstractWorklistStorage(long lockTimeout) {
		super();

		// All four maps are plain HashMaps and share worklistsLock; every access to them must hold
		// its read or write lock.
		this.worklistsLock = new ReentrantReadWriteLock();
		this.worklists = new HashMap<>();
		this.worklistByAgent = new HashMap<>();
		this.mailingClientWorklists = new HashMap<>();
		this.worklistConfigurations = new HashMap<>();

		try {
			// The lock manager holds per-worklist session locks keyed by worklist ID, separate
			// from worklistsLock, which guards only the maps. If it cannot be created, the error
			// is logged and rethrown, so no instance exists without a lock manager.
			this.lockManager = new ObjectLockManager<>(SessionLock.SubsessionLockCount.class, SessionLock.class,
				"worklist manager worklist storage");
		} catch (InvocationTargetException ite) {
			String msg = "Can not instantiate object lock manager for synchronising storage of worklists. "
				+ "There were problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
		this.lockTimeout = lockTimeout;
	}

	/**
	 * Returns the {@link WorklistModelFactory} to use.
	 * 
	 * @return The {@link WorklistModelFactory} to use.
	 */
	protected abstract WorklistModelFactory getWorklistModelFactory();

	/**
	 * Creates a new random worklist ID.
	 * 
	 * @return a new worklist ID
	 */
	protected UUID getNextWorklistID() {
		// Random type-4 UUID; uniqueness is only probabilistic, since no check against existing
		// IDs is made.
		return UUID.randomUUID();
	}

	@Override
	public InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(SessionToken session, UUID worklistID)
			throws DataSourceException {
		// The session lock is taken before reading, so on a timeout an
		// InvalidServiceStateException is thrown and nothing is read.
		lockInternalWorklist(session, worklistID);
		return getInternalWorklistReadonly(worklistID);
	}

	@Override
	public void lockInternalWorklist(SessionToken session, UUID worklistID) {
		logger.fine(String.format("Session '%s' aquiring lock for worklist '%s'", session, worklistID));

		try {
			lockManager.getLockForObject(true, session, worklistID, lockTimeout);
		} catch (InterruptedException e) {
			// On interrupt the flag is set again and an exception is thrown, since the lock is not
			// held.
			Thread.currentThread().interrupt();
			throw new InvalidServiceStateException(String.format(
				"Interrupted while waiting to lock the internal worklist '%s' for session '%s'.", worklistID,
				session), e);
		} catch (TimeoutException te) {
			String msg = String
					.format(
							"Got a timeout while waiting to lock the internal worklist '%s' for session '%s'. This is "
								+ "possibly a deadlock.",
							worklistID, session);
			// A timeout becomes an unchecked InvalidServiceStateException instead of a declared
			// exception.
			throw new InvalidServiceStateException(msg, te);
		}
	}

	@Override
	public void unlockInternalWorklist(SessionToken session, UUID worklistID) throws LockException {
		logger.fine(String.format("Session '%s' releasing lock for worklist '%s'", session, worklistID));
		lockManager.unlockObject(true, session, worklistID);
	}

	@Override
	public UUID[] getInternalWorklists() {
		// create a read only copy of the worklist ID set
		worklistsLock.readLock().lock();
		try {
			Set<UUID> uuids = worklists.keySet();
			// keySet is a live view, so it is copied while the read lock is held; the array does
			// not follow later changes.
			return uuids.toArray(new UUID[uuids.size()]);
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(UUID worklistID)
			throws DataSourceException {
		InternalWorklist<InternalWorklistItem> worklist;
		worklistsLock.readLock().lock();
		try {
			// Returns the stored instance itself, not a copy, or null for an unknown ID.
			worklist = worklists.get(worklistID);
		} finally {
			worklistsLock.readLock().unlock();
		}

		return worklist;
	}

	@Override
	public void removeInternalWorklist(UUID worklistID) throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			InternalWorklist<InternalWorklistItem> worklist = worklists.remove(worklistID);
			// Unknown IDs are tolerated: the agent mapping is only removed if a worklist was
			// found, while both configurations are removed regardless.
			if (worklist != null) {
				worklistByAgent.remove(worklist.getAgent());
			}
			worklistConfigurations.remove(worklistID);
			mailingClientWorklists.remove(worklistID);
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public UUID getWorklistID(QualifiedAgent agent) {
		worklistsLock.readLock().lock();
		try {
			return worklistByAgent.get(agent);
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public Set<QualifiedAgent> getQualifiedAgents() {
		worklistsLock.readLock().lock();
		try {
			// Copied under the read lock so callers can iterate without holding it.
			return new HashSet<>(worklistByAgent.keySet());
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public WorklistUpdateConfiguration getMailingClientWorklistConfig(UUID worklistID) {
		worklistsLock.readLock().lock();
		try {
			return mailingClientWorklists.get(worklistID);
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration config)
			throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			// A null config removes the entry, so a later get returns null.
			if (config != null) {
				mailingClientWorklists.put(worklistID, config);
			} else {
				mailingClientWorklists.remove(worklistID);
			}
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public Map<String, String> getWorklistConfiguration(UUID worklistID) {
		// Always a fresh map: a copy of the stored configuration, or empty for an unknown ID.
		// Changing it does not affect the storage.
		Map<String, String> result = new HashMap<>();
		worklistsLock.readLock().lock();
		try {
			if (worklistConfigurations.containsKey(worklistID))
				result.putAll(worklistConfigurations.get(worklistID));
		} finally {
			worklistsLock.readLock().unlock();
		}
		return result;
	}

	@Override
	public void setWorklistConfiguration(UUID worklistID, Map<String, String> worklistConfiguration)
			throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			if (worklistConfiguration != null) {
				// Stored as a copy so later changes to the caller's map are not seen; null removes
				// the entry.
				worklistConfigurations.put(worklistID, new HashMap<>(worklistConfiguration));
			} else {
				worklistConfigurations.remove(worklistID);
			}
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}
}
