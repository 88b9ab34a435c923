/*
 * Serves client requests about worklists. Every public operation brackets its work with
 * wlm.sessionActive and wlm.sessionFinished, the latter in a finally block. Changes take the
 * internal worklist or item lock, write to storage, unlock in finally, and only then notify
 * clients asynchronously. A null worklist ID stands for the worklist of the session's top-level
 * agent. Storage and lock failures mostly become InternalServiceException, but a few methods log
 * them and return false or null instead. An absence is stored in the agent's worklist and also
 * handed to the AvailabilityManager for scheduling.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklist;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultIndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultInternalWorklist;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of the {@link WorklistUpdateManager}: keeps the client worklists of the
 * agents up to date with the internal worklists of the worklist manager, stores the individual
 * settings of the work items and the absences of the agents.
 */
public class DefaultWorklistUpdateManager implements WorklistUpdateManager
{
	protected final AbstractWorklistManager wlm;

	protected final Logger logger;

	public DefaultWorklistUpdateManager(Configuration configuration, AbstractWorklistManager wlm)
	{
		// A null manager fails here, before the logger is fetched from it.
		ArgChecks.notNull(wlm, "wlm");
		this.wlm = wlm;
		this.logger = wlm.getClassSpecificJulLogger(DefaultWorklistUpdateManager.class);
	}

	private WorklistStorage storage()
	{
		// The storage is fetched from wlm on every call rather than cached.
		return wlm.getWorklistStorage();
	}

	private WorklistItemStorage itemStorage()
	{
		return wlm.getWorklistItemStorage();
	}

	/**
	 * @return the given worklist ID or, if null, the one of the agent of the session
	 */
	protected UUID resolveWorklistID(SessionToken token, UUID worklistID) throws DataSourceException
	{
		if (worklistID != null)
			return worklistID;
		QualifiedAgent agent = wlm.getTopLevelAgent(token);
		UUID ret = wlm.getWorklistID(agent);
		// This IllegalArgumentException is not in any catch list, so callers receive it unwrapped,
		// not as InternalServiceException.
		if (ret == null)
			throw new IllegalArgumentException(String.format("The agent '%s' is not known in the organisational model.", agent));
		return ret;
	}

	private InternalWorklist<InternalWorklistItem> readWorklist(UUID worklistID) throws DataSourceException
	{
		InternalWorklist<InternalWorklistItem> ret = storage().getInternalWorklistReadonly(worklistID);
		if (ret == null)
			throw new IllegalArgumentException(String.format("The worklist '%s' does not exist.", worklistID));
		return ret;
	}

	/**
	 * @return the source revision for an update: 0 (the full worklist) if the client worklist
	 *         stems from another initialisation of the internal worklist
	 */
	private static long sourceRevision(InternalWorklist<InternalWorklistItem> worklist, WorklistRevision revision)
	{
		// For example, a client at initialisation date 100 with update count 7 gets 7, so only
		// later changes are sent, as long as the worklist was initialised at 100. If the worklist
		// was reinitialised at 200, or no revision is given, the source revision is 0 and the full
		// list is sent.
		if (revision == null || revision.getInitialisationDate() != worklist.getRevision().getInitialisationDate())
			return 0L;
		return revision.getUpdateCount();
	}

	@Override
	public ClientWorklist createClientWorklist(SessionToken token, UUID id, WorklistUpdateConfiguration updateConfig,
		boolean doConfigOnly)
	{
		ArgChecks.notNull(token, "token");
		// a client worklist created without a configuration of its own is a pulled one
		if (updateConfig == null)
			updateConfig = wlm.getWorklistModelFactory().createPullWorklistConfiguration(null);
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = resolveWorklistID(token, id);
			long clientWorklistID;
			InternalWorklist<InternalWorklistItem> worklist = storage().getAndLockInternalWorklist(token, worklistID);
			if (worklist == null)
				throw new IllegalArgumentException(String.format("The worklist '%s' does not exist.", worklistID));
			try
			{
				// The ID is taken and the worklist stored back while the lock is held, so the
				// counter's state is persisted before another caller can read it.
				clientWorklistID = worklist.getNextClientWorklistId();
				storage().updateInternalWorklist(token, worklist);
			}
			finally
			{
				storage().unlockInternalWorklist(token, worklistID);
			}
			// The client worklist starts at update count 0 with the internal worklist's
			// initialisation date and its own copy of the user attributes.
			ClientWorklist ret = new DefaultClientWorklist(worklistID, clientWorklistID, worklist.getAgent(), updateConfig,
				worklist.getRevision().getInitialisationDate(), 0L, new HashMap<>(worklist.getUserAttributes()));
			if (!doConfigOnly)
			{
				// updateConfig is never null at this point, so the filter always comes from the
				// configuration.
				Filter filter = updateConfig == null ? null : updateConfig.getWorklistFilter();
				// Updates from revision 0 fill the client worklist with the full list.
				ret.updateWorklist(worklist.getUpdates(0L, filter));
			}
			return ret;
		}
		catch (DataSourceException | LockException | WorklistUpdateFailedException e)
		{
			// WorklistUpdateFailedException from filling the client worklist is wrapped the same
			// way.
			throw new InternalServiceException("Could not create the client worklist.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public ClientWorklist logonAndCreateClientWorklist(SessionToken token, WorklistUpdateConfiguration updateConfig,
		boolean doConfigOnly)
	{
		// Logon happens first; if creating the client worklist then fails, the agent stays logged
		// on.
		UUID worklistID = wlm.logon(token);
		return createClientWorklist(token, worklistID, updateConfig, doConfigOnly);
	}

	@Override
	public WorklistUpdate getWorklistUpdates(SessionToken token, UUID worklistId, WorklistRevision revision, Filter filter)
	{
		ArgChecks.notNull(token, "token");
		wlm.sessionActive(token);
		try
		{
			InternalWorklist<InternalWorklistItem> worklist = readWorklist(resolveWorklistID(token, worklistId));
			// The worklist is only read, without a lock.
			return worklist.getUpdates(sourceRevision(worklist, revision), filter);
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not read the worklist updates.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public IncrementalWorklistUpdate getWorklistUpdatesIncrementally(SessionToken token, UUID worklistId,
		WorklistRevision revision, Filter filter)
	{
		WorklistUpdate update = getWorklistUpdates(token, worklistId, revision, filter);
		// The full or partial update is wrapped for incremental transfer, using the alive times
		// held by wlm.
		return wlm.getWorklistModelFactory().createWorklistUpdateIncrementally(update, wlm.INITIAL_INCREMENTAL_ALIVE_TIME,
			wlm.INCREMENTAL_ALIVE_TIME_EXTENSION);
	}

	@Override
	public void addUpdateableClientWorklist(SessionToken token, ClientWorklist worklist)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(worklist, "worklist");
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = worklist.getID();
			InternalWorklist<InternalWorklistItem> iwl = storage().getAndLockInternalWorklist(token, worklistID);
			if (iwl == null)
				throw new IllegalArgumentException(String.format("The worklist '%s' does not exist.", worklistID));
			try
			{
				// Registration is stored under the lock; the client is notified after unlocking.
				iwl.addUpdateableClientWorklist(worklist);
				storage().updateInternalWorklist(token, iwl);
			}
			finally
			{
				storage().unlockInternalWorklist(token, worklistID);
			}
			// brings the client worklist up to date with the changes since its revision
			wlm.asyncNotifyClientAboutUpdate(iwl, worklist);
		}
		catch (DataSourceException | LockException e)
		{
			throw new InternalServiceException("Could not register the client worklist for updates.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public void removeUpdateableClientWorklist(SessionToken token, ClientWorklist worklist)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(worklist, "worklist");
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = worklist.getID();
			InternalWorklist<InternalWorklistItem> iwl = storage().getAndLockInternalWorklist(token, worklistID);
			// A missing worklist is silently ignored, whereas adding to one throws.
			if (iwl == null)
				return;
			try
			{
				iwl.removeUpdateableClientWorklist(worklist.getClientWorklistId());
				storage().updateInternalWorklist(token, iwl);
			}
			finally
			{
				storage().unlockInternalWorklist(token, worklistID);
			}
		}
		catch (DataSourceException | LockException e)
		{
			throw new InternalServiceException("Could not deregister the client worklist from updates.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public boolean isRegisteredForUpdates(SessionToken token, UUID worklistId, long notificationId)
	{
		ArgChecks.notNull(token, "token");
		wlm.sessionActive(token);
		try
		{
			InternalWorklist<InternalWorklistItem> worklist = storage().getInternalWorklistReadonly(
				resolveWorklistID(token, worklistId));
			// The notification ID is matched against the keys of the registered client worklists.
			// A missing worklist gives false.
			return worklist != null && worklist.getUpdateableClientWorklists().containsKey(notificationId);
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not read the worklist.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public void rejectWorklistItem(SessionToken token, UUID worklistId, UUID itemId)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(itemId, "itemId");
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = resolveWorklistID(token, worklistId);
			// The item is only read here, without a lock; a missing item is rejected as an illegal
			// argument.
			InternalWorklistItem item = itemStorage().getInternalWorklistItemReadonly(itemId);
			if (item == null)
				throw new IllegalArgumentException(String.format("The worklist item '%s' does not exist.", itemId));
			// the item leaves this worklist (with its grouping item if it was the last of its group)
			wlm.removeItemFromWorklistInclGroupItem(token, item, worklistID);
			// The worklist is read again after the removal, so the clients are told about the new
			// state.
			InternalWorklist<InternalWorklistItem> worklist = storage().getInternalWorklistReadonly(worklistID);
			if (worklist != null)
				wlm.asyncNotifyClientsAboutUpdate(worklist);
		}
		catch (DataSourceException | LockException e)
		{
			throw new InternalServiceException("Could not reject the worklist item.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public boolean updateIndividualSettings(SessionToken token, ClientWorklistItem item)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(item, "item");
		wlm.sessionActive(token);
		try
		{
			UUID itemID = item.getID();
			InternalWorklistItem internal = itemStorage().getAndLockInternalWorklistItem(token, itemID);
			if (internal == null)
				return false;
			try
			{
				// The settings are built from the client's item, including its worklist ID, so
				// they are stored for that worklist.
				internal.updateIndividualWorklistItemSettings(new DefaultIndividualWorklistItemSettings(item.getWorklistID(),
					item.getIndividualTitle(), item.getIndividualDescription(), item.getIndividualEscalationDate(),
					item.getIndividualDueDate(), item.getIndividualEscalationHandlingProcedureID(),
					item.getIndividualPriority(), item.getResubmissionDate(), item.getIndividualSupportedPlugins(),
					item.getIndividualPluginDatas(), item.getIndividualUserAttributes()));
				itemStorage().updateInternalWorklistItem(token, internal);
			}
			finally
			{
				itemStorage().unlockInternalWorklistItem(token, itemID);
			}
			// The updated item is put into the worklist object read here before the clients are
			// notified; that object is not written back to storage in this method.
			InternalWorklist<InternalWorklistItem> worklist = storage().getInternalWorklistReadonly(item.getWorklistID());
			if (worklist != null)
			{
				worklist.updateWorklistItem(internal);
				wlm.asyncNotifyClientsAboutUpdate(worklist);
			}
			return true;
		}
		catch (DataSourceException | LockException e)
		{
			logger.log(Level.WARNING, String.format("Could not update the individual settings of item '%s'.", item.getID()), e);
			// Failures are logged and reported as false, which is also the result when the item
			// does not exist.
			return false;
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	/**
	 * The item ID is that of the worklist item whose attached data is requested.
	 */
	@Override
	public ParameterDataContext getAttachedDataContext(SessionToken token, UUID worklistId)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(worklistId, "worklistId");
		wlm.sessionActive(token);
		try
		{
			InternalWorklistItem item = itemStorage().getInternalWorklistItemReadonly(worklistId);
			// null when no item has that ID.
			return item == null ? null : item.getAttachedDataContext();
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not read the attached data of the worklist item.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public Collection<ResourceInstance> getAttachedResources(SessionToken token, UUID itemId)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(itemId, "itemId");
		wlm.sessionActive(token);
		try
		{
			// every item is distributed with the same resource instances (see AbstractWorklistManager)
			return new ArrayList<>(wlm.resInsts);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public void setMailNotification(SessionToken token, RichAgent agent, boolean enable, WorklistUpdateConfiguration config)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(agent, "agent");
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = wlm.getWorklistID(agent.getQualifiedAgent());
			if (worklistID == null)
				throw new IllegalArgumentException(String.format("The agent '%s' is not known in the organisational model.",
					agent.getQualifiedAgent()));
			// An agent unknown to the storage is rejected above, before the mailing client
			// worklist is changed.
			wlm.addMailingClientWorklist(token, worklistID, enable, config, agent);
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not set the mail notification.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public WorklistUpdateConfiguration getMailNotificationInformation(SessionToken token, QualifiedAgent agent)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(agent, "agent");
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = storage().getWorklistID(agent);
			// null both when the agent has no worklist and, below, when reading fails.
			return worklistID == null ? null : storage().getMailingClientWorklistConfig(worklistID);
		}
		catch (DataSourceException e)
		{
			logger.log(Level.WARNING, String.format("Could not read the mail notification of '%s'.", agent), e);
			return null;
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public Set<QualifiedAgent> getPossibleAbsentees(SessionToken token)
	{
		ArgChecks.notNull(token, "token");
		wlm.sessionActive(token);
		try
		{
			// The agents are copied into a new set, so duplicates collapse.
			return new HashSet<>(storage().getQualifiedAgents());
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public RemoteIterator<List<QualifiedAgent>> getPossibleAbsenteesIterator(SessionToken token)
	{
		// The set is copied into a list for the iterator; the order of a HashSet is unspecified.
		return new MemoryBasedCopyingRemoteIterator<>(new ArrayList<>(getPossibleAbsentees(token)),
			wlm.INITIAL_INCREMENTAL_ALIVE_TIME, wlm.INCREMENTAL_ALIVE_TIME_EXTENSION, logger);
	}

	/**
	 * Stores the absence (from, to and substitution rule; 0/0/null for present) in the worklist of
	 * the agent.
	 */
	private void storeAbsence(SessionToken token, QualifiedAgent absentee, long fromTime, long toTime, String rule)
		throws DataSourceException, LockException
	{
		UUID worklistID = wlm.getWorklistID(absentee);
		if (worklistID == null)
			throw new IllegalArgumentException(String.format("The agent '%s' is not known in the organisational model.",
				absentee));
		InternalWorklist<InternalWorklistItem> worklist = storage().getAndLockInternalWorklist(token, worklistID);
		try
		{
			// The stored worklist is replaced by a new object that copies everything except the
			// absence fields, including the client worklist counter and update count, and puts in
			// the new rule and dates.
			InternalWorklist<InternalWorklistItem> changed = new DefaultInternalWorklist(wlm.getWorklistModelFactory(),
				worklistID, worklist.getNextClientWorklistId(), worklist.getAgent(), worklist.getRevision().getUpdateCount(),
				new ArrayList<>(worklist.getWorklistItemsFlat(true)), rule, fromTime, toTime,
				new HashMap<>(worklist.getUserAttributes()), worklist.getUpdateableClientWorklists());
			// The new worklist is written while the lock is still held, so no concurrent change is
			// overwritten.
			storage().updateInternalWorklist(token, changed);
		}
		finally
		{
			storage().unlockInternalWorklist(token, worklistID);
		}
	}

	@Override
	public void setAbsent(SessionToken token, QualifiedAgent absentee, long fromTime, long toTime, String fallbackRule)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(absentee, "absentee");
		wlm.sessionActive(token);
		try
		{
			// The absence is stored first and then scheduled, so a failed store schedules nothing.
			// For example, fromTime = now + 1 h and toTime = 0 make the begin task run in one hour
			// with an open end.
			storeAbsence(token, absentee, fromTime, toTime, fallbackRule);
			wlm.getAvailabilityManager().setAbsent(absentee, fromTime, toTime);
		}
		catch (DataSourceException | LockException e)
		{
			throw new InternalServiceException("Could not store the absence.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public void dropAbsence(SessionToken token, QualifiedAgent absentee)
	{
		// Dropping an absence does exactly what setPresent does.
		setPresent(token, absentee);
	}

	@Override
	public AbsenceInformation getAbsenceInformation(SessionToken token, QualifiedAgent absentee)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(absentee, "absentee");
		wlm.sessionActive(token);
		try
		{
			UUID worklistID = storage().getWorklistID(absentee);
			// An unknown agent or a missing worklist gives null.
			InternalWorklist<InternalWorklistItem> worklist = worklistID == null ? null
				: storage().getInternalWorklistReadonly(worklistID);
			if (worklist == null)
				return null;
			// The values are returned as stored; after setPresent they are 0, 0 and null.
			return new DefaultAbsenceInformation(absentee, worklist.getAbsenceFromDate(), worklist.getAbsenceToDate(),
				worklist.getSubstitutionRule());
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException("Could not read the absence.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	@Override
	public void setPresent(SessionToken token, QualifiedAgent absentee)
	{
		ArgChecks.notNull(token, "token");
		ArgChecks.notNull(absentee, "absentee");
		wlm.sessionActive(token);
		try
		{
			// The stored absence is reset first; the AvailabilityManager then cancels the pending
			// schedule and withdraws the substitutions at once.
			storeAbsence(token, absentee, 0L, 0L, null);
			wlm.getAvailabilityManager().setPresent(token, absentee);
		}
		catch (DataSourceException | LockException e)
		{
			throw new InternalServiceException("Could not reset the absence.", e);
		}
		finally
		{
			wlm.sessionFinished(token);
		}
	}

	/**
	 * The absence of an agent as stored in its worklist.
	 */
	protected static class DefaultAbsenceInformation implements AbsenceInformation
	{
		/**
		 * An immutable copy of the stored values, built in getAbsenceInformation.
		 */
		private final QualifiedAgent absentee;

		private final long fromDate;

		private final long toDate;

		private final String substitutionRule;

		protected DefaultAbsenceInformation(QualifiedAgent absentee, long fromDate, long toDate, String substitutionRule)
		{
			this.absentee = absentee;
			this.fromDate = fromDate;
			this.toDate = toDate;
			this.substitutionRule = substitutionRule;
		}

		@Override
		public long getFromDate()
		{
			return fromDate;
		}

		@Override
		public long getToDate()
		{
			return toDate;
		}

		@Override
		public QualifiedAgent getAbsentee()
		{
			return absentee;
		}

		@Override
		public String getSubstitutionRule()
		{
			return substitutionRule;
		}
	}
}
