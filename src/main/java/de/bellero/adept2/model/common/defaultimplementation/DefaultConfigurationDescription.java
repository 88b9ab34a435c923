/*
 * Holds a map from entry names to ConfigurationEntry objects, which setEntries validates and
 * copies once and which the getter hands out only as copies, so callers of the getters cannot
 * change the internal map. Equality and hashing depend on the exact class and that map.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.Map;

/**
 * A default immutable implementation of {@link ConfigurationDescription}.
 */
public class DefaultConfigurationDescription implements ConfigurationDescription {

	/**
	 * Ensures backwards binary compatibility (see Java specification)
	 */
	private static final long serialVersionUID = 5332965010481605824L;


	/**
	 * Map with entry names and the corresponding ConfigurationEntry.
	 */
	protected HashMap<String, ConfigurationEntry> entries;


	public DefaultConfigurationDescription() {
		this((ConfigurationDescription) null);
	}

	public DefaultConfigurationDescription(Map<String, ConfigurationEntry> entries) {
		this.setEntries(entries);
	}

	public DefaultConfigurationDescription(ConfigurationDescription template) {
		if(template == null) {
			this.setEntries(null);
		} else {
			// setEntries copies the template's map again, so this description never shares its map
			// with the template.
			this.setEntries(template.getEntries());
		}
	}


	@Override
	public ConfigurationEntry getEntry(String entryName) {
		// An empty name is rejected; an unknown name yields null.
		ArgChecks.notEmpty(entryName, "entryName");
		return this.entries.get(entryName);
	}

	@Override
	public Map<String, ConfigurationEntry> getEntries() {
		// The copy is shallow: the ConfigurationEntry objects are shared with this description.
		return new HashMap<String, ConfigurationEntry>(this.entries);
	}


	/**
	 * Sets the entry names and the associated configuration description.
	 *
	 * @param entries
	 *            mapping from entry names to ConfigurationEntry
	 */
	protected void setEntries(Map<String, ConfigurationEntry> entries) {
		if(entries == null) {
			this.entries = new HashMap<String, ConfigurationEntry>();
		} else {
			ArgChecks.noNullKey(entries, "entries");
			// Validation runs before the copy is assigned, so a rejected map never becomes this
			// object's entries.
			CommonImpl.checkConfigurationEntryMap(entries);
			this.entries = new HashMap<String, ConfigurationEntry>(entries);
		}
	}

	public boolean subEquals(Object obj) {
		// Requires the exact same class, so a subclass instance never equals a plain instance.
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if(!ret) {
			return ret;
		} else {
			DefaultConfigurationDescription other = (DefaultConfigurationDescription) obj;
			ret &= HashCalc.equals(this.entries, other.entries);
			return ret;
		}
	}

	public int subHashCode() {
		HashCalc hash = new HashCalc(getClass());
		hash.feed(this.entries);

		return hash.hashCode();
	}

}
