/*
 * Holds the identity of the executable business process of one node iteration in a process
 * instance: type, instance and log IDs, base template ID, node ID, iteration and execution manager
 * URIs, all fixed at construction. Only the runtime manager URIs can be replaced later. Arrays are
 * copied on the way in and on the way out, so callers never hold the stored arrays. Equality and
 * hashing use every field except the runtime manager URIs, and accept any EBPInstanceReference.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

import java.util.UUID;

/**
 * The default implementation of a reference to the executable business process of one iteration of
 * a node of a process instance. Equality follows the same fields as the activity references of the
 * worklist model (runtime manager URIs take no part), so both kinds can stand for each other.
 */
public class DefaultEBPInstanceReference implements EBPInstanceReference
{

	private static final long	serialVersionUID	= 3306522457212390317L;

	private final EBPType		type;
	private final UUID			instanceID;
	private final UUID			instanceLogID;
	private final UUID			baseTemplateID;
	private final int			nodeID;
	private final int			nodeIteration;
	private final URI[]			executionManagerURIs;
	/**
	 * The one mutable field. It takes no part in equals or hashCode, so replacing it never moves a
	 * reference to another slot of a hash set or map.
	 */
	private URI[]				runtimeManagerURIs;

	public DefaultEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID, int nodeID,
			int nodeIteration, URI[] executionManagerURIs)
	{
		this(type, instanceID, instanceLogID, baseTemplateID, nodeID, nodeIteration, executionManagerURIs, null);
	}

	public DefaultEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID, int nodeID,
			int nodeIteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs)
	{
		this.type = type;
		this.instanceID = instanceID;
		this.instanceLogID = instanceLogID;
		this.baseTemplateID = baseTemplateID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
		// Cloned so that later writes to the caller's array leave this reference unchanged; a null
		// array stays null.
		this.executionManagerURIs = executionManagerURIs == null ? null : executionManagerURIs.clone();
		// Goes through the setter so the runtime manager URIs get the same null handling and
		// cloning here as at any later change.
		setRuntimeManagerURIs(runtimeManagerURIs);
	}

	@Override
	public EBPType getType()
	{
		return type;
	}

	@Override
	public UUID getInstanceID()
	{
		return instanceID;
	}

	@Override
	public UUID getInstanceLogId()
	{
		return instanceLogID;
	}

	@Override
	public UUID getBaseTemplateID()
	{
		return baseTemplateID;
	}

	@Override
	public int getNodeID()
	{
		return nodeID;
	}

	@Override
	public int getNodeIteration()
	{
		return nodeIteration;
	}

	@Override
	public URI[] getExecutionManagerURIs()
	{
		// Returns a fresh copy on each call, so a caller who edits the result cannot change the
		// equality or hash of this reference.
		return executionManagerURIs == null ? null : executionManagerURIs.clone();
	}

	@Override
	public URI[] getRuntimeManagerURIs()
	{
		return runtimeManagerURIs == null ? null : runtimeManagerURIs.clone();
	}

	@Override
	public void setRuntimeManagerURIs(URI[] runtimeManagerURIs)
	{
		this.runtimeManagerURIs = runtimeManagerURIs == null ? null : runtimeManagerURIs.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Tests against the interface and reads the other side only through its getters, so
		// another EBPInstanceReference implementation holding the same values counts as equal.
		if (!(obj instanceof EBPInstanceReference))
			return false;
		EBPInstanceReference other = (EBPInstanceReference) obj;
		// Arrays.equals compares the execution manager URIs element by element. Two null arrays
		// are equal; a null array and an empty array are not.
		return Objects.equals(instanceID, other.getInstanceID()) && Objects.equals(instanceLogID, other.getInstanceLogId())
				&& Objects.equals(baseTemplateID, other.getBaseTemplateID()) && nodeID == other.getNodeID()
				&& nodeIteration == other.getNodeIteration() && type == other.getType()
				&& Arrays.equals(executionManagerURIs, other.getExecutionManagerURIs());
	}

	@Override
	public int hashCode()
	{
		// XORs the same fields that equals compares, so equal objects get equal hashes. Because
		// XOR cancels, node ID 3 with iteration 3 contributes 0, the same as node ID 0 with
		// iteration 0.
		return Objects.hashCode(instanceID) ^ Objects.hashCode(instanceLogID) ^ Objects.hashCode(baseTemplateID) ^ nodeID ^ nodeIteration
				^ Objects.hashCode(type) ^ Arrays.hashCode(executionManagerURIs);
	}

	@Override
	public String toString()
	{
		// Type, base template ID and runtime manager URIs are not printed.
		return String.format("%1$s, instanceID: %2$s, instanceLogID: %3$s, nodeID: %4$s, iteration: %5$s, ExecutionManager: %6$s",
				getClass().getSimpleName(), instanceID, instanceLogID, nodeID, nodeIteration, Arrays.toString(executionManagerURIs));
	}
}
