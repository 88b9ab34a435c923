package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * A parameter of an activity.
 */
public interface Parameter extends PluginDataContainer, UserAttributeContainer, LocalisedString
{
	/**
	 * @return the name of the parameter
	 */
	public String getName();

	/**
	 * @return the description of the parameter
	 */
	public String getDescription();

	/**
	 * @return the ID of the identifier of the parameter or <code>null</code>
	 */
	public UUID getIdentifierID();

	/**
	 * @return the data type of the parameter
	 */
	public AdeptDataType getDataType();

	/**
	 * @return the name of the user defined type if the data type is UDT, else <code>null</code>
	 */
	public String getUDTName();

	/**
	 * @return whether the parameter is optional
	 */
	public boolean isOptional();

	/**
	 * @return whether the parameter is virtual
	 */
	public boolean isVirtual();

	/**
	 * @return whether the parameter is a failure parameter
	 */
	public boolean isFailure();

	/**
	 * @return the default value of the parameter or <code>null</code>
	 */
	public String getDefaultValue();

	/**
	 * @return the configuration of the parameter
	 */
	public ActivityConfiguration getConfiguration();
}
