/*
 * Declares the read-only storage form of a parameter template. It holds the template's name and
 * description, the parameter attributes it prescribes with their inherited queries, and its
 * configuration description and configuration. createStorageParameterTemplate builds instances.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * The storage form of a {@link ParameterTemplate}: holds the own values; an inherited value is <code>null</code> and its
 * is...Inherited() method returns <code>true</code>.
 */
public interface StorageParameterTemplate extends PluginDataContainer, UserAttributeContainer {

	/**
	 * The template name has no inherited query, unlike the template description.
	 */
	public String getTemplateName();

	public String getTemplateDescription();

	public boolean isTemplateDescriptionInherited();

	public AccessType getAccessType();

	public boolean isAccessTypeInherited();

	public String getName();

	public boolean isNameInherited();

	public String getDescription();

	public boolean isDescriptionInherited();

	public AdeptDataType getDataType();

	public boolean isDataTypeInherited();

	public String getUDTName();

	public boolean isUDTNameInherited();

	public UUID getIdentifierID();

	public boolean isIdentifierIDInherited();

	/**
	 * Boxed Booleans, unlike the primitive flags of StorageOperation, can hold null, which lets
	 * these three flags be inherited.
	 */
	public Boolean isOptional();

	public boolean isOptionalInherited();

	public Boolean isVirtual();

	public boolean isVirtualInherited();

	public Boolean isFailure();

	public boolean isFailureInherited();

	public String getDefaultValue();

	public boolean isDefaultValueInherited();

	public StorageConfigurationDescription getConfigurationDescription();

	public StorageConfiguration getConfiguration();
}
