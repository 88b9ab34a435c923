/*
 * Builds on DefaultEventManager but swaps in synchronous source and sink managers, so an event
 * reaches listeners on the caller's thread. init lets the superclass set up first, then shuts down
 * the two managers it left and installs Syncron managers built from the same configuration,
 * registry and eventClassManager. propagateEvent asks the sink manager for the queues matching an
 * event and hands the event to each in turn.
 */
package de.bellero.adept2.core.complexeventmanager.syncronimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventManager;
import de.bellero.adept2.model.eventmodel.EventReference;

import java.net.URI;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This class is an simple event handling mechanism. In this class Event source
 * and consumer are merged with the event manager itself, e.g. events are
 * propagated in a blocking manner
 */
public class SyncronEventManager extends DefaultEventManager implements EventManager {

    public SyncronEventManager(Configuration config, Registry registry) {
        // Passes empty arrays for both the startup and the runtime required-service lists.
        this(config, registry, new String[0], new String[0]);
    }

    public SyncronEventManager(Configuration config, Registry registry, String[] startupRequiredServices,
            String[] runtimeRequiredServices) {
        super(config, registry, startupRequiredServices, runtimeRequiredServices);
        logger.log(Level.INFO, "Event Manager initialized");
    }

    @Override
    public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException {
        // Runs first so the replacement managers below are built from the configuration, registry
        // and eventClassManager as the superclass initialisation leaves them.
        super.init(myURIs, globalURIs);
        eventSourceManager.shutdown();
        eventSinkManager.shutdown();
        eventSourceManager = new SyncronEventSourceManager(configuration, registry, this,
                eventClassManager);
        eventSinkManager = new SyncronEventSinkManager(configuration, registry, this,
                eventClassManager);
        // The replacements are created after super.init has returned, so they must be initialised
        // here with the same URIs.
        eventSourceManager.init(myURIs, globalURIs);
        eventSinkManager.init(myURIs, globalURIs);
    }

    @Override
    public void propagateEvent(EventReference event) {
        logger.log(Level.INFO, String.format("Event Received (%s))", event));
        // After init these are SyncronEventQueue instances, whose queueEvent calls the listener
        // directly, so this loop returns only after every matching listener has run, and an
        // exception escaping a listener stops delivery to the remaining queues.
        Set<EventQueue> queues = eventSinkManager.getEventQueues(event);

        // The format prints the event number before the ID, so ID "x" with number 7 logs as "7@x";
        // %d needs getEventNumber to return an integral value.
        logger.fine(String.format("Distributing Event %2$d@%1$s to Event Queues", event.getEventID(),
                event.getEventNumber()));
        for (EventQueue queue : queues) {
            queue.queueEvent(event);
        }
        logger.fine(String.format("Finished distributing Event %2$d@%1$s to Event Queues", event.getEventID(),
                event.getEventNumber()));
    }
}
