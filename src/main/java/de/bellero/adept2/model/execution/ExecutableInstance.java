/*
 * Mutating view of a process instance for the execution manager, with almost every setting keyed
 * by the integer node ID: state, iteration, execution mode, performing agent, assigned runtime
 * managers, lightweight child instances and enquiries. Only the state listeners and the instance
 * name apply to the whole instance. Enquiries of a node move from addEnquiry through replyEnquiry
 * to dropEnquiries.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A process instance as the execution manager changes it: node states, agents, enquiries, runtime managers and lightweight
 * process instances per node.
 */
public interface ExecutableInstance extends Instance
{
	/**
	 * Sets the value that getNodesInState later filters on.
	 */
	public void setNodeState(int nodeID, NodeState state);

	/** @return the IDs of the nodes in one of the given states */
	public int[] getNodesInState(NodeState... states);

	/**
	 * Lightweight process IDs added after this call belong to the new iteration.
	 */
	public void increaseNodeIteration(int nodeID);

	public void setExecutionMode(int nodeID, ExecutionMode executionMode);

	public void setPerformingAgent(int nodeID, QualifiedAgent performingAgent);

	/** Adds a lightweight process instance started by the node in its current iteration. */
	public void addNodeLWPInstanceID(int nodeID, UUID lwpInstanceID);

	/** Removes a lightweight process instance of the node in its current iteration. */
	public void removeNodeLWPInstanceID(int nodeID, UUID lwpInstanceID);

	/** @return the URIs of the runtime manager the node is executed at, <code>null</code> if none */
	public URI[] getAssignedRuntimeManager(int nodeID);

	/**
	 * Counterpart of getAssignedRuntimeManager for the same node ID.
	 */
	public void setAssignedRuntimeManager(int nodeID, URI[] runtimeManagerURIs);

	/** @return the pending enquiries of the node */
	public List<Enquiry> getCurrentEnquiries(int nodeID);

	/**
	 * The enquiry joins those getCurrentEnquiries returns until it is replied or dropped.
	 */
	public void addEnquiry(int nodeID, Enquiry enquiry);

	/** Drops the pending and the replied enquiries of the node. */
	public void dropEnquiries(int nodeID);

	/** @return the last replied enquiry of the node, <code>null</code> if none */
	public Enquiry getRepliedEnquiry(int nodeID);

	/**
	 * Replies the pending enquiry of the node; the replied enquiry replaces the pending ones.
	 */
	public void replyEnquiry(int nodeID, String reply, QualifiedAgent replier);

	/** @return the URIs to notify about state changes of the instance */
	public URI[] getInstanceStateListener();

	/**
	 * Replaces the array returned by getInstanceStateListener.
	 */
	public void setInstanceStateListener(URI[] listener);

	/**
	 * Sets the name of the instance and its localised names (locale to name).
	 */
	public void setInstanceName(String name, Map<String, String> localisedNames);
}
