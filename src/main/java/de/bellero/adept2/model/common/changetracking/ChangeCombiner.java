package de.bellero.adept2.model.common.changetracking;

import java.io.Serializable;

/**
 * Combines two successive changes of an element into one change.
 */
public interface ChangeCombiner extends Serializable
{
	/**
	 * @param changeA
	 *          the first change (from the old to an intermediate state), <code>null</code> means
	 *          {@link ChangeType#NONE}
	 * @param changeB
	 *          the second change (from the intermediate to the new state), <code>null</code> means
	 *          {@link ChangeType#NONE}
	 * @return the change from the old to the new state
	 */
	public ChangeType combineChanges(ChangeType changeA, ChangeType changeB);
}
