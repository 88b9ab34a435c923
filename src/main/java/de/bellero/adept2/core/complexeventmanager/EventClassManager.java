/*
 * Service contract for a registry of event classes keyed by string ID. It covers lookup, creation
 * with typed attributes and a super class ID, matching event descriptions against classes, and
 * checks for registered sources and subclass relations.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventDescription;

import java.util.Map;
import java.util.Set;

public interface EventClassManager extends ADEPT2Service {

	public Set<EventClass> getRegisteredEventClasses();
	
	public Set<String> getRegisteredEventClassIDs();
	
	public EventClass getEventClass(String eventClassID);
	
	/**
	 * Although it is declared without the public modifier, as an interface member it is still
	 * public and abstract.
	 */
	EventClass createAndRegisterEventClass(String eventClassID, String name, String description,
			Map<String, Class<?>> attributes, String superClassID);
	
	public boolean isEventClassKnown(String eventClassID);
	
	public boolean isEventClassKnown(EventDescription eventDescription);
	
	public boolean isMatch(EventDescription eventDescription, EventClass eventClass);

	public EventClass getNearestEventClass(EventDescription eventDescription);
	
	public boolean isSourceRegistered(EventClass eventClass);
	
	public boolean isSourceRegistered(String eventClassID);
	
	public boolean isSubClassOf(String subClassID, String superClassID);
	
}
