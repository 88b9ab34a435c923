/*
 * Two paths of control share this handler's state. The handler's own thread runs the
 * connect-and-watch loop, while pushed updates enter through the listener field and reach
 * handleUpdate. The volatile fields worklist, handling and lastUpdateReceived are the only
 * coordination between these paths. The loop creates the worklist when the field is null, pings
 * while it is set, and clears it to force a reconnect. handleUpdate ignores anything not sent for
 * the worklist currently held. Clearing handling, with an interrupt to cut the current sleep
 * short, stops both the loop and any item iteration still in progress.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that keeps a client worklist of an agent up to date and hands its items to the subclass: it logs on at
 * the worklist manager, creates the client worklist and registers it for push updates. A complete update
 * (initially and whenever the server sends the whole worklist again) goes through {@link #prepareCompleteUpdate()}
 * and {@link #processCompleteUpdate(ClientWorklistItem, boolean)} for each processable item, an incremental update
 * through {@link #processItemUpdate(WorklistItemUpdate, boolean)} for each processable item update. Every
 * <code>recheckTime</code> milliseconds the worklist manager is pinged; if it is not available or no push update
 * has been received for <code>reconnectRecheckTime</code> milliseconds, the client worklist is created anew.
 * Creating it is retried every <code>createWorklistRetryDelay</code> milliseconds.
 */
public abstract class AbstractWorklistHandler extends Thread
{
	protected final Logger logger;

	protected final WorklistManager wlm;

	protected final WorklistUpdateConfiguration updateConfiguration;

	protected final long recheckTime;

	/**
	 * Creation failures numbered up to this count are logged at FINE and later ones at SEVERE;
	 * with a count of 2, attempts 1 and 2 stay quiet and attempt 3 is logged as severe.
	 */
	protected final int createWorklistSilentCount;

	/**
	 * Replaces recheckTime as the sleep after a failed creation, so retries follow their own pace.
	 */
	protected final long createWorklistRetryDelay;

	/**
	 * Never read by this class; it is only passed unchanged to processCompleteUpdate and
	 * processItemUpdate.
	 */
	protected final boolean resumeOnly;

	/**
	 * Used in run as the longest allowed silence since lastUpdateReceived before the worklist is
	 * dropped and created again.
	 */
	protected final long reconnectRecheckTime;

	/**
	 * Applies only to the message about missing push updates; an unavailable manager is always
	 * logged at WARNING.
	 */
	protected final Level reconnectLogLevel;

	protected final LogService logService;

	/**
	 * Whether this handler has not been terminated, i.e. is (still) logged on at the worklist manager.
	 */
	protected volatile boolean active;

	/**
	 * Whether worklist updates are still fetched and handed on.
	 */
	protected volatile boolean handling;

	/**
	 * The client worklist, <code>null</code> until created.
	 */
	protected volatile ClientWorklist worklist;

	/**
	 * When the last push update (or the client worklist) was received.
	 */
	private volatile long lastUpdateReceived;

	/**
	 * Receives the pushed updates of the client worklist.
	 */
	private final ClientWorklistListener updateListener = new ClientWorklistListener()
	{
		@Override
		public void worklistUpdated(ClientWorklist updated, WorklistUpdate update)
		{
			// Because the listener is one instance held in a final field, dropWorklist removes
			// exactly the object that createWorklist added.
			handleUpdate(updated, update);
		}
	};

	/**
	 * @param name
	 *            the name of the thread
	 * @param wlm
	 *            the worklist manager
	 * @param updateConfiguration
	 *            which flavour of updates to receive
	 * @param recheckTime
	 *            the time (in milliseconds) between two worklist checks
	 * @param createWorklistSilentCount
	 *            the number of failed attempts to create the worklist that are only logged as fine
	 * @param createWorklistRetryDelay
	 *            the time (in milliseconds) before the next attempt to create the worklist
	 * @param resumeOnly
	 *            whether only suspended items are to be handled
	 * @param reconnectRecheckTime
	 *            the time (in milliseconds) between two attempts to reach the worklist manager again
	 * @param reconnectLogLevel
	 *            the log level of the messages while waiting for the worklist manager
	 * @param logService
	 *            the log service of the owner
	 */
	protected AbstractWorklistHandler(String name, WorklistManager wlm, WorklistUpdateConfiguration updateConfiguration,
			long recheckTime, int createWorklistSilentCount, long createWorklistRetryDelay, boolean resumeOnly,
			long reconnectRecheckTime, Level reconnectLogLevel, LogService logService)
	{
		super(name);
		// A daemon thread does not keep the JVM alive, so an owner that never calls terminate does
		// not block shutdown.
		setDaemon(true);
		// The logger is obtained for the runtime subclass, so messages carry the concrete
		// handler's class.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.wlm = wlm;
		this.updateConfiguration = updateConfiguration;
		this.recheckTime = recheckTime;
		this.createWorklistSilentCount = createWorklistSilentCount;
		this.createWorklistRetryDelay = createWorklistRetryDelay;
		this.resumeOnly = resumeOnly;
		this.reconnectRecheckTime = reconnectRecheckTime;
		this.reconnectLogLevel = reconnectLogLevel;
		this.logService = logService;
		// Both flags start true and are only ever cleared, by stopWlHandling and terminate;
		// nothing sets them back.
		this.active = true;
		this.handling = true;
	}

	/**
	 * @return a new session for the calls at the worklist manager
	 */
	protected abstract SessionToken createSession();

	/**
	 * By default, the items of activities of process instances (activity reference type
	 * <code>de.bellero.ADEPT2ActivityReference</code>) are handled.
	 * 
	 * @param item
	 *            a worklist item
	 * @return whether this handler handles the item
	 */
	protected boolean itemProcessable(ClientWorklistItem item)
	{
		// The constant is the receiver of equals, so a null reference type yields false instead of
		// an exception.
		return "de.bellero.ADEPT2ActivityReference".equals(item.getActivityReference().getActivityReferenceType());
	}

	/**
	 * Called before a complete update is handed on: everything known from previous updates is obsolete.
	 */
	protected abstract void prepareCompleteUpdate();

	/**
	 * Handles one (processable) item of a complete update.
	 * 
	 * @param item
	 *            the item
	 * @param resumeOnly
	 *            whether only suspended items are to be handled
	 */
	protected abstract void processCompleteUpdate(ClientWorklistItem item, boolean resumeOnly);

	/**
	 * Handles one (processable) item update of an incremental update.
	 * 
	 * @param itemUpdate
	 *            the item update
	 * @param resumeOnly
	 *            whether only suspended items are to be handled
	 */
	protected abstract void processItemUpdate(WorklistItemUpdate<ClientWorklistItem> itemUpdate, boolean resumeOnly);

	/**
	 * Handles a complete update: {@link #prepareCompleteUpdate()}, then each processable item in the order of the
	 * collection.
	 * 
	 * @param items
	 *            all items of the worklist
	 * @param worklistID
	 *            the ID of the worklist
	 */
	protected void processCompleteUpdate(Collection<ClientWorklistItem> items, UUID worklistID)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine(String.format("Complete update of worklist '%s' with %,d items.", worklistID, items.size()));
		}
		// Called even for an empty collection, so the subclass discards its old state whenever a
		// complete update arrives.
		prepareCompleteUpdate();
		for (ClientWorklistItem item : items)
		{
			// Checked before every item so that a stop takes effect in the middle of a large
			// update; the remaining items are not handed on.
			if (!handling)
			{
				break;
			}
			if (itemProcessable(item))
			{
				processCompleteUpdate(item, resumeOnly);
			}
		}
	}

	@Override
	public void run()
	{
		// Counts consecutive creation failures only; a successful creation resets it to 0, so the
		// SEVERE threshold applies to each outage anew.
		int failedCreations = 0;

		while (handling)
		{
			// Sleep defaults to recheckTime and changes only after a failed creation.
			long sleep = recheckTime;
			if (worklist == null)
			{
				try
				{
					// On success this also delivers the first complete update, so the subclass is
					// working before the first ping.
					createWorklist();
					failedCreations = 0;
				}
				catch (RuntimeException re)
				{
					failedCreations++;
					Level level = (failedCreations > createWorklistSilentCount) ? Level.SEVERE : Level.FINE;
					if (logger.isLoggable(level))
					{
						String msg = "Could not create the client worklist (attempt %,d). Retrying in %,d ms.";
						logger.log(level, String.format(msg, failedCreations, createWorklistRetryDelay), re);
					}
					sleep = createWorklistRetryDelay;
				}
			}
			else
			{
				try
				{
					// Any RuntimeException from ping falls into the catch below and counts as the
					// manager being unavailable.
					wlm.ping();
					// Example: with reconnectRecheckTime 60000 and the last update received 61000
					// ms ago, silence is 61000 ≥ 60000, so the worklist is dropped.
					long silence = System.currentTimeMillis() - lastUpdateReceived;
					if (silence >= reconnectRecheckTime)
					{
						if (logger.isLoggable(reconnectLogLevel))
						{
							String msg = "No push update of the worklist has been received for %,d ms. Reconnecting to the worklist manager.";
							logger.log(reconnectLogLevel, String.format(msg, silence));
						}
						dropWorklist();
						// Skips the sleep, so the next pass recreates the worklist at once instead
						// of waiting recheckTime.
						continue;
					}
				}
				catch (RuntimeException re)
				{
					String msg = "The worklist manager is not available. Reconnecting in %,d ms.";
					logger.log(Level.WARNING, String.format(msg, recheckTime), re);
					// Unlike the silence case, the loop sleeps recheckTime before recreating,
					// which matches the delay named in the message.
					dropWorklist();
				}
			}

			// Skips the sleep once stopped, so the loop ends without a final wait.
			if (handling)
			{
				try
				{
					// Math.max keeps the argument at least 1 ms: Thread.sleep rejects negative
					// values, and 0 would make the loop spin.
					Thread.sleep(Math.max(1L, sleep));
				}
				catch (InterruptedException ie)
				{
					// stopWlHandling interrupts the sleep; the loop condition decides
				}
			}
		}

		if (logger.isLoggable(Level.FINE))
		{
			logger.fine(String.format("Worklist handler '%s' stopped handling the worklist.", getName()));
		}
	}

	/**
	 * Logs on at the worklist manager, creates the client worklist, registers it for push updates and hands its
	 * items on as complete update.
	 */
	private void createWorklist()
	{
		// Every call to createSession yields a new session, so logon and registration below each
		// use their own token.
		WorklistUpdateManager wum = wlm.getWorklistUpdateManager();
		ClientWorklist created = wum.logonAndCreateClientWorklist(createSession(), updateConfiguration, false);
		// The listener is attached before the worklist is registered for push updates, so an
		// update pushed right after registration is not missed.
		created.addWorklistListener(updateListener);
		wum.addUpdateableClientWorklist(createSession(), created);
		// The timestamp is set before the worklist is published, so the silence check in run never
		// measures against an earlier connection's time.
		lastUpdateReceived = System.currentTimeMillis();
		// Assigned before the items are handed on, so pushes arriving meanwhile pass the identity
		// check in handleUpdate.
		worklist = created;
		// handling may have been cleared during logon; in that case the items are not handed on.
		if (handling)
		{
			processCompleteUpdate(created.getWorklistItems(), created.getID());
		}
	}

	/**
	 * Forgets the client worklist (and deregisters it as far as the worklist manager can be reached), so that it is
	 * created again.
	 */
	private void dropWorklist()
	{
		// The field is cleared first, so pushes still arriving for the old worklist fail the
		// identity check in handleUpdate.
		ClientWorklist current = worklist;
		worklist = null;
		if (current != null)
		{
			current.removeWorklistListener(updateListener);
			try
			{
				// Deregistration is often attempted just after the manager proved unreachable, so
				// a failure is logged only at FINE and the drop still counts.
				wlm.getWorklistUpdateManager().removeUpdateableClientWorklist(createSession(), current);
			}
			catch (RuntimeException re)
			{
				logger.log(Level.FINE, "Could not deregister the client worklist from the worklist manager.", re);
			}
		}
	}

	/**
	 * Hands a pushed update on: an update from revision 0 as complete update, any other one item by item.
	 */
	private void handleUpdate(ClientWorklist updated, WorklistUpdate update)
	{
		// Stamped even for updates that are ignored below, so any push, even one for a stale
		// worklist, postpones the silence reconnect.
		lastUpdateReceived = System.currentTimeMillis();
		if (updated != worklist || !handling || update == null)
		{
			return;
		}

		// Example: an update with no source revision, or with source update count 0, counts as
		// complete, so the whole item list is handed on; a source count of 5 hands on only the
		// item updates.
		boolean complete = (update.getSourceRevision() == null) || (update.getSourceRevision().getUpdateCount() == 0L);
		if (complete)
		{
			// Reads the items from the worklist object itself rather than from the update.
			processCompleteUpdate(updated.getWorklistItems(), updated.getID());
		}
		else
		{
			Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates = update.getAll();
			if (itemUpdates != null)
			{
				for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : itemUpdates)
				{
					if (!handling)
					{
						break;
					}
					// Filtering uses the item carried by each update, with the same rule as for
					// complete updates.
					if (itemProcessable(itemUpdate.getWorklistItem()))
					{
						processItemUpdate(itemUpdate, resumeOnly);
					}
				}
			}
		}
	}

	/**
	 * Stops fetching worklist updates.
	 * 
	 * @param terminate
	 *            whether to {@link #terminate()} as well, i.e. to log off from the worklist manager
	 */
	public void stopWlHandling(boolean terminate)
	{
		handling = false;
		// Interrupting wakes run from Thread.sleep; the loop then sees handling false and exits.
		interrupt();
		if (terminate)
		{
			terminate();
		}
	}

	/**
	 * Stops fetching worklist updates and logs off from the worklist manager.
	 */
	public synchronized void terminate()
	{
		handling = false;
		interrupt();
		// The active flag, under synchronized, makes terminate run its log-off work at most once,
		// however often it is called.
		if (active)
		{
			active = false;
			// Log-off happens only while a worklist is held; if none was ever created, or it was
			// just dropped after a failure, no logoff call is made.
			if (worklist != null)
			{
				// The worklist is deregistered before logoff, and logoff uses a new session from
				// createSession.
				dropWorklist();
				try
				{
					wlm.logoff(createSession());
				}
				catch (RuntimeException re)
				{
					logger.log(Level.WARNING, "Could not log off from the worklist manager.", re);
				}
			}
		}
	}
}
