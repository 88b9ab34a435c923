package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription;
import java.util.Map;

/**
 * InheritedConfigurationDescription.
 */
public interface InheritedConfigurationDescription extends ConfigurationDescription {

	ConfigurationEntry getEntry(String entryName);

	void setEntry(ConfigurationEntry entry);

	Map<String, ConfigurationEntry> getEntries();

	boolean isEntryInherited(String entryName);

	boolean isOverridingEntry(String entryName);

	void overrideEntry(ConfigurationEntry entry);

	void removeInheritedEntry(String entryName);
}
