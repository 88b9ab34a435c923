/*
 * Base for a polling source that serves many sharing sources at once. A sharing source is admitted
 * only if it matches the class, event type and shared source type. It is then grouped in a map
 * under the key list a subclass derives from it. That map is guarded by a read-write lock and is
 * exposed read-only as sources. The source's own handlers live in a separate list guarded by
 * synchronizing on that list. setConfiguration must run before the ID and the full hierarchical
 * name exist.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.SharedPollingSource;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * A baseclass for polling event sources that are shared by several sharing sources (of
 * activities): one poll serves all of them. The sharing sources are grouped by their keys, the
 * values that tell which of the polled data concern them. Subclasses poll in {@link #run()} and
 * hand the events to the sharing sources.
 *
 * @param <T> the type of the events
 * @param <S> the type of the sharing sources
 */
public abstract class AbstractSharedEventSource<T extends Event, S extends SharingSource<?>> implements SharedPollingSource<T> {

	protected final Logger logger = LoggerTools.getLogger(this);

	protected final DefaultEventManager eventManager;

	protected final Registry registry;

	protected final Class<S> sharingClass;

	protected final String eventType;

	protected final String sourceType;

	/**
	 * id stays null, and sourceName ends with a slash, until setConfiguration is called.
	 */
	protected String id;

	protected String sourceName;

	/** Guards {@link #sources}. */
	protected final ReadWriteLock sourceLock = new ReentrantReadWriteLock();

	/**
	 * Groups sharing sources by their key lists. Lookup uses List equality, so two sources whose
	 * keys hold equal elements in the same order share one entry.
	 */
	private final Map<List<Serializable>, List<S>> sourceMap = new HashMap<>();

	/** The sharing sources per keys; a read-only view, changed by adding and removing sources. */
	protected final Map<List<Serializable>, List<S>> sources = Collections.unmodifiableMap(sourceMap);

	/**
	 * Guarded by its own monitor, not by sourceLock.
	 */
	protected final List<EventHandler> handlerList = new ArrayList<>();

	/**
	 * @param conf the configuration the source is created with; the one it is added with is
	 *        parsed by {@link #parseConfiguration(Configuration)}
	 * @param sharingClass the class of the sharing sources this source serves
	 */
	protected AbstractSharedEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry, Class<S> sharingClass,
			String eventType, String sourceType) {
		this.eventManager = eventManager;
		this.registry = registry;
		this.sharingClass = sharingClass;
		this.eventType = eventType;
		this.sourceType = sourceType;
		// Until an ID is set the name has only two parts: event type A and source type B give
		// "A/B/". setConfiguration later appends the ID.
		this.sourceName = String.format("%s/%s/", eventType, sourceType);
	}

	/**
	 * Reads the configuration the source is added with.
	 */
	protected abstract void parseConfiguration(Configuration conf) throws ConfigurationException;

	/**
	 * @return the keys of the sharing source: the values that tell which polled data concern it
	 */
	protected abstract List<Serializable> getSourceKeys(S source) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * Called under the write lock before a sharing source is added.
	 *
	 * @return whether the source may be added
	 */
	protected boolean addedSharingSourceLocked(List<Serializable> sourceKeys, S source) {
		// The default admits every source. When a subclass returns false, addSharingSource returns
		// false without touching the map.
		return true;
	}

	/**
	 * Called under the write lock before a sharing source is removed.
	 */
	protected void removingSharingSourceLocked(List<Serializable> sourceKeys, SharingSource<?> source) {
		// nothing
	}

	/**
	 * @return the type of the events of this source
	 */
	public String getEventType() {
		return eventType;
	}

	@Override
	public String getType() {
		return sourceType;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getHierarchicalSourceName() {
		return sourceName;
	}

	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException {
		// parseConfiguration runs only after id and sourceName are set, so a subclass can use both
		// while parsing. If parsing throws, the new ID and name stay set.
		ArgChecks.notEmpty(id, "id");
		this.id = id;
		this.sourceName = String.format("%s/%s/%s", eventType, sourceType, id);
		parseConfiguration(conf);
	}

	@Override
	public void init() {
		// nothing to be done
	}

	/**
	 * Drops all sharing sources.
	 */
	@Override
	public void terminate() {
		// Clears only the sharing sources; the handler list is kept.
		sourceLock.writeLock().lock();
		try {
			sourceMap.clear();
		} finally {
			sourceLock.writeLock().unlock();
		}
	}

	/**
	 * @return whether the source is a sharing source of the type this source serves, for the
	 *         event type and source type of this source
	 */
	@Override
	public boolean supportsSharingSource(SharingSource<?> source) {
		// All three checks must pass: a source of the right class with a different event type or
		// shared source type is refused.
		return sharingClass.isInstance(source) && eventType.equals(source.getSharedSourceEventType())
				&& sourceType.equals(source.getSharedSourceType());
	}

	@Override
	public boolean addSharingSource(SharingSource<?> source) {
		if (!supportsSharingSource(source)) {
			return false;
		}
		// The cast cannot fail, because supportsSharingSource has already checked
		// sharingClass.isInstance.
		S sharing = sharingClass.cast(source);
		List<Serializable> keys;
		try {
			// Keys are computed before the lock is taken, so a slow subclass lookup does not hold
			// the write lock. Any failure, including a runtime exception, is logged and the source
			// is not added.
			keys = getSourceKeys(sharing);
		} catch (InvalidDataTypeException | NoSuchParameterException | RuntimeException e) {
			String msg = "Cannot determine the keys of sharing source '%s' for shared source '%s'. Not adding it.";
			logger.log(Level.WARNING, String.format(msg, source.getHierarchicalSourceName(), getHierarchicalSourceName()), e);
			return false;
		}
		sourceLock.writeLock().lock();
		try {
			if (!addedSharingSourceLocked(keys, sharing)) {
				return false;
			}
			// A source added twice is stored twice in its list, and one removeSharingSource call
			// removes only one occurrence.
			sourceMap.computeIfAbsent(keys, k -> new ArrayList<>()).add(sharing);
			return true;
		} finally {
			sourceLock.writeLock().unlock();
		}
	}

	@Override
	public boolean removeSharingSource(SharingSource<?> source) {
		sourceLock.writeLock().lock();
		try {
			// The key is not recomputed here. The map is searched for the first list that contains
			// the source, so removal works even if the source's keys have changed since it was
			// added.
			for (Iterator<Map.Entry<List<Serializable>, List<S>>> i = sourceMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry<List<Serializable>, List<S>> entry = i.next();
				if (entry.getValue().contains(source)) {
					removingSharingSourceLocked(entry.getKey(), source);
					entry.getValue().remove(source);
					// Empty lists are dropped, so the map holds only keys that have at least one
					// source.
					if (entry.getValue().isEmpty()) {
						i.remove();
					}
					return true;
				}
			}
			return false;
		} finally {
			sourceLock.writeLock().unlock();
		}
	}

	@Override
	public List<EventHandler> getEventHandler() {
		synchronized (handlerList) {
			// Returns a copy, so callers can iterate without holding the list's monitor.
			return new ArrayList<>(handlerList);
		}
	}

	@Override
	public void addHandler(EventHandler handler, int index) {
		synchronized (handlerList) {
			// The index is clamped into the range 0 to size. With three handlers, -2 inserts at
			// the front and 10 appends at position 3.
			handlerList.add(Math.min(Math.max(index, 0), handlerList.size()), handler);
		}
	}

	@Override
	public void addAll(List<EventHandler> handler) {
		synchronized (handlerList) {
			// Appends without checking for handlers that are already present.
			handlerList.addAll(handler);
		}
	}

	@Override
	public EventHandler removeHandler(String handlerID) {
		synchronized (handlerList) {
			for (Iterator<EventHandler> i = handlerList.iterator(); i.hasNext();) {
				EventHandler handler = i.next();
				// Removes only the first handler with a matching ID, and returns null if none
				// matches.
				if (handler.getID().equals(handlerID)) {
					i.remove();
					return handler;
				}
			}
		}
		return null;
	}
}
