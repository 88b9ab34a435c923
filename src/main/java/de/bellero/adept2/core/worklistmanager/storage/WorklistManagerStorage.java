/*
 * Entry point to the item store and the worklist store, together with the life cycle of the
 * initial update. prepareInitialUpdate starts that update, and either initialUpdateComplete or
 * abortInitialUpdate ends it. getInconsistentItems reports the items the update found
 * inconsistent.
 */
package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.util.DataSourceException;

import java.util.Set;
import java.util.UUID;

/**
 * The storage facility of a worklist manager: hands out the item and the worklist storage and
 * frames the initial update, in which the worklist manager reconnects the stored items to the
 * running activities.
 */
public interface WorklistManagerStorage
{
	WorklistItemStorage getWorklistItemStorage();

	WorklistStorage getWorklistStorage();

	/** Prepares the initial update (remembers the items stored so far). */
	void prepareInitialUpdate() throws DataSourceException;

	/** Aborts the initial update. */
	void abortInitialUpdate() throws DataSourceException;

	/** @return the IDs of the items that the initial update found inconsistent */
	Set<UUID> getInconsistentItems();

	/** Completes the initial update: items not confirmed during it are removed. */
	void initialUpdateComplete() throws DataSourceException;
}
