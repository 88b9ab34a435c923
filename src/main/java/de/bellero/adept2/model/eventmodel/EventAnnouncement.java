package de.bellero.adept2.model.eventmodel;

/**
 * This interface defines the fields and values required for the announcement of event types and event occurrences.
 */
public interface EventAnnouncement {
    
	
	
}
