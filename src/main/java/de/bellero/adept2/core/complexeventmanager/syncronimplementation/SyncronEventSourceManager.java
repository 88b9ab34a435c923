package de.bellero.adept2.core.complexeventmanager.syncronimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSourceManager;
import de.bellero.adept2.core.complexeventmanager.abstractimplementation.AbstractEventSourceManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventClassManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventManager;

import org.apache.commons.configuration2.Configuration;

/**
 * This class controls all the event sources
 */
public class SyncronEventSourceManager extends AbstractEventSourceManager implements EventSourceManager {

    /**
     *
     * @param configuration : the configuration object
     * @param registry      : the registry object
     * @param eventManager  : the event manager
     * @param eventTypeManager : the event type manager
     */
    public SyncronEventSourceManager(Configuration configuration, Registry registry, DefaultEventManager eventManager,
            DefaultEventClassManager eventTypeManager) {
        super(configuration, registry, eventManager, eventTypeManager);

    }

    /**
     * Source queues are built without a filter, so every non-null event queued on them reaches the
     * listener directly on the calling thread.
     */
    @Override
    protected EventQueue createEventQueue(EventListener listener) {
        return new SyncronEventQueue(listener);
    }

}
