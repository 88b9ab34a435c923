/*
 * Wraps a JDBC ResultSet as an event and passes the manager URIs, event type, source type and
 * source ID on to AbstractEvent.
 */
package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.events.ResultSetEvent;

import java.net.URI;
import java.sql.ResultSet;

/**
 * The default implementation of a result set event: the result set of a poll that found rows.
 * The result set stays owned by the polling source, which closes it after the handlers ran.
 */
public class ResultSetEventImpl extends AbstractEvent implements ResultSetEvent {

	protected final ResultSet resultSet;

	public ResultSetEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, ResultSet resultSet) {
		super(managerURI, eventType, sourceType, sourceID);
		this.resultSet = resultSet;
	}

	@Override
	public ResultSet getResultSet() {
		// Returns the stored reference itself, so a handler that moves its cursor moves it for the
		// handlers after it.
		return resultSet;
	}
}
