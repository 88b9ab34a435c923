package de.bellero.adept2.core.complexeventmanager.syncronimplementation;

import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.model.eventmodel.EventReference;

/**
 * This class represents event queues that are internal within the
 * implementation of the event manager. It links event listener within the
 * implementation to the calling service. The difference between event listener
 * and event queue is that the queue is a filter for the call back method.
 * <p>
 * In contrary to the default implementation of an event queue, this class does
 * not use any extra thread but calls the event callback method directly when
 * calling the queueEvent method.
 */
public class SyncronEventQueue implements EventQueue, Runnable {

    /**
     * the event listener to be called
     */
    private final EventListener listener;

    /**
     * Not final because setFilter may replace it. A null filter lets every non-null event through.
     */
    private EventFilter filter;

    /**
     * Constructor for SyncronEventQueue
     *
     * @param listener the listener to be linked by this queue
     * @param filter   the filter that decides whether an event on the queue is
     *                 distributed or ignored
     */
    public SyncronEventQueue(EventListener listener, EventFilter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    /**
     * Constructor for SyncronEventQueue
     *
     * @param listener the listener to be linked by this queue
     */
    public SyncronEventQueue(EventListener listener) {
        this(listener, null);
    }

    @Override
    public void queueEvent(EventReference event) {
        // Ignore null
        if (event == null) {
            // Null events are dropped silently before the filter or the listener sees them.
            return;
        }
        // The filter runs on the caller's thread, and a true result means the listener is called
        // at once.
        if (filter == null || this.filter.filter(event)) {
            this.listener.eventOccurred(event);
        }
    }

    /**
     * overrides the filter
     *
     * @see EventQueue#setFilter(EventFilter)
     */
    @Override
    public void setFilter(EventFilter filter) {
        this.filter = filter;
    }

    @Override
    public void run() {
        // Nothing to do, events are delivered directly in queueEvent
    }

    @Override
    public void shutdown() {
        // Nothing to do, no thread to stop
    }

}
