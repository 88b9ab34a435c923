/*
 * Backs the persistence hooks of AbstractWorklistStorage2 with three in-memory HashMaps keyed by
 * worklist ID, holding the worklists, their update configurations and their configurations. The
 * parent calls each _internal method while it holds its read or write lock, and then updates its
 * own ID and client worklist caches. The protected create...CacheEntry methods let subclasses fill
 * the maps directly.
 */
package de.bellero.adept2.core.worklistmanager.storage.abstractstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class is a {@link AbstractWorklistStorage2} that keeps the worklists, their update configurations and their
 * configurations in in-memory caches. Consider that you correctly lock and unlock the {@link InternalWorklist}s along
 * with refreshing the caches.
 */
public class AbstractWorklistStorageWithCaching extends AbstractWorklistStorage2 {

	/**
	 * Worklists by ID; entries come in through updateInternalWorklist_internal or
	 * createWorklistCacheEntry and leave only through removeInternalWorklist_internal.
	 */
	private final Map<UUID, InternalWorklist<InternalWorklistItem>> worklists;

	private final Map<UUID, WorklistUpdateConfiguration> updateConfigurations;

	/**
	 * Configurations by worklist ID; getWorklistConfiguration_internal returns the stored map
	 * itself, and an unknown ID yields null.
	 */
	private final Map<UUID, Map<String, String>> worklistConfigurations;

	public AbstractWorklistStorageWithCaching(long lockTimeout) {
		super(lockTimeout);

		this.worklists = new HashMap<UUID, InternalWorklist<InternalWorklistItem>>();
		this.updateConfigurations = new HashMap<UUID, WorklistUpdateConfiguration>();
		this.worklistConfigurations = new HashMap<UUID, Map<String, String>>();
	}

	@Override
	protected InternalWorklist<InternalWorklistItem> createInternalWorklist_internal(QualifiedAgent agent,
			long revision, Map<String, String> userAttributes) throws DataSourceException {
		return null;
	}

	@Override
	protected Map<QualifiedAgent, UUID> getAgentAndWorklistIDs_internal() throws DataSourceException {
		return null;
	}

	@Override
	protected InternalWorklist<InternalWorklistItem> getInternalWorklist_internal(UUID worklistID)
			throws DataSourceException {
		return this.worklists.get(worklistID);
	}

	@Override
	protected WorklistUpdateConfiguration getMailingClientWorklistConfig_internal(UUID worklistID)
			throws DataSourceException {
		// HashMap keeps null values, so an ID stored with a null config reads back the same as an
		// ID that was never stored.
		return this.updateConfigurations.get(worklistID);
	}

	@Override
	protected Map<String, String> getWorklistConfiguration_internal(UUID worklistID) throws DataSourceException {
		return this.worklistConfigurations.get(worklistID);
	}

	@Override
	protected void removeInternalWorklist_internal(UUID worklistID) throws DataSourceException {
		// Clears the ID from all three maps; an unknown ID leaves each map unchanged.
		this.worklists.remove(worklistID);

		this.updateConfigurations.remove(worklistID);
		this.worklistConfigurations.remove(worklistID);
	}

	@Override
	protected void setMailingClientWorklistConfig_internal(UUID worklistID, WorklistUpdateConfiguration config)
			throws DataSourceException {
		this.updateConfigurations.put(worklistID, config);
	}

	@Override
	protected void setWorklistConfiguration_internal(UUID worklistID, Map<String, String> worklistConfiguration)
			throws DataSourceException {
		// Copies the caller's map so that later changes to it do not reach the cache; a null map
		// makes the HashMap copy constructor throw NullPointerException.
		Map<String, String> configMap = new HashMap<>(worklistConfiguration);
		this.worklistConfigurations.put(worklistID, configMap);
	}

	@Override
	protected void updateInternalWorklist_internal(InternalWorklist<InternalWorklistItem> worklist)
			throws DataSourceException {
		// Stores the given object itself and replaces any entry with the same ID; the parent only
		// gets here after checking that the session holds the lock on this worklist.
		this.worklists.put(worklist.getID(), worklist);
	}

	/**
	 * Puts the given worklist into the cache.
	 * 
	 * @param worklist
	 *            The worklist to cache.
	 */
	protected void createWorklistCacheEntry(InternalWorklist<InternalWorklistItem> worklist) {
		this.worklists.put(worklist.getID(), worklist);
	}

	protected void createWorklistConfigurationCachEntry(UUID worklistID, Map<String, String> configuration) {
		// Unlike setWorklistConfiguration_internal, this stores the map without copying it.
		this.worklistConfigurations.put(worklistID, configuration);
	}

	protected void createUpdateConfigurationCacheEntry(UUID worklistID, WorklistUpdateConfiguration updateConfiguration) {
		this.updateConfigurations.put(worklistID, updateConfiguration);
	}
}
