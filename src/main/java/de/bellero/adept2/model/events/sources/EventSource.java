package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.EventHandler;

import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * A source of events of type T. Each run checks for events and offers them to the registered
 * handlers in their order.
 */
public interface EventSource<T extends Event> extends Runnable {

	/**
	 * @return The type of this source
	 */
	public String getType();

	/**
	 * @return The ID of this source
	 */
	public String getID();

	/**
	 * @return The name of this source: "eventType/sourceType/ID"
	 */
	public String getHierarchicalSourceName();

	/**
	 * Configures this source and sets its ID.
	 */
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException;

	/**
	 * @return The registered handlers in their order
	 */
	public List<EventHandler> getEventHandler();

	/**
	 * Registers the handler at the given position.
	 */
	public void addHandler(EventHandler handler, int index);

	/**
	 * Registers the handlers after the present ones.
	 */
	public void addAll(List<EventHandler> handler);

	/**
	 * Removes the handler with the given ID.
	 * 
	 * @return The removed handler or null
	 */
	public EventHandler removeHandler(String handlerID);
}
