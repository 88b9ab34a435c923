/*
 * Extends a process instance with per-node execution data: runtime manager URIs, lists of pending
 * enquiries and one replied enquiry per node, plus the URIs notified about instance state changes.
 * Every mutator first updates the superclass or one of its own maps and then passes a property
 * name to changed, which collects the names in changedProperties until clearChangedProperties
 * empties the set. The long constructor builds the bare instance through the short one and then
 * replays each given map through the same setters, so a restored instance reports those properties
 * as changed. Enquiries flow from addEnquiry into the pending list, and replyEnquiry moves the
 * latest one into the replied slot.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstance;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ExecutableInstance}: a {@link DefaultInstance} with the execution data per node (runtime
 * managers, enquiries) and the instance state listener. It tracks the names of the properties changed since the last
 * {@link #clearChangedProperties()}.
 */
public class DefaultExecutableInstance extends DefaultInstance implements ExecutableInstance, ExecutableInstancePropertyTracker
{
	private static final long serialVersionUID = 1L;

	/** The plugin that holds the localised instance names ("Name.&lt;locale&gt;"). */
	private static final String PROCESS_LOCALISATION = "ProcessLocalisation";

	/** The runtime manager per node. */
	protected final HashMap<Integer, URI[]> runtimeManagers = new HashMap<>();

	/** The pending enquiries per node. */
	protected final HashMap<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();

	/** The replied enquiry per node. */
	protected final HashMap<Integer, Enquiry> repliedEnquiries = new HashMap<>();

	/** The URIs to notify about state changes of the instance. */
	protected URI[] instanceStateListener;

	/** The names of the properties changed since the last clearChangedProperties. */
	protected final HashSet<String> changedProperties = new HashSet<>();

	/**
	 * Creates an instance with all nodes not activated.
	 */
	public DefaultExecutableInstance(UUID ebpInstanceID, UUID logID, String name, UUID baseTemplateID, Template template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentInstanceRef, long creationTime)
	{
		// The base class gets only the template, log ID, base template ID and creation time, in
		// that order. The ID, name, agents and parent reference are set afterwards through
		// setters.
		super(template, logID, baseTemplateID, creationTime);
		setID(ebpInstanceID);
		// A null name skips setName, so the name stays whatever the base constructor left.
		if (name != null)
			setName(name);
		setSupervisorAgent(supervisorAgent);
		setInitiatorAgent(initiatorAgent);
		setParentEBPReference(parentInstanceRef);
	}

	/**
	 * Creates an instance with the given state; each map may be <code>null</code>. The LWP instance IDs are given per node and
	 * iteration.
	 */
	public DefaultExecutableInstance(UUID ebpInstanceID, UUID logID, String name, boolean modified, UUID baseTemplateID,
			Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentInstanceRef,
			long creationTime, Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
			Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> lwpInstIds,
			Map<Integer, QualifiedAgent> nodePerformingAgents, Map<Integer, List<Enquiry>> currentEnquiries,
			Map<Integer, Enquiry> repliedEnquiries, URI[] instanceTerminationCallbackURIs, Map<Integer, URI[]> runtimeManagerURIs,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// By the time this body runs, the field initialisers have run, so changedProperties exists
		// and every setter below records its property name.
		this(ebpInstanceID, logID, name, baseTemplateID, template, supervisorAgent, initiatorAgent, parentInstanceRef, creationTime);
		setModified(modified);
		if (nodeStates != null)
			for (Map.Entry<Integer, NodeState> entry : nodeStates.entrySet())
				setNodeState(entry.getKey(), entry.getValue());
		if (nodeIterations != null)
			for (Map.Entry<Integer, Integer> entry : nodeIterations.entrySet())
				setNodeIteration(entry.getKey(), entry.getValue());
		if (executionModes != null)
			for (Map.Entry<Integer, ExecutionMode> entry : executionModes.entrySet())
				setExecutionMode(entry.getKey(), entry.getValue());
		// The outer key is the node ID and the inner key the iteration; a node whose inner map is
		// null is skipped. For example {3: {0: [a], 1: [b, c]}} leads to two setNodeLWPInstanceID
		// calls for node 3.
		if (lwpInstIds != null)
			for (Map.Entry<Integer, Map<Integer, List<UUID>>> entry : lwpInstIds.entrySet())
				if (entry.getValue() != null)
					for (Map.Entry<Integer, List<UUID>> itEntry : entry.getValue().entrySet())
						setNodeLWPInstanceID(entry.getKey(), itEntry.getKey(), itEntry.getValue());
		if (nodePerformingAgents != null)
			for (Map.Entry<Integer, QualifiedAgent> entry : nodePerformingAgents.entrySet())
				setNodeAgent(entry.getKey(), entry.getValue());
		// setCurrentEnquries copies each list and drops null or empty ones, so the map only
		// receives non-empty lists.
		if (currentEnquiries != null)
			for (Map.Entry<Integer, List<Enquiry>> entry : currentEnquiries.entrySet())
				setCurrentEnquries(entry.getKey(), entry.getValue());
		if (repliedEnquiries != null)
			for (Map.Entry<Integer, Enquiry> entry : repliedEnquiries.entrySet())
				setReply(entry.getKey(), entry.getValue());
		// Assigned directly, so unlike setInstanceStateListener no 'instanceStateListener' change
		// is recorded here.
		this.instanceStateListener = instanceTerminationCallbackURIs;
		if (runtimeManagerURIs != null)
			for (Map.Entry<Integer, URI[]> entry : runtimeManagerURIs.entrySet())
				setAssignedRuntimeManager(entry.getKey(), entry.getValue());
		// Both calls handle null themselves: setPluginData then adds nothing, and
		// setUserAttributes removes all existing attributes.
		setPluginData(supportedPlugins, pluginData);
		setUserAttributes(userAttributes);
	}

	/**
	 * Notes a changed property.
	 */
	protected void changed(String property)
	{
		// the super constructor sets the node states before this field is initialised
		if (this.changedProperties != null)
			this.changedProperties.add(property);
	}

	/**
	 * Only empties the record of names; the instance state itself is untouched.
	 */
	@Override
	public void clearChangedProperties()
	{
		this.changedProperties.clear();
	}

	/**
	 * The name 'modified' is recorded for both true and false, even if the flag did not change.
	 */
	@Override
	public void setModified(boolean modified)
	{
		super.setModified(modified);
		changed("modified");
	}

	@Override
	public void setNodeState(int nodeID, NodeState state)
	{
		super.setNodeState(nodeID, state);
		changed("nodeState");
	}

	/**
	 * Scans every entry of the inherited nodeState map and keeps the node IDs whose state is among
	 * the given ones, in that map's iteration order. For example nodes 1 to 4 in states A, B, A, C
	 * with arguments (A, C) give nodes 1, 3 and 4.
	 */
	@Override
	public int[] getNodesInState(NodeState... states)
	{
		List<NodeState> wanted = Arrays.asList(states);
		// Sized for the case that every node matches, then trimmed to count; no arguments give an
		// empty array.
		int[] result = new int[this.nodeState.size()];
		int count = 0;
		for (Map.Entry<Integer, NodeInformation> entry : this.nodeState.entrySet())
			if (wanted.contains(getNodeState(entry.getKey())))
				result[count++] = entry.getKey();
		return Arrays.copyOf(result, count);
	}

	@Override
	public void setNodeIteration(int nodeID, int iteration)
	{
		super.setNodeIteration(nodeID, iteration);
		changed("nodeIteration");
	}

	/**
	 * Goes through setNodeIteration, so the increment is recorded as 'nodeIteration'; iteration 2
	 * becomes 3.
	 */
	@Override
	public void increaseNodeIteration(int nodeID)
	{
		setNodeIteration(nodeID, getNodeIteration(nodeID) + 1);
	}

	@Override
	public void setExecutionMode(int nodeID, ExecutionMode executionMode)
	{
		super.setExecutionMode(nodeID, executionMode);
		changed("executionMode");
	}

	@Override
	public void setPerformingAgent(int nodeID, QualifiedAgent performingAgent)
	{
		super.setPerformingAgent(nodeID, performingAgent);
		changed("performingAgent");
	}

	/**
	 * Recorded under the same name as setPerformingAgent, so the change set cannot tell which of
	 * the two was called.
	 */
	@Override
	public void setNodeAgent(int nodeID, QualifiedAgent agent)
	{
		super.setNodeAgent(nodeID, agent);
		changed("performingAgent");
	}

	@Override
	public void setNodeLWPInstanceID(int nodeId, int iteration, List<UUID> lwpInstanceIds)
	{
		// All four LWP instance ID mutators record the single name 'nodeLWPInstanceID'.
		super.setNodeLWPInstanceID(nodeId, iteration, lwpInstanceIds);
		changed("nodeLWPInstanceID");
	}

	@Override
	public void addNodeLWPInstanceID(int nodeID, UUID lwpInstanceID)
	{
		super.addNodeLWPInstanceID(nodeID, lwpInstanceID);
		changed("nodeLWPInstanceID");
	}

	@Override
	public void addNodeLWPInstanceID(int nodeId, int iteration, UUID lwpInstanceId)
	{
		super.addNodeLWPInstanceID(nodeId, iteration, lwpInstanceId);
		changed("nodeLWPInstanceID");
	}

	@Override
	public void removeNodeLWPInstanceID(int nodeID, UUID lwpInstanceID)
	{
		super.removeNodeLWPInstanceID(nodeID, lwpInstanceID);
		changed("nodeLWPInstanceID");
	}

	@Override
	public URI[] getAssignedRuntimeManager(int nodeID)
	{
		// Returns the stored array itself, or null if the node has no runtime manager.
		return this.runtimeManagers.get(nodeID);
	}

	@Override
	public void setAssignedRuntimeManager(int nodeID, URI[] runtimeManagerURIs)
	{
		// A null array removes the node's entry, after which the getter returns null again.
		if (runtimeManagerURIs == null)
			this.runtimeManagers.remove(nodeID);
		else
			this.runtimeManagers.put(nodeID, runtimeManagerURIs);
		changed("assignedRuntimeManager");
	}

	@Override
	public List<Enquiry> getCurrentEnquiries(int nodeID)
	{
		// Never returns null: a node without entry gives an empty list, otherwise a read-only view
		// over the stored list, which later addEnquiry or replyEnquiry calls change.
		List<Enquiry> enquiries = this.currentEnquiries.get(nodeID);
		return enquiries == null ? Collections.<Enquiry> emptyList() : Collections.unmodifiableList(enquiries);
	}

	/**
	 * Replaces the pending enquiries of the node.
	 */
	public void setCurrentEnquries(int nodeID, List<Enquiry> enquiries)
	{
		// Null and empty both remove the entry; the copy keeps later changes to the caller's list
		// out of this instance.
		if (enquiries == null || enquiries.isEmpty())
			this.currentEnquiries.remove(nodeID);
		else
			this.currentEnquiries.put(nodeID, new ArrayList<>(enquiries));
		changed("currentEnquiries");
	}

	@Override
	public void addEnquiry(int nodeID, Enquiry enquiry)
	{
		// Creates the node's list on first use; enquiries keep insertion order, and replyEnquiry
		// answers the last one.
		this.currentEnquiries.computeIfAbsent(nodeID, k -> new ArrayList<>()).add(enquiry);
		changed("currentEnquiries");
	}

	@Override
	public void dropEnquiries(int nodeID)
	{
		// Clears both pending and replied enquiries of the node, and records both names even if
		// the node had neither.
		this.currentEnquiries.remove(nodeID);
		this.repliedEnquiries.remove(nodeID);
		changed("currentEnquiries");
		changed("repliedEnquiry");
	}

	@Override
	public Enquiry getRepliedEnquiry(int nodeID)
	{
		return this.repliedEnquiries.get(nodeID);
	}

	/**
	 * Sets the replied enquiry of the node; <code>null</code> removes it.
	 */
	public void setReply(int nodeID, Enquiry reply)
	{
		if (reply == null)
			this.repliedEnquiries.remove(nodeID);
		else
			this.repliedEnquiries.put(nodeID, reply);
		changed("repliedEnquiry");
	}

	/**
	 * Replies the latest pending enquiry of the node: it leaves the pending ones and becomes the replied enquiry.
	 */
	@Override
	public void replyEnquiry(int nodeID, String reply, QualifiedAgent replier)
	{
		List<Enquiry> enquiries = this.currentEnquiries.get(nodeID);
		if (enquiries == null || enquiries.isEmpty())
			throw new IllegalStateException("The node " + nodeID + " has no pending enquiry.");
		// Takes the most recently added enquiry: with [e1, e2] pending, e2 is answered and e1
		// stays pending.
		Enquiry enquiry = enquiries.remove(enquiries.size() - 1);
		// Removing the emptied list keeps the map free of empty lists, as setCurrentEnquries does.
		if (enquiries.isEmpty())
			this.currentEnquiries.remove(nodeID);
		// The reply is a new DefaultEnquiry carrying the old originator, recipients and question
		// plus the answer and replier; it replaces any earlier replied enquiry of the node, and
		// setReply records 'repliedEnquiry'.
		setReply(nodeID, new DefaultEnquiry(enquiry.getOriginator(), enquiry.getRecipients(), enquiry.getQuestion(), reply, replier));
		changed("currentEnquiries");
	}

	@Override
	public URI[] getInstanceStateListener()
	{
		return this.instanceStateListener;
	}

	@Override
	public void setInstanceStateListener(URI[] listener)
	{
		this.instanceStateListener = listener;
		changed("instanceStateListener");
	}

	/**
	 * Sets the name and stores the localised names as "Name.&lt;locale&gt;" entries of the ProcessLocalisation plugin data,
	 * keeping its other entries.
	 */
	@Override
	public void setInstanceName(String name, Map<String, String> localisedNames)
	{
		// Old entries are copied except those starting with "Name.", so earlier localised names
		// are replaced rather than merged. For example old {Name.de: X, Other: Y} with
		// localisedNames {en: Z} gives {Other: Y, Name.en: Z}.
		setName(name);
		Map<String, String> data = new HashMap<>();
		PluginData old = getPluginData(PROCESS_LOCALISATION);
		if (old != null && old.getPluginData() != null)
			for (Map.Entry<String, String> entry : old.getPluginData().entrySet())
				if (!entry.getKey().startsWith("Name."))
					data.put(entry.getKey(), entry.getValue());
		if (localisedNames != null)
			for (Map.Entry<String, String> entry : localisedNames.entrySet())
				data.put("Name." + entry.getKey(), entry.getValue());
		// The same string serves as extension point, plugin ID and plugin data ID.
		addSupportedPlugin(PROCESS_LOCALISATION, PROCESS_LOCALISATION, new DefaultPluginData(PROCESS_LOCALISATION, data));
		changed("name");
	}

	/**
	 * Adds the given plugins: each plugin ID of an extension point whose data is given. <code>null</code> adds nothing.
	 */
	public void setPluginData(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData)
	{
		// A null supportedPlugins returns before changed, so 'pluginData' is recorded only when a
		// map was given.
		if (supportedPlugins == null)
			return;
		// Only plugin IDs that have data in pluginData are added; listed IDs without data are
		// skipped, and a null pluginData adds none.
		for (Map.Entry<String, Set<String>> entry : supportedPlugins.entrySet())
			for (String pluginID : entry.getValue())
				if (pluginData != null && pluginData.containsKey(pluginID))
					addSupportedPlugin(entry.getKey(), pluginID, pluginData.get(pluginID));
		changed("pluginData");
	}

	/**
	 * Replaces the user attributes; <code>null</code> removes all.
	 */
	public void setUserAttributes(Map<String, String> userAttributes)
	{
		// Iterates over a copy of the names so that removing attributes cannot disturb the
		// iteration; the new map replaces rather than merges.
		for (String attributeName : new ArrayList<>(getUserAttributes().keySet()))
			removeUserAttributeValue(attributeName);
		if (userAttributes != null)
			for (Map.Entry<String, String> entry : userAttributes.entrySet())
				setUserAttributeValue(entry.getKey(), entry.getValue());
		changed("userAttributes");
	}
}
