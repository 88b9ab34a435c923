package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This interface provides methods for creating all types of executable entities and {@link ExecutionContext}s.
 * <p>
 * Please note that these objects must only be referenced by objects in this bundle.
 * <p>
 * There are methods to create the entire class hierarchy of executable instances, e.g.
 * {@link ExecutableInstance}s, {@link ExecutableActivityInstance}s, {@link ActivityInstance}s, and so on. Additionally, there are methods to create
 * {@link ExecutionContext}s.
 */
public interface ExecutionFactory {

    /**
     * Creates a new minimal {@link ExecutionContext} in execution mode {@link ProcessConstants.ExecutionMode#LIVE}.
     * 
     * @param agInstance
     *            The agent instance who is associated to this execution context.
     * @param dataContext
     *            The data context.
     * @param affectedRessources
     *            Collection of all resources affected. Example: planning a meeting, all participants belong to this set. Is used for prefetching. Be as
     *            specific as possible here to tackle non-blocking access.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the created {@link ExecutionContext}
     */
    public ExecutionContext getExecutionContext(QualifiedAgent agInstance, DataContainer dataContext, Map<String, Set<String>> affectedRessources,
            Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * Creates a new {@link ExecutionContext} for the given parameters.
     * 
     * @param agInstance
     *            The agent instance who is associated to this execution context.
     * @param process
     *            The process instance it belongs to.
     * @param dataContext
     *            The data context.
     * @param mode
     *            The execution mode.
     * @param allowOnlySandbox
     *            If true, all changes to the process are only done in a sandbox and not in the real instance (recording mode).
     * @param enquiry
     *            A possible {@link Enquiry} that could be attached to the activity execution that is later on known to the activity developers. This can
     *            be used to know who caused the process to run in a given section (e.g. show full debug data), even if the process started it on his
     *            own. Can be null.
     * @param jobSticky
     *            Another optional {@link Enquiry}, is transmitted to all agents that are involved in the execution.
     * @param affectedRessources
     *            Collection of all resources affected. Example: planning a meeting, all participants belong to this set. Is used for prefetching. Be as
     *            specific as possible here to tackle non-blocking access.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the created {@link ExecutionContext}
     */
    public ExecutionContext getExecutionContext(
            QualifiedAgent agInstance,
            ExecutableBusinessProcessInstance process, 
            DataContainer dataContext, 
            ProcessConstants.ExecutionMode mode,
            boolean allowOnlySandbox, 
            Enquiry enquiry, 
            Enquiry jobSticky,
            Map<String, Set<String>> affectedRessources,
            Map<String, PluginData> pluginData, 
            Map<String, String> userAttributes);

    /**
     * Creates a new {@link ExecutionContext} for the given parameters. This requires, that every node of the process instance has an execution mode.
     * 
     * @param agInstance
     *            The agent instance who is associated to this execution context.
     * @param process
     *            The process instance it belongs to.
     * @param dataContext
     *            The data context.
     * @param enquiry
     *            A possible {@link Enquiry} that could be attached to the activity execution that is later on known to the activity developers. This can
     *            be used to know who caused the process to run in a given section (e.g. show full debug data), even if the process started it on his
     *            own. Can be null.
     * @param jobSticky
     *            Another optional {@link Enquiry}, is transmitted to all agents that are involved in the execution.
     * @param affectedRessources
     *            Collection of all resources affected. Example: planning a meeting, all participants belong to this set. Is used for prefetching. Be as
     *            specific as possible here to tackle non-blocking access.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the created {@link ExecutionContext}
     */
    public ExecutionContext getExecutionContext(QualifiedAgent agInstance,
            ExecutableBusinessProcessInstance process, 
            DataContainer dataContext, 
            Enquiry enquiry, 
            Enquiry jobSticky,
            Map<String, Set<String>> affectedRessources,
            Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * Create a new {@link ExecutableInstance} from the given parameters.
     * 
     * @param processInstanceID
     *            The {@link UUID} identifying the {@link ExecutableInstance} to be created.
     * @param templateID
     *            The {@link UUID} of the {@link Template} this {@link ExecutableInstance} is instantiated from.
     * @param processInstanceName
     *            The process instance's name.
     * @param viewOnly
     *            Whether the {@link ExecutableInstance} is in view-only mode.
     * @param relativeLwpTemplateIdentifier
     *            The {@link UUID} of the {@link Template} the {@link ExecutableInstance}'s {@link LightWeightProcessInstance}s values from.
     * @param template
     *            The {@link ExecutableInstance}'s underlying {@link Template} object.
     * @param agent
     *            The {@link QualifiedAgent} responsible for the {@link ExecutableInstance}.
     * @param siblingHomeServer
     *            The {@link QualifiedAgent} representing the sibling home server of the {@link ExecutableInstance}.
     * @param ebpInstanceID
     *            The {@link EBPInstanceReference} object of the {@link ExecutableInstance}.
     * @param preCalculatedHash
     *            precalculated hash from its template.
     * @param nodeStates
     *            a map mapping all {@link ExecutableNode}s to their respective {@link NodeState} in the {@link ExecutableInstance}.
     * @param executionModesTODO
     *            a map mapping all {@link ExecutableNode}s to their respective {@link ExecutionMode} in the {@link ExecutableInstance}.
     * @param executedNodes
     *            a map mapping all {@link ExecutableNode}s to their respective execution count in the {@link ExecutableInstance}.
     * @param activityIDs
     *            All activity IDs, belonging to this instance. Possibly none, if the process instance was never started.
     * @param agentInstances
     *            All agents assigned to this instance. Possibly none, if the instance was never started.
     * @param accessRights
     *            A map which defines the access rights of every data element.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the generated {@link ExecutableInstance}.
     */
    @Deprecated
    public ExecutableInstance createExecutableInstance(UUID processInstanceID,
            UUID templateID, String processInstanceName,
            boolean viewOnly, UUID relativeLwpTemplateIdentifier,
            Template template, QualifiedAgent agent, QualifiedAgent siblingHomeServer, EBPInstanceReference ebpInstanceID, long preCalculatedHash,
            Map<Integer, ProcessConstants.NodeState> nodeStates, Map<Integer, ProcessConstants.ExecutionMode> executionModesTODO, Map<Integer, Integer> executedNodes,
            Map<Integer, List<UUID>> activityIDs, Map<Integer, QualifiedAgent> agentInstances,
            Map<String, Set<String>> accessRights, Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * Create a new {@link ExecutableInstance} from the given parameters.
     * 
     * @param processInstanceID
     *            The {@link UUID} identifying the {@link ExecutableInstance} to be created.
     * @param templateID
     *            The {@link UUID} of the {@link Template} this {@link ExecutableInstance} is instantiated from.
     * @param processInstanceName
     *            The process instance's name.
     * @param viewOnly
     *            Whether the {@link ExecutableInstance} is in view-only mode.
     * @param relativeLwpTemplateIdentifier
     *            The {@link UUID} of the {@link Template} the {@link ExecutableInstance}'s {@link LightWeightProcessInstance}s values from.
     * @param template
     *            The {@link ExecutableInstance}'s underlying {@link Template} object.
     * @param agent
     *            The {@link QualifiedAgent} responsible for the {@link ExecutableInstance}.
     * @param siblingHomeServer
     *            The {@link QualifiedAgent} representing the sibling home server of the {@link ExecutableInstance}.
     * @param ebpInstanceID
     *            The {@link EBPInstanceReference} object of the {@link ExecutableInstance}.
     * @param preCalculatedHash
     *            precalculated hash from its template.
     * @param nodeStates
     *            a map mapping all {@link ExecutableNode}s to their respective {@link NodeState} in the {@link ExecutableInstance}.
     * @param executionModesTODO
     *            a map mapping all {@link ExecutableNode}s to their respective {@link ExecutionMode} in the {@link ExecutableInstance}.
     * @param executedNodes
     *            a map mapping all {@link ExecutableNode}s to their respective execution count in the {@link ExecutableInstance}.
     * @param activityIDs
     *            All activity IDs, belonging to this instance.
     * @param agentInstances
     *            All agents assigned to this instance. Possibly none, if the instance was never started.
     * @param accessRights
     *            A map which defines the access rights of every data element.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the generated {@link ExecutableInstance}.
     */
    public ExecutableInstance createExecutableInstanceLwpIts(UUID processInstanceID,
            UUID templateID, String processInstanceName,
            boolean viewOnly, UUID relativeLwpTemplateIdentifier,
            Template template, QualifiedAgent agent, QualifiedAgent siblingHomeServer, EBPInstanceReference ebpInstanceID, long preCalculatedHash,
            Map<Integer, ProcessConstants.NodeState> nodeStates, Map<Integer, ProcessConstants.ExecutionMode> executionModesTODO, Map<Integer, Integer> executedNodes,
            Map<Integer, Map<Integer, List<UUID>>> activityIDs, Map<Integer, QualifiedAgent> agentInstances,
            Map<String, Set<String>> accessRights, Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * 
     * @param processInstanceID
     *            The {@link UUID} identifying the {@link ExecutableInstance} to be created.
     * @param templateID
     *            The {@link UUID} of the {@link Template} this {@link ExecutableInstance} is instantiated from.
     * @param processInstanceName
     *            The process instance's name.
     * @param viewOnly
     *            Whether the {@link ExecutableInstance} is in view-only mode.
     * @param relativeLwpTemplateIdentifier
     *            The {@link UUID} of the {@link Template} the {@link ExecutableInstance}'s {@link LightWeightProcessInstance}s values from.
     * @param template
     *            The {@link ExecutableInstance}'s underlying {@link Template} object.
     * @param agent
     *            The {@link QualifiedAgent} responsible for the {@link ExecutableInstance}.
     * @param siblingHomeServer
     *            The {@link QualifiedAgent} representing the sibling home server of the {@link ExecutableInstance}.
     * @param ebpInstanceReference
     *            The {@link EBPInstanceReference} object of the {@link ExecutableInstance}.
     * @param preCalculatedHash
     *            precalculated hash from its template.
     * @param nodeStates
     *            a map mapping all {@link ExecutableNode}s to their respective {@link NodeState} in the {@link ExecutableInstance}.
     * @param executionModes
     *            a map mapping all {@link ExecutableNode}s to their respective {@link ExecutionMode} in the {@link ExecutableInstance}.
     * @param executedNodes
     *            a map mapping all {@link ExecutableNode}s to their respective execution count in the {@link ExecutableInstance}.
     * @param activityIDs
     *            All activity IDs, belonging to this instance.
     * @param agentInstances
     *            All agents assigned to this instance. Possibly none, if the instance was never started.
     * @param enquiries
     *            All {@link Enquiry}s attached to the {@link ExecutableInstance} and valid for the {@link ExecutableInstance}, in order to be passed into
     *            the {@link ExecutionContext}. Cannot be null.
     * @param enquiryByNode
     *            All {@link Enquiry}s that are attached directly to nodes of the {@link ExecutableInstance}, in order to be passed into the
     *            {@link ExecutionContext}. Cannot be null.
     * @param linkedProcessTemplates
     *            The {@link URI}s that are requested by the {@link ExecutableInstance}.
     * @param nodeLinkedProcessTemplates
     *            A {@link Map} that maps {@link ExecutableNode}s to the {@link URI}s they require.
     * @param accessRights
     *            A map which defines the access rights of every data element.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the generated {@link ExecutableInstance}.
     */
    @Deprecated
    public ExecutableInstance createExecutableInstance(UUID processInstanceID,
            UUID templateID, String processInstanceName,
            boolean viewOnly, UUID relativeLwpTemplateIdentifier,
            Template template, QualifiedAgent agent, QualifiedAgent siblingHomeServer, EBPInstanceReference ebpInstanceReference, long preCalculatedHash,
            Map<Integer, ProcessConstants.NodeState> nodeStates, Map<Integer, ProcessConstants.ExecutionMode> executionModes, Map<Integer, Integer> executedNodes,
            Map<Integer, List<UUID>> activityIDs, Map<Integer, QualifiedAgent> agentInstances, Map<Integer, List<Enquiry>> enquiries,
            Map<Integer, Enquiry> enquiryByNode, URI[] linkedProcessTemplates, Map<Integer, URI[]> nodeLinkedProcessTemplates,
            Map<String, Set<String>> accessRights, Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * 
     * @param processInstanceID
     *            The {@link UUID} identifying the {@link ExecutableInstance} to be created.
     * @param templateID
     *            The {@link UUID} of the {@link Template} this {@link ExecutableInstance} is instantiated from.
     * @param processInstanceName
     *            The process instance's name.
     * @param viewOnly
     *            Whether the {@link ExecutableInstance} is in view-only mode.
     * @param relativeLwpTemplateIdentifier
     *            The {@link UUID} of the {@link Template} the {@link ExecutableInstance}'s {@link LightWeightProcessInstance}s values from.
     * @param template
     *            The {@link ExecutableInstance}'s underlying {@link Template} object.
     * @param agent
     *            The {@link QualifiedAgent} responsible for the {@link ExecutableInstance}.
     * @param siblingHomeServer
     *            The {@link QualifiedAgent} representing the sibling home server of the {@link ExecutableInstance}.
     * @param ebpInstanceReference
     *            The {@link EBPInstanceReference} object of the {@link ExecutableInstance}.
     * @param preCalculatedHash
     *            precalculated hash from its template.
     * @param nodeStates
     *            a map mapping all {@link ExecutableNode}s to their respective {@link NodeState} in the {@link ExecutableInstance}.
     * @param executionModes
     *            a map mapping all {@link ExecutableNode}s to their respective {@link ExecutionMode} in the {@link ExecutableInstance}.
     * @param executedNodes
     *            a map mapping all {@link ExecutableNode}s to their respective execution count in the {@link ExecutableInstance}.
     * @param activityIDs
     *            All activity IDs, belonging to this instance.
     * @param agentInstances
     *            All agents assigned to this instance. Possibly none, if the instance was never started.
     * @param enquiries
     *            All {@link Enquiry}s attached to the {@link ExecutableInstance} and valid for the {@link ExecutableInstance}, in order to be passed into
     *            the {@link ExecutionContext}. Cannot be null.
     * @param enquiryByNode
     *            All {@link Enquiry}s that are attached directly to nodes of the {@link ExecutableInstance}, in order to be passed into the
     *            {@link ExecutionContext}. Cannot be null.
     * @param linkedProcessTemplates
     *            The {@link URI}s that are requested by the {@link ExecutableInstance}.
     * @param nodeLinkedProcessTemplates
     *            A {@link Map} that maps {@link ExecutableNode}s to the {@link URI}s they require.
     * @param accessRights
     *            A map which defines the access rights of every data element.
     * @param pluginData
     *            Additional plug in data, can be empty.
     * @param userAttributes
     *            The userAttributes, may be null.
     * @return the generated {@link ExecutableInstance}.
     */
    public ExecutableInstance createExecutableInstanceLwpIts(UUID processInstanceID,
            UUID templateID, String processInstanceName,
            boolean viewOnly, UUID relativeLwpTemplateIdentifier,
            Template template, QualifiedAgent agent, QualifiedAgent siblingHomeServer, EBPInstanceReference ebpInstanceReference, long preCalculatedHash,
            Map<Integer, ProcessConstants.NodeState> nodeStates, Map<Integer, ProcessConstants.ExecutionMode> executionModes, Map<Integer, Integer> executedNodes,
            Map<Integer, Map<Integer, List<UUID>>> activityIDs, Map<Integer, QualifiedAgent> agentInstances, Map<Integer, List<Enquiry>> enquiries,
            Map<Integer, Enquiry> enquiryByNode, URI[] linkedProcessTemplates, Map<Integer, URI[]> nodeLinkedProcessTemplates,
            Map<String, Set<String>> accessRights, Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * Creates a new minimal {@link ExecutableInstance}.
     * 
     * @param processInstanceID
     *            The {@link UUID} identifying the {@link ExecutableInstance} to be created.
     * @param templateID
     *            The {@link UUID} of the {@link Template} this {@link ExecutableInstance} is instantiated from.
     * @param processInstanceName
     *            The process instance's name.
     * @param relativeLwpTemplateIdentifier
     *            The {@link UUID} of the {@link Template} the {@link ExecutableInstance}'s {@link LightWeightProcessInstance}s values from.
     * @param template
     *            The {@link ExecutableInstance}'s underlying {@link Template} object.
     * @param responsibleAgent
     *            The {@link QualifiedAgent} responsible for the {@link ExecutableInstance}.
     * @param siblingHomeServer
     *            The {@link QualifiedAgent} representing the sibling home server of the {@link ExecutableInstance}.
     * @param ebpInstanceID
     *            The {@link EBPInstanceReference} object of the {@link ExecutableInstance}.
     * @param preCalculatedHash
     *            precalculated hash from its template.
     * @return the generated {@link ExecutableInstance}.
     */
    public ExecutableInstance createExecutableInstance(UUID processInstanceID, UUID templateID, String processInstanceName,
            UUID relativeLwpTemplateIdentifier, Template template, QualifiedAgent responsibleAgent, QualifiedAgent siblingHomeServer,
            EBPInstanceReference ebpInstanceID, long preCalculatedHash);

    /**
     * Create a minimal {@link ExecutableInstance} from the given Process Instance Semantic Object. So, a copy of the Process Instance is created without any
     * additional information, e.g. node states, access rights, etc. are lost. This includes all parameters of the Semantic Object. If an ExecutableInstance
     * was ever persisted before, this {@link ExecutableInstance} is also set as parent object.
     * 
     * @param instance
     *            The Process Instance Semantic Object to copy from.
     * @return the generated {@link ExecutableInstance}.
     */
    public ExecutableInstance createExecutableInstance(Instance instance);

    /**
     * Create a minimal {@link ExecutableInstance} from the given Process Instance Semantic Object and overrides the parent object with the given
     * ExecutableInstance. This is a method to be used for detached external processes in order that the parent is always on the same server hosting the
     * parent. If you do not know what this means just use {@link #createExecutableInstance(Instance)}.
     * 
     * @param instance
     *            The Process Instance Semantic Object to copy from.
     * @param definedParentToSet
     *            the parent process instance to set.
     * @return the generated {@link ExecutableInstance}.
     */
    public ExecutableInstance createExecutableInstance(Instance instance, ExecutableInstance definedParentToSet);

    /**
     * Creates a new {@link ActivityInstance}.
     * 
     * @param id
     *            The {@link UUID} identifying the {@link ActivityInstance} to be created.
     * @param processType
     *            The process type the {@link ActivityInstance} belongs to.
     * @param processTemplateVersion
     *            The version identifier for the process type the {@link ActivityInstance} belongs to.
     * @param processTemplateName
     *            The process template name the {@link ActivityInstance} belongs to.
     * @param processInstanceName
     *            The process instance name the {@link ActivityInstance} belongs to.
     * @param executableComponentName
     *            The name of the {@link ExecutableComponent} the {@link ActivityInstance} is instantiated from.
     * @param operationName
     *            The name of the {@link Operation} the {@link ActivityInstance}'s {@link ActivityModel} is contained in.
     * @param configurationName
     *            The name of the ConfigurationSet the {@link ActivityInstance} is configured with.
     * @param activityName
     *            The name of the {@link ActivityModel} the {@link ActivityInstance} is instantiated from.
     * @param name
     *            The {@link ActivityInstance}'s display name (usually the same as the {@link ActivityModel}'s).
     * @param description
     *            The {@link ActivityInstance}'s description (usually the same as the {@link ActivityModel}'s).
     * @param implementationClass
     *            The {@link ActivityInstance}'s implementation class (usually the same as the {@link ActivityModel}'s).
     * @param separatedTypeSpecificClassPaths
     *            The ClassPaths the {@link ActivityModel} defines.
     * @param classLoaderUsage
     *            The {@link ClassLoaderUsage} the {@link ActivityModel} uses.
     * @param systemComponentSignature
     *            The signature of the system component - to be validated before trying to use a signature.
     * @param guiContextID
     *            The GuiContextID of the {@link ActivityModel}.
     * @param executionControlProperties
     *            The {@link ExecutionControlProperties} used when executing this activity.
     * @param supportsViewOnly
     *            Whether the {@link ActivityInstance} supports view-only mode.
     * @param iconId
     *            The ID of the {@link ActivityModel}'s icon (null if not explicitly defined by the user).
     * @param locallyChangedAttributes
     *            The mapping describing which attributes have been changed on the Instance level.
     * @param configurationParameters
     *            The parameters the {@link ActivityInstance} gets from its ConfigurationSet.
     * @param inputParameters
     *            The {@link ActivityInstance}'s input parameters.
     * @param outputParameters
     *            The {@link ActivityInstance}'s output parameters.
     * @param attachedDataContext
     *            The {@link ActivityInstance}'s attached {@link DataContainer}. It contains all parameters the attached {@link ActivityInstance} knows.
     * @param groupName
     *            The {@link ActivityInstance}'s activity group.
     * @param groupExecutionContext
     *            The {@link ActivityInstance}'s groupExecutionContext.
     * @param pluginData
     *            A {@link PluginDataContainer} for custom plugin data.
     * @param userDefinedProperties
     *            The userAttributes, may be null.
     * 
     * @return the generated {@link ActivityInstance}.
     */
    public ActivityInstance createActivityInstance(UUID id, String processType, String processTemplateVersion, String processTemplateName,
            String processInstanceName, String executableComponentName, String operationName, String configurationName, String activityName, String name,
            String description, String implementationClass, Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedTypeSpecificClassPaths,
            ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
            ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, UUID iconId,
            Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> locallyChangedAttributes,
            ActivityConfiguration configurationParameters, Set<ProcessModelParameter> inputParameters,
            Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext,
            String groupName, String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userDefinedProperties);

    /**
     * Creates a new {@link DecisionActivityInstance} from an existing {@link ActivityInstance}.
     * 
     * @param activity
     *            The existing {@link ActivityInstance}.
     * @param decisionParameter
     *            The Parameter on which the decision is based.
     * @param decisionStatements
     *            All Possible Paths.
     * @return the generated {@link DecisionActivityInstance}.
     */
    public DecisionActivityInstance createDecisionActivityInstance(ActivityInstance activity, ProcessModelParameter decisionParameter,
            Collection<DecisionStatement> decisionStatements);

    /**
     * Creates a new specialized version of the {@link LightWeightProcessInstance}.
     * 
     * @param instanceID
     *            The value for {@link LightWeightProcessInstance#getInstanceID()}.
     * @param processType
     *            The value for {@link LightWeightProcessInstance#getProcessType()}.
     * @param processTemplateVersion
     *            The value for {@link LightWeightProcessInstance#getProcessTemplateVersion()}.
     * @param processTemplateName
     *            The value for {@link LightWeightProcessInstance#getProcessTemplateName()}.
     * @param processInstanceName
     *            The value for {@link LightWeightProcessInstance#getProcessInstanceName()}.
     * @param name
     *            The value for {@link LightWeightProcessInstance#getName()}.
     * @param description
     *            The value for {@link LightWeightProcessInstance#getDescription()}.
     * @param associatedTemplateID
     *            The value for {@link LightWeightProcessInstance#getAssociatedTemplateID()}.
     * @param executionControlProperties
     *            The value for {@link LightWeightProcessInstance#getExecutionControlProperties()}.
     * @param configurationParameters
     *            The configurationParameters depending on the given configuration-level.
     * @param inputParameters
     *            The value for {@link LightWeightProcessInstance#getInputParameters()}.
     * @param outputParameters
     *            The value for {@link LightWeightProcessInstance#getOutputParameters()}.
     * @param attachedDataContext
     *            The value for {@link LightWeightProcessInstance#getAttachedDataContext()}.
     * @param groupName
     *            The value for {@link LightWeightProcessInstance#getGroupName()}.
     * @param groupExecutionContext
     *            The value for {@link LightWeightProcessInstance#getGroupExecutionContext()}.
     * @param processParameters
     *            The value for {@link LightWeightProcessInstance#getProcessParameters()}.
     * @param userDefinedProperties
     *            The userAttributes, may be null.
     * @param viewOnly
     *            Whether this instance is used in the UML simulator and therefore should not store execution history entries.
     * @param autoStart
     *            Whether the {@link LightWeightProcessInstance} is started automatically upon creation. Must be {@code true} if the instance is viewOnly.
     * @return the created {@link LightWeightProcessInstance}.
     */
    public LightWeightProcessInstance createLightWeightProcessInstance(UUID instanceID, String processType, String processTemplateVersion,
            String processTemplateName, String processInstanceName, String name, String description, UUID associatedTemplateID,
            ExecutionControlProperties executionControlProperties, Configuration configurationParameters, Set<ProcessModelParameter> inputParameters,
            Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
            String groupExecutionContext, PluginDataContainer processParameters, Map<String, String> userDefinedProperties, boolean viewOnly,
            boolean autoStart);

    /**
     * Creates a new specialized version of the {@link ExecutableBusinessProcessInstance}.
     * 
     * @param instanceID
     *            The value for {@link ExecutableBusinessProcessInstance#getInstanceID()}.
     * @param processType
     *            The value for {@link ExecutableBusinessProcessInstance#getProcessType()}.
     * @param processTemplateVersion
     *            The value for {@link ExecutableBusinessProcessInstance#getProcessTemplateVersion()}.
     * @param processTemplateName
     *            The value for {@link ExecutableBusinessProcessInstance#getProcessTemplateName()}.
     * @param processInstanceName
     *            The value for {@link ExecutableBusinessProcessInstance#getProcessInstanceName()}.
     * @param name
     *            The value for {@link ExecutableBusinessProcessInstance#getName()}.
     * @param description
     *            The value for {@link ExecutableBusinessProcessInstance#getDescription()}.
     * @param associatedTemplateID
     *            The value for {@link ExecutableBusinessProcessInstance#getAssociatedTemplateID()}.
     * @param executionControlProperties
     *            The value for {@link ExecutableBusinessProcessInstance#getExecutionControlProperties()}.
     * @param configurationParameters
     *            The configurationParameters depending on the given configuration-level.
     * @param inputParameters
     *            The value for {@link ExecutableBusinessProcessInstance#getInputParameters()}.
     * @param outputParameters
     *            The value for {@link ExecutableBusinessProcessInstance#getOutputParameters()}.
     * @param attachedDataContext
     *            The value for {@link ExecutableBusinessProcessInstance#getAttachedDataContext()}.
     * @param groupName
     *            The value for {@link ExecutableBusinessProcessInstance#getGroupName()}.
     * @param groupExecutionContext
     *            The value for {@link ExecutableBusinessProcessInstance#getGroupExecutionContext()}.
     * @param processParameters
     *            The value for {@link ExecutableBusinessProcessInstance#getProcessParameters()}.
     * @param userDefinedProperties
     *            The userAttributes, may be null.
     * @return the created {@link ExecutableBusinessProcessInstance}.
     */
    public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID instanceID, String processType, String processTemplateVersion,
            String processTemplateName, String processInstanceName, String name, String description, UUID associatedTemplateID,
            ExecutionControlProperties executionControlProperties, Configuration configurationParameters, Set<ProcessModelParameter> inputParameters,
            Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
            String groupExecutionContext, PluginDataContainer processParameters, Map<String, String> userDefinedProperties);

    /**
     * Takes the same leading arguments as the overload above, plus a map of PluginData by name
     * before the user attributes. The two overloads differ in arity, so a call never resolves
     * ambiguously between them.
     */
    public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID instanceID, String processType, String processTemplateVersion,
            String processTemplateName, String processInstanceName, String name, String description, UUID associatedTemplateID,
            ExecutionControlProperties executionControlProperties, Configuration configurationParameters, Set<ProcessModelParameter> inputParameters,
            Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
            String groupExecutionContext, PluginDataContainer processParameters, Map<String, PluginData> parameterDataContainer,
            Map<String, String> userAttributes);

    /**
     * Creates a new {@link ParameterDataContext}.
     * 
     * @param dataTypes
     *            A map mapping all contained entity names to their respective {@link AdeptDataType}s in the {@link ParameterDataContext}.
     * @param dataValues
     *            A map mapping all contained entity names to their - possibly {@code null} - Java Object values in the {@link ParameterDataContext}.
     * @return the generated {@link ParameterDataContext}.
     */
    public ParameterDataContext createParameterDataContext(Map<String, ProcessConstants.AdeptDataType> dataTypes, Map<String, Serializable> dataValues);

    /**
     * Creates a parameter data context with plug-in data and user attributes.
     *
     * @param logger (optional) the logger of the context
     */
    public ParameterDataContext createParameterDataContext(Map<String, ProcessConstants.AdeptDataType> dataTypes, Map<String, Serializable> dataValues,
            Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes, java.util.logging.Logger logger);

    /**
     * Creates the context of a node of the instance with the given ID.
     */
    public ProcessNodeContext createProcessNodeContext(UUID instanceId, int nodeId, Integer nodeIteration, ParameterDataContext pdc,
            Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * Creates the context of a node of the given instance.
     */
    public ProcessNodeContext createProcessNodeContext(Instance instance, int nodeId, Integer nodeIteration, ParameterDataContext pdc,
            Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes);

    /**
     * Creates an Enquiry with all mandatory fields set. The rest is null.
     * 
     * @param enquiredBy
     *            The one responsible for this Enquiry.
     * @param additionalInfoFor
     *            All servers that should receive this Enquiry in case an activity throws an Exception.
     * @param text
     *            The help text to be displayed.
     * @return An enquiry with the mentioned parameters set. Do not store a reference to the Enquiry more than needed as this may break the caching.
     */
    public Enquiry createEnquiry(QualifiedAgent enquiredBy, Set<QualifiedAgent> additionalInfoFor, String text);

    /**
     * Creates an Enquiry for which the user can directly specify the answer. All fields will be set properly here.
     * 
     * @param enquiredBy
     *            The one responsible for this Enquiry.
     * @param additionalInfoFor
     *            All servers that should receive this Enquiry in case an activity throws an Exception.
     * @param text
     *            The help text to be displayed.
     * @param answer
     *            The answer directly given in this Enquiry. May be null.
     * @param answeredBy
     *            The one answering, should be the user. May be null.
     * @return An enquiry with the mentioned parameters set. Do not store a reference to the Enquiry more than needed as this may break the caching.
     */
    public Enquiry createEnquiry(QualifiedAgent enquiredBy, Set<QualifiedAgent> additionalInfoFor, String text, String answer,
            QualifiedAgent answeredBy);

    /**
     * Creates an instance of a configurationparameter wrapper using the default implementation. If an error appears, a {@link NullPointerException} will
     * be thrown.
     * 
     * @param cfg
     *            The ConfigurationParameters to be wrapped. Must not be {@code null} for default.
     * @param source
     *            The source of the configuration. If it has no value, "Unspecified" will be set.
     * @return A wrapped version of the ConfigurationParameters as wrapper, using the default implementation.
     */
    public Configuration createConfigurationWrapper(org.apache.commons.configuration2.Configuration cfg, String source);

    /**
     * Creates an instance of a merging configuration wrapper using the default implementation. If an error appears, a {@link NullPointerException} will be
     * thrown.
     * 
     * @param parent
     *            The parent configuration
     * @return A wrapped version of the ConfigurationParameters as merged configuration, using the default implementation.
     */
    public MergingConfiguration createMergingConfiguration(Configuration parent);

    /**
     * Creates an instance of a configurationparameter wrapper using the default implementation. If an error appears, a {@link NullPointerException} will
     * be thrown.
     * 
     * @param configuration
     *            The ConfigurationParameters to be wrapped. Must not be {@code null}.
     * @return A wrapped version of the ConfigurationParameters as wrapper, using the default implementation.
     */
    public ActivityConfiguration createActivityConfiguration(Configuration configuration);


    /**
     * Creates an empty {@link ParameterDataContext}.
     */
    public ParameterDataContext createEmptyParameterDataContext();

    public de.bellero.adept2.model.monitor.TemplTreeDataElement createTemplTreeDataElement(de.bellero.adept2.model.processmodel.DataElement de,
            java.util.List<Integer> templHierPath);

    public de.bellero.adept2.model.monitor.TemplTreeDataElement createTemplTreeDataElement(int id, String name, java.util.List<Integer> templHierPath,
            Map<ProcessConstants.AdeptDataType, java.util.Collection<java.util.UUID>> templates, Map<java.util.UUID, String> udtNames,
            Map<java.util.UUID, java.util.UUID> identifiers, boolean typesConsidered);

    public de.bellero.adept2.model.monitor.InstanceDataValues createInstanceDataValues(de.bellero.adept2.model.processmodel.InstanceReference rootInstance,
            java.util.logging.Logger logger);
}
