/*
 * Wraps a worklist manager and forwards every WorklistManager call to it unchanged, including the
 * service lifecycle calls init, start and shutdown. The only added behaviour is logoffAll, which
 * logs off the agents of many client session factories in one pass. It reports failures through
 * the given log service's logger instead of throwing, so one failing agent does not keep the
 * others from being logged off.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Hands every call on to the worklist manager of the server and can, in addition, log off the
 * agents of several client session factories at once (used when the client disconnects).
 */
public class BulkLogoffWorklistManager implements WorklistManager
{
	/** The worklist manager all calls are handed on to. */
	protected final WorklistManager worklistManager;

	/** The client service whose logger reports failed log-offs. */
	protected final LogService service;

	/**
	 * Both arguments are stored as given and used by every call; neither is checked for null here.
	 */
	public BulkLogoffWorklistManager(WorklistManager worklistManager, LogService service)
	{
		this.worklistManager = worklistManager;
		this.service = service;
	}

	/**
	 * Logs the agent of each given factory off from its worklist. A failing log-off is logged and
	 * does not stop the others.
	 */
	public void logoffAll(ClientSessionFactory[] clientSessionFactories)
	{
		// The array itself must not be null; an empty array does nothing.
		for (ClientSessionFactory csf : clientSessionFactories)
		{
			// Null slots are skipped, so callers may pass an array with unused entries.
			if (csf == null)
				continue;
			try
			{
				// Each agent is logged off with the session token taken from its own factory.
				worklistManager.logoff(csf.getSessionToken());
			}
			catch (RuntimeException e)
			{
				// Only runtime exceptions are caught; they are logged at WARNING with the agent
				// and the loop goes on, whereas errors propagate and end the loop.
				service.getLogger().log(Level.WARNING, "Failed to log off agent '" + csf.getAuthenticatedAgent() + "' from the worklist manager.", e);
			}
		}
	}

	/**
	 * Logon and logoff are forwarded as they are; only logoffAll adds the per-agent error
	 * handling.
	 */
	@Override
	public UUID logon(SessionToken session)
	{
		return worklistManager.logon(session);
	}

	@Override
	public void logoff(SessionToken session)
	{
		worklistManager.logoff(session);
	}

	@Override
	public Map<String, String> getWorklistConfiguration(SessionToken session, UUID worklistID)
	{
		return worklistManager.getWorklistConfiguration(session, worklistID);
	}

	@Override
	public void setWorklistConfiguration(SessionToken session, UUID worklistID, Map<String, String> worklistConfiguration)
	{
		worklistManager.setWorklistConfiguration(session, worklistID, worklistConfiguration);
	}

	@Override
	public WorklistAdministration getAdministration()
	{
		return worklistManager.getAdministration();
	}

	@Override
	public DelegationManager getDelegationManager()
	{
		return worklistManager.getDelegationManager();
	}

	@Override
	public URI[] getOrgModelManager(SessionToken session)
	{
		return worklistManager.getOrgModelManager(session);
	}

	@Override
	public WorklistUpdateManager getWorklistUpdateManager()
	{
		return worklistManager.getWorklistUpdateManager();
	}

	@Override
	public Configuration getConfiguration(SessionToken session)
	{
		return worklistManager.getConfiguration(session);
	}

	@Override
	public String[] getStartupRequiredServices()
	{
		return worklistManager.getStartupRequiredServices();
	}

	@Override
	public String[] getRuntimeRequiredServices()
	{
		return worklistManager.getRuntimeRequiredServices();
	}

	@Override
	public URI[] getLocalUris()
	{
		return worklistManager.getLocalUris();
	}

	@Override
	public URI[] getURIs()
	{
		return worklistManager.getURIs();
	}

	/**
	 * The lifecycle calls go straight to the wrapped manager, so starting or shutting down this
	 * object starts or shuts down the wrapped one, and exceptions such as AbortServiceException
	 * reach the caller unchanged.
	 */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		worklistManager.init(localExportedUris, globalExportedUris);
	}

	@Override
	public void start() throws AbortServiceException
	{
		worklistManager.start();
	}

	@Override
	public void signalStart()
	{
		worklistManager.signalStart();
	}

	@Override
	public void preShutdown(boolean emergency)
	{
		worklistManager.preShutdown(emergency);
	}

	@Override
	public void signalShutdown(boolean emergency)
	{
		worklistManager.signalShutdown(emergency);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		worklistManager.shutdown(emergency);
	}

	@Override
	public long ping()
	{
		return worklistManager.ping();
	}

	@Override
	public SerialisablePair<String, String> getRelease()
	{
		return worklistManager.getRelease();
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		return worklistManager.getServiceInstanceName();
	}
}
