/*
 * Wraps a TemplateStorage with an in-memory cache of templates and of template status read without
 * forChanges; the instance storage is handed out unchanged. Both caches are LRUMap instances of
 * the same size, guarded by the monitor of the inner CachingTemplateStorage that
 * getTemplateStorage returns. Every write goes to the wrapped storage first and only then evicts
 * the affected ID, so the next read reloads it. A generation counter stops a status read that
 * overlapped updateTemplateStatus from caching what it loaded. Subclasses observe each getTemplate
 * through templateAccessed, which learns whether the cache held the template.
 */
package de.bellero.adept2.core.processmanager.storage.cachingstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A storage of a ProcessManager that caches the templates and their status of another storage. The
 * templates do not change once stored, so the most recently used ones are kept in memory; a template
 * status is cached as long as it is not read for changes. The instances are read from the other storage
 * directly.
 */
public class CachingStorage implements ProcessManagerStorage {

	/**
	 * Every cache miss and every write goes to this wrapped storage; the inner class reaches it as
	 * the outer field.
	 */
	private final TemplateStorage templateStorage;

	private final InstanceStorage instanceStorage;

	/**
	 * Built once in the constructor and returned by getTemplateStorage, so all callers share one
	 * pair of caches.
	 */
	private final CachingTemplateStorage cachingTemplateStorage;

	/**
	 * @param templateStorage The storage of the templates to cache.
	 * @param instanceStorage The storage of the instances.
	 * @param cacheSize The maximum number of cached templates (and template status); nothing is cached
	 *            if it is 0 or less.
	 */
	public CachingStorage(TemplateStorage templateStorage, InstanceStorage instanceStorage, int cacheSize) {
		ArgChecks.notNull(templateStorage, "templateStorage");
		ArgChecks.notNull(instanceStorage, "instanceStorage");
		this.templateStorage = templateStorage;
		this.instanceStorage = instanceStorage;
		// The inner class is not static, so its methods use templateStorage and templateAccessed
		// of this object.
		this.cachingTemplateStorage = new CachingTemplateStorage(cacheSize);
	}

	@Override
	public TemplateStorage getTemplateStorage() {
		// Callers get the caching view, never the wrapped storage, so their writes also evict
		// entries that would otherwise go stale.
		return this.cachingTemplateStorage;
	}

	@Override
	public InstanceStorage getInstanceStorage() {
		return this.instanceStorage;
	}

	/**
	 * Called when a template is read from the cache or the storage (for subclasses tracking the accesses).
	 * 
	 * @param templateID The ID of the template.
	 * @param cached Whether the template was taken from the cache.
	 */
	protected void templateAccessed(UUID templateID, boolean cached) {
	}

	/**
	 * A map that holds the most recently used entries up to its capacity.
	 */
	private static class LRUMap<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 1L;

		/**
		 * Largest number of entries the map keeps; compared after every insertion.
		 */
		private final int capacity;

		LRUMap(int capacity) {
			// The third argument true puts the map in access order: get moves an entry to the end,
			// so the eldest entry is the least recently used. Because get changes that order, even
			// lookups must hold the lock.
			super(16, 0.75f, true);
			this.capacity = capacity;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// LinkedHashMap calls this after each put and drops the eldest entry when it returns
			// true. With capacity 2 holding A and B, get(A) makes B the eldest; put(C) gives size
			// 3 > 2, so B is removed. With capacity 0 or less every entry is dropped right after
			// its put.
			return size() > this.capacity;
		}
	}

	/**
	 * The caching view of the template storage.
	 */
	private class CachingTemplateStorage implements TemplateStorage {

		/**
		 * Template cache keyed by template ID.
		 */
		private final Map<UUID, Template> templates;

		/**
		 * Status cache; it holds only status read with forChanges false.
		 */
		private final Map<UUID, TemplateStatus> statuses;

		/**
		 * Raised by every updateTemplateStatus; read and changed only under the monitor of this
		 * object.
		 */
		private long statusGeneration;

		CachingTemplateStorage(int cacheSize) {
			this.templates = new LRUMap<>(cacheSize);
			this.statuses = new LRUMap<>(cacheSize);
		}

		@Override
		public void createTemplate(Template template, TemplateStatus templateStatus) throws DataSourceException {
			// The storage write runs before eviction and outside the lock, so a slow storage does
			// not hold up cache readers.
			templateStorage.createTemplate(template, templateStatus);
			synchronized (this) {
				// Drops any entry for the ID so the next read loads what the storage now holds.
				this.templates.remove(template.getID());
				this.statuses.remove(template.getID());
			}
		}

		@Override
		public Set<UUID> getAllTemplateIDs(int kindMask) throws DataSourceException {
			return templateStorage.getAllTemplateIDs(kindMask);
		}

		@Override
		public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kindMask) throws DataSourceException {
			return templateStorage.getAllTemplateIDsIterator(kindMask);
		}

		@Override
		public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
			return templateStorage.getParentTemplateID(embeddedID);
		}

		@Override
		public Template getTemplate(UUID templateID) throws DataSourceException {
			Template ret;
			synchronized (this) {
				// The lock covers only the map access; the storage read below runs without it.
				ret = this.templates.get(templateID);
			}
			// Reported before any storage read, with cached true only on a hit.
			templateAccessed(templateID, null != ret);
			if (null == ret) {
				// Two threads missing the same ID at the same time both load it, and the later put
				// replaces the earlier entry.
				ret = templateStorage.getTemplate(templateID);
				synchronized (this) {
					this.templates.put(templateID, ret);
				}
			}
			return ret;
		}

		@Override
		public TemplateReference getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider) throws DataSourceException {
			return templateStorage.getTemplateReference(templateID, statusProvider);
		}

		@Override
		public Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider statusProvider) throws DataSourceException {
			return templateStorage.getAllTemplateReferences(statusProvider);
		}

		@Override
		public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider statusProvider)
				throws DataSourceException {
			return templateStorage.getAllTemplateReferencesIterator(statusProvider);
		}

		@Override
		public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException {
			// a status read for changes is always read from the storage (and not cached)
			if (forChanges) {
				return templateStorage.getTemplateStatus(templateID, true);
			}
			TemplateStatus ret;
			long generation;
			synchronized (this) {
				ret = this.statuses.get(templateID);
				// The generation is taken together with the lookup so an update during the storage
				// read can be noticed.
				generation = this.statusGeneration;
			}
			if (null == ret) {
				ret = templateStorage.getTemplateStatus(templateID, false);
				synchronized (this) {
					// If updateTemplateStatus ran while the storage was read, the loaded status
					// may predate the stored one, so it is returned but not cached. Example: a
					// reader sees generation 5 and misses; an update raises it to 6; the reader
					// finds 6 != 5 and skips the put.
					if (generation == this.statusGeneration) {
						this.statuses.put(templateID, ret);
					}
				}
			}
			return ret;
		}

		@Override
		public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
			return templateStorage.getUpdateLocks();
		}

		@Override
		public int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent) throws DataSourceException {
			return templateStorage.lockTemplateForUpdates(templateID, lockingAgent);
		}

		@Override
		public int unlockTemplateForUpdates(UUID templateID) throws DataSourceException {
			return templateStorage.unlockTemplateForUpdates(templateID);
		}

		@Override
		public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID topLevelParentID) throws DataSourceException {
			// Updates the storage first, then evicts the cached template and status of the
			// embedded ID.
			templateStorage.updateEmbeddedTemplateIDs(embeddedID, topLevelParentID);
			synchronized (this) {
				this.templates.remove(embeddedID);
				this.statuses.remove(embeddedID);
			}
		}

		@Override
		public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
			templateStorage.updateTemplateStatus(templateStatus);
			synchronized (this) {
				// Raising the generation makes every status read already in flight skip caching
				// its result.
				this.statusGeneration++;
				this.statuses.remove(templateStatus.getTemplateID());
			}
		}

		@Override
		public void removeTemplateData(Template template, QualifiedAgent agent, boolean instanceSpecific)
				throws DataSourceException, DataConsistencyException {
			templateStorage.removeTemplateData(template, agent, instanceSpecific);
			synchronized (this) {
				// Evicting after the removal keeps later reads from returning the removed template
				// from the cache.
				this.templates.remove(template.getID());
				this.statuses.remove(template.getID());
			}
		}

		@Override
		public UUID getBaseTemplateID(UUID templateID) throws DataSourceException {
			return templateStorage.getBaseTemplateID(templateID);
		}
	}
}
