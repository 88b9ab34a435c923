/*
 * Has only two accessors. Worklist.equals relies on revision equality, and how revisions compare
 * is left to the implementations.
 */
package de.bellero.adept2.model.worklistmodel;

import java.io.Serializable;

/**
 * The revision of a worklist: the time the worklist was initialised and the number of updates since.
 */
public interface WorklistRevision extends Serializable
{
	public long getInitialisationDate();

	public long getUpdateCount();
}
