package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;

import java.io.Serializable;
import java.util.Map;

/**
 * The storage form of a configuration description: only the entries defined at this level.
 */
public interface StorageConfigurationDescription extends Serializable {

	/** @return the own entries by name */
	public Map<String, ConfigurationEntry> getEntries();
}
