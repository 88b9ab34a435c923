/*
 * Task that attaches an event source to one worklist item's activity and, on failure, schedules a
 * copy of itself to try again. It reads the source coordinates and retry settings from the
 * activity's configuration and adds the source with the session context. It then initialises the
 * source's activity event handlers and records the item in the shared runningItems map, which also
 * makes a repeated run do nothing. On failure it deselects an activity it selected itself, then
 * reschedules through the executor's scheduleOverride for the same item.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.events.handler.ActivityEventHandler;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;
import de.bellero.adept2.util.types.Triple;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Adds the event source of a worklist item for the {@link OneWorkWorklistHandler}: selects an
 * available activity (or gets the context of an assigned or suspended one), adds the event source
 * its configuration names (EventTypeID, SourceTypeID, SourceID) with the activity's session
 * context, initialises the activity event handlers of the source and records the source among the
 * running items. If the configuration is erroneous, the selected activity is deselected and
 * adding is retried after a delay until the retries (RetryCount, RetryDelay of the activity or the
 * given defaults) are used up. The one-work executor runs at most one task per item.
 */
public class AddSourceRunnable implements Runnable {

	protected final ClientWorklistItem worklistItem;

	protected final int retries;

	protected final long retryDelay;

	protected final OneWorkWorklistHandler worklistHandler;

	protected final Map<EBPInstanceReference, Triple<String, String, String>> runningItems;

	protected final ScheduledObjectOneWorkExecutor<WorklistItem> executor;

	protected final AbstractEventManager eventManager;

	protected final LogService outer;

	/**
	 * False for the first attempt and set only on copies scheduled after a failure, so only the
	 * first attempt takes RetryCount from the activity.
	 */
	private boolean retrying;

	public AddSourceRunnable(ClientWorklistItem worklistItem, int retries, long retryDelay, OneWorkWorklistHandler worklistHandler,
			Map<EBPInstanceReference, Triple<String, String, String>> runningItems, ScheduledObjectOneWorkExecutor<WorklistItem> executor,
			AbstractEventManager eventManager, LogService outer) {
		this.worklistItem = worklistItem;
		this.retries = retries;
		this.retryDelay = retryDelay;
		this.worklistHandler = worklistHandler;
		this.runningItems = runningItems;
		this.executor = executor;
		this.eventManager = eventManager;
		this.outer = outer;
	}

	@Override
	public void run() {
		Logger logger = outer.getLogger();
		EBPInstanceReference activity = (ADEPT2EBPReference) worklistItem.getActivityReference();
		// Checked under the map's monitor because successful runs add entries under the same
		// monitor. An item that is already running is left alone.
		synchronized (runningItems) {
			if (runningItems.containsKey(activity)) {
				return;
			}
		}

		// Only an AVAILABLE item is selected here. For any other state the existing context is
		// fetched in PRODUCTION mode, and such an activity is never deselected on failure.
		boolean select = worklistItem.getState() == WorklistConstants.WorklistItemState.AVAILABLE;
		SimpleSessionContext context;
		try {
			context = select ? eventManager.selectActivity(activity)
					: eventManager.getSimpleSessionContext(activity, ProcessConstants.ExecutionMode.PRODUCTION);
		} catch (InvalidActivityStateException | InvalidInstanceStateException | WrongAgentException e) {
			String msg = "Could not retrieve the simple session context of activity '%s' for adding its event source. Ignoring the worklist item.";
			logger.log(Level.INFO, String.format(msg, activity), e);
			return;
		}

		ActivityConfiguration actConf = context.getActivityInstance().getConfiguration();
		Long confRetries = actConf.getInteger("RetryCount");
		Long confDelay = actConf.getInteger("RetryDelay");
		String eventType = actConf.getString("EventTypeID");
		String sourceType = actConf.getString("SourceTypeID");
		String sourceID = actConf.getString("SourceID");
		if (!ConfigurationTools.stringValid(sourceID)) {
			// Without a configured SourceID, the string form of the activity reference is used as
			// the ID.
			sourceID = activity.toString();
		}

		Exception failure = null;
		EventSource<?> source = null;
		if (!ConfigurationTools.stringValid(eventType) || !ConfigurationTools.stringValid(sourceType)) {
			failure = new ConfigurationException(String.format("No event type or source type is configured at activity '%s'.", activity));
		} else {
			Configuration conf = ConfigurationTools.newMapConfiguration(null);
			// The context goes in under the same key that AbstractSharingActEventSource reads as
			// CONF_SIMPLE_SESSION_CONTEXT.
			conf.addProperty("SimpleSessionContext", context);
			try {
				// A fresh session from the event manager is used for each add.
				source = eventManager.addEventSource(eventManager.createSession(), eventType, sourceType, sourceID, conf);
			} catch (ConfigurationException | ServiceNotKnownException e) {
				failure = e;
			}
		}

		if (source != null) {
			// Handlers are initialised after the source is added and before the item counts as
			// running.
			for (EventHandler handler : source.getEventHandler()) {
				if (handler instanceof ActivityEventHandler) {
					((ActivityEventHandler) handler).init(sourceID, context);
				}
			}
			synchronized (runningItems) {
				// The stored coordinates are the ones the event source was added under.
				runningItems.put(activity, new Triple<>(eventType, sourceType, sourceID));
			}
			logger.finest(String.format("Added event source '%s/%s/%s' for activity '%s'.", eventType, sourceType, sourceID, activity));
			return;
		}

		String msg = "Could not add the event source '%s/%s' for activity '%s'.";
		logger.log(Level.WARNING, String.format(msg, eventType, sourceType, activity), failure);
		// Only an activity this run selected is deselected. A deselect failure is only logged, so
		// rescheduling still happens.
		if (select) {
			try {
				eventManager.deselectActivity(activity);
			} catch (Exception e) {
				logger.log(Level.FINE, String.format("Could not deselect activity '%s'.", activity), e);
			}
		}
		// With RetryCount 3, the first run schedules a copy with 2 remaining, that copy one with
		// 1, then one with 0, which stops: four attempts in all. Later copies ignore RetryCount
		// and use the retries field.
		int remaining = confRetries != null && !retrying ? confRetries.intValue() : retries;
		// RetryDelay from the activity, if set, takes precedence over the constructor's delay for
		// this scheduling.
		long delay = confDelay != null ? confDelay : retryDelay;
		// A count of zero or less ends the attempts, and the item then stays out of runningItems.
		if (remaining > 0) {
			AddSourceRunnable next = new AddSourceRunnable(worklistItem, remaining - 1, retryDelay, worklistHandler,
					runningItems, executor, eventManager, outer);
			next.retrying = true;
			executor.scheduleOverride(worklistItem, next, delay);
		}
	}
}
