/*
 * Immutable value naming a worklist revision by its initialisation date and its update count.
 * Equality compares both numbers through the getters of any WorklistRevision, so it does not
 * depend on this class.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.worklistmodel.WorklistRevision;

/**
 * Default implementation of {@link WorklistRevision}: the initialisation date of a worklist and its number of updates since.
 */
public class DefaultWorklistRevision implements WorklistRevision
{
	private static final long serialVersionUID = 1L;

	private final long initialisationDate;

	private final long updateCount;

	public DefaultWorklistRevision(long initialisationDate, long updateCount)
	{
		this.initialisationDate = initialisationDate;
		this.updateCount = updateCount;
	}

	@Override
	public long getInitialisationDate()
	{
		return initialisationDate;
	}

	@Override
	public long getUpdateCount()
	{
		return updateCount;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof WorklistRevision))
			return false;
		WorklistRevision other = (WorklistRevision) obj;
		return initialisationDate == other.getInitialisationDate() && updateCount == other.getUpdateCount();
	}

	@Override
	public int hashCode()
	{
		// Combines both longs with the usual multiplier 31, so equal revisions hash alike; e.g.
		// initialisationDate 0 and updateCount 5 give 0 * 31 + 5 = 5.
		return Long.hashCode(initialisationDate) * 31 + Long.hashCode(updateCount);
	}

	@Override
	public String toString()
	{
		// Prints e.g. 5 (0) for update count 5 and initialisation date 0.
		return updateCount + " (" + initialisationDate + ")";
	}
}
