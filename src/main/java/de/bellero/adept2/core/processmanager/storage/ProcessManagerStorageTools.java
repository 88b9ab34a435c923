package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Utility class, like {@link ProcessModelTools}, specific to functionality needed for process manager data sources.
 */
public class ProcessManagerStorageTools
{

	/**
	 * Transforms a changeable instance to an executable instance with the same ID, name, template, etc.
	 * If an executable instance is provided, it applies all non-final information stored in it to the new executable instance.
	 * 
	 * @param inst
	 *            the changeable instance
	 * @param execInst
	 *            an existing executable instance that is additionally superimposed on the newly created instance
	 * @param registry
	 *            the BelleRo Registry
	 * @return an executable instance with the same ID, name, template, etc.
	 */
	public static ExecutableInstance changeableToExecutableInstance(	ChangeableInstance inst,
																		ExecutableInstance execInst,
																		Registry registry)
	{
		ExecutionFactory ef;

		try
		{
			// A ServiceNotKnownException is rethrown as InternalServiceException naming the
			// changeable instance.
			ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "Could not retrieve execution model factory for creating an executable instance from changeable instance '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, inst.getID()), snke);
		}

		// Every per-node map below is keyed by the node IDs of the instance's own template and
		// holds one entry per node of that template.
		Set<Node> nodes = inst.getTemplate().getNodes();

		Map<Integer, NodeState> nodeStates = new HashMap<Integer, NodeState>();
		for (Node node : nodes)
		{
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes)
		{
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<Integer, ExecutionMode>();
		for (Node node : nodes)
		{
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds =
			new HashMap<Integer, Map<Integer, List<UUID>>>(nodes.size());
		for (Node node : nodes)
		{
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			// Iterations run from 0 up to and including the node's current iteration. For example,
			// iteration 2 checks 0, 1 and 2, which is why the map above is sized 1 + iteration.
			for (int i = 0; iteration >= i; i++)
			{
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				// Iterations with no LWP instance IDs (null or empty) get no key, so a missing key
				// means "none". An empty list is never stored.
				if (currIt != null && currIt.size() > 0)
				{
					// The list is copied into a new ArrayList so the created instance does not
					// share the source instance's list object.
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes)
		{
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		Template template = inst.getTemplate();
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();

		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		ExecutableInstance ret;
		// Include final data from previous run.
		if (execInst != null)
		{
			Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<Integer, List<Enquiry>>();
			Map<Integer, Enquiry> repliedEnquiries = new HashMap<Integer, Enquiry>();
			Map<Integer, URI[]> runtimeManagerURIs = new HashMap<Integer, URI[]>();
			for (Node node : nodes)
			{
				int nID = node.getID();
				// Values are read for every node of the changeable instance's template from the
				// given executable instance, and stored whatever the getters return.
				currentEnquiries.put(nID, execInst.getCurrentEnquiries(nID));
				repliedEnquiries.put(nID, execInst.getRepliedEnquiry(nID));
				runtimeManagerURIs.put(nID, execInst.getAssignedRuntimeManager(nID));
			}
			URI[] instanceTerminationCallbackURIs = execInst.getInstanceStateListener();
			ret =
				ef.createExecutableInstanceLwpIts(	id, logID, name, isModified, baseTemplateID, template,
													supervisorAgent, initiatorAgent, ebpInstanceReference,
													creationTime, nodeStates, nodeExecutionModes, nodeIterations,
													nodeLwpInstIds, activityAgents, currentEnquiries,
													repliedEnquiries, instanceTerminationCallbackURIs,
													runtimeManagerURIs, supportedPlugins, pluginData, userAttributes);
		}
		else
		{
			ret =
				ef.createExecutableInstanceLwpIts(	id, logID, name, isModified, baseTemplateID, template,
													supervisorAgent, initiatorAgent, ebpInstanceReference,
													creationTime, nodeStates, nodeExecutionModes, nodeIterations,
													nodeLwpInstIds, activityAgents, supportedPlugins, pluginData,
													userAttributes);
		}

		return ret;
	}

	/**
	 * Transforms an executable instance to a changeable instance with the same ID, name, template, etc.
	 * 
	 * @param inst
	 *            the executable instance
	 * @param registry
	 *            the BelleRo Registry
	 * @return a changeable instance with the same ID, name, template, etc.
	 */
	public static ChangeableInstance executableToChangeableInstance(ExecutableInstance inst, Registry registry)
		throws InternalServiceException
	{
		ProcessModelFactory pmf;

		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			// The factory must be switched to changeable mode before creating anything, since the
			// result at the end is cast to ChangeableInstance.
			pmf.setCreateChangeable(true);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve process model factory for creating a changeable instance from an executable instance '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, inst.getID()), snke);
		}

		Set<Node> nodes = inst.getTemplate().getNodes();

		Map<Integer, NodeState> nodeStates = new HashMap<Integer, NodeState>();
		for (Node node : nodes)
		{
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes)
		{
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<Integer, ExecutionMode>();
		for (Node node : nodes)
		{
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>();
		for (Node node : nodes)
		{
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			for (int i = 0; iteration >= i; i++)
			{
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (currIt != null && currIt.size() > 0)
				{
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes)
		{
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		// The ID, log ID, name, agents and creation time are taken over unchanged, so the
		// changeable instance keeps the executable instance's identity.
		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		Template template = inst.getTemplate();
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();

		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		// The cast depends on the changeable flag set right after the factory was fetched.
		return (ChangeableInstance) pmf.createInstanceLwpIts(id, logID, name, isModified, baseTemplateID, template,
																supervisorAgent, initiatorAgent, ebpInstanceReference,
																creationTime, nodeStates, nodeIterations,
																nodeExecutionModes, nodeLwpInstIds, activityAgents,
																supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Creates a default template status for the given template ID. Only provided for data source implementations.
	 * 
	 * @param templateID
	 *            the ID of the template
	 * @param registry
	 *            the BelleRo registry
	 * @return a default template status for the given template
	 */
	public static TemplateStatus getDefaultTemplateStatus(UUID templateID, Registry registry)
	{
		ProcessModelFactory pmf;
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve process model factory for creating the status for template '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, templateID), snke);

		}
		// The factory is set to non-changeable mode before creating the status.
		return pmf.createDefaultTemplateStatus(templateID);
	}

	/**
	 * Creates a default instance status for the given instance ID. Only provided for data source implementations.
	 * 
	 * @param instanceID
	 *            the ID of the instance
	 * @param registry
	 *            the BelleRo registry
	 * @return a default instance status for the given instance
	 */
	public static InstanceStatus getDefaultInstanceStatus(UUID instanceID, Registry registry)
	{
		ProcessModelFactory pmf;
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve process model factory for creating the status for instance '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, instanceID), snke);

		}
		// A default status is migratable and running, with the same fixed comment for both parts.
		return pmf.createInstanceStatus(	instanceID, InstanceMigrationStatus.IM_MIGRATABLE,
											"initial instance status", InstanceExecutionStatus.IE_RUNNING,
											"initial instance status");
	}

	/**
	 * Returns an immutable template with the new special given values of the base template. Only provided for data
	 * source implementations.
	 * 
	 * @param template
	 *            the template to be used as the base
	 * @param newID
	 *            the new ID
	 * @param registry
	 *            the BelleRo registry
	 * @return the immutable template
	 */
	public static Template changeTemplateValues(Template template, UUID newID, Registry registry)
	{
		ProcessModelFactory pmf;
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve process model factory for creating the template with the new ID '%s' based on the template '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, newID, template.getID()), snke);
		}

		Map<Integer, StructuralNodeData> structuralNodeData = new HashMap<Integer, StructuralNodeData>();
		Map<Integer, List<Integer>> nodeDisabledConnectors = new HashMap<Integer, List<Integer>>();
		for (Node node : template.getNodes())
		{
			int nodeID = node.getID();

			StructuralNodeData snd =
				pmf.createStructuralNodeData(	nodeID, template.getNodeType(nodeID),
												template.getNodeTopologicalID(nodeID),
												template.getNodeBranchID(nodeID), template.getNodeSplitNodeID(nodeID),
												template.getNodeCorrespondingBlockNodeID(nodeID));

			structuralNodeData.put(nodeID, snd);

			List<Integer> disabledConnectors = new LinkedList<Integer>();
			// Disabled connectors of every access type are merged into one list per node. The list
			// does not record which access type each connector came from.
			for (AccessType accessType : AccessType.values())
			{
				for (int connector : template.getDisabledConnectors(nodeID, accessType))
				{
					disabledConnectors.add(connector);
				}
			}

			nodeDisabledConnectors.put(nodeID, disabledConnectors);
		}

		// Everything except the ID is taken from the given template. Start and end nodes are
		// passed by node ID.
		Template newTemplate =
			pmf.createTemplate(	newID, template.getName(), template.getDescription(),
								template.getConfigurationDescription(), template.getConfiguration(),
								template.getTestConfiguration(), template.getProcessType(),
								template.getSupervisorAgent(), template.getVersion(),
								template.getParameters(AccessType.READ), template.getParameters(AccessType.WRITE),
								template.getDeltaLayer(), template.getNodes(), template.getDataElements(),
								template.getEdgeStructure(), template.getDataEdgeStructure(), structuralNodeData,
								nodeDisabledConnectors, template.getStartNode().getID(),
								template.getEndNode().getID(), template.getInstanceNameTemplate(),
								template.getSupportedPlugins(), template.getPluginDatas(), template.getUserAttributes());

		return newTemplate;
	}

	/**
	 * Returns an executable instance with the new template. All data not depending on the template remains unchanged.
	 * Only provided for data source implementations.
	 * 
	 * @param inst
	 *            the instance to be used as the base
	 * @param newTemplate
	 *            the new template
	 * @param registry
	 *            the BelleRo registry
	 * @return the executable instance with the new template
	 */
	public static ExecutableInstance changeInstanceValues(Instance inst, Template newTemplate, Registry registry)
	{
		ExecutionFactory ef;

		try
		{
			ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve execution factory for creating an executableinstance having template '%s' being based on instance '%s'. Aborting.";
			msg = String.format(msg, newTemplate.getID(), inst.getID());
			throw new InternalServiceException(msg, snke);
		}

		// Node state, iterations, modes, LWP IDs and agents are read by the node IDs of the
		// instance's current template, not of newTemplate. Nodes that exist only in newTemplate
		// get no entry in these maps.
		Set<Node> nodes = inst.getTemplate().getNodes();

		Map<Integer, NodeState> nodeStates = new HashMap<Integer, NodeState>();
		for (Node node : nodes)
		{
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes)
		{
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<Integer, ExecutionMode>();
		for (Node node : nodes)
		{
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds =
			new HashMap<Integer, Map<Integer, List<UUID>>>(nodes.size());
		for (Node node : nodes)
		{
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			for (int i = 0; iteration >= i; i++)
			{
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (currIt != null && currIt.size() > 0)
				{
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes)
		{
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();

		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		// The ID, log ID, agents, plugin data and user attributes stay those of inst. Only the
		// template is replaced.
		ExecutableInstance ret =
			ef.createExecutableInstanceLwpIts(	id, logID, name, isModified, baseTemplateID, newTemplate,
												supervisorAgent, initiatorAgent, ebpInstanceReference, creationTime,
												nodeStates, nodeExecutionModes, nodeIterations, nodeLwpInstIds,
												activityAgents, supportedPlugins, pluginData, userAttributes);

		return ret;
	}

	/**
	 * Changes the instance ID and the template for a changeable instance and returns the new instance. Only provided for
	 * data source implementations.
	 * 
	 * @param inst
	 *            the instance to be changed
	 * @param newID
	 *            the new instance ID
	 * @param newTemplate
	 *            the new template
	 * @param registry
	 *            the BelleRo registry
	 * @return the changeable instance with the new values
	 */
	public static ChangeableInstance changeInstanceValues(Instance inst, UUID newID, Template newTemplate,
															Registry registry)
	{
		ProcessModelFactory pmf;
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve process model factory for creating the changeable instance with the new ID '%s' having the new template '%s' being based on instance '%s'. Aborting.";
			msg = String.format(msg, newID, newTemplate.getID(), inst.getID());
			throw new InternalServiceException(msg, snke);
		}

		Set<Node> nodes = inst.getTemplate().getNodes();

		Map<Integer, NodeState> nodeStates = new HashMap<Integer, NodeState>();
		for (Node node : nodes)
		{
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes)
		{
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<Integer, ExecutionMode>();
		for (Node node : nodes)
		{
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIds =
			new HashMap<Integer, Map<Integer, List<UUID>>>(nodes.size());
		for (Node node : nodes)
		{
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			for (int i = 0; iteration >= i; i++)
			{
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (currIt != null && currIt.size() > 0)
				{
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstanceIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes)
		{
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		// The instance ID is not taken from inst; newID replaces it in the created instance.
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();

		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		// The flag is set to true directly before creation because the result is cast to
		// ChangeableInstance. Whatever the factory was set to earlier does not apply to this call.
		pmf.setCreateChangeable(true);
		ChangeableInstance ret =
			(ChangeableInstance) pmf.createInstanceLwpIts(	newID, logID, name, isModified, baseTemplateID,
															newTemplate, supervisorAgent, initiatorAgent,
															ebpInstanceReference, creationTime, nodeStates,
															nodeIterations, nodeExecutionModes, nodeLwpInstanceIds,
															activityAgents, supportedPlugins, pluginData,
															userAttributes);

		return ret;
	}

	/**
	 * Changes the instance ID of the given status and returns the new status. Only provided for data source
	 * implementations.
	 * 
	 * @param status
	 *            the status
	 * @param newInstanceID
	 *            the new instance ID
	 * @param registry
	 *            the BelleRo registry
	 * @return the new instance status
	 */
	public static InstanceStatus changeInstanceStatusValues(InstanceStatus status, UUID newInstanceID, Registry registry)
	{
		ProcessModelFactory pmf;
		try
		{
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg =
				"Could not retrieve process model factory for creating the instance status with the new ID '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, newInstanceID), snke);

		}
		// Every status field, including both dates and comments, is carried over. Only the
		// instance ID changes.
		return pmf.createInstanceStatus(
										newInstanceID, status.getMigrationStatus(), status.getMigrationStatusDate(),
										status.getMigrationStatusComment(), status.getExecutionStatus(),
										status.getExecutionStatusDate(), status.getExecutionStatusComment());
	}

	/**
	 * Checks, if the given agent may remove the given template from the template storage. Only provided for data source
	 * implementations.
	 * 
	 * @param template
	 *            the template to be removed
	 * @param agent
	 *            the agent who wants to remove it
	 * @param tStorage
	 *            the template storage used for the check
	 * @param iStorage
	 *            the instance storage used for the checks
	 * @param instanceSpecific
	 *            indicates, if the given template is instance-specific
	 * @throws DataConsistencyException
	 *             thrown if the agent is not allowed to remove the given template
	 */
	public static void checkTemplateRemoval(final Template template, final QualifiedAgent agent,
											final TemplateStorage tStorage, final InstanceStorage iStorage,
											boolean instanceSpecific) throws DataSourceException,
		DataConsistencyException
	{
		UUID templateID = template.getID();
		// Removal requires that this exact agent holds the template's update lock. No lock (null)
		// and a lock held by another agent are both rejected.
		QualifiedAgent lockingAgent = tStorage.getUpdateLocks().get(templateID);

		if (lockingAgent == null || !lockingAgent.equals(agent))
		{
			String msg =
				String.format(
								"Cannot remove data of template '%s' since it is not locked for updates by '%s'. Aborting removal.",
								templateID, agent);
			throw new DataConsistencyException(msg);
		}

		// For an ordinary template, the status to check is its own. For a template with a negative
		// ID, the status of its parent template is checked instead, as returned by the storage.
		UUID statusID = templateID;
		Template baseTemplate = null;
		if (UUIDTools.isNegative(templateID))
		{
			// The parent ID may be null, in which case the status checks below are skipped
			// entirely.
			statusID = tStorage.getParentTemplateID(templateID);

			UUID baseTemplateID = tStorage.getBaseTemplateID(templateID);
			// A base template is only loaded when it differs from the template itself. The base
			// template is later used to tolerate one instance and to ignore child templates that
			// the template shares with its base.
			if (!baseTemplateID.equals(templateID))
			{
				baseTemplate = tStorage.getTemplate(baseTemplateID);
			}
		}

		/* check if template is outdated (i.e., not instantiable) */
		if (statusID != null && !instanceSpecific)
		{
			// This check only applies to templates that are not instance-specific.
			TemplateStatus templStatus = tStorage.getTemplateStatus(statusID, false);

			// The template must be instantiable in neither variant, so the check is made with both
			// false and true.
			if (templStatus.isInstantiable(false) || templStatus.isInstantiable(true))
			{
				String msg =
					String.format(
									"Cannot remove data of template '%s' since it is instantiable. Aborting removal.",
									templateID);
				throw new DataConsistencyException(msg);
			}

			// The template must be outdated in both variants; being outdated in only one is
			// rejected.
			if (!templStatus.isOutdated(false) || !templStatus.isOutdated(true))
			{
				String msg =
					String.format(
									"Cannot remove data of template '%s' since it is not outdated. Aborting removal.",
									templateID);
				throw new DataConsistencyException(msg);
			}
		}

		/* check if no instances exist */
		Set<UUID> instOf = iStorage.getInstanceIdsForTemplate(templateID, false);
		if (instOf != null && instOf.size() > 0)
		{
			// The && binds tighter than ||. One remaining instance is tolerated when the template
			// has a separate base template or is instance-specific. Two or more instances always
			// block removal.
			if (baseTemplate == null && !instanceSpecific || instOf.size() > 1)
			{
				String msg =
					String.format(
									"Cannot remove data of template '%s' since there are still instances. Aborting removal.",
									templateID);
				throw new DataConsistencyException(msg);
			}
		}

		/* check if no child templates exist */
		Set<UUID> baseChildren;
		if (baseTemplate != null)
		{
			// The child templates of the base template are collected here, as used by the check
			// below. Without a base template the set is empty, so every existing child blocks
			// removal.
			baseChildren = ProcessModelTools.getDirectChildTemplates(baseTemplate, true);
		}
		else
		{
			baseChildren = Collections.emptySet();
		}

		for (UUID childTemplID : ProcessModelTools.getDirectChildTemplates(template, true))
		{
			try
			{
				// Child templates that are also direct children of the base template are not
				// counted. For any other child, fetching it succeeds only if it still exists, and
				// then removal is refused.
				if (!baseChildren.contains(childTemplID))
				{
					// This call is only made to test for existence. The IllegalArgumentException
					// caught below is taken to mean the child is gone. The
					// DataConsistencyException thrown here is not caught by that handler.
					tStorage.getTemplate(childTemplID);
					String msg =
						String.format(
										"Cannot remove data of template '%s' since it has child templates that still exist. Aborting removal.",
										templateID);
					throw new DataConsistencyException(msg);
				}
			}
			catch (IllegalArgumentException iae)
			{
				// template does not exist anymore, we can continue
			}
		}
	}

	/**
	 * Checks, if the given agent may remove the given instance from the instance storage. Only provided for data source
	 * implementations.
	 * 
	 * @param instance
	 *            the instance to be removed
	 * @param agent
	 *            the agent who wants to remove it
	 * @param storage
	 *            the instance storage used for the check
	 * @throws DataConsistencyException
	 *             thrown if the agent is not allowed to remove the given instance
	 */
	public static void checkInstanceRemoval(final Instance instance, final QualifiedAgent agent, final InstanceStorage storage)
		throws DataSourceException, DataConsistencyException
	{
		UUID instanceID = instance.getID();
		// Removal requires that this exact agent holds the instance's change lock. No lock (null)
		// and a lock held by another agent are both rejected.
		QualifiedAgent lockingAgent = storage.getChangeLocks().get(instanceID);

		if (lockingAgent == null || !lockingAgent.equals(agent))
		{
			String msg =
				String.format(
								"Cannot remove data of instance '%s' since it is not locked for changes by '%s'. Aborting removal.",
								instanceID, agent);
			throw new DataConsistencyException(msg);
		}

		/* check if status of instance is IE_FINISHED or IE_ABORTED */
		InstanceExecutionStatus execStatus = storage.getInstanceStatus(instanceID, false).getExecutionStatus();
		// Only finished or aborted instances may be removed; every other execution status is
		// rejected.
		if (execStatus != InstanceExecutionStatus.IE_FINISHED && execStatus != InstanceExecutionStatus.IE_ABORTED)
		{
			String msg =
				String.format(
								"Cannot remove data of instance '%s' since it is in state '%s' but it needs to be in IE_FINISHED or IE_ABORTED. Aborting removal.",
								instanceID, execStatus);
			throw new DataConsistencyException(msg);
		}

		/* check if no subprocess instances exist */
		Template template = instance.getTemplate();
		// Subprocess instances are looked for among instances of the direct child templates. An
		// instance of such a template only blocks removal if its parent EBP reference names this
		// instance.
		for (UUID templateID : ProcessModelTools.getDirectChildTemplates(template, false))
		{
			try
			{
				Set<UUID> instOf = storage.getInstanceIdsForTemplate(templateID, false);

				if (instOf != null && instOf.size() > 0)
				{
					for (UUID instID : instOf)
					{
						Instance subInstance = storage.getInstance(instID, false);

						EBPInstanceReference parentRef = subInstance.getParentEBPReference();
						// A null parent reference means the instance was not started as a
						// subprocess, so it never blocks removal.
						if (parentRef != null && instanceID.equals(parentRef.getInstanceID()))
						{
							String msg =
								String.format(
												"Cannot remove data of instance '%s' since it has subprocess instances. One of these is '%s'. Aborting removal.",
												instanceID, instID);
							throw new DataConsistencyException(msg);
						}
					}
				}
			}
			catch (IllegalArgumentException iae)
			{
				// instance does not exist anymore, we can continue
			}
		}
	}

}
