/*
 * Stores an activity model parameter in which a null field means the value is inherited. Every
 * isXInherited method simply tests its field for null. Three constructors fill it: one keeps only
 * the own values of a live ActivityModelParameter, one copies another storage parameter, and one
 * takes raw values and replaces a null description or configuration with an empty one.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link StorageActivityModelParameter}. A value that is <code>null</code> is inherited.
 */
public class DefaultStorageActivityModelParameter extends SerialisablePluginDataContainer implements StorageActivityModelParameter {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String developerDescription;
	private final AdeptDataType dataType;
	private final String udtName;
	private final UUID identifierID;
	/**
	 * Boxed Booleans let null mark an inherited flag, which a primitive boolean cannot express.
	 */
	private final Boolean optional;
	private final Boolean virtual;
	private final Boolean failure;
	private final String defaultValue;
	private final StorageConfigurationDescription configurationDescription;
	private final StorageActivityConfiguration configuration;

	/**
	 * Creates the storage form of the given parameter: only its own values are kept.
	 */
	public DefaultStorageActivityModelParameter(ActivityModelParameter parameter) {
		super(parameter, parameter.getUserAttributes());
		this.name = parameter.getName();
		// A value is taken only when the parameter holds it itself; an inherited one is stored as
		// null, which isDescriptionInherited and its siblings read back as inherited.
		this.description = parameter.isDescriptionInherited() ? null : parameter.getDescription();
		this.developerDescription = parameter.isDeveloperDescriptionInherited() ? null : parameter.getDeveloperDescription();
		this.dataType = parameter.isDataTypeInherited() ? null : parameter.getDataType();
		// The UDT name has no inherited flag of its own, so it follows the data type's flag and
		// the two are kept or dropped together.
		this.udtName = parameter.isDataTypeInherited() ? null : parameter.getUDTName();
		this.identifierID = parameter.isIdentifierIDInherited() ? null : parameter.getIdentifierID();
		// The own value is boxed, so an own false is stored as Boolean.FALSE and stays distinct
		// from the null that marks inheritance.
		this.optional = parameter.isOptionalInherited() ? null : Boolean.valueOf(parameter.isOptional());
		this.virtual = parameter.isVirtualInherited() ? null : Boolean.valueOf(parameter.isVirtual());
		this.failure = parameter.isFailureInherited() ? null : Boolean.valueOf(parameter.isFailure());
		this.defaultValue = parameter.isDefaultValueInherited() ? null : parameter.getDefaultValue();
		// These two are not tested for inheritance: whatever the parameter returns is converted,
		// and only a null result stays null.
		this.configurationDescription = parameter.getConfigurationDescription() == null ? null
				: ActivityModelImpl.convert(parameter.getConfigurationDescription());
		this.configuration = parameter.getConfiguration() == null ? null : ActivityModelImpl.convert(parameter.getConfiguration());
	}

	/**
	 * Copy constructor.
	 */
	public DefaultStorageActivityModelParameter(StorageActivityModelParameter parameter) {
		super(parameter, parameter.getUserAttributes());
		this.name = parameter.getName();
		this.description = parameter.getDescription();
		this.developerDescription = parameter.getDeveloperDescription();
		this.dataType = parameter.getDataType();
		this.udtName = parameter.getUDTName();
		this.identifierID = parameter.getIdentifierID();
		// Boxed flags are copied as they are, including null, so the inherited markers survive the
		// copy.
		this.optional = parameter.isOptional();
		this.virtual = parameter.isVirtual();
		this.failure = parameter.isFailure();
		this.defaultValue = parameter.getDefaultValue();
		// Nested objects are rebuilt as default implementations with new maps, so the copy does
		// not share them with the source.
		this.configurationDescription = parameter.getConfigurationDescription() == null ? null
				: new DefaultStorageConfigurationDescription(parameter.getConfigurationDescription());
		this.configuration = parameter.getConfiguration() == null ? null : new DefaultStorageActivityConfiguration(parameter.getConfiguration());
	}

	/**
	 * Creates a storage parameter from its own values; <code>null</code> marks a value as inherited.
	 */
	public DefaultStorageActivityModelParameter(String name, String description, String developerDescription, AdeptDataType dataType,
			String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.name = name;
		this.description = description;
		this.developerDescription = developerDescription;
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
		// Casting null selects the one-argument copy constructor, which builds an empty object.
		// For the description above, the cast is what separates the copy constructor from the map
		// constructor, which a bare null would make ambiguous.
		this.configuration = configuration != null ? configuration
				: new DefaultStorageActivityConfiguration((StorageActivityConfiguration) null);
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
	public boolean isDescriptionInherited() {
		// Each isXInherited only tests its field for null, so a null getter result and a true
		// inherited flag always go together.
		return description == null;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
	}

	@Override
	public boolean isDeveloperDescriptionInherited() {
		return developerDescription == null;
	}

	@Override
	public AdeptDataType getDataType() {
		return dataType;
	}

	@Override
	public String getUDTName() {
		return udtName;
	}

	@Override
	public boolean isDataTypeInherited() {
		// This flag also covers the UDT name, which has no flag of its own.
		return dataType == null;
	}

	@Override
	public UUID getIdentifierID() {
		return identifierID;
	}

	@Override
	public boolean isIdentifierIDInherited() {
		return identifierID == null;
	}

	@Override
	public Boolean isOptional() {
		// May return null, meaning the flag is inherited; unboxing it directly would throw.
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

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		// Can be null only with the first two constructors; the raw-value constructor never leaves
		// it null.
		return configurationDescription;
	}

	@Override
	public StorageActivityConfiguration getConfiguration() {
		return configuration;
	}
}
