/*
 * Creates, validates and publishes events for one source ID. createEvent checks that the class ID
 * is among this source's produced classes and that the attribute map matches that class, then
 * builds the reference with a process-wide sequence number. publishEvent accepts only events
 * carrying this source's ID and forwards them to the queue. setEventQueue must be called before
 * publishEvent or setPreFilter.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSource;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventModelFactory;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class DefaultEventSource implements EventSource {

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * Static, so numbers are unique across every source in the JVM. incrementAndGet makes the
     * first event number 1.
     */
    private static final AtomicLong eventNumber = new AtomicLong(0);

    private final String id;

    private final Set<EventClass> producedEventClasses;

    private EventQueue eventQueue;

    private EventModelFactory eventModelFactory;

    public DefaultEventSource(String id, Set<EventClass> producedEventTypes, EventModelFactory factory) {
        this.id = id;
        this.eventModelFactory = factory;
        // The given set is copied, so later changes by the caller do not affect this source.
        this.producedEventClasses = new HashSet<EventClass>(producedEventTypes);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public Set<EventClass> getProducedEventClasses() {
        // return unmodifiable copy
        return Collections.unmodifiableSet(new HashSet<EventClass>(this.producedEventClasses));
    }

    @Override
    public void publishEvent(EventReference event) {

        // Events stamped with another source's ID are rejected with an exception, not just logged.
        if (id.equals(event.getSourceID()) == false) {
            throw new IllegalArgumentException("Illegal Event Source");
        }

        // check whether the produced event is really produced
        if (contains(producedEventClasses, event.getEventClassID()) == false) {
            // An unregistered class is only logged at info level. The event is still queued.
            logger.info(String.format("Event Source '%1$s' raises event of type %2$s which is not registered as produced event!", id, event.getEventClassID()));
        }

        eventQueue.queueEvent(event);
    }

    /**
     * Matches by ID string in a linear scan, because the set holds EventClass objects, not IDs.
     */
    private boolean contains(Set<EventClass> producedEventClasses, String eventClassID) {

        for (EventClass cls : producedEventClasses) {
            if (eventClassID.equals(cls.getEventClassID())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setPreFilter(EventFilter filter) {
        eventQueue.setFilter(filter);
    }

    @Override
    public EventReference createEvent(String eventClassID, String eventID, long timeStamp, Map<String, Object> attributes) {

        // check against eventclass
        ArgChecks.checkForNull(eventClassID, "eventClassID");
        ArgChecks.checkForNull(eventID, "eventID");
        ArgChecks.checkForNull(attributes, "attributes");

        EventClass eventClass = getEventClass(eventClassID);

        if (eventClass == null) {
            throw new IllegalArgumentException("Unkown EventClass ID");
        }

        // Every declared attribute key must be present, but extra keys are allowed. For example,
        // declared {a} and given {a, b} passes; given {b} throws.
        if (attributes.keySet().containsAll(eventClass.getAttributes().keySet()) == false) {
            throw new IllegalArgumentException("Attribute Set does not match EventClass");
        }

        // check classes
        for (Map.Entry<String, Class<?>> entry : eventClass.getAttributes().entrySet()) {
            Object value = attributes.get(entry.getKey());
            // A null value skips the type check. Otherwise the declared class must accept the
            // value's runtime class; for example, a Number attribute accepts an Integer value.
            if (value != null) {
                if (entry.getValue().isAssignableFrom(value.getClass()) == false) {
                    throw new IllegalArgumentException(String.format("Attribute '%1$s' has invalid class '%3$s' expected '%2$s'!", entry.getKey(), entry.getValue(), value.getClass()));
                }
            }
        }

        // The number is drawn only after every check has passed, so rejected calls consume no
        // sequence numbers.
        return getEventModelFactory().createEventReference(id, eventNumber.incrementAndGet(), eventClassID, eventID, timeStamp, attributes);
    }

    private EventModelFactory getEventModelFactory() {
        return eventModelFactory;
    }

    protected EventClass getEventClass(String eventClassID) {
        ArgChecks.checkForNull(eventClassID, "eventClassID");
        for (EventClass e : this.producedEventClasses) {
            if (eventClassID.equals(e.getEventClassID())) {
                return e;
            }
        }

        return null;
    }

    @Override
    public void setEventQueue(EventQueue queue) {
        this.eventQueue = queue;
    }
}
