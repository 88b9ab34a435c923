package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.Event;

/**
 * An event source that is added for one activity; its events are handled within that activity.
 */
public interface ActivityEventSource<T extends Event> extends EventSource<T> {
}
