/*
 * Contract for a producer of events. It has an ID and a set of produced event classes, receives a
 * pre-filter and an EventQueue, and builds events from a class ID, a source event ID, a creation
 * time and attribute values.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.Map;
import java.util.Set;

public interface EventSource {
	String getID();

	Set<EventClass> getProducedEventClasses();

	void setPreFilter(EventFilter eventFilter);

	void publishEvent(EventReference event);

	void setEventQueue(EventQueue queue);

	EventReference createEvent(String eventClassId, String sourceEventId, long creationTime, Map<String, Object> attributes);
	
}
