/*
 * Worklist manager that builds on its database-backed parent and keeps a set of administrator
 * worklists, mapping each worklist ID to its agent, whose members are defined by a staff
 * assignment rule read from configuration. Init fills the set from every agent the rule resolves
 * to, logon adds an agent that is a member, and logoff removes it. Whenever the global worklist is
 * updated for an item change, each admin worklist already holding that item is updated too, and
 * its clients may be notified. All access to the set goes through userLock, with reads under the
 * read lock and changes under the write lock.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The AdminUserWorklistManager holds the administrator worklists.<br>
 * It can nearly be handled as a normal worklist but is always updated, e.g. item states or names of edited activities.
 */
@ConfigurationDescription(properties = {
	@Property(name = AdminUserWorklistManager.CFG_ADMINUSER_SAR, type = Property.Type.STRING, isRequired = true,
		description = "The staff assignment rule specifying the admin agents that should be notified about changes in "
			+ "their assigned worklist items independent from whether they have caused the item change. E. g. when a "
			+ "user starts an activity, the item remains in the corresponding admin worklist as running."), })
public class AdminUserWorklistManager extends DBWorklistManager
{
	// Configuration key of the required staff assignment rule; its value is kept in adminUserSAR.
	public static final String								CFG_ADMINUSER_SAR	= "AdminUserSAR";

	// Maps admin worklist IDs to their agents; it is a plain HashMap, so every read or write must
	// hold userLock.
	protected final Map<UUID, QualifiedAgent>				adminUsers			= new HashMap<UUID, QualifiedAgent>();
	protected final ReadWriteLock							userLock			= new ReentrantReadWriteLock();

	protected final String									adminUserSAR;

	/**
	 * Constructs a worklist managing service with a given configuration and a service registry.
	 *
	 * @param configuration
	 *            The configuration for the service.
	 * @param registry
	 *            The service registry to access other services.
	 * @throws ConfigurationException
	 *             If the given configuration lacks configuration keys.
	 */
	public AdminUserWorklistManager(Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry);

		// Read once here; the rule resolution in init and the membership check in logon both use
		// this string.
		adminUserSAR = configuration.getString(CFG_ADMINUSER_SAR);
	}


	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);

		try
		{
			userLock.writeLock().lock();
			try
			{
				// Resolves the rule with a new session and creates a worklist for each resulting
				// agent, so admins who never logged on still have one; the write lock is held for
				// the whole loop.
				for (QualifiedAgent agent : getOrgModelManager().getPolicyResolution().resolvePolicy(createSession(),
					adminUserSAR))
				{
					UUID id = createWorklistForAgent(agent);

					adminUsers.put(id, agent);
					String msg = "Added '%s' with worklistID '%s' to admin users during initialisation.";
					logger.fine(String.format(msg, agent, id));
				}
			}
			finally
			{
				userLock.writeLock().unlock();
			}
		}
		catch (PolicyResolutionException e)
		{
			String msg = "A PolicyResolutionException occurred while trying to resolve the policy '%s' to get the admin users.";
			msg = String.format(msg, adminUserSAR);
			// Failing to resolve the rule aborts service start-up instead of running without admin
			// worklists.
			throw new AbortServiceException(msg, e);
		}
		catch (DataSourceException e)
		{
			String msg = "A DataSourceException occurred while trying the to resolve the policy '%s' to get the admin users.";
			msg = String.format(msg, adminUserSAR);
			throw new AbortServiceException(msg, e);
		}
	}


	@Override
	protected boolean isSpecialWorklist(UUID id)
	{
		userLock.readLock().lock();
		boolean ret;
		try
		{
			// Admin worklists count as special in addition to whatever the parent treats as
			// special.
			ret = super.isSpecialWorklist(id) || adminUsers.containsKey(id);
		}
		finally
		{
			userLock.readLock().unlock();
		}
		return ret;
	}


	@Override
	public UUID logon(SessionToken session)
	{
		sessionActive(session);
		UUID id;
		try
		{
			QualifiedAgent agent = getTopLevelAgent(session);
			// The worklist is created outside userLock; only the membership check and the
			// insertion run under the write lock.
			id = createWorklistForAgent(agent);

			userLock.writeLock().lock();
			try
			{
				// The containsKey check skips the rule lookup for agents already registered; a
				// failed lookup makes isMember return false, so the agent is simply not added.
				if (!adminUsers.containsKey(id) && isMember(session, agent, adminUserSAR))
				{
					adminUsers.put(id, agent);
					String msg = "Added '%s' with worklistID '%s' to admin users during logon.";
					logger.fine(String.format(msg, agent, id));
				}
			}
			finally
			{
				userLock.writeLock().unlock();
			}
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not logon Agent!", e);
		}
		finally
		{
			sessionFinished(session);
		}
		return id;
	}

	@Override
	public void logoff(SessionToken session)
	{
		sessionActive(session);
		try
		{
			QualifiedAgent agent = getTopLevelAgent(session);
			// The write lock is taken before the ID lookup, so the admin map cannot change between
			// finding the ID and removing it.
			userLock.writeLock().lock();
			try
			{
				UUID id = getWorklistID(agent);
				if (id == null)// no worklist ID known, look up the agent among the admin users
				{
					for (Map.Entry<UUID, QualifiedAgent> entry : adminUsers.entrySet())
					{
						if (agent.equals(entry.getValue()))
						{
							id = entry.getKey();
							break;
						}
					}
				}
				if (id != null && adminUsers.containsKey(id))
				{
					adminUsers.remove(id);
					if (logger.isLoggable(Level.FINE))
					{
						String msg = "Remove '%s' with worklistID '%s' from admin users during logoff.";
						logger.fine(String.format(msg, agent, id));
					}
				}
			}
			catch (DataSourceException e)
			{
				throw new InternalServiceException("Could not logoff Agent!", e);
			}
			finally
			{
				userLock.writeLock().unlock();
			}
			// Parent logoff runs after the write lock is released, so userLock is not held during
			// it.
			super.logoff(session);
		}
		finally
		{
			sessionFinished(session);
		}
	}


	private boolean isMember(SessionToken session, QualifiedAgent agent, String orgPolicy)
	{
		// Any resolution or data source error is logged as a warning and yields false, treating
		// the agent as a non-member.
		boolean ret = false;
		try
		{
			ret = getOrgModelManager().getPolicyResolution().isMember(session, agent.getOrgPositionID(),
				agent.getAgentUserName(), orgPolicy);
		}
		catch (PolicyResolutionException e)
		{
			String msg = "A PolicyResolutionException occurred while trying the check, whether the agent '%s' is a member of the policy '%s'";
			logger.log(Level.WARNING, String.format(msg, agent, orgPolicy), e);
		}
		catch (DataSourceException e)
		{
			String msg = "A DataSourceException occurred while trying the check, whether the agent '%s' is a member of the policy '%s'";
			logger.log(Level.WARNING, String.format(msg, agent, orgPolicy), e);
		}
		return ret;
	}

	/**
	 * Updates the global worklist and all admin worklists for the given item change.
	 *
	 * @param notify
	 *            If <code>true</code>, the clients of the admin worklists will be notified about the update.
	 */
	@Override
	protected void updateAndNotifyGlobalWorklist(SessionToken session, InternalWorklistItem item, boolean forceUpdate, boolean notify)
		throws DataSourceException, LockException
	{
		// The parent updates the global worklist first; the admin worklists are then brought into
		// line with the same item.
		super.updateAndNotifyGlobalWorklist(session, item, forceUpdate, notify);

		// Missing worklists are removed under the write lock once the read lock is released.
		List<UUID> missing = new ArrayList<UUID>();
		userLock.readLock().lock();
		try
		{
			for (Iterator<UUID> iter = adminUsers.keySet().iterator(); iter.hasNext();)
			{
				UUID wlId = iter.next();
				InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(wlId);

				if (worklist != null)
				{
					// Only admin worklists that already hold the item are updated; the item is not
					// added to the others.
					if (worklist.getWorklistItem(item.getID()) != null)
					{
						updateItemAndGroup(session, item, item.isAboutToBeSuppressed(), wlId);
					}
					// When notify is set, clients are notified for every existing admin worklist,
					// including those not holding the item.
					if (notify) asyncNotifyClientsAboutUpdate(worklist);
				}
				else
				{
					if (logger.isLoggable(Level.WARNING))
					{
						String msg = "Updating admin worklist '%s' with item '%s' failed. The worklist does not exist. The corresponding agent is not in the organisational model or has never been logged on. Ignoring and removing admin worklist.";
						msg = String.format(msg, wlId, item);
						logger.warning(msg);
					}
					missing.add(wlId); // Should be removed anyway during logoff...
				}
			}
		}
		finally
		{
			userLock.readLock().unlock();
		}
		// A ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so the write
		// lock is taken only after the read lock is released; another thread may change the map in
		// between, which removeAll tolerates.
		if (!missing.isEmpty())
		{
			userLock.writeLock().lock();
			try
			{
				adminUsers.keySet().removeAll(missing);
			}
			finally
			{
				userLock.writeLock().unlock();
			}
		}
	}
}
