package de.bellero.adept2.model.activitymodel;

import java.util.Map;

/**
 * InheritedCollection.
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
