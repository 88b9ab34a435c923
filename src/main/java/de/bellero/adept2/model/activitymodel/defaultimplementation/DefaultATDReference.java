package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * This class provides a way to reference an activity template definition.
 */
public class DefaultATDReference extends SerialisablePluginDataContainer implements ATDReference {

	/** Serial version UID for serialisation. */
	private static final long serialVersionUID = -5575301605302994721L;

	protected UUID id;
	protected String executableComponentName;
	protected String operationName;
	protected String configurationSetName;
	protected String name;
	protected String description;
	protected String developerDescription;
	protected long revision;
	protected long branch;
	protected State state;
	protected UUID iconID;


	/**
	 * This constructor creates an instance of ATDReference.
	 * <p>
	 * An ActivityTemplateDefinition might be identified by activity category (the executable component name), the activity type (the
	 * operation name), the configuration name and a name.
	 *
	 * @param id The ID.
	 * @param executableComponentName Java class, C++ function, ... supposed to run on execution.
	 * @param operationName name identifying the operation.
	 * @param configurationSetName name identifying the configuration set.
	 * @param name The name.
	 * @param description The description.
	 * @param developerDescription the developer description of this entry (for developers only, cannot be seen by users).
	 * @param revision The revision.
	 * @param branch The branch; negative values are stored as -1.
	 * @param state The state.
	 * @param iconID log ID of the icon of the referenced entity.
	 * @param pluginData The plugin data.
	 * @param userAttributes The user attributes.
	 */
	public DefaultATDReference(UUID id, String executableComponentName, String operationName, String configurationSetName, String name,
			String description, String developerDescription, long revision, long branch, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		ArgChecks.notNull(id, "id");
		ArgChecks.notNull(executableComponentName, "executableComponentName");
		ArgChecks.notNull(operationName, "operationName");
		ArgChecks.notNull(name, "name");
		ArgChecks.notNull(description, "description");
		ArgChecks.notNull(developerDescription, "developerDescription");
		ArgChecks.notNegative(revision, "revision");
		// Every negative branch collapses to -1. For example, -7 is stored as -1, so getBranch
		// never returns a value below -1.
		if (branch < 0) {
			this.branch = -1;
		} else {
			this.branch = branch;
		}
		ArgChecks.notNull(state, "state");

		this.id = id;
		this.executableComponentName = executableComponentName;
		this.operationName = operationName;
		// configurationSetName and iconID are not null-checked and may be null.
		this.configurationSetName = configurationSetName;
		this.name = name;
		this.description = description;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		this.iconID = iconID;
	}


	@Override
	public UUID getID() {
		return id;
	}

	@Override
	public String getExecutableComponentName() {
		return executableComponentName;
	}

	@Override
	public String getOperationName() {
		return operationName;
	}

	@Override
	public String getConfigurationSetName() {
		return configurationSetName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
	}

	@Override
	public long getRevision() {
		return revision;
	}

	@Override
	public long getBranch() {
		return branch;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public UUID getIconID() {
		return iconID;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses only executable component name, operation name and name. References that
		// differ in ID, revision, branch or state are equal if those three match.
		if (!(obj instanceof ATDReference)) {
			return false;
		}
		ATDReference otherATDRef = (ATDReference) obj;
		if (getExecutableComponentName().equals(otherATDRef.getExecutableComponentName()) &&
				getOperationName().equals(otherATDRef.getOperationName()) && getName().equals(otherATDRef.getName())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// using prime number 31
		return ((getExecutableComponentName().hashCode() * 31) + getOperationName().hashCode()) * 31 + getName().hashCode();
	}
}
