/*
 * Schema for configurations: a map from entry name to an entry description holding data type,
 * optionality and value restrictions. Each entry also carries its own plug-in data and user
 * attributes.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.Map;

/**
 * Describes the entries a configuration may or must have.
 */
public interface ConfigurationDescription extends Serializable
{
	/**
	 * @return the entry of the given name or <code>null</code> if there is no such entry
	 */
	public ConfigurationEntry getEntry(String entryName);

	/**
	 * @return all entries by their name
	 */
	public Map<String, ConfigurationEntry> getEntries();

	/**
	 * The description of one configuration entry.
	 */
	public interface ConfigurationEntry extends PluginDataContainer, UserAttributeContainer, Serializable
	{
		public String getName();

		public String getDescription();

		public ProcessConstants.AdeptDataType getDataType();

		/**
		 * An entry that is not optional is one that a configuration described by this schema must
		 * have.
		 */
		public boolean isOptional();

		/**
		 * @return the restrictions of the values of the entry, may be empty
		 */
		public String[] getRestrictions();
	}
}
