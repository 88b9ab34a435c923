/*
 * Stores a configuration description's entries by name. They are copied into a new HashMap on
 * construction and returned only as a read-only view. Equality and hashing use only the entries.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link StorageConfigurationDescription}. Holds a copy of the given entries.
 */
public class DefaultStorageConfigurationDescription implements StorageConfigurationDescription {

	private static final long serialVersionUID = 1L;

	/** own entries by name */
	protected final Map<String, ConfigurationEntry> entries;

	/**
	 * Creates a description from the given entries; <code>null</code> stands for none.
	 */
	public DefaultStorageConfigurationDescription(Map<String, ConfigurationEntry> entries) {
		// Only the map is copied; the ConfigurationEntry objects in it are shared with the source.
		this.entries = entries == null ? new HashMap<String, ConfigurationEntry>() : new HashMap<String, ConfigurationEntry>(entries);
	}

	/**
	 * Copy constructor; <code>null</code> gives an empty description.
	 */
	public DefaultStorageConfigurationDescription(StorageConfigurationDescription description) {
		this(description == null ? null : description.getEntries());
	}

	@Override
	public Map<String, ConfigurationEntry> getEntries() {
		return Collections.unmodifiableMap(entries);
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof rather than a class comparison, so a subclass instance with equal
		// entries also counts as equal.
		return obj instanceof DefaultStorageConfigurationDescription && entries.equals(((DefaultStorageConfigurationDescription) obj).entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}
}
