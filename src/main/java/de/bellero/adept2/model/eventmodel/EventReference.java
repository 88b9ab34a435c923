package de.bellero.adept2.model.eventmodel;

import java.util.Map;

/**
 * This interface is used to reference transferred events.
 * The events are stored at the provider side, here only meta data about them is stored.
 */
public interface EventReference {
    /**
     * The unique ID of this event.
     * @return
     */
    String getEventID();
    
    /**
     * The event number within the event source to enable a sequential processing of events.
     * @return
     */
    long getEventNumber();
    
    /**
     * The time at which the event has been created.
     * @return
     */
    long getTimeStamp();
    
    /**
     * The id of the event class that defines the attributes of the event data.
     * @return
     */
    String getEventClassID();
    
    /**
     * The data of the event as map from data field identifiers to values (that must be of the types specified in the event class).
     * @return
     */
    Map<String,Object> getAttributes();
    
    /**
     * Accessor to the value of a single attribute of the event.
     * @param attributeID the attribute which value is requested
     * @return the value of the attribute if a value is available; otherwise <code>null</code>
     */
    Object getAttribute(String attributeID);
    
    
    /**
     * Identifies the source that created this event.
     * @return Identifier of the event source
     */
    String getSourceID();
    
}
