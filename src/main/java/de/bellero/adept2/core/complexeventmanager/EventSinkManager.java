/*
 * Service contract for attaching listeners to events. A listener can be registered for everything,
 * through an EventFilter, or per EventDescription, and each way has its own call to remove it.
 */
package de.bellero.adept2.core.complexeventmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.eventmodel.EventDescription;

public interface EventSinkManager extends ADEPT2Service {

	void registerEventListener(EventListener eventListener);

	void registerEventListener(EventListener eventListener, EventFilter eventFilter);
	
	void deregisterEventListener(EventListener eventListener);

	void registerForEvent(EventListener eventListener, EventDescription eventDescription);

	void deregisterFromEvent(EventListener eventListener, EventDescription eventDescription);

}
