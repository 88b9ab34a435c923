/*
 * Holds the values of a parameter template: a template name and description, an access type, and
 * the parameter values a template can preset. Apart from the template name, every value is
 * optional, and null means the value is not set here and is inherited. Each value has a getter, a
 * checking setter, an is...Inherited test and a removeOwn... method that nulls it. The full
 * constructor calls a setter only for non-null arguments, so unset values simply stay null. Unlike
 * the activity model parameter class, data type and UDT name are stored independently, and the
 * flag getters return the raw Boolean, which may be null.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Abstract implementation of a parameter template.
 * 
 */
public class AbstractParameterTemplate extends SerialisablePluginDataContainer {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = -8544161127820608345L;

	/**
	 * The name of the template
	 */
	protected String templateName;

	/**
	 * The description of the template
	 */
	protected String templateDescription;

	/**
	 * The access type
	 */
	protected AccessType accessType;

	/**
	 * The name
	 */
	protected String name;

	/**
	 * The description
	 */
	protected String description;

	/**
	 * The data type
	 */
	protected AdeptDataType dataType;

	/**
	 * The UDT name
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
	AbstractParameterTemplate(PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// All fields stay null, including templateName. The non-empty check in setTemplateName
		// only applies once that setter is called.
		super(pluginData, userAttributes);
	}


	/**
	 * The template name must be non-empty; all other values are allowed to be <code>null</code>. The setter methods will be called for all non-null attributes
	 * 
	 * @param templateName
	 * @param templateDescription
	 * @param accessType
	 * @param name
	 * @param description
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
	AbstractParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name, String description,
			AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure,
			String defaultValue, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The superclass stores plugin data and user attributes before any own value is set. Any
		// setter check that fails below aborts construction.
		super(pluginData, userAttributes);
		// The template name is the only value always passed to its setter, so a name rejected by
		// notEmpty makes construction throw.
		setTemplateName(templateName);
		if (templateDescription != null) {
			setTemplateDescription(templateDescription);
		}
		if (accessType != null) {
			setAccessType(accessType);
		}
		if (name != null) {
			// Because of the null guard, a null name stays inherited. An empty name still reaches
			// setName and is rejected there.
			setName(name);
		}
		if (description != null) {
			setDescription(description);
		}
		if (dataType != null) {
			setDataType(dataType);
		}
		// udtName is set independently of dataType. No check ties it to a USERDEFINED type, so a
		// template can hold a UDT name with any data type or with none.
		if (udtName != null) {
			setUDTName(udtName);
		}
		if (identifierID != null) {
			setIdentifierID(identifierID);
		}
		// Unboxing happens only after the null test, so a null flag leaves the field unset instead
		// of throwing NullPointerException.
		if (isOptional != null) {
			setOptional(isOptional);
		}
		if (isVirtual != null) {
			setVirtual(isVirtual);
		}
		if (isFailure != null) {
			setFailure(isFailure);
		}
		if (defaultValue != null) {
			setDefaultValue(defaultValue);
		}
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		ArgChecks.notEmpty(templateName, "templateName");
		this.templateName = templateName;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public void setTemplateDescription(String templateDescription) {
		ArgChecks.notNull(templateDescription, "templateDescription");
		this.templateDescription = templateDescription;
	}

	public boolean isTemplateDescriptionInherited() {
		return templateDescription == null;
	}

	public void removeOwnTemplateDescription() {
		templateDescription = null;
	}

	public AccessType getAccessType() {
		return accessType;
	}

	public void setAccessType(AccessType accessType) {
		ArgChecks.notNull(accessType, "accessType");
		this.accessType = accessType;
	}

	public boolean isAccessTypeInherited() {
		return accessType == null;
	}

	public void removeOwnAccessType() {
		accessType = null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		ArgChecks.notEmpty(name, "name");
		this.name = name;
	}

	public boolean isNameInherited() {
		return name == null;
	}

	public void removeOwnName() {
		name = null;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// The description is checked with notEmpty, whereas setTemplateDescription checks only
		// with notNull.
		ArgChecks.notEmpty(description, "description");
		this.description = description;
	}

	public boolean isDescriptionInherited() {
		return description == null;
	}

	public void removeOwnDescription() {
		description = null;
	}

	public AdeptDataType getDataType() {
		return dataType;
	}

	public void setDataType(AdeptDataType dataType) {
		ArgChecks.notNull(dataType, "dataType");
		this.dataType = dataType;
	}

	public boolean isDataTypeInherited() {
		return dataType == null;
	}

	public void removeOwnDataType() {
		dataType = null;
	}

	public String getUDTName() {
		// The name is returned exactly as stored, whatever the data type.
		return udtName;
	}

	public void setUDTName(String udtName) {
		ArgChecks.notEmpty(udtName, "udtName");
		this.udtName = udtName;
	}

	public boolean isUDTNameInherited() {
		return udtName == null;
	}

	public void removeOwnUDTName() {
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

	/**
	 * This returns the stored Boolean, so null means the flag is inherited. A caller that unboxes
	 * the result directly gets a NullPointerException in that case. isVirtual and isFailure behave
	 * the same way.
	 */
	public Boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean isOptional) {
		// Boolean.valueOf returns the shared TRUE or FALSE instance, so the field never holds null
		// after this call.
		this.isOptional = Boolean.valueOf(isOptional);
	}

	public boolean isOptionalInherited() {
		return isOptional == null;
	}

	public void removeOwnOptional() {
		isOptional = null;
	}

	public Boolean isVirtual() {
		return isVirtual;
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

	public Boolean isFailure() {
		return isFailure;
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
		// Null is rejected, so clearing the default value must go through removeOwnDefaultValue.
		ArgChecks.notNull(defaultValue, "defaultValue");
		this.defaultValue = defaultValue;
	}

	public boolean isDefaultValueInherited() {
		return defaultValue == null;
	}

	public void removeOwnDefaultValue() {
		// After this call, isDefaultValueInherited reports true and getDefaultValue returns null.
		defaultValue = null;
	}

}
