/*
 * Implements the execution factory by building the default implementations of execution contexts,
 * executable process instances, activity and decision activity instances, light-weight and
 * top-level process instances, parameter and node contexts, enquiries, configurations and monitor
 * data elements. Most methods pass their arguments straight to a constructor. The exceptions
 * rebuild executable instances from per-node maps or from an existing Instance, drop virtual
 * parameters from activity instances, and merge extra plugin data into top-level instances.
 * Shorter overloads feed into fuller ones, and every method that returns an ExecutableInstance
 * ends with clearChangedProperties after its last setter. The factory has no fields, so calls
 * share no state.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationWrapper;
import de.bellero.adept2.model.common.defaultimplementation.DefaultMergingConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * The default execution model factory.<br>
 * Can create new {@link DefaultExecutableInstance}s and {@link DefaultActivityInstance}s.
 */
public class DefaultExecutionFactory implements ExecutionFactory {

  /**
   * Creates the factory using parameterless constructors.
   */
  public DefaultExecutionFactory() {
    super();
  }

  /**
   * Creates the factory using parameterless constructors, configuration ignored.
   */
  public DefaultExecutionFactory(Configuration configuration) {
    // The configuration argument is neither stored nor read; delegating to this() makes both
    // constructors yield identical factories.
    this();
  }

  @Override
  public ExecutionContext getExecutionContext(QualifiedAgent supervisor, DataContainer dc,
      Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {
    // Matches the eight-argument overload below, so the context gets no process instance, enquiry
    // or reply, and ends up in PRODUCTION mode with resume false.
    return this.getExecutionContext(supervisor, null, dc, null, null, supportedPlugins, pluginData, userAttributes);
  }

  @Override
  public ExecutionContext getExecutionContext(QualifiedAgent supervisor, ExecutableBusinessProcessInstance ebp,
      DataContainer dc, ProcessConstants.ExecutionMode mode, boolean resume, Enquiry enquiry, Enquiry reply,
      Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {
    // Passes every argument through unchanged; this is the only overload that lets callers pick
    // the execution mode and the resume flag.
    return new DefaultExecutionContext(supervisor, ebp, dc, mode, resume, enquiry, reply, supportedPlugins, pluginData,
        userAttributes);
  }

  @Override
  public ExecutionContext getExecutionContext(QualifiedAgent supervisor, ExecutableBusinessProcessInstance ebp,
      DataContainer dc, Enquiry enquiry, Enquiry reply, Map<String, Set<String>> supportedPlugins,
      Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {
    // Fixes the mode to PRODUCTION and resume to false, which makes it the non-resuming production
    // form of the overload above.
    return new DefaultExecutionContext(supervisor, ebp, dc, ProcessConstants.ExecutionMode.PRODUCTION, false, enquiry,
        reply, supportedPlugins, pluginData, userAttributes);
  }

  /**
   * Builds an instance with the basic constructor and then replays the per-node maps through
   * setters. nodeStates, nodeIterations, executionModes, mapNewLWPId and nodePerformingAgents are
   * iterated without null checks, so each must be non-null, though an empty map simply sets
   * nothing. supportedPlugins may be null; when it is not, each listed plugin id is added only if
   * pluginData has an entry for it, and ids without one are skipped.
   */
  @Deprecated
  @Override
  public ExecutableInstance createExecutableInstance(UUID ebpInstanceID, UUID logID, String name, boolean modified,
      UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
      EBPInstanceReference parentInstanceRef, long creationTime, Map<Integer, NodeState> nodeStates,
      Map<Integer, ExecutionMode> executionModes, Map<Integer, Integer> nodeIterations,
      Map<Integer, List<UUID>> mapNewLWPId, Map<Integer, QualifiedAgent> nodePerformingAgents,
      Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {
    DefaultExecutableInstance ret = new DefaultExecutableInstance(ebpInstanceID, logID, name, baseTemplateID, template,
        supervisorAgent, initiatorAgent, parentInstanceRef, creationTime);

    // The flag is set explicitly because the basic constructor used above takes no modified
    // argument.
    ret.setModified(modified);

    // Set node states
    for (Map.Entry<Integer, NodeState> entry : nodeStates.entrySet())
      ret.setNodeState(entry.getKey(), entry.getValue());

    // Iteration counts are applied per node id; a node missing from this map gets no
    // setNodeIteration call, so it keeps whatever the constructor gave it.
    for (Map.Entry<Integer, Integer> entry : nodeIterations.entrySet())
      ret.setNodeIteration(entry.getKey(), entry.getValue());

    // Set execution modes
    for (Map.Entry<Integer, ExecutionMode> entry : executionModes.entrySet())
      ret.setExecutionMode(entry.getKey(), entry.getValue());

    // Set lwp instance ids
    for (Map.Entry<Integer, List<UUID>> entry : mapNewLWPId.entrySet())
      ret.setNodeLWPInstanceID(entry.getKey(), entry.getValue());

    // Set performing agents
    for (Map.Entry<Integer, QualifiedAgent> entry : nodePerformingAgents.entrySet())
      ret.setNodeAgent(entry.getKey(), entry.getValue());

    // plugin data
    if (supportedPlugins != null)
      for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet())
        for (String pluginID : pdcEntry.getValue())
          if (pluginData.containsKey(pluginID))
            ret.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));

    // user attributes
    ret.setUserAttributes(userAttributes);

    // Called after every setter in this method, so anything those setters recorded as changed is
    // cleared before the instance is returned; a setter added below this line would escape the
    // reset.
    ret.clearChangedProperties();
    return ret;
  }

  /**
   * Same replay as the deprecated overload above, except that light-weight instance ids come as
   * node id to iteration to id list, so ids of several iterations of one node can be restored.
   * Unlike the other per-node maps, mapNewLWPId may be null or empty, and a null inner map for a
   * node is skipped.
   */
  @Override
  public ExecutableInstance createExecutableInstanceLwpIts(UUID ebpInstanceId, UUID logId, String name,
      boolean modified, UUID baseTemplateId, Template template, QualifiedAgent supervisorAgent,
      QualifiedAgent initiatorAgent, EBPInstanceReference parentInstanceRef, long creationTime,
      Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
      Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> mapNewLWPId,
      Map<Integer, QualifiedAgent> nodePerformingAgents, Map<String, Set<String>> supportedPlugins,
      Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {
    DefaultExecutableInstance ret = new DefaultExecutableInstance(ebpInstanceId, logId, name, baseTemplateId, template,
        supervisorAgent, initiatorAgent, parentInstanceRef, creationTime);

    ret.setModified(modified);

    // Set node states
    for (Map.Entry<Integer, NodeState> entry : nodeStates.entrySet())
      ret.setNodeState(entry.getKey(), entry.getValue());

    for (Map.Entry<Integer, Integer> entry : nodeIterations.entrySet())
      ret.setNodeIteration(entry.getKey(), entry.getValue());

    // Set execution modes
    for (Map.Entry<Integer, ExecutionMode> entry : executionModes.entrySet())
      ret.setExecutionMode(entry.getKey(), entry.getValue());

    // Set lwp instance ids
    if (null != mapNewLWPId && 0 < mapNewLWPId.size()) {
      // Outer key is the node id; the inner map holds one id list per iteration of that node.
      for (Map.Entry<Integer, Map<Integer, List<UUID>>> entry : mapNewLWPId.entrySet()) {
        if (null != entry.getValue()) {
          for (Map.Entry<Integer, List<UUID>> lwpIdsEntry : entry.getValue().entrySet()) {
            // Example: {3 -> {0 -> [a], 1 -> [b, c]}} gives two calls, (3, 0, [a]) and (3, 1, [b,
            // c]).
            ret.setNodeLWPInstanceID(entry.getKey(), lwpIdsEntry.getKey(), lwpIdsEntry.getValue());
          }
        }
      }
    }

    // Set performing agents
    for (Map.Entry<Integer, QualifiedAgent> entry : nodePerformingAgents.entrySet())
      ret.setNodeAgent(entry.getKey(), entry.getValue());

    // plugin data
    if (supportedPlugins != null)
      for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet())
        for (String pluginID : pdcEntry.getValue())
          if (pluginData.containsKey(pluginID))
            ret.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));

    // user attributes
    ret.setUserAttributes(userAttributes);

    // Must stay after every setter above so the returned instance starts with nothing recorded as
    // changed.
    ret.clearChangedProperties();
    return ret;
  }

  /**
   * Converts the flat node-to-ids map into the nested node-to-iteration-to-ids form and delegates
   * to the full overload below. The ids of each node are filed under that node's current
   * iteration, taken from nodeIterations, or 0 when the node has no entry there. Only nodes of the
   * template are visited, so ids stored under a node id the template lacks are dropped.
   */
  @Deprecated
  @Override
  public ExecutableInstance createExecutableInstance(UUID ebpInstanceID, UUID logID, String name, boolean modified,
      UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
      EBPInstanceReference parentInstanceRef, long creationTime, Map<Integer, NodeState> nodeStates,
      Map<Integer, ExecutionMode> executionModes, Map<Integer, Integer> nodeIterations,
      Map<Integer, List<UUID>> lwpInstanceIDs, Map<Integer, QualifiedAgent> nodePerformingAgents,
      Map<Integer, List<Enquiry>> currentEnquiries, Map<Integer, Enquiry> repliedEnquiries,
      URI[] instanceTerminationCallbackURIs, Map<Integer, URI[]> runtimeManagerURIs,
      Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {

    // template must be non-null; its node set decides which light-weight ids survive the
    // conversion.
    Set<Node> allNodes = template.getNodes();
    // Transform lwpInstIds-structure
    Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>(
        allNodes.size());
    // Worked example: nodeIterations {5 -> 2} and lwpInstanceIDs {5 -> [a, b], 7 -> [c]} with
    // template nodes 5 and 7 give {5 -> {2 -> [a, b]}, 7 -> {0 -> [c]}}.
    for (Node node : allNodes) {
      int nodeId = node.getID();
      int iteration;
      // A node without a recorded iteration is treated as being in iteration 0.
      if (nodeIterations.containsKey(nodeId))
        iteration = nodeIterations.get(nodeId);
      else
        iteration = 0;

      List<UUID> currIt = lwpInstanceIDs.get(nodeId);
      // Nodes without light-weight ids get no entry at all, rather than an empty inner map.
      if (null != currIt) {
        Map<Integer, List<UUID>> itMap = nodeLwpInstIds.get(nodeId);
        if (null == itMap) {
          // The iteration value is used as the initial capacity; HashMap rejects a negative
          // capacity, so iterations must not be negative here.
          itMap = new HashMap<Integer, List<UUID>>(iteration);
          nodeLwpInstIds.put(nodeId, itMap);
        }
        // Only the current iteration receives the ids, because the flat input has a single list
        // per node.
        itMap.put(iteration, currIt);
      }
    }
    // The converted map goes in place of the flat one; all other arguments are passed on
    // unchanged.
    return this.createExecutableInstanceLwpIts(ebpInstanceID, logID, name, modified, baseTemplateID, template,
        supervisorAgent, initiatorAgent, parentInstanceRef, creationTime, nodeStates, executionModes, nodeIterations,
        nodeLwpInstIds, nodePerformingAgents, currentEnquiries, repliedEnquiries, instanceTerminationCallbackURIs,
        runtimeManagerURIs, supportedPlugins, pluginData, userAttributes);
  }

  /**
   * Hands every value, including enquiries, termination callback URIs and runtime manager URIs, to
   * the full DefaultExecutableInstance constructor in one step. Unlike the earlier overloads, no
   * setter loops run here, so any null handling of these maps happens in that constructor.
   */
  @Override
  public ExecutableInstance createExecutableInstanceLwpIts(UUID ebpInstanceId, UUID logId, String name,
      boolean modified, UUID baseTemplateId, Template template, QualifiedAgent supervisorAgent,
      QualifiedAgent initiatorAgent, EBPInstanceReference parentInstanceRef, long creationTime,
      Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
      Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> lwpInstIds,
      Map<Integer, QualifiedAgent> nodePerformingAgents, Map<Integer, List<Enquiry>> currentEnquiries,
      Map<Integer, Enquiry> repliedEnquiries, URI[] instanceTerminationCallbackURIs, Map<Integer, URI[]> runtimeManagerURIs,
      Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
  {
    DefaultExecutableInstance inst = new DefaultExecutableInstance(ebpInstanceId, logId, name, modified, baseTemplateId,
        template, supervisorAgent, initiatorAgent, parentInstanceRef, creationTime, nodeStates, executionModes,
        nodeIterations, lwpInstIds, nodePerformingAgents, currentEnquiries, repliedEnquiries,
        instanceTerminationCallbackURIs, runtimeManagerURIs, supportedPlugins, pluginData, userAttributes);
    // Clears whatever the constructor recorded, so the restored instance starts without pending
    // changes.
    inst.clearChangedProperties();
    return inst;
  }

  /**
   * Produces an instance with only identity, template, agents, parent reference and creation time;
   * per-node state is left to later setters.
   */
  @Override
  public ExecutableInstance createExecutableInstance(UUID ebpInstanceID, UUID logID, String name, UUID baseTemplateID,
      Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
      EBPInstanceReference parentInstanceRef, long creationTime)
  {
    DefaultExecutableInstance inst = new DefaultExecutableInstance(ebpInstanceID, logID, name, baseTemplateID, template,
        supervisorAgent, initiatorAgent, parentInstanceRef, creationTime);
    inst.clearChangedProperties();
    return inst;
  }

  /**
   * Copies the Instance node by node over its template: state, execution mode, iteration,
   * performing agent and light-weight instance ids. Only the ids of each node's current iteration
   * are copied; for a node at iteration 2, ids held under iterations 0 and 1 are not transferred.
   * Enquiries, replies and runtime managers are not copied here; the two-argument overload below
   * adds them.
   */
  @Override
  public ExecutableInstance createExecutableInstance(Instance instance) {
    DefaultExecutableInstance ret = new DefaultExecutableInstance(instance.getID(), instance.getLogID(),
        instance.getName(), instance.getBaseTemplateID(), instance.getTemplate(), instance.getSupervisorAgent(),
        instance.getInitiatorAgent(), instance.getParentEBPReference(), instance.getCreationTime());
    Template template = instance.getTemplate();
    Set<Node> nodes = template.getNodes();
    int nodeID;
    for (Node node : nodes) {
      nodeID = node.getID();
      // Read first because the same iteration selects which light-weight ids are copied further
      // down.
      int iteration = instance.getNodeIteration(nodeID);
      ret.setNodeState(nodeID, instance.getNodeState(nodeID));
      ret.setExecutionMode(nodeID, instance.getExecutionMode(nodeID));
      ret.setNodeIteration(nodeID, iteration);
      // The returned collection is iterated directly, so it must be non-null for every template
      // node, even when it is empty.
      for (UUID id : instance.getNodeLWPInstanceID(nodeID, iteration))
        ret.addNodeLWPInstanceID(nodeID, iteration, id);
      ret.setNodeAgent(nodeID, instance.getPerformingAgent(nodeID));
    }
    ret.setModified(instance.isModified());
    // Supported plugins and plugin data are handed over together, so the plugin-to-data pairing
    // stays as it was in the source instance.
    ret.setPluginData(instance.getSupportedPlugins(), instance.getPluginDatas());
    ret.setUserAttributes(instance.getUserAttributes());
    // Runs after all copying, so the copied values are not reported as changes.
    ret.clearChangedProperties();
    return ret;
  }

  /**
   * Builds the copy from the Instance with the overload above, then overlays runtime data kept
   * only by an existing executable instance: per-node current enquiries, replied enquiry and
   * assigned runtime manager, plus the instance state listener. Both arguments must describe the
   * same template, because node ids come from instance.getTemplate() and are then looked up in
   * executableInstance.
   */
  @Override
  public ExecutableInstance createExecutableInstance(Instance instance, ExecutableInstance executableInstance) {
    // The cast holds because the one-argument overload in this class always constructs a
    // DefaultExecutableInstance; an override returning another type would make it fail.
    DefaultExecutableInstance ret = (DefaultExecutableInstance) createExecutableInstance(instance);
    Template template = instance.getTemplate();
    Set<Node> nodes = template.getNodes();
    int nodeID;
    for (Node node : nodes) {
      nodeID = node.getID();
      ret.setCurrentEnquries(nodeID, executableInstance.getCurrentEnquiries(nodeID));
      ret.setReply(nodeID, executableInstance.getRepliedEnquiry(nodeID));
      ret.setAssignedRuntimeManager(nodeID, executableInstance.getAssignedRuntimeManager(nodeID));
    }
    ret.setInstanceStateListener(executableInstance.getInstanceStateListener());
    // Needed again because the setters above ran after the clear inside the one-argument overload.
    ret.clearChangedProperties();
    return ret;
  }

  /**
   * Builds an activity instance after removing virtual parameters from both parameter sets; every
   * other argument is passed through unchanged. The input sets are read but not modified, and
   * neither set may be null.
   */
  @Override
  public ActivityInstance createActivityInstance(UUID activityModelID, String processTypeName,
      String processTemplateVersion, String processTemplateName, String processInstanceName,
      String assignedECD, String operationName, String assignedConfigurationSetName, String activityName,
      String activityDisplayName, String activityDescription, String implementationClass,
      Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
      byte[] systemComponentSignature, String guiContextId, ExecutionControlProperties executionControlProperties,
      boolean supportsViewOnly, UUID iconID,
      Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> activityAttributeOrigins,
      ActivityConfiguration finalConfiguration, Set<ProcessModelParameter> inputParameters,
      Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
      String groupExecutionContext, PluginDataContainer localPlugins, Map<String, String> userAttributes)
  {
    // Sized to the full set so the filtered copy never has to grow. Example: inputs {a, v, b}
    // where only v is virtual give {a, b}.
    Collection<ProcessModelParameter> nvInputParameters = new HashSet<ProcessModelParameter>(inputParameters.size());
    for (ProcessModelParameter inputParameter : inputParameters)
      if (!inputParameter.isVirtual())
        nvInputParameters.add(inputParameter);

    // The same filter for outputs; a set made only of virtual parameters yields an empty
    // collection rather than null.
    Collection<ProcessModelParameter> nvOutputParameters = new HashSet<ProcessModelParameter>(outputParameters.size());
    for (ProcessModelParameter outputParameter : outputParameters)
      if (!outputParameter.isVirtual())
        nvOutputParameters.add(outputParameter);

    return new DefaultActivityInstance(activityModelID, processTypeName, processTemplateVersion, processTemplateName,
        processInstanceName, assignedECD, operationName, assignedConfigurationSetName, activityName,
        activityDisplayName, activityDescription, implementationClass, separatedClassPaths, classLoaderUsage,
        systemComponentSignature, guiContextId, executionControlProperties, supportsViewOnly, iconID,
        activityAttributeOrigins, finalConfiguration, nvInputParameters, nvOutputParameters, attachedDataContext,
        groupName, groupExecutionContext, localPlugins, userAttributes);
  }

  @Override
  public DecisionActivityInstance createDecisionActivityInstance(ActivityInstance baseInstance,
      ProcessModelParameter decisionParameter, Collection<DecisionStatement> decisionStatements)
  {
    // Wraps the given activity instance together with the decision parameter and statements; the
    // base instance is passed on, not rebuilt.
    return new DefaultDecisionActivityInstance(baseInstance, decisionParameter, decisionStatements);
  }

  /**
   * Passes everything, including the fork and embedded flags, to the light-weight instance
   * constructor.
   */
  @Override
  public LightWeightProcessInstance createLightWeightProcessInstance(UUID baseInstanceID, String processTypeName,
      String processTemplateVersion, String processTemplateName, String processInstanceName, String displayName,
      String description, UUID iconID, ExecutionControlProperties executionControlProperties,
      de.bellero.adept2.model.common.Configuration configuration,
      Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
      ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext,
      PluginDataContainer localPlugins, Map<String, String> userAttributes, boolean isFork, boolean isEmbedded)
  {
    return new DefaultLightWeightProcessInstance(baseInstanceID, processTypeName, processTemplateVersion,
        processTemplateName, processInstanceName, displayName, description, iconID, executionControlProperties,
        configuration, inputParameters, outputParameters, attachedDataContext, groupName, groupExecutionContext,
        localPlugins, userAttributes, isFork, isEmbedded);
  }

  /**
   * Delegates with null extra plugin data, so no merging takes place.
   */
  @Override
  public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID ebpInstanceID, String processTypeName,
      String processTemplateVersion, String processTemplateName, String processInstanceName, String name, String description,
      UUID iconID, ExecutionControlProperties executionControlProperties,
      de.bellero.adept2.model.common.Configuration configuration,
      Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
      ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext,
      PluginDataContainer localPlugins, Map<String, String> userAttributes)
  {
    return this.createTopLevelProcessInstance(ebpInstanceID, processTypeName, processTemplateVersion, processTemplateName,
        processInstanceName, name, description, iconID, executionControlProperties, configuration, inputParameters,
        outputParameters, attachedDataContext, groupName, groupExecutionContext, localPlugins, null, userAttributes);
  }

  /**
   * Creates the top-level process as a DefaultLightWeightProcessInstance and then adds extra
   * plugin data. When the new instance already holds data for a plugin, old and new values are
   * merged and the added values win. Null or empty addPluginData leaves the instance exactly as
   * the constructor built it.
   */
  @Override
  public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID ebpInstanceID, String processTypeName,
      String processTemplateVersion, String processTemplateName, String processInstanceName, String name, String description,
      UUID iconID, ExecutionControlProperties executionControlProperties,
      de.bellero.adept2.model.common.Configuration configuration,
      Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
      ParameterDataContext attachedDataContext, String groupName, String groupExecutionContext,
      PluginDataContainer localPlugins, Map<String, PluginData> addPluginData, Map<String, String> userAttributes)
  {
    // Uses the constructor without fork and embedded flags, unlike
    // createLightWeightProcessInstance.
    DefaultLightWeightProcessInstance ret = new DefaultLightWeightProcessInstance(ebpInstanceID, processTypeName,
        processTemplateVersion, processTemplateName, processInstanceName, name, description, iconID,
        executionControlProperties, configuration, inputParameters, outputParameters, attachedDataContext, groupName,
        groupExecutionContext, localPlugins, userAttributes);

    if ((null != addPluginData) && (0 < addPluginData.size())) {
      for (Map.Entry<String, PluginData> entry : addPluginData.entrySet()) {
        PluginData addPd = entry.getValue();
        // The lookup uses the plugin id stored in the PluginData, not the map key, so the two may
        // differ.
        PluginData oldPd = ret.getPluginData(addPd.getPluginID());
        if (null != oldPd) {
          //create merged map
          Map<String, String> mergeMap = new HashMap<String, String>(oldPd.getPluginData());
          // putAll overwrites shared keys. Example: old {a=1, b=2} plus added {b=3, c=4} gives
          // {a=1, b=3, c=4}.
          mergeMap.putAll(addPd.getPluginData());
          // A fresh DefaultPluginData carries the merged values under the same plugin id.
          addPd = new DefaultPluginData(addPd.getPluginID(), mergeMap);
        }
        // Registered under the map key, paired with the plugin id taken from the data itself.
        ret.addSupportedPlugin(entry.getKey(), addPd.getPluginID(), addPd);
      }
    }
    return ret;
  }

  @Override
  public ParameterDataContext createParameterDataContext(Map<String, AdeptDataType> parameterTypes,
      Map<String, Serializable> parameterValues)
  {
    // Builds a context from types and values alone, with no plugins, user attributes or logger.
    return new DefaultParameterDataContext(parameterTypes, parameterValues);
  }

  @Override
  public ParameterDataContext createParameterDataContext(Map<String, AdeptDataType> parameterTypes,
      Map<String, Serializable> parameterValues, Map<String, Set<String>> supportedPlugins,
      Map<String, PluginData> pluginData, Map<String, String> userAttributes, java.util.logging.Logger logger)
  {
    // Full variant that also carries plugin information, user attributes and the logger for the
    // context.
    return new DefaultParameterDataContext(parameterTypes, parameterValues, supportedPlugins, pluginData, userAttributes, logger);
  }

  @Override
  public ProcessNodeContext createProcessNodeContext(UUID instanceId, int nodeId, Integer nodeIteration,
      ParameterDataContext pdc, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
      Map<String, String> userAttributes)
  {
    // Identifies the process instance by its id only.
    return new DefaultProcessNodeContext(instanceId, nodeId, nodeIteration, pdc, supportedPlugins, pluginData, userAttributes);
  }

  @Override
  public ProcessNodeContext createProcessNodeContext(Instance instance, int nodeId, Integer nodeIteration,
      ParameterDataContext pdc, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
      Map<String, String> userAttributes)
  {
    // Passes the Instance object itself instead of its id; the remaining arguments match the
    // overload above.
    return new DefaultProcessNodeContext(instance, nodeId, nodeIteration, pdc, supportedPlugins, pluginData, userAttributes);
  }

  @Override
  public Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> enquiredAgents, String question) {
    // Null reply and replier create an enquiry that has not yet been answered.
    return this.createEnquiry(originator, enquiredAgents, question, null, null);
  }

  @Override
  public Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> enquiredAgents, String question,
      String reply, QualifiedAgent replier)
  {
    // An answered enquiry is made by passing both reply and replier.
    Enquiry enquiry = new DefaultEnquiry(originator, enquiredAgents, question, reply, replier);
    return enquiry;
  }

  @Override
  public de.bellero.adept2.model.common.Configuration createConfigurationWrapper(Configuration config, String prefix) {
    // Wraps the library configuration under the given prefix.
    return new DefaultConfigurationWrapper(config, prefix);
  }

  @Override
  public MergingConfiguration createMergingConfiguration(de.bellero.adept2.model.common.Configuration defaultConfiguration) {
    // The given configuration becomes the default of the merging configuration.
    return new DefaultMergingConfiguration(defaultConfiguration);
  }

  @Override
  public ActivityConfiguration createActivityConfiguration(de.bellero.adept2.model.common.Configuration merged) {
    // The already merged configuration becomes the activity configuration.
    return new DefaultActivityConfiguration(merged);
  }

  @Override
  public ParameterDataContext createEmptyParameterDataContext()
  {
    // Each call gets its own new empty maps, so contexts made here share no type or value storage.
    return new DefaultParameterDataContext(new java.util.HashMap<>(), new java.util.HashMap<>());
  }

  @Override
  public de.bellero.adept2.model.monitor.TemplTreeDataElement createTemplTreeDataElement(de.bellero.adept2.model.processmodel.DataElement de,
      java.util.List<Integer> templHierPath)
  {
    // Builds a template-tree element from a process model data element and its template hierarchy
    // path.
    return new de.bellero.adept2.model.monitor.TemplTreeDataElement(de, templHierPath);
  }

  @Override
  public de.bellero.adept2.model.monitor.TemplTreeDataElement createTemplTreeDataElement(int id, String name, java.util.List<Integer> templHierPath,
      Map<AdeptDataType, java.util.Collection<java.util.UUID>> templates, Map<java.util.UUID, String> udtNames,
      Map<java.util.UUID, java.util.UUID> identifiers, boolean typesConsidered)
  {
    // Builds a template-tree element from explicit values instead of a data element.
    return new de.bellero.adept2.model.monitor.TemplTreeDataElement(id, name, templHierPath, templates, udtNames, identifiers, typesConsidered);
  }

  @Override
  public de.bellero.adept2.model.monitor.InstanceDataValues createInstanceDataValues(de.bellero.adept2.model.processmodel.InstanceReference rootInstance,
      java.util.logging.Logger logger)
  {
    // Creates the instance data values starting from the given root instance reference, with the
    // logger passed along.
    return new de.bellero.adept2.model.monitor.InstanceDataValues(rootInstance, logger);
  }
}
