/*
 * References an executable component description by name, carrying its developer description,
 * revision, state and icon id along with plug-in data and user attributes. Equality and hashing
 * use only the name, so references to one component collapse to a single entry in hash-based sets
 * and maps whatever their revision or state.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of ECDReference.
 */
public class DefaultECDReference extends SerialisablePluginDataContainer implements ECDReference {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are protected and not final, so subclasses can read and reassign them. equals and
     * hashCode read the name through getName, so an override of getName changes both.
     */
    protected String          name;
    protected String          developerDescription;
    protected long            revision;
    protected State           state;
    protected UUID            iconID;

    /**
     * Creates a new instance of <code>DefaultECDReference</code>. name and state must be non-null.
     */
    public DefaultECDReference(String name, String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
        super(pluginData, userAttributes);

        // The name is checked because equals and hashCode call methods on it. The results of both
        // checks are discarded, and the fields are assigned from the arguments below.
        ArgChecks.notNull(name, "name");
        ArgChecks.notNull(state, "state");

        this.name = name;
        this.developerDescription = developerDescription;
        this.revision = revision;
        this.state = state;
        this.iconID = iconID;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDeveloperDescription() {
        return this.developerDescription;
    }

    public long getRevision() {
        return this.revision;
    }

    @Override
    public State getState() {
        return this.state;
    }

    public UUID getIconID() {
        return this.iconID;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name is compared, so two revisions of one executable component description are equal.
        return obj instanceof ECDReference && this.getName().equals(((ECDReference) obj).getName());
    }

    @Override
    public int hashCode() {
        // Matches equals: two references with equal names always get equal hash codes.
        return this.getName().hashCode();
    }
}
