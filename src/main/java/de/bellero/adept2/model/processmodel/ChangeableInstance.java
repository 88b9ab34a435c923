/*
 * Combines the read view of an instance with the graph primitives and adds setters for the name,
 * the supervisor, the state of single nodes and the input and output parameter sets.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

import java.util.Set;

/**
 * An instance that can be changed: instance specific structural changes and changes of the node states.
 */
public interface ChangeableInstance extends Instance, ChangePrimitives {

	void setName(String name);

	void setSupervisorAgent(QualifiedAgent supervisorAgent);

	void setNodeState(int nodeID, NodeState state);

	void setInputParameters(Set<ProcessModelParameter> inputParameters);

	void setOutputParameters(Set<ProcessModelParameter> outputParameters);
}
