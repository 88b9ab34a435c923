package de.bellero.adept2.model.eventmodel;

import java.util.Map;

/**
 * This interface provides descriptions of event types. 
 * The descriptions are provided for the event classes but can also be used for versioning the logic evaluations.
 * Some event classes provide further constraints on the event data.
 * Using such constraints a description can be provided that matches a group of event classes only.
 */
public interface EventDescription {

    /**
     * This id must reference a known event type (event class ID).
     */
    String getEventClassID();
    
    /**
     * The set of event attributes for which the information must be present in the 
     * respective event data.
     */
    Map<String, EventAttributeMatcher> getRequiredAttributes();
    
    /**
     * Retrieves the expected value matcher of an event attribute.
     * @param attributeName The name of the event attribute.
     * @return A value matcher to check the value this must match this event description for.
     */
    EventAttributeMatcher getRequiredAttributeValue(String attributeName);
    
}
