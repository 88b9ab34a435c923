package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.UUID;

/**
 * Default ATParameterTemplate holding all attributes as given. Only templateName and
 * templateDescription are required. Every other attribute, including the boxed flags, may be null
 * and is returned unchanged.
 */
public class DefaultATParameterTemplate extends SerialisablePluginDataContainer
implements ATParameterTemplate
{
	private static final long serialVersionUID = -8973461435428441199L;

	protected String templateName;
	protected String templateDescription;
	protected ActivityConstants.AccessType accessType;
	protected String name;
	protected String description;
	protected ProcessConstants.AdeptDataType dataType;
	protected String udtName;
	protected UUID identifierID;
	/**
	 * Boxed Boolean, so each flag may also be null. Callers unboxing the getters' results must
	 * handle that.
	 */
	protected Boolean isOptional;
	protected Boolean isVirtual;
	protected Boolean isFailure;
	protected String defaultValue;
	protected ConfigurationDescription configurationDescription;
	protected Configuration configuration;

	/**
	 * Constructs a new <code>DefaultATParameterTemplate</code> instance.
	 *
	 * @param templateName the template name, must not be <code>null</code>
	 * @param templateDescription a description of the parameter template, must not be <code>null</code>
	 * @param accessType the access type
	 * @param name the parameter name
	 * @param description the parameter description
	 * @param dataType the data type
	 * @param udtName the name of the referenced user-defined type
	 * @param identifierID the identifier's ID
	 * @param isOptional whether or not the parameter is optional
	 * @param isVirtual whether or not the parameter is virtual
	 * @param isFailure whether or not the parameter is used for failure handling
	 * @param defaultValue the default value
	 * @param configurationDescription the configuration description
	 * @param configuration the configuration
	 * @param pluginData the plugin data
	 * @param userAttributes the user attributes
	 */
	public DefaultATParameterTemplate(String templateName, String templateDescription, ActivityConstants.AccessType accessType,
			String name, String description, ProcessConstants.AdeptDataType dataType, String udtName, UUID identifierID,
			Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			ConfigurationDescription configurationDescription, Configuration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Plugin data and user attributes are stored before the two null checks below run.
		super(pluginData, userAttributes);

		ArgChecks.notNull(templateName, "templateName");
		ArgChecks.notNull(templateDescription, "templateDescription");

		this.templateName = templateName;
		this.templateDescription = templateDescription;
		this.accessType = accessType;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.isOptional = isOptional;
		this.isVirtual = isVirtual;
		this.isFailure = isFailure;
		this.defaultValue = defaultValue;
		this.configurationDescription = configurationDescription;
		this.configuration = configuration;
	}

	@Override
	public String getTemplateName() {
		return templateName;
	}

	@Override
	public String getTemplateDescription() {
		return templateDescription;
	}

	@Override
	public ActivityConstants.AccessType getAccessType() {
		return accessType;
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
	public ProcessConstants.AdeptDataType getDataType() {
		return dataType;
	}

	@Override
	public String getUDTName() {
		return udtName;
	}

	@Override
	public UUID getIdentifierID() {
		return identifierID;
	}

	@Override
	public Boolean isOptional() {
		return isOptional;
	}

	@Override
	public Boolean isVirtual() {
		return isVirtual;
	}

	@Override
	public Boolean isFailure() {
		return isFailure;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		if(!ret)
		{
			return ret;
		}

		// The cast assumes super.subEquals returns true only for a DefaultATParameterTemplate.
		DefaultATParameterTemplate other = (DefaultATParameterTemplate) obj;

		// Fields are compared in groups and the method returns after any group that differs. The
		// configuration description and configuration are compared last.
		ret &= HashCalc.equals(templateName, other.templateName);
		ret &= HashCalc.equals(templateDescription, other.templateDescription);
		// Enums are compared by identity, and two null access types count as equal.
		ret &= accessType == other.accessType;
		if(!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(name, other.name);
		ret &= HashCalc.equals(description, other.description);
		ret &= dataType == other.dataType;
		if(!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(udtName, other.udtName);
		ret &= HashCalc.equals(identifierID, other.identifierID);
		if(!ret)
		{
			return ret;
		}

		// HashCalc.equals is used here because the boxed flags may be null on either side.
		ret &= HashCalc.equals(isOptional, other.isOptional);
		ret &= HashCalc.equals(isVirtual, other.isVirtual);
		ret &= HashCalc.equals(isFailure, other.isFailure);
		ret &= HashCalc.equals(defaultValue, other.defaultValue);
		if(!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(configurationDescription, other.configurationDescription);
		if(!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(configuration, other.configuration);

		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Must feed the same fields that subEquals compares. A field added to one and not the
		// other breaks the equals/hashCode contract.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());

		hash.feed(templateName);
		hash.feed(templateDescription);
		hash.feed(accessType);

		hash.feed(name);
		hash.feed(description);
		hash.feed(dataType);

		hash.feed(udtName);
		hash.feed(identifierID);

		hash.feed(isOptional);
		hash.feed(isVirtual);
		hash.feed(isFailure);
		hash.feed(defaultValue);

		hash.feed(configurationDescription);
		hash.feed(configuration);

		return hash.hashCode();
	}

}
