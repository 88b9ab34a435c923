package de.bellero.adept2.core.inittab;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The init tab: the processes that are started when the system boots, kept running all the time
 * (respawn) or started when it shuts down. Each entry is addressed by its type and its level; the
 * levels give the order of the entries of a type.
 */
@ProxyAllow
public interface InitTabManager extends ADEPT2Service {

	/**
	 * @return the entries per type, sorted by their levels
	 */
	Map<InitType, TreeMap<Integer, InitTabEntry>> getInitTab(SessionToken session);

	/**
	 * Registers a new entry at the type and level it names.
	 *
	 * @param inputData the input data of the instances of the entry, may be null
	 * @throws IllegalArgumentException if the level of the type is taken or the entry is invalid
	 */
	void registerNewEntry(SessionToken session, InitTabEntry entry, DataContainer inputData);

	/**
	 * Removes the entry of the type at the level.
	 *
	 * @param abortInstance whether a running instance of the entry is aborted as well
	 * @throws IllegalArgumentException if there is no such entry
	 */
	void removeInitTabEntry(SessionToken session, InitType type, int level, boolean abortInstance);

	/**
	 * @return the ID of the instance that was last started for the entry, null if there is none
	 */
	UUID getInstanceIDForEntry(SessionToken session, InitType type, int level);

}
