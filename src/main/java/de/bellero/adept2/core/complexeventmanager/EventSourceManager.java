/*
 * Service contract for registering and deregistering event sources, and for creating a source from
 * a unique identifier plus a configuration built from produced event class IDs.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.base.service.ADEPT2Service;

public interface EventSourceManager extends ADEPT2Service {

	public void registerEventSource(EventSource eventSource);
	
	public void deregisterEventSource(EventSource eventSource);
	
	public EventSource createEventSource(String uniqueIdentifier, EventSourceConfiguration configuration);

	public EventSourceConfiguration createEventSourceConfiguration(String... producedEventClassIDs);
	
}
