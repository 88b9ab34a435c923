/*
 * Stores an activity configuration's own values and fixings, held by DefaultStorageConfiguration.
 * It also records which entries take their value from an input parameter and which from a process
 * configuration entry. Both maps are copied on construction and exposed only as read-only views,
 * so the getters cannot change an instance. Equality adds these two maps to the superclass
 * comparison.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link StorageActivityConfiguration}. Holds copies of the given maps.
 */
public class DefaultStorageActivityConfiguration extends DefaultStorageConfiguration implements StorageActivityConfiguration {

	private static final long serialVersionUID = 1L;

	/** entry name to input parameter name */
	protected final Map<String, String> fromInputParameters;

	/** entry name to process configuration entry */
	protected final Map<String, String> fromProcessConfigurations;

	/**
	 * Creates a storage activity configuration; <code>null</code> stands for an empty map or set.
	 */
	public DefaultStorageActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameters,
			Map<String, String> fromProcessConfigurations, Set<String> fixedForChildren) {
		super(values, fixedForChildren);
		this.fromInputParameters = fromInputParameters == null ? new HashMap<String, String>() : new HashMap<String, String>(fromInputParameters);
		this.fromProcessConfigurations = fromProcessConfigurations == null ? new HashMap<String, String>()
				: new HashMap<String, String>(fromProcessConfigurations);
	}

	/**
	 * Copy constructor; <code>null</code> gives an empty configuration.
	 */
	public DefaultStorageActivityConfiguration(StorageActivityConfiguration configuration) {
		// The null test is repeated for each of the four arguments because this(...) must be the
		// first statement and allows no local variable.
		this(configuration == null ? null : configuration.getValues(), configuration == null ? null : configuration.getFromInputParameters(),
				configuration == null ? null : configuration.getFromProcessConfigurations(),
				configuration == null ? null : configuration.getFixedForChildren());
	}

	@Override
	public Map<String, String> getFromInputParameters() {
		return Collections.unmodifiableMap(fromInputParameters);
	}

	@Override
	public Map<String, String> getFromProcessConfigurations() {
		return Collections.unmodifiableMap(fromProcessConfigurations);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		// This cast cannot fail: super.equals returns false unless obj has exactly this object's
		// class.
		DefaultStorageActivityConfiguration other = (DefaultStorageActivityConfiguration) obj;
		return fromInputParameters.equals(other.fromInputParameters) && fromProcessConfigurations.equals(other.fromProcessConfigurations);
	}

	@Override
	public int hashCode() {
		// Extends the superclass hash with the same multiplier of 31, so objects equal by equals
		// always get equal hash codes.
		return (super.hashCode() * 31 + fromInputParameters.hashCode()) * 31 + fromProcessConfigurations.hashCode();
	}
}
