/*
 * Contract for a queue that accepts events, takes a filter and can be shut down.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.model.eventmodel.EventReference;

public interface EventQueue {

	public void queueEvent(EventReference event);
	
	public void shutdown();
	
	public void setFilter(EventFilter filter);
	
}
