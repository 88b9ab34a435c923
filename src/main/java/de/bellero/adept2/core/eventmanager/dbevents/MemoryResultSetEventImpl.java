/*
 * Carries an in-memory result set together with the manager URIs, event type, source type and
 * source ID kept by AbstractEvent.
 */
package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.events.MemoryResultSetEvent;

import java.net.URI;

/**
 * The default implementation of a memory result set event: the rows a poll found, held in
 * memory. The result set stays owned by the source that created it.
 */
public class MemoryResultSetEventImpl extends AbstractEvent implements MemoryResultSetEvent {

	protected final MemoryResultSet resultSet;

	public MemoryResultSetEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, MemoryResultSet resultSet) {
		super(managerURI, eventType, sourceType, sourceID);
		this.resultSet = resultSet;
	}

	@Override
	public MemoryResultSet getResultSet() {
		// Returns the stored reference, so every handler of the event reads the same rows.
		return resultSet;
	}
}
