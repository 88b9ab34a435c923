/*
 * Contract that lists, by ID, the event classes a configured source produces.
 */
package de.bellero.adept2.core.complexeventmanager;

import java.util.Set;

public interface EventSourceConfiguration {

	public Set<String> getProducedEventClasses();
	
}
