/*
 * Identifies one node of one process instance, optionally with its iteration, the instance object
 * and its input values. Interfaces cannot override equals and hashCode, so static helpers let
 * implementations compare by value across classes, using the instance ID rather than the instance
 * object.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.processmodel.Instance;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * The context of a process node in an instance: the instance, the node, its iteration and the values of its input parameters.
 */
public interface ProcessNodeContext extends PluginDataContainer, Serializable
{
	/** @return the ID of the instance */
	public UUID getInstanceId();

	/** @return the instance, <code>null</code> if the context carries only the ID */
	public Instance getInstance();

	/** @return the ID of the node */
	public int getNodeId();

	/** @return the iteration of the node, <code>null</code> if not known */
	public Integer getNodeIteration();

	/** @return the values of the input parameters of the node, <code>null</code> if not known */
	public ParameterDataContext getParamDataContext();

	/**
	 * Compares two process node contexts of any implementation by instance ID, node ID, node iteration and parameter data.
	 */
	public static boolean equals(ProcessNodeContext pnc1, ProcessNodeContext pnc2)
	{
		if (pnc1 == pnc2)
			return true;
		if (pnc1 == null || pnc2 == null)
			return false;
		// getInstanceId must not be null here; iteration and parameter data go through
		// Objects.equals, so two contexts for the same node with unknown iteration and data are
		// equal.
		return pnc1.getInstanceId().equals(pnc2.getInstanceId()) && pnc1.getNodeId() == pnc2.getNodeId()
			&& Objects.equals(pnc1.getNodeIteration(), pnc2.getNodeIteration())
			&& Objects.equals(pnc1.getParamDataContext(), pnc2.getParamDataContext());
	}

	/**
	 * The hash code matching {@link #equals(ProcessNodeContext, ProcessNodeContext)}.
	 */
	public static int hashCode(ProcessNodeContext pnc)
	{
		// Uses the same four values as equals, so equal contexts hash alike; a null context
		// throws.
		return Objects.hash(pnc.getInstanceId(), pnc.getNodeId(), pnc.getNodeIteration(), pnc.getParamDataContext());
	}
}
