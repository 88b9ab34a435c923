package de.bellero.adept2.model.eventmodel;

import java.util.List;
import java.util.Map;

/**
 * This interface defines fields describing an event type.
 * The event type (event class ID) is used to connect events to data fields of a process instance.
 * Event types must be fixed and cannot be changed over time.
 * This is needed to make them usable for versioning or handling of future change operations. Future change operations can then also use event data as input and assign them to data fields. 
 */
public interface EventClass {
    /** The identifier of the event type (i.e., event class). */
    public String getEventClassID();
    /** The name of the event type (for better human-readability). */
    public String getEventName();
    /** A human-readable description of the event type. 
     * It can be used to explain the semantics of events of this event type. */
    public String getDescription();
    /** Provides a list of classes that are associated to this event type.
     * It can be used to organize several event types hierarchically. */
    public List<String> getClassification();
    /** Provides the names of well-known attributes of this event type 
     * as well as their data types. */
    public Map<String,Class<?>> getAttributes();
    
}
