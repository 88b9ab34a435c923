/*
 * Turns agent absences into substitutions on a scheduler. setAbsent schedules a begin task and, if
 * there is an end date, an end task. It keeps their futures per agent, so a later setAbsent,
 * setPresent or shutdown can cancel what has not run yet. The begin task walks the absent agent's
 * worklist, locks each item and applies the substitution rule only when no present agent has the
 * item. The end task scans all items for those the agent originated and removes substitutions
 * wherever an agent of that level is present. Every item lock is released in a finally block.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the absences of the agents of a worklist manager: when an absence begins, the items
 * on the absent agent's worklist that no present agent has any more get their substitution
 * rules applied; when it ends, the substitutions are withdrawn.
 */
public class AvailabilityManager
{
	private final AbstractWorklistManager worklistManager;

	private final Logger logger;

	/**
	 * All begin and end tasks of all agents run on this one scheduler.
	 */
	private final ScheduledExecutorService scheduler;

	/** The scheduled begin and end of the absence per agent; access is synchronised on the map. */
	private final Map<QualifiedAgent, List<ScheduledFuture<?>>> absences = new HashMap<>();

	/**
	 * @param worklistManager the worklist manager
	 * @param schedulerName the name of the scheduler thread
	 */
	AvailabilityManager(AbstractWorklistManager worklistManager, String schedulerName)
	{
		this.worklistManager = worklistManager;
		this.logger = worklistManager.getClassSpecificJulLogger(AvailabilityManager.class);
		this.scheduler = ExecutorTools.createScheduledExecutor(1, schedulerName, logger, true);
	}

	/**
	 * @return whether none of the worklists the item is on belongs to a present agent
	 */
	public boolean isItemLonely(InternalWorklistItem item) throws DataSourceException
	{
		WorklistStorage ws = worklistManager.getWorklistStorage();
		// An item is usually on several worklists, and the method returns false at the first
		// present one. Worklists that no longer exist count as not present, and an item without
		// any worklist IDs counts as lonely.
		for (UUID worklistId : item.getWorklistIDs())
		{
			InternalWorklist<InternalWorklistItem> worklist = ws.getInternalWorklistReadonly(worklistId);
			if (worklist != null && worklist.isPresentNow())
				return false;
		}
		return true;
	}

	/**
	 * Schedules the absence of the agent from fromDate to toDate (ms since the epoch; toDate 0
	 * means open end). A former schedule of the agent is replaced.
	 */
	public void setAbsent(QualifiedAgent agent, long fromDate, long toDate)
	{
		// The list holds the begin task and the optional end task.
		List<ScheduledFuture<?>> tasks = new ArrayList<>(2);
		long now = System.currentTimeMillis();
		// Dates in the past are clamped to a delay of 0, so the task runs at once. For example,
		// with now = 1000, a fromDate of 400 gives 0 ms and 5000 gives 4000 ms.
		tasks.add(scheduler.schedule(() -> absenceBegins(agent), Math.max(0, fromDate - now), TimeUnit.MILLISECONDS));
		if (toDate > 0)
		{
			tasks.add(scheduler.schedule(() -> {
				// The task runs on the scheduler thread, where no caller session exists, so it
				// opens a session with the worklist manager's own URIs.
				SessionToken session = worklistManager.getSessionFactory().getSessionToken(worklistManager.getURIs());
				absenceEnds(session, agent);
			}, Math.max(0, toDate - now), TimeUnit.MILLISECONDS));
		}
		synchronized (absences)
		{
			// put returns the agent's former task list. Cancelling that list replaces the old
			// schedule, and the new tasks are already scheduled at this point.
			cancel(absences.put(agent, tasks));
		}
	}

	/**
	 * Ends the absence of the agent now: its schedule is dropped and the substitutions it caused
	 * are withdrawn where an originating agent is present again.
	 */
	public void setPresent(SessionToken session, QualifiedAgent agent)
	{
		synchronized (absences)
		{
			// The pending schedule is cancelled under the map's lock, while the withdrawal runs
			// outside the lock in the caller's thread with the caller's session. The withdrawal
			// runs even when no absence was scheduled.
			cancel(absences.remove(agent));
		}
		absenceEnds(session, agent);
	}

	/**
	 * Stops the scheduler; no absence begins or ends afterwards. Unless in an emergency, an absence
	 * change already running is finished.
	 */
	public void shutdown(boolean emergency)
	{
		synchronized (absences)
		{
			// absences not yet begun or ended are dropped in any case
			for (List<ScheduledFuture<?>> tasks : absences.values())
				cancel(tasks);
			// The map is cleared, so a later setPresent finds nothing to cancel.
			absences.clear();
		}
		if (emergency)
			scheduler.shutdownNow();
		else
			scheduler.shutdown();
	}

	private static void cancel(List<ScheduledFuture<?>> tasks)
	{
		// A null list comes from put or remove when the agent had no schedule.
		if (tasks != null)
			for (ScheduledFuture<?> task : tasks)
				task.cancel(false);
	}

	/** Applies the substitution rules to the agent's items that no present agent has. */
	private void absenceBegins(QualifiedAgent agent)
	{
		// A fresh session is used because this runs on the scheduler thread, not in a caller's
		// session.
		SessionToken session = worklistManager.getSessionFactory().getSessionToken(worklistManager.getURIs());
		try
		{
			UUID worklistId = worklistManager.getWorklistStorage().getWorklistID(agent);
			// An agent without a worklist, or whose worklist is gone, has nothing to substitute.
			if (worklistId == null)
				return;
			InternalWorklist<InternalWorklistItem> worklist = worklistManager.getWorklistStorage()
					.getInternalWorklistReadonly(worklistId);
			if (worklist == null)
				return;
			WorklistItemStorage wis = worklistManager.getWorklistItemStorage();
			for (InternalWorklistItem listed : worklist.getWorklistItemsFlat(false))
			{
				UUID itemId = listed.getID();
				// The list was read without locks, so each item is fetched again under its lock.
				// The item may have been removed since, which the null check covers.
				InternalWorklistItem item = wis.getAndLockInternalWorklistItem(session, itemId);
				try
				{
					// Checked again under the lock because another worklist of the item may now
					// belong to a present agent.
					if (item != null && isItemLonely(item))
						worklistManager.applySubstitutionRule(session, item);
				}
				catch (InvalidWorklistItemStateException ex)
				{
					// A state problem affects only this item: it is logged and the loop continues
					// with the next one.
					String msg = "The substitution rule could not be applied to the worklist item '%s'.";
					logger.log(Level.WARNING, String.format(msg, itemId), ex);
				}
				finally
				{
					// The unlock always runs, even when the lock call returned null.
					wis.unlockInternalWorklistItem(session, itemId);
				}
			}
		}
		catch (DataSourceException | LockException ex)
		{
			// A storage or lock failure ends the loop for the remaining items. It is logged rather
			// than thrown because nothing on the scheduler thread waits for the result.
			String msg = "The absence of '%s' could not be applied to its worklist items.";
			logger.log(Level.SEVERE, String.format(msg, agent), ex);
		}
	}

	/** Withdraws the substitutions of items that the agent originated, as far as an originator is present. */
	private void absenceEnds(SessionToken session, QualifiedAgent agent)
	{
		WorklistItemStorage wis = worklistManager.getWorklistItemStorage();
		try
		{
			// Every stored item is scanned, not only the agent's own. The read-only check filters
			// out unrelated items without locking them.
			for (UUID itemId : wis.getInternalWorklistItems())
			{
				InternalWorklistItem readonly = wis.getInternalWorklistItemReadonly(itemId);
				if (readonly == null || !readonly.getAllSubstitutionOriginators().contains(agent))
					continue;
				InternalWorklistItem item = wis.getAndLockInternalWorklistItem(session, itemId);
				try
				{
					if (item != null)
						worklistManager.removeSubstitutions(session, item,
								(level, agents) -> worklistManager.anyWlPresent(session, agents), true, true);
				}
				finally
				{
					wis.unlockInternalWorklistItem(session, itemId);
				}
			}
		}
		catch (DataSourceException | LockException ex)
		{
			String msg = "The substitutions caused by the absence of '%s' could not be withdrawn.";
			logger.log(Level.SEVERE, String.format(msg, agent), ex);
		}
	}
}
