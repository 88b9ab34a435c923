/*
 * Builds the default implementations of the activity model: runtime forms that hold their parents
 * as objects, activity templates and references, and storage forms that name their parents as
 * strings. Each create method forwards its arguments in the same order to one Default...
 * constructor and checks nothing itself, so those constructors alone decide how null or empty
 * input is handled. A few methods delegate to others, so overriding the target changes both. The
 * clone methods rebuild a storage object from a template's getters with a new name and revision 0.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.UUIDTools;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ActivityModelFactory}: creates the default implementations of the activity model.
 */
public class DefaultActivityModelFactory extends DefaultCommonModelFactory implements ActivityModelFactory
{
	/**
	 * The implicit super() call leaves the DefaultCommonModelFactory part to its no-argument
	 * constructor.
	 */
	public DefaultActivityModelFactory()
	{
	}

	/**
	 * Creates the factory; the configuration is not used.
	 */
	public DefaultActivityModelFactory(org.apache.commons.configuration2.Configuration configuration)
	{
		super(configuration);
	}

	/**
	 * There is no parent argument; the executable component heads the chain that createOperation
	 * and createActivityTemplateDefinition extend. It takes an inherited configuration description
	 * and a collection of templates rather than storage maps.
	 */
	@Override
	public ExecutableComponentDescription createExecutableComponentDescription(String name, String developerDescription, long revision,
			State state, String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties executionControlProperties, UUID iconID, String licenceInformation,
			InheritedConfigurationDescription configurationDescription, Collection<ParameterTemplate> parameterTemplates,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultExecutableComponentDescription(name, developerDescription, revision, state, implementationClass, classPath,
				classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, iconID, licenceInformation,
				configurationDescription, parameterTemplates, pluginData, userAttributes);
	}

	/**
	 * Needs the parent ExecutableComponentDescription object, so the component must be created
	 * first. The two support flags are primitive booleans, so an operation always receives a value
	 * for them. Input and output parameters arrive as separate collections.
	 */
	@Override
	public Operation createOperation(ExecutableComponentDescription executableComponentDescription, String name, String description,
			String developerDescription, long revision, State state, String implementationClass, List<String> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			String licenceInformation, InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			InheritedActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Collection<ActivityModelParameter> inputParameters, Collection<ActivityModelParameter> outputParameters,
			Collection<ParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultOperation(executableComponentDescription, name, description, developerDescription, revision, state,
				implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties,
				supportsViewOnly, supportsTestExecution, iconID, licenceInformation, configurationDescription, configuration, testConfiguration,
				parameterChangePolicy, inputParameters, outputParameters, parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
	}

	/**
	 * Needs both an Operation and a ConfigurationSet created beforehand. supportsViewOnly and
	 * supportsTestExecution are boxed Booleans, so null can be passed to leave them unset at this
	 * level, as the storage clone below does for inherited flags.
	 */
	@Override
	public ActivityTemplateDefinition createActivityTemplateDefinition(Operation operation, ConfigurationSet configurationSet, UUID id,
			String name, String description, String developerDescription, long revision, State state, String implementationClass,
			List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, Boolean supportsViewOnly, Boolean supportsTestExecution, UUID iconID,
			String licenceInformation, InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			InheritedActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Collection<ActivityModelParameter> inputParameters, Collection<ActivityModelParameter> outputParameters,
			Collection<ParameterTemplate> parameterTemplates, String staffAssignmentRule, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultActivityTemplateDefinition(operation, configurationSet, id, name, description, developerDescription, revision, state,
				implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties,
				supportsViewOnly, supportsTestExecution, iconID, licenceInformation, configurationDescription, configuration, testConfiguration,
				parameterChangePolicy, inputParameters, outputParameters, parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
	}

	/**
	 * Takes only name, developer description, revision, state, icon and attached data, with no
	 * configuration or parameters.
	 */
	@Override
	public ECDReference createECDReference(String name, String developerDescription, long revision, State state, UUID iconID,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultECDReference(name, developerDescription, revision, state, iconID, pluginData, userAttributes);
	}

	/**
	 * Names its component by string rather than by object, unlike createOperation.
	 */
	@Override
	public OperationReference createOperationReference(String executableComponentName, String name, String description,
			String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultOperationReference(executableComponentName, name, description, developerDescription, revision, state, iconID,
				pluginData, userAttributes);
	}

	/**
	 * The only creator here with a branch number beside the revision; the definition is identified
	 * by id and by the names of its component, operation and configuration set.
	 */
	@Override
	public ATDReference createATDReference(UUID id, String executableComponentName, String operationName, String configurationSetName,
			String name, String description, String developerDescription, long revision, long branch, State state, UUID iconID,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultATDReference(id, executableComponentName, operationName, configurationSetName, name, description,
				developerDescription, revision, branch, state, iconID, pluginData, userAttributes);
	}

	/**
	 * The three flags are boxed Booleans, so each may be null; the parameter takes an inherited
	 * configuration description and an inherited activity configuration.
	 */
	@Override
	public ActivityModelParameter createParameter(String name, String description, String developerDescription, AdeptDataType dataType,
			String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultActivityModelParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional,
				isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	/**
	 * Delegates with a null parent, so a subclass that overrides the overload below changes this
	 * one as well.
	 */
	@Override
	public ParameterTemplate createParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name,
			String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual,
			Boolean isFailure, String defaultValue, InheritedConfigurationDescription configurationDescription,
			InheritedConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return createParameterTemplate(null, templateName, templateDescription, accessType, name, description, dataType, udtName,
				identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData,
				userAttributes);
	}

	/**
	 * The parent goes straight to the constructor; null must be accepted there because the
	 * overload above passes it.
	 */
	@Override
	public ParameterTemplate createParameterTemplate(ParameterTemplate parent, String templateName, String templateDescription,
			AccessType accessType, String name, String description, AdeptDataType dataType, String udtName, UUID identifierID,
			Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			InheritedConfigurationDescription configurationDescription, InheritedConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultParameterTemplate(parent, templateName, templateDescription, accessType, name, description, dataType, udtName,
				identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData,
				userAttributes);
	}

	/**
	 * Passes the parent, the three string maps and the fixed set unchanged to a five-argument
	 * constructor.
	 */
	@Override
	public InheritedActivityConfiguration createInheritedActivityConfiguration(InheritedConfiguration parent, Map<String, String> values,
			Map<String, String> fromParameters, Map<String, String> fromConfigurations, Set<String> fixedForChildren)
	{
		return new DefaultInheritedActivityConfiguration(parent, values, fromParameters, fromConfigurations, fixedForChildren);
	}

	/**
	 * Uses a three-argument constructor instead, with null in the middle position and the template
	 * last; no maps or fixed set are supplied.
	 */
	@Override
	public InheritedActivityConfiguration createInheritedActivityConfiguration(InheritedConfiguration parent, InheritedConfiguration template)
	{
		return new DefaultInheritedActivityConfiguration(parent, null, template);
	}

	/**
	 * Identifiers take a UUID, name, description, revision and state, the same arguments as the
	 * resource descriptors below.
	 */
	@Override
	public Identifier createIdentifier(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultIdentifier(id, name, description, revision, state, pluginData, userAttributes);
	}

	/**
	 * Unlike createParameter, the flags are primitive booleans and the configuration types are the
	 * plain ConfigurationDescription and ActivityConfiguration, so no flag can be left unset.
	 */
	@Override
	public ATParameter createATParameter(String name, String description, String developerDescription, AdeptDataType dataType,
			String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultATParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual,
				isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	/**
	 * Has no parent overload and takes a plain Configuration, while its flags stay boxed Booleans.
	 */
	@Override
	public ATParameterTemplate createATParameterTemplate(String templateName, String templateDescription, AccessType accessType,
			String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
			Boolean isVirtual, Boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription,
			Configuration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultATParameterTemplate(templateName, templateDescription, accessType, name, description, dataType, udtName,
				identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData,
				userAttributes);
	}

	/**
	 * Unlike the definition, it takes no revision. It takes class paths split by
	 * ActivityModelEntityType, a map of the entity type each locally overrideable attribute comes
	 * from, and the identifiers. The support flags are primitive.
	 */
	@Override
	public ActivityTemplate createActivityTemplate(UUID id, String executableComponentName, String operationName,
			String configurationSetName, String name, String description, String developerDescription, State state,
			String implementationClass, Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins, String licenceInformation,
			ConfigurationDescription configurationDescription, ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Collection<ATParameter> inputParameters, Collection<ATParameter> outputParameters,
			Collection<ATParameterTemplate> parameterTemplates, String staffAssignmentRule, Collection<Identifier> identifiers,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultActivityTemplate(id, executableComponentName, operationName, configurationSetName, name, description,
				developerDescription, state, implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID,
				executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, licenceInformation,
				configurationDescription, configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters,
				parameterTemplates, staffAssignmentRule, identifiers, pluginData, userAttributes);
	}

	/**
	 * Storage counterpart of createParameter, taking storage description and configuration objects
	 * in place of inherited ones.
	 */
	@Override
	public StorageActivityModelParameter createStorageParameter(String name, String description, String developerDescription,
			AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure,
			String defaultValue, StorageConfigurationDescription configurationDescription, StorageActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultStorageActivityModelParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional,
				isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
	}

	/**
	 * Storage counterpart of createParameterTemplate, with no parent argument.
	 */
	@Override
	public StorageParameterTemplate createStorageParameterTemplate(String templateName, String templateDescription, AccessType accessType,
			String name, String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
			Boolean isVirtual, Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription,
			StorageConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultStorageParameterTemplate(templateName, templateDescription, accessType, name, description, dataType, udtName,
				identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, pluginData,
				userAttributes);
	}

	/**
	 * No parent argument, unlike createInheritedActivityConfiguration, since the storage form
	 * keeps only its own level.
	 */
	@Override
	public StorageActivityConfiguration createStorageActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixedForChildren)
	{
		return new DefaultStorageActivityConfiguration(values, fromParameters, fromConfigurations, fixedForChildren);
	}

	/**
	 * Parents are given by name and parameters as two maps rather than collections;
	 * cloneStorageActivityTemplateDefinition uses the same constructor.
	 */
	@Override
	public StorageActivityTemplateDefinition createStorageActivityTemplateDefinition(String executableComponentName, String operationName,
			String configurationSetName, UUID id, String name, String description, String developerDescription, long revision, State state,
			String implementationClass, List<String> classPath, ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
			String guiContextID, ExecutionControlProperties executionControlProperties, Boolean supportsViewOnly,
			Boolean supportsTestExecution, UUID iconID, String licenceInformation, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Map<String, StorageActivityModelParameter> inputParameters,
			Map<String, StorageActivityModelParameter> outputParameters, Map<String, StorageParameterTemplate> parameterTemplates,
			String staffAssignmentRule, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultStorageActivityTemplateDefinition(executableComponentName, operationName, configurationSetName, id, name,
				description, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage, systemComponentSignature,
				guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, licenceInformation,
				configurationDescription, configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters,
				parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
	}

	/**
	 * Always returns a ChangeableResourceDescriptor by going through
	 * createChangeableResourceDescriptor, so overriding that method changes both.
	 */
	@Override
	public ResourceDescriptor createResourceDescriptor(UUID id, String name, String description, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return createChangeableResourceDescriptor(id, name, description, revision, state, pluginData, userAttributes);
	}

	/**
	 * Both resource descriptor creators end in this constructor.
	 */
	@Override
	public ChangeableResourceDescriptor createChangeableResourceDescriptor(UUID id, String name, String description, long revision,
			State state, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultChangeableResourceDescriptor(id, name, description, revision, state, pluginData, userAttributes);
	}

	/**
	 * Passes only the new name and the template, so DefaultStorageExecutableComponentDescription
	 * decides what is copied.
	 */
	@Override
	public StorageExecutableComponentDescription cloneStorageExecutableComponentDescription(String newName,
			StorageExecutableComponentDescription template)
	{
		return new DefaultStorageExecutableComponentDescription(newName, template);
	}

	/**
	 * Rebuilds the operation from the template's getters, with the given component name, the new
	 * name and revision 0. The two support flags go in as primitives, since StorageOperation has
	 * no inherited queries for them.
	 */
	@Override
	public StorageOperation cloneStorageOperation(String executableComponentName, String newName, StorageOperation template)
	{
		// Parameters are read per access type and passed as values() collections. For example, a
		// READ map with two entries and an empty WRITE map give a two-element input collection and
		// an empty output collection. The template itself fills the plugin data position, as it is
		// a PluginDataContainer.
		return new DefaultStorageOperation(executableComponentName, newName, template.getDescription(), template.getDeveloperDescription(), 0L,
				template.getState(), template.getImplementationClass(), template.getClassPath(), template.getClassLoaderUsage(),
				template.getSystemComponent(), template.getGUIContextID(), template.getExecutionControlProperties(),
				template.supportsViewOnly(), template.supportsTestExecution(), template.getIconID(), template.getLicenceInformation(),
				template.getConfigurationDescription(), template.getConfiguration(), template.getTestConfiguration(),
				template.getParameterChangePolicy(), template.getParameters(AccessType.READ).values(),
				template.getParameters(AccessType.WRITE).values(), template.getParameterTemplates(), template.getStaffAssignmentRule(), template,
				template.getUserAttributes());
	}

	/**
	 * Keeps the own values of the template: a value inherited there stays inherited in the copy.
	 */
	@Override
	public StorageActivityTemplateDefinition cloneStorageActivityTemplateDefinition(String executableComponentName, String operationName,
			String newName, StorageActivityTemplateDefinition t)
	{
		// The configuration set name comes from t, the component and operation names from the
		// caller, and the id from UUIDTools.createRandomUUID. supportsViewOnly and
		// supportsTestExecution return primitives that cannot show whether the value is own, so
		// each becomes null when its inherited query is true and is boxed otherwise. A template
		// that inherits view-only support and sets test execution to false yields null and
		// Boolean.FALSE. The revision restarts at 0, and t also serves as the plugin data
		// container.
		return new DefaultStorageActivityTemplateDefinition(executableComponentName, operationName, t.getConfigurationSetName(),
				UUIDTools.createRandomUUID(), newName, t.getDescription(), t.getDeveloperDescription(), 0L, t.getState(),
				t.getImplementationClass(), t.getClassPath(), t.getClassLoaderUsage(), t.getSystemComponent(), t.getGUIContextID(),
				t.getExecutionControlProperties(), t.isSupportsViewOnlyInherited() ? null : Boolean.valueOf(t.supportsViewOnly()),
				t.isSupportsTestExecutionInherited() ? null : Boolean.valueOf(t.supportsTestExecution()), t.getIconID(),
				t.getLicenceInformation(), t.getConfigurationDescription(), t.getConfiguration(), t.getTestConfiguration(),
				t.getParameterChangePolicy(), t.getParameters(AccessType.READ), t.getParameters(AccessType.WRITE), t.getParameterTemplates(),
				t.getStaffAssignmentRule(), t, t.getUserAttributes());
	}
}
