package de.bellero.adept2.core.processrepository.storage.cachingstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;

/**
 * Wraps a template storage and a type storage and caches reads per template ID. Writes go to the
 * wrapped storage first and only then evict the affected entries, all under the write lock. A
 * failed write therefore leaves the cache untouched, except where the eviction runs before the
 * delegation.
 */
public class CachingProcessTemplateStorage implements ProcessTemplateStorage, ProcessTypeStorage, TemplateStatusProvider {

	protected final ProcessTemplateStorage templateStorage;
	protected final ProcessTypeStorage typeStorage;

	/**
	 * Cache lookups run under the shared read lock; filling the cache and all writes run under the
	 * exclusive write lock. A reader thus never sees a stale entry between a storage write and its
	 * eviction.
	 */
	protected final ReentrantReadWriteLock lock;

	/**
	 * The maps are additionally synchronized because several readers may use them at the same time
	 * under the shared read lock.
	 */
	protected final Map<UUID, Template> templateCache;
	protected final Map<UUID, TemplateStatus> templateStatusCache;
	protected final Map<UUID, TemplateReference> templateReferenceCache;
	protected final Map<UUID, TemplateProxy> templateProxyCache;
	protected final Map<UUID, Set<URI[]>> pmURICache;

	/**
	 * Null means not loaded yet or invalidated; otherwise it holds an unmodifiable set. Volatile
	 * because it is read and reset outside the map synchronization.
	 */
	protected volatile Set<ProcessType> processTypeCache;

	public CachingProcessTemplateStorage(ProcessTemplateStorage templateStorage, ProcessTypeStorage typeStorage, long cacheSize) {
		this.templateStorage = templateStorage;
		this.typeStorage = typeStorage;

		lock = new ReentrantReadWriteLock();

		// Each of the five maps gets its own Cache of cacheSize.
		templateCache = Collections.synchronizedMap(new Cache<UUID, Template>(cacheSize));
		templateStatusCache = Collections.synchronizedMap(new Cache<UUID, TemplateStatus>(cacheSize));
		templateReferenceCache = Collections.synchronizedMap(new Cache<UUID, TemplateReference>(cacheSize));
		templateProxyCache = Collections.synchronizedMap(new Cache<UUID, TemplateProxy>(cacheSize));
		pmURICache = Collections.synchronizedMap(new Cache<UUID, Set<URI[]>>(cacheSize));
	}

	@Override
	public Template getTemplate(UUID templateID) throws DataSourceException {
		lock.readLock().lock();
		boolean readLocked = true;
		try {
			// Get template from cache.
			Template template = templateCache.get(templateID);
			if (null == template) {
				// Get template from DB
				lock.readLock().unlock();
				readLocked = false;
				lock.writeLock().lock();
				try {
					// Check if the template was cached already, while we were waiting for the lock.
					template = templateCache.get(templateID);
					if (null == template) {
						// Nope, get template from DB
						template = templateStorage.getTemplate(templateID);
						// And store in cache
						templateCache.put(templateID, template);
					}
				} finally {
					lock.writeLock().unlock();
				}
			}
			return template;
		} finally {
			if (readLocked) {
				lock.readLock().unlock();
			}
		}
	}

	@Override
	public ChangeableTemplate getChangeableTemplate(UUID templateID, boolean forChanges) throws DataSourceException {
		// Never use cached version here as we will do changes to this object!
		return templateStorage.getChangeableTemplate(templateID, forChanges);
	}

	@Override
	public TemplateProxy getTemplateProxy(UUID templateID) throws DataSourceException {
		lock.readLock().lock();
		boolean readLocked = true;
		try {
			// Get proxy from cache.
			TemplateProxy proxy = templateProxyCache.get(templateID);
			if (null == proxy) {
				// Get proxy from DB
				lock.readLock().unlock();
				readLocked = false;
				lock.writeLock().lock();
				try {
					// Check if the proxy was cached already, while we were waiting for the lock.
					proxy = templateProxyCache.get(templateID);
					if (null == proxy) {
						// Nope, get proxy from DB
						proxy = templateStorage.getTemplateProxy(templateID);
						// And store in cache
						templateProxyCache.put(templateID, proxy);
					}
				} finally {
					lock.writeLock().unlock();
				}
			}
			return proxy;
		} finally {
			if (readLocked) {
				lock.readLock().unlock();
			}
		}
	}

	@Override
	public void createTemplate(Template template, TemplateStatus templateStatus, UUID parentTemplateID, String processType, String internalVersion) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Store template in DB
			templateStorage.createTemplate(template, templateStatus, parentTemplateID, processType, internalVersion);
			// Remove proxy of parent, as this new template makes it different
			templateProxyCache.remove(parentTemplateID);

			// invalidate the process type cache, if necessary
			invalidateTypesIfRoot(parentTemplateID);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void createEmbeddedTemplate(Template template, UUID containingTemplateId) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Store template in DB
			templateStorage.createEmbeddedTemplate(template, containingTemplateId);
			// Remove the containing template from cache, as it has changed
			templateCache.remove(containingTemplateId);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException {
		// Defaults to forChanges = true, so this overload always bypasses the cache.
		return getTemplateStatus(templateID, true);
	}

	@Override
	public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException {
		TemplateStatus ret;
		// Search template status in cache, if we do not need to modify (synchronize) it.
		if (forChanges) {
			// A status fetched for changes is never cached or taken from the cache, and no cache
			// lock is taken, because the caller will modify it.
			ret = templateStorage.getTemplateStatus(templateID, forChanges);
		} else {
			lock.readLock().lock();
			boolean readLocked = true;
			try {
				// Get template status from cache.
				ret = templateStatusCache.get(templateID);
				if (null == ret) {
					// Get template status from DB
					lock.readLock().unlock();
					readLocked = false;
					lock.writeLock().lock();
					try {
						// Check if the status was cached already, while we were waiting for the lock.
						ret = templateStatusCache.get(templateID);
						if (null == ret) {
							// No, get status from DB
							ret = templateStorage.getTemplateStatus(templateID, forChanges);
							// And store in cache
							templateStatusCache.put(templateID, ret);
						}
					} finally {
						lock.writeLock().unlock();
					}
				}
			} finally {
				if (readLocked) {
					lock.readLock().unlock();
				}
			}
		}
		return ret;
	}

	@Override
	public void updateTemplate(Template newProcessTemplate, Document history, TemplateDeltaLayer structuralChanges, ProcessConstants.TemplateBuildtimeState newState) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Update template in DB
			templateStorage.updateTemplate(newProcessTemplate, history, structuralChanges, newState);

			final UUID templateID = newProcessTemplate.getID();

			// Remove outdated cached info
			templateCache.remove(templateID);
			templateStatusCache.remove(templateID);
			templateReferenceCache.remove(templateID);
			templateProxyCache.remove(templateID);

			// invalidate the process type cache, if necessary
			invalidateTypesIfRoot(templateID);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Update template status in DB
			templateStorage.updateTemplateStatus(templateStatus);
			// Remove outdated cached info
			final UUID templateID = templateStatus.getTemplateID();
			templateStatusCache.remove(templateID);
			templateReferenceCache.remove(templateID);
			templateProxyCache.remove(templateID);

			// invalidate the process type cache, if necessary
			invalidateTypesIfRoot(templateID);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID containingTemplId, Collection<UUID> embeddedTempls) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Delete embedded templates of the given containingTemplateId, except the given collection of embeddedTempls
			Collection<UUID> ret = templateStorage.deleteEmbeddedTemplatesOfExcept(containingTemplId, embeddedTempls);
			// The return is equal to those ones, that were deleted
			// so remove all templates that were deleted from cache
			for (UUID del : ret) {
				// Only IDs that the storage reports as deleted are evicted. The containing
				// template is evicted below in any case.
				templateCache.remove(del);
			}
			// The parent was also changed, removed from cache as well
			templateCache.remove(containingTemplId);
			return ret;
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public Set<URI[]> getDeploymentProcessManagerURIs(UUID templateID) throws DataSourceException {
		lock.readLock().lock();
		boolean readLocked = true;
		try {
			// Get URIs from cache.
			Set<URI[]> pmURIs = pmURICache.get(templateID);
			if (null == pmURIs) {
				// Get URIs from DB
				lock.readLock().unlock();
				readLocked = false;
				lock.writeLock().lock();
				try {
					// Check if the URIs was cached already, while we were waiting for the lock.
					pmURIs = pmURICache.get(templateID);
					if (null == pmURIs) {
						// Nope, get URIs from DB
						pmURIs = templateStorage.getDeploymentProcessManagerURIs(templateID);
						// And store in cache
						pmURICache.put(templateID, pmURIs);
					}
				} finally {
					lock.writeLock().unlock();
				}
			}
			return pmURIs;
		} finally {
			if (readLocked) {
				lock.readLock().unlock();
			}
		}
	}

	@Override
	public void setDeploymentProcessManagerURIs(UUID templateID, Set<URI[]> serviceURIs) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Set given URIs in DB
			templateStorage.setDeploymentProcessManagerURIs(templateID, serviceURIs);
			// Remove current cached entry, as it has changed
			pmURICache.remove(templateID);
			// Updating URIs also generates new process proxies, so remove from cache
			templateProxyCache.remove(templateID);

			// invalidate the process type cache, if necessary
			invalidateTypesIfRoot(templateID);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public int lockTemplate(UUID templateID, QualifiedAgent requestingAgent) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Changing the lock will modify a process proxy, therefore remove this from cache
			templateProxyCache.remove(templateID);

			// invalidate the process type cache, if necessary
			invalidateTypesIfRoot(templateID);

			return templateStorage.lockTemplate(templateID, requestingAgent);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public int unlockTemplate(UUID templateID) throws DataSourceException {
		lock.writeLock().lock();
		try {
			// Changing the lock will modify a process proxy, therefore remove this from cache
			templateProxyCache.remove(templateID);

			// invalidate the process type cache, if necessary
			invalidateTypesIfRoot(templateID);

			return templateStorage.unlockTemplate(templateID);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException {
		// Dont cache and simply forward request
		return templateStorage.getTemplateLocks();
	}

	@Override
	public Set<ProcessType> getAllProcessTypes() throws DataSourceException {
		lock.readLock().lock();
		boolean readLocked = true;
		try {
			Set<ProcessType> types = processTypeCache;
			if (null == types) {
				// Read types from DB
				lock.readLock().unlock();
				readLocked = false;
				lock.writeLock().lock();
				try {
					// Check if the types was cached already, while we were waiting for the lock.
					types = processTypeCache;
					if (null == types) {
						// Nope, get types from DB
						types = Collections.unmodifiableSet(typeStorage.getAllProcessTypes());
						// And store in cache
						processTypeCache = types;
					}
				} finally {
					lock.writeLock().unlock();
				}
			}
			return types;
		} finally {
			if (readLocked) {
				lock.readLock().unlock();
			}
		}
	}

	@Override
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException {
		// Dont cache and simply forward request
		return typeStorage.getAllProcessTypesIterator();
	}

	@Override
	public ProcessType createProcessType(String newProcessType, UUID newTemplateID) throws DataSourceException {
		lock.writeLock().lock();
		try {
			ProcessType processType = typeStorage.createProcessType(newProcessType, newTemplateID);
			// Only reset cache after creation was successful
			processTypeCache = null;
			return processType;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Caller must hold the write lock. Drops the type cache only when templateId is the root
	 * template of a cached process type, and stops at the first match. If nothing is cached, there
	 * is nothing to do.
	 */
	private void invalidateTypesIfRoot(UUID templateId) {
		if (null != processTypeCache) {
			for (final ProcessType processType : processTypeCache) {
				if (processType.getRootTemplate().getID().equals(templateId)) {
					processTypeCache = null;
					return;
				}
			}
		}
	}
}
