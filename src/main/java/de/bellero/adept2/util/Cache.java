/*
 * Provides a size-bounded map that drops its least recently used entry, built on LinkedHashMap's
 * access order and its removal hook.
 */
package de.bellero.adept2.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size: when a new entry exceeds the maximum size, the least recently used entry is
 * removed. Not synchronised.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class Cache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** The maximum number of entries. */
	protected final long maxSize;

	/**
	 * @param maxSize the maximum number of entries
	 */
	public Cache(long maxSize) {
		// The true flag selects access order, so each get moves its entry to the end and the
		// eldest entry is the least recently used one.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insertion: with maxSize 2, adding a third key gives size 3 and evicts
		// the eldest entry.
		return size() > maxSize;
	}
}
