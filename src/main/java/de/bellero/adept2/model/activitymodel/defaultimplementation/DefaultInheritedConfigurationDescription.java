/*
 * Layers a configuration description over an optional parent. Entries held in the local map
 * (this.entries) take precedence over the parent's, and names not held locally are looked up in
 * the parent. getEntries merges the parent's view with the local map, with local entries winning.
 * setEntry sends names the parent already resolves through overrideEntry, which checks them before
 * storing. removeInheritedEntry stores a null mapping, so the name stops counting as inherited and
 * hides the parent's entry in getEntries.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableConfigurationDescription;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Default implementation of InheritedConfigurationDescription that mainly handles the inheritance.
 */
public class DefaultInheritedConfigurationDescription extends DefaultChangeableConfigurationDescription implements InheritedConfigurationDescription {

    private static final long                        serialVersionUID = -2287848569316281085L;

    /**
     * May be null, in which case every lookup uses only the local map; it is fixed once
     * constructed.
     */
    protected final InheritedConfigurationDescription parent;

    /**
     * Creates a new instance of <code>DefaultInheritedConfigurationDescription</code> without parent. Make sure to immediately set
     * elements.
     */
    public DefaultInheritedConfigurationDescription() {
        this.parent = null;
    }

    /**
     * Creates a new instance of <code>DefaultInheritedConfigurationDescription</code>.
     *
     * @param parent  The parent of this configuration description.
     * @param entries The entries of this configuration description.
     */
    public DefaultInheritedConfigurationDescription(InheritedConfigurationDescription parent, Map<String, ConfigurationEntry> entries) {
        super(entries);
        this.parent = parent;
    }

    /**
     * Copy constructor.
     *
     * @param parent   The parent for the new instance.
     * @param template The template to copy data from.
     */
    public DefaultInheritedConfigurationDescription(InheritedConfigurationDescription parent, InheritedConfigurationDescription template) {
        this.parent = parent;

        // Stays null when no template is given and is passed to setEntries as is.
        Map<String, ConfigurationEntry> entries = null;
        if (template != null) {
            entries = new HashMap<String, ConfigurationEntry>();

            for (String entryName : template.getEntries().keySet()) {
                // Copies only entries the template holds itself and skips those it resolves
                // through its own parent, so inherited values are not frozen into the copy but
                // left to the new parent.
                if (!template.isEntryInherited(entryName)) {
                    entries.put(entryName, template.getEntry(entryName));
                }
            }
        }

        // This constructor does not call super with the entries, so the superclass no-argument
        // constructor runs first and the map is installed afterwards.
        setEntries(entries);
    }

    /**
     * Copy Constructor.
     * 
     * @param parent   the parent
     * @param template another Configuration
     */
    public DefaultInheritedConfigurationDescription(InheritedConfigurationDescription parent, ConfigurationDescription template) {
        super(template);
        this.parent = parent;
    }

    @Override
    public ConfigurationEntry getEntry(String entryName) {
        // A local key, even one mapped to null, keeps the lookup local. For example, if the parent
        // holds "timeout" and the local map does not, the parent's entry is returned.
        if (this.parent != null && isEntryInherited(entryName)) {
            return this.parent.getEntry(entryName);
        }

        return super.getEntry(entryName);
    }

    @Override
    public void setEntry(ConfigurationEntry entry) {
        ArgChecks.notNull(entry, "entry");

        // A name the parent already resolves must pass overrideEntry's checks, while a new name is
        // stored without them.
        if (this.parent != null && this.parent.getEntry(entry.getName()) != null) {
            overrideEntry(entry);
        } else {
            super.setEntry(entry);
        }
    }

    @Override
    public Map<String, ConfigurationEntry> getEntries() {
        if (this.parent != null) {
            // Starts from a copy of the parent's view and lets putAll replace clashing names. For
            // example, parent {a=A1, b=B} and local {a=A2} give {a=A2, b=B}. A fresh map is
            // returned either way, so callers cannot alter internal state through it.
            Map<String, ConfigurationEntry> entries = new HashMap<String, ConfigurationEntry>(this.parent.getEntries());
            entries.putAll(this.entries);
            return entries;
        }

        return new HashMap<String, ConfigurationEntry>(this.entries);
    }

    @Override
    public boolean isEntryInherited(String entryName) {
        ArgChecks.notEmpty(entryName, "entryName");

        // Tests key presence, not value, so a null stored by removeInheritedEntry counts as local.
        return !this.entries.containsKey(entryName);
    }

    @Override
    public boolean isOverridingEntry(String entryName) {
        ArgChecks.notNull(entryName, "entryName");

        // True only when there is a parent, the name is held locally, and the parent also resolves
        // it.
        if (this.parent != null && !isEntryInherited(entryName) && this.parent.getEntry(entryName) != null) {
            return true;
        }

        return false;
    }

    @Override
    public void overrideEntry(ConfigurationEntry entry) {
        ArgChecks.notNull(entry, "entry");

        ConfigurationEntry oldEntry = null;
        if (this.parent != null) {
            oldEntry = this.parent.getEntry(entry.getName());
        }

        // The checks run in this order: the entry must exist in the parent, must keep its data
        // type (compared by reference), and must not turn a mandatory entry optional; turning an
        // optional entry mandatory is allowed.
        if (oldEntry == null) {
            String msg;
            msg = new StringBuilder()//
                    .append("can't override entries that don't exist: ")//
                    .append(entry.getName())//
                    .toString();
            throw new IllegalArgumentException(msg);
        } else if (entry.getDataType() != oldEntry.getDataType()) {
            String msg;
            msg = "the data type cannot be overridden!";
            throw new IllegalArgumentException(msg);
        } else if (!oldEntry.isOptional() && entry.isOptional()) {
            String msg;
            msg = "mandatory entries cannot be made optional when overriding!";
            throw new IllegalArgumentException(msg);
        }

        // Writes straight to the local map rather than through setEntry, so it is not routed back
        // here.
        this.entries.put(entry.getName(), entry);
    }

    @Override
    public void removeInheritedEntry(String entryName) {
        ArgChecks.notNull(entryName, "entryName");

        // A null value, not a removal, so isEntryInherited returns false for the name and
        // getEntries maps it to null over the parent's entry.
        this.entries.put(entryName, null);
    }

    @Override
    public boolean subEquals(Object obj) {
        boolean ret = super.subEquals(obj);

        if (!ret) {
            return ret;
        }

        DefaultInheritedConfigurationDescription other = (DefaultInheritedConfigurationDescription) obj;

        // Objects.equals makes two null parents count as equal.
        ret &= Objects.equals(this.parent, other.parent);

        return ret;
    }

    @Override
    public int subHashCode() {
        // The hash is seeded with the runtime class and folds in the superclass hash and the
        // parent, matching the fields compared in subEquals.
        HashCalc hash = new HashCalc(getClass());

        hash.feed(super.subHashCode());
        hash.feed(this.parent);

        return hash.hashCode();
    }
}
