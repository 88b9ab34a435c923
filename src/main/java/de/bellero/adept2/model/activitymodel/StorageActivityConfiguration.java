package de.bellero.adept2.model.activitymodel;

import java.util.Map;

/**
 * The storage form of an activity configuration: besides the values, entries taken from input parameters or from the process
 * configuration.
 */
public interface StorageActivityConfiguration extends StorageConfiguration {

	/** @return entry name to name of the input parameter the entry is taken from */
	public Map<String, String> getFromInputParameters();

	/** @return entry name to the process configuration entry the entry is taken from */
	public Map<String, String> getFromProcessConfigurations();
}
