/*
 * Holds the values of an activity model parameter. A null field means the parameter has no own
 * value and counts as inherited. Each value has a getter, a setter, an is...Inherited test that
 * checks the field for null, and a removeOwn... method that nulls the field. The full constructor
 * sends each argument except the name to its setter or to the matching removal, so setter checks
 * also apply at construction. setDataType and removeOwnDataType keep the data type and UDT name
 * consistent as a pair, and the three Boolean flags read as false when unset.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Abstract implementation of an activity model parameter.
 * 
 */
class AbstractActivityModelParameter extends SerialisablePluginDataContainer {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = -5185302353602957006L;

	/**
	 * The parameter name
	 */
	protected String name;

	/**
	 * The parameter description
	 */
	protected String description;

	/**
	 * An optional description for developers
	 */
	protected String developerDescription;

	/**
	 * The data type
	 */
	protected AdeptDataType dataType;

	/**
	 * The UDT name if the data type is user defined. <code>null</code> otherwise.
	 */
	protected String udtName;

	/**
	 * The ID of an external identifier
	 */
	protected UUID identifierID;

	/**
	 * Is optional
	 */
	protected Boolean isOptional;

	/**
	 * Is virtual
	 */
	protected Boolean isVirtual;

	/**
	 * Is failure
	 */
	protected Boolean isFailure;

	/**
	 * Default value
	 */
	protected String defaultValue;

	/**
	 * Creates an instance with the given plugin data and user attributes but
	 * without any own values.
	 * 
	 * @param pluginData
	 * @param userAttributes
	 */
	AbstractActivityModelParameter(PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Every own field stays null, including the name. Each is...Inherited test therefore
		// reports true, and the flag getters return false, until a setter runs.
		super(pluginData, userAttributes);
	}

	/**
	 * The name must be non-empty; all other values may be <code>null</code>,
	 * in which case they are treated as inherited.
	 * 
	 * @param name
	 * @param description
	 * @param developerDescription
	 * @param dataType
	 * @param udtName
	 * @param identifierID
	 * @param isOptional
	 * @param isVirtual
	 * @param isFailure
	 * @param defaultValue
	 * @param pluginData
	 * @param userAttributes
	 */
	AbstractActivityModelParameter(String name, String description, String developerDescription, AdeptDataType dataType, String udtName,
			UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// The superclass stores plugin data and user attributes first. An argument that fails a
		// setter check below makes the whole construction throw.
		super(pluginData, userAttributes);
		// The name has no inherited state. It is always passed through ArgChecks.notEmpty, so a
		// name rejected there aborts construction.
		setName(name);
		if (description == null) {
			removeOwnDescription();
		} else {
			setDescription(description);
		}
		if (developerDescription == null) {
			removeOwnDeveloperDescription();
		} else {
			setDeveloperDescription(developerDescription);
		}
		if (dataType == null) {
			removeOwnDataType();
		} else {
			// udtName is only used when a data type is given. With a null dataType, any udtName
			// argument is dropped, because removeOwnDataType clears both fields.
			setDataType(dataType, udtName);
		}
		if (identifierID == null) {
			// This has the same effect as removeOwnIdentifierID: a null ID leaves the identifier
			// marked as inherited.
			this.identifierID = null;
		} else {
			setIdentifierID(identifierID);
		}
		if (isOptional == null) {
			removeOwnOptional();
		} else {
			// Unboxing cannot fail here, because a null flag was already routed to the removal
			// branch.
			setOptional(isOptional);
		}
		if (isVirtual == null) {
			removeOwnVirtual();
		} else {
			setVirtual(isVirtual);
		}
		if (isFailure == null) {
			removeOwnFailure();
		} else {
			setFailure(isFailure);
		}
		if (defaultValue == null) {
			removeOwnDefaultValue();
		} else {
			setDefaultValue(defaultValue);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		ArgChecks.notEmpty(name, "name");
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		ArgChecks.notNull(description, "description");
		this.description = description;
	}

	public boolean isDescriptionInherited() {
		return description == null;
	}

	public void removeOwnDescription() {
		description = null;
	}

	public String getDeveloperDescription() {
		return developerDescription;
	}

	public void setDeveloperDescription(String developerDescription) {
		ArgChecks.notNull(developerDescription, "developerDescription");
		this.developerDescription = developerDescription;
	}

	public boolean isDeveloperDescriptionInherited() {
		return developerDescription == null;
	}

	public void removeOwnDeveloperDescription() {
		developerDescription = null;
	}

	public AdeptDataType getDataType() {
		return dataType;
	}

	public String getUDTName() {
		// For any type other than USERDEFINED, or no type at all, this yields null, whatever the
		// udtName field holds.
		return (dataType == AdeptDataType.USERDEFINED) ? udtName : null;
	}

	/**
	 * The pair is validated before either field changes. USERDEFINED needs a non-null udtName, any
	 * other type needs a null one, and a null type clears both while ignoring udtName. For
	 * example, (USERDEFINED, null) throws IllegalArgumentException and leaves the previous pair
	 * intact.
	 */
	public void setDataType(AdeptDataType dataType, String udtName) {
		if (dataType == AdeptDataType.USERDEFINED) {
			if (udtName == null) {
				throw new IllegalArgumentException("UDT name must not be null for USERDEFINED");
			}
			this.dataType = dataType;
			this.udtName = udtName;
		} else if (dataType != null) {
			if (udtName != null) {
				throw new IllegalArgumentException("UDT name must be null for anything else than USERDEFINED");
			}
			this.dataType = dataType;
			this.udtName = null;
		} else {
			this.dataType = null;
			this.udtName = null;
		}
	}

	public boolean isDataTypeInherited() {
		return dataType == null;
	}

	public void removeOwnDataType() {
		dataType = null;
		udtName = null;
	}

	public UUID getIdentifierID() {
		return identifierID;
	}

	public void setIdentifierID(UUID identifierID) {
		ArgChecks.notNull(identifierID, "identifierID");
		this.identifierID = identifierID;
	}

	public boolean isIdentifierIDInherited() {
		return identifierID == null;
	}

	public void removeOwnIdentifierID() {
		identifierID = null;
	}

	public boolean isOptional() {
		// An unset flag reads as false, so this getter cannot tell unset from false.
		// isOptionalInherited makes that distinction, and isVirtual and isFailure follow the same
		// rule.
		return isOptional == null ? false : isOptional;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = Boolean.valueOf(isOptional);
	}

	public boolean isOptionalInherited() {
		return isOptional == null;
	}

	public void removeOwnOptional() {
		isOptional = null;
	}

	public boolean isVirtual() {
		return isVirtual == null ? false : isVirtual;
	}

	public void setVirtual(boolean isVirtual) {
		this.isVirtual = Boolean.valueOf(isVirtual);
	}

	public boolean isVirtualInherited() {
		return isVirtual == null;
	}

	public void removeOwnVirtual() {
		isVirtual = null;
	}

	public boolean isFailure() {
		return isFailure == null ? false : isFailure;
	}

	public void setFailure(boolean isFailure) {
		this.isFailure = Boolean.valueOf(isFailure);
	}

	public boolean isFailureInherited() {
		return isFailure == null;
	}

	public void removeOwnFailure() {
		isFailure = null;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		// There is no null check here, so passing null has the same effect as
		// removeOwnDefaultValue.
		this.defaultValue = defaultValue;
	}

	public boolean isDefaultValueInherited() {
		return defaultValue == null;
	}

	public void removeOwnDefaultValue() {
		defaultValue = null;
	}
}
