/*
 * Debounces SWT events: for each widget and event type registered with listenOn, one shared
 * listener keeps the latest event and restarts a delayed dispatch on a single shared scheduler
 * thread. When the delay ends with no newer event, the dispatch moves to the event's display
 * thread with asyncExec and passes the stored event to every listener added with addListener.
 * flushEvent delivers a pending event at once, and cancelEvent drops it. addListener, flushEvent
 * and cancelEvent need a prior listenOn for the same widget and type, or they throw
 * IllegalArgumentException.
 */
package de.bellero.adept2.ui.util.swt;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class EventMerger {
	/**
	 * One thread, shared by every instance, that only counts down delays; the listeners themselves
	 * run on the display thread.
	 */
	private static ScheduledThreadPoolExecutor EVENT_SCHEDULER = new ScheduledThreadPoolExecutor(1, new Adept2ThreadFactory("EventMerger", LoggerTools.getLogger(EventMerger.class)));
	private Listener eventListener;
	private int defaultDelay;
	/**
	 * Widget to event type to the entry holding that pair's pending event, scheduled dispatch and
	 * listeners.
	 */
	private Map<Widget, Map<Integer, ListenerEntry>> listeners = new HashMap<Widget, Map<Integer, ListenerEntry>>();
	/**
	 * Kept so the dispose listener can be detached again when the widget's last event type is
	 * unregistered.
	 */
	private Map<Widget, Listener> disposeListeners = new HashMap<Widget, Listener>();

	public EventMerger(int defaultDelay) {
		this.defaultDelay = defaultDelay;

		this.eventListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Every registered widget and type shares this listener; delayEvent finds the
				// right entry through event.widget and event.type.
				delayEvent(event);
			}
		};
	}

	/**
	 * registers an eventSource, the event for which to be notified
	 * 
	 * @param eventSource
	 * @param eventType
	 *            the SWT-Event
	 */
	public void listenOn(Widget eventSource, int eventType) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(eventSource);

		if (widgetListeners == null) {
			widgetListeners = new HashMap<Integer, ListenerEntry>();
			this.listeners.put(eventSource, widgetListeners);
		}

		ListenerEntry typeListeners = widgetListeners.get(eventType);

		if (typeListeners == null) {
			typeListeners = new ListenerEntry();
			widgetListeners.put(eventType, typeListeners);
		}

		eventSource.addListener(eventType, this.eventListener);

		// add on Dispose Listener
		Listener disposeListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Once the entries are gone, a dispatch that is still scheduled finds nothing in
				// fireEvent and delivers no event.
				EventMerger.this.listeners.remove(event.widget);
				EventMerger.this.disposeListeners.remove(event.widget);
			}
		};

		this.disposeListeners.put(eventSource, disposeListener);
		eventSource.addListener(SWT.Dispose, disposeListener);
	}

	/**
	 * unregisters an eventSource, the event for which to be notified
	 * 
	 * @param eventSource
	 * @param eventType
	 *            the SWT-Event
	 */
	public void unlistenOn(Widget eventSource, int eventType) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(eventSource);

		if (widgetListeners != null) {
			widgetListeners.remove(eventType);
			// The dispose listener is removed only together with the widget's last event type.
			if (widgetListeners.isEmpty()) {
				this.listeners.remove(eventSource);
				Listener disposeListener = this.disposeListeners.remove(eventSource);
				eventSource.removeListener(SWT.Dispose, disposeListener);
			}
		}

		eventSource.removeListener(eventType, this.eventListener);
	}

	/**
	 * merges two incoming events
	 * 
	 * @param newEvent
	 * @param previousEvent
	 * @return a new event which has the same eventType-key and source-key
	 */
	protected Event mergeEvents(Event newEvent, Event previousEvent) {
		// By default only the newest event survives; an override must keep the widget and type,
		// because fireEvent looks up listeners by those fields of the returned event.
		return newEvent;
	}

	/**
	 * resends the delayed event directly to all listeners
	 * 
	 * @param eventSource
	 * @param eventType
	 */
	public void flushEvent(Widget eventSource, int eventType) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(eventSource);
		if (widgetListeners == null)
			throw new IllegalArgumentException("event source not registered");

		ListenerEntry typeListeners = widgetListeners.get(eventType);
		if (typeListeners == null)
			throw new IllegalArgumentException("event type not registered for event source");

		synchronized (typeListeners) {
			// cancel(false) does not interrupt a task that is already running; fireEvent then runs
			// synchronously on the caller's thread and clears delayedEvent.
			if (typeListeners.delayedEventDispatch != null && typeListeners.delayedEvent != null) {
				typeListeners.delayedEventDispatch.cancel(false);
				typeListeners.delayedEventDispatch = null;
				fireEvent(typeListeners.delayedEvent);
			}
		}
	}

	/**
	 * cancels the delayed event
	 * 
	 * @param eventSource
	 * @param eventType
	 */
	public void cancelEvent(Widget eventSource, int eventType) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(eventSource);
		if (widgetListeners == null)
			throw new IllegalArgumentException("event source not registered");

		ListenerEntry typeListeners = widgetListeners.get(eventType);
		if (typeListeners == null)
			throw new IllegalArgumentException("event type not registered for event source");

		synchronized (typeListeners) {
			if (typeListeners.delayedEventDispatch != null) {
				typeListeners.delayedEventDispatch.cancel(false);
				typeListeners.delayedEventDispatch = null;
				// Clearing the event means the next incoming event starts fresh instead of being
				// merged into the dropped one.
				typeListeners.delayedEvent = null;
			}
		}
	}

	/**
	 * registers an Listener which should be notified if a given eventType was fired on a given eventSource
	 * 
	 * @param eventSource
	 * @param eventType
	 *            the SWT-Event
	 * @param listener
	 */
	public void addListener(Widget eventSource, int eventType, Listener listener) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(eventSource);
		if (widgetListeners == null)
			throw new IllegalArgumentException("event source not registered");

		ListenerEntry typeListeners = widgetListeners.get(eventType);
		if (typeListeners == null)
			throw new IllegalArgumentException("event type not registered for event source");

		// The list allows duplicates, so a listener added twice is notified twice; removeListener
		// removes one occurrence per call.
		typeListeners.listeners.add(listener);
	}

	/**
	 * unregisters an Listener which should be notified if a given eventType was fired on a given eventSource
	 * 
	 * @param eventSource
	 * @param eventType
	 *            the SWT-Event
	 * @param listener
	 */
	public void removeListener(Widget eventSource, int eventType, Listener listener) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(eventSource);
		if (widgetListeners != null) {
			ListenerEntry typeListeners = widgetListeners.get(eventType);
			if (typeListeners != null) {
				typeListeners.listeners.remove(listener);
			}
		}
	}

	private void delayEvent(final Event event) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(event.widget);
		// There are no null checks: events arrive only through eventListener, which listenOn
		// attaches after it has created this entry.
		ListenerEntry typeListeners = widgetListeners.get(event.type);

		synchronized (typeListeners) {
			if (typeListeners.delayedEvent != null) {
				typeListeners.delayedEvent = mergeEvents(event, typeListeners.delayedEvent);
			} else {
				typeListeners.delayedEvent = event;
			}

			// Each new event cancels the pending dispatch so the delay restarts; with a delay of
			// 300 and events at 0, 100 and 250 ms, a single dispatch fires near 550 ms with the
			// merged event.
			if (typeListeners.delayedEventDispatch != null) {
				typeListeners.delayedEventDispatch.cancel(false);
			}

			// A final copy is captured because the field can be replaced by later events before
			// the task runs.
			final Event delayedEvent = typeListeners.delayedEvent;

			Runnable command = new Runnable() {

				@Override
				public void run() {
					// The scheduler thread is not the SWT UI thread, so the firing is handed to
					// the event's display.
					delayedEvent.display.asyncExec(new Runnable() {

						@Override
						public void run() {
							fireEvent(delayedEvent);
						}
					});
				}
			};

			// defaultDelay is read as milliseconds.
			typeListeners.delayedEventDispatch = EVENT_SCHEDULER.schedule(command, this.defaultDelay, TimeUnit.MILLISECONDS);
		}
	}

	private void fireEvent(Event event) {
		Map<Integer, ListenerEntry> widgetListeners = this.listeners.get(event.widget);

		if (widgetListeners != null) {
			ListenerEntry typeListeners = widgetListeners.get(event.type);

			if (typeListeners != null) {
				// Shares the entry's lock with delayEvent, flushEvent and cancelEvent, so
				// notification and clearing do not interleave with them.
				synchronized (typeListeners) {
					for (Listener listener : typeListeners.listeners) {
						listener.handleEvent(event);
					}

					// delayedEventDispatch is left pointing at the finished future; cancelling it
					// later in delayEvent has no effect.
					typeListeners.delayedEvent = null;
				}
			}
		}
	}

	/**
	 * Detaches each widget's dispose listener and cancels every scheduled dispatch without
	 * interrupting one that is already running.
	 */
	public void dispose() {
		for (Entry<Widget, Map<Integer, ListenerEntry>> entry : this.listeners.entrySet()) {
			Widget eventSource = entry.getKey();
			eventSource.removeListener(SWT.Dispose, this.disposeListeners.get(eventSource));

			for (Entry<Integer, ListenerEntry> entry2 : entry.getValue().entrySet()) {
				Integer eventType = entry2.getKey();
				ListenerEntry listenerEntry = entry2.getValue();

				if (listenerEntry.delayedEventDispatch != null) {
					listenerEntry.delayedEventDispatch.cancel(false);
				}
			}
		}
	}

	/**
	 * Bookkeeping for one widget and event type; its monitor guards delayedEvent and
	 * delayedEventDispatch.
	 */
	private static class ListenerEntry {
		final List<Listener> listeners = new ArrayList<Listener>();

		Event delayedEvent;
		ScheduledFuture<?> delayedEventDispatch;

		public ListenerEntry() {
		}
	}
}
