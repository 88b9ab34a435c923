/*
 * Runs each sink event queue on its own pooled thread and tears those threads down on shutdown.
 * init must run before createEventQueue, because it creates the cached pool that every queue is
 * submitted to. Both shutdown paths follow the same order: signal, interrupt the pool, shut down
 * the superclass, then block until every queue thread has exited.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSinkManager;
import de.bellero.adept2.core.complexeventmanager.abstractimplementation.AbstractEventSinkManager;
import de.bellero.adept2.util.Adept2ThreadFactory;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.Configuration;

public class DefaultEventSinkManager extends AbstractEventSinkManager implements EventSinkManager {

    protected ExecutorService executorService;

    public DefaultEventSinkManager(Configuration configuration, Registry registry, EventManager eventManager, DefaultEventClassManager eventTypeManager) {
        super(configuration, registry, eventManager, eventTypeManager);
    }

    @Override
    public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException {
        super.init(myURIs, globalURIs);
        // A cached pool grows by one thread for each queue that is still running, because every
        // DefaultEventQueue.run loops until it is interrupted.
        this.executorService = Executors.newCachedThreadPool(new Adept2ThreadFactory("EventSinkManager", logger));
    }

    @Override
    public void emergencyShutdown() {
        signalShutdown(true);
        // shutdownNow interrupts the running queue threads. That interrupt is what ends each
        // DefaultEventQueue loop.
        executorService.shutdownNow();
        super.emergencyShutdown();
        awaitExecutorServiceShutdown();
    }

    @Override
    public void shutdown() {
        signalShutdown(false);
        executorService.shutdownNow();
        super.shutdown();
        awaitExecutorServiceShutdown();
    }

    /**
     * Waits in 30-second slices until the pool terminates. An interrupt of the calling thread does
     * not end the wait; it is discarded and waiting resumes.
     */
    private void awaitExecutorServiceShutdown() {
        boolean terminated = false;

        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // ignore interuptions...
            }
        }
    }

    @Override
    public void start() throws AbortServiceException {
        super.start();
        signalStart();
    }

    @Override
    protected EventQueue createEventQueue(EventListener listener, EventFilter filter) {
        DefaultEventQueue queue = new DefaultEventQueue(listener, filter);
        // The queue starts consuming on a pool thread right away, so it is already active when it
        // is returned.
        executorService.execute(queue);
        return queue;
    }
}
