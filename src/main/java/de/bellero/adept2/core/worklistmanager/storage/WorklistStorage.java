/*
 * Contract of the worklist store, parallel to WorklistItemStorage. Worklists are found by agent or
 * by ID, and are read either read-only or locked for a session. Changes are stored with
 * updateInternalWorklist by a session that holds the lock. For each worklist the store also keeps
 * a configuration map and the mailing client update configuration.
 */
package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Persistent storage of the worklists (one per qualified agent) of a worklist manager.
 */
public interface WorklistStorage
{
	/**
	 * The agents known to the store; getWorklistID maps each one to its worklist ID.
	 */
	Set<QualifiedAgent> getQualifiedAgents();

	/** @return the ID of the agent's worklist, null if it has none */
	UUID getWorklistID(QualifiedAgent agent) throws DataSourceException;

	/** @return the IDs of all worklists */
	UUID[] getInternalWorklists();

	/**
	 * Locks for the session and returns the worklist. Unlike getAndLockInternalWorklistItem, it
	 * declares no LockException.
	 */
	InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(SessionToken session, UUID worklistID)
			throws DataSourceException;

	InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(UUID worklistID) throws DataSourceException;

	/** Creates and stores the worklist of the agent. */
	InternalWorklist<InternalWorklistItem> createInternalWorklist(QualifiedAgent agent, long revision,
			Map<String, String> userAttributes) throws DataSourceException;

	/** Stores the changed worklist; the session must hold its lock. */
	void updateInternalWorklist(SessionToken session, InternalWorklist<InternalWorklistItem> worklist)
			throws DataSourceException, LockException;

	/**
	 * Removal goes by ID alone, with no session argument.
	 */
	void removeInternalWorklist(UUID worklistID) throws DataSourceException;

	WorklistUpdateConfiguration getMailingClientWorklistConfig(UUID worklistID) throws DataSourceException;

	void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration config) throws DataSourceException;

	Map<String, String> getWorklistConfiguration(UUID worklistID) throws DataSourceException;

	void setWorklistConfiguration(UUID worklistID, Map<String, String> worklistConfiguration) throws DataSourceException;

	/**
	 * Locks without reading; release it with unlockInternalWorklist by the same session.
	 */
	void lockInternalWorklist(SessionToken session, UUID worklistID);

	void unlockInternalWorklist(SessionToken session, UUID worklistID) throws LockException;
}
