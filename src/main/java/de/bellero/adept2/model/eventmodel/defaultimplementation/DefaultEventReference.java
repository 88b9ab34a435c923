/*
 * Keeps the metadata of one received event: source, per-source sequence number, event ID, event
 * class ID, timestamp and a private copy of its attribute map. All fields are final and the
 * attributes are exposed only read-only, so the set of attributes does not change after
 * construction. Equality combines event ID and attribute contents, while the hash uses the event
 * ID alone, which keeps equal objects in the same hash bucket.
 */
package de.bellero.adept2.model.eventmodel.defaultimplementation;

import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Description of a single event occurred in the system.
 * 
 */
public class DefaultEventReference implements EventReference {

    
    private final Map<String, Object> attributes;
    private final long                timestamp;
    private final String              eventClassID;
    private final String              sourceID;
    private final String              eventID;
    private final long                eventNumber;

    /**
     * Constructor
     * @param sourceID Identifier of the event source
     * @param eventNumber
     * @param eventTypeID
     * @param eventID
     * @param timestamp
     * @param attributes
     */
    public DefaultEventReference(String sourceID, long eventNumber, String eventTypeID, String eventID, long timestamp, Map<String, Object> attributes) {
        super();
        this.eventNumber = eventNumber;
        this.eventID = eventID;
        this.sourceID = sourceID;
        this.eventClassID = eventTypeID;
        this.timestamp = timestamp;
        // Copying detaches the stored attributes from the caller's map; a null map throws
        // NullPointerException.
        this.attributes = new HashMap<>(attributes);
    }

    @Override
    public String getEventID() {
        return this.eventID;
    }

    @Override
    public String getEventClassID() {
        return this.eventClassID;
    }

    /**
     * Fills the given map, or a new HashMap when it is null, from key/value pairs: {"a","1"} puts
     * a→1, while an item without exactly two elements throws IllegalArgumentException after the
     * earlier pairs have already been added.
     */
    protected static Map<String, String> initializeAttributes(Map<String, String> map, String[]... items) {
        Map<String, String> res = map != null ? map : new HashMap<String, String>();
        for (String[] i : items) {
            if (i.length != 2) throw new IllegalArgumentException();
            res.put(i[0], i[1]);
        }
        return res;
    }

    /**
     * Adds each class name to the given set, or to a new HashSet when it is null; repeated names
     * collapse into one entry.
     */
    protected static Set<String> initializeClassification(Set<String> set, String... classes) {
        Set<String> res = set != null ? set : new HashSet<String>();
        for (String cls : classes) {
            res.add(cls);
        }
        return res;
    }

    @Override
    public Object getAttribute(String name) {
        // Returns null both for an absent attribute and for one stored with a null value.
        return this.attributes.get(name);
    }

    @Override
    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(this.attributes);
    }

    @Override
    public long getTimeStamp() {
        return this.timestamp;
    }

    @Override
    public String getSourceID() {
        return sourceID;
    }
    
    @Override
    public String toString() {
        return getEventID();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof EventReference) {
            EventReference other = (EventReference) obj;
            if (!getEventID().equals(other.getEventID())) {
                return false;
            }
            // Map equality compares entries, so a reference with the same ID but different
            // attribute values is not equal; source, number and timestamp are not compared.
            if (!this.attributes.equals(other.getAttributes())) {
                return false;
            }
            return true;
        }
        return super.equals(obj);
    }
    
    @Override
    public int hashCode() {
        return getEventID().hashCode();
    }

    @Override
    public long getEventNumber() {
        return eventNumber;
    }

}
