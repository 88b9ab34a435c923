/*
 * Read-only stored parameter that pairs each value with a primitive is...Inherited flag. The
 * optional, virtual and failure getters return Boolean, so they can hold null. The configuration
 * and its description are returned in their storage forms.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * The storage form of an {@link ActivityModelParameter}: holds the own values; an inherited value is <code>null</code> and its
 * is...Inherited() method returns <code>true</code>.
 */
public interface StorageActivityModelParameter extends PluginDataContainer, UserAttributeContainer {

	/**
	 * The name has no inherited flag.
	 */
	public String getName();

	public String getDescription();

	public boolean isDescriptionInherited();

	public String getDeveloperDescription();

	public boolean isDeveloperDescriptionInherited();

	/**
	 * The UDT name has no flag of its own and shares isDataTypeInherited with the data type.
	 */
	public AdeptDataType getDataType();

	public String getUDTName();

	public boolean isDataTypeInherited();

	public UUID getIdentifierID();

	public boolean isIdentifierIDInherited();

	public Boolean isOptional();

	public boolean isOptionalInherited();

	public Boolean isVirtual();

	public boolean isVirtualInherited();

	public Boolean isFailure();

	public boolean isFailureInherited();

	public String getDefaultValue();

	public boolean isDefaultValueInherited();

	public StorageConfigurationDescription getConfigurationDescription();

	public StorageActivityConfiguration getConfiguration();
}
