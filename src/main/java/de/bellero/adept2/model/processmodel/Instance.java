/*
 * Gives a read view of a process instance: its identity, name, template and base template, its
 * agents, its creation time and its parent reference. For each node it gives the state, iteration,
 * execution mode, performing agent and started subinstance IDs, and for each edge it gives the
 * state. Nodes are addressed by int ID and edges by source, destination and edge type, as in
 * ChangePrimitives.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A process instance: the states of the nodes and edges of its template.
 */
public interface Instance extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	UUID getID();

	/**
	 * @return the ID of the instance used in the logs (stays the same over migrations)
	 */
	UUID getLogID();

	String getName();

	/**
	 * @return whether the instance has been changed (e.g. by an instance specific change)
	 */
	boolean isModified();

	/**
	 * @return whether the structure of the instance has been changed
	 */
	boolean isStructurallyModified();

	UUID getBaseTemplateID();

	@UseInFilter
	Template getTemplate();

	QualifiedAgent getSupervisorAgent();

	QualifiedAgent getInitiatorAgent();

	long getCreationTime();

	/**
	 * @return the reference of the parent (e.g. the subprocess node), <code>null</code> for top level instances
	 */
	EBPInstanceReference getParentEBPReference();

	NodeState getNodeState(int nodeID);

	int getNodeIteration(int nodeID);

	/**
	 * The list allows several subinstance IDs for one node; the overload below narrows them to a
	 * single iteration.
	 */
	List<UUID> getNodeLWPInstanceID(int nodeID);

	List<UUID> getNodeLWPInstanceID(int nodeID, int iteration);

	EdgeState getEdgeState(int srcNodeID, int destNodeID, EdgeType edgeType);

	QualifiedAgent getPerformingAgent(int nodeID);

	ExecutionMode getExecutionMode(int nodeID);
}
