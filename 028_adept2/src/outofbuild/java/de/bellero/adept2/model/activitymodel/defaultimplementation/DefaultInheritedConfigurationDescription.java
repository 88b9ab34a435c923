/*
 * Layers a configuration description over an optional parent: a name missing from the local
 * entries map is resolved through the parent, and a local key shadows it. Reads and the inherited
 * or overriding checks all depend on whether the local map holds a key, so any key, even one
 * mapped to null, cuts the link to the parent for that name. Writes of names the parent already
 * resolves go through overrideEntry, which keeps the data type and does not relax a mandatory
 * entry. Equality and hashing add the parent to what the superclass compares.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableConfigurationDescription;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.Map;

public class DefaultInheritedConfigurationDescription
extends
DefaultChangeableConfigurationDescription
implements
InheritedConfigurationDescription {

	private static final long								serialVersionUID	= -2287848569316281085L;

	/**
	 * Parent entries which are inherited (instead of overridden)
	 */
	protected final InheritedConfigurationDescription parent;

	public DefaultInheritedConfigurationDescription() {
		parent = null;
	}

	public DefaultInheritedConfigurationDescription(InheritedConfigurationDescription parent,
			Map<String, ConfigurationEntry> entries) {
		super(entries);
		this.parent = parent;
	}

	/**
	 * Copies only the template's locally held entries, so names the template inherits are resolved
	 * through this instance's own parent; a null template passes null to setEntries.
	 */
	public DefaultInheritedConfigurationDescription(InheritedConfigurationDescription parent,
			InheritedConfigurationDescription template) {
		this.parent = parent;
		Map<String, ConfigurationEntry> entries = null;
		if (template != null) {
			entries = new HashMap<String, ConfigurationEntry>();
			for (String entryName : template.getEntries().keySet()) {
				if (!template.isEntryInherited(entryName)) {
					entries.put(entryName, template.getEntry(entryName));
				}
			}
		}
		setEntries(entries);
	}

	public DefaultInheritedConfigurationDescription(InheritedConfigurationDescription parent,
			ConfigurationDescription template) {
		super(template);
		this.parent = parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConfigurationEntry getEntry(String entryName) {
		// The parent is asked only when the name is absent locally; a local key, even one mapped
		// to null, is answered by the superclass.
		if ((parent != null) && isEntryInherited(entryName)) {
			return parent.getEntry(entryName);
		}
		return super.getEntry(entryName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEntry(ConfigurationEntry entry) {
		ArgChecks.notNull(entry, "entry");
		// Example: if the parent defines "x" as mandatory, setEntry with an optional "x" is routed
		// to overrideEntry and rejected there.
		if ((parent != null) && (parent.getEntry(entry.getName()) != null)) {
			overrideEntry(entry);
		} else {
			super.setEntry(entry);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ConfigurationEntry> getEntries() {
		if (parent != null) {
			// Starts from a copy of the parent's view and lays the local entries over it, so a
			// local key wins, including one set to null by removeInheritedEntry; both branches
			// return a new map.
			Map<String, ConfigurationEntry> entries = new HashMap<String, ConfigurationEntry>(parent.getEntries());
			entries.putAll(this.entries);
			return entries;

		} else {
			return new HashMap<String, ConfigurationEntry>(this.entries);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEntryInherited(String entryName) {
		ArgChecks.notEmpty(entryName, "entryName");
		// Only the presence of the key counts, not its value.
		return !entries.containsKey(entryName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOverridingEntry(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		// True only when a parent exists, the name is held locally and the parent resolves it to a
		// non-null entry.
		return (parent != null) && !isEntryInherited(entryName) && (parent.getEntry(entryName) != null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void overrideEntry(ConfigurationEntry entry) {
		ArgChecks.notNull(entry, "entry");
		ConfigurationEntry oldEntry = null;
		if (parent != null) {
			oldEntry = parent.getEntry(entry.getName());
		}
		if (oldEntry == null) {
			String msg = "can't override entries that don't exist: " + entry.getName();
			throw new IllegalArgumentException(msg);
		}
		// Data types are compared by reference.
		if (entry.getDataType() != oldEntry.getDataType()) {
			String msg = "the data type cannot be overridden!";
			throw new IllegalArgumentException(msg);
		}
		// Turning a mandatory entry into an optional one is refused; turning an optional entry
		// into a mandatory one passes.
		if (!oldEntry.isOptional() && entry.isOptional()) {
			String msg = "mandatory entries cannot be made optional when overriding!";
			throw new IllegalArgumentException(msg);
		}
		entries.put(entry.getName(), entry);
	}

	@Override
	public void removeInheritedEntry(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		// The null value keeps the key present, so isEntryInherited returns false and the parent's
		// entry is hidden.
		entries.put(entryName, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean subEquals(Object obj) {
		boolean ret = super.subEquals(obj);
		if (!ret) {
			return ret;
		}
		DefaultInheritedConfigurationDescription other = (DefaultInheritedConfigurationDescription) obj;
		ret &= HashCalc.equals(parent, other.parent);
		return ret;
	}

	@Override
	public int subHashCode() {
		HashCalc hash = new HashCalc(getClass());
		// Feeds the superclass hash, then the parent, matching the parent comparison in subEquals.
		hash.feed(super.subHashCode());
		hash.feed(parent);
		return hash.hashCode();
	}

}
