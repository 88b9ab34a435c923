/*
 * Runs each event source queue on its own pooled thread and shuts those threads down with the
 * manager. init creates the cached pool, and createEventQueue submits every queue to it, so init
 * must come first. Both shutdown paths signal, interrupt the pool, run the superclass shutdown and
 * then block until all queue threads have exited.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSourceManager;
import de.bellero.adept2.core.complexeventmanager.abstractimplementation.AbstractEventSourceManager;
import de.bellero.adept2.util.Adept2ThreadFactory;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.Configuration;

public class DefaultEventSourceManager extends AbstractEventSourceManager implements EventSourceManager {

    private ExecutorService executorService;

    public DefaultEventSourceManager(Configuration configuration, Registry registry, DefaultEventManager defaultEventManager, DefaultEventClassManager eventTypeManager) {
        super(configuration, registry, defaultEventManager, eventTypeManager);
    }

    @Override
    public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException {
        super.init(myURIs, globalURIs);
        // A cached pool gives every still-running queue its own thread, since each
        // DefaultEventQueue.run loops until interrupted.
        this.executorService = Executors.newCachedThreadPool(new Adept2ThreadFactory("EventSourceManager", logger));
    }

    @Override
    public void emergencyShutdown() {
        signalShutdown(true);
        executorService.shutdownNow();
        super.emergencyShutdown();
        awaitExecutorServiceShutdown();
    }

    @Override
    public void shutdown() {
        signalShutdown(false);
        // The interrupt sent by shutdownNow is what makes each running DefaultEventQueue loop
        // exit.
        executorService.shutdownNow();
        super.shutdown();
        awaitExecutorServiceShutdown();
    }

    /**
     * Keeps waiting in 30-second slices until termination. Interrupts of the waiting thread are
     * swallowed and the wait continues.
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
    protected EventQueue createEventQueue(EventListener listener) {
        // No filter is set here, so every queued event reaches the listener unless the source
        // later calls setPreFilter.
        DefaultEventQueue eventQueue = new DefaultEventQueue(listener);
        executorService.execute(eventQueue);
        return eventQueue;
    }
}
