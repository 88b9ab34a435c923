/*
 * Makes a DefaultInstance editable by routing structural queries and changes to the
 * ChangeableTemplate passed to the constructor. Changes to nodes, edges, data elements, data
 * edges, connectors, user attributes and plugin data all go to that template. The graph queries
 * read from it too, so they reflect edits made through this instance. Only name, supervisor and
 * node states stay with DefaultInstance. addNode is the one method that touches both sides: it
 * writes the node to the template and then its state to the instance.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Set;
import java.util.UUID;

/**
 * A process instance whose structure can be changed: the changes are applied to its own changeable template. Nodes
 * added to the instance are not activated.
 */
public class DefaultChangeableInstance extends DefaultInstance implements ChangeableInstance
{
	private static final long serialVersionUID = 1L;

	/**
	 * Being protected, it is reachable from subclasses and this package. The template given here
	 * is the one every delegating method below casts back to.
	 */
	protected DefaultChangeableInstance(ChangeableTemplate template, UUID logID, UUID baseTemplateID, long creationTime)
	{
		super(template, logID, baseTemplateID, creationTime);
	}

	/**
	 * @return the template of this instance the changes are applied to
	 */
	protected ChangeableTemplate changeable()
	{
		// Every delegating method goes through this cast. The cast depends on the template held by
		// the superclass being the ChangeableTemplate the constructor received, and throws
		// ClassCastException otherwise.
		return (ChangeableTemplate) this.template;
	}

	@Override
	public void setName(String name)
	{
		// Unlike the methods further down, these three setters do not touch the changeable
		// template; they run the DefaultInstance logic unchanged.
		super.setName(name);
	}

	@Override
	public void setSupervisorAgent(QualifiedAgent supervisorAgent)
	{
		super.setSupervisorAgent(supervisorAgent);
	}

	@Override
	public void setNodeState(int nodeID, NodeState state)
	{
		super.setNodeState(nodeID, state);
	}

	@Override
	public void setInputParameters(Set<ProcessModelParameter> inputParameters)
	{
		// Process parameters belong to the template, as Template.getParameters shows, so both
		// parameter sets are written there and not into the instance.
		changeable().setInputParameters(inputParameters);
	}

	@Override
	public void setOutputParameters(Set<ProcessModelParameter> outputParameters)
	{
		changeable().setOutputParameters(outputParameters);
	}

	@Override
	public Node getNode(int nodeID)
	{
		// The graph queries from here on read the changeable template, so a node added through
		// addNode is found by getNode at once.
		return changeable().getNode(nodeID);
	}

	@Override
	public Node getStartNode()
	{
		return changeable().getStartNode();
	}

	@Override
	public Node getEndNode()
	{
		return changeable().getEndNode();
	}

	@Override
	public NodeType getNodeType(int nodeID)
	{
		return changeable().getNodeType(nodeID);
	}

	@Override
	public int getNodeTopologicalID(int nodeID)
	{
		return changeable().getNodeTopologicalID(nodeID);
	}

	@Override
	public int getNodeBranchID(int nodeID)
	{
		return changeable().getNodeBranchID(nodeID);
	}

	@Override
	public int getNodeSplitNodeID(int nodeID)
	{
		return changeable().getNodeSplitNodeID(nodeID);
	}

	@Override
	public Edge getEdge(int srcNodeID, int destNodeID, EdgeType type)
	{
		return changeable().getEdge(srcNodeID, destNodeID, type);
	}

	@Override
	public DataElement getDataElement(int dataElementID)
	{
		return changeable().getDataElement(dataElementID);
	}

	@Override
	public int[] getSuccByEdgeType(int nodeID, EdgeType... type)
	{
		return changeable().getSuccByEdgeType(nodeID, type);
	}

	@Override
	public int[] getPredByEdgeType(int nodeID, EdgeType... type)
	{
		return changeable().getPredByEdgeType(nodeID, type);
	}

	@Override
	public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType)
	{
		return changeable().isTransPredOf(currentNodeID, potentialPredecessorID, edgeType);
	}

	@Override
	public Node addNode(Node node)
	{
		// The node state is keyed by the ID of the node the template returns, not of the argument,
		// so the template add has to happen first.
		Node ret = changeable().addNode(node);
		// Calling super.setNodeState directly skips any subclass override of setNodeState. A new
		// node always starts as NS_NOT_ACTIVATED, whatever state the rest of the instance is in.
		super.setNodeState(ret.getID(), NodeState.NS_NOT_ACTIVATED);
		return ret;
	}

	@Override
	public Node updateNode(Node node, NodeProperty... nodeProperties)
	{
		return changeable().updateNode(node, nodeProperties);
	}

	@Override
	public void removeNode(int nodeID)
	{
		changeable().removeNode(nodeID);
	}

	@Override
	public void addMovedNode(int nodeID)
	{
		changeable().addMovedNode(nodeID);
	}

	@Override
	public void setNodeType(int nodeID, NodeType type)
	{
		changeable().setNodeType(nodeID, type);
	}

	@Override
	public void setBranchID(int startNodeID, int endNodeID, boolean newIDNecessary, int existingID)
	{
		changeable().setBranchID(startNodeID, endNodeID, newIDNecessary, existingID);
	}

	@Override
	public void setSplitNodeID(int startNodeID, int endNodeID, int newSplitNodeID)
	{
		changeable().setSplitNodeID(startNodeID, endNodeID, newSplitNodeID);
	}

	@Override
	public void setCorrespondingBlockNode(int nodeID, int correspondingNodeID)
	{
		changeable().setCorrespondingBlockNode(nodeID, correspondingNodeID);
	}

	@Override
	public void updateExecutableBusinessProcess(int nodeID, ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties)
	{
		changeable().updateExecutableBusinessProcess(nodeID, ebp, ebpProperties);
	}

	@Override
	public Edge addEdge(int srcNodeID, int destNodeID, Edge edge)
	{
		// Edge changes name the edge by its source and destination node IDs, and removal also
		// needs the edge type, matching how Template.getEdge looks edges up.
		return changeable().addEdge(srcNodeID, destNodeID, edge);
	}

	@Override
	public Edge updateEdge(int srcNodeID, int destNodeID, Edge edge, EdgeProperty... edgeProperty)
	{
		return changeable().updateEdge(srcNodeID, destNodeID, edge, edgeProperty);
	}

	@Override
	public void removeEdge(int srcNodeID, int destNodeID, EdgeType edgeType)
	{
		changeable().removeEdge(srcNodeID, destNodeID, edgeType);
	}

	@Override
	public ConstraintEdge addConstraintEdge(int srcNodeID, int destNodeID, ConstraintEdge edge)
	{
		return changeable().addConstraintEdge(srcNodeID, destNodeID, edge);
	}

	@Override
	public void removeConstraintEdge(int srcNodeID, int destNodeID)
	{
		changeable().removeConstraintEdge(srcNodeID, destNodeID);
	}

	@Override
	public DataElement addDataElement(DataElement dataElement)
	{
		return changeable().addDataElement(dataElement);
	}

	@Override
	public DataElement updateDataElement(DataElement dataElement, DataElementProperty... dataElementProperties)
	{
		return changeable().updateDataElement(dataElement, dataElementProperties);
	}

	@Override
	public void removeDataElement(int dataElementID)
	{
		changeable().removeDataElement(dataElementID);
	}

	@Override
	public void reMapDataElement(int dataElementID, int nodeID, AccessType type, String parameterName)
	{
		changeable().reMapDataElement(dataElementID, nodeID, type, parameterName);
	}

	@Override
	public DataEdge addDataEdge(int nodeID, int connectorID, int dataElementID, DataEdge dataEdge)
	{
		// Of the two overloads, this one names the connector explicitly; the next omits
		// connectorID and leaves the choice to the template.
		return changeable().addDataEdge(nodeID, connectorID, dataElementID, dataEdge);
	}

	@Override
	public DataEdge addDataEdge(int nodeID, int dataElementID, DataEdge dataEdge)
	{
		return changeable().addDataEdge(nodeID, dataElementID, dataEdge);
	}

	@Override
	public DataEdge updateDataEdge(int nodeID, int dataElementID, AccessType accessType, DataEdge dataEdge,
			DataEdgeProperty... dataEdgeProperties)
	{
		// Data edges are identified by node, data element and access type, the same key
		// Template.getDataEdge uses.
		return changeable().updateDataEdge(nodeID, dataElementID, accessType, dataEdge, dataEdgeProperties);
	}

	@Override
	public void removeDataEdge(int nodeID, int dataElementID, AccessType accessType)
	{
		changeable().removeDataEdge(nodeID, dataElementID, accessType);
	}

	@Override
	public void addDisabledConnector(int nodeID, int connectorID)
	{
		// Disabling a connector and re-enabling it are both recorded in the template, where
		// Template.getDisabledConnectors reports them.
		changeable().addDisabledConnector(nodeID, connectorID);
	}

	@Override
	public void removeDisabledConnector(int nodeID, int connectorID)
	{
		changeable().removeDisabledConnector(nodeID, connectorID);
	}

	@Override
	public void updateUserAttribute(UserAttributeContainer container, String name, String value)
	{
		// The caller passes in the container whose attribute changes rather than an ID, and it
		// reaches the template unchanged.
		changeable().updateUserAttribute(container, name, value);
	}

	@Override
	public void removeUserAttribute(UserAttributeContainer container, String name)
	{
		changeable().removeUserAttribute(container, name);
	}

	@Override
	public void updatePluginDataContainer(PluginDataContainer pluginContainer, String extensionPointID, String pluginDataID,
			PluginData newPluginData)
	{
		// The plugin data container, extension point ID and plugin data ID are forwarded as given,
		// together with the new data.
		changeable().updatePluginDataContainer(pluginContainer, extensionPointID, pluginDataID, newPluginData);
	}
}
