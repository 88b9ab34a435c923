/*
 * Offers read access only: the template name and description, the access type given to created
 * parameters, and the parameter's own name, data type, UDT name, identifier, flags, default value,
 * configuration description and configuration.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import java.util.UUID;

/**
 * A parameter template of an activity template: the template from which parameters of activities built from the template are created.
 */
public interface ATParameterTemplate extends PluginDataContainer, UserAttributeContainer {

	String getTemplateName();

	String getTemplateDescription();

	ActivityConstants.AccessType getAccessType();

	String getName();

	String getDescription();

	ProcessConstants.AdeptDataType getDataType();

	String getUDTName();

	UUID getIdentifierID();

	/**
	 * The flags are Boolean objects, which their type lets be null, so callers that unbox them
	 * must allow for that.
	 */
	Boolean isOptional();

	Boolean isVirtual();

	Boolean isFailure();

	String getDefaultValue();

	ConfigurationDescription getConfigurationDescription();

	Configuration getConfiguration();
}
