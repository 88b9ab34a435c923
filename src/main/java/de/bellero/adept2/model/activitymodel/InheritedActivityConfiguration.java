/*
 * Adds two extra sources for an entry value on top of an inherited configuration: an input
 * parameter, or a process configuration entry. Each source has a setter, a getter that returns the
 * source's name, and a hasOwn... query telling whether this level set it.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;

import java.util.Set;

/**
 * An activity configuration with inheritance; an entry may also be taken from an input parameter or from the process configuration.
 */
public interface InheritedActivityConfiguration extends InheritedConfiguration, ChangeableActivityConfiguration {

	Set<String> getAllEntries();

	void setString(String entryName, String value);

	String fromInputParameter(String entryName);

	void setFromInputParameter(String entryName, String inputParameterName);

	String fromProcessConfiguration(String entryName);

	void setFromProcessConfiguration(String entryName, String configurationEntry);

	void remove(String entryName);

	boolean hasOwnFromInputParameter(String entryName);

	boolean hasOwnFromProcessConfiguration(String entryName);

	boolean isOverriding(String entryName);

	void removeInheritedValue(String entryName);
}
