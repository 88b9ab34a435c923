package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of an inherited collection which can be read or changed.
 * 
 * @param <K>
 *            the type of the keys in the collection.
 * @param <V>
 *            the type of the values in the collection.
 */
abstract class DefaultInheritedCollection<K, V> implements InheritedCollection<K, V>, Serializable
{

	private static final long serialVersionUID = -9188274988801100476L;

	/** The parent inherited collection to get the data from, if not in elements. */
	protected InheritedCollection<K, V>	parent;

	/** The origin ID. */
	protected String					originID;

	/** Stores the elements of this collection. */
	protected Map<K, V>					elements;

	/**
	 * Creates a DefaultInheritedCollection.
	 * 
	 * @param parent
	 *            the parent {@link InheritedCollection} to get elements
	 *            from. May be <code>null</code>.
	 * @param elements
	 *            initial elements for this collection. May be
	 *            <code>null</code>, in which case an empty collection will be
	 *            created.
	 */
	DefaultInheritedCollection(InheritedCollection<K, V> parent, Map<K, V> elements)
	{
		this.parent = parent;
		if (elements == null) {
			this.elements = new HashMap<K, V>();
		}
		else {
			this.elements = new HashMap<K, V>(elements);
		}
	}

	/**
	 * Creates a DefaultInheritedCollection from a template.
	 * 
	 * @param parent
	 *            parent inherited collection
	 * @param originID
	 *            the origin ID
	 * @param template
	 *            Inherited collection from which this collection is derived from
	 */
	DefaultInheritedCollection(InheritedCollection<K, V> parent, String originID,
			InheritedCollection<K, V> template)
	{
		this.parent = parent;
		this.originID = originID;
		if (template == null) {
			elements = new HashMap<K, V>();
		}
		else {
			// Only the template's own elements are taken, not those it inherits.
			elements = template.getAllOwn();
		}
	}

	@Override
	public synchronized Map<K, V> getAll()
	{
		Map<K, V> ret = getAllInherited();
		// Without a parent, getAllInherited returns the immutable empty map, which must be
		// replaced before putAll. With a parent, the parent's getAll result is modified in place,
		// as getAll here returns a fresh map.
		if (Collections.EMPTY_MAP == ret) {
			ret = new HashMap<K, V>();
		}

		// Own entries win over inherited ones, including null entries, which hide the inherited
		// value.
		ret.putAll(getAllOwn());

		return ret;
	}

	@Override
	public synchronized Map<K, V> getAllOwn()
	{
		Map<K, V> ret = new HashMap<K, V>(elements.size());

		for (Map.Entry<K, V> entry : elements.entrySet()) {
			// A null own value marks a removal and is kept as null without cloning.
			if (entry.getValue() == null) {
				ret.put(entry.getKey(), null);
			}
			else {
				// cloneValue gets the parent's value for the same key, or null, to combine with.
				V parValue = parent == null ? null : parent.get(entry.getKey());
				ret.put(entry.getKey(), cloneValue(parValue, entry.getValue(), false));
			}
		}

		return ret;
	}

	@Override
	public Map<K, V> getAllInherited()
	{
		Map<K, V> ret;
		if (parent != null) {
			ret = parent.getAll();
		}
		else {
			ret = Collections.emptyMap();
		}
		return ret;
	}

	@Override
	public synchronized boolean containsKey(K key)
	{
		ArgChecks.notNull(key, "key");

		if (elements.containsKey(key) || (parent != null) && parent.containsKey(key)) {
			return true;
		}

		return false;
	}

	@Override
	public synchronized V get(K key)
	{
		ArgChecks.notNull(key, "key");

		V parValue = parent == null ? null : parent.get(key);
		V ret;
		// An own null entry returns null and does not fall back to the parent's value.
		if (elements.containsKey(key)) {
			ret = elements.get(key);
			if (ret != null) {
				ret = cloneValue(parValue, ret, false);
			}
		}
		else if (parent != null) {
			ret = parValue;
		}
		else {
			ret = null;
		}

		return ret;
	}

	@Override
	public synchronized V getOrCreateOwn(K key)
	{
		ArgChecks.notNull(key, "key");
		V parValue = parent == null ? null : parent.get(key);
		// elements.get may return null, whether the key is absent or removed, so cloneValue must
		// accept a null value here.
		return cloneValue(parValue, elements.get(key), false);
	}

	@Override
	public synchronized void set(K key, V element)
	{
		ArgChecks.notNull(key, "key");
		ArgChecks.notNull(element, "element");

		V parValue = parent == null ? null : parent.get(key);
		// Stores what cloneValue returns with forSet true, not necessarily the passed element.
		elements.put(key, cloneValue(parValue, element, true));
	}

	@Override
	public synchronized boolean isInherited(K key)
	{
		ArgChecks.notNull(key, "key");
		// True whenever there is no own entry, even if the parent lacks the key as well.
		return !elements.containsKey(key);
	}

	@Override
	public synchronized boolean hasParent(K key)
	{
		ArgChecks.notNull(key, "key");
		if ((parent != null) && parent.containsKey(key)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public synchronized void removeOwnValue(K key)
	{
		ArgChecks.notNull(key, "key");
		elements.remove(key);
	}

	/**
	 * Clones the given value, taking the corresponding parent value into
	 * account.
	 */
	abstract V cloneValue(V parValue, V value, boolean forSet);

}
