package de.bellero.adept2.model.eventmodel;

import java.util.List;
import java.util.Map;

/**
 * The factory for event model elements. 
 */
public interface EventModelFactory {

    /**
     * Creates a new event class.
     * @param eventClassID
     * @param eventName
     * @param description
     * @param classification
     * @param attributes
     * @return
     */
    EventClass createEventClass(String eventClassID, String eventName, String description, List<String> classification, Map<String, Class<?>> attributes);
    
    /**
     * Creates a new event reference (based on an event occurrence).
     * @param eventSourceID
     * @param eventNumber
     * @param eventClassID
     * @param eventID
     * @param timestamp
     * @param attributes
     * @return
     */
    EventReference createEventReference(String eventSourceID, long eventNumber, String eventClassID, String eventID, long timestamp, Map<String, Object> attributes);
    
    
}
