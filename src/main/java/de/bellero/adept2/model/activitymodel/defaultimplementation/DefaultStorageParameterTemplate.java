/*
 * Holds the stored form of a parameter template in which null marks a value as inherited, so each
 * isXInherited method only tests its field for null. The first constructor takes a resolved
 * ParameterTemplate and keeps just its own values, storing null where the template reports
 * inheritance and converting the configuration parts through ActivityModelImpl.convert. The copy
 * constructor takes values as they stand, since null already means inherited in the source, and
 * wraps the configuration parts in new default objects. The value constructor keeps its arguments
 * as given but never leaves the configuration parts null. Because null means inherited, an own
 * value of null cannot be stored.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link StorageParameterTemplate}. A value that is <code>null</code> is inherited.
 */
public class DefaultStorageParameterTemplate extends SerialisablePluginDataContainer implements StorageParameterTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * Has no inherited flag and is copied unchanged by every constructor.
	 */
	private final String templateName;
	/**
	 * This field and the value fields below use null to mean inherited; the isXInherited getter of
	 * each is true exactly when its field is null.
	 */
	private final String templateDescription;
	private final AccessType accessType;
	private final String name;
	private final String description;
	private final AdeptDataType dataType;
	private final String udtName;
	private final UUID identifierID;
	/**
	 * Boolean rather than boolean, so that null can mark the flag as inherited; the same holds for
	 * virtual and failure.
	 */
	private final Boolean optional;
	private final Boolean virtual;
	private final Boolean failure;
	private final String defaultValue;
	/**
	 * Null is possible through the first two constructors but never through the value constructor.
	 */
	private final StorageConfigurationDescription configurationDescription;
	private final StorageConfiguration configuration;

	/**
	 * Creates the storage form of the given template: only its own values are kept.
	 */
	public DefaultStorageParameterTemplate(ParameterTemplate template) {
		// The template itself is passed as the plugin data container.
		super(template, template.getUserAttributes());
		this.templateName = template.getTemplateName();
		// If the template inherits its description from a parent, null is stored and
		// isTemplateDescriptionInherited is true again on this object. An own value is stored as
		// it is.
		this.templateDescription = template.isTemplateDescriptionInherited() ? null : template.getTemplateDescription();
		this.accessType = template.isAccessTypeInherited() ? null : template.getAccessType();
		this.name = template.isNameInherited() ? null : template.getName();
		this.description = template.isDescriptionInherited() ? null : template.getDescription();
		this.dataType = template.isDataTypeInherited() ? null : template.getDataType();
		this.udtName = template.isUDTNameInherited() ? null : template.getUDTName();
		this.identifierID = template.isIdentifierIDInherited() ? null : template.getIdentifierID();
		this.optional = template.isOptionalInherited() ? null : template.isOptional();
		this.virtual = template.isVirtualInherited() ? null : template.isVirtual();
		this.failure = template.isFailureInherited() ? null : template.isFailure();
		this.defaultValue = template.isDefaultValueInherited() ? null : template.getDefaultValue();
		// The configuration parts are not filtered by an inherited flag; they are left out only
		// when the template returns null for them.
		this.configurationDescription = template.getConfigurationDescription() == null ? null
				: ActivityModelImpl.convert(template.getConfigurationDescription());
		this.configuration = template.getConfiguration() == null ? null : ActivityModelImpl.convert(template.getConfiguration());
	}

	/**
	 * Copy constructor.
	 */
	public DefaultStorageParameterTemplate(StorageParameterTemplate template) {
		// The source already uses null for inherited values, so copying each getter directly keeps
		// the same inheritance state for every value.
		super(template, template.getUserAttributes());
		this.templateName = template.getTemplateName();
		this.templateDescription = template.getTemplateDescription();
		this.accessType = template.getAccessType();
		this.name = template.getName();
		this.description = template.getDescription();
		this.dataType = template.getDataType();
		this.udtName = template.getUDTName();
		this.identifierID = template.getIdentifierID();
		this.optional = template.isOptional();
		this.virtual = template.isVirtual();
		this.failure = template.isFailure();
		this.defaultValue = template.getDefaultValue();
		// New default objects are built around the source's description and configuration rather
		// than keeping the source's instances.
		this.configurationDescription = template.getConfigurationDescription() == null ? null
				: new DefaultStorageConfigurationDescription(template.getConfigurationDescription());
		this.configuration = template.getConfiguration() == null ? null : new DefaultStorageConfiguration(template.getConfiguration());
	}

	/**
	 * Creates a storage template from its own values; <code>null</code> marks a value as inherited.
	 */
	public DefaultStorageParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name,
			String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual,
			Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription, StorageConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Arguments are stored as given, so every null value argument becomes an inherited value.
		super(pluginData, userAttributes);
		this.templateName = templateName;
		this.templateDescription = templateDescription;
		this.accessType = accessType;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.optional = isOptional;
		this.virtual = isVirtual;
		this.failure = isFailure;
		this.defaultValue = defaultValue;
		// the storage reads an empty description or configuration back as null
		this.configurationDescription = configurationDescription != null ? configurationDescription
				: new DefaultStorageConfigurationDescription((StorageConfigurationDescription) null);
		// Unlike the other two constructors, a non-null description or configuration is kept as
		// the caller's own instance.
		this.configuration = configuration != null ? configuration
				: new DefaultStorageConfiguration((StorageConfiguration) null);
	}

	@Override
	public String getTemplateName() {
		return templateName;
	}

	@Override
	public String getTemplateDescription() {
		return templateDescription;
	}

	/**
	 * This getter and the other isXInherited getters are pure null tests on their fields.
	 */
	@Override
	public boolean isTemplateDescriptionInherited() {
		return templateDescription == null;
	}

	@Override
	public AccessType getAccessType() {
		return accessType;
	}

	@Override
	public boolean isAccessTypeInherited() {
		return accessType == null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isNameInherited() {
		return name == null;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isDescriptionInherited() {
		return description == null;
	}

	@Override
	public AdeptDataType getDataType() {
		return dataType;
	}

	@Override
	public boolean isDataTypeInherited() {
		return dataType == null;
	}

	@Override
	public String getUDTName() {
		return udtName;
	}

	@Override
	public boolean isUDTNameInherited() {
		return udtName == null;
	}

	@Override
	public UUID getIdentifierID() {
		return identifierID;
	}

	@Override
	public boolean isIdentifierIDInherited() {
		return identifierID == null;
	}

	/**
	 * Returns null when inherited, so check isOptionalInherited before unboxing to boolean; the
	 * same holds for isVirtual and isFailure.
	 */
	@Override
	public Boolean isOptional() {
		return optional;
	}

	@Override
	public boolean isOptionalInherited() {
		return optional == null;
	}

	@Override
	public Boolean isVirtual() {
		return virtual;
	}

	@Override
	public boolean isVirtualInherited() {
		return virtual == null;
	}

	@Override
	public Boolean isFailure() {
		return failure;
	}

	@Override
	public boolean isFailureInherited() {
		return failure == null;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public boolean isDefaultValueInherited() {
		return defaultValue == null;
	}

	/**
	 * May be null only for templates built by the first two constructors.
	 */
	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	@Override
	public StorageConfiguration getConfiguration() {
		return configuration;
	}
}
