/*
 * Callback contract for receiving events, which names by ID the event classes it consumes.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.Set;

public interface EventListener {

	void eventOccurred(EventReference event);

	Set<String> getConsumedEventClasses();

}
