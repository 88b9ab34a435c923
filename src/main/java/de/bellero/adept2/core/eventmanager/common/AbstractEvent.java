/*
 * Base for events that stamps each new event with an ID from a static counter. It also keeps the
 * manager URIs, event type, source type and source ID it is given, and the getters return these
 * unchanged.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.model.events.Event;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A baseclass for event implementations: every event gets the next ID of this virtual machine
 * and knows the event manager, event type, source type and source that created it.
 */
public abstract class AbstractEvent implements Event {

	/**
	 * Shared by all subclasses. incrementAndGet keeps IDs distinct across threads, and the first
	 * event created gets 1.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong();

	protected final long id;

	protected final URI[] eventManager;

	protected final String eventType;

	protected final String sourceType;

	protected final String sourceID;

	/**
	 * @param managerURI the URIs of the event manager the event occurred in
	 * @param eventType the type of the event
	 * @param sourceType the type of the event source
	 * @param sourceID the ID of the event source
	 */
	protected AbstractEvent(URI[] managerURI, String eventType, String sourceType, String sourceID) {
		this.id = NEXT_ID.incrementAndGet();
		// The array is kept as passed, not copied, and getEventManager returns that same array.
		this.eventManager = managerURI;
		this.eventType = eventType;
		this.sourceType = sourceType;
		this.sourceID = sourceID;
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getEventType() {
		return eventType;
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public String getSourceID() {
		return sourceID;
	}

	@Override
	public URI[] getEventManager() {
		return eventManager;
	}
}
