/*
 * Buffers events in an unbounded FIFO and hands them one at a time to a single listener on
 * whichever thread executes run, skipping events the optional filter rejects. queueEvent can be
 * called from any thread, while run blocks on the queue. shutdown stops intake and interrupts the
 * consuming thread. A failing listener is logged and does not stop delivery.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultEventQueue implements EventQueue, Runnable {

    private final EventListener listener;

    private EventFilter filter;

    private final BlockingQueue<EventReference> eventQueue;

    private final Logger logger = LoggerTools.getLogger(this);

    private long recheckTime = 30000;

    /**
     * Once this is true, new events are dropped, and a run that starts afterwards returns
     * immediately.
     */
    private boolean shutdown = false;

    /**
     * run records its own thread here so shutdown can interrupt it; the field stays null until run
     * begins.
     */
    private Thread thread;

    public DefaultEventQueue(EventListener listener, EventFilter filter) {
        this.listener = listener;
        this.filter = filter;
        this.eventQueue = new LinkedBlockingQueue<EventReference>();
    }

    public DefaultEventQueue(EventListener listener) {
        this(listener, null);
    }

    @Override
    public void queueEvent(EventReference event) {
        if (!shutdown) {
            eventQueue.offer(event);
        }
    }

    @Override
    public void run() {
        thread = Thread.currentThread();

        // This covers shutdown being called before the executor started this task: no thread was
        // recorded to interrupt, so this flag is the only stop signal.
        if (shutdown) {
            return;
        }

        while (!Thread.currentThread().isInterrupted()) {
            try {
                EventReference event = eventQueue.poll(recheckTime, TimeUnit.MILLISECONDS);
                // A null event means the 30 s poll timed out with nothing queued. The filter is
                // read on every turn, so setFilter affects only later events.
                if (event != null && (filter == null || filter.filter(event))) {
                    listener.eventOccurred(event);
                }
            }
            catch (InterruptedException e) {
                // Throwing cleared the interrupt flag, so it is set again here; the while
                // condition then sees it and the loop ends.
                Thread.currentThread().interrupt();
            }
            catch (Throwable t) {
                // Any other throwable, including one from the listener or the filter, is logged
                // and the loop moves on to the next event.
                logger.log(Level.SEVERE, "Exception in Event Listener! Proceeding.", t);
            }
        }
    }

    @Override
    public void shutdown() {
        this.shutdown = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void setFilter(EventFilter filter) {
        this.filter = filter;
    }
}
