/*
 * Stores the descriptive fields of one event type as given to the constructor, copying the
 * classification list and attribute map so later changes to the caller's collections do not reach
 * this object. Identity is the event class ID alone: equality and hash code both use it, so two
 * instances with the same ID but different names or attributes count as equal.
 */
package de.bellero.adept2.model.eventmodel.defaultimplementation;

import de.bellero.adept2.model.eventmodel.EventClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of an event class.
 * An event class describes an event type. All attributes within the class should have basic Java types without inheritance. 
 */
public class DefaultEventClass implements EventClass {

    private List<String>      classification;

    private String            description;

    private String            eventName;

    private String            eventClassID;

    private Map<String, Class<?>> knownAttributes;

    /**
     * Creates a new event class.
     * @param eventTypeID
     * @param eventName
     * @param description
     * @param classification
     * @param knownAttributes
     */
    public DefaultEventClass(String eventTypeID, String eventName, String description, List<String> classification,
            Map<String, Class<?>> knownAttributes) {
        super();
        this.eventClassID = eventTypeID;
        this.eventName = eventName;
        this.description = description;
        // A null classification or attribute map throws NullPointerException here, because the
        // copy constructors read their argument.
        this.classification = new ArrayList<>(classification);
        this.knownAttributes = new HashMap<>(knownAttributes);
    }

    @Override
    public List<String> getClassification() {
        return this.classification;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getEventName() {
        return this.eventName;
    }

    @Override
    public String getEventClassID() {
        return eventClassID;
    }
    
    @Override
    public Map<String, Class<?>> getAttributes() {
        // Callers get a read-only view: writes through it throw UnsupportedOperationException,
        // while the view still reflects this object's map.
        return Collections.unmodifiableMap(this.knownAttributes);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // A plain String is compared with the ID, so an instance whose ID is "X" equals the string
        // "X"; hashCode returns the ID's hash, which matches that string's hash.
        if (obj instanceof String) {
            String other = (String) obj;
            return this.eventClassID.equals(other);
        }
        if (obj instanceof EventClass) {
            EventClass other = (EventClass) obj;
            return this.eventClassID.equals(other.getEventClassID());
        }
        return super.equals(obj);
    }
    
    @Override
    public int hashCode() {
        return eventClassID.hashCode();
    }
}
