/*
 * Holds the metadata of a referenced operation: its executable component name, name, descriptions,
 * revision, state and icon id, along with plugin data and user attributes passed to the
 * superclass. The constructor rejects missing required values, and the getters return the stored
 * fields. Identity rests only on the executable component name and name, so equals and hashCode
 * ignore every other field.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of OperationReference.
 */
public class DefaultOperationReference extends SerialisablePluginDataContainer implements OperationReference {

    private static final long serialVersionUID = 3781056131317413962L;

    protected String          executableComponentName;
    protected String          name;
    protected String          description;
    protected String          developerDescription;
    protected long            revision;
    protected State           state;
    protected UUID            iconID;

    /**
     * Creates a new instance of <code>DefaultOperationReference</code>.
     */
    public DefaultOperationReference(String executableComponentName, String name, String description, String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
        // Java requires the super call to come first, so plugin data and user attributes reach the
        // superclass before any argument here is checked.
        super(pluginData, userAttributes);

        ArgChecks.notNull(executableComponentName, "executableComponentName");
        ArgChecks.notNull(name, "name");
        ArgChecks.notNull(description, "description");
        ArgChecks.notNull(developerDescription, "developerDescription");
        // A revision of zero passes this check.
        ArgChecks.notNegative(revision, "revision");
        ArgChecks.notNull(state, "state");

        this.executableComponentName = executableComponentName;
        this.name = name;
        this.description = description;
        this.developerDescription = developerDescription;
        this.revision = revision;
        this.state = state;
        // iconID is not checked, so it may be null and getIconID can return null.
        this.iconID = iconID;
    }

    @Override
    public String getExecutableComponentName() {
        return this.executableComponentName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getDeveloperDescription() {
        return this.developerDescription;
    }

    @Override
    public long getRevision() {
        return this.revision;
    }

    @Override
    public State getState() {
        return this.state;
    }

    @Override
    public UUID getIconID() {
        return this.iconID;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts any OperationReference implementation, not only this class, and returns false
        // for null.
        if (!(obj instanceof OperationReference)) {
            return false;
        }

        OperationReference otherOperationRef = (OperationReference) obj;
        // Description, revision, state and icon are ignored, so revision 1 and revision 2 of the
        // same component and name compare equal.
        if (this.getExecutableComponentName().equals(otherOperationRef.getExecutableComponentName()) && this.getName().equals(otherOperationRef.getName())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal references hash alike. Each is non-null by
        // construction: hash(component) * 31 + hash(name).
        return this.getExecutableComponentName().hashCode() * 31 + this.getName().hashCode();
    }
}
