/*
 * Holds configuration entries by name with inheritance. setEntry and overrideEntry add entries,
 * isEntryInherited and isOverridingEntry tell which case a name is in, and there are separate
 * removals for own and inherited entries.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription;
import java.util.Map;

/**
 * A configuration description whose entries are inherited from a parent description unless defined or overridden at this level.
 */
public interface InheritedConfigurationDescription extends ConfigurationDescription {

	ConfigurationEntry getEntry(String entryName);

	void setEntry(ConfigurationEntry entry);

	Map<String, ConfigurationEntry> getEntries();

	boolean isEntryInherited(String entryName);

	boolean isOverridingEntry(String entryName);

	void overrideEntry(ConfigurationEntry entry);

	void removeInheritedEntry(String entryName);

	void removeEntry(String entryName);
}
