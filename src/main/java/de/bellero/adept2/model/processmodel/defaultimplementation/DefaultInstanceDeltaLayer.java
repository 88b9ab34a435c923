/*
 * Presents one process instance's view of a template by overlaying instance-level changes on it.
 * Node, edge, data element and data edge lookups check this layer's deleted entries first, then
 * its own new or changed entries, and only then fall back to the template. Identity, metadata,
 * start and end nodes and version come straight from the template. Set and map getters copy the
 * template's collection, strip entries deleted or replaced here, then add this layer's entries.
 * User attributes, plugin data and supported plugins follow the same overlay pattern with their
 * own key sets.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The node, edge and data maps and sets used below (nodes, deletedNodes, changedNodes, newEdges,
 * changedEdges, deletedEdges, newDataEdges, changedDataEdges, deletedDataEdges, dataElements,
 * changedDataElements, deletedDataElements, nodeStructures, template) are not declared here and
 * come from DefaultDeltaLayer.
 */
public class DefaultInstanceDeltaLayer extends DefaultDeltaLayer implements InstanceDeltaLayer {

    private static final long serialVersionUID = 4875666854002453401L;

    /**
     * A set of attribute described by a key and a value String
     */
    private HashMap<String, String> attributeValues = new HashMap<String, String>();

    /**
     * A set of attributes that have been marked as deleted
     */
    private HashSet<String> deletedAttributeValues = new HashSet<String>();

    /**
     * A Set of attributes that have been changed
     */
    private HashSet<String> changedAttributeValues = new HashSet<String>();

    /**
     * Plugin sets keyed by plugin ID; getSupportedPlugins removes keys in deletedPlugins and
     * changedPlugins from the template's map before putting these entries over it.
     */
    private HashMap<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
    private HashSet<String> deletedPlugins = new HashSet<String>();
    private HashSet<String> changedPlugins = new HashSet<String>();

    /**
     * Has no initializer and is assigned only in the template constructor; getPluginData reads it
     * before any deleted check.
     */
    private HashMap<String, PluginData> pluginData;
    private HashSet<String> deletedPluginData = new HashSet<String>();
    private HashSet<String> changedPluginData = new HashSet<String>();

    /**
     * Node types of this instance, keyed by node ID, taking precedence over those of the template
     */
    private HashMap<Integer, ProcessConstants.NodeType> nodeTypes = new HashMap<Integer, ProcessConstants.NodeType>();

    /**
     * Both constructors start this as an empty string, and only the package-private setter changes
     * it.
     */
    private String instanceNameTemplate;
    
    /**
     * Creates a layer without a template; only the name template is set here.
     */
    public DefaultInstanceDeltaLayer() {
        this.instanceNameTemplate = "";
    }

    /**
     * Seeds the plugin maps with copies of the template's maps, so plugin lookups find template
     * entries in this layer before reaching the template.
     */
    public DefaultInstanceDeltaLayer(Template template) {
        super(template);
        this.instanceNameTemplate = "";
        this.supportedPlugins = new HashMap<String, Set<String>>(template.getSupportedPlugins());
        this.pluginData = new HashMap<String, PluginData>(template.getPluginDatas());
    }

    /**
     * Identity and descriptive data cannot be changed per instance: this getter and those down to
     * getDeltaLayer return the template's values unchanged.
     */
    @Override
    public UUID getID() {
        return template.getID();
    }

    @Override
    public String getName() {
        return template.getName();
    }

    @Override
    public String getDescription() {
        return template.getDescription();
    }

    @Override
    public ConfigurationDescription getConfigurationDescription() {
        return template.getConfigurationDescription();
    }

    @Override
    public Configuration getConfiguration() {
        return template.getConfiguration();
    }

    @Override
    public Configuration getTestConfiguration() {
        return template.getTestConfiguration();
    }

    @Override
    public String getProcessType() {
        return template.getProcessType();
    }

    @Override
    public QualifiedAgent getSupervisorAgent() {
        return template.getSupervisorAgent();
    }

    @Override
    public Set<ProcessModelParameter> getParameters(ActivityConstants.AccessType accessType) {
        return template.getParameters(accessType);
    }

    @Override
    public TemplateDeltaLayer getDeltaLayer() {
        return template.getDeltaLayer();
    }

    /**
     * The deleted check comes first, so a node deleted here throws even though the template still
     * holds it; the layer's node map then shadows the template.
     */
    @Override
    public Node getNode(int nodeID) {
        if (deletedNodes.contains(nodeID))
            throw new RuntimeException("Tried to access Deleted Node");
        Node node = nodes.get(nodeID);
        if (node != null)
            return node;
        return template.getNode(nodeID);
    }

    @Override
    public ConstraintEdge getConstraintEdge(int srcNodeID, int destNodeID) {
        // The cast assumes getEdge returns a ConstraintEdge for ET_CONSTRAINT; any other Edge type
        // would cause a ClassCastException.
        return (ConstraintEdge) getEdge(srcNodeID, destNodeID, ProcessConstants.EdgeType.ET_CONSTRAINT);
    }

    @Override
    public Set<StructuredConstraintEdge> getConstraintEdgeStructure() {
        // The constraint edges with the changes of this layer applied.
        Set<StructuredConstraintEdge> result = new HashSet<>();
        for (StructuredEdge edge : getEdgeStructure(ProcessConstants.EdgeType.ET_CONSTRAINT)) {
            // The instanceof filter narrows the StructuredEdge set to the constraint subtype the
            // return type requires.
            if (edge instanceof StructuredConstraintEdge)
                result.add((StructuredConstraintEdge) edge);
        }
        return result;
    }

    @Override
    public Edge getEdge(int srcNodeID, int destNodeID, ProcessConstants.EdgeType type) {
        // Search order is deleted, then new, then changed, then template; a match in deletedEdges
        // throws rather than returning null.
        StructuredEdge edge = findEdge(srcNodeID, destNodeID, type, deletedEdges);
        if (edge != null)
            throw new RuntimeException("Tried to access Deleted Edge");
        edge = findEdge(srcNodeID, destNodeID, type, newEdges);
        if (edge != null)
            return edge.getEdge();
        edge = findEdge(srcNodeID, destNodeID, type, changedEdges);
        if (edge != null)
            return edge.getEdge();
        return template.getEdge(srcNodeID, destNodeID, type);
    }

    @Override
    public DataElement getDataElement(int dataElementID) {
        // Unlike getNode, a deleted data element yields null instead of an exception.
        if (deletedDataElements.contains(dataElementID))
            return null;
        DataElement de = dataElements.get(dataElementID);
        if (de != null)
            return de;
        return template.getDataElement(dataElementID);
    }

    @Override
    public DataEdge getDataEdge(int nodeID, int dataElementID, ActivityConstants.AccessType type) {
        // Changed data edges are searched before new ones here, the reverse of the order in
        // getEdge.
        StructuredDataEdge edge = findDataEdge(nodeID, dataElementID, type, deletedDataEdges);
        if (edge != null)
            throw new RuntimeException("Tried to access Deleted Data Edge");
        edge = findDataEdge(nodeID, dataElementID, type, changedDataEdges);
        if (edge != null)
            return edge.getDataEdge();
        edge = findDataEdge(nodeID, dataElementID, type, newDataEdges);
        if (edge != null)
            return edge.getDataEdge();
        return template.getDataEdge(nodeID, dataElementID, type);
    }

    @Override
    public DataElement getDataElement(int nodeID, int connector) {
        // Resolves the edge by node and connector, then goes through getDataElement(int) so
        // element-level replacements and deletions apply; an edge pointing at a deleted element
        // returns null.
        StructuredDataEdge edge = findStructuredDataEdge(nodeID, connector, deletedDataEdges);
        if (edge != null)
            throw new RuntimeException("Tried to use Deleted Data Edge");
        edge = findStructuredDataEdge(nodeID, connector, changedDataEdges);
        if (edge != null)
            return getDataElement(edge.getDataElementID());
        edge = findStructuredDataEdge(nodeID, connector, newDataEdges);
        if (edge != null)
            return getDataElement(edge.getDataElementID());
        return template.getDataElement(nodeID, connector);
    }

    /**
     * Linear scan that returns the first edge matching both node and connector, or null when none
     * does.
     */
    private StructuredDataEdge findStructuredDataEdge(int nodeID, int connectorID, Collection<StructuredDataEdge> edgeList) {
        for (StructuredDataEdge edge : edgeList)
            if (edge.getNodeID() == nodeID && edge.getConnectorID() == connectorID)
                return edge;
        return null;
    }

    /**
     * Scans the map's values, i.e. the replacement edges, not the original edges used as keys.
     */
    private StructuredDataEdge findStructuredDataEdge(int nodeID, int connectorID,
            Map<StructuredDataEdge, DefaultDeltaLayer.ChangedDataEdge> edgeMap) {
        for (StructuredDataEdge edge : edgeMap.values())
            if (edge.getNodeID() == nodeID && edge.getConnectorID() == connectorID)
                return edge;
        return null;
    }

    @Override
    public Node getStartNode() {
        // Start and end nodes are always read from the template, even if this layer replaced those
        // nodes.
        return template.getStartNode();
    }

    @Override
    public Node getEndNode() {
        return template.getEndNode();
    }

    @Override
    public Set<Node> getNodes() {
        // Works on a copy so the template's set is not altered.
        Set<Node> nodes = new HashSet<Node>(template.getNodes());

        Iterator<Node> nodeIter = nodes.iterator();
        while (nodeIter.hasNext()) {
            Node node = nodeIter.next();
            // Removes both deleted and changed node IDs; changed nodes come back as their
            // replacements from this.nodes at the next step. Example: template {1,2,3}, deleted
            // {2}, changed {3}, layer nodes {3',5} gives {1,3',5}.
            if (deletedNodes.contains(node.getID()))
                nodeIter.remove();
            else if (changedNodes.contains(node.getID()))
                nodeIter.remove();
        }

        nodes.addAll(this.nodes.values());

        // Callers get a read-only view of the merged set.
        return Collections.unmodifiableSet(nodes);
    }

    @Override
    public Set<DataElement> getDataElements() {
        Set<DataElement> dataElements = new HashSet<DataElement>(template.getDataElements());

        Iterator<DataElement> dataElementIter = dataElements.iterator();
        while (dataElementIter.hasNext()) {
            DataElement de = dataElementIter.next();
            // changedDataElements is a map keyed by ID; its entries are removed here and the
            // layer's versions in this.dataElements are added back next.
            if (deletedDataElements.contains(de.getID()))
                dataElementIter.remove();
            else if (changedDataElements.containsKey(de.getID()))
                dataElementIter.remove();
        }

        dataElements.addAll(this.dataElements.values());

        return Collections.unmodifiableSet(dataElements);
    }

    @Override
    public int getNodeTopologicalID(int nodeID) {
        if (deletedNodes.contains(nodeID))
            throw new RuntimeException("Tried to access Topological ID of deleted Node");

        // Structural data stored in this layer overrides the template's; the same pattern is used
        // for branch, split node and corresponding block IDs below.
        ProcessModelFactory.StructuralNodeData nodeData = nodeStructures.get(nodeID);
        if (nodeData != null)
            return nodeData.getTopologicalID();

        return template.getNodeTopologicalID(nodeID);
    }

    @Override
    public int getNodeBranchID(int nodeID) {
        if (deletedNodes.contains(nodeID))
            throw new RuntimeException("Tried to access Branch ID of deleted Node");

        ProcessModelFactory.StructuralNodeData nodeData = nodeStructures.get(nodeID);
        if (nodeData != null)
            return nodeData.getBranchID();

        return template.getNodeBranchID(nodeID);
    }

    @Override
    public int getNodeSplitNodeID(int nodeID) {
        if (deletedNodes.contains(nodeID))
            throw new RuntimeException("Tried to access Split Node of deleted Node");

        ProcessModelFactory.StructuralNodeData nodeData = nodeStructures.get(nodeID);
        if (nodeData != null)
            return nodeData.getSplitNodeID();

        return template.getNodeSplitNodeID(nodeID);
    }

    @Override
    public int getNodeCorrespondingBlockNodeID(int nodeID) {
        if (deletedNodes.contains(nodeID))
            throw new RuntimeException("Tried to access Corresponding Block of deleted Node");

        ProcessModelFactory.StructuralNodeData nodeData = nodeStructures.get(nodeID);
        if (nodeData != null)
            return nodeData.getCorrespondingBlockNodeID();

        return template.getNodeCorrespondingBlockNodeID(nodeID);
    }

    @Override
    public Set<StructuredEdge> getEdgeStructure(ProcessConstants.EdgeType... edgeTypes) {
        // Entries are removed from the set the template returns, so that set must be modifiable.
        Set<StructuredEdge> edges = template.getEdgeStructure(edgeTypes);

        Iterator<StructuredEdge> edgeIter = edges.iterator();
        while (edgeIter.hasNext()) {
            StructuredEdge edge = edgeIter.next();
            // Original edges that were deleted or replaced are dropped; replaced ones are re-added
            // from changedEdges.values() further down.
            if (deletedEdges.contains(edge))
                edgeIter.remove();
            else if (changedEdges.containsKey(edge))
                edgeIter.remove();
        }

        // An empty edgeTypes array means every type. With ET_CONSTRAINT passed, only new edges
        // whose type equals it are added.
        if (edgeTypes.length != 0) {
            for (StructuredEdge edge : newEdges) {
                for (ProcessConstants.EdgeType t : edgeTypes) {
                    if (t.equals(edge.getEdgeType()))
                        edges.add(edge);
                }
            }
        } else
            edges.addAll(newEdges);

        if (edgeTypes.length != 0) {
            // The map's values are the replacement edges, which take the place of the originals
            // removed above.
            for (StructuredEdge edge : changedEdges.values()) {
                for (ProcessConstants.EdgeType t : edgeTypes) {
                    if (t.equals(edge.getEdgeType()))
                        edges.add(edge);
                }
            }
        } else
            edges.addAll(changedEdges.values());

        return Collections.unmodifiableSet(edges);
    }

    @Override
    public Set<StructuredDataEdge> getDataEdgeStructure() {
        // Copies the template's data edges before filtering, so the template's set stays
        // unchanged.
        Set<StructuredDataEdge> dataEdges = new HashSet<StructuredDataEdge>(template.getDataEdgeStructure());

        Iterator<StructuredDataEdge> dataEdgeIter = dataEdges.iterator();
        while (dataEdgeIter.hasNext()) {
            StructuredDataEdge dataEdge = dataEdgeIter.next();
            if (deletedDataEdges.contains(dataEdge))
                dataEdgeIter.remove();
            else if (changedDataEdges.containsKey(dataEdge))
                dataEdgeIter.remove();
        }

        dataEdges.addAll(newDataEdges);
        dataEdges.addAll(changedDataEdges.values());
        // Runs after new and changed edges are added, so an edge that is also in the deleted set
        // is still left out.
        dataEdges.removeAll(deletedDataEdges);

        return Collections.unmodifiableSet(dataEdges);
    }

    @Override
    public int[] getDataElementsForNode(int nodeId, ActivityConstants.AccessType... accessType) {
        // A Set, so an element reached through both a new edge and a template edge is reported
        // once.
        Set<Integer> ret = new HashSet<Integer>();
        for (StructuredDataEdge hdde : newDataEdges) {
            // Edges are kept only when their type appears in the requested access types and they
            // are not in the deleted set.
            if ((hdde.getNodeID() == nodeId) && ArrayTools.contains(accessType, hdde.getDataEdgeType())) {
                if (!deletedDataEdges.contains(hdde))
                    ret.add(hdde.getDataElementID());
            }
        }
        for (StructuredDataEdge hdde : template.getDataEdgeStructure()) {
            if ((hdde.getNodeID() == nodeId) && ArrayTools.contains(accessType, hdde.getDataEdgeType())) {
                if (!deletedDataEdges.contains(hdde))
                    ret.add(hdde.getDataElementID());
            }
        }
        return ProcessModelTools.integerToIntArray(ret);
    }

    @Override
    public int[] getNodesForDataElement(int deId, ActivityConstants.AccessType... accessType) {
        // A List, so a node linked through several matching edges appears once per edge.
        List<Integer> ret = new ArrayList<Integer>();
        for (StructuredDataEdge hdde : newDataEdges) {
            if ((hdde.getDataElementID() == deId) && ArrayTools.contains(accessType, hdde.getDataEdgeType())) {
                if (!deletedDataEdges.contains(hdde))
                    ret.add(hdde.getNodeID());
            }
        }
        for (StructuredDataEdge hdde : template.getDataEdgeStructure()) {
            if ((hdde.getDataElementID() == deId) && ArrayTools.contains(accessType, hdde.getDataEdgeType())) {
                if (!deletedDataEdges.contains(hdde))
                    ret.add(hdde.getNodeID());
            }
        }
        return ProcessModelTools.integerToIntArray(ret);
    }

    @Override
    public int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID) {
        Set<Integer> nodeSet = new HashSet<Integer>();
        // Template nodes are kept only if this layer neither deleted nor replaced them; replaced
        // nodes are checked again in the loop below.
        for (int node : template.getNodeIDsWithActivityTemplate(activityTemplateVersionID)) {
            if (!deletedNodes.contains(node) && !changedNodes.contains(node)) {
                nodeSet.add(node);
            }
        }

        for (Node node : nodes.values()) {
            // Layer nodes match only when their executable business process is an Activity whose
            // ID equals the requested one.
            if (node.getExecutableBusinessProcess() instanceof Activity) {
                Activity act = (Activity) node.getExecutableBusinessProcess();
                if (act.getID().equals(activityTemplateVersionID) && !deletedNodes.contains(node.getID())) {
                    nodeSet.add(node.getID());
                }
            }
        }
        return ProcessModelTools.integerToIntArray(nodeSet);
    }

    @Override
    public int[] getSuccByEdgeType(int nodeID, ProcessConstants.EdgeType... type) {
        return new int[0];
    }

    @Override
    public int[] getPredByEdgeType(int nodeID, ProcessConstants.EdgeType... type) {
        return new int[0];
    }

    @Override
    public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, ProcessConstants.EdgeType... edgeType) {
        return false;
    }

    @Override
    public int[] getMinBlock(Set<Node> nodes) {
        return new int[0];
    }

    @Override
    public String getUserAttributeValue(String attributeName) {
        // A value set in this layer wins even if the name is also in the deleted set; otherwise a
        // deleted name throws IllegalArgumentException before the template is consulted.
        String value = attributeValues.get(attributeName);
        if (value != null)
            return value;
        if (deletedAttributeValues.contains(attributeName))
            throw new IllegalArgumentException("Tried to access deleted UserAttribute");
        return template.getUserAttributeValue(attributeName);
    }

    @Override
    public void setUserAttributeValue(String attributeName, String attributeValue) {
        // A name already marked changed has its old layer value dropped before the put. Otherwise
        // it is marked changed only when the template has a value, so names new to this instance
        // live only in attributeValues. Example: template a=x, set(a,y) gives changed {a} and
        // layer {a:y}.
        if (changedAttributeValues.contains(attributeName))
            attributeValues.remove(attributeName);
        else
            if (template.getUserAttributeValue(attributeName) != null)
                changedAttributeValues.add(attributeName);
        attributeValues.put(attributeName, attributeValue);
    }

    @Override
    public void removeUserAttributeValue(String attributeName) {
        // Marks the name deleted and clears any change made in this layer, so later reads of it
        // throw unless it is set again.
        deletedAttributeValues.add(attributeName);
        changedAttributeValues.remove(attributeName);
        attributeValues.remove(attributeName);
    }

    @Override
    public Map<String, String> getUserAttributes() {
        // Returns a fresh, modifiable map, unlike the read-only sets returned for nodes and edges.
        Map<String, String> attributes = new HashMap<String, String>(template.getUserAttributes());

        for (String s : deletedAttributeValues)
            attributes.remove(s);
        for (String s : changedAttributeValues)
            attributes.remove(s);

        // Layer values go in last, so they override template values and add names the template
        // lacks.
        attributes.putAll(attributeValues);

        return attributes;
    }

    @Override
    public PluginData getPluginData(String pluginID) {
        // Same order as user attributes: the layer value, then the deleted check with
        // IllegalArgumentException, then the template.
        PluginData value = pluginData.get(pluginID);
        if (value != null)
            return value;
        if (deletedPluginData.contains(pluginID))
            throw new IllegalArgumentException("Tried to access deleted PluginData");
        return template.getPluginData(pluginID);
    }

    @Override
    public Map<String, PluginData> getPluginDatas() {
        // The template's entries are dropped where deleted or changed here, then this layer's map
        // is laid over them.
        Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>(template.getPluginDatas());

        for (String s : deletedPluginData)
            pluginDatas.remove(s);

        for (String s : changedPluginData)
            pluginDatas.remove(s);

        pluginDatas.putAll(pluginData);

        return pluginDatas;
    }

    @Override
    public Map<String, Set<String>> getSupportedPlugins() {
        // Same merge as plugin data: template copy, remove deleted and changed keys, then put this
        // layer's entries.
        Map<String, Set<String>> plugins = new HashMap<String, Set<String>>(template.getSupportedPlugins());

        for (String s : deletedPlugins)
            plugins.remove(s);

        for (String s : changedPlugins)
            plugins.remove(s);

        plugins.putAll(supportedPlugins);

        return plugins;

    }

    @Override
    public String getVersion() {
        return template.getVersion();
    }

    @Override
    public int getConnector(int nodeID, int dataElementID, ActivityConstants.AccessType dataEdgeType) {
        // New data edges are searched before the template's, and the first match that is not
        // deleted gives the connector.
        for (StructuredDataEdge dataEdge : newDataEdges) {
            if (dataEdge.getNodeID() == nodeID && dataEdge.getDataElementID() == dataElementID && dataEdge.getDataEdgeType() == dataEdgeType) {
                // Deletion is tested by building an equal DefaultStructuredDataEdge, so this
                // relies on StructuredDataEdge equality over edge, node, connector and element.
                if (!deletedDataEdges.contains(new DefaultStructuredDataEdge(dataEdge.getDataEdge(), nodeID, dataEdge.getConnectorID(),
                        dataElementID)))
                    return dataEdge.getConnectorID();
            }
        }
        for (StructuredDataEdge dataEdge : template.getDataEdgeStructure()) {
            if (dataEdge.getNodeID() == nodeID && dataEdge.getDataElementID() == dataElementID && dataEdge.getDataEdgeType() == dataEdgeType) {
                if (!deletedDataEdges.contains(new DefaultStructuredDataEdge(dataEdge.getDataEdge(), nodeID, dataEdge.getConnectorID(),
                        dataElementID)))
                    return dataEdge.getConnectorID();
            }
        }
        // Reached when no matching live edge exists in either source.
        throw new RuntimeException("DataEdge not found");
    }

    @Override
    public int[] getUnconnectedConnectors(int nodeID, ActivityConstants.AccessType dataEdgeType) {
        return new int[0];
    }

    @Override
    public int[] getDisabledConnectors(int nodeID, ActivityConstants.AccessType dataEdgeType) {
        return new int[0];
    }

    @Override
    public int getNodeIDForTopologicalID(int topologicalNodeID) {
        throw new RuntimeException("Not yet implemented.");
    }

    @Override
    public int[] getNodeIDsInArea(int first, int last, boolean includeBlocks) {
        throw new RuntimeException("Not yet implemented.");
    }

    @Override
    public ProcessConstants.NodeType getNodeType(int nodeID) {
        // containsKey is used, so a node ID mapped to null returns null instead of falling back to
        // the template.
        if (nodeTypes.containsKey(nodeID))
            return nodeTypes.get(nodeID);
        return template.getNodeType(nodeID);
    }

    @Override
    public String getInstanceNameTemplate() {
        return instanceNameTemplate;
    }

    @Override
    public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
        // defer directly to template
        return template.toLocalisedString(locFac, loc);
    }

    /**
     * Package-private, so only code in this package can change the name template.
     */
    void setInstanceNameTemplate(String instanceNameTemplate) {
        this.instanceNameTemplate = instanceNameTemplate;
    }

}
