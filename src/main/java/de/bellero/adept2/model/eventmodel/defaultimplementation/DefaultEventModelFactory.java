/*
 * Builds the default event model objects by handing each argument straight to the matching
 * constructor, so copying and null handling are those of DefaultEventClass and
 * DefaultEventReference.
 */
package de.bellero.adept2.model.eventmodel.defaultimplementation;

import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventModelFactory;
import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.List;
import java.util.Map;

/**
 * Default implementation of the factory for event model elements.
 */
public class DefaultEventModelFactory implements EventModelFactory {

    @Override
    public EventClass createEventClass(String eventClassID, String name, String description,
            List<String> classification, Map<String, Class<?>> knownAttributes) {
        return new DefaultEventClass(eventClassID, name, description, classification, knownAttributes);
    }

    @Override
    public EventReference createEventReference(String sourceID, long eventNumber, String eventTypeID, String eventID,
            long timestamp, Map<String, Object> attributes) {
        // The eventTypeID argument becomes the reference's event class ID.
        return new DefaultEventReference(sourceID, eventNumber, eventTypeID, eventID, timestamp, attributes);
    }

}
