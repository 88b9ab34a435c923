/*
 * Declares the editable form of a parameter on an activity model element. Each value has a getter
 * and a setter, and most values also have an is...Inherited query and a removeOwn... method, so a
 * caller can see whether this level holds its own value and can drop it. The name has only a
 * getter and a setter. The configuration description and configuration use the inherited container
 * types, so their inheritance is answered per entry.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import java.util.UUID;

/**
 * A parameter of an element of the activity model (operation, configuration set, activity template definition); a value that is not set (<code>null</code>) is inherited from the parent element.
 */
public interface ActivityModelParameter extends PluginDataContainer, UserAttributeContainer {

	String getDescription();

	void setDescription( String description );

	String getDeveloperDescription();

	void setDeveloperDescription( String developerDescription );

	ProcessConstants.AdeptDataType getDataType();

	String getUDTName();

	/**
	 * The type and the UDT name are set in one call. The interface has no separate setter,
	 * inherited query or removeOwn for the UDT name, so isDataTypeInherited and removeOwnDataType
	 * treat the pair as one value.
	 */
	void setDataType( ProcessConstants.AdeptDataType dataType, String udtName );

	UUID getIdentifierID();

	void setIdentifierID( UUID identifierID );

	boolean isOptional();

	boolean isVirtual();

	void setVirtual( boolean isVirtual );

	boolean isFailure();

	void setFailure( boolean isFailure );

	String getDefaultValue();

	InheritedConfigurationDescription getConfigurationDescription();

	void setConfigurationDescription( InheritedConfigurationDescription description );

	InheritedActivityConfiguration getConfiguration();

	void setConfiguration( InheritedActivityConfiguration config );

	String getName();

	void setName(String name);

	boolean isDescriptionInherited();

	void removeOwnDescription();

	boolean isDeveloperDescriptionInherited();

	void removeOwnDeveloperDescription();

	boolean isDataTypeInherited();

	void removeOwnDataType();

	boolean isIdentifierIDInherited();

	void removeOwnIdentifierID();

	void setOptional(boolean isOptional);

	boolean isOptionalInherited();

	void removeOwnOptional();

	boolean isVirtualInherited();

	void removeOwnVirtual();

	boolean isFailureInherited();

	void removeOwnFailure();

	void setDefaultValue(String defaultValue);

	boolean isDefaultValueInherited();

	void removeOwnDefaultValue();
}
