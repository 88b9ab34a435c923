/*
 * Keeps a client-side copy of a worklist in step with revisioned updates and hands each applied
 * change to registered listeners on a background thread. The seven-argument updateWorklist checks
 * the worklist ID and the source revision and init date, then applies the item updates under the
 * inherited write lock and advances the revision. When a notify thread is running, it also builds
 * an AssuringWorklistUpdate that records what happened to each item. It puts that record on an
 * unbounded queue, which run() drains and passes to a snapshot of the listeners. The first
 * listener added starts the notify thread, and removing the last one interrupts it.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.collection.LegacyHandling;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.AssuringWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * Acts both as the worklist model and as the Runnable of its own notify thread. The thread calls
 * run() on this same object, so the queue and listener set are shared directly between the
 * updating thread and the notifying thread.
 */
public class DefaultClientWorklist extends DefaultWorklist<ClientWorklistItem> implements ClientWorklist, Runnable
{

    /**
     * Only the non-transient state takes part in serialization, so listeners, the queue and the
     * notify thread are never written out.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message passed to LoggerTools when a listener throws a VirtualMachineError inside run().
     */
    private static final String VM_ERROR_OUTPUT = "VirtualMachineError in ClientWorklistUpdateNotifier.";

    /**
     * The configuration of the synchronization behavior of this client worklist.
     */
    private final WorklistUpdateConfiguration worklistConfiguration;

    /**
     * The listeners that are notified about updates of this worklist.
     */
    private transient Set<ClientWorklistListener> listeners;

    /**
     * The thread which makes sure, that worklist listeners are asynchronously notified about changes in this worklist.
     */
    private transient Thread notifyThread;

    /**
     * The queue in which worklist updates are put which have to be passed to the clients registered at this worklist.
     */
    private transient BlockingQueue<WorklistUpdate> updateQueue;

    /**
     * The id of this client worklist.
     */
    protected final long clientWorklistId;

    /**
     * Creates a new client worklist.
     * 
     * @param worklistID
     *            the ID of this worklist
     * @param clientWorklistId
     *            the id of this client worklist
     * @param agent
     *            the agent to which this worklist belongs
     * @param worklistConfiguration
     *            the configuration of this client worklist
     * @param initDate
     *            the worklist's initialization date
     * @param revision
     *            the initial revision of this worklist
     * @param userAttributes
     *            user attributes
     */
    public DefaultClientWorklist(UUID worklistID, long clientWorklistId, QualifiedAgent agent, WorklistUpdateConfiguration worklistConfiguration, long initDate,
            long revision, Map<String, String> userAttributes)
    {
        // The worklist starts with an empty item list, so its first update normally has source
        // revision 0 or else matches the given revision and init date.
        super(worklistID, agent, new ArrayList<ClientWorklistItem>(), initDate, revision, userAttributes);

        this.worklistConfiguration = worklistConfiguration;
        this.clientWorklistId = clientWorklistId;

        // Listeners are guarded by synchronizing on this set itself. A newly constructed worklist
        // has no listeners and therefore no notify thread.
        this.listeners = new HashSet<ClientWorklistListener>();
        // An unbounded queue, so offer() and add() in this class never fail because of capacity.
        // Producers are updateWorklist and setAggregateGroups; the only consumer is run().
        this.updateQueue = new LinkedBlockingQueue<WorklistUpdate>();
    }

    /**
     * Starts the notify thread.
     */
    private synchronized void startNotifyThread()
    {
        if (logger.isLoggable(Level.FINEST))
        {
            final String msg = "Try to start the notify thread for client worklist '%s' and agent '%s'.";
            logger.finest(String.format(msg, worklistID, agent));
        }

        // The thread requests a 128 * 1024 = 131072 byte stack and runs this object's run()
        // method. Its name includes the worklist ID so it can be found in thread dumps.
        notifyThread = new Thread(null, this, "Client-WorklistUpdateNotifier-" + worklistID, 128 * 1024);
        // Priority NORM_PRIORITY - 1, i.e. 4, so listener notification yields to normal-priority
        // work.
        notifyThread.setPriority(Thread.NORM_PRIORITY - 1);
        // As a daemon, the notifier does not keep the JVM alive once only it is left running.
        notifyThread.setDaemon(true);
        notifyThread.start();

        if (logger.isLoggable(Level.FINE))
        {
            final String msg = "Successfully started the notify thread for client worklist '%s'.";
            logger.fine(String.format(msg, worklistID));
        }
    }

    /**
     * Terminates the notify thread.
     */
    private synchronized void terminateNotifyThread()
    {
        if (logger.isLoggable(Level.FINEST))
        {
            final String msg = "Try to terminate the notify thread for client worklist '%s' and agent '%s'.";
            logger.finest(String.format(msg, worklistID, agent));
        }

        // Interrupting either ends a blocking take() in run() with InterruptedException or is seen
        // by the Thread.interrupted() check at the top of the loop. Updates still queued are then
        // not delivered.
        notifyThread.interrupt();
        // Clearing the field makes later updates skip building an assuring update unless the
        // caller requests one. The check is made under the same monitor inside updateWorklist.
        notifyThread = null;

        if (logger.isLoggable(Level.FINE))
        {
            final String msg = "Successfully terminated the notify thread for client worklist '%s'.";
            logger.fine(String.format(msg, worklistID));
        }
    }

    @Override
    public long getClientWorklistId()
    {
        return clientWorklistId;
    }

    /**
     * Unpacks the update's own source revision, target revision, init date and priority and
     * delegates to the full update path.
     */
    @Override
    public void updateWorklist(WorklistUpdate update)
    {
        if (update != null)
        {
            WorklistRevision srcRev = update.getSourceRevision();

            updateWorklist(update.getWorklistID(), srcRev.getUpdateCount(), update.getTargetRevision(), srcRev.getInitialisationDate(),
                    update.getMaxPriority(), update);
        }
        else
        {
            // A null update is passed on with MIN_VALUE placeholders, and the delegate returns
            // immediately on a null update, so this call changes nothing.
            updateWorklist(null, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Integer.MIN_VALUE, null);
        }
    }

    /**
     * The explicit ID, revision and priority arguments are ignored; everything is read again from
     * the update object itself.
     */
    @Override
    public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision, int maxPriority,
            final IncrementalWorklistUpdate update)
    {
        updateWorklist(update);
    }

    /**
     * Applies the update without forcing an assuring update; the built result is discarded.
     */
    protected void updateWorklist(UUID worklistId, long srcRevision, long trgtRevision, long initDate, int maxPriority, WorklistUpdate update)
    {
        updateWorklist(worklistId, srcRevision, trgtRevision, initDate, maxPriority, update, false);
    }

    /**
     * Returns the AssuringWorklistUpdate when one was built, otherwise the applied update itself.
     * A skipped stale update returns an empty assuring update, and a null update returns null.
     * With createAssuring true, an assuring update is built even when no notify thread is running.
     */
    protected WorklistUpdate updateWorklist(UUID worklistId, long srcRevision, long trgtRevision, long initDate, int maxPriority, WorklistUpdate update,
            boolean createAssuring)
    {
        WorklistUpdate ret = null;
        if (update == null)
        {
            return ret;
        }

        try
        {
            // Checked before the lock is taken. On a mismatch, the outer finally still closes an
            // incremental update.
            if (!this.getID().equals(worklistId))
            {
                String msg = "Worklist ID of the WorklistUpdate does not match the worklist's ID. Expected '%1$s' but was '%2$s'.";
                msg = String.format(msg, this.getID(), worklistId);
                throw new IllegalArgumentException(msg);
            }

            // Entries in this list are only examined after the write lock has been released and
            // the registration removed.
            List<String> probs = new ArrayList<String>();
            // The problem list is registered for every update. When probs becomes non-empty the
            // update ends in a WorklistUpdateFailedException.
            updProblems.set(probs);

            try
            {
                // The write lock excludes other updates, setAggregateGroups and serialization
                // while items and the revision change.
                updateLock.writeLock().lock();

                // The current revision is captured once under the lock and used for all three
                // branches below.
                WorklistRevision cwRev = this.getRevision();

                if (logger.isLoggable(Level.FINER))
                {
                    String msg = "Received worklist update for client worklist '%1$s' from revision %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) to revision %4$,d, "
                            + "current revision %5$,d (init date: %6$tY-%6$tm-%6$td %6$tH:%6$tM:%6$tS.%6$tL): %7$s";
                    msg = String.format(msg, worklistID, srcRevision, initDate, trgtRevision, cwRev.getUpdateCount(), cwRev.getInitialisationDate(), update);
                    logger.finer(msg);
                }
                else if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Received worklist update for client worklist '%1$s' from revision %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) "
                            + "to revision %4$,d, current revision %5$,d (init date: %6$tY-%6$tm-%6$td %6$tH:%6$tM:%6$tS.%6$tL).";
                    msg = String.format(msg, worklistID, srcRevision, initDate, trgtRevision, cwRev.getUpdateCount(), cwRev.getInitialisationDate());
                    logger.fine(msg);
                }

                try
                {
                    // Applies the update when it continues exactly from the current state (same
                    // init date, update count equal to source revision) or when source revision 0
                    // requests a full reload. Example: the current count is 5 with init date D,
                    // and an update from 5 at D to 8 is applied, leaving the revision at 8.
                    if ((cwRev.getInitialisationDate() == initDate && cwRev.getUpdateCount() == srcRevision) || 0 == srcRevision)
                    {
                        // Source revision 0 discards every item and index before applying, and
                        // adopts the update's init date even if it differs from the current one.
                        if (0 == srcRevision)
                        {
                            if (logger.isLoggable(Level.FINEST))
                            {
                                String msg = "Removing all items from client worklist '%s'.";
                                logger.finest(String.format(msg, worklistID));
                            }

                            itemIndex.clear();
                            groupingItems.clear();
                            groupItems.clear();
                            worklistItems.clear();
                            displayedItems.clear();

                            this.initDate = initDate;
                        }

                        Collection<WorklistItemUpdate<ClientWorklistItem>> allUpdates;
                        if (update instanceof IncrementalWorklistUpdate)
                        {
                            allUpdates = new LinkedList<WorklistItemUpdate<ClientWorklistItem>>();
                            IncrementalWorklistUpdate incUpdate = (IncrementalWorklistUpdate) update;
                            // An incremental update is drained in batches of 100 until getNext
                            // returns null. All item updates are therefore in memory before any is
                            // applied, which allows the update to be closed early.
                            List<WorklistItemUpdate<ClientWorklistItem>> next = incUpdate.getNext(100);
                            while (next != null)
                            {
                                allUpdates.addAll(next);
                                next = incUpdate.getNext(100);
                            }

                        }
                        else
                        {
                            allUpdates = update.getAll();
                        }

                        AssuringWorklistUpdate assured = null;
                        // Reading notifyThread under this monitor pairs with the synchronized
                        // start and terminate methods. The decision to build an assuring update is
                        // therefore made against a consistent thread state.
                        synchronized (this)
                        {
                            // The assuring update starts from the received item updates and is
                            // then filled with per-item assurances as each one is applied below.
                            if (notifyThread != null || createAssuring)
                            {
                                Map<String, String> updUserAttributes = update.getUserAttributes();
                                assured = new AssuringWorklistUpdate(worklistId, initDate, maxPriority, srcRevision, trgtRevision, allUpdates, updUserAttributes);
                            }
                            else if (notifyThread == null && logger.isLoggable(Level.FINE))
                            {
                                String msg = "The worklist update for client worklist '%s' from revision %s to revision %s, current revision %s will not be offered "
                                        + "to the update queue since the notify thread is not running!";
                                logger.fine(String.format(msg, worklistID, srcRevision, trgtRevision, this.revision));
                            }
                        }

                        if (assured != null)
                        {
                            ret = assured;
                        }
                        else
                        {
                            ret = update;
                        }

                        if (update instanceof IncrementalWorklistUpdate)
                        {
                            // all item updates have been retrieved, so the update can be closed now
                            close((IncrementalWorklistUpdate) update);
                        }
                        // Nulling the local after the early close stops the outer finally from
                        // closing the incremental update a second time.
                        update = null;

                        for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : allUpdates)
                        {
                            ClientWorklistItem newItem = itemUpdate.getWorklistItem();
                            WorklistItemUpdateType updateType = itemUpdate.getUpdateType();
                            switch (updateType)
                            {
                            case CHANGED:
                            case ADDED_OR_CHANGED:
                                // For CHANGED and ADDED_OR_CHANGED, an item without an existing
                                // entry is simply added. An existing one is changed first, and the
                                // first value of the change result decides whether it also goes
                                // through addWorklistItem.
                                ClientWorklistItem oldItem = itemIndex.get(newItem.getID());
                                if (oldItem != null)
                                {
                                    // A false result skips the add step for this item only; the
                                    // loop goes on with the next item update.
                                    if (!changeWorklistItem(oldItem, newItem, assured, updateType))
                                    {
                                        continue;
                                    }
                                }
                                addWorklistItem(newItem, assured, updateType);
                                break;
                            case ADDED:
                                // Plain additions are recorded in the assuring update, if one
                                // exists.
                                addWorklistItem(newItem, assured, updateType);
                                break;
                            case REMOVED:
                            case REMOVED_OR_NOTHING:
                                // Removing an item that is not present is not an error; it is only
                                // logged and, if tracked, marked as unknown.
                                oldItem = itemIndex.get(newItem.getID());
                                if (oldItem != null)
                                {
                                    removeWorklistItem(oldItem, assured, updateType);
                                }
                                else
                                {
                                    if (logger.isLoggable(Level.FINEST))
                                    {
                                        String msg = "Worklist item '%s' (state %s) to be removed was not in client worklist '%s'.";
                                        logger.finest(String.format(msg, newItem, updateType, worklistID));
                                    }
                                    if (assured != null)
                                    {
                                        // the item is not in this worklist, so assure that it is unknown
                                        assured.assureWorklistItemUnknown(newItem);
                                    }
                                }
                                break;
                            // An unknown update type is logged and skipped, and the remaining item
                            // updates are still applied.
                            default:
                                String msg = String.format("Unsupported worklist item update type '%s' in update of client worklist '%s'!", updateType, worklistID);
                                logger.warning(msg);
                                break;
                            }
                        }

                        // The revision advances only after all item updates are processed. It
                        // advances even when problems were recorded, which then still raise the
                        // exception further down.
                        this.revision = trgtRevision;

                        // The queued object is the same one returned to the caller, so listeners
                        // and caller see the same assurances.
                        if (assured != null)
                        {
                            // put the update to the worklist update queue to get notified about it
                            if (!updateQueue.offer(assured) && logger.isLoggable(Level.WARNING))
                            {
                                logger.warning("The queue is expected to be unbounded!");
                            }
                        }
                    }
                    else if ((cwRev.getInitialisationDate() == initDate && cwRev.getUpdateCount() >= trgtRevision))
                    {
                        String msg = "WorklistUpdate for client worklist '%s' has been skipped because "
                                + "its target revision %,d is not newer than the client worklist\u2019s current revision %,d.";
                        msg = String.format(msg, worklistId, trgtRevision, cwRev.getUpdateCount());

                        logger.info(msg);

                        // The empty assuring update tells the caller that nothing was changed.
                        // Here update is still non-null, so its user attributes can be read and
                        // the outer finally closes it.
                        ret = new AssuringWorklistUpdate(worklistId, initDate, maxPriority, srcRevision, trgtRevision, Collections.<WorklistItemUpdate<ClientWorklistItem>> emptySet(),
                                update.getUserAttributes());
                        return ret;
                    }
                    else
                    {
                        // Any other combination fails, such as a gap (current 5, update from 6 to
                        // 9) or a different init date with a non-zero source revision. No items
                        // are changed in that case.
                        String msg = "Worklist '%1$s' has source revision %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL). "
                                + "Cannot apply update from revision %4$,d (init date: %5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS.%5$tL) to target revision %6$,d.";
                        msg = String.format(msg, worklistId, cwRev.getUpdateCount(), cwRev.getInitialisationDate(), srcRevision, initDate, trgtRevision);

                        throw new IllegalStateException(msg);
                    }
                }
                finally
                {
                    // The lock is released before the problem list is checked, so a
                    // WorklistUpdateFailedException is thrown without holding it.
                    updateLock.writeLock().unlock();
                }
            }
            finally
            {
                // The problem-list registration is removed on every path, including the exceptions
                // thrown above.
                updProblems.remove();
            }

            // Recorded problems do not roll anything back: the items and revision already reflect
            // the update when this exception is thrown.
            if (!probs.isEmpty())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("There have been problems when applying update from ").append(srcRevision);
                sb.append(" to ").append(trgtRevision).append(" to worklist '").append(this.getID()).append("': ");
                for (String prob : probs)
                {
                    sb.append(prob);
                }

                throw new WorklistUpdateFailedException(sb.toString());

            }
        }
        finally
        {
            // Reached with a non-null incremental update only if the early close was not done: on
            // an ID mismatch, a skipped update, a revision conflict, or a failure before that
            // close.
            if (update instanceof IncrementalWorklistUpdate)
            {
                // close update eventually
                close((IncrementalWorklistUpdate) update);
            }
        }

        return ret;
    }

    /**
     * Closes an incremental update. When the close call fails because a method is missing, either
     * directly or wrapped, the update is dropped instead.
     */
    private void close(IncrementalWorklistUpdate incrementalUpdate)
    {
        try
        {
            incrementalUpdate.close();
        }
        catch (UndeclaredThrowableException | NoSuchMethodError error)
        {
            Throwable cause = error;
            if (error instanceof UndeclaredThrowableException)
            {
                // LegacyHandling.unwrap extracts the cause carried by the
                // UndeclaredThrowableException so it can be classified below.
                cause = LegacyHandling.unwrap((UndeclaredThrowableException) error);
            }
            // Only missing-method failures fall back to drop(). Any other undeclared cause, and a
            // plain NoSuchMethodError caught directly, are handled on the cause actually found.
            if (cause instanceof NoSuchMethodError || cause instanceof NoSuchMethodException)
            {
                incrementalUpdate.drop();
            }
            else
            {
                final String msg = "Undeclared exception when calling IncrementalWorklistUpdate.close()";
                // Other undeclared failures are rethrown as a ServiceConnectionException carrying
                // the unwrapped cause.
                throw new ServiceConnectionException(msg, cause);
            }
        }

    }

    /**
     * Adds the item to the inherited collections and indexes. If tracking is on, it records the
     * item as added when it is displayed and as unknown when it is hidden.
     */
    protected void addWorklistItem(ClientWorklistItem item, AssuringWorklistUpdate assured, WorklistItemUpdateType type)
    {
        boolean displaying = addItemInclIndexes(item, type);
        if (assured != null)
        {
            if (displaying)
            {
                // will be notified about added item as part of standard update notification
                assured.assureWorklistItemAdded(item);
            }
            else
            {
                // assure that item is unknown; will not be notified about this item in the update
                assured.assureWorklistItemUnknown(item);
            }
        }
    }

    /**
     * The second value of the update result decides between changed and unknown in the assuring
     * update. The first value is returned and controls whether the caller also runs the add step.
     */
    protected boolean changeWorklistItem(ClientWorklistItem oldItem, ClientWorklistItem newItem, AssuringWorklistUpdate assured, WorklistItemUpdateType type)
    {
        Pair<Boolean, Boolean> pair = updateItemInclIndexes(oldItem, newItem, type);
        if (assured != null)
        {
            // will be notified about changed item as part of standard update notification
            if (pair.getSecond())
            {
                assured.assureWorklistItemChanged(newItem);
            }
            else
            {
                assured.assureWorklistItemUnknown(newItem);
            }
        }

        return pair.getFirst();
    }

    /**
     * The item is recorded as removed only when both values of the removal result are true. In
     * every other case it is recorded as unknown.
     */
    protected void removeWorklistItem(ClientWorklistItem item, AssuringWorklistUpdate assured, WorklistItemUpdateType type)
    {
        Pair<Boolean, Boolean> pair = removeItemInclIndexes(item, type);
        if (assured != null)
        {
            // will be notified about removed item as part of standard update notification
            if (pair.getFirst() && pair.getSecond())
            {
                assured.assureWorklistItemRemoved(item);
            }
            else
            {
                // assure that the item is unknown
                assured.assureWorklistItemUnknown(item);
            }
        }
    }

    /**
     * Body of the notify thread. It blocks on the queue and delivers each update, in queue order,
     * to every listener registered at that moment.
     */
    @Override
    public void run()
    {
        try
        {
            // runs until the thread is interrupted
            while (!Thread.interrupted())
            {
                // get update from queue
                WorklistUpdate update = updateQueue.take();

                // notify listeners
                for (ClientWorklistListener listener : getWorklistListeners())
                {
                    try
                    {
                        listener.worklistUpdated(this, update);
                    }
                    catch (RuntimeException re)
                    {
                        String msg = "An unexpected exception occured while notifying a listener registered at client worklist '%s' about a worklist update. "
                                + "Continuing notification.";
                        msg = String.format(msg, this.getID());
                        logger.log(Level.WARNING, msg, re);
                    }
                    catch (VirtualMachineError vme)
                    {
                        // VirtualMachineErrors are logged and not rethrown, so one listener cannot
                        // stop the thread this way.
                        LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
                    }
                }
            }
        }
        catch (InterruptedException ex)
        {
            // Terminate the thread.
        }

        // Notify user if there are remaining listeners, although the notify thread is terminated.
        Level level;
        String msg;
        // Reaching this point means the thread was interrupted. The level reflects whether
        // listeners still exist that will no longer be notified.
        synchronized (listeners)
        {
            if (listeners.size() > 0)
            {
                level = Level.WARNING;
                msg = "Notify thread for client worklist %s terminated. No more worklist updates will be sent to the still registered %d listeners!";
                msg = String.format(msg, worklistID, listeners.size());
            }
            else
            {
                level = Level.FINER;
                msg = "Notify thread for client worklist %s terminated. There are no listeners registered.";
                msg = String.format(msg, worklistID);
            }
        }
        logger.log(level, msg);
    }

    @Override
    public WorklistUpdateConfiguration getWorklistUpdateConfiguration()
    {
        return worklistConfiguration;
    }

    /**
     * Changing the aggregation mode changes which items are displayed. Listeners receive the
     * difference as an AggregationWorklistUpdate instead of a revision change.
     */
    @Override
    public void setAggregateGroups(boolean aggregate)
    {
        // The write lock keeps item updates from changing displayedItems between the before and
        // after snapshots.
        updateLock.writeLock().lock();
        try
        {
            // Setting the current value again does nothing and queues no update.
            if (aggregateGroups != aggregate)
            {
                Set<ClientWorklistItem> prevItems = new HashSet<ClientWorklistItem>(displayedItems);
                super.setAggregateGroups(aggregate);
                Collection<ClientWorklistItem> hiddenNow = new HashSet<ClientWorklistItem>(prevItems);
                Collection<ClientWorklistItem> visibleNow = new HashSet<ClientWorklistItem>(displayedItems);

                // Example: displayed {A, B} before and {B, C} after gives hiddenNow {A} and
                // visibleNow {C}.
                hiddenNow.removeAll(displayedItems);
                visibleNow.removeAll(prevItems);

                WorklistUpdate update = new AggregationWorklistUpdate(this.getID(), this.getRevision(), hiddenNow, visibleNow, this.getUserAttributes());
                // The update is queued whether or not a notify thread is running; the queue is
                // unbounded, so add() does not fail for capacity.
                updateQueue.add(update);
            }
        }
        finally
        {
            updateLock.writeLock().unlock();
        }
    }

    @Override
    public void addWorklistListener(ClientWorklistListener listener)
    {
        // Holding the listener lock across the add and the size check keeps a concurrent remove
        // from racing with the thread start.
        synchronized (listeners)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.finer(String.format("A new listener will be added to the current %d listeners of client worklist %s.", listeners.size(), this.getID()));
            }

            listeners.add(listener);

            // Start the thread with the first listener.
            if (listeners.size() == 1)
            {
                // The thread is started only when the set holds exactly one listener after the
                // add.
                startNotifyThread();
            }
        }
    }

    @Override
    public ClientWorklistListener[] getWorklistListeners()
    {
        ClientWorklistListener[] listeners;
        // Copying under the lock lets callers iterate the array without holding it.
        synchronized (this.listeners)
        {
            listeners = this.listeners.toArray(new ClientWorklistListener[this.listeners.size()]);
        }
        return listeners;
    }

    @Override
    public void removeWorklistListener(ClientWorklistListener listener)
    {
        synchronized (listeners)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.finer(String.format("A listener will be removed from the current %d listeners of client worklist %s.", listeners.size(), this.getID()));
            }

            // Removing a listener that was not registered returns false and leaves the notify
            // thread untouched.
            boolean removed = listeners.remove(listener);

            // Only the removal of the last registered listener interrupts the notify thread.
            if (removed && listeners.size() <= 0)
            {
                terminateNotifyThread();
            }
        }
    }

    /**
     * Holding the read lock blocks updates, which need the write lock, for the duration of the
     * write.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // prevent concurrent worklist updates while serializing the worklist
        updateLock.readLock().lock();

        try
        {
            // Transient fields are not written: listeners, the notify thread and the queue.
            out.defaultWriteObject();
        }
        finally
        {
            updateLock.readLock().unlock();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // After deserialization the worklist has no listeners, an empty queue and no notify
        // thread. A notify thread starts only when a listener is added again.
        listeners = Collections.synchronizedSet(new HashSet<ClientWorklistListener>());
        updateQueue = new LinkedBlockingQueue<WorklistUpdate>();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is delegated to the static helper in ClientWorklist so that all implementations
        // compare the same way.
        return ClientWorklist.equals(this, obj);
    }

    @Override
    public int hashCode()
    {
        // The hash combines the interface class, the inherited hash and the client worklist ID.
        HashCalc hash = new HashCalc(ClientWorklist.class);
        hash.feed(super.hashCode());
        hash.feed(this.getClientWorklistId());
        return hash.hashCode();
    }
}
