/*
 * Service contract that gives access to the class, source and sink managers of the event system.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.base.service.ADEPT2Service;

public interface EventManager extends ADEPT2Service {

	public EventClassManager getEventClassManager();

	public EventSourceManager getEventSourceManager();
	
	public EventSinkManager getEventSinkManager();
	
}
