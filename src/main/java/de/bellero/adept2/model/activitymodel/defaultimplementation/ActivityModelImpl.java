package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for checking invariants, cloning parameters, etc. Also contains some methods for conversions between the storage and the
 * inheritable versions of configurations, configuration descriptions, and parameters
 */
public final class ActivityModelImpl {

	/** Checks the given name for invariants! */
	public static void checkName(String name) {
		// A null name fails here with a NullPointerException from indexOf, not with the
		// IllegalArgumentException used for a disallowed character. Characters are tested in the
		// order of DISALLOWED_NAME_CHARACTERS, so the message names the first listed character
		// that occurs.
		for (char illegal : ActivityConstants.DISALLOWED_NAME_CHARACTERS) {
			if (name.indexOf(illegal) > -1) {
				String msg = "The name must not contain '%s' characters!";
				msg = String.format(msg, illegal);
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * Checks the given collection for invariants! Checks for duplicate name throws IllegalArgumentException in case of a problem!
	 */
	public static void checkParameterCollection(Collection<ActivityModelParameter> parameters) {
		// Duplicates are detected by name only. An empty collection passes. Two parameters with
		// null names also count as duplicates, because HashSet holds one null.
		Set<String> names = new HashSet<>();
		for (ActivityModelParameter param : parameters) {
			if (names.contains(param.getName())) {
				String msg = "the collections contains parameters with duplicate names!";
				throw new IllegalArgumentException(msg);
			}
			names.add(param.getName());
		}
	}

	/**
	 * Checks the given collection for invariants! Checks for duplicate name throws IllegalArgumentException in case of a problem!
	 */
	public static void checkStorageParameterCollection(Collection<StorageActivityModelParameter> parameters) {
		// Same rule as checkParameterCollection. Without this check,
		// cloneStorageParameters(Collection) would silently keep only the last parameter of each
		// name.
		Set<String> names = new HashSet<>();
		for (StorageActivityModelParameter param : parameters) {
			if (names.contains(param.getName())) {
				String msg = "the collections contains parameters with duplicate names!";
				throw new IllegalArgumentException(msg);
			}
			names.add(param.getName());
		}
	}

	/** Checks the given Map for invariants! Throws IllegalArgumentException in case of a problem! */
	public static void checkStorageParameterMap(Map<String, StorageActivityModelParameter> parameters) {
		for (Map.Entry<String, StorageActivityModelParameter> entry : parameters.entrySet()) {
			StorageActivityModelParameter parameter = entry.getValue();
			// Null values are skipped, so a key may map to null. A non-null parameter under a null
			// key always fails, because equals(null) is false.
			if (parameter != null && !parameter.getName().equals(entry.getKey())) {
				String msg = "keys in the map must match the parameters' names!";
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/** Checks the given Map for invariants! Throws IllegalArgumentException in case of a problem! */
	public static void checkStorageParameterTemplateMap(Map<String, StorageParameterTemplate> parameterTemplates) {
		for (Map.Entry<String, StorageParameterTemplate> entry : parameterTemplates.entrySet()) {
			StorageParameterTemplate template = entry.getValue();
			// Templates are keyed by template name, not by parameter name; both may differ for the
			// same template.
			if (template != null && !template.getTemplateName().equals(entry.getKey())) {
				String msg = "keys in the map must match the parameter template's name!";
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/** Checks the given Map for invariants! Throws IllegalArgumentException in case of a problem! */
	public static void checkParameterTemplateMap(Map<String, ParameterTemplate> parameterTemplates) {
		for (Map.Entry<String, ParameterTemplate> entry : parameterTemplates.entrySet()) {
			ParameterTemplate template = entry.getValue();
			if (template != null && !template.getTemplateName().equals(entry.getKey())) {
				String msg = "keys in the map must match the parameter templates' names!";
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * Sets the given parameters into a Map, cloning them and putting them in an Map of the given accessType.
	 *
	 * @param allParameters where to put the parameters
	 * @param accessType the typed Map to put the parameters in
	 * @param parameters the collection of new parameters
	 */
	public static void setClonedParameters(Map<ActivityConstants.AccessType, Map<String, StorageActivityModelParameter>> allParameters,
			ActivityConstants.AccessType accessType, Collection<StorageActivityModelParameter> parameters) {
		ArgChecks.noNulls(allParameters, "allParameters");
		ArgChecks.notNull(accessType, "accessType");
		Map<String, StorageActivityModelParameter> paramMap;
		// A null collection stores an immutable empty map for this access type. Callers must not
		// try to add to the stored map later.
		if (parameters == null) {
			paramMap = Collections.emptyMap();
		} else {
			ArgChecks.noNulls(parameters, "parameters");
			// Runs before cloning, so a duplicate name throws before allParameters is changed. The
			// previous entry for this access type stays in place.
			checkStorageParameterCollection(parameters);
			paramMap = cloneStorageParameters(parameters);
		}
		allParameters.put(accessType, paramMap);
	}

	/**
	 * Sets the given parameters into a Map, cloning them and putting them in an Map of the given accessType.
	 *
	 * @param allParameters where to put the parameters
	 * @param accessType the typed Map to put the parameters in
	 * @param parameters the map of new parameters
	 */
	public static void setClonedParameters(Map<ActivityConstants.AccessType, Map<String, StorageActivityModelParameter>> allParameters,
			ActivityConstants.AccessType accessType, Map<String, StorageActivityModelParameter> parameters) {
		ArgChecks.noNulls(allParameters, "allParameters");
		ArgChecks.notNull(accessType, "accessType");
		Map<String, StorageActivityModelParameter> paramMap;
		if (parameters == null) {
			paramMap = Collections.emptyMap();
		} else {
			ArgChecks.noNulls(parameters, "parameters");
			// Validates keys against names before anything is put, so a mismatch leaves
			// allParameters unchanged.
			checkStorageParameterMap(parameters);
			paramMap = cloneStorageParameters(parameters);
		}
		allParameters.put(accessType, paramMap);
	}

	/**
	 * Clones the given parameter templates and puts them into a Map.
	 *
	 * @param parameterTemplates the collection of new parameter templates
	 * @return an Map of parameter template names to the cloned parameter templates!
	 */
	public static HashMap<String, StorageParameterTemplate> setClonedParameterTemplates(Collection<StorageParameterTemplate> parameterTemplates) {
		HashMap<String, StorageParameterTemplate> result;
		// Unlike setClonedParameters, null yields a mutable HashMap. There is no duplicate check
		// here: templates with the same template name collapse to the last one iterated.
		if (parameterTemplates == null) {
			result = new HashMap<>();
		} else {
			ArgChecks.noNulls(parameterTemplates, "parameterTemplates");
			result = cloneStorageParameterTemplates(parameterTemplates);
		}
		return result;
	}

	/** Checks and clones the given parameter templates. */
	public static HashMap<String, StorageParameterTemplate> setParameterTemplates(Map<String, StorageParameterTemplate> parameterTemplates) {
		HashMap<String, StorageParameterTemplate> result;
		if (parameterTemplates == null) {
			result = new HashMap<>();
		} else {
			// No null-element check here; null values pass the key check and survive cloning as
			// null entries.
			checkStorageParameterTemplateMap(parameterTemplates);
			result = cloneStorageParameterTemplates(parameterTemplates);
		}
		return result;
	}

	/**
	 * Clones the given parameters and returns them as a Map.
	 *
	 * @param parameters the parameters to clone
	 * @return the map of cloned parameters
	 */
	public static Map<String, StorageActivityModelParameter> cloneStorageParameters(Collection<StorageActivityModelParameter> parameters) {
		// Keyed by the clone's name. Duplicates overwrite each other, so callers validate with
		// checkStorageParameterCollection first.
		HashMap<String, StorageActivityModelParameter> result = new HashMap<>(parameters.size());
		for (StorageActivityModelParameter parameter : parameters) {
			parameter = new DefaultStorageActivityModelParameter(parameter);
			result.put(parameter.getName(), parameter);
		}
		return result;
	}

	/**
	 * Clones the given parameters and returns them as a Map.
	 *
	 * @param parameters the parameters to clone
	 * @return the map of cloned parameters
	 */
	public static Map<String, StorageActivityModelParameter> cloneStorageParameters(Map<String, StorageActivityModelParameter> parameters) {
		HashMap<String, StorageActivityModelParameter> result = new HashMap<>(parameters.size());
		for (Map.Entry<String, StorageActivityModelParameter> entry : parameters.entrySet()) {
			StorageActivityModelParameter parameter = entry.getValue();
			// Null values are kept under their original key rather than dropped, so the key set of
			// the result equals that of the input.
			if (parameter == null) {
				result.put(entry.getKey(), null);
			} else {
				parameter = new DefaultStorageActivityModelParameter(parameter);
				result.put(entry.getKey(), parameter);
			}
		}
		return result;
	}

	/**
	 * Clones the given parameter templates and returns them as a Map.
	 *
	 * @param parameterTemplates the parameterTemplates to clone
	 * @return the map of cloned parameterTemplates
	 */
	public static HashMap<String, StorageParameterTemplate> cloneStorageParameterTemplates(Collection<StorageParameterTemplate> parameterTemplates) {
		HashMap<String, StorageParameterTemplate> result = new HashMap<>(parameterTemplates.size());
		for (StorageParameterTemplate template : parameterTemplates) {
			template = new DefaultStorageParameterTemplate(template);
			// Keyed by template name; a later template with the same template name replaces an
			// earlier one.
			result.put(template.getTemplateName(), template);
		}
		return result;
	}

	/**
	 * Clones the given parameter templates and returns them as a Map.
	 *
	 * @param parameterTemplates the parameterTemplates to clone
	 * @return the map of cloned parameterTemplates
	 */
	public static HashMap<String, StorageParameterTemplate> cloneStorageParameterTemplates(Map<String, StorageParameterTemplate> parameterTemplates) {
		HashMap<String, StorageParameterTemplate> result = new HashMap<>(parameterTemplates.size());
		for (Map.Entry<String, StorageParameterTemplate> entry : parameterTemplates.entrySet()) {
			StorageParameterTemplate parameterTemplate = entry.getValue();
			if (parameterTemplate == null) {
				result.put(entry.getKey(), null);
			} else {
				parameterTemplate = new DefaultStorageParameterTemplate(parameterTemplate);
				result.put(entry.getKey(), parameterTemplate);
			}
		}
		return result;
	}

	//
	// --- conversion methods
	//

	/**
	 * Converts a InheritedConfigurationDescription with InheritedConfigurationEntry into a StorageConfigurationDescription with
	 * ConfigurationEntry.
	 *
	 * @param configurationDescription the description to convert
	 * @return the converted StorageConfigurationDescription
	 */
	public static StorageConfigurationDescription convert(InheritedConfigurationDescription configurationDescription) {
		Map<String, ConfigurationDescription.ConfigurationEntry> entries = new HashMap<>();
		for (String entryName : configurationDescription.getEntries().keySet()) {
			// Only entries defined at this level are stored. Inherited entries are left out so the
			// storage form holds just the local delta and keeps following its parent.
			if (!configurationDescription.isEntryInherited(entryName)) {
				entries.put(entryName, configurationDescription.getEntry(entryName));
			}
		}
		return new DefaultStorageConfigurationDescription(entries);
	}

	/**
	 * Converts the given InheritedConfiguration into a StorageConfiguration.
	 *
	 * @param configuration the configuration to convert
	 * @return the converted configuration
	 */
	public static StorageConfiguration convert(InheritedConfiguration configuration) {
		Map<String, String> values = new HashMap<>();
		Set<String> fixedForChildren = new HashSet<>();
		for (String entryName : configuration.getAllEntries()) {
			// copy the configuration entries!
			if (configuration.hasOwnValue(entryName)) {
				values.put(entryName, configuration.getString(entryName));
			}
			// copy the fixed entries!
			if (configuration.isFixedForChildren(entryName) && !configuration.isFixedForChildrenInherited(entryName)) {
				fixedForChildren.add(entryName);
			}
		}
		return new DefaultStorageConfiguration(values, fixedForChildren);
	}

	/**
	 * Converts the given InheritedActivityConfiguration into a StorageActivityConfiguration.
	 *
	 * @param configuration the configuration to convert
	 * @return the converted configuration
	 */
	public static StorageActivityConfiguration convert(InheritedActivityConfiguration configuration) {
		Map<String, String> values = new HashMap<>();
		Map<String, String> fromParameters = new HashMap<>();
		Map<String, String> fromConfigurations = new HashMap<>();
		Set<String> fixedForChildren = new HashSet<>();
		for (String entryName : configuration.getAllEntries()) {
			// copy the configuration entries!
			if (configuration.hasOwnValue(entryName) || configuration.hasOwnFromInputParameter(entryName)
					|| configuration.hasOwnFromProcessConfiguration(entryName)) {
				// Each entry goes to exactly one map, in this precedence: process configuration,
				// then input parameter, then literal value. If an entry has several own sources,
				// only the first is stored.
				if (configuration.hasOwnFromProcessConfiguration(entryName)) {
					fromConfigurations.put(entryName, configuration.fromProcessConfiguration(entryName));
				} else if (configuration.hasOwnFromInputParameter(entryName)) {
					fromParameters.put(entryName, configuration.fromInputParameter(entryName));
				} else {
					values.put(entryName, configuration.getString(entryName));
				}
			}
			// copy the fixed entries!
			if (!configuration.isFixedForChildrenInherited(entryName) && configuration.isFixedForChildren(entryName)) {
				fixedForChildren.add(entryName);
			}
		}
		return new DefaultStorageActivityConfiguration(values, fromParameters, fromConfigurations, fixedForChildren);
	}

	/**
	 * Converts a map with ActivityModelParameter into a map with StorageActivityModelParameters.
	 *
	 * @param parameters the map with the parameters to convert
	 * @return the map with the converted parameters
	 */
	public static Map<String, StorageActivityModelParameter> convertParameters(Map<String, ActivityModelParameter> parameters) {
		Map<String, StorageActivityModelParameter> result = new HashMap<>();
		for (Map.Entry<String, ActivityModelParameter> entry : parameters.entrySet()) {
			// Null values are kept under their key. Names are not checked against keys here.
			if (entry.getValue() == null) {
				result.put(entry.getKey(), null);
			} else {
				result.put(entry.getKey(), new DefaultStorageActivityModelParameter(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * Converts a map with ParameterTemplate into a map with StorageParameterTemplate.
	 *
	 * @param parameterTemplates the map with the parameterTemplates to convert
	 * @return the map with the converted parameters
	 */
	public static Map<String, StorageParameterTemplate> convertParameterTemplates(Map<String, ParameterTemplate> parameterTemplates) {
		Map<String, StorageParameterTemplate> result = new HashMap<>();
		for (Map.Entry<String, ParameterTemplate> entry : parameterTemplates.entrySet()) {
			if (entry.getValue() == null) {
				result.put(entry.getKey(), null);
			} else {
				result.put(entry.getKey(), new DefaultStorageParameterTemplate(entry.getValue()));
			}
		}
		return result;
	}

	//
	// --- converting from storage classes to inherited interface
	//

	/**
	 * Converts the given StorageConfigurationDescription into an InheritedConfigurationDescription. This can be used in classes that
	 * want to create an inherited (view) version of the storage classes and get the inherited from value from a configuration! Just
	 * copies the entries from the Map given and builds a new inherited configuration description.
	 *
	 * @param configurationDescription the configurationDescription to convert
	 * @return the new inherited class
	 */
	static InheritedConfigurationDescription convert(StorageConfigurationDescription configurationDescription) {
		// The parent is null, so every entry of the result counts as the view's own and nothing is
		// marked inherited.
		return new DefaultInheritedConfigurationDescription(null, configurationDescription.getEntries());
	}

	/**
	 * Converts the given StorageConfiguration into an InheritedConfiguration. This can be used in classes that want to create an
	 * inherited (view) version of the storage classes and get the inherited from value from a configuration! Just copies the entries from
	 * the Map given and builds a new inherited configuration.
	 *
	 * @param configuration the configuration to convert
	 * @return the new inherited class
	 */
	static InheritedConfiguration convert(StorageConfiguration configuration) {
		// Stored values and fixings become the view's own entries; with a null parent, none of
		// them counts as inherited.
		return new DefaultInheritedConfiguration(null, configuration.getValues(), configuration.getFixedForChildren());
	}

	/**
	 * Converts the given StorageActivityConfiguration into an InheritedActivityConfiguration. This can be used in classes that want to
	 * create an inherited (view) version of the storage classes and get the inherited from value from a configuration! Just copies the
	 * entries from the Map given and builds a new inherited configuration.
	 *
	 * @param configuration the configuration to convert
	 * @return the new inherited class
	 */
	static InheritedActivityConfiguration convert(StorageActivityConfiguration configuration) {
		// All four storage maps become own entries of the view; the parent is null.
		return new DefaultInheritedActivityConfiguration(null, configuration.getValues(), configuration.getFromInputParameters(),
				configuration.getFromProcessConfigurations(), configuration.getFixedForChildren());
	}

	/**
	 * Converts the given Map with parameters into a normal(non inheritable) Map with DefaultActivityModelParameter. The given parameters
	 * will be used to set the getInheritedFrom value of the parameters but not cloned. This can be used in classes that want to create a
	 * inherited (view) version of the storage classes and get the inherited from value from a configuration!
	 *
	 * @param parameters parameters to convert
	 * @return the new Map with inherited parameters
	 */
	static Map<String, ActivityModelParameter> convertParams(Map<String, StorageActivityModelParameter> parameters) {
		Map<String, ActivityModelParameter> result = new HashMap<>();
		// The result is keyed by each parameter's name, not by the map key. A null value fails
		// with a NullPointerException at getName.
		for (StorageActivityModelParameter param : parameters.values()) {
			ActivityModelParameter converted = new DefaultActivityModelParameter(param.getName(), param.getDescription(), param.getDeveloperDescription(),
					param.getDataType(), param.getUDTName(), param.getIdentifierID(), param.isOptional(), param.isVirtual(), param.isFailure(),
					param.getDefaultValue(), convert(param.getConfigurationDescription()), convert(param.getConfiguration()), param, param.getUserAttributes());
			result.put(param.getName(), converted);
		}
		return result;
	}

	/**
	 * Converts the given Map with parameterTemplates into a normal(non inheritable) Map with DefaultParameterTemplate. The given
	 * parameterTemplates will be used to set the getInheritedFrom value of the parameterTemplates but not cloned. This can be used in
	 * classes that want to create a inherited (view) version of the storage classes and get the inherited from value from a configuration!
	 *
	 * @param parameterTemplates parameterTemplates to convert
	 * @return the new Map with inherited parameterTemplates
	 */
	static Map<String, ParameterTemplate> convertParamTemplates(Map<String, StorageParameterTemplate> parameterTemplates) {
		Map<String, ParameterTemplate> result = new HashMap<>();
		// Keyed by template name. A null value throws a NullPointerException.
		for (StorageParameterTemplate tpl : parameterTemplates.values()) {
			ParameterTemplate converted = new DefaultParameterTemplate(null, tpl.getTemplateName(), tpl.getTemplateDescription(), tpl.getAccessType(),
					tpl.getName(), tpl.getDescription(), tpl.getDataType(), tpl.getUDTName(), tpl.getIdentifierID(), tpl.isOptional(), tpl.isVirtual(), tpl.isFailure(),
					tpl.getDefaultValue(), convert(tpl.getConfigurationDescription()), convert(tpl.getConfiguration()), tpl, tpl.getUserAttributes());
			result.put(tpl.getTemplateName(), converted);
		}
		return result;
	}

	/**
	 * Converts the given Map with parameters into an InheritedCollection. The given parameters will be used to set the getInheritedFrom
	 * value of the parameters but not cloned. This can be used in classes that want to create a inherited (view) version of the storage
	 * classes and get the inherited from value from a configuration!
	 *
	 * @param parameters parameters to convert and set into the parameter collection
	 * @return the new Collection with inherited parameters
	 */
	static InheritedCollection<String, ActivityModelParameter> convertParamsToIC(Map<String, StorageActivityModelParameter> parameters) {
		// Same conversion as convertParams, but collected in an InheritedParameterCollection,
		// keyed by parameter name.
		InheritedCollection<String, ActivityModelParameter> result = new InheritedParameterCollection();
		for (StorageActivityModelParameter param : parameters.values()) {
			ActivityModelParameter converted = new DefaultActivityModelParameter(param.getName(), param.getDescription(), param.getDeveloperDescription(),
					param.getDataType(), param.getUDTName(), param.getIdentifierID(), param.isOptional(), param.isVirtual(), param.isFailure(),
					param.getDefaultValue(), convert(param.getConfigurationDescription()), convert(param.getConfiguration()), param, param.getUserAttributes());
			result.set(param.getName(), converted);
		}
		return result;
	}

	/**
	 * Converts the given Map with parameterTemplates into an InheritedCollection. The given parameterTemplates will be used to set the
	 * getInheritedFrom value of the parameterTemplates but not cloned. This can be used in classes that want to create a inherited (view)
	 * version of the storage classes and get the inherited from value from a configuration!
	 *
	 * @param parameterTemplates the parameterTemplates to use
	 * @return the new InheritedCollection with inherited parameterTemplates
	 */
	static InheritedCollection<String, ParameterTemplate> convertParamTemplatesToIC(Map<String, StorageParameterTemplate> parameterTemplates) {
		// Same conversion as convertParamTemplates, but collected in an
		// InheritedParameterTemplateCollection, keyed by template name.
		InheritedCollection<String, ParameterTemplate> result = new InheritedParameterTemplateCollection();
		for (StorageParameterTemplate tpl : parameterTemplates.values()) {
			ParameterTemplate converted = new DefaultParameterTemplate(null, tpl.getTemplateName(), tpl.getTemplateDescription(), tpl.getAccessType(), tpl.getName(),
					tpl.getDescription(), tpl.getDataType(), tpl.getUDTName(), tpl.getIdentifierID(), tpl.isOptional(), tpl.isVirtual(), tpl.isFailure(),
					tpl.getDefaultValue(), convert(tpl.getConfigurationDescription()), convert(tpl.getConfiguration()), tpl, tpl.getUserAttributes());
			result.set(tpl.getTemplateName(), converted);
		}
		return result;
	}

	/**
	 * Static helpers only; no instances.
	 */
	private ActivityModelImpl() {}
}
