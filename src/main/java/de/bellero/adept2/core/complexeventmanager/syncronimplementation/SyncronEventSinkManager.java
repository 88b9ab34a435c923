/*
 * Event sink manager whose only change to AbstractEventSinkManager is the queue factory: each
 * listener registered through it gets a SyncronEventQueue carrying the supplied filter. Events
 * therefore reach the listener inside queueEvent, on the thread that distributes them.
 */
package de.bellero.adept2.core.complexeventmanager.syncronimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSinkManager;
import de.bellero.adept2.core.complexeventmanager.abstractimplementation.AbstractEventSinkManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventClassManager;

import org.apache.commons.configuration2.Configuration;

/**
 * This class controls all the event sinks
 */
public class SyncronEventSinkManager extends AbstractEventSinkManager implements EventSinkManager {

    public SyncronEventSinkManager(Configuration configuration, Registry registry, EventManager eventManager,
            DefaultEventClassManager eventTypeManager) {
        super(configuration, registry, eventManager, eventTypeManager);

    }

    /**
     * A null filter is accepted; SyncronEventQueue then passes every non-null event to the
     * listener.
     */
    @Override
    protected EventQueue createEventQueue(EventListener listener, EventFilter filter) {
        return new SyncronEventQueue(listener, filter);
    }

}
