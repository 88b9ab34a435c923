/*
 * Extends the read-only configuration description with setEntry and removeEntry, which write
 * straight into the inherited entries map keyed by entry name.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link DefaultConfigurationDescription} whose entries can be set and removed.
 */
public class DefaultChangeableConfigurationDescription extends DefaultConfigurationDescription
{
	private static final long serialVersionUID = 1L;

	public DefaultChangeableConfigurationDescription()
	{
		super();
	}

	public DefaultChangeableConfigurationDescription(Map<String, ConfigurationEntry> entries)
	{
		super(entries);
	}

	public DefaultChangeableConfigurationDescription(ConfigurationDescription template)
	{
		super(template);
	}

	/**
	 * Sets the given entry, replacing an entry of the same name.
	 */
	public void setEntry(ConfigurationEntry entry)
	{
		ArgChecks.notNull(entry, "entry");
		Map<String, ConfigurationEntry> checked = new HashMap<>();
		checked.put(entry.getName(), entry);
		// validates the entry the same way as the entries given at construction
		CommonImpl.checkConfigurationEntryMap(checked);
		// The entry is stored only after the check returns, so if the check throws, the
		// description is unchanged; an entry with an existing name replaces the old one.
		this.entries.put(entry.getName(), entry);
	}

	/**
	 * Removes the entry of the given name.
	 */
	public void removeEntry(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");
		// Removing a name that has no entry changes nothing.
		this.entries.remove(entryName);
	}
}
