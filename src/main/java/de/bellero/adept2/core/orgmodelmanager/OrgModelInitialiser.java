package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;

/**
 * Plug-in (plug-in type "OrgModelInitialiser") that the org model manager runs at its start to
 * fill the org model, e.g. with default entities.
 */
public interface OrgModelInitialiser
{
	/**
	 * Fills the org model.
	 *
	 * @throws AbortServiceException if the org model can't be initialised; the start is aborted
	 */
	void run() throws AbortServiceException;

	/**
	 * @return true if the initialiser only runs when the org model tables are created, false if
	 *         it runs at every start
	 */
	boolean initialBootOnly();
}
