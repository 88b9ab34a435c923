/*
 * Declares the creation methods for three related forms of the activity model. The repository
 * elements form a chain from executable component description to operation to template definition,
 * in which each element receives its parent object and takes inherited descriptions and
 * configurations. The storage forms name their parents by strings and key their parameters by name
 * in maps, while the flat activity template and its AT parameters take resolved configurations
 * that inherit nothing. Reference methods create light listing entries, and the clone methods copy
 * storage elements under new names.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the activity model: the elements of the activity repository (executable component descriptions,
 * operations, activity template definitions, identifiers) with their parameters and configurations, their storage forms and
 * the activity templates built from them. A value passed as <code>null</code> to an element with inheritance is inherited.
 */
public interface ActivityModelFactory extends CommonModelFactory
{
	/**
	 * The top of the chain takes no parent, only a developer description and no user-facing one,
	 * and only a configuration description and parameter templates, with no configuration of its
	 * own.
	 */
	public ExecutableComponentDescription createExecutableComponentDescription(String name, String developerDescription, long revision,
			State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties executionControlProperties, UUID iconID, String licenceInformation,
			InheritedConfigurationDescription configurationDescription, Collection<ParameterTemplate> parameterTemplates,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Takes its executable component description as parent object and adds a configuration, a test
	 * configuration, parameter lists and a staff assignment rule. supportsViewOnly and
	 * supportsTestExecution are primitive here, so an operation always states them.
	 */
	public Operation createOperation(ExecutableComponentDescription executableComponentDescription, String name, String description,
			String developerDescription, long revision, State state, String implementationClass, List<String> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			String licenceInformation, InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			InheritedActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Collection<ActivityModelParameter> inputParameters, Collection<ActivityModelParameter> outputParameters,
			Collection<ParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Takes its operation and configuration set as parent objects. The support flags are Boolean
	 * here, so by the rule above null leaves them to be inherited from the operation.
	 */
	public ActivityTemplateDefinition createActivityTemplateDefinition(Operation operation, ConfigurationSet configurationSet, UUID id,
			String name, String description, String developerDescription, long revision, State state, String implementationClass,
			List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID,
			String licenceInformation, InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			InheritedActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Collection<ActivityModelParameter> inputParameters, Collection<ActivityModelParameter> outputParameters,
			Collection<ParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * The reference methods take only listing attributes; the executable component reference has
	 * no user-facing description, while operation and definition references name their executable
	 * component by string.
	 */
	public ECDReference createECDReference(String name, String developerDescription, long revision, State state, UUID iconID,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	public OperationReference createOperationReference(String executableComponentName, String name, String description,
			String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Only definition references carry a branch number in addition to the revision.
	 */
	public ATDReference createATDReference(UUID id, String executableComponentName, String operationName, String configurationSetName,
			String name, String description, String developerDescription, long revision, long branch, State state, UUID iconID,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates an inheriting parameter for the repository chain; unlike createATParameter, its
	 * flags are Boolean and its configurations are inherited types.
	 */
	public ActivityModelParameter createParameter(String name, String description, String developerDescription, AdeptDataType dataType,
			String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Parameter templates add a template name, a template description and an access type to the
	 * parameter attributes; this overload has no parent template.
	 */
	public ParameterTemplate createParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name,
			String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual,
			Boolean isFailure, String defaultValue, InheritedConfigurationDescription configurationDescription,
			InheritedConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates a parameter template that inherits from the given parent template.
	 */
	public ParameterTemplate createParameterTemplate(ParameterTemplate parent, String templateName, String templateDescription,
			AccessType accessType, String name, String description, AdeptDataType dataType, String udtName, UUID identifierID,
			Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			InheritedConfigurationDescription configurationDescription, InheritedConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Builds the configuration on top of the given parent from three string maps and the set of
	 * names passed as fixedForChildren.
	 */
	public InheritedActivityConfiguration createInheritedActivityConfiguration(InheritedConfiguration parent, Map<String, String> values,
			Map<String, String> fromParameters, Map<String, String> fromConfigurations, Set<String> fixedForChildren);

	/**
	 * Creates an activity configuration with the own values of the given configuration, inheriting from the given parent.
	 */
	public InheritedActivityConfiguration createInheritedActivityConfiguration(InheritedConfiguration parent, InheritedConfiguration template);

	/**
	 * Identifiers have no parent and no configuration, only listing attributes and a UUID.
	 */
	public Identifier createIdentifier(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a parameter of a flat activity template: the flags are primitive and the
	 * configuration types are plain, so nothing is left to inheritance.
	 */
	public ATParameter createATParameter(String name, String description, String developerDescription, AdeptDataType dataType,
			String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Unlike createATParameter, this keeps Boolean flags, so a template may leave them null.
	 */
	public ATParameterTemplate createATParameterTemplate(String templateName, String templateDescription, AccessType accessType,
			String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
			Boolean isVirtual, Boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription,
			Configuration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates the resolved template: class paths stay separated by entity type, and
	 * attributeOrigins records which entity type each locally overridable attribute came from.
	 * Configurations and parameters use the non-inherited AT types, and the identifiers are passed
	 * alongside; the support flags are primitive.
	 */
	public ActivityTemplate createActivityTemplate(UUID id, String executableComponentName, String operationName,
			String configurationSetName, String name, String description, String developerDescription, State state,
			String implementationClass, Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins, String licenceInformation,
			ConfigurationDescription configurationDescription, ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Collection<ATParameter> inputParameters, Collection<ATParameter> outputParameters,
			Collection<ATParameterTemplate> parameterTemplates, String staffAssignmentRule, Collection<Identifier> identifiers,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * The storage methods mirror the inheriting ones but take storage configuration types, which
	 * take no parent object.
	 */
	public StorageActivityModelParameter createStorageParameter(String name, String description, String developerDescription,
			AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure,
			String defaultValue, StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * The storage template keeps the template attributes and Boolean flags of
	 * createParameterTemplate.
	 */
	public StorageParameterTemplate createStorageParameterTemplate(String templateName, String templateDescription, AccessType accessType,
			String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
			Boolean isVirtual, Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription,
			StorageConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Takes the same maps and set as createInheritedActivityConfiguration, but no parent argument.
	 */
	public StorageActivityConfiguration createStorageActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixedForChildren);

	/**
	 * Names the executable component, operation and configuration set by strings instead of
	 * objects, and takes parameters and parameter templates as maps keyed by strings rather than
	 * as collections.
	 */
	public StorageActivityTemplateDefinition createStorageActivityTemplateDefinition(String executableComponentName, String operationName,
			String configurationSetName, UUID id, String name, String description, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties executionControlProperties, Boolean supportsViewOnly,
			Boolean supportsTestExecution, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Map<String, StorageActivityModelParameter> inputParameters,
			Map<String, StorageActivityModelParameter> outputParameters, Map<String, StorageParameterTemplate> parameterTemplates,
			String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Both resource descriptor methods take the same arguments and differ only in the type they
	 * return.
	 */
	public ResourceDescriptor createResourceDescriptor(UUID id, String name, String description, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	public ChangeableResourceDescriptor createChangeableResourceDescriptor(UUID id, String name, String description, long revision,
			State state, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @return a copy of the description under the new name, at revision 0
	 */
	public StorageExecutableComponentDescription cloneStorageExecutableComponentDescription(String newName,
			StorageExecutableComponentDescription template);

	/**
	 * @return a copy of the operation under the new name in the given executable component, at revision 0
	 */
	public StorageOperation cloneStorageOperation(String executableComponentName, String newName, StorageOperation template);

	/**
	 * @return a copy of the definition under the new name in the given executable component and operation, with a new ID, at
	 *         revision 0
	 */
	public StorageActivityTemplateDefinition cloneStorageActivityTemplateDefinition(String executableComponentName, String operationName,
			String newName, StorageActivityTemplateDefinition template);
}
