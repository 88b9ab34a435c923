package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.MemoryResultSetEvent;

/**
 * A source of {@link MemoryResultSetEvent}s.
 */
public interface MemoryResultSetSource extends EventSource<MemoryResultSetEvent> {
}
