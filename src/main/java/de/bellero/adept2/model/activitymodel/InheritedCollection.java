/*
 * Generic keyed container with three map views: all elements, own elements and inherited elements.
 * isInherited, hasParent and removeOwnValue work per key, and getOrCreateOwn gives an element
 * owned at this level.
 */
package de.bellero.adept2.model.activitymodel;

import java.util.Map;

/**
 * A collection of named elements with inheritance: it holds its own elements and sees those of its parent.
 */
public interface InheritedCollection<K, V> {

	Map<K, V> getAll();

	Map<K, V> getAllOwn();

	Map<K, V> getAllInherited();

	boolean containsKey(K key);

	V get(K key);

	V getOrCreateOwn(K key);

	void set(K key, V element);

	boolean isInherited(K key);

	boolean hasParent(K key);

	void removeOwnValue(K key);
}
