package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.core.complexeventmanager.EventSourceConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple configuration of an event source listing the IDs of the event
 * classes it produces.
 */
public class DefaultEventSourceConfiguration implements EventSourceConfiguration {

    private final Set<String> eventClasses;

    /**
     * Duplicate IDs collapse into one entry, and no arguments give an empty set.
     */
    public DefaultEventSourceConfiguration(String... eventTypes) {
        eventClasses = new HashSet<String>(Arrays.asList(eventTypes));
    }

    @Override
    public Set<String> getProducedEventClasses() {
        // Returns the internal set itself, so changes by a caller alter this configuration.
        return eventClasses;
    }
}
