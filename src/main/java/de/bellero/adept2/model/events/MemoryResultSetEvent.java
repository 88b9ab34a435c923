package de.bellero.adept2.model.events;

import de.bellero.adept2.model.common.MemoryResultSet;

/**
 * Event carrying the rows of a database query read into memory.
 */
public interface MemoryResultSetEvent extends Event {

	/**
	 * @return The rows the event was raised for
	 */
	public MemoryResultSet getResultSet();
}
