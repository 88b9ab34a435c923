package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.ResultSetEvent;

/**
 * A source of {@link ResultSetEvent}s.
 */
public interface ResultSetSource extends EventSource<ResultSetEvent> {
}
