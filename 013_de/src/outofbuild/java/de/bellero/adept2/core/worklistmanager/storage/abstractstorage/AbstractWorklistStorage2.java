package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.locking.ObjectLockManager;

import java.lang.reflect.InvocationTargetException;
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
 * This is an abstract implementation of the {@link WorklistStorage} interface. It caches the worklist IDs, the
 * worklists of the agents and the client worklists, guards all accesses with a read-write lock and delegates the
 * storage itself to the abstract <code>_internal</code> methods.
 */
public abstract class AbstractWorklistStorage2 implements WorklistStorage {

	/** The logger for this class. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/** Lock for worklists related data. */
	private final ReentrantReadWriteLock worklistsLock;
	/** The lock manager for the worklists. */
	private final ObjectLockManager<UUID, SessionToken> lockManager;
	/** The time to wait in maximum to get the lock for a worklist. */
	private final long lockTimeout;

	/** Cache containing all worklist IDs. */
	private Set<UUID> worklistIDs;

	/** Cache containing for all {@link QualifiedAgent}s an {@link UUID} of their worklist. */
	private Map<QualifiedAgent, UUID> agentsWorklist;

	/**
	 * Cache mapping the worklist IDs to their updateable {@link ClientWorklist}s.
	 */
	private Map<UUID, Map<ClientWorklist, Long>> clientWorklists;

	/**
	 * Constructor.
	 * 
	 * @param lockTimeout
	 *            The timeout to wait for a lock on a worklist.
	 */
	public AbstractWorklistStorage2(long lockTimeout) {
		super();

		// The three caches are guarded by worklistsLock; storage itself is left to the _internal
		// methods of subclasses.
		this.worklistsLock = new ReentrantReadWriteLock();
		this.lockTimeout = lockTimeout;
		this.worklistIDs = new HashSet<>();
		this.agentsWorklist = new HashMap<>();
		this.clientWorklists = new HashMap<>();

		try {
			// Failure to create the lock manager is logged and rethrown as
			// InternalServiceException, so no instance is built without it.
			this.lockManager = new ObjectLockManager<>(SessionLock.SubsessionLockCount.class, SessionLock.class,
				"worklist manager worklist storage");
		} catch (InvocationTargetException ite) {
			String msg = "Can not instantiate object lock manager for synchronising storage of worklists. "
				+ "There were problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
	}

	/**
	 * Creates a new random worklist ID.
	 * 
	 * @return A new worklist ID.
	 */
	protected UUID getNextWorklistID() {
		return UUID.randomUUID();
	}

	/**
	 * Initialises the internal cache of the agents' worklist IDs and of all worklist IDs.
	 * 
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected void initWorklistIDcache() throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			// Replaces the agent cache with the persistent map. worklistIDs is only added to, so
			// IDs already present stay; several agents sharing one worklist ID yield a single
			// entry.
			agentsWorklist = getAgentAndWorklistIDs_internal();
			for (QualifiedAgent agent : agentsWorklist.keySet()) {
				worklistIDs.add(agentsWorklist.get(agent));
			}
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns all {@link QualifiedAgent}s that are mapped to a worklist/owner.
	 * 
	 * @return A {@link Set} of agents who are responsible for a worklist.
	 */
	@Override
	public final Set<QualifiedAgent> getQualifiedAgents() {
		worklistsLock.readLock().lock();
		try {
			// Copied under the read lock so callers can iterate without holding it.
			return new HashSet<>(agentsWorklist.keySet());
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public final UUID getWorklistID(QualifiedAgent agent) {
		worklistsLock.readLock().lock();
		try {
			UUID uuid = agentsWorklist.get(agent);
			return uuid;
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public final UUID[] getInternalWorklists() {
		// create a read only copy of the worklist ID set
		worklistsLock.readLock().lock();
		try {
			// Copied into an array while locked; the array does not follow later changes.
			return worklistIDs.toArray(new UUID[worklistIDs.size()]);
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public final InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(SessionToken session, UUID worklistID)
			throws DataSourceException {
		// The session lock is taken before reading, so on a timeout nothing is read.
		lockInternalWorklist(session, worklistID);
		return getInternalWorklistReadonly(worklistID);
	}

	@Override
	public final InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(UUID worklistID)
			throws DataSourceException {
		InternalWorklist<InternalWorklistItem> worklist;
		worklistsLock.readLock().lock();
		try {
			// Delegates to the persistence layer under the read lock; the result is whatever the
			// implementation returns for the ID.
			worklist = getInternalWorklist_internal(worklistID);
			return worklist;
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(QualifiedAgent agent, long revision,
			Map<String, String> userAttributes) throws DataSourceException {
		// The write lock spans the existence check and the creation, so two calls for the same
		// agent cannot both create a worklist.
		worklistsLock.writeLock().lock();
		InternalWorklist<InternalWorklistItem> worklist;
		try {
			// if the worklist exists then return it
			if (agentsWorklist.containsKey(agent)) {
				// An existing worklist is returned as is; revision and userAttributes are ignored
				// and no cache is touched.
				return getInternalWorklist_internal(agentsWorklist.get(agent));
			}

			// if the worklist does not exist then create and store it
			worklist = createInternalWorklist_internal(agent, revision, userAttributes);
			// update caches
			worklistIDs.add(worklist.getID());
			// Keyed by the agent of the created worklist, not the passed one. Unlike
			// updateInternalWorklist, the client worklist map below is cached without copying.
			agentsWorklist.put(worklist.getAgent(), worklist.getID());

			// update clientWorklist cache
			clientWorklists.put(worklist.getID(), worklist.getUpdateableClientWorklists());
		} finally {
			worklistsLock.writeLock().unlock();
		}

		return worklist;
	}

	@Override
	public void updateInternalWorklist(SessionToken session, InternalWorklist<InternalWorklistItem> worklist)
			throws DataSourceException, LockException {
		// The write lock is taken before the session-lock check, so no other cache change can
		// happen between check and write.
		worklistsLock.writeLock().lock();
		try {
			// check if lock exist
			if (!lockManager.hasLock(true, session, worklist.getID())) {
				String message = String.format("Session '%s' is not holiding any lock on worklist '%s'!", session,
					worklist.getID());
				logger.log(Level.SEVERE, message);
				// Only a session holding the lock on this worklist may update it; otherwise
				// nothing is written.
				throw new IllegalLockStateException(session, worklist.getID(), "InternalWorklistUpdate");
			}

			updateInternalWorklist_internal(worklist);
			// The data has to be copied to not corrupt the whole {@link WorklistStorage}.
			Map<ClientWorklist, Long> newClientWorklists = new HashMap<>(worklist.getUpdateableClientWorklists());
			// Reached only if the persistent update did not throw; otherwise the previous client
			// worklists stay cached.
			clientWorklists.put(worklist.getID(), newClientWorklists);
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public final void removeInternalWorklist(UUID worklistID) throws DataSourceException {
		// Persistence is removed first; if that throws, the caches still list the worklist.
		worklistsLock.writeLock().lock();
		try {
			// remove from persistency service
			removeInternalWorklist_internal(worklistID);

			// remove from Cache
			worklistIDs.remove(worklistID);
			clientWorklists.remove(worklistID);
			// Agents are collected first and removed in a second loop, since removing from the map
			// while iterating its key set throws ConcurrentModificationException. Every agent
			// mapped to this ID is removed.
			List<QualifiedAgent> agentsToRemove = new ArrayList<QualifiedAgent>();
			for (QualifiedAgent agent : agentsWorklist.keySet()) {
				if (agentsWorklist.get(agent).equals(worklistID)) {
					agentsToRemove.add(agent);
				}
			}
			for (QualifiedAgent agentToRemove : agentsToRemove) {
				agentsWorklist.remove(agentToRemove);
			}
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public final WorklistUpdateConfiguration getMailingClientWorklistConfig(UUID worklistID)
			throws DataSourceException {
		worklistsLock.readLock().lock();
		try {
			// Both config accessors only wrap the persistence calls in the lock; nothing is cached
			// here.
			return getMailingClientWorklistConfig_internal(worklistID);
		} finally {
			worklistsLock.readLock().unlock();
		}
	}

	@Override
	public void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration config)
			throws DataSourceException {
		worklistsLock.writeLock().lock();
		try {
			setMailingClientWorklistConfig_internal(worklistID, config);
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public Map<String, String> getWorklistConfiguration(UUID worklistID) throws DataSourceException {
		worklistsLock.readLock().lock();
		Map<String, String> result;
		try {
			// The map from the persistence layer is returned unchanged, not copied.
			result = getWorklistConfiguration_internal(worklistID);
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
			setWorklistConfiguration_internal(worklistID, worklistConfiguration);
		} finally {
			worklistsLock.writeLock().unlock();
		}
	}

	@Override
	public final void lockInternalWorklist(SessionToken session, UUID worklistID) {
		logger.fine(String.format("Session '%s' aquiring lock for worklist '%s'", session, worklistID));

		try {
			// If interrupted or on a timeout, an unchecked InvalidServiceStateException is thrown,
			// since the lock is not held.
			lockManager.getLockForObject(true, session, worklistID, lockTimeout);
		} catch (InterruptedException ie) {
			// Restore the interrupted state.
			Thread.currentThread().interrupt();
			throw new InvalidServiceStateException(String.format(
				"Interrupted while waiting to lock the internal worklist '%s' for session '%s'.", worklistID,
				session), ie);
		} catch (TimeoutException te) {
			String msg = String
					.format(
							"Got a timeout while waiting to lock the internal worklist '%s' for session '%s'. This is "
								+ "possibly a deadlock.",
							worklistID, session);
			throw new InvalidServiceStateException(msg, te);
		}
	}

	@Override
	public final void unlockInternalWorklist(SessionToken session, UUID worklistID) throws LockException {
		logger.fine(String.format("Session '%s' releasing lock for worklist '%s'", session, worklistID));
		lockManager.unlockObject(true, session, worklistID);
	}

	/**
	 * Returns the cached client worklists of the designated worklist or an empty map if there are none.
	 * 
	 * @param worklistID
	 *            An internal worklist ID.
	 * @return The cached client worklists of the worklist.
	 */
	protected Map<ClientWorklist, Long> getClientWorklists(UUID worklistID) {
		// For a known ID the cached map itself is returned, so changes reach the cache; the empty
		// map for an unknown ID is not stored.
		if (!clientWorklists.containsKey(worklistID)) {
			return new HashMap<>();
		}
		return clientWorklists.get(worklistID);
	}

	/*
	 * #################################################################
	 * 
	 * Methods to be implemented internally in the persistence layer
	 * 
	 * #################################################################
	 */

	/**
	 * Returns the worklist IDs of all {@link QualifiedAgent}s that are mapped to a worklist/owner.
	 * 
	 * @return A {@link Map} from the agents that are responsible for a worklist to the IDs of their worklists.
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract Map<QualifiedAgent, UUID> getAgentAndWorklistIDs_internal() throws DataSourceException;

	/*
	 * ##### READ OPERATIONS #####
	 */

	/**
	 * Returns the readonly internal worklist for the worklist ID.
	 * 
	 * @param worklistID
	 *            An internal worklist ID.
	 * @return The {@link InternalWorklist} to the worklist ID.
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract InternalWorklist<InternalWorklistItem> getInternalWorklist_internal(UUID worklistID)
			throws DataSourceException;

	/**
	 * returns the {@link WorklistUpdateConfiguration} of a worklist
	 * 
	 * @param worklistID
	 *            the {@link UUID} of a worklist
	 * @return the {@link WorklistUpdateConfiguration} of a worklist
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract WorklistUpdateConfiguration getMailingClientWorklistConfig_internal(UUID worklistID)
			throws DataSourceException;

	/**
	 * Returns the configuration of a worklist; getWorklistConfiguration passes the result to
	 * callers unchanged.
	 */
	protected abstract Map<String, String> getWorklistConfiguration_internal(UUID worklistID)
			throws DataSourceException;

	/*
	 * ##### CREATE, UPDATE, DELETE OPERATIONS #####
	 */

	/**
	 * Creates a new {@link InternalWorklist} for a given qualified agent.
	 * 
	 * @param agent
	 *            A qualified agent.
	 * @param revision
	 *            The revision of the worklist.
	 * @param userAttributes
	 *            User attributes for the worklist.
	 * @return The created {@link InternalWorklist}.
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract InternalWorklist<InternalWorklistItem> createInternalWorklist_internal(QualifiedAgent agent,
			long revision, Map<String, String> userAttributes) throws DataSourceException;

	/**
	 * Updates an existing {@link InternalWorklist}.
	 * 
	 * @param worklist
	 *            An internal worklists to update.
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract void updateInternalWorklist_internal(InternalWorklist<InternalWorklistItem> worklist)
			throws DataSourceException;

	/**
	 * Removes {@link InternalWorklist} for the worklist ID.
	 * 
	 * @param worklistID
	 *            An internal worklist ID.
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract void removeInternalWorklist_internal(UUID worklistID) throws DataSourceException;

	/**
	 * updates the {@link WorklistUpdateConfiguration} of a worklist.
	 * 
	 * @param worklistID
	 *            The {@link UUID} of a worklist.
	 * @param config
	 *            The new {@link WorklistUpdateConfiguration}.
	 * @throws DataSourceException
	 *             Thrown if something went wrong in accessing the persistency service.
	 */
	protected abstract void setMailingClientWorklistConfig_internal(UUID worklistID,
			WorklistUpdateConfiguration config) throws DataSourceException;

	/**
	 * Stores the configuration of a worklist; called under the write lock, and a null map is
	 * passed through as is.
	 */
	protected abstract void setWorklistConfiguration_internal(UUID worklistID,
			Map<String, String> worklistConfiguration) throws DataSourceException;

}
