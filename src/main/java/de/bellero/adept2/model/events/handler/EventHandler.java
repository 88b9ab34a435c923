package de.bellero.adept2.model.events.handler;

import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;

/**
 * Handles the events of the event sources it is registered at. The sources offer each event to
 * their handlers in order.
 */
public interface EventHandler {

	/**
	 * @return The ID of this handler
	 */
	public String getID();

	/**
	 * @return false if an interrupt has to wait until {@link #handleEvent(Event, boolean)} has
	 *         returned
	 */
	public boolean isInterruptible();

	/**
	 * Handles the event.
	 * 
	 * @param event The event
	 * @param consumed Whether a previous handler already consumed the event
	 * @return true if the event is consumed
	 * @throws EventHandlingException if the event could not be handled
	 */
	public boolean handleEvent(Event event, boolean consumed) throws EventHandlingException;
}
