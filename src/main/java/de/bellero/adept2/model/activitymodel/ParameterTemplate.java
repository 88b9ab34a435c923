/*
 * Declares an editable parameter template. Unlike ActivityModelParameter, its name, access type
 * and UDT name are each inheritable, with their own setter, inherited query and removeOwn. The
 * template has its own template name and description besides the parameter's. Its configuration is
 * a plain InheritedConfiguration rather than the activity kind.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import java.util.UUID;

/**
 * A parameter template of an element of the activity model; a value that is not set (<code>null</code>) is inherited from the parent template.
 */
public interface ParameterTemplate extends PluginDataContainer, UserAttributeContainer {

	void setTemplateName(String templateName);

	String getTemplateDescription();

	ActivityConstants.AccessType getAccessType();

	String getName();

	String getDescription();

	ProcessConstants.AdeptDataType getDataType();

	String getUDTName();

	UUID getIdentifierID();

	/**
	 * These flags return Boolean rather than boolean, so an unset flag can read as null. Their
	 * setters take a primitive.
	 */
	Boolean isOptional();

	Boolean isVirtual();

	Boolean isFailure();

	String getDefaultValue();

	InheritedConfigurationDescription getConfigurationDescription();

	void setConfigurationDescription(InheritedConfigurationDescription configurationDescription);

	InheritedConfiguration getConfiguration();

	void setConfiguration(InheritedConfiguration configuration);

	/**
	 * The template name has a getter and a setter but no inherited query.
	 */
	String getTemplateName();

	void setTemplateDescription(String templateDescription);

	boolean isTemplateDescriptionInherited();

	void removeOwnTemplateDescription();

	void setAccessType(AccessType accessType);

	boolean isAccessTypeInherited();

	void removeOwnAccessType();

	void setName(String name);

	boolean isNameInherited();

	void removeOwnName();

	void setDescription(String description);

	boolean isDescriptionInherited();

	void removeOwnDescription();

	/**
	 * The data type and the UDT name are set and removed separately here, whereas
	 * ActivityModelParameter sets them in one call.
	 */
	void setDataType(AdeptDataType dataType);

	boolean isDataTypeInherited();

	void removeOwnDataType();

	void setUDTName(String udtName);

	boolean isUDTNameInherited();

	void removeOwnUDTName();

	void setIdentifierID(UUID identifierID);

	boolean isIdentifierIDInherited();

	void removeOwnIdentifierID();

	void setOptional(boolean isOptional);

	boolean isOptionalInherited();

	void removeOwnOptional();

	void setVirtual(boolean isVirtual);

	boolean isVirtualInherited();

	void removeOwnVirtual();

	void setFailure(boolean isFailure);

	boolean isFailureInherited();

	void removeOwnFailure();

	void setDefaultValue(String defaultValue);

	boolean isDefaultValueInherited();

	void removeOwnDefaultValue();
}
