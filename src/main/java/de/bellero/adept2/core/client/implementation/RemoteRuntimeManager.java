/*
 * Caches the remote runtime manager an agent has been logged on at, per runtime manager instance
 * name and client session factory. getLoggedOnRemoteRuntimeManager looks the manager up in the
 * registry and logs the agent on only on the first request for that pair. disconnectAll later logs
 * every cached agent off and empties the cache, so a following request logs on again.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote runtime managers a client service uses for activities of configured GUI contexts
 * (<code>RemoteRuntimeManagerInstance.GUIContextID.&lt;id&gt;=&lt;instance&gt;</code>). Each agent is logged on at a
 * remote runtime manager on its first use and logged off by {@link #disconnectAll()}.
 */
public class RemoteRuntimeManager
{
	private static final Logger logger = LoggerTools.getLogger(RemoteRuntimeManager.class);

	protected final ClientService clientService;

	protected final Registry registry;

	/**
	 * The runtime managers the agents are logged on at, by simple instance name and client session factory.
	 */
	private final Map<String, Map<ClientSessionFactory, RuntimeManager>> loggedOn = new LinkedHashMap<String, Map<ClientSessionFactory, RuntimeManager>>();

	/**
	 * @param clientService
	 *            the client service using the remote runtime managers
	 * @param registry
	 *            the registry of the client service
	 */
	public RemoteRuntimeManager(ClientService clientService, Registry registry)
	{
		this.clientService = clientService;
		this.registry = registry;
	}

	/**
	 * Returns the runtime manager instance, logging the agent of the client session factory on at it if not done
	 * yet.
	 * 
	 * @param simpleName
	 *            the simple instance name of the runtime manager
	 * @param csf
	 *            the client session factory of the agent
	 * @return the runtime manager the agent is logged on at
	 * @throws ServiceNotKnownException
	 *             if the runtime manager is not available
	 */
	public synchronized RuntimeManager getLoggedOnRemoteRuntimeManager(String simpleName, ClientSessionFactory csf)
			throws ServiceNotKnownException
	{
		// Both map levels are created on demand; LinkedHashMap keeps the order in which agents
		// were logged on, and disconnectAll follows that order.
		Map<ClientSessionFactory, RuntimeManager> byAgent = loggedOn.get(simpleName);
		if (byAgent == null)
		{
			byAgent = new LinkedHashMap<ClientSessionFactory, RuntimeManager>();
			loggedOn.put(simpleName, byAgent);
		}

		RuntimeManager ret = byAgent.get(csf);
		if (ret == null)
		{
			// The session token is bound to the client service's URIs, and the same token is used
			// for the lookup and for the logon.
			SessionToken session = csf.getSessionToken(clientService.getURIs());
			String name = registry.getHierarchicalInstanceName("RuntimeManager", simpleName);
			ret = registry.getService(session, name, RuntimeManager.class);
			// The manager is cached only after logon returns; if the lookup or the logon throws,
			// nothing is stored and the next call tries again. Because this runs under the
			// method's lock, two callers never log the same agent on twice.
			ret.logon(session, csf);
			byAgent.put(csf, ret);
		}
		return ret;
	}

	/**
	 * Logs all agents off from the remote runtime managers.
	 */
	public void disconnectAll()
	{
		// Entries are copied and the cache is cleared under the lock, but the remote log-offs run
		// outside it, so getLoggedOnRemoteRuntimeManager is not blocked by them.
		List<Map.Entry<ClientSessionFactory, RuntimeManager>> all = new ArrayList<Map.Entry<ClientSessionFactory, RuntimeManager>>();
		synchronized (this)
		{
			for (Map<ClientSessionFactory, RuntimeManager> byAgent : loggedOn.values())
			{
				all.addAll(byAgent.entrySet());
			}
			loggedOn.clear();
		}

		for (Map.Entry<ClientSessionFactory, RuntimeManager> entry : all)
		{
			ClientSessionFactory csf = entry.getKey();
			try
			{
				SessionToken session = csf.getSessionToken(clientService.getURIs());
				entry.getValue().logoffAndTerminateActivities(session, csf.getAuthenticatedAgent().getQualifiedAgent(), true);
			}
			catch (RuntimeException re)
			{
				// A runtime exception from one log-off is logged and the remaining entries are
				// still logged off.
				logger.log(Level.WARNING, "Could not log off from a remote runtime manager.", re);
			}
		}
	}
}
