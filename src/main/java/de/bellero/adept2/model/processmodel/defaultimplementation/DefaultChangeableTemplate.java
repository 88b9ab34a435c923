/*
 * Makes a process template editable by adding, updating and removing nodes, control and constraint
 * edges, data elements, data edges, disabled connectors and the executable business process of a
 * node, all inside the node, edge and data maps inherited from DefaultTemplate. New node, data
 * element and branch IDs come from three counters that the protected add methods raise past the
 * highest loaded ID, so new items get IDs above the loaded ones. Between startTransaction and
 * endTransaction, predecessor and area queries are answered by walking the graph. endTransaction
 * numbers the nodes by a walk over the block structure and stores the numbers in the structural
 * node data and in topIDToNodeID. The update methods change the stored objects and use the passed
 * objects only as carriers of the new values.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

public class DefaultChangeableTemplate extends DefaultTemplate implements ChangeableTemplate
{

    private static final long serialVersionUID = -7726691897243315064L;

    /**
     * Set by startTransaction and cleared by endTransaction. While it is true, isTransPredOf and
     * getNodeIDsInArea compute their answers from the edges, because the topological numbers are
     * only refreshed when the transaction ends.
     */
    protected boolean transactionStarted = false;

    /**
     * Next ID that addDataElement hands out. addDataElements raises it to one past the highest
     * loaded ID, e.g. loaded IDs 0, 3 and 7 leave it at 8.
     */
    protected int maxDataElementID = 0;

    /**
     * Next ID that addNode hands out. addNodes raises it to one past the highest loaded node ID,
     * so that a new node does not take a loaded node's key.
     */
    protected int maxNodeID = 0;

    /**
     * Next branch ID that setBranchID uses when a fresh ID is requested. addNodeStructure raises
     * it to one past the highest branch ID found in the loaded structural data.
     */
    protected int maxBranchID = 0;

    /**
     * @param id
     *            Process Template ID (may be a template id or a process instance id)
     * @param name
     * @param description
     * @param configurationDescription
     * @param configuration
     * @param testConfiguration
     */
    public DefaultChangeableTemplate(UUID id, String name, String description,
            ConfigurationDescription configurationDescription, Configuration configuration,
            Configuration testConfiguration)
    {
        // All state is set up by the superclass. The three ID counters start at 0 and only grow
        // through the protected add methods or through the add and setBranchID calls below.
        super(id, name, description, configurationDescription, configuration, testConfiguration);
    }

    /**
     * Pushes the new ID into every embedded template before setting it here. A variable
     * parallelism EBP is first unwrapped to its lightweight process, so an embedded process inside
     * it is reached too. If an embedded template is not changeable, a RuntimeException ends the
     * loop, and embedded templates handled earlier in the loop keep the new ID.
     */
    @Override
    public void updateID(UUID newID)
    {
        if (newID == null)
            throw new NullArgumentException("The new ID must not be null.");

        for (Node node : this.getNodes())
        {
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            if (ebp instanceof VariableParallelismEBP)
            {
                // Replaces ebp with the wrapped lightweight process, so the EmbeddedProcess check
                // below sees what runs inside the variable parallelism node.
                ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
            }
            if (ebp instanceof EmbeddedProcess)
            {
                EmbeddedProcess p = (EmbeddedProcess) ebp;
                if (p.getTemplate() instanceof ChangeableTemplate)
                {
                    ((ChangeableTemplate) p.getTemplate()).updateID(newID);
                }
                else
                {
                    throw new RuntimeException(
                            "Updating of template ID not possible due to unchangeable embedded templates.");
                }
            }
        }

        // Reached only when every embedded template accepted the new ID, so this template's own ID
        // changes last.
        this.setID(newID);
    }

    /**
     * Leaves the counters at 0 and the transaction flag false. Everything else is left to the
     * superclass's no-argument constructor.
     */
    @Deprecated
    public DefaultChangeableTemplate()
    {}

    @Override
    public void setCorrespondingBlockNode(int nodeID, int correspondingNodeID)
    {
        super.setCorrespondingBlockNode(nodeID, correspondingNodeID);
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.model.processmodel.ChangeableTemplate#addDataElement(de.bellero.adept2.model.processmodel
     * .DataElement)
     */
    @Override
    public DataElement addDataElement(DataElement dataElement)
    {
        // The argument is only a carrier of values. A copy with a fresh ID is what gets stored and
        // returned.
        if (dataElement == null)
            throw new IllegalArgumentException("DataElement is null");
        if (dataElement.getName() == null || dataElement.getDataType() == null || dataElement.getDescription() == null)
            throw new IllegalArgumentException("Invalid DataElement " + dataElement);

        // The caller's ID is ignored: the post-increment gives the new element the current counter
        // value and moves the counter on by one, so with nothing loaded the first element gets 0
        // and the next gets 1. Plugin data and user attributes are passed on as the argument
        // returns them.
        DataElement newElement = new DefaultDataElement(maxDataElementID++, dataElement.getName(),
                dataElement.getDataType(), dataElement.getUDTName(), dataElement.getDescription(),
                dataElement.getIconID(), dataElement.getIdentifierID(), dataElement.isPublic(), dataElement.isVirtual(),
                dataElement.getSupportedPlugins(), dataElement.getPluginDatas(), dataElement.getUserAttributes());
        // Holds as long as maxDataElementID stays above every stored key, which addDataElements
        // and this method keep true.
        assert dataElements.containsKey(newElement.getID()) == false;

        dataElements.put(newElement.getID(), newElement);

        return newElement;
    }

    /**
     * Starts a transaction. Whenever endTransaction is called, topological sorting is performed on the resulting
     * template.
     */
    @Override
    public void startTransaction()
    {
        // Transactions do not nest. A second start without an end throws, and the flag stays true.
        if (this.transactionStarted == true)
            throw new RuntimeException("Can't start transaction: Transaction already started.");

        this.transactionStarted = true;
    }

    @Override
    public void endTransaction()
    {
        if (this.transactionStarted == false)
            throw new RuntimeException("Can't end transaction: No transaction was started.");

        // Maps node ID to topological number. For a start node, an AND-split with two one-node
        // branches, the join and the end node, the walk gives 0, 1, 2, 3, 4 and 5.
        Map<Integer, Integer> topologicalMapping = returnTopologicalSorting(this);
        // Sized by the number of nodes the walk numbered. Writing by topoID below assumes the
        // numbers run from 0 to size minus 1 without gaps, which the walk produces because it
        // counts each visit once.
        topIDToNodeID = new int[topologicalMapping.size()];
        for (Entry<Integer, Integer> mapping : topologicalMapping.entrySet())
        {
            // Assumes every numbered node has a DefaultStructuralNodeData entry in nodeStructure,
            // which addNode creates for nodes added through this class.
            DefaultStructuralNodeData sNode = (DefaultStructuralNodeData) nodeStructure.get(mapping.getKey());
            Integer topoID = mapping.getValue();
            sNode.setTopologicalID(topoID);

            topIDToNodeID[topoID] = mapping.getKey();
        }

        // The flag is cleared only after the numbering has been stored. If the sorting throws, the
        // transaction stays open and endTransaction can be called again.
        this.transactionStarted = false;
    }

    @Override
    public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType)
    {

        // Accepts at most two edge types, and each must be ET_CONTROL or ET_SYNC. Anything else
        // throws before any graph work is done.
        if (edgeType.length > 2)
            throw new IllegalArgumentException("Edge type combination not supported");
        for (EdgeType e : edgeType)
        {
            if (!(e.equals(EdgeType.ET_CONTROL) || e.equals(EdgeType.ET_SYNC)))
                throw new IllegalArgumentException("Edge type not supported");
        }

        // Inside a transaction the stored topological numbers may be out of date, so the
        // predecessor set is computed by graph traversal instead of being delegated to the
        // superclass.
        if (this.transactionStarted == true)
        {
            Set<Integer> transPreds;

            // Case: ControlFlow
            if (edgeType.length == 1 && edgeType[0].equals(EdgeType.ET_CONTROL))
            {
                transPreds = ProcessGraphPredicates.c_pred_trans(this, currentNodeID);
            }
            // Case: SynchronizationFlow
            else
            {
                transPreds = ProcessGraphPredicates.pred_trans(this, currentNodeID);
            }
            return transPreds.contains(potentialPredecessorID);
        }
        else
        {
            return super.isTransPredOf(currentNodeID, potentialPredecessorID, edgeType);
        }

    }

    @Override
    public int[] getNodeIDsInArea(int first, int last, boolean includeBlocks)
    {
        // Passes the transaction flag on, so that the helper knows whether the topological numbers
        // set by endTransaction can be used.
        return ProcessModelTools.getNodesInArea(first, last, includeBlocks, this, this.transactionStarted);
    }

    /**
     * Works in two passes: the first loop only checks the requested properties, and the second
     * copies them from the argument onto the stored node. An invalid property anywhere in the list
     * therefore throws before anything changes. For example, NAME followed by
     * CONNECTOR_PARAMETER_MAPPING leaves the name unchanged. Properties that are not listed are
     * not touched, and the stored node is returned, not the argument.
     */
    @Override
    public Node updateNode(Node node, NodeProperty... nodeProperties)
    {
        if (node == null)
            throw new IllegalArgumentException("Node is null");
        if (nodes.containsKey(node.getID()) == false)
            throw new IllegalArgumentException("Invalid node ID: " + node.getID());

        // The node must have been stored as a DefaultNode. The setters and connector maps used
        // below exist only on that class.
        DefaultNode realNode = (DefaultNode) nodes.get(node.getID());

        // check for valid node properties
        for (NodeProperty property : nodeProperties)
        {
            switch (property)
            {
                case NAME:
                {
                    if (node.getName() == null)
                        throw new IllegalArgumentException("Invalid node property: Name is null!");
                    break;
                }
                case DESCRIPTION:
                {
                    break;
                }
                case GROUP_EXECUTION_CONTEXT:
                {
                    break;
                }
                case GROUP_NAME:
                {
                    break;
                }

                case AUTO_START:
                {
                    break;
                }
                case SYSTEM_READ_PARAMS:
                {
                    if (node.getSystemParameters(AccessType.SYSTEM_READ) == null)
                        throw new IllegalArgumentException("Invalid Node Property: System Read Parameters are null");
                    break;
                }
                case SYSTEM_WRITE_PARAMS:
                {
                    if (node.getSystemParameters(AccessType.SYSTEM_WRITE) == null)
                        throw new IllegalArgumentException("Invalid Node Property: System Write Parameters are null");
                    break;
                }
                case STAFF_ASSIGNMENT_RULE:
                {
                    if (node.getStaffAssignmentRule() == null)
                        throw new IllegalArgumentException("Invalid Node Property: StaffAssignmentRule is null");
                    break;
                }
                case CONNECTOR_PARAMETER_MAPPING:
                {
                    // Connector mappings are only copied together with the executable business
                    // process, in the EXECUTABLE_BUSINESS_PROCESS branch, so that mappings and EBP
                    // stay in step.
                    throw new IllegalArgumentException("Node property " + property + " can't be changed directly. "
                            + "Is updated implicitly with " + "EXECUTABLE_BUSINESS_PROCESS");
                }
                case EXECUTABLE_BUSINESS_PROCESS:
                {
                    break;
                }
                default:
                {
                    // Any property without a case above is read-only through this method.
                    throw new IllegalArgumentException("Node property " + property + " can not be changed!");

                }
            }
        }

        /* Update the node */
        for (NodeProperty property : nodeProperties)
        {
            switch (property)
            {
                case NAME:
                {
                    realNode.setName(node.getName());
                    break;
                }
                case DESCRIPTION:
                {
                    realNode.setDescription(node.getDescription());
                    break;
                }
                case GROUP_EXECUTION_CONTEXT:
                {
                    realNode.setGroupExecutionContext(node.getGroupExecutionContext());
                    break;
                }
                case GROUP_NAME:
                {
                    realNode.setGroupName(node.getGroupName());
                    break;
                }

                case AUTO_START:
                {
                    realNode.setAutoStart(node.isAutoStartEnabled());
                    break;
                }
                // Both system parameter kinds share one body that brings the stored parameter set
                // in line with the argument's set. Parameters found in both sets keep their
                // connector. Missing ones are removed and unmapped, and new ones are mapped to a
                // free connector.
                case SYSTEM_READ_PARAMS:
                case SYSTEM_WRITE_PARAMS:
                {
                    AccessType type;
                    if (property == NodeProperty.SYSTEM_READ_PARAMS)
                        type = AccessType.SYSTEM_READ;
                    else
                        type = AccessType.SYSTEM_WRITE;
                    /* Remove removed Parameters */
                    List<ProcessModelParameter> deleteList = new LinkedList<ProcessModelParameter>();
                    for (ProcessModelParameter param : realNode.getSystemParameters(type))
                    {
                        if (node.getSystemParameters(type).contains(param) == false)
                            deleteList.add(param);
                    }
                    for (ProcessModelParameter param : deleteList)
                    {
                        realNode.removeSystemParameter(param.getName(), type);
                        // Unmapping frees the connector ID, so getFreeConnectorID can hand it out
                        // again.
                        realNode.unmapParameter(type, param.getName());
                    }

                    /* Add new Parameters and map them to connectors */
                    for (ProcessModelParameter param : node.getSystemParameters(type))
                    {
                        if (realNode.getSystemParameters(type).contains(param) == false)
                        {
                            // Each new parameter is mapped before the next one is looked at.
                            // getFreeConnectorID reads the node's mappings, so two new parameters
                            // get different connectors, e.g. with 0 and 1 in use they get 2 and
                            // then 3.
                            realNode.mapParameter(type, param.getName(), this.getFreeConnectorID(realNode.getID()));
                            realNode.addSystemParameter(type, param);
                        }
                    }
                    break;
                }
                case STAFF_ASSIGNMENT_RULE:
                {
                    realNode.setStaffAssignmentRule(node.getStaffAssignmentRule());
                    break;
                }
                case EXECUTABLE_BUSINESS_PROCESS:
                {
                    realNode.setExecutableBusinessProcess(node.getExecutableBusinessProcess());

                    // The read and write maps are copied into new HashMaps, so later changes to
                    // the caller's node do not reach the stored node's maps.
                    realNode.readingParameterConnectorMap = new HashMap<String, Integer>(
                            node.getConnectorMapping(AccessType.READ));
                    realNode.writingParameterConnectorMap = new HashMap<String, Integer>(
                            node.getConnectorMapping(AccessType.WRITE));
                    // Without an EBP the node has no connectors to disable, so its
                    // disabled-connector list is dropped too.
                    if (node.getExecutableBusinessProcess() == null)
                        this.nodeDisabledConnectors.remove(node.getID());
                    break;
                }
                default:
                    // Cannot be reached with the current cases, because the check loop above
                    // throws for every property without an update case.
                    throw new RuntimeException("Programming error: update method for " + property
                            + " is not implemented.");

            }
        }
        return realNode;
    }

    /**
     * Changes only the node map, the structural data and the disabled-connector map. The edge and
     * data edge collections are not searched here.
     */
    @Override
    public void removeNode(int nodeID)
    {
        Integer nodeInteger = nodeID;
        if (nodes.containsKey(nodeInteger) == false)
            throw new IllegalArgumentException("No node with this ID exists: " + nodeID);

        nodes.remove(nodeInteger);
        nodeStructure.remove(nodeInteger);
        nodeDisabledConnectors.remove(nodeInteger);
    }

    @Override
    public void setNodeType(int nodeID, NodeType type)
    {
        super.setNodeType(nodeID, type);
    }

    /**
     * Gives every node from startNodeID up to and including endNodeID the same branch ID. nextNode
     * jumps from a split to its join, so nodes inside nested blocks keep their own branch IDs.
     * With maxBranchID at 4 and newIDNecessary set, the path gets 4 and the counter moves to 5.
     * endNodeID must lie on the path walked from the start, because the loop only stops there.
     */
    @Override
    public void setBranchID(int startNodeID, int endNodeID, boolean newIDNecessary, int existingID)
    {
        if (startNodeID == this.startNodeID || endNodeID == this.endNodeID)
            throw new IllegalArgumentException("Setting the branchID of start and/or end flow nodes is not allowed");

        // A fresh ID is drawn only when requested. Otherwise existingID is used as given, without
        // a range check.
        int newBranchID = newIDNecessary ? maxBranchID++ : existingID;

        DefaultStructuralNodeData structuralNode = (DefaultStructuralNodeData) getStructureNode(startNodeID);
        structuralNode.setBranchID(newBranchID);

        while (structuralNode.getNodeID() != endNodeID)
        {
            structuralNode = (DefaultStructuralNodeData) nextNode(structuralNode);
            structuralNode.setBranchID(newBranchID);
        }
    }

    /**
     * Sets the split node ID on the same path that setBranchID walks, from start to end inclusive,
     * skipping nested blocks. Both ends must already share a branch ID, so callers set branch IDs
     * before split node IDs.
     */
    @Override
    public void setSplitNodeID(int startNodeID, int endNodeID, int newSplitNodeID)
    {
        if (startNodeID == this.startNodeID || endNodeID == this.endNodeID)
            throw new IllegalArgumentException("Setting the branchID of start and/or end flow nodes is not allowed");

        DefaultStructuralNodeData structuralNode = (DefaultStructuralNodeData) getStructureNode(startNodeID);
        StructuralNodeData endNode = getStructureNode(endNodeID);
        if (structuralNode.getBranchID() != endNode.getBranchID())
            throw new IllegalArgumentException("Start Node and end Node are not on the same Branch!");
        structuralNode.setSplitNodeID(newSplitNodeID);

        while (structuralNode.getNodeID() != endNodeID)
        {
            structuralNode = (DefaultStructuralNodeData) nextNode(structuralNode);
            structuralNode.setSplitNodeID(newSplitNodeID);
        }
    }

    /**
     * Returns the next node on the same branch. A split or loop start jumps straight to its
     * corresponding block node, so the whole block is skipped. Any other node must have exactly
     * one control successor, otherwise a RuntimeException is thrown, which also ends a walk that
     * passes its target.
     */
    private StructuralNodeData nextNode(StructuralNodeData structuralNode)
    {
        NodeType type = this.getNodeType(structuralNode.getNodeID());

        if (NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type
                || NodeType.NT_STARTLOOP == type)
            return this.getStructureNode(structuralNode.getCorrespondingBlockNodeID());
        else
        {
            // Control successors only, so sync and data edges do not count toward the
            // one-successor rule.
            Set<StructuralNodeData> succNode = this.getSuccStructureNodes(structuralNode.getNodeID(), EdgeType.ET_CONTROL);
            if (succNode.size() != 1)
                throw new RuntimeException("Normal Node has more than one or no Control Edge");
            else
                return this.getStructureNode(succNode.iterator().next().getNodeID());
        }

    }

    /**
     * Moves an existing data edge to the connector of another parameter of the same node. It
     * requires that the node has an EBP, that a data edge of the given access type links node and
     * element, and that the target connector is not disabled. Only the edge's connector ID
     * changes.
     */
    @Override
    public void reMapDataElement(int dataElementID, int nodeID, AccessType type, String parameterName)
    {
        if (this.getNode(nodeID).getExecutableBusinessProcess() == null)
            throw new IllegalArgumentException("the node does not have an assigned EBP");
        if (this.getDataEdge(nodeID, dataElementID, type) == null)
            throw new IllegalArgumentException(
                    "Error: there is no data edge with the given type between the given data element and node, "
                            + "therefore the mapping between the data element and the connector of the node can't be changed");
        int connID = this.getNode(nodeID).getConnector(parameterName, type);
        List<Integer> disabledConnectors = this.nodeDisabledConnectors.get(nodeID);
        // A node without an entry in nodeDisabledConnectors has no disabled connectors, so null
        // means no restriction.
        if (disabledConnectors != null && disabledConnectors.contains(connID) == true)
            throw new IllegalArgumentException("The Connector " + connID
                    + " of the parameter is marked as disabled. To re-map the data element to this parameter is not allowed.");

        DefaultStructuredDataEdge edge = (DefaultStructuredDataEdge) getStructuredDataEdge(nodeID, dataElementID, type);
        int connectorID = this.getNode(nodeID).getConnector(parameterName, type);
        edge.setConnectorID(connectorID);
    }

    /**
     * Creates the list on the first disabled connector of a node. A connector that is already in
     * the list is not added again, so each ID appears at most once.
     */
    @Override
    public void addDisabledConnector(int nodeID, int connectorID)
    {
        List<Integer> disabledIDs = nodeDisabledConnectors.get(nodeID);

        if (disabledIDs == null)
        {
            disabledIDs = new LinkedList<Integer>();
            nodeDisabledConnectors.put(nodeID, disabledIDs);
            disabledIDs.add(connectorID);
        }
        else if (disabledIDs.contains(connectorID) == false)
        {
            disabledIDs.add(connectorID);
        }
    }

    @Override
    public void removeDisabledConnector(int nodeID, int connectorID)
    {
        List<Integer> disabledIDs = nodeDisabledConnectors.get(nodeID);

        // Removing a connector that was never disabled is silently ignored.
        if (disabledIDs == null || disabledIDs.contains(connectorID) == false)
        {
            // Nothing to do here!
            return;
        }

        // The cast picks List.remove(Object), which removes the value. remove(int) would treat the
        // connector ID as an index, e.g. connector 3 in the list [5, 3] would be out of range.
        disabledIDs.remove((Integer) connectorID);
        // An empty list is removed from the map, matching addDisabledConnector, which creates
        // lists lazily. A null lookup then means no disabled connectors.
        if (disabledIDs.size() == 0)
        {
            nodeDisabledConnectors.remove(nodeID);
        }
    }

    /**
     * Does not change the existing EBP. It builds a new one of the same kind, takes every
     * attribute from the original, and takes from ebp only the listed properties: configuration
     * name, configuration and test configuration. The node's EBP is then replaced. As in
     * updateNode, all properties are checked before any value is read.
     */
    @Override
    public void updateExecutableBusinessProcess(int nodeID, ExecutableBusinessProcess ebp,
            ExecutableBusinessProcessProperty... ebpProperties)
    {
        if (ebp == null)
            throw new NullArgumentException();

        DefaultNode node = (DefaultNode) nodes.get(nodeID);
        if (node == null)
            throw new IllegalArgumentException("Invalid node ID: " + nodeID);
        ExecutableBusinessProcess orgEBP = node.getExecutableBusinessProcess();
        if (orgEBP == null)
            throw new IllegalArgumentException("This node does not have an ExecutableBusinessProcess!");

        for (ExecutableBusinessProcessProperty property : ebpProperties)
        {
            switch (property)
            {
                case CONFIGURATION_NAME:
                {
                    // ok
                    break;
                }
                case CONFIGURATION:
                {
                    if (ebp.getConfiguration() == null)
                        throw new IllegalArgumentException(
                                "Invalid ExecutableBusinessProcess Property: Configuration is null");
                    break;
                }
                case TEST_CONFIGURATION:
                {
                    if (ebp.getTestConfiguration() == null)
                        throw new IllegalArgumentException(
                                "Invalid ExecutableBusinessProcess Property: TestConfiguration is null");
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("Property " + property + " of EBP can not be changed");
                }
            }
        }

        // Start from the original's values, so that properties not listed are carried over
        // unchanged.
        String configurationName = null;
        if (orgEBP instanceof Activity)
            configurationName = ((Activity) orgEBP).getConfigurationName();
        Configuration configuration = orgEBP.getConfiguration();
        Configuration testConfiguration = orgEBP.getTestConfiguration();
        for (ExecutableBusinessProcessProperty property : ebpProperties)
        {
            switch (property)
            {
                case CONFIGURATION_NAME:
                {
                    // The configuration name is taken only when both the original and ebp are
                    // activities. Otherwise the original's name, or null for non-activities, is
                    // kept.
                    if (ebp instanceof Activity)
                        configurationName = ((Activity) ebp).getConfigurationName();
                    break;
                }
                case CONFIGURATION:
                {
                    configuration = ebp.getConfiguration();
                    break;
                }
                case TEST_CONFIGURATION:
                {
                    testConfiguration = ebp.getTestConfiguration();
                    break;
                }
                default:
                {
                    // Cannot be reached, because the check loop above already rejected every other
                    // property.
                    throw new AssertionError();
                }
            }
        }

        ExecutableBusinessProcess newEBP = null;
        // Activities are rebuilt with every original field. The configurations are cast to
        // ActivityConfiguration, so a configuration of another type throws a ClassCastException
        // here.
        if (orgEBP instanceof Activity)
        {
            Activity act = (Activity) orgEBP;
            newEBP = new DefaultActivity(act.getType(), act.getID(), act.getExecutableComponentName(),
                    act.getOperationName(), configurationName, act.getActivityName(), act.getDescription(),
                    act.getImplementationClass(), act.getSeparatedClassPaths(), act.getClassLoaderUsage(),
                    act.getSystemComponent(), act.getGUIContextID(), act.getExecutionControlProperties(),
                    act.supportsViewOnly(), act.supportsTestExecution(), act.getIconID(), act.getAttributeOrigins(),
                    (ActivityConfiguration) configuration, (ActivityConfiguration) testConfiguration,
                    act.getParameterChangePolicy(), act.getParameters(AccessType.READ),
                    act.getParameters(AccessType.WRITE), act, act.getUserAttributes());

            // Decision activities also need their decision statements grouped by the edge code
            // they lead to. For statements d1 and d2 on edge code 7 and d3 on code 9, the map
            // becomes {7: {d1, d2}, 9: {d3}}.
            if (orgEBP instanceof DecisionActivity)
            {
                DecisionActivity dec = (DecisionActivity) act;
                // We then have to create a decision mapping
                Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<Long, Collection<DecisionStatement>>();
                for (DecisionStatement ds : dec.getDecisionStatements().values())
                {
                    long edgeCode = dec.getEdgeCode(ds.getDecisionID());
                    Collection<DecisionStatement> col = decisionMapping.get(edgeCode);
                    // A new set is created for the first statement of an edge code. Putting it
                    // back on every pass stores it for that code.
                    if (col == null)
                        col = new HashSet<DecisionStatement>();
                    col.add(ds);
                    decisionMapping.put(edgeCode, col);
                }
                // Wraps the plain activity built above, so the decision activity carries the new
                // configuration values.
                newEBP = new DefaultDecisionActivity((Activity) newEBP, dec.getDecisionParameter(), decisionMapping);
            }
        }
        else if (orgEBP instanceof ReferencedProcess)
        {
            // Referenced processes keep the template ID and the fork flag of the original.
            newEBP = new DefaultReferencedProcess(orgEBP.getExecutionControlProperties(), configuration,
                    testConfiguration, orgEBP.getParameters(AccessType.READ), orgEBP.getParameters(AccessType.WRITE),
                    orgEBP, orgEBP.getUserAttributes());

            ((DefaultReferencedProcess) newEBP).setTemplateID(((ReferencedProcess) orgEBP).getTemplateID());
            ((DefaultReferencedProcess) newEBP).setFork(((ReferencedProcess) orgEBP).fork());
        }
        else if (orgEBP instanceof EmbeddedProcess)
        {
            // Embedded processes keep the template ID and the same template object as the
            // original, so the embedded template's content is carried over with it.
            newEBP = new DefaultEmbeddedProcess(orgEBP.getExecutionControlProperties(), configuration,
                    testConfiguration, orgEBP.getParameters(AccessType.READ), orgEBP.getParameters(AccessType.WRITE),
                    orgEBP, orgEBP.getUserAttributes());

            ((DefaultEmbeddedProcess) newEBP).setTemplateID(((EmbeddedProcess) orgEBP).getTemplateID());
            ((DefaultEmbeddedProcess) newEBP).setTemplate(((EmbeddedProcess) orgEBP).getTemplate());
        }
        else if (orgEBP instanceof VariableParallelismEBP)
        {
            // Variable parallelism EBPs keep their lightweight process and indexed input
            // parameters.
            newEBP = new DefaultVariableParallelismEBP(orgEBP.getExecutionControlProperties(), configuration,
                    testConfiguration, orgEBP.getParameters(AccessType.READ), orgEBP.getParameters(AccessType.WRITE),
                    orgEBP, orgEBP.getUserAttributes());
            ((DefaultVariableParallelismEBP) newEBP).setLwp(((VariableParallelismEBP) orgEBP).getLightWeightProcess());
            ((DefaultVariableParallelismEBP) newEBP)
                    .setIndexedInputParameters(((VariableParallelismEBP) orgEBP).getIndexedInputParameters());
        }

        // If the original matched none of the branches above, newEBP is still null at this point
        // and the node's EBP is set to null.
        node.setExecutableBusinessProcess(newEBP);
    }

    /**
     * Stores a copy of the given edge with its type, edge code and user attributes, and returns
     * the copy, so later changes to the argument do not affect the template. Both endpoints must
     * be existing nodes. The new edge is registered in the global edge collection and in the
     * per-node edge sets of its source and its destination.
     */
    @Override
    public Edge addEdge(int srcNodeID, int destNodeID, Edge edge)
    {
        if (edge == null)
            throw new NullArgumentException();

        if (!nodes.containsKey(srcNodeID))
            throw new IllegalArgumentException("Start Node does not exist");
        if (!nodes.containsKey(destNodeID))
            throw new IllegalArgumentException("End Node does not exist");

        // do not take the incoming edge instance over,
        // rather we clone the edge instance
        DefaultEdge newEdge = new DefaultEdge(edge.getType(), edge.getEdgeCode());
        newEdge.setUserAttributes(edge.getUserAttributes());

        StructuredEdge newStructuredEdge = new DefaultStructuredEdge(newEdge, srcNodeID, destNodeID);
        // Duplicates are found through the equality of DefaultStructuredEdge, and a duplicate
        // throws before anything is registered.
        if (edges.contains(newStructuredEdge))
            throw new RuntimeException("Same Edge already exists!");

        edges.add(newStructuredEdge);
        getEdgeSet(srcNodeID).add(newStructuredEdge);
        getEdgeSet(destNodeID).add(newStructuredEdge);
        return newEdge;
    }

    /**
     * Same steps as addEdge, for constraint edges. Here duplicates are found through
     * getConstraintEdge on the node pair before the copy is made.
     */
    @Override
    public ConstraintEdge addConstraintEdge(int srcNodeID, int destNodeID, ConstraintEdge edge)
    {
        if (edge == null)
            throw new NullArgumentException();

        if (!nodes.containsKey(srcNodeID))
            throw new IllegalArgumentException("Start Node does not exist");
        if (!nodes.containsKey(destNodeID))
            throw new IllegalArgumentException("End Node does not exist");
        if (getConstraintEdge(srcNodeID, destNodeID) != null)
            throw new RuntimeException("Same Edge already exists!");

        // like control edges, the incoming edge instance is cloned
        DefaultConstraintEdge newEdge = new DefaultConstraintEdge(edge);
        StructuredEdge newStructuredEdge = new DefaultStructuredConstraintEdge(newEdge, srcNodeID, destNodeID);
        edges.add(newStructuredEdge);
        getEdgeSet(srcNodeID).add(newStructuredEdge);
        getEdgeSet(destNodeID).add(newStructuredEdge);
        return newEdge;
    }

    @Override
    public void removeConstraintEdge(int srcNodeID, int destNodeID)
    {
        // Constraint edges are removed by the same search as other edges, narrowed to
        // ET_CONSTRAINT.
        removeEdge(srcNodeID, destNodeID, EdgeType.ET_CONSTRAINT);
    }

    /**
     * The caller's node is a template for the new node. The new node gets the next maxNodeID, and
     * its connector mappings are copied into fresh maps for every access type. It takes the system
     * parameters of the system-related access types and only those supported plugins that also
     * have plugin data. Its structural data starts as a normal node with all four numeric fields
     * at zero, so node type and block relations must be set afterwards through setNodeType and
     * setCorrespondingBlockNode.
     */
    @Override
    public Node addNode(Node node)
    {
        /* Copy the parameter mappings */
        if (node == null)
            throw new IllegalArgumentException("Node cannot be null");
        if (node.getName() == null)
            throw new IllegalArgumentException("Node Name cannot be null!");

        // Mappings are copied first into new HashMaps, so the new node does not share the caller's
        // mapping maps.
        Map<AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<AccessType, Map<String, Integer>>();

        for (AccessType accessType : AccessType.values())
        {
            parameterConnectorMapping.put(accessType, new HashMap<String, Integer>(
                    node.getConnectorMapping(accessType)));
        }

        Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<AccessType, Set<ProcessModelParameter>>();
        for (AccessType accessType : AccessType.systemRelatedValues())
        {
            nodeParameters.put(accessType, node.getSystemParameters(accessType));
        }

        DefaultNode newNode = new DefaultNode(maxNodeID++, node.getName(), node.getDescription(),
                node.getStaffAssignmentRule());

        newNode.setIconID(node.getIconID());
        newNode.setExecutableBusinessProcess(node.getExecutableBusinessProcess());
        newNode.setAutoStart(node.isAutoStartEnabled());
        newNode.setUserAttributes(node.getUserAttributes());

        for (Entry<AccessType, Map<String, Integer>> mapping : parameterConnectorMapping.entrySet())
        {
            for (Entry<String, Integer> entry : mapping.getValue().entrySet())
            {
                newNode.mapParameter(mapping.getKey(), entry.getKey(), entry.getValue());
            }
        }

        for (Entry<AccessType, Set<ProcessModelParameter>> entry : nodeParameters.entrySet())
        {
            for (ProcessModelParameter param : entry.getValue())
                newNode.addSystemParameter(entry.getKey(), param);
        }

        if (node.getSupportedPlugins() != null)
        {
            for (Entry<String, Set<String>> pdcEntry : node.getSupportedPlugins().entrySet())
            {
                for (String pluginID : pdcEntry.getValue())
                {
                    // A plugin ID listed as supported but without plugin data in the argument is
                    // skipped.
                    if (node.getPluginDatas().containsKey(pluginID))
                        newNode.addSupportedPlugin(pdcEntry.getKey(), pluginID, node.getPluginDatas().get(pluginID));
                }
            }
        }

        // Holds as long as maxNodeID stays above every stored node ID, which addNodes and this
        // method keep true.
        assert nodes.containsKey(newNode.getID()) == false;

        DefaultStructuralNodeData structureNode = new DefaultStructuralNodeData(newNode.getID(),
                NodeType.NT_NORMAL, 0, 0, 0, 0);
        nodeStructure.put(newNode.getID(), structureNode);

        nodes.put(newNode.getID(), newNode);

        return newNode;
    }

    /**
     * Finds the stored edge by source, destination and the type of the passed edge. If several
     * edges match, the last one found is used. Properties are applied as they are read, without a
     * separate check pass, so a property listed after EDGE_CODE that cannot be changed throws
     * after the code has already been set.
     */
    @Override
    public Edge updateEdge(int srcNodeID, int destNodeID, Edge edge, EdgeProperty... edgeProperty)
    {
        if (edge == null)
            throw new NullArgumentException();
        DefaultStructuredEdge orgEdge = null;

        // Do linear search to find the old edge
        for (Iterator<StructuredEdge> edgeIter = edges.iterator(); edgeIter.hasNext();)
        {
            StructuredEdge e = edgeIter.next();
            if (e.getSourceNodeID() == srcNodeID && e.getDestinationNodeID() == destNodeID
                    && e.getEdgeType() == edge.getType())
            {
                orgEdge = (DefaultStructuredEdge) e;
            }
        }

        if (orgEdge == null)
            throw new IllegalArgumentException("Edge does not exist");

        for (EdgeProperty property : edgeProperty)
        {
            switch (property)
            {
                case EDGE_CODE:
                {
                    ((DefaultEdge) orgEdge.getEdge()).setEdgeCode(edge.getEdgeCode());
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("Edge Property " + property + " can not be changed!");
                }
            }
        }
        return orgEdge.getEdge();
    }

    /**
     * Removes the first edge that matches source, destination and type, from the global collection
     * through the iterator and from the per-node sets of both endpoints. If no edge matches, it
     * throws an IllegalArgumentException and changes nothing.
     */
    @Override
    public void removeEdge(int srcNodeID, int destNodeID, EdgeType edgeType)
    {
        // Do linear search to find the old edge
        for (Iterator<StructuredEdge> edgeIter = edges.iterator(); edgeIter.hasNext();)
        {
            StructuredEdge edge = edgeIter.next();
            if (edge.getSourceNodeID() == srcNodeID && edge.getDestinationNodeID() == destNodeID
                    && edge.getEdgeType() == edgeType)
            {
                // Removing through the iterator keeps the running iteration over edges valid.
                edgeIter.remove();
                getEdgeSet(srcNodeID).remove(edge);
                getEdgeSet(destNodeID).remove(edge);
                return;
            }
        }
        throw new IllegalArgumentException("Edge not found!");
    }

    /**
     * Like updateNode, all listed properties are checked before any is applied, so a null name,
     * description or type leaves the element unchanged. The stored element is looked up by the
     * argument's ID and returned.
     */
    @Override
    public DataElement updateDataElement(DataElement dataElement, DataElementProperty... dataElementProperties)
    {
        if (dataElement == null)
            throw new NullArgumentException();

        DefaultDataElement orgDataElement = (DefaultDataElement) getDataElement(dataElement.getID());
        if (orgDataElement == null)
            throw new IllegalArgumentException("DataElement does not exist");

        // check for valid data element properties
        for (DataElementProperty property : dataElementProperties)
        {
            switch (property)
            {
                case NAME:
                {
                    if (dataElement.getName() == null)
                        throw new IllegalArgumentException("Invalid DataElement Property: Name is Null");
                    break;
                }
                case DESCRIPTION:
                {
                    if (dataElement.getDescription() == null)
                        throw new IllegalArgumentException("Invalid DataElement Property: Description is Null");
                    break;
                }
                case TYPE:
                {
                    if (dataElement.getDataType() == null)
                        throw new IllegalArgumentException("Invalid DataElement Property: Type is Null");
                    break;
                }
                case USER_DEFINED_TYPE:
                case IDENTIFIER:
                case PUBLIC:
                case VIRTUAL:
                {
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("DataElement Property can not be changed: " + property);
                }
            }
        }

        /* Update the data element */
        for (DataElementProperty property : dataElementProperties)
        {
            switch (property)
            {
                case NAME:
                {
                    orgDataElement.setName(dataElement.getName());
                    break;
                }
                case DESCRIPTION:
                {
                    orgDataElement.setDescription(dataElement.getDescription());
                    break;
                }
                case TYPE:
                {
                    orgDataElement.setType(dataElement.getDataType());
                    break;
                }
                case USER_DEFINED_TYPE:
                {
                    orgDataElement.setUserDefinedType(dataElement.getUDTName());
                    break;
                }
                case IDENTIFIER:
                {
                    orgDataElement.setIdentifierID(dataElement.getIdentifierID());
                    break;
                }
                case PUBLIC:
                {
                    orgDataElement.setPublic(dataElement.isPublic());
                    break;
                }
                case VIRTUAL:
                {
                    orgDataElement.setVirtual(dataElement.isVirtual());
                    break;
                }
                // Cannot be reached after the check loop, which rejects every property without an
                // update case. The case only logs at the finest level.
                default:
                {
                    String msg = String.format("Unsupported property '%s'. Ignoring!", property);
                    LoggerTools.getLogger(this).finest(msg);
                    break;
                }
            }
        }
        return orgDataElement;
    }

    /**
     * Passes the change straight to the container, with no check that the container belongs to
     * this template.
     */
    @Override
    public void updateUserAttribute(UserAttributeContainer container, String name, String value)
    {
        container.setUserAttributeValue(name, value);
    }

    /**
     * Removal needs DefaultUserAttributeContainer. Any other implementation makes this throw a
     * RuntimeException.
     */
    @Override
    public void removeUserAttribute(UserAttributeContainer container, String name)
    {
        if (container instanceof DefaultUserAttributeContainer)
            ((DefaultUserAttributeContainer) container).removeUserAttributeValue(name);
        else
            throw new RuntimeException("Unknown UserAttributeContainer implementation encountered!");
    }

    /**
     * Connects a data element to a given connector of a node after checking that node and element
     * exist and that the connector is not disabled for that node. A copy of the edge's type,
     * optional flag and user attributes is stored and returned, not the argument.
     */
    @Override
    public DataEdge addDataEdge(int node, int connector, int dataElement, DataEdge dataEdge)
    {
        if (dataEdge == null)
            throw new NullArgumentException();

        if (!nodes.containsKey(node))
            throw new IllegalArgumentException("Node does not exists");
        if (!dataElements.containsKey(dataElement))
            throw new IllegalArgumentException("DataElement does not exist");

        List<Integer> disabledConnectors = nodeDisabledConnectors.get(node);
        if (disabledConnectors != null && disabledConnectors.contains(connector) == true)
            throw new IllegalArgumentException("Connector " + connector + " is "
                    + "marked as disabled. To connect " + "the data edge is not allowed.");

        // do not take the incoming DataEdge instance over,
        // rather we clone the DataEdge instance
        DefaultDataEdge newDataEdge = new DefaultDataEdge(dataEdge.getType(), dataEdge.isOptional());
        newDataEdge.setUserAttributes(dataEdge.getUserAttributes());

        StructuredDataEdge structuredDataEdge = new DefaultStructuredDataEdge(newDataEdge, node, connector, dataElement);
        dataEdges.add(structuredDataEdge);
        return newDataEdge;
    }

    /**
     * Chooses the connector itself with getFreeConnectorID. Nodes whose EBP is an Activity are
     * refused, while nodes without an EBP pass, since instanceof is false for null.
     */
    @Override
    public DataEdge addDataEdge(int node, int dataElement, DataEdge dataEdge)
    {
        Node nodeElement = nodes.get(node);
        if (nodeElement == null)
            throw new IllegalArgumentException("Node does not exists");

        if (nodeElement.getExecutableBusinessProcess() instanceof Activity)
            throw new RuntimeException("Node already has Activity assigned to it");

        return addDataEdge(node, this.getFreeConnectorID(node), dataElement, dataEdge);
    }

    /**
     * Finds the stored data edge by node, element and access type and changes only its optional
     * flag. Any other property throws, and the stored edge is returned.
     */
    @Override
    public DataEdge updateDataEdge(int nodeID, int dataElementID, AccessType accessType, DataEdge dataEdge,
            DataEdgeProperty... dataEdgeProperties)
    {
        if (dataEdge == null)
            throw new NullArgumentException();

        StructuredDataEdge orgDataEdge = getStructuredDataEdge(nodeID, dataElementID, accessType);

        if (orgDataEdge == null)
            throw new IllegalArgumentException("Data Edge does not exist");

        for (DataEdgeProperty property : dataEdgeProperties)
        {
            switch (property)
            {
                case OPTIONAL:
                {
                    ((DefaultDataEdge) orgDataEdge.getDataEdge()).setOptional(dataEdge.isOptional());
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("DataEdge Property " + property + " cannot be changed!");
                }
            }
        }
        return orgDataEdge.getDataEdge();
    }

    @Override
    public void removeDataEdge(int node, int dataElement, AccessType dataEdgeType)
    {
        // The edge to remove is found by node, data element and access type.
        dataEdges.remove(getStructuredDataEdge(node, dataElement, dataEdgeType));
    }

    @Override
    public void removeDataElement(int dataElementID)
    {
        dataElements.remove(dataElementID);
    }

    /**
     * Part of the ChangeableTemplate interface, and this implementation does not record moved
     * nodes.
     */
    @Override
    public void addMovedNode(int node)
    {
        // do nothing
    }

    /**
     * This and the setters below delegate unchanged to DefaultTemplate.
     */
    @Override
    public void setSupervisorAgent(QualifiedAgent supervisorAgent)
    {
        super.setSupervisorAgent(supervisorAgent);
    }

    @Override
    public void setName(String name)
    {
        super.setName(name);
    }

    @Override
    public void setDescription(String description)
    {
        super.setDescription(description);
    }

    @Override
    public void setConfigurationDescription(ConfigurationDescription desc)
    {
        super.setConfigurationDescription(desc);
    }

    @Override
    public void setConfiguration(Configuration conf)
    {
        super.setConfiguration(conf);
    }

    @Override
    public void setTestConfiguration(Configuration conf)
    {
        super.setTestConfiguration(conf);
    }

    @Override
    public void setInstanceNameTemplate(String instanceNameTemplate)
    {
        super.setInstanceNameTemplate(instanceNameTemplate);
    }

    @Override
    public void setProcessType(String processType)
    {
        super.setProcessType(processType);
    }

    @Override
    public void setVersion(String version)
    {
        super.setVersion(version);
    }

    @Override
    public void setInputParameters(Set<ProcessModelParameter> inputParameters)
    {
        // Delegates to addInputParameters, so what happens to parameters already set depends on
        // that method.
        this.addInputParameters(inputParameters);
    }

    @Override
    public void setOutputParameters(Set<ProcessModelParameter> outputParameters)
    {
        this.addOutputParameters(outputParameters);
    }

    /**
     * Besides storing the loaded nodes, raises maxNodeID to one past the highest ID, e.g. IDs 0, 4
     * and 2 leave it at 5 unless it is already higher.
     */
    @Override
    protected void addNodes(Collection<Node> nodes)
    {
        super.addNodes(nodes);
        for (Node node : nodes)
        {
            int n = node.getID();
            if (n >= maxNodeID)
                maxNodeID = n + 1;
        }
    }

    /**
     * Raises maxDataElementID in the same way, so addDataElement starts above every loaded
     * element.
     */
    @Override
    protected void addDataElements(Collection<DataElement> elements)
    {
        super.addDataElements(elements);

        for (DataElement element : elements)
        {
            int n = element.getID();
            if (n >= maxDataElementID)
                maxDataElementID = n + 1;
        }
    }

    /**
     * Raises maxBranchID past every loaded branch ID, so a fresh branch ID from setBranchID is not
     * already in use.
     */
    @Override
    protected void addNodeStructure(Map<Integer, StructuralNodeData> structuralNodeData)
    {
        super.addNodeStructure(structuralNodeData);
        for (StructuralNodeData nd : structuralNodeData.values())
        {
            if (nd.getBranchID() >= maxBranchID)
                maxBranchID = nd.getBranchID() + 1;
        }
    }

    /**
     * Returns a free connector ID for the given node ID.
     * 
     * @param nodeID
     * @return the next free connector ID for the node.
     */
    private int getFreeConnectorID(int nodeID)
    {
        int freeConnectorID = 0;
        Set<Integer> usedConnectorIDs = new HashSet<Integer>();
        for (AccessType accessType : AccessType.values())
        {
            for (int connectorID : getNode(nodeID).getConnectorMapping(accessType).values())
            {
                usedConnectorIDs.add(connectorID);
            }
        }
        for (StructuredDataEdge dataEdge : dataEdges)
        {
            if (dataEdge.getNodeID() == nodeID)
                usedConnectorIDs.add(dataEdge.getConnectorID());
        }
        while (usedConnectorIDs.contains(freeConnectorID))
        {
            freeConnectorID++;
        }
        return freeConnectorID;
    }

    /**
     * method that recursevly sorts all the structure nodes of a process in a topological order by recursion on the
     * structure block
     * 
     * @param entry
     *            start node
     * @param end
     *            end node
     * @param sorting
     *            sorted map
     * @param number
     *            of sorted node - 1
     * @return number of sorted nodes -1
     */
    public static int topologicalSorting(Template template, Node entry, Node end, Map<Integer, Integer> sorting,
            int number)
    {
        int num = number;

        Node nodeToHandle = entry;
        // The end node is left unnumbered. Either the outer walk continues from it as the node
        // after a block, or returnTopologicalSorting numbers it last.
        while (nodeToHandle != null && !nodeToHandle.equals(end))
        {
            // for every node which is visited assign its topological number
            sorting.put(nodeToHandle.getID(), num);
            num++;

            int[] successors = template.getSuccByEdgeType(nodeToHandle.getID(), EdgeType.ET_CONTROL);

            switch (template.getNodeType(nodeToHandle.getID()))
            {
                case NT_AND_SPLIT:
                case NT_XOR_SPLIT:
                case NT_DFRD_XOR_SPLIT:
                {

                    Node correspondingBlockNode = template.getNode(template
                            .getNodeCorrespondingBlockNodeID(nodeToHandle.getID()));

                    // visit all the branches of the structured block
                    for (int successor : successors)
                    {
                        // Each branch continues the count where the previous one stopped, so all
                        // nodes of the first branch come before those of the second.
                        num = topologicalSorting(template, template.getNode(successor),
                                correspondingBlockNode, sorting, num);
                    }

                    // set next node in while-loop as the node after block
                    nodeToHandle = correspondingBlockNode;

                    break;
                }
                default:
                {
                    // Only the first control successor is followed, so for a non-split node any
                    // further control successors are not visited.
                    if (successors.length > 0)
                        nodeToHandle = template.getNode(successors[0]);
                    else
                        nodeToHandle = null;
                    break;
                }
            }

        }

        return num;
    }

    /**
     * method that visits the block structure of a <code>Template</code> till every node is reached and every node
     * receives a topological number
     * 
     * @param template
     *            ProcessTemplate which should be sorted
     * @return the topological Sorting, number of node --> topological number
     */
    public static Map<Integer, Integer> returnTopologicalSorting(Template template)
    {
        // Numbers the whole template from its start node to its end node. The end node gets the
        // last number because the walk never numbers its end argument.
        Map<Integer, Integer> topologicalSorting = new HashMap<Integer, Integer>();
        int number = topologicalSorting(template, template.getStartNode(), template.getEndNode(), topologicalSorting, 0);

        // sets the number of the end node, if the graph is valid this should be number of all nodes -1
        topologicalSorting.put(template.getEndNode().getID(), number);

        // For a well-formed template every node is reached once, so the end node's number equals
        // the node count minus 1, e.g. 5 for six nodes.
        assert topologicalSorting.get(template.getEndNode().getID()) == template.getNodes().size() - 1 : "Assertion failed: the topological ID of the end node is not # nodes - 1!";

        return topologicalSorting;
    }

    /**
     * A null newPluginData removes the plugin data under pluginDataID. Otherwise it is stored
     * under the extension point. The container must be a DefaultPluginDataContainer, and it is not
     * checked to belong to this template.
     */
    @Override
    public void updatePluginDataContainer(PluginDataContainer pluginContainer, String extensionPointID,
            String pluginDataID, PluginData newPluginData)
    {
        if (!(pluginContainer instanceof DefaultPluginDataContainer))
            throw new IllegalArgumentException("A DefaultPluginDataContainer was expected here!");

        if (newPluginData == null)
            ((DefaultPluginDataContainer) pluginContainer).removeSupportedPlugin(pluginDataID);
        else
            ((DefaultPluginDataContainer) pluginContainer).addSupportedPlugin(extensionPointID, pluginDataID,
                    newPluginData);
    }
}
