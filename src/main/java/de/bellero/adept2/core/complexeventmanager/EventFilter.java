/*
 * Contract for a predicate over events, paired with the IDs of the event classes it applies to.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.Set;

public interface EventFilter {
	public boolean filter(EventReference eventReference);

	/**
	 * 
	 * @return Set of the IDs of the event classes this filter is interested in
	 */
	public Set<String> getConsumedEventClasses();
}
