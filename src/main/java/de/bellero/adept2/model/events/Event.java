package de.bellero.adept2.model.events;

import java.net.URI;

/**
 * An event raised by an event source and offered to the event handlers registered for its event
 * type and source type.
 */
public interface Event {

	/**
	 * @return The ID of this event
	 */
	public long getID();

	/**
	 * @return The type of this event, e.g. "DBResultSetEvent"
	 */
	public String getEventType();

	/**
	 * @return The type of the event source that raised this event
	 */
	public String getSourceType();

	/**
	 * @return The ID of the event source that raised this event
	 */
	public String getSourceID();

	/**
	 * @return The URIs of the event manager whose source raised this event
	 */
	public URI[] getEventManager();
}
