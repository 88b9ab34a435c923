package de.bellero.adept2.model.events;

import java.sql.ResultSet;

/**
 * Event carrying the open result set of a database query.
 */
public interface ResultSetEvent extends Event {

	/**
	 * @return The result set the event was raised for
	 */
	public ResultSet getResultSet();
}
