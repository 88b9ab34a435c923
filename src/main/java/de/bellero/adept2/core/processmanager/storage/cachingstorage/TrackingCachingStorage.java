/*
 * Extends CachingStorage by counting cache hits and misses of getTemplate and logging each access
 * at FINEST, optionally with the caller's stack. The counters are AtomicLong because
 * templateAccessed runs on whatever threads call getTemplate, outside the cache lock.
 */
package de.bellero.adept2.core.processmanager.storage.cachingstorage;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A caching storage that tracks the accesses to the templates: it counts the hits and misses of the
 * cache and logs each access (with the stack of the caller, if configured) on the finest log level.
 */
public class TrackingCachingStorage extends CachingStorage {

	private final Logger logger;

	private final boolean logStacks;

	/**
	 * Counted even when FINEST logging is off, so the totals always cover every access.
	 */
	private final AtomicLong hits = new AtomicLong();

	private final AtomicLong misses = new AtomicLong();

	/**
	 * @param registry The registry of the process manager.
	 * @param templateStorage The storage of the templates to cache.
	 * @param instanceStorage The storage of the instances.
	 * @param cacheSize The maximum number of cached templates.
	 * @param logStacks Whether the stacks of the accesses are logged.
	 * @param logService The log service of the process manager.
	 */
	public TrackingCachingStorage(Registry registry, TemplateStorage templateStorage, InstanceStorage instanceStorage, int cacheSize,
			boolean logStacks, LogService logService) {
		super(templateStorage, instanceStorage, cacheSize);
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.logStacks = logStacks;
	}

	@Override
	protected void templateAccessed(UUID templateID, boolean cached) {
		// Only the counter for this access is raised; its new value is the number shown for that
		// side of the message.
		long count = cached ? this.hits.incrementAndGet() : this.misses.incrementAndGet();
		if (this.logger.isLoggable(Level.FINEST)) {
			// The other counter is read separately, so under concurrent access the two numbers are
			// not one snapshot. Example: the third hit after two misses logs "(3 hits, 2 misses)";
			// %,d groups digits by the default locale.
			String msg = String.format("Template '%s' read %s the cache (%,d hits, %,d misses).", templateID, cached ? "from" : "into",
					cached ? count : this.hits.get(), cached ? this.misses.get() : count);
			if (this.logStacks) {
				// The Throwable is never thrown; it only carries the current stack into the log
				// record.
				this.logger.log(Level.FINEST, msg, new Throwable("stack of the access"));
			} else {
				this.logger.finest(msg);
			}
		}
	}

}
