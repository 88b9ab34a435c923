package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.automaticclient.AbstractWorklistHandler;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.events.handler.ActivityEventHandler;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;
import de.bellero.adept2.util.types.Triple;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Worklist handler that adds and removes the activity context event sources of the event manager based on the items of the worklist.
 */
public class OneWorkWorklistHandler extends AbstractWorklistHandler {

  /** the event manager to add event sources to. */
  protected final AbstractEventManager eventManager;

  /** the registry. */
  protected final Registry registry;

  /** the executor for running {@code AddSourceRunnable}s. */
  protected final ScheduledObjectOneWorkExecutor<WorklistItem> oneWorkExecutor;

  /** currently running items. */
  protected final Map<EBPInstanceReference, Triple<String, String, String>> runningItems;

  /** the number of the trials to add an event source after a failed attempt. */
  protected int addSourceRetries;

  /** the delay until the next trial if adding an event source fails. */
  protected long addSourceRetryDelay;

  /**
   * Creates a new worklist handler for the given worklist manager and parameters.
   *
   * @param wlm
   *          worklist manager to create the worklist session from
   * @param updateConfiguration
   *          the worklist update configuration to apply to this worklist manager
   * @param recheckTime
   *          time to wait between two complete updates of all available items
   * @param createWorklistSilentCount
   *          the number of attempts to create the worklist before a failure is logged
   * @param createWorklistRetryDelay
   *          the time to wait in the thread before trying again to create the worklist on failure
   * @param resumeOnly
   *          the flag indicating whether to only consider suspended items
   * @param addSourceRetries
   *          the number of trials to add an event source after a failed attempt
   * @param addSourceRetryDelay
   *          the delay until the next trial if adding an event source fails
   * @param eventManager
   *          the event manager to add event sources to
   * @param registry
   *          the registry
   * @param oneWorkExecutor
   *          the executor for running {@code AddSourceRunnable}s
   * @param reconnectRecheckTime
   *          time to wait between checks if reconnecting to the channel is successful
   * @param reconnectLogLevel
   *          the log level to use for reconnect log messages
   */
  public OneWorkWorklistHandler(WorklistManager wlm, WorklistUpdateConfiguration updateConfiguration,
      long recheckTime, int createWorklistSilentCount, long createWorklistRetryDelay, boolean resumeOnly, int addSourceRetries,
      long addSourceRetryDelay, AbstractEventManager eventManager, Registry registry,
      ScheduledObjectOneWorkExecutor<WorklistItem> oneWorkExecutor, long reconnectRecheckTime, Level reconnectLogLevel) {
    super("EventManager-WorklistHandler", wlm, updateConfiguration, recheckTime, createWorklistSilentCount, createWorklistRetryDelay,
        resumeOnly, reconnectRecheckTime, reconnectLogLevel, eventManager);
    this.addSourceRetries = addSourceRetries;
    this.addSourceRetryDelay = addSourceRetryDelay;
    this.eventManager = ArgChecks.notNull(eventManager, "eventManager");
    this.registry = ArgChecks.notNull(registry, "registry");
    this.oneWorkExecutor = ArgChecks.notNull(oneWorkExecutor, "oneWorkExecutor");
    // Plain HashMap shared with every AddSourceRunnable. Every access in this class locks on the
    // map itself, so any other user must lock on the same object.
    this.runningItems = new HashMap<>();
  }

  @Override
  protected boolean itemProcessable(ClientWorklistItem item) {
    String activityReferenceType = item.getActivityReference().getActivityReferenceType();
    // Only ADEPT2 activity references qualify. This string check is what lets the cast below
    // succeed.
    boolean ret = "de.bellero.ADEPT2ActivityReference".equals(activityReferenceType);
    if (ret) {
      ADEPT2EBPReference ebpRef = (ADEPT2EBPReference)item.getActivityReference();
      // Accepted are items with GUI context "EventContext", or with "NullContext" and a component
      // name starting with "de.bellero.events". A null GUI context ID yields false, since
      // equals is called on the literal.
      ret = "EventContext".equals(ebpRef.getGUIContextID())
          || ("NullContext".equals(ebpRef.getGUIContextID())
              && ebpRef.getExecutableComponentName().startsWith("de.bellero.events"));
    }
    return ret;
  }

  @Override
  protected SessionToken createSession() {
    return eventManager.createSession();
  }

  @Override
  protected void processCompleteUpdate(ClientWorklistItem item, boolean resumeOnly) {
    switch (item.getState()) {
      case AVAILABLE:
      case ASSIGNED:
        // Without resumeOnly, execution falls through to SUSPENDED, so available and assigned
        // items are submitted too.
        if (resumeOnly) {
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Ignoring item '%s' ('%s') in state '%s' for polling due to flag 'resume only' being set.";
            msg = String.format(msg, item.getActivityReference(), item.getID(), item.getState());
            logger.fine(msg);
          }
          break;
        }
      case SUSPENDED:
        if (logger.isLoggable(Level.FINER)) {
          String msg = String.format("Submitting %s item '%s' (ID: %s) for polling.", item.getState().name(), item.getActivityReference(),
              item.getID());
          logger.finer(msg);
        }
        submitAddEventSource(item);
        break;
      // Items in other states are neither submitted nor removed here.
      default:
        // ignore other states
    }
  }

  @Override
  protected void prepareCompleteUpdate() {
    if (logger.isLoggable(Level.FINER)) {
      String msg = "Preparing complete update by invalidating current event soure adder and aborting current event sources.";
      logger.finer(msg);
    }
    // The executor is flushed with a task that only returns true before the running sources are
    // aborted, so adders already queued are dealt with before the map is emptied.
    oneWorkExecutor.submitAndFlush(true, () -> {
      return true;
    });
    synchronized (runningItems) {
      Iterator<Map.Entry<EBPInstanceReference, Triple<String, String, String>>> itemIterator = runningItems.entrySet().iterator();
      if (logger.isLoggable(Level.FINER)) {
        String msg = String.format("Aborting %,d event sources.", runningItems.size());
        logger.finer(msg);
      }
      while (itemIterator.hasNext()) {
        Map.Entry<EBPInstanceReference, Triple<String, String, String>> activity = itemIterator.next();
        Triple<String, String, String> triple = activity.getValue();
        // Each removal obtains a new session from the event manager.
        EventSource<?> source = eventManager.removeEventSource(createSession(), triple.getFirst(), triple.getSecond(), triple.getThird());
        if (logger.isLoggable(Level.FINEST)) {
          String msg = "Removed event source '%s/%s/%s' for activity '%s'.";
          msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird(), activity.getKey());
          logger.finest(msg);
        }
        // A null source means the event manager had nothing under these IDs. In that case only the
        // map entry is dropped.
        if (source != null) {
          Collection<EventHandler> handlers = source.getEventHandler();
          if (handlers != null)
            for (EventHandler handler : handlers) {
              // Only activity event handlers are detached from the source ID. Other handler types
              // are left untouched.
              if (handler instanceof ActivityEventHandler) {
                ((ActivityEventHandler)handler).remove(source.getID());
                if (logger.isLoggable(Level.FINER)) {
                  String msg = "Removed event source '%s/%s/%s' for activity '%s' from activity event handler.";
                  msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird(), activity.getKey());
                  logger.finest(msg);
                }
              }
            }
        }
        // Removing through the iterator avoids a ConcurrentModificationException. This runs for
        // every entry, so the map is empty afterwards.
        itemIterator.remove();
      }
    }
  }

  @Override
  protected void processItemUpdate(WorklistItemUpdate<ClientWorklistItem> itemUpdate, boolean resumeOnly) {
    ClientWorklistItem updatedItem = itemUpdate.getWorklistItem();
    switch (itemUpdate.getUpdateType()) {
      case CHANGED:
      case ADDED:
      case ADDED_OR_CHANGED:
        switch (updatedItem.getState()) {
          case AVAILABLE:
          case ASSIGNED:
            // This is the same fall-through as in processCompleteUpdate. Without resumeOnly,
            // available and assigned items continue to the submit below.
            if (resumeOnly) {
              if (logger.isLoggable(Level.FINE)) {
                String msg = "Ignoring item '%s' ('%s') in state '%s' for polling due to flag 'resume only' being set.";
                msg = String.format(msg, updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState());
                logger.fine(msg);
              }
              return;
            }
          case SUSPENDED:
            break;
          // Returning here means no source is added, and an existing source for the item stays
          // registered.
          default:
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "Ignoring worklist state '%s' of item '%s' ('%s').";
              msg = String.format(msg, updatedItem.getState(), updatedItem.getActivityReference(), updatedItem.getID());
              logger.finest(msg);
            }
            return;

        }
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Submitting retrieved item '%s' ('%s') in state '%s' for polling.";
          msg = String.format(msg, updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState());
          logger.finer(msg);
        }
        submitAddEventSource(updatedItem);
        break;
      // Both removal types drop the item's source, if one is tracked.
      case REMOVED:
      case REMOVED_OR_NOTHING:
        if (logger.isLoggable(Level.FINEST)) {
          String msg = "Removing event source for item '%s' ('%s').";
          msg = String.format(msg, updatedItem.getActivityReference(), updatedItem.getID());
          logger.finest(msg);
        }
        removeEventSource(updatedItem);
        break;
      default:
        // Unknown update types only fail when assertions are enabled. Otherwise they are ignored.
        assert false : itemUpdate;
    }
  }

  /**
   * Submits adding an event source for the given worklist item.
   *
   * @param worklistItem
   *          {@link ClientWorklistItem} the item to add the event source for
   */
  protected void submitAddEventSource(ClientWorklistItem worklistItem) {
    // A new runnable is created per call, carrying the retry settings and the shared map and
    // executor.
    AddSourceRunnable addSourceRunnable = new AddSourceRunnable(worklistItem, addSourceRetries, addSourceRetryDelay,
        this, runningItems, oneWorkExecutor, eventManager, eventManager);
    // The work is keyed by the worklist item itself.
    oneWorkExecutor.executeOverride(worklistItem, addSourceRunnable);
  }

  /**
   * Removes the possible event source for the given item.
   *
   * @param item
   *          {@link WorklistItem} the item to remove the event source for
   */
  protected void removeEventSource(WorklistItem item) {
    // The cast holds for items accepted by itemProcessable. Any other reference type throws
    // ClassCastException.
    EBPInstanceReference activity = (ADEPT2EBPReference)item.getActivityReference();
    String msg = String.format("Remove event source for item '%s', activity '%s'.", item.getID(), activity);
    logger.finest(msg);
    synchronized (runningItems) {
      // The null check below also covers a key mapped to null. Such an entry is removed without
      // contacting the event manager.
      if (runningItems.containsKey(activity)) {
        Triple<String, String, String> triple = runningItems.remove(activity);
        if (triple != null)
          eventManager.removeEventSource(createSession(), triple.getFirst(), triple.getSecond(), triple.getThird());
      }
    }
  }

}
