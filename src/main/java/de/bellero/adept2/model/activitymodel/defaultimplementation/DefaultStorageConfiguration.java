/*
 * Stores one configuration level: the own entry values by name and the set of entry names fixed
 * for children. Both are copied in and exposed as read-only views. Equality requires exactly the
 * same class, which lets DefaultStorageActivityConfiguration cast after calling super.equals.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link StorageConfiguration}. Holds copies of the given maps.
 */
public class DefaultStorageConfiguration implements StorageConfiguration {

	private static final long serialVersionUID = 1L;

	/** own values: entry name to value */
	protected final Map<String, String> values;

	/** entries fixed for the children at this level */
	protected final Set<String> fixedForChildren;

	/**
	 * Creates a storage configuration from the given own values and fixings; <code>null</code> stands for none.
	 */
	public DefaultStorageConfiguration(Map<String, String> values, Set<String> fixedForChildren) {
		this.values = values == null ? new HashMap<String, String>() : new HashMap<String, String>(values);
		this.fixedForChildren = fixedForChildren == null ? new HashSet<String>() : new HashSet<String>(fixedForChildren);
	}

	/**
	 * Copy constructor; <code>null</code> gives an empty configuration.
	 */
	public DefaultStorageConfiguration(StorageConfiguration configuration) {
		// this(...) must come first, so the null test is repeated for each argument instead of
		// being kept in a variable.
		this(configuration == null ? null : configuration.getValues(), configuration == null ? null : configuration.getFixedForChildren());
	}

	@Override
	public Map<String, String> getValues() {
		return Collections.unmodifiableMap(values);
	}

	@Override
	public Set<String> getFixedForChildren() {
		return Collections.unmodifiableSet(fixedForChildren);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null, before getClass is called on obj. Comparing
		// classes keeps equals symmetric between this class and a subclass with extra fields.
		if (!(obj instanceof DefaultStorageConfiguration) || obj.getClass() != getClass())
			return false;
		DefaultStorageConfiguration other = (DefaultStorageConfiguration) obj;
		return values.equals(other.values) && fixedForChildren.equals(other.fixedForChildren);
	}

	@Override
	public int hashCode() {
		// Combines both parts with a multiplier of 31, consistent with equals.
		return values.hashCode() * 31 + fixedForChildren.hashCode();
	}
}
