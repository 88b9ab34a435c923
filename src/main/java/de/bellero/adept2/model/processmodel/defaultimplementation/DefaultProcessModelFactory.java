/*
 * Builds the default model objects from plain values. Null collections are turned into empty ones
 * or skipped, so callers can pass null for whatever they do not have. The volatile
 * createChangeable flag is read each time a template or instance is created and picks the
 * changeable or the plain class; changing it affects only objects created afterwards. An instance
 * created changeable needs a ChangeableTemplate, so a plain template is first copied through
 * changeableTemplate. Plug-ins and user attributes are applied last through fill. Template proxies
 * are dynamic proxies: their handler answers bookkeeping methods itself and forwards the rest to a
 * TemplateReference.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceHistories;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.UUIDTools;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Creates the default implementations of the process model objects. Templates and instances are created changeable
 * ({@link DefaultChangeableTemplate}, {@link DefaultChangeableInstance}) while the factory
 * {@link #createsChangeableObjects() creates changeable objects}, and as {@link DefaultTemplate} and
 * {@link DefaultInstance} otherwise. A changeable instance of a template that is not changeable gets a changeable copy
 * of it.
 */
public class DefaultProcessModelFactory extends DefaultCommonModelFactory implements ProcessModelFactory
{
	/** Whether changeable objects are created. */
	private volatile boolean createChangeable;

	/**
	 * Constructor for the model factory registry.
	 *
	 * @param ctConfig
	 *          the configuration of the component type; the factory needs no settings, may be <code>null</code>
	 */
	public DefaultProcessModelFactory(org.apache.commons.configuration2.Configuration ctConfig)
	{
		// The configuration is only passed on to the superclass; this class reads no setting from
		// it.
		super(ctConfig);
	}

	/**
	 * @return whether this factory creates changeable objects
	 */
	public boolean createsChangeableObjects()
	{
		// Read on each creation rather than cached. A flag change from another thread is seen by
		// the next creation, because the field is volatile.
		return createChangeable;
	}

	@Override
	public void setCreateChangeable(boolean changeable)
	{
		// Has no effect on objects already created; it only changes which classes the next
		// createTemplate and instance creations use.
		this.createChangeable = changeable;
	}

	/**
	 * Adds the plug-ins and their data and sets the user attributes; plug-ins without data are added without data.
	 */
	private static <C extends DefaultPluginDataContainer> C fill(C container, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// A null plug-in map adds no plug-ins, but setUserAttributes is called in every case, even
		// with null. The container is returned with its own type C, so callers keep the concrete
		// class without a cast.
		if (supportedPlugins != null)
		{
			for (Map.Entry<String, Set<String>> entry : supportedPlugins.entrySet())
			{
				for (String pluginID : entry.getValue())
				{
					// Plug-in data is looked up by plug-in ID alone, whatever key the ID is listed
					// under. For example, with supportedPlugins {"k" -> {"p1", "p2"}} and
					// pluginData {"p1" -> d}, p1 is added with d and p2 with null.
					container.addSupportedPlugin(entry.getKey(), pluginID, pluginData == null ? null : pluginData.get(pluginID));
				}
			}
		}
		container.setUserAttributes(userAttributes);
		return container;
	}

	@Override
	public StructuralNodeData createStructuralNodeData(int nodeID, NodeType nodeType, int topologicalID, int branchID,
			int splitNodeID, int correspondingBlockNodeID)
	{
		return new DefaultStructuralNodeData(nodeID, nodeType, topologicalID, branchID, splitNodeID, correspondingBlockNodeID);
	}

	@Override
	public Node createNode(int id, String name, String description, String staffAssignmentRule, ExecutableBusinessProcess ebp,
			boolean autoStart, UUID iconID, String groupName, String groupExecutionContext,
			Map<AccessType, Map<String, Integer>> parameterConnectorMapping, Map<AccessType, Set<ProcessModelParameter>> systemParameters,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// Built through its constructor and setters. A null group name or execution context
		// becomes the empty string inside DefaultNode.
		DefaultNode node = new DefaultNode(id, name, description, staffAssignmentRule);
		node.setExecutableBusinessProcess(ebp);
		node.setAutoStart(autoStart);
		node.setIconID(iconID);
		node.setGroupName(groupName);
		node.setGroupExecutionContext(groupExecutionContext);
		// A null outer map, or a null inner map for an access type, is skipped. Each name is
		// mapped under the access type it is listed for, and a later entry for the same name
		// replaces an earlier one.
		if (parameterConnectorMapping != null)
		{
			for (Map.Entry<AccessType, Map<String, Integer>> mapping : parameterConnectorMapping.entrySet())
			{
				if (mapping.getValue() == null)
					continue;
				for (Map.Entry<String, Integer> entry : mapping.getValue().entrySet())
				{
					node.mapParameter(mapping.getKey(), entry.getKey(), entry.getValue());
				}
			}
		}
		// The access types here must be SYSTEM_READ or SYSTEM_WRITE. Any other key makes
		// DefaultNode.addSystemParameter throw IllegalArgumentException, leaving the node
		// unreturned.
		if (systemParameters != null)
		{
			for (Map.Entry<AccessType, Set<ProcessModelParameter>> entry : systemParameters.entrySet())
			{
				if (entry.getValue() == null)
					continue;
				for (ProcessModelParameter parameter : entry.getValue())
				{
					node.addSystemParameter(entry.getKey(), parameter);
				}
			}
		}
		// Plug-ins and user attributes are applied last, after all structural settings.
		return fill(node, supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public Edge createEdge(EdgeType type, long edgeCode, Map<String, String> userAttributes)
	{
		// Constraint edges get their own class. The given edge code is ignored for them, and only
		// the user attributes are set.
		if (type == EdgeType.ET_CONSTRAINT)
		{
			// constraint edges carry no edge code
			DefaultConstraintEdge edge = new DefaultConstraintEdge();
			edge.setUserAttributes(userAttributes);
			return edge;
		}
		DefaultEdge edge = new DefaultEdge(type, edgeCode);
		edge.setUserAttributes(userAttributes);
		return edge;
	}

	@Override
	public Template createTemplate(UUID id, String name, String description, ConfigurationDescription configurationDescription,
			Configuration configuration, Configuration testConfiguration, String processType, QualifiedAgent supervisor, String version,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, TemplateDeltaLayer deltaLayer,
			Collection<Node> nodes, Collection<DataElement> dataElements, Set<StructuredEdge> edges, Set<StructuredDataEdge> dataEdges,
			Map<Integer, StructuralNodeData> structuralData, Map<Integer, List<Integer>> disabledConnectors, int startNodeID,
			int endNodeID, String instanceNameTemplate, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// Both classes fit the DefaultTemplate variable, so every later step is the same for
		// either choice; only the runtime class differs.
		DefaultTemplate template = createsChangeableObjects()
				? new DefaultChangeableTemplate(id, name, description, configurationDescription, configuration, testConfiguration)
				: new DefaultTemplate(id, name, description, configurationDescription, configuration, testConfiguration);
		template.setProcessType(processType);
		template.setSupervisorAgent(supervisor);
		template.setVersion(version);
		template.addInputParameters(inputParameters);
		template.addOutputParameters(outputParameters);
		template.setDeltaLayer(deltaLayer);
		// Null node, data element, edge, data edge and structure arguments become empty
		// collections. The parameter sets, delta layer and disabled connectors are passed to the
		// template as given, even when null.
		template.addNodes(nodes == null ? Collections.<Node> emptySet() : nodes);
		template.addDataElements(dataElements == null ? Collections.<DataElement> emptySet() : dataElements);
		template.addEdges(edges == null ? Collections.<StructuredEdge> emptySet() : edges);
		template.addDataEdges(dataEdges == null ? Collections.<StructuredDataEdge> emptySet() : dataEdges);
		template.addNodeStructure(structuralData == null ? Collections.<Integer, StructuralNodeData> emptyMap() : structuralData);
		template.addNodeDisabledConnectors(disabledConnectors);
		template.setStartNodeID(startNodeID);
		template.setEndNodeID(endNodeID);
		template.setInstanceNameTemplate(instanceNameTemplate);
		return fill(template, supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public TemplateReference createTemplateReference(UUID id, String processType, String version, String name, String description,
			QualifiedAgent supervisor, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes,
			boolean topLevelUsable, ProcessConstants.TemplateUsage usageAsSubprocess,
			ProcessConstants.TemplateBuildtimeState buildtimeState, boolean derivable, boolean outdatedAsSubprocess, boolean outdated,
			boolean instantiableAsSubprocess, boolean instantiable, boolean migratableToAsSubprocess, boolean migratableTo,
			boolean changeableAsSubprocess, boolean changeable)
	{
		return new DefaultTemplateReference(id, processType, version, name, description, supervisor, inputParameters,
				outputParameters, supportedPlugins, pluginData, userAttributes, topLevelUsable, usageAsSubprocess, buildtimeState,
				derivable, outdatedAsSubprocess, outdated, instantiableAsSubprocess, instantiable, migratableToAsSubprocess, migratableTo,
				changeableAsSubprocess, changeable);
	}

	/**
	 * The default status: a valid template, usable and instantiable at top level and as subprocess (without
	 * subprocess usage), derivable, not outdated, its instances migratable to it and changeable.
	 */
	@Override
	public TemplateStatus createDefaultTemplateStatus(UUID templateID)
	{
		// Arguments follow the order of createTemplateStatus. Every comment and the starter rule
		// are null, and the only false flags are outdated and outdated as subprocess.
		return new DefaultTemplateStatus(templateID, ProcessConstants.TemplateBuildtimeState.VALID,
				ProcessConstants.TemplateUsage.NO_SUBPROCESS, true, true, null, false, null, false, null, true, null, true, null, true,
				null, true, null, true, null, true, null, null);
	}

	@Override
	public TemplateStatus createTemplateStatus(UUID templateID, ProcessConstants.TemplateBuildtimeState buildtimeState,
			ProcessConstants.TemplateUsage usageAsSubprocess, boolean topLevelUsable, boolean derivable, String derivableComment,
			boolean outdated, String outdatedComment, boolean outdatedAsSubprocess, String outdatedAsSubprocessComment,
			boolean instantiable, String instantiableComment, boolean instantiableAsSubprocess, String instantiableAsSubprocessComment,
			boolean migratableTo, String migratableToComment, boolean migratableToAsSubprocess, String migratableToAsSubprocessComment,
			boolean changeable, String changeableComment, boolean changeableAsSubprocess, String changeableAsSubprocessComment,
			String starterRule)
	{
		return new DefaultTemplateStatus(templateID, buildtimeState, usageAsSubprocess, topLevelUsable, derivable, derivableComment,
				outdated, outdatedComment, outdatedAsSubprocess, outdatedAsSubprocessComment, instantiable, instantiableComment,
				instantiableAsSubprocess, instantiableAsSubprocessComment, migratableTo, migratableToComment, migratableToAsSubprocess,
				migratableToAsSubprocessComment, changeable, changeableComment, changeableAsSubprocess, changeableAsSubprocessComment,
				starterRule);
	}

	/**
	 * The proxy answers the methods of {@link TemplateReference} by the given reference.
	 */
	@Override
	public TemplateProxy createTemplateProxy(TemplateReference reference, UUID parentTemplateID, List<UUID> childTemplateIDs,
			Set<URI[]> uris, long creationTime, long lastModificationTime, String internalVersion, QualifiedAgent lockingAgent)
	{
		// The child IDs and URI sets are copied, with null turned into an empty collection, so
		// later changes by the caller do not reach the proxy. URI arrays in the set keep array
		// identity for equality, so two arrays with the same content both stay.
		TemplateProxyHandler handler = new TemplateProxyHandler(reference, parentTemplateID,
				childTemplateIDs == null ? new ArrayList<>() : new ArrayList<>(childTemplateIDs),
				uris == null ? new HashSet<>() : new HashSet<>(uris), creationTime, lastModificationTime, internalVersion, lockingAgent);
		// The proxy implements only TemplateProxy and is defined in that interface's class loader.
		// Every call on it goes to the handler.
		return (TemplateProxy) Proxy.newProxyInstance(TemplateProxy.class.getClassLoader(), new Class<?>[] { TemplateProxy.class },
				handler);
	}

	@Override
	public ProcessType createProcessType(String name, TemplateProxy rootTemplate)
	{
		return new DefaultProcessType(name, rootTemplate);
	}

	@Override
	public DefaultInstance createInstance(UUID id, UUID logID, String name, boolean isModified, UUID baseTemplateID, Template template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, ProcessConstants.NodeState> nodeStateMap, Map<Integer, Integer> nodeIterationMap,
			Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModeMap, Map<Integer, List<UUID>> nodeLWPInstanceIDMap,
			Map<Integer, QualifiedAgent> nodeAgentMap, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// Delegates to the private overload, picked by its argument list, for the common state. It
		// then adds the lightweight-process instance IDs per node, and finally the plug-ins and
		// user attributes.
		DefaultInstance instance = createInstance(id, logID, name, isModified, baseTemplateID, template, supervisorAgent,
				initiatorAgent, parentReference, creationTime, nodeStateMap, nodeIterationMap, nodeExecutionModeMap, nodeAgentMap);
		// A null map adds nothing. Each node's list is handed over as given.
		if (nodeLWPInstanceIDMap != null)
		{
			for (Map.Entry<Integer, List<UUID>> entry : nodeLWPInstanceIDMap.entrySet())
			{
				instance.setNodeLWPInstanceID(entry.getKey(), entry.getValue());
			}
		}
		return fill(instance, supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public Instance createInstanceLwpIts(UUID id, UUID logID, String name, boolean isModified, UUID baseTemplateID, Template template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, ProcessConstants.NodeState> nodeStateMap, Map<Integer, Integer> nodeIterationMap,
			Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModeMap,
			Map<Integer, Map<Integer, List<UUID>>> nodeLWPInstanceIDMap, Map<Integer, QualifiedAgent> nodeAgentMap,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// Same common state as the other public overload, but the lightweight-process instance IDs
		// are nested per node and then per iteration.
		DefaultInstance instance = createInstance(id, logID, name, isModified, baseTemplateID, template, supervisorAgent,
				initiatorAgent, parentReference, creationTime, nodeStateMap, nodeIterationMap, nodeExecutionModeMap, nodeAgentMap);
		if (nodeLWPInstanceIDMap != null)
		{
			for (Map.Entry<Integer, Map<Integer, List<UUID>>> node : nodeLWPInstanceIDMap.entrySet())
			{
				// A null iteration map for a node is skipped, so that node gets no IDs.
				if (node.getValue() == null)
					continue;
				for (Map.Entry<Integer, List<UUID>> iteration : node.getValue().entrySet())
				{
					instance.setNodeLWPInstanceID(node.getKey(), iteration.getKey(), iteration.getValue());
				}
			}
		}
		return fill(instance, supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Creates an instance with its node states, iterations, execution modes and agents.
	 */
	private DefaultInstance createInstance(UUID id, UUID logID, String name, boolean isModified, UUID baseTemplateID,
			Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentReference,
			long creationTime, Map<Integer, ProcessConstants.NodeState> nodeStateMap, Map<Integer, Integer> nodeIterationMap,
			Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModeMap, Map<Integer, QualifiedAgent> nodeAgentMap)
	{
		// A changeable instance requires a ChangeableTemplate. A plain template is therefore
		// copied first, and the instance then refers to the copy, not to the caller's template.
		DefaultInstance instance = createsChangeableObjects()
				? new DefaultChangeableInstance(changeableTemplate(template), logID, baseTemplateID, creationTime)
				: new DefaultInstance(template, logID, baseTemplateID, creationTime);
		// The ID is set after construction, since the constructors take only the template, log ID,
		// base template ID and creation time.
		instance.setID(id);
		instance.setName(name);
		instance.setModified(isModified);
		instance.setSupervisorAgent(supervisorAgent);
		instance.setInitiatorAgent(initiatorAgent);
		instance.setParentEBPReference(parentReference);
		// Each of the four per-node maps is optional; a null map leaves that kind of node data
		// unset.
		if (nodeStateMap != null)
		{
			for (Map.Entry<Integer, ProcessConstants.NodeState> entry : nodeStateMap.entrySet())
				instance.setNodeState(entry.getKey(), entry.getValue());
		}
		if (nodeIterationMap != null)
		{
			for (Map.Entry<Integer, Integer> entry : nodeIterationMap.entrySet())
				instance.setNodeIteration(entry.getKey(), entry.getValue());
		}
		if (nodeExecutionModeMap != null)
		{
			for (Map.Entry<Integer, ProcessConstants.ExecutionMode> entry : nodeExecutionModeMap.entrySet())
				instance.setExecutionMode(entry.getKey(), entry.getValue());
		}
		if (nodeAgentMap != null)
		{
			for (Map.Entry<Integer, QualifiedAgent> entry : nodeAgentMap.entrySet())
				instance.setNodeAgent(entry.getKey(), entry.getValue());
		}
		return instance;
	}

	/**
	 * @return the given template if it is changeable, a changeable copy of it otherwise
	 */
	private ChangeableTemplate changeableTemplate(Template template)
	{
		// An already changeable template is returned as it is, without copying, so the instance
		// shares it with the caller.
		if (template instanceof ChangeableTemplate)
		{
			return (ChangeableTemplate) template;
		}
		// The template exposes its structure per node, so the structural data and disabled
		// connectors are rebuilt node by node into the maps addNodeStructure and
		// addNodeDisabledConnectors take.
		Map<Integer, StructuralNodeData> structure = new HashMap<>();
		Map<Integer, List<Integer>> disabledConnectors = new HashMap<>();
		for (Node node : template.getNodes())
		{
			int nodeID = node.getID();
			structure.put(nodeID, createStructuralNodeData(nodeID, template.getNodeType(nodeID), template.getNodeTopologicalID(nodeID),
					template.getNodeBranchID(nodeID), template.getNodeSplitNodeID(nodeID), template.getNodeCorrespondingBlockNodeID(nodeID)));
			// Disabled connectors of all access types are merged into one list per node. This
			// works because connector IDs are unique within a node; nodes with none are left out
			// of the map.
			List<Integer> disabled = new ArrayList<>();
			for (AccessType accessType : AccessType.values())
			{
				for (int connectorID : template.getDisabledConnectors(nodeID, accessType))
					disabled.add(connectorID);
			}
			if (!disabled.isEmpty())
				disabledConnectors.put(nodeID, disabled);
		}
		DefaultChangeableTemplate ret = new DefaultChangeableTemplate(template.getID(), template.getName(), template.getDescription(),
				template.getConfigurationDescription(), template.getConfiguration(), template.getTestConfiguration());
		ret.setProcessType(template.getProcessType());
		ret.setSupervisorAgent(template.getSupervisorAgent());
		ret.setVersion(template.getVersion());
		ret.addInputParameters(template.getParameters(AccessType.READ));
		ret.addOutputParameters(template.getParameters(AccessType.WRITE));
		ret.setDeltaLayer(template.getDeltaLayer());
		ret.addNodes(template.getNodes());
		ret.addDataElements(template.getDataElements());
		ret.addEdges(template.getEdgeStructure());
		ret.addDataEdges(template.getDataEdgeStructure());
		ret.addNodeStructure(structure);
		ret.addNodeDisabledConnectors(disabledConnectors);
		// The start and end nodes are dereferenced, so the template must have both.
		ret.setStartNodeID(template.getStartNode().getID());
		ret.setEndNodeID(template.getEndNode().getID());
		ret.setInstanceNameTemplate(template.getInstanceNameTemplate());
		// Supported plug-ins, plug-in data and user attributes of the source template are copied
		// through fill, just as a freshly created template gets them.
		return fill(ret, template.getSupportedPlugins(), template.getPluginDatas(), template.getUserAttributes());
	}

	@Override
	public InstanceReference createInstanceReference(UUID id, UUID logID, String name, boolean modified, TemplateReference template,
			QualifiedAgent supervisor, QualifiedAgent initiator, long creationTime, UUID parentID,
			ProcessConstants.InstanceExecutionStatus status, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// The base template ID is derived from the template reference by DefaultInstanceReference.
		return new DefaultInstanceReference(id, logID, name, modified, template, supervisor, initiator, creationTime, parentID, status,
				supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public InstanceReference createInstanceReference(UUID id, UUID logID, String name, boolean modified, UUID baseTemplateID,
			TemplateReference template, QualifiedAgent supervisor, QualifiedAgent initiator, long creationTime, UUID parentID,
			ProcessConstants.InstanceExecutionStatus status, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// Takes the base template ID explicitly, for instances whose base template differs from
		// the referenced one.
		return new DefaultInstanceReference(id, logID, name, modified, baseTemplateID, template, supervisor, initiator, creationTime,
				parentID, status, supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public InstanceHistories createInstanceHistories(UUID id, Document history, Document changes)
	{
		// The two documents are stored as given, not copied.
		return new Histories(id, history, changes);
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID,
			int nodeID, int nodeIteration, URI[] executionManagerURIs)
	{
		return new DefaultEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, nodeIteration,
				executionManagerURIs);
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID,
			int nodeID, int nodeIteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs)
	{
		return new DefaultEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, nodeIteration,
				executionManagerURIs, runtimeManagerURIs);
	}

	/**
	 * The reference is typed by the executable business process of the node ({@link EBPType#NULL} for none) and refers to
	 * the current iteration of the node.
	 */
	@Override
	public EBPInstanceReference createEBPInstanceReference(int nodeID, Instance instance, URI[] executionManagerURIs)
	{
		// The node is looked up in the instance's template and dereferenced, so it must exist
		// there. A node without an executable business process gets EBPType.NULL.
		ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();
		// The iteration is read from the instance at this moment, so a reference built before and
		// one built after the node iterates differ.
		return new DefaultEBPInstanceReference(ebp == null ? EBPType.NULL : ebp.getType(), instance.getID(), instance.getLogID(),
				instance.getBaseTemplateID(), nodeID, instance.getNodeIteration(nodeID), executionManagerURIs);
	}

	@Override
	public InstanceStatus createInstanceStatus(UUID instanceID, ProcessConstants.InstanceMigrationStatus migrationStatus,
			String migrationStatusComment, ProcessConstants.InstanceExecutionStatus executionStatus, String executionStatusComment)
	{
		// Both status dates are set to the current time by DefaultInstanceStatus.
		return new DefaultInstanceStatus(instanceID, migrationStatus, migrationStatusComment, executionStatus, executionStatusComment);
	}

	@Override
	public InstanceStatus createInstanceStatus(UUID instanceID, ProcessConstants.InstanceMigrationStatus migrationStatus,
			long migrationStatusDate, String migrationStatusComment, ProcessConstants.InstanceExecutionStatus executionStatus,
			long executionStatusDate, String executionStatusComment)
	{
		return new DefaultInstanceStatus(instanceID, migrationStatus, migrationStatusDate, migrationStatusComment, executionStatus,
				executionStatusDate, executionStatusComment);
	}

	@Override
	public ProcessModelParameter createProcessModelParameter(String name, String description, ProcessConstants.AdeptDataType dataType,
			String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		return new DefaultProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure,
				defaultValue, configuration, pluginData, userAttributes);
	}

	@Override
	public ChangeableActivityConfiguration createConfiguration(ActivityConfiguration configuration)
	{
		// A null configuration gives an empty changeable configuration; otherwise a changeable one
		// is built from the given configuration.
		return configuration == null ? new DefaultChangeableActivityConfiguration()
				: new DefaultChangeableActivityConfiguration(configuration);
	}

	@Override
	public DataElement createDataElement(int id, String name, ProcessConstants.AdeptDataType dataType, String description,
			String udtName, UUID iconID, UUID identifierID, boolean isPublic, boolean isVirtual, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// The constructor takes udtName before description, the reverse of this method's parameter
		// order. Keep the two aligned when editing.
		return new DefaultDataElement(id, name, dataType, udtName, description, iconID, identifierID, isPublic, isVirtual,
				supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public DataEdge createDataEdge(AccessType type, boolean optional, Map<String, String> userAttributes)
	{
		DefaultDataEdge dataEdge = new DefaultDataEdge(type, optional);
		dataEdge.setUserAttributes(userAttributes);
		return dataEdge;
	}

	@Override
	public ReferencedProcess createReferencedProcess(UUID templateID, boolean fork, Configuration configuration,
			Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		// The template ID and fork flag are not constructor arguments and are set afterwards.
		DefaultReferencedProcess process = new DefaultReferencedProcess(executionControlProperties, configuration, testConfiguration,
				inputParameters, outputParameters, pluginData, userAttributes);
		process.setTemplateID(templateID);
		process.setFork(fork);
		return process;
	}

	/**
	 * The parameters of the embedded process are those of its template.
	 */
	@Override
	public EmbeddedProcess createEmbeddedProcess(Template template, UUID parentTemplateID, UUID templateID,
			Configuration configuration, Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// Input and output parameters come from the template's READ and WRITE parameters. A null
		// template gives null for both and stays null in the process.
		DefaultEmbeddedProcess process = new DefaultEmbeddedProcess(executionControlProperties, configuration, testConfiguration,
				template == null ? null : template.getParameters(AccessType.READ),
				template == null ? null : template.getParameters(AccessType.WRITE), pluginData, userAttributes);
		process.setTemplate(template);
		process.setTemplateID(templateID);
		return process;
	}

	@Override
	public VariableParallelismEBP createVariableParallelismEBP(LightWeightProcess lwp, Set<ProcessModelParameter> indexedInputParameters,
			Configuration configuration, Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		DefaultVariableParallelismEBP ebp = new DefaultVariableParallelismEBP(executionControlProperties, configuration,
				testConfiguration, inputParameters, outputParameters, pluginData, userAttributes);
		// The lightweight process and the indexed input parameters are set after construction.
		ebp.setLwp(lwp);
		ebp.setIndexedInputParameters(indexedInputParameters);
		return ebp;
	}

	@Override
	public Activity createActivity(UUID id, String executableComponentName, String operationName, String configurationName,
			String activityName, String description, String implementationClass,
			Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		// The EBP type is always ACTIVITY here; decision activities go through
		// createDecisionActivity.
		return new DefaultActivity(EBPType.ACTIVITY, id, executableComponentName, operationName, configurationName, activityName,
				description, implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID,
				executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, configuration,
				testConfiguration, parameterChangePolicy, inputParameters, outputParameters, pluginData, userAttributes);
	}

	@Override
	public DecisionActivity createDecisionActivity(UUID id, String executableComponentName, String operationName,
			String configurationName, String activityName, String description, String implementationClass,
			Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponentSignature, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes, ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping)
	{
		return new DefaultDecisionActivity(id, executableComponentName, operationName, configurationName, activityName, description,
				implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID,
				executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins, configuration,
				testConfiguration, parameterChangePolicy, inputParameters, outputParameters, pluginData, userAttributes,
				decisionParameter, decisionMapping);
	}

	@Override
	public DecisionActivity createDecisionActivity(Activity activity, ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping)
	{
		return new DefaultDecisionActivity(activity, decisionParameter, decisionMapping);
	}

	@Override
	public DecisionStatement createDecisionStatement(String decisionLabel, String decisionStatement, long decisionID,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		return new DefaultDecisionStatement(decisionLabel, decisionStatement, decisionID, supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * The empty process: a start node and an end node joined by a control edge, created changeable or not as set for
	 * this factory. Its ID is positive, as a top-level template's (negative ones are those of embedded templates).
	 */
	@Override
	public Template createNullTemplate(QualifiedAgent supervisor)
	{
		// The IDs 0 and 1 feed the nodes, the structural data, the edge and the start and end
		// settings, so they stay consistent.
		final int startID = 0;
		final int endID = 1;
		// Built through createNode with null for every optional value, so the group fields end up
		// as empty strings and no parameters are mapped.
		Node start = createNode(startID, "Start", "", "", null, false, null, null, null, null, null, null, null, null);
		Node end = createNode(endID, "End", "", "", null, false, null, null, null, null, null, null, null, null);
		Map<Integer, StructuralNodeData> structure = new HashMap<>();
		// Start and end form one block: each names the other as its corresponding block node. Both
		// are on branch 0, with topological IDs 0 and 1.
		structure.put(startID, createStructuralNodeData(startID, NodeType.NT_STARTFLOW, 0, 0, Integer.MIN_VALUE, endID));
		structure.put(endID, createStructuralNodeData(endID, NodeType.NT_ENDFLOW, 1, 0, Integer.MIN_VALUE, startID));
		Set<StructuredEdge> edges = new HashSet<>();
		// A single control edge with edge code 0 joins start to end, built through the same
		// factory methods as any other edge.
		edges.add(createStructuredEdge(createEdge(EdgeType.ET_CONTROL, 0, null), startID, endID));
		// Goes through createTemplate, so the createChangeable flag decides the class of the empty
		// template too.
		return createTemplate(UUIDTools.createPositiveUUID(), "", "", null, null, null, "", supervisor, "", null, null, null,
				Arrays.asList(start, end), null, edges, null, structure, null, startID, endID, null, null, null, null);
	}

	@Override
	public StructuredEdge createStructuredEdge(Edge edge, int sourceNodeID, int destinationNodeID)
	{
		// Constraint edges get their own structured wrapper; every other edge, including a null
		// one, gets the plain wrapper.
		if (edge instanceof ConstraintEdge)
		{
			return new DefaultStructuredConstraintEdge((ConstraintEdge) edge, sourceNodeID, destinationNodeID);
		}
		return new DefaultStructuredEdge(edge, sourceNodeID, destinationNodeID);
	}

	@Override
	public StructuredDataEdge createStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID)
	{
		return new DefaultStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
	}

	/**
	 * The histories of an instance.
	 */
	private static final class Histories implements InstanceHistories, Serializable
	{
		/**
		 * Serializable, so the histories can be written out with the instance data that holds
		 * them.
		 */
		private static final long	serialVersionUID	= 1L;

		private final UUID			id;
		private final Document		history;
		private final Document		changes;

		Histories(UUID id, Document history, Document changes)
		{
			this.id = id;
			this.history = history;
			this.changes = changes;
		}

		@Override
		public UUID getID()
		{
			return id;
		}

		@Override
		public Document getHistory()
		{
			return history;
		}

		@Override
		public Document getChanges()
		{
			return changes;
		}
	}

	/**
	 * Answers the methods of a {@link TemplateProxy}: those of {@link TemplateReference} by the reference.
	 */
	private static final class TemplateProxyHandler implements InvocationHandler, Serializable
	{
		/**
		 * Serializable, because a dynamic proxy can be serialized only when its invocation handler
		 * can.
		 */
		private static final long		serialVersionUID	= 1L;

		private final TemplateReference	reference;
		private final UUID				parentTemplateID;
		private final List<UUID>		childTemplateIDs;
		/**
		 * Holds the handler's own copy made in createTemplateProxy, so callers of the proxy get
		 * only an unmodifiable view of it.
		 */
		private final HashSet<URI[]>	deployedProcessManagers;
		private final long				creationTime;
		private final long				lastModificationTime;
		private final String			internalVersion;
		private final QualifiedAgent	lockingAgent;

		TemplateProxyHandler(TemplateReference reference, UUID parentTemplateID, List<UUID> childTemplateIDs,
				HashSet<URI[]> deployedProcessManagers, long creationTime, long lastModificationTime, String internalVersion,
				QualifiedAgent lockingAgent)
		{
			this.deployedProcessManagers = deployedProcessManagers;
			this.reference = reference;
			this.parentTemplateID = parentTemplateID;
			this.childTemplateIDs = childTemplateIDs;
			this.creationTime = creationTime;
			this.lastModificationTime = lastModificationTime;
			this.internalVersion = internalVersion;
			this.lockingAgent = lockingAgent;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// The switch uses only the method name, so any TemplateProxy method with one of these
			// names is answered here, whatever its parameters.
			switch (method.getName())
			{
				case "getParentTemplateID":
					return parentTemplateID;
				case "getChildTemplateIDs":
					return Collections.unmodifiableList(childTemplateIDs);
				case "getInternalVersion":
					return internalVersion;
				case "getCreationTime":
					// The long is boxed on return, and the proxy unboxes it for the interface's
					// return type.
					return creationTime;
				case "getLastModificationTime":
					return lastModificationTime;
				case "getLockingAgent":
					return lockingAgent;
				case "getDeployedProcessManagers":
					return Collections.unmodifiableSet(deployedProcessManagers);
				case "equals":
					// Equality is by identity: two proxies over the same reference are unequal,
					// and a proxy equals only itself.
					return proxy == args[0];
				case "hashCode":
					// Identity hash, consistent with the identity equals above.
					return System.identityHashCode(proxy);
				case "toString":
					return "TemplateProxy [" + reference + "]";
				default:
					try
					{
						// Every other call must be to a method the reference's class implements;
						// it is invoked on the reference with the same arguments.
						return method.invoke(reference, args);
					}
					catch (InvocationTargetException ite)
					{
						// Rethrows the exception the reference threw instead of the reflective
						// wrapper, so callers of the proxy see the same exception a direct call
						// would raise.
						throw ite.getCause();
					}
			}
		}
	}
}
