package de.bellero.adept2.core.eventmanager;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * The event manager polls event sources and hands the events to the event handlers registered
 * for their event type and source type. Sources and handlers can be added and removed at runtime.
 */
@ProxyAllow
public interface EventManager extends ADEPT2Service {

	/**
	 * @return the supported event types and the classes of their events
	 */
	Map<String, Class<? extends Event>> getSupportedEventTypes(SessionToken session);

	/**
	 * @return the IDs of the active sources of the event type and source type
	 */
	Collection<String> getEventSources(SessionToken session, String eventType, String sourceType);

	/**
	 * Adds and starts an event source configured by the given configuration.
	 *
	 * @return the added source
	 */
	EventSource<?> addEventSource(SessionToken session, String eventType, String sourceType, String sourceID, Configuration conf)
			throws ConfigurationException, ServiceNotKnownException;

	/**
	 * Stops and removes an event source.
	 *
	 * @return the removed source, null if there was none
	 */
	EventSource<?> removeEventSource(SessionToken session, String eventType, String sourceType, String sourceID);

	/**
	 * @return the IDs of the handlers of the event type and source type in their order
	 */
	List<String> getEventHandler(SessionToken session, String eventType, String sourceType);

	/**
	 * Adds the configured event handler of the ID at the index, or moves it there if present.
	 */
	EventHandler addEventHandler(SessionToken session, String eventType, String sourceType, String handlerID, int index)
			throws ServiceNotKnownException;

	/**
	 * Adds the event handler at the index, or moves it there if present.
	 */
	EventHandler addEventHandler(SessionToken session, String eventType, String sourceType, EventHandler current, int index);

	/**
	 * @return the removed handler, null if there was none
	 */
	EventHandler removeEventHandler(SessionToken session, String eventType, String sourceType, String handlerID);

}
