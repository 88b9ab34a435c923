/*
 * Runs one attempt to add a worklist item's event source and, on a retryable failure, hands over
 * to a new adder scheduled on the shared executor. handleItem calls addEventSource on the worklist
 * handler. A null result, or a failure without retry values, ends the attempt. Otherwise a
 * selected activity is deselected, and a new adder with one retry fewer replaces this one in the
 * shared pending collection before it is scheduled. Every path out of handleItem removes this
 * adder from that collection.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.automaticclient.ItemHandler;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.util.types.Triple;

import java.util.Collection;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the event source of a worklist item through its {@link WorklistHandler}. If adding fails
 * because of the configuration, a selected activity is deselected again and adding is retried
 * after a delay until the retries are used up; the activity's configuration may give its own
 * retry count and delay. Failures because of the activity's or instance's state or the agent are
 * not retried. While adding is pending, the adder stays in the handler's pending collection.
 */
public class EventSourceAdder extends ItemHandler {

	/**
	 * Retries left; each scheduled adder gets one fewer than the count its predecessor used.
	 */
	protected final int retries;

	protected final long retryDelay;

	protected final WorklistHandler worklistHandler;

	protected final Collection<ItemHandler> pendingSelected;

	protected final ScheduledExecutorService scheduler;

	protected final ActivityEventManager eventManager;

	/**
	 * False for the first adder and set true only on scheduled ones, so a retry count carried by
	 * the failure applies on the first failure only.
	 */
	private boolean retrying;

	/**
	 * @param worklistItem the item to add the event source for
	 * @param retries the number of retries if adding fails
	 * @param retryDelay the delay in milliseconds before a retry
	 * @param worklistHandler the handler that adds the event source
	 * @param pendingSelected the adders that are pending; this adder removes itself when done
	 * @param scheduler runs the retries
	 * @param eventManager deselects the activity after a failure
	 * @param outer the service to log for
	 */
	public EventSourceAdder(ClientWorklistItem worklistItem, int retries, long retryDelay, WorklistHandler worklistHandler,
			Collection<ItemHandler> pendingSelected, ScheduledExecutorService scheduler, ActivityEventManager eventManager,
			LogService outer) {
		super(worklistItem, outer);
		this.retries = retries;
		this.retryDelay = retryDelay;
		this.worklistHandler = worklistHandler;
		this.pendingSelected = pendingSelected;
		this.scheduler = scheduler;
		this.eventManager = eventManager;
	}

	@Override
	protected void handleItem() {
		Logger logger = outer.getLogger();
		// Null means the source was added; otherwise the triple holds the cause, a retry count and
		// a delay in milliseconds, and either of the last two may be null.
		Triple<Throwable, Integer, Long> failure = worklistHandler.addEventSource(worklistItem);
		// Null retry values mark failures that a retry can't mend.
		if (failure == null || (failure.getSecond() == null && failure.getThird() == null)) {
			pendingSelected.remove(this);
			return;
		}

		EBPInstanceReference activity = (ADEPT2EBPReference) worklistItem.getActivityReference();
		// Deselects only while the item is still AVAILABLE; a failed deselect is logged at FINE
		// and doesn't stop the retry.
		if (worklistItem.getState() == WorklistConstants.WorklistItemState.AVAILABLE) {
			// The activity was selected for adding the source; it is released for the retry or
			// for others.
			try {
				eventManager.deselectActivity(activity);
			} catch (Exception e) {
				logger.log(Level.FINE, String.format("Could not deselect activity '%s' after failing to add its event source.", activity), e);
			}
		}

		// Example: with retries 3 and a failure carrying 5, the first attempt uses 5, so the retry
		// gets 4; its failures then ignore the carried count and go on 4, 3 and so on.
		int remaining = !retrying && failure.getSecond() != null ? failure.getSecond() : retries;
		// The delay carried by a failure is honoured on every failure, because each retry adder is
		// built with the base retryDelay.
		long delay = failure.getThird() != null ? failure.getThird() : retryDelay;
		// Also gives up when the adder is no longer valid, so an invalidated adder never schedules
		// a successor.
		if (remaining <= 0 || !isValid()) {
			String msg = "Giving up adding the event source for item '%s' (activity '%s').";
			logger.log(Level.WARNING, String.format(msg, worklistItem.getID(), activity), failure.getFirst());
			pendingSelected.remove(this);
			return;
		}

		EventSourceAdder retry = new EventSourceAdder(worklistItem, remaining - 1, retryDelay, worklistHandler, pendingSelected,
				scheduler, eventManager, outer);
		retry.retrying = true;
		// The retry takes this adder's place among the pending ones, so invalidating the pending
		// adders also stops the retry.
		synchronized (pendingSelected) {
			pendingSelected.remove(this);
			pendingSelected.add(retry);
		}
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Retrying to add the event source for item '%s' (activity '%s') in %,d ms, %,d retries left.";
			logger.fine(String.format(msg, worklistItem.getID(), activity, delay, remaining - 1));
		}
		try {
			scheduler.schedule(retry, delay, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException ree) {
			// A rejected retry never runs, so it is dropped from the pending collection here.
			pendingSelected.remove(retry);
			logger.log(Level.FINE, "The retry to add an event source was rejected; the event manager is shutting down.", ree);
		}
	}
}
