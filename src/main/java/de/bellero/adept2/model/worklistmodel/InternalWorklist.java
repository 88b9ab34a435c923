/*
 * Server-side worklist of an agent. Items are added, removed and updated here. Client worklists
 * are registered under numeric IDs, and getUpdates computes their updates from a source update
 * count and an optional filter. The worklist also holds the agent's substitution rule and absence
 * interval.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.filter.Filter;

import java.util.Map;

/**
 * The worklist of an agent as the worklist manager holds it, with the client worklists that are
 * kept up to date from it.
 *
 * @param <T> the type of the items
 */
public interface InternalWorklist<T extends InternalWorklistItem> extends Worklist<T>
{
	public void addWorklistItem(T item);

	public void removeWorklistItem(T item);

	public void updateWorklistItem(T item);

	/**
	 * @param srcUpdateCount the update count the client has, 0 for the whole worklist
	 * @param worklistFilter the filter of the client, may be {@code null}
	 * @return the update from the given update count to the current revision
	 */
	public WorklistUpdate getUpdates(long srcUpdateCount, Filter worklistFilter);

	/** @return the next free client worklist ID (and counts it up) */
	public long getNextClientWorklistId();

	/**
	 * Keyed by client worklist ID, the same ID that removeUpdateableClientWorklist(long) takes.
	 */
	public Map<Long, ClientWorklist> getUpdateableClientWorklists();

	public void addUpdateableClientWorklist(ClientWorklist clientWorklist);

	public void removeUpdateableClientWorklist(long clientWorklistId);

	/** Removes the given client worklist from the updateable client worklists. */
	public void removeUpdateableClientWorklist(ClientWorklist clientWorklist);

	public String getSubstitutionRule();

	/**
	 * The from and to dates bound the absence interval that isPresentNow checks.
	 */
	public long getAbsenceFromDate();

	public long getAbsenceToDate();

	/** @return whether the agent is present now (not within the absence interval) */
	public boolean isPresentNow();

	/** Marks the agent present: the absence is cleared. */
	public void setPresent();
}
