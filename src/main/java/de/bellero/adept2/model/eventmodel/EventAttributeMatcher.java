package de.bellero.adept2.model.eventmodel;

/**
 * This interface can be used to check if a provided value are matching this object.
 * These objects are e.g. provided by {@link EventDescription#getRequiredAttributeValue}
 * as allowed values. These objects must be serializable.
 */
public interface EventAttributeMatcher {
    
    /**
     * Checks if a provided value this is matching this object.
     * @param eventAttributeValue
     * @return true if the value should be allowed for this object, false otherwise.
     */
    boolean match(Object eventAttributeValue);
    
}
