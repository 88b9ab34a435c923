/*
 * Runs one delayed escalation task per worklist item, kept in a map by item ID and guarded by a
 * lock on that map. A task is created or replaced when an item is added or its escalation date
 * changes, and cancelled when the item leaves its last worklist or is removed. When a task fires,
 * escalate rereads the item from storage and calls its escalation handling only if the stored date
 * still matches the scheduled one. The handling gets a Measures object whose item changes go
 * through changeItem, which locks, stores, notifies and then reschedules the item, so a new date
 * set by a measure takes effect at once.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Escalation manager of the {@link AbstractWorklistManager}: schedules each item at its escalation
 * date and then calls the item's escalation handling plug-in with the measures it may take.
 */
class DefaultEscalationManager implements EscalationManager
{
	private final AbstractWorklistManager worklistManager;

	private final Logger logger;

	private final ScheduledExecutorService scheduler;

	/** The scheduled escalations by item ID; access is synchronised on the map. */
	private final Map<UUID, Scheduled> scheduled = new HashMap<>();

	/** A scheduled escalation: the date it was scheduled for and its task. */
	private static final class Scheduled
	{
		/**
		 * Kept so that schedule can skip an unchanged date and escalate can tell a stale task from
		 * a current one.
		 */
		final long date;
		final ScheduledFuture<?> future;

		Scheduled(long date, ScheduledFuture<?> future)
		{
			this.date = date;
			this.future = future;
		}
	}

	DefaultEscalationManager(AbstractWorklistManager worklistManager)
	{
		this.worklistManager = worklistManager;
		this.logger = worklistManager.getClassSpecificJulLogger(DefaultEscalationManager.class);
		this.scheduler = ExecutorTools.createScheduledExecutor(1, "WorklistManager.EscalationScheduler", logger, true);
	}

	@Override
	public void worklistItemAdded(InternalWorklistItem worklistItem)
	{
		schedule(worklistItem);
	}

	@Override
	public void worklistItemAddedToWorklist(InternalWorklistItem worklistItem, InternalWorklist<InternalWorklistItem> worklist)
	{
		schedule(worklistItem);
	}

	@Override
	public void worklistItemRemovedFromWorklist(InternalWorklistItem worklistItem, InternalWorklist<InternalWorklistItem> worklist)
	{
		// The item stays scheduled as long as it is on any worklist.
		if (worklistItem.getWorklistIDs().length == 0)
			cancel(worklistItem.getID());
	}

	@Override
	public void worklistItemRemoved(InternalWorklistItem worklistItem)
	{
		cancel(worklistItem.getID());
	}

	@Override
	public void shutdown()
	{
		// shutdownNow drops waiting tasks and interrupts running ones; schedule checks isShutdown,
		// so no entries are added after the map is cleared.
		scheduler.shutdownNow();
		synchronized (scheduled)
		{
			scheduled.clear();
		}
	}

	/**
	 * Schedules the escalation of the item at its escalation date, if it has an escalation date
	 * and handling and isn't scheduled for that date already.
	 */
	private void schedule(InternalWorklistItem item)
	{
		final UUID itemId = item.getID();
		final long date = item.getEscalationDate();
		String handlingId = item.getEscalationHandlingProcedureID();
		synchronized (scheduled)
		{
			// Same date means the existing task stays: an item scheduled for 1000 and re-added
			// with 1000 returns here, while a change to 2000 cancels the old task without
			// interrupting it and replaces it.
			Scheduled old = scheduled.get(itemId);
			if (old != null)
			{
				if (old.date == date)
					return;
				old.future.cancel(false);
				scheduled.remove(itemId);
			}
			// The old entry is already gone at this point, so clearing the date or the handling ID
			// also unschedules the item.
			if (date <= 0 || handlingId == null || handlingId.isEmpty() || scheduler.isShutdown())
				return;
			// Date 5000 with now at 3000 gives a 2000 ms delay; an overdue date gives 0 and runs
			// at once.
			long delay = Math.max(0, date - System.currentTimeMillis());
			// The lambda captures the date, which escalate compares against both the map and the
			// stored item.
			ScheduledFuture<?> future = scheduler.schedule(() -> escalate(itemId, date), delay, TimeUnit.MILLISECONDS);
			scheduled.put(itemId, new Scheduled(date, future));
		}
	}

	private void cancel(UUID itemId)
	{
		synchronized (scheduled)
		{
			Scheduled old = scheduled.remove(itemId);
			if (old != null)
				old.future.cancel(false);
		}
	}

	/**
	 * Calls the escalation handling of the item, unless the item is gone or its escalation date
	 * changed in the meantime.
	 */
	private void escalate(UUID itemId, long date)
	{
		synchronized (scheduled)
		{
			// Removes the entry only if it still belongs to this run; an entry for a newer date
			// scheduled meanwhile is left in place.
			Scheduled s = scheduled.get(itemId);
			if (s != null && s.date == date)
				scheduled.remove(itemId);
		}
		// The escalation runs under a session for the manager's own URIs, not a user's session.
		SessionToken session = worklistManager.getSessionFactory().getSessionToken(worklistManager.getURIs());
		try
		{
			InternalWorklistItem item = worklistManager.getWorklistItemStorage().getInternalWorklistItemReadonly(itemId);
			// The item is read without a lock; a missing item or a changed date means there is
			// nothing to escalate here.
			if (item == null || item.getEscalationDate() != date)
				return;
			String handlingId = item.getEscalationHandlingProcedureID();
			EscalationHandling handling = worklistManager.getEscalationHandling(handlingId);
			if (handling == null)
			{
				String msg = "The escalation handling '%s' of the worklist item '%s' could not be found; the item is not escalated.";
				logger.warning(String.format(msg, handlingId, itemId));
				return;
			}
			PolicyResolution policyResolution = worklistManager.getOrgModelManager().getPolicyResolution();
			// deadlineReached receives the scheduled date, which equals the stored one after the
			// check above.
			handling.deadlineReached(item, item.getStaffAssignmentRule(), date, new Measures(), session, policyResolution);
		}
		catch (DataSourceException | RuntimeException ex)
		{
			// Failures are only logged, since nothing reads the task's future.
			String msg = "The escalation of the worklist item '%s' failed.";
			logger.log(Level.SEVERE, String.format(msg, itemId), ex);
		}
	}

	/**
	 * Locks the item, applies the change, stores it, notifies the worklists and unlocks it.
	 */
	private void changeItem(SessionToken session, UUID itemId, Consumer<InternalWorklistItem> change)
	{
		WorklistItemStorage wis = worklistManager.getWorklistItemStorage();
		try
		{
			// The unlock in the finally also runs when the item is missing or the update fails, so
			// every lock taken here is released.
			InternalWorklistItem item = wis.getAndLockInternalWorklistItem(session, itemId);
			try
			{
				if (item == null)
					return;
				change.accept(item);
				wis.updateInternalWorklistItem(session, item);
				worklistManager.notifyWorklistsAboutUpdate(item, true, true);
				// Rescheduling after the store lets a measure that moves the escalation date
				// replace the pending task; it takes the map lock while the item lock is held.
				schedule(item);
			}
			finally
			{
				wis.unlockInternalWorklistItem(session, itemId);
			}
		}
		catch (DataSourceException | LockException ex)
		{
			// Storage and lock failures are logged and not passed to the handling; runtime
			// exceptions do reach it.
			String msg = "The escalation measure on the worklist item '%s' failed.";
			logger.log(Level.SEVERE, String.format(msg, itemId), ex);
		}
	}

	/**
	 * The measures an escalation handling may take, applied to the stored items.
	 */
	private class Measures implements EscalationHandling.EscalationMeasures
	{
		@Override
		public void setDueDate(SessionToken session, WorklistItem item, long proposal)
		{
			changeItem(session, item.getID(), i -> i.setDueDate(proposal));
		}

		@Override
		public void setEscalation(SessionToken session, WorklistItem item, long proposal, String procedureID)
		{
			changeItem(session, item.getID(), i -> i.setEscalation(proposal, procedureID));
		}

		@Override
		public void setPriority(SessionToken session, WorklistItem item, int proposal)
		{
			changeItem(session, item.getID(), i -> i.setPriority(proposal));
		}

		@Override
		public void updateIndividualSettings(SessionToken session, ClientWorklistItem settings)
		{
			// Goes to the update manager directly, so no item lock, store or rescheduling happens
			// here.
			worklistManager.getWorklistUpdateManager().updateIndividualSettings(session, settings);
		}

		@Override
		public void updatePluginData(SessionToken session, WorklistItem item, PluginData data)
		{
			changeItem(session, item.getID(), i -> i.setPluginData(data.getPluginID(), data));
		}

		@Override
		public void updateUserAttributes(SessionToken session, WorklistItem item)
		{
			// The attributes are copied from the given item first, then applied to the stored one:
			// stored {a, b} and given {b, c} end as a removed, b overwritten and c added.
			Map<String, String> attributes = new HashMap<>(item.getUserAttributes());
			changeItem(session, item.getID(), i -> {
				// Iterates a copy of the keys, since removeUserAttributeValue changes the item's
				// attributes during the loop.
				for (String key : new HashMap<>(i.getUserAttributes()).keySet())
					if (!attributes.containsKey(key))
						i.removeUserAttributeValue(key);
				for (Map.Entry<String, String> e : attributes.entrySet())
					i.setUserAttributeValue(e.getKey(), e.getValue());
			});
		}

		@Override
		public Set<QualifiedAgent> getDelegationRecipients(SessionToken token, WorklistItem item)
		{
			// The delegation methods pass their arguments to the delegation manager unchanged,
			// with no locking or rescheduling here.
			return worklistManager.getDelegationManager().getDelegationRecipients(token, item);
		}

		@Override
		public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(SessionToken token, WorklistItem item)
		{
			return worklistManager.getDelegationManager().getDelegationRecipientsIterator(token, item);
		}

		@Override
		public void delegateWorkItem(SessionToken token, WorklistItem item, Set<QualifiedAgent> recipients, String comment)
				throws InvalidWorklistItemStateException
		{
			worklistManager.getDelegationManager().delegateWorkItem(token, item, recipients, comment);
		}

		@Override
		public void delegateBack(SessionToken token, WorklistItem item, String comment)
				throws InvalidWorklistItemStateException
		{
			worklistManager.getDelegationManager().delegateBack(token, item, comment);
		}
	}
}
