/*
 * Holds, in memory only, a list of client URI arrays for each agent, guarded by one read-write
 * lock. Adding and removing take the write lock, while lookups take the read lock and so may run
 * in parallel. Once an agent has an entry, it stays known even after its last array is removed,
 * unless that removal is marked longterm. Nothing outlives the object.
 */
package de.bellero.adept2.core.worklistmanager.storage.transientstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.worklistmanager.storage.ClientStorage;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * TransientClientStorage implements the ClientStorage-strategy without persistence by holding a data
 * structure in memory.
 */
public class TransientClientStorage implements ClientStorage
{
	protected final Logger logger = LoggerTools.getLogger(this);
	
	/**
	 * Maps worklist providers to client locations.
	 */
	protected final Map<QualifiedAgent, List<URI[]>> agentToClients;


	/**
	 * The HashMap and its ArrayLists have no synchronization of their own, so every access goes
	 * through this lock.
	 */
	protected final ReentrantReadWriteLock clientsLock;
	
	/**
	 * Constructor
	 */
	protected TransientClientStorage()
	{
		this.clientsLock = new ReentrantReadWriteLock();
		this.agentToClients = new HashMap<QualifiedAgent, List<URI[]>>();
	}


	@Override
	public void addClientURIsToAgent(QualifiedAgent agent, URI[] clientURIs) throws DataSourceException
	{
		// Null arrays are rejected before the lock is taken; an empty array is accepted.
		if (clientURIs == null)
		{
			throw new IllegalArgumentException();
		}

		this.clientsLock.writeLock().lock();
		try
		{
			List<URI[]> clients = this.agentToClients.get(agent);
			if (clients == null)
			{
				clients = new ArrayList<URI[]>();
				this.agentToClients.put(agent, clients);
			}
			// Adding an equal array twice stores it twice; each removal call takes out one copy.
			clients.add(clientURIs);
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}


	@Override
	public boolean removeClientURIsFromAgent(QualifiedAgent agent, URI[] clientURIs, boolean longterm)
			throws DataSourceException
	{
		if (clientURIs == null)
		{
			throw new IllegalArgumentException();
		}

		this.clientsLock.writeLock().lock();
		try
		{
			List<URI[]> clients = this.agentToClients.get(agent);
			if (clients == null)
			{
				// no client locations stored, so removal is not possible.
				return false;
			}

			Iterator<URI[]> iter = clients.iterator();
			while (iter.hasNext())
			{
				URI[] currentClientURIs = iter.next();
				// Compares element by element, so another array instance with the same URIs in the
				// same order matches: {a,b} matches {a,b} but not {b,a}.
				if (Arrays.equals(currentClientURIs, clientURIs))
				{
					iter.remove();
					// Only the first match is removed.
					break;
				}
			}

			// Without longterm the empty list stays, so isUserKnown still returns true for the
			// agent.
			if (clients.size() == 0 && longterm)
			{
				this.agentToClients.remove(agent);
			}

			// Reports whether arrays remain, not whether one was removed; removing an agent's only
			// array returns false.
			return clients.size() > 0;
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	@Override
	public boolean isUserKnown(QualifiedAgent agent) throws DataSourceException
	{
		boolean userKnown;
		this.clientsLock.readLock().lock();
		try
		{
			List<URI[]> clients = this.agentToClients.get(agent);
			// An agent with an empty list still counts as known.
			userKnown = clients != null;
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return userKnown;
	}
	
	@Override
	public List<URI[]> getClientURIs(QualifiedAgent agent) throws DataSourceException
	{
		this.clientsLock.readLock().lock();
		try
		{
			List<URI[]> clients = this.agentToClients.get(agent);
			if (clients == null)
			{
				return Collections.emptyList();
			}

			// The copy is taken under the read lock, so callers iterate without the lock; the
			// arrays inside are the same instances as in the store.
			return Collections.unmodifiableList(new ArrayList<URI[]>(clients));
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
	}

}
